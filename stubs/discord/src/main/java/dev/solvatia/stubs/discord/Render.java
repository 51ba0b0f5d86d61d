// Part of the Discord stand-in (Discord's REST API and gateway on loopback, for tests and trials).
package dev.solvatia.stubs.discord;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.ArrayList;
import java.util.List;

/** Renders message and modal bodies as readable text lines: content, embeds and components. */
final class Render {
    private Render() {}

    static String text(JsonNode body) {
        List<String> out = new ArrayList<>();
        String content = body.path("content").asText("");
        if (!content.isEmpty()) out.add(content);
        if (body.has("title")) out.add(body.path("title").asText());
        for (JsonNode embed : body.path("embeds")) {
            if (embed.has("title")) out.add("## " + embed.path("title").asText());
            if (embed.has("description")) out.add(embed.path("description").asText());
            for (JsonNode field : embed.path("fields"))
                out.add(field.path("name").asText() + ": " + field.path("value").asText());
            if (embed.path("footer").has("text")) out.add("-- " + embed.path("footer").path("text").asText());
        }
        components(body.path("components"), out);
        return out.isEmpty() ? "(empty)" : String.join("\n", out);
    }

    private static void components(JsonNode components, List<String> out) {
        List<String> buttons = new ArrayList<>();
        for (JsonNode c : components) {
            switch (c.path("type").asInt()) {
                // Button: label and custom id; a disabled one is marked.
                case 2 -> buttons.add("[" + c.path("label").asText("") + ": " + c.path("custom_id").asText(c.path("url").asText())
                        + (c.path("disabled").asBoolean() ? ", disabled" : "") + "]");
                // Text input: its label comes from the enclosing Label.
                case 4 -> out.add("<input " + c.path("custom_id").asText() + ">");
                case 10 -> out.add(c.path("content").asText());
                case 11 -> out.add("(thumbnail " + c.path("media").path("url").asText() + ")");
                case 14 -> out.add("----");
                case 18 -> {
                    out.add(c.path("label").asText() + ":");
                    components(List.of(c.path("component")), out);
                }
                case 9 -> {
                    components(c.path("components"), out);
                    components(List.of(c.path("accessory")), out);
                }
                // String selects, media galleries and file components have no components array, so
                // this stub prints nothing for them, though Discord displays each of them.
                default -> components(c.path("components"), out);
            }
        }
        if (!buttons.isEmpty()) out.add(String.join(" ", buttons));
    }

    private static void components(List<JsonNode> nodes, List<String> out) {
        ArrayNode array = Guild.JSON.createArrayNode();
        nodes.forEach(node -> { if (!node.isMissingNode()) array.add(node); });
        components(array, out);
    }
}
