/*
 * Rewrites YAML configuration text so that each setting's description comment sits on the line
 * after the setting instead of above it. below first switches flow mappings to block style. It
 * then reads one description per setting from the defaults text and drops from the source every
 * comment line whose text is a known description. Finally it inserts the descriptions after each
 * matching setting's last line. Setting positions come from composed node marks through settings
 * and collect, and protectScalars shields lines inside multi-line scalars. Each rewrite is checked
 * by comparing parsed values and fails with IOException if they differ.
 */
package dev.solvatia.config;

import dev.solvatia.lib.yaml.DumperOptions;
import dev.solvatia.lib.yaml.LoaderOptions;
import dev.solvatia.lib.yaml.Yaml;
import dev.solvatia.lib.yaml.constructor.SafeConstructor;
import dev.solvatia.lib.yaml.error.YAMLException;
import dev.solvatia.lib.yaml.nodes.MappingNode;
import dev.solvatia.lib.yaml.nodes.Node;
import dev.solvatia.lib.yaml.nodes.NodeTuple;
import dev.solvatia.lib.yaml.nodes.ScalarNode;
import dev.solvatia.lib.yaml.nodes.SequenceNode;
import dev.solvatia.lib.yaml.representer.Representer;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Moves setting descriptions into comments below the settings they describe. */
final class YamlComments {
    /**
     * Written as the first line when absent; its presence in the defaults tells below that
     * descriptions there already follow their settings.
     */
    private static final String MARKER = "# Setting descriptions follow their settings.";

    /**
     * path is the dot-joined key path, line is the zero-based line of the key, after is the last
     * line the value occupies (where the description is inserted), and indent is the key's column,
     * reused for the inserted comment.
     */
    private record Setting(String path, int line, int after, int indent) {
    }

    /**
     * Both texts must compose as YAML, otherwise IOException is thrown; the returned text differs
     * from source only in comment lines and flow-to-block layout.
     */
    static String below(String source, String defaults) throws IOException {
        source = blockMappings(source);
        List<String> template = lines(defaults);
        List<String> input = lines(source);
        // Settings are listed in document order with each parent before its children, because
        // collect adds a key before descending into its value.
        List<Setting> bundled = settings(defaults);
        List<Setting> current = settings(source);
        // Decides where the defaults keep their descriptions: with the marker, in the comment run
        // after the setting's last line; without it, in the run directly above the key line.
        boolean below = template.contains(MARKER);
        Map<String, List<String>> descriptions = new LinkedHashMap<>();
        // Comment texts that count as descriptions and may be removed from the source; seeded with
        // fixed texts and the optional resource's lines with any byte order mark removed, then
        // grown with every description found below.
        Set<String> packaged = new HashSet<>(List.of(
                "Trusted Discord role IDs as quoted strings; role names are not authorization.",
                "Quoted Discord role IDs given to verified linked accounts.",
                "Up to 10 commands, each at most 256 characters. Optional leading / is removed.",
                "Provider commands run when a recorded boost ends or its link is removed; {player}/{uuid} target the linked account.",
                "Up to ten trusted console commands; {player}/{uuid}, max 256 characters each.",
                "Optional OR rule: a member must hold at least one listed role ID. Max twenty.",
                "Random code length (8-16); existing explicit values are preserved on upgrade.",
                "auto uses each player's preference/client language; en or tr forces one language.",
                "HTTPS discord.gg or discord.com/invite link; blank disables the invitation.",
                "Discord language and message commands are independent from Minecraft language.",
                "Bot/panel language: en or tr. Restart the bot after changing this."));
        try (InputStream in = YamlComments.class.getResourceAsStream("/yaml-comment-history.txt")) {
            if (in != null) {
                packaged.addAll(new String(in.readAllBytes(),
                        StandardCharsets.UTF_8).replace("\ufeff", "").lines().toList());
            }
        }
        for (Setting setting : bundled) {
            List<String> comments = new ArrayList<>();
            if (below) {
                // The run stops at the first non-comment line, so a blank line also ends it.
                for (int i = setting.after + 1; i < template.size()
                        && comment(template.get(i)); i++) {
                    comments.add(body(template.get(i)));
                }
            } else {
                // Inserting at index 0 keeps the upward scan in top-to-bottom order.
                for (int i = setting.line - 1; i >= 0 && comment(template.get(i)); i--) {
                    comments.add(0, body(template.get(i)));
                }
            }
            // substring(2) drops the leading "# ", matching what body returns for the marker line,
            // so the marker is never taken as a description.
            comments.removeIf(s -> s.equals(MARKER.substring(2)));
            if (comments.isEmpty()) comments.add(description(setting.path));
            String description = String.join(" ", comments);
            // Long joined text falls back to the first comment line alone, or to the generated
            // text if that line is also too long; three 100-character lines join to 302
            // characters, so only the first line is kept.
            if (description.length() > 220) {
                description = comments.get(0).length() > 220
                        ? description(setting.path)
                        : comments.get(0);
            }
            descriptions.put(setting.path, List.of(description));
            // Both the separate lines and their joined form are recorded, so an old description is
            // recognised whether it was stored across several lines or on one.
            packaged.addAll(comments);
            packaged.add(String.join(" ", comments));
        }
        // Keyed by source line index, so the output loop emits each description right after that
        // line.
        Map<Integer, List<String>> insertions = new HashMap<>();
        for (Setting setting : current) {
            // Settings present only in the source get no description.
            if (!descriptions.containsKey(setting.path)) continue;
            List<String> docs = descriptions.get(setting.path);
            for (String doc : docs) {
                insertions.computeIfAbsent(setting.after, k -> new ArrayList<>())
                        .add(" ".repeat(setting.indent) + "# " + doc);
            }
            // Adds the chosen text as well, which covers the generated fallback picked when even
            // the first comment line exceeds 220 characters.
            packaged.addAll(docs);
        }
        // Lines inside multi-line scalars; one that starts with # there is scalar content and is
        // always copied.
        Set<Integer> literalLines = new HashSet<>();
        protectScalars(compose(source), literalLines, Collections.newSetFromMap(new IdentityHashMap<>()));
        List<String> result = new ArrayList<>();
        // The marker is added only when missing, so repeated runs do not stack it.
        if (!input.contains(MARKER)) result.add(MARKER);
        for (int i = 0; i < input.size(); i++) {
            String line = input.get(i);
            // A line is dropped only when it is a comment outside a scalar, is not the marker, and
            // holds a known description, because that description is written again at its new
            // place.
            if (literalLines.contains(i) || !comment(line) || line.equals(MARKER)
                    || !packaged.contains(body(line))) {
                result.add(line);
            }
            // Insertion follows line i whether or not it was kept, so the description lands after
            // the setting's last line.
            if (insertions.containsKey(i)) result.addAll(insertions.get(i));
        }
        // Uses CRLF if the source has any, and restores the final line break that lines removed.
        String rewritten = String.join(source.contains("\r\n") ? "\r\n" : "\n", result)
                + (source.endsWith("\n") ? (source.contains("\r\n") ? "\r\n" : "\n") : "");
        if (!Configuration.parse(source).equals(Configuration.parse(rewritten))) {
            throw new IOException("Comment migration changed YAML values");
        }
        return rewritten;
    }

    /**
     * Reserialises only when block reports a change; otherwise the source is returned untouched
     * with its exact formatting. Width 4096 keeps long scalars from being folded, and comment
     * processing keeps comments in the output.
     */
    private static String blockMappings(String source) throws IOException {
        LoaderOptions loader = Configuration.options();
        loader.setProcessComments(true);
        DumperOptions dumper = new DumperOptions();
        dumper.setProcessComments(true);
        dumper.setWidth(4096);
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Yaml yaml = new Yaml(new SafeConstructor(loader), new Representer(dumper), dumper, loader);
        Node node = yaml.compose(new StringReader(source));
        if (!block(node, Collections.newSetFromMap(new IdentityHashMap<>()))) return source;
        StringWriter writer = new StringWriter();
        yaml.serialize(node, writer);
        String result = writer.toString();
        // The serializer writes bare line feeds, so they are widened to match a CRLF source.
        if (source.contains("\r\n")) result = result.replace("\n", "\r\n");
        if (!Configuration.parse(source).equals(Configuration.parse(result))) {
            throw new IOException("Comment migration changed YAML values");
        }
        return result;
    }

    /**
     * Returns whether any non-empty flow mapping was found beneath node; seen stops an aliased
     * node from being visited twice. A sequence is switched to block only when something inside
     * changed, since a block mapping cannot sit inside a flow sequence.
     */
    private static boolean block(Node node, Set<Node> seen) {
        if (node == null || !seen.add(node)) return false;
        boolean changed = false;
        if (node instanceof MappingNode map) {
            if (!map.getValue().isEmpty() && map.getFlowStyle() == DumperOptions.FlowStyle.FLOW) {
                map.setFlowStyle(DumperOptions.FlowStyle.BLOCK);
                changed = true;
            }
            for (NodeTuple tuple : map.getValue()) changed |= block(tuple.getValueNode(), seen);
        } else if (node instanceof SequenceNode list) {
            for (Node item : list.getValue()) changed |= block(item, seen);
            if (changed) list.setFlowStyle(DumperOptions.FlowStyle.BLOCK);
        }
        return changed;
    }

    /**
     * For the path "messages.link-expired" this gives "Text shown for link expired.".
     */
    private static String description(String path) {
        String key = path.substring(path.lastIndexOf('.') + 1).replace('-', ' ');
        return "Text shown for " + key + ".";
    }

    private static List<String> lines(String text) {
        // A leading byte order mark is dropped, so the first line reads as written and the marker
        // line can go before it.
        List<String> result = new ArrayList<>(
                Arrays.asList(text.replaceFirst("^\ufeff", "").replace("\r\n", "\n").split("\n", -1)));
        // split with limit -1 keeps a trailing empty string, so "a\nb\n" gives ["a", "b", ""];
        // removing it leaves ["a", "b"].
        if (text.endsWith("\n")) result.remove(result.size() - 1);
        return result;
    }

    private static boolean comment(String line) {
        return line.stripLeading().startsWith("#");
    }

    /**
     * Expects a comment line; the first character after leading whitespace is the # that is cut
     * off.
     */
    private static String body(String line) {
        return line.stripLeading().substring(1).strip();
    }

    private static Node compose(String text) throws IOException {
        try {
            return new Yaml(new SafeConstructor(Configuration.options()))
                    .compose(new StringReader(text));
        } catch (YAMLException e) {
            // The cause is kept, but the message carries no YAML content.
            throw new IOException("Malformed YAML (values withheld)", e);
        }
    }

    private static List<Setting> settings(String text) throws IOException {
        List<Setting> result = new ArrayList<>();
        collect(compose(text), "", result, Collections.newSetFromMap(new IdentityHashMap<>()));
        return result;
    }

    /**
     * Keys that are not scalars are skipped with their whole subtree; visited keeps an aliased
     * mapping from being listed twice.
     */
    private static void collect(Node node, String parent, List<Setting> result, Set<Node> visited) {
        if (!(node instanceof MappingNode map) || !visited.add(node)) return;
        for (NodeTuple tuple : map.getValue()) {
            if (!(tuple.getKeyNode() instanceof ScalarNode key)) continue;
            String path = parent.isEmpty() ? key.getValue() : parent + "." + key.getValue();
            Node value = tuple.getValueNode();
            // Marks are zero-based; after starts at the key line and moves down only for scalars
            // and sequences.
            int after = key.getStartMark().getLine();
            // An end mark at column 0 sits at the start of the next line, so one is taken off. A
            // block scalar whose key is on line 3, with content on lines 4 and 5, ends at line 6
            // column 0, giving after 5.
            // A description between a key and its block list is read back as a comment of the
            // first item and written beside it again, so a list's goes below its last scalar.
            Node end = value;
            for (Set<Node> seen = new HashSet<>(); value instanceof SequenceNode && seen.add(end); ) {
                if (end instanceof SequenceNode list && !list.getValue().isEmpty()) {
                    end = list.getValue().get(list.getValue().size() - 1);
                } else if (end instanceof MappingNode last && !last.getValue().isEmpty()) {
                    end = last.getValue().get(last.getValue().size() - 1).getValueNode();
                }
            }
            // A one-line scalar ends on the key line, so after stays there; mapping values also
            // keep after at the key line, placing the description above their children.
            if ((value instanceof ScalarNode || end != value) && end.getEndMark().getLine() > after) {
                after = end.getEndMark().getLine()
                        - (end.getEndMark().getColumn() == 0 ? 1 : 0);
            }
            result.add(new Setting(path, key.getStartMark().getLine(), after,
                    key.getStartMark().getColumn()));
            collect(value, path, result, visited);
        }
    }

    /**
     * Records the lines after a scalar's start line through its last content line, using the same
     * column-0 adjustment as collect; both keys and values are visited.
     */
    private static void protectScalars(Node node, Set<Integer> lines, Set<Node> visited) {
        if (node == null || !visited.add(node)) return;
        if (node instanceof ScalarNode scalar) {
            for (int i = scalar.getStartMark().getLine() + 1;
                    i <= scalar.getEndMark().getLine()
                            - (scalar.getEndMark().getColumn() == 0 ? 1 : 0); i++) lines.add(i);
        } else if (node instanceof MappingNode map) {
            for (NodeTuple tuple : map.getValue()) {
                protectScalars(tuple.getKeyNode(), lines, visited);
                protectScalars(tuple.getValueNode(), lines, visited);
            }
        } else if (node instanceof SequenceNode sequence) {
            for (Node child : sequence.getValue()) protectScalars(child, lines, visited);
        }
    }

    /** Converts existing configuration files without changing values. */
    public static void main(String[] args) throws IOException {
        for (String file : args) {
            Path path = Path.of(file);
            String before = Files.readString(path);
            // Each file serves as its own defaults, so its current comments become the
            // descriptions that are moved.
            String after = below(before, before);
            if (!Configuration.parse(before).equals(Configuration.parse(after))) {
                throw new IOException("Comment conversion changed YAML values");
            }
            Files.writeString(path, after);
        }
    }
}
