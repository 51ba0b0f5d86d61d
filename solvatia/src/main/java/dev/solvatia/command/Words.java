package dev.solvatia.command;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Command words: one canonical English key per word, shown in English or Turkish. Every form is
 * also a Discord slash command name (lowercase, 1-32 characters, no spaces), and no two words share
 * a form after {@link #plain}, so any form maps back to one canonical key.
 */
public final class Words {
    private Words() {}

    /** Canonical key to its Turkish form; the English form is the key itself. */
    private static final Map<String, String> TURKISH = Map.ofEntries(
            Map.entry("help", "yardım"), Map.entry("link", "eşle"), Map.entry("status", "durum"),
            Map.entry("unlink", "kaldır"), Map.entry("language", "dil"), Map.entry("setinvite", "davet-ayarla"),
            Map.entry("admin", "yönetim"), Map.entry("invite", "davet"), Map.entry("reload", "yenile"),
            Map.entry("doctor", "teşhis"), Map.entry("prefix", "önek"), Map.entry("bot", "bot"),
            Map.entry("guild", "lonca"), Map.entry("enable", "aç"), Map.entry("disable", "kapat"),
            Map.entry("restart", "yeniden-başlat"), Map.entry("panel", "panel"), Map.entry("channel", "kanal"),
            Map.entry("send", "gönder"), Map.entry("refresh", "tazele"), Map.entry("console", "konsol"),
            Map.entry("commands", "komutlar"), Map.entry("roles", "roller"), Map.entry("preview", "önizle"),
            Map.entry("sync", "eşitle"), Map.entry("all", "hepsi"), Map.entry("cleanup", "temizle"),
            Map.entry("confirm", "onayla"), Map.entry("chat", "sohbet"),
            Map.entry("discord-minecraft", "discord-minecraft"), Map.entry("minecraft-discord", "minecraft-discord"),
            Map.entry("both", "ikisi"), Map.entry("giveaway", "çekiliş"), Map.entry("start", "başlat"),
            Map.entry("end", "bitir"), Map.entry("cancel", "iptal"), Map.entry("list", "liste"),
            Map.entry("on", "açık"), Map.entry("off", "kapalı"), Map.entry("account", "hesap"),
            Map.entry("server", "sunucu"), Map.entry("players", "oyuncular"), Map.entry("ip", "adres"),
            Map.entry("links", "bağlantılar"),
            Map.entry("role", "rol"), Map.entry("add", "ekle"), Map.entry("remove", "çıkar"), Map.entry("administrator", "yönetici"));

    /** The word to show or type in lang ("tr" gives Turkish, anything else English). */
    public static String display(String canonical, String lang) {
        return "tr".equals(lang) ? TURKISH.getOrDefault(canonical, canonical) : canonical;
    }

    /** The canonical key of a word typed in any language, or "" when it is no known word. */
    public static String canonical(String word) {
        for (Entry<String, String> entry : TURKISH.entrySet())
            if (matches(entry.getKey(), word)) return entry.getKey();
        return "";
    }

    /** True when input is the word in any supported language, ignoring case and Turkish letters. */
    public static boolean matches(String canonical, String input) {
        String typed = plain(input);
        return List.of(canonical, display(canonical, "tr")).stream().anyMatch(form -> plain(form).equals(typed));
    }

    /** Lower case with Turkish letters folded to ASCII, so "Eşle", "ESLE" and "eşle" compare equal. */
    public static String plain(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (char c : s.replace('İ', 'i').toLowerCase(Locale.ROOT).toCharArray()) {
            out.append(switch (c) {
                case 'ç' -> 'c'; case 'ğ' -> 'g'; case 'ı' -> 'i'; case 'ö' -> 'o'; case 'ş' -> 's'; case 'ü' -> 'u';
                default -> c;
            });
        }
        return out.toString();
    }
}
