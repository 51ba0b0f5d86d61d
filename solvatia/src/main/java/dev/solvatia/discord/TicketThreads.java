/*
 * Opens a Discord thread for each ticket under the configured channel, posts later messages into
 * it and archives it on close. open returns the thread id, and post and close take that id. They
 * look the thread up through the bot's client and do nothing when it is missing, archived or
 * locked. ticketThread tells whether a thread belongs to the ticket channel.
 */
package dev.solvatia.discord;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.FeatureSettings;
import dev.solvatia.config.Settings;
import dev.solvatia.lib.jda.api.JDA;
import dev.solvatia.lib.jda.api.Permission;
import dev.solvatia.lib.jda.api.entities.Member;
import dev.solvatia.lib.jda.api.entities.channel.concrete.TextChannel;
import dev.solvatia.lib.jda.api.entities.channel.concrete.ThreadChannel;
import dev.solvatia.lib.jda.api.requests.restaction.ThreadChannelAction;
import dev.solvatia.lib.jda.api.utils.messages.MessageCreateBuilder;

import java.util.List;

/** Opens, posts to and closes ticket threads in the configured channel. */
public final class TicketThreads {
    private final SolvaTia plugin;
    private final Bot bot;

    public TicketThreads(SolvaTia plugin, Bot bot) {
        this.plugin = plugin;
        this.bot = bot;
    }

    /**
     * Fills {player} into the template, turns control characters into spaces and strips the
     * result. It falls back to the player name when nothing is left and cuts the title to 100
     * characters. For example, "Ticket {player}" with Steve gives "Ticket Steve".
     */
    public static String title(String template, String player) {
        String value = template.replace("{player}", player).replaceAll("[\\p{Cntrl}]", " ")
                .strip();
        if (value.isEmpty()) value = player;
        return value.length() > 100 ? value.substring(0, 100) : value;
    }

    public String open(String player, String text) throws Exception {
        FeatureSettings.Tickets settings = plugin.settings().features().tickets();
        TextChannel channel = bot.channel(settings.channel());
        Member self = channel.getGuild().getSelfMember();
        // A private thread is used only when it is configured and the bot may create one.
        // Otherwise the thread is public, and the check below then needs CREATE_PUBLIC_THREADS.
        boolean privateThread = settings.privateThreads()
                && self.hasPermission(channel, Permission.CREATE_PRIVATE_THREADS);
        if (!self.hasPermission(channel, Permission.VIEW_CHANNEL,
                Permission.MESSAGE_SEND_IN_THREADS) || !privateThread
                && !self.hasPermission(channel, Permission.CREATE_PUBLIC_THREADS)) {
            throw new IllegalStateException("Ticket channel permissions unavailable");
        }
        ThreadChannelAction action = channel.createThreadChannel(title(plugin.messages()
                .get(true, bot.activeLanguage(), "ticket-thread-name"), player), privateThread);
        // With invitable off, members without moderation rights cannot add others to the private
        // thread.
        if (privateThread) action = action.setInvitable(false);
        ThreadChannel thread = bot.await(action);
        String role = settings.pingRole();
        // Allowed mentions are emptied and only the ping role is re-enabled, so the ticket text
        // itself cannot ping anyone. The role mention goes on its own first line.
        MessageCreateBuilder message = new MessageCreateBuilder()
                .setComponents(Cards.text((role.isEmpty() ? "" : "<@&" + role + ">\n") + text,
                        0x55AAFF))
                .useComponentsV2()
                .setAllowedMentions(List.of());
        if (!role.isEmpty()) message.mentionRoles(role);
        bot.await(thread.sendMessage(message.build()));
        return thread.getId();
    }

    private ThreadChannel activeThread(String threadId) {
        JDA jda = bot.client();
        if (jda == null || !bot.usable()) return null;
        ThreadChannel thread = jda.getThreadChannelById(threadId);
        // A null result is what post and close treat as a closed or unknown ticket.
        return thread == null || thread.isArchived() || thread.isLocked() ? null : thread;
    }

    /**
     * Returns false instead of throwing when the thread is gone, archived or locked, so the caller
     * can react.
     */
    public boolean post(String threadId, String text) throws Exception {
        ThreadChannel thread = activeThread(threadId);
        if (thread == null) return false;
        bot.await(thread.sendMessage(PanelView.create(Cards.text(text, 0x55AAFF)))
                .setAllowedMentions(List.of()));
        return true;
    }

    public void close(String threadId, String text) throws Exception {
        ThreadChannel thread = activeThread(threadId);
        if (thread == null) return;
        bot.await(thread.sendMessage(PanelView.create(Cards.text(text, 0xAAAAAA)))
                .setAllowedMentions(List.of()));
        var manager = thread.getManager().setArchived(true);
        // Locking needs MANAGE_THREADS on the parent channel. Without it the thread is only
        // archived.
        if (thread.getGuild().getSelfMember().hasPermission(thread.getParentChannel(),
                Permission.MANAGE_THREADS)) manager = manager.setLocked(true);
        bot.await(manager);
    }

    public boolean ticketThread(ThreadChannel thread, Settings settings) {
        String channel = settings.features().tickets().channel();
        // An empty configured channel means no thread counts as a ticket thread.
        return !channel.isEmpty() && thread != null && thread.getParentChannel() != null
                && channel.equals(thread.getParentChannel().getId());
    }
}
