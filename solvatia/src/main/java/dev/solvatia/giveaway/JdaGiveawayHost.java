/*
 * Connects the giveaway logic to the running bot. It reports connection state and settings, looks
 * up guild members and account links, and posts or edits the giveaway card. Sending and editing
 * first pass guard. Guard throws once the caller's current check fails, or once the settings no
 * longer put this giveaway in the configured guild and giveaway channel and away from the console
 * and panel channels. The same current check is attached to each Discord request.
 */
package dev.solvatia.giveaway;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.Settings;
import dev.solvatia.discord.Bot;
import dev.solvatia.discord.PanelView;
import dev.solvatia.language.ConsoleDiagnostics;
import dev.solvatia.lib.jda.api.entities.Guild;
import dev.solvatia.lib.jda.api.entities.ISnowflake;
import dev.solvatia.lib.jda.api.entities.Message;
import dev.solvatia.lib.jda.api.exceptions.ErrorResponseException;
import dev.solvatia.lib.jda.api.requests.ErrorResponse;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

final class JdaGiveawayHost implements GiveawayHost {
    private final SolvaTia plugin;
    JdaGiveawayHost(SolvaTia plugin) { this.plugin = plugin; }
    /**
     * The loaded messages and the active bot language form one value, which compares unequal once
     * either of them changes.
     */
    @Override public Object presentationVersion() { return List.of(plugin.messages(), plugin.bot().activeLanguage()); }
    @Override public Context context() {
        Settings s = plugin.settings(); Bot bot = plugin.bot();
        // Connected requires a ready plugin and a usable bot that has applied the same guild as
        // the settings. Generation is -1 when there is no bot.
        boolean connected = plugin.ready() && bot != null && bot.usable() && bot.applied() != null && bot.applied().guild().equals(s.guild());
        return new Context(connected, bot == null ? -1 : bot.generation(), s.guild(), s.giveaways());
    }
    @Override public Member member(String guild, String actor) throws Exception {
        Guild target = plugin.bot().guild();
        if (target == null || !target.getId().equals(guild)) throw new IllegalStateException("Giveaway guild unavailable");
        try {
            // useCache(false) fetches the member from Discord rather than the cache. A member who
            // left causes UNKNOWN_MEMBER, which is reported as a non-member with no roles; any
            // other error propagates.
            dev.solvatia.lib.jda.api.entities.Member member = plugin.bot().await(target.retrieveMemberById(actor).useCache(false));
            return new Member(true, member.getUser().isBot(), member.getEffectiveName(), member.getRoles().stream().map(ISnowflake::getId).collect(Collectors.toSet()));
        } catch (ErrorResponseException e) {
            if (e.getErrorResponse() == ErrorResponse.UNKNOWN_MEMBER) return new Member(false, false, "", Set.of());
            throw e;
        }
    }
    @Override public boolean linked(String actor) throws Exception { return plugin.store().byDiscord(actor).isPresent(); }
    @Override public String publish(GiveawayStore.Giveaway g, BooleanSupplier current) throws Exception {
        // The guard runs again after channel validation because validation waits on Discord, and
        // settings can change, or the giveaway stop being current, meanwhile.
        guard(g, current); plugin.bot().validateChannel(g.channel(), false); guard(g, current);
        // Sends with an empty allowed-mentions list, so names on the card notify nobody, and
        // returns the new message id.
        return plugin.bot().await(plugin.bot().channel(g.channel()).sendMessage(PanelView.create(GiveawayView.card(this::text, g, List.of()))).setAllowedMentions(List.of()).setCheck(current)).getId();
    }
    @Override public void update(GiveawayStore.Giveaway g, List<GiveawayStore.Winner> winners, BooleanSupplier current) throws Exception {
        guard(g, current); plugin.bot().validateChannel(g.channel(), false);
        Message message = plugin.bot().await(plugin.bot().channel(g.channel()).retrieveMessageById(g.message()).setCheck(current));
        guard(g, current);
        // Editing is refused unless the fetched message was written by the bot's own member in the
        // guild.
        if (!message.getAuthor().getId().equals(plugin.bot().guild().getSelfMember().getId())) throw new IllegalStateException("Giveaway message ownership mismatch");
        plugin.bot().await(message.editMessage(PanelView.update(GiveawayView.card(this::text, g, winners))).setAllowedMentions(List.of()).setCheck(current));
    }
    private void guard(GiveawayStore.Giveaway g, BooleanSupplier current) {
        Settings s = plugin.settings();
        // For example, if the giveaway channel setting is changed after a giveaway was created,
        // g.channel() no longer matches it, and every later publish or update of that giveaway
        // stops here.
        if (!current.getAsBoolean() || !g.guild().equals(s.guild()) || !g.channel().equals(s.giveaways().channel()) || g.channel().equals(s.consoleChannel()) || g.channel().equals(s.panelChannel())) throw new IllegalStateException("Giveaway policy changed");
    }
    String text(String key, Map<String, String> values) { return plugin.messages().render(true, plugin.bot().activeLanguage(), key, values); }
    @Override public void warning() { plugin.getLogger().warning(ConsoleDiagnostics.text(plugin, "error-giveaway-data", Map.of())); }
}
