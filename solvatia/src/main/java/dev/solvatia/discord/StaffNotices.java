/*
 * Sends moderation notices through the Discord bot: cheat-check alerts to a player, embed-style
 * log lines, staff reports with an optional role ping, nickname sync and bans. Methods that
 * contact Discord first check that the bot is usable and, where they post or act, that the bot's
 * own member holds the needed permissions; otherwise they return quietly, FAILED or false. Channel
 * and guild lookups go through Bot, and bot.await blocks for each result, except in log, which
 * queues its send.
 */
package dev.solvatia.discord;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.ModerationSettings;
import dev.solvatia.lib.jda.api.JDA;
import dev.solvatia.lib.jda.api.Permission;
import dev.solvatia.lib.jda.api.entities.Guild;
import dev.solvatia.lib.jda.api.entities.Member;
import dev.solvatia.lib.jda.api.entities.UserSnowflake;
import dev.solvatia.lib.jda.api.entities.channel.concrete.PrivateChannel;
import dev.solvatia.lib.jda.api.entities.channel.concrete.TextChannel;
import dev.solvatia.lib.jda.api.utils.messages.MessageCreateBuilder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class StaffNotices {
    /**
     * FAILED means neither the direct message nor the channel notice went through.
     */
    public enum Delivery { DM, CHANNEL, BOTH, FAILED }

    private final SolvaTia plugin;
    private final Bot bot;

    public StaffNotices(SolvaTia plugin, Bot bot) {
        this.plugin = plugin;
        this.bot = bot;
    }

    public Delivery cheatCheck(String discordId, String player, String staff) {
        ModerationSettings settings = plugin.settings().moderation();
        JDA client = bot.client();
        if (client == null || !bot.usable()) return Delivery.FAILED;
        String message = bot.text("cheatcheck-dm", Map.of("player", player, "staff", staff));
        // When a voice channel id is configured, a channel mention of the form <#id> is appended
        // so the player can jump to it.
        if (!settings.voiceChannel().isEmpty())
            message += "\n" + bot.text("cheatcheck-voice", Map.of())
                    + " <#" + settings.voiceChannel() + ">";

        boolean dm = false;
        if (settings.directMessage()) {
            try {
                PrivateChannel priv = bot.await(client.openPrivateChannelById(discordId));
                bot.await(priv.sendMessage(message).setAllowedMentions(List.of()));
                dm = true;
            } catch (Exception closed) {
                dm = false;
            }
        }

        boolean channel = false;
        // The notice channel is used when it is always enabled or when the DM did not succeed. For
        // example, with channelNotice off, a failed DM still posts in the channel, but a
        // successful DM does not.
        if ((settings.channelNotice() || !dm) && !settings.noticeChannel().isEmpty()) {
            try {
                TextChannel notice = bot.channel(settings.noticeChannel());
                if (notice.getGuild().getSelfMember().hasPermission(notice, Permission.VIEW_CHANNEL, Permission.MESSAGE_SEND)) {
                    bot.await(notice.sendMessage("<@" + discordId + "> " + message)
                            .setAllowedMentions(List.of()).mentionUsers(discordId));
                    channel = true;
                }
            } catch (Exception e) {
                plugin.error(e);
            }
        }
        // For example, DM sent and channel skipped gives DM; both sent gives BOTH.
        return dm && channel ? Delivery.BOTH : dm ? Delivery.DM : channel ? Delivery.CHANNEL : Delivery.FAILED;
    }

    public void log(String channelId, String message, int color) {
        if (channelId.isEmpty() || !bot.usable()) return;
        try {
            TextChannel log = bot.channel(channelId);
            if (!log.getGuild().getSelfMember().hasPermission(log, Permission.VIEW_CHANNEL, Permission.MESSAGE_SEND,
                    Permission.MESSAGE_EMBED_LINKS)) return;
            // The send is queued rather than awaited, so its errors reach plugin.error through the
            // callback, while the outer catch covers lookup failures.
            log.sendMessage(PanelView.create(Cards.text(message, color))).setAllowedMentions(List.of()).queue(sent -> {}, plugin::error);
        } catch (Exception e) {
            plugin.error(e);
        }
    }

    public String checkLogChannel() {
        ModerationSettings moderation = plugin.settings().moderation();
        // An empty moderation check-log channel falls back to the integrations log channel.
        return moderation.checkLogChannel().isEmpty() ? plugin.settings().integrations().logChannel()
                : moderation.checkLogChannel();
    }

    public boolean report(String message) {
        ModerationSettings settings = plugin.settings().moderation();
        if (settings.reportChannel().isEmpty() || !bot.usable()) return false;
        try {
            TextChannel channel = bot.channel(settings.reportChannel());
            if (!channel.getGuild().getSelfMember().hasPermission(channel, Permission.VIEW_CHANNEL, Permission.MESSAGE_SEND))
                return false;
            String role = settings.reportRole();
            String full = role.isEmpty() ? "" : "<@&" + role + ">\n";
            full += message;
            MessageCreateBuilder builder = new MessageCreateBuilder().setComponents(Cards.text(full, 0xFF5555)).useComponentsV2()
                    .setAllowedMentions(List.of());
            // Mentions are cleared and then only the configured role is allowed, so the role
            // prefix pings that role and nothing else.
            if (!role.isEmpty()) builder.mentionRoles(role);
            bot.await(channel.sendMessage(builder.build()));
            return true;
        } catch (Exception e) {
            plugin.error(e);
            return false;
        }
    }

    public void nickname(String discordId, String value) throws Exception {
        Guild guild = bot.guild();
        if (guild == null || !bot.usable()) return;
        Member self = guild.getSelfMember();
        if (!self.hasPermission(Permission.NICKNAME_MANAGE)) return;
        Member member;
        try {
            // The member is fetched fresh instead of from cache; if the lookup fails, for example
            // because the user is not in the guild, the sync is skipped silently.
            member = bot.await(guild.retrieveMemberById(discordId).useCache(false));
        } catch (Exception left) {
            return;
        }
        // The owner and members the bot cannot interact with are skipped, and no request is made
        // when the nickname already matches.
        if (!member.isOwner() && self.canInteract(member) && !value.equals(member.getNickname()))
            bot.await(guild.modifyNickname(member, value).reason("SolvaTia nickname sync"));
    }

    public void ban(String discordId, String reason) throws Exception {
        Guild guild = bot.guild();
        if (guild == null || !bot.usable() || !guild.getSelfMember().hasPermission(Permission.BAN_MEMBERS)) return;
        // Zero seconds means no past messages are deleted; the audit reason is cut to its first
        // 512 characters.
        bot.await(guild.ban(UserSnowflake.fromId(discordId), 0, TimeUnit.SECONDS)
                .reason(reason.length() > 512 ? reason.substring(0, 512) : reason));
    }
}
