/*
 * Turns the plugin's configured text into Adventure components. Config strings may mix legacy
 * colour codes (&c, &l, &#RRGGBB, or the section sign) with MiniMessage tags, so legacyToMini
 * rewrites the codes as tags first and MiniMessage parses the result. escape is the way back for
 * player-typed text: it makes a string show literally under parse, whatever tags or codes it holds.
 */
package com.jp.chat.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public final class Text {

    private static final MiniMessage MINI = MiniMessage.miniMessage();
    /** Hex colours come out as §#RRGGBB, the same shape legacyToMini reads back. */
    private static final LegacyComponentSerializer LEGACY =
            LegacyComponentSerializer.builder().character('§').hexColors().build();
    private static final String CODES = "0123456789abcdefklmnor";
    private static final String[] TAGS = {
        "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray",
        "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white",
        "obfuscated", "bold", "strikethrough", "underlined", "italic", "reset"
    };

    private Text() {
    }

    public static MiniMessage mini() {
        return MINI;
    }

    /** Rewrites legacy codes as MiniMessage tags; tags already present are left as they are. */
    public static String legacyToMini(String input) {
        StringBuilder out = new StringBuilder(input.length() + 16);
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            char next = i + 1 < input.length() ? input.charAt(i + 1) : 0;
            if (c == '\\' && next != 0) {
                // "\&" is escape's literal ampersand; any other pair is MiniMessage's own escape
                // and must reach it untouched.
                if (next != '&' && next != '§') {
                    out.append(c);
                }
                out.append(next);
                i++;
            } else if ((c == '&' || c == '§') && next == '#' && i + 8 <= input.length()
                    && input.substring(i + 2, i + 8).matches("[0-9a-fA-F]{6}")) {
                out.append("<#").append(input, i + 2, i + 8).append('>');
                i += 7;
            } else if ((c == '&' || c == '§') && next != 0 && CODES.indexOf(Character.toLowerCase(next)) >= 0) {
                out.append('<').append(TAGS[CODES.indexOf(Character.toLowerCase(next))]).append('>');
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static Component parse(String input) {
        return MINI.deserialize(legacyToMini(input));
    }

    /**
     * Makes player text literal under parse: backslashes and tags are escaped for MiniMessage,
     * codes for legacyToMini. The backslashes go first, so a typed "\&c" cannot pair its
     * backslash with the one put before the ampersand.
     */
    public static String escape(String input) {
        return MINI.escapeTags(input.replace("\\", "\\\\")).replace("&", "\\&").replace("§", "\\§");
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** PlaceholderAPI hands strings on, so a styled value travels in section-sign form. */
    public static String toLegacy(String input) {
        return LEGACY.serialize(parse(input));
    }
}
