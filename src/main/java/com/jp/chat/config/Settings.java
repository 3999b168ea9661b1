/*
 * Holds the chat plugin's whole configuration as one immutable snapshot, built only through load
 * from a Bukkit FileConfiguration. load reads each section with a fallback value for every key and
 * clamps numbers into working ranges. It also lower-cases lookup keys, compiles word-filter
 * entries into regex patterns and wraps list values in unmodifiable copies. Bad filter patterns
 * and incomplete trivia, colour or announcer entries are skipped, with a warning only for
 * patterns, so a partly broken config still loads. The nested records only group related values
 * and hold no behaviour except NameColors.find.
 */
package com.jp.chat.config;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * The component order matches the constructor call at the end of load; a new component has to be
 * added in both places in the same position.
 */
public record Settings(
    List<ChatFormat> formats,
    List<String> nameHover,
    boolean nameClickRuns,
    String nameClickCommand,
    Links links,
    Mentions mentions,
    ItemShowcase itemShowcase,
    Map<String, String> emojis,
    LocalChat localChat,
    Moderation moderation,
    PrivateMessages privateMessages,
    JoinQuit joinQuit,
    String broadcastFormat,
    String broadcastSound,
    Announcer announcer,
    boolean placeholderApi,
    boolean vault,
    Toggles toggles,
    NameColors nameColors,
    ChatGames chatGames
) {

    /** A permission-gated chat colour, shown as a coloured name in chat. */
    public record NameColor(String key, String name, String style, String permission, String icon) {
    }

    /** The configured name colour catalogue. */
    public record NameColors(boolean enabled, String defaultStyle, boolean showLocked, List<NameColor> colors) {
        /**
         * Does a linear, case-insensitive scan and returns the first match, or null when no key
         * matches. load lower-cases every key, so "RED" and "red" both find the entry loaded as
         * "red".
         */
        public NameColor find(final String key) {
            for (final NameColor color : this.colors) {
                if (color.key().equalsIgnoreCase(key)) {
                    return color;
                }
            }
            return null;
        }
    }

    /** A trivia entry: a question plus its accepted answers. */
    public record Trivia(String question, List<String> answers) {
    }

    /** The automatic chat mini-games. */
    public record ChatGames(
        boolean enabled,
        long intervalSeconds,
        int minPlayers,
        long answerSeconds,
        List<String> types,
        List<String> words,
        List<Trivia> trivia,
        int mathMax,
        double money,
        List<String> commands,
        String startSound,
        String winSound,
        boolean hideAnswer
    ) {
    }

    /** Master on/off switches for each module. */
    public record Toggles(
        boolean chatFormat,
        boolean nameHover,
        boolean nameClick,
        boolean ignore,
        boolean socialSpy,
        boolean broadcast,
        boolean msgToggle,
        boolean motd
    ) {
    }

    /**
     * After load, formats are ordered by descending priority. Unset permission and group are empty
     * strings, never null.
     */
    public record ChatFormat(String key, int priority, String permission, String group, String format) {
    }

    public record Links(boolean enabled, String format, String hover) {
    }

    /**
     * The sound is kept as a name string, and an unset actionbar is an empty string.
     */
    public record Mentions(boolean enabled, String format, String sound, String actionbar, String everyoneKeyword) {
    }

    public record ItemShowcase(boolean enabled, List<String> keywords, String format) {
    }

    /**
     * load keeps radius at 1.0 or more, so a configured 0 or a negative value becomes 1.0.
     */
    public record LocalChat(boolean enabled, double radius, String globalPrefix, String globalTag, String localTag) {
    }

    /**
     * cooldownMillis is 0 when the cooldown is turned off. similarityThreshold always lies in 0 to
     * 1, and capsMinLength is at least 1. advertisingBlocks is true for any mode except "censor",
     * while wordFilterBlocks is true only for mode "block". The whitelist is lower-cased and
     * blockedWords holds compiled case-insensitive patterns.
     */
    public record Moderation(
        long cooldownMillis,
        boolean antiSpam,
        double similarityThreshold,
        long spamWindowMillis,
        boolean antiCaps,
        int capsMinLength,
        double capsMaxPercentage,
        boolean antiAdvertising,
        boolean advertisingBlocks,
        List<String> advertisingWhitelist,
        boolean wordFilter,
        boolean wordFilterBlocks,
        String censorCharacter,
        List<Pattern> blockedWords,
        boolean notifyStaff
    ) {
    }

    public record PrivateMessages(
        boolean enabled,
        String sent,
        String received,
        String spy,
        String sound,
        boolean applyFilters
    ) {
    }

    /**
     * Unset join, quit and first-join texts are empty strings.
     */
    public record JoinQuit(boolean enabled, String join, String quit, String firstJoin, List<String> motd) {
    }

    /**
     * Message group keys are lower-cased and each group holds at least one line. intervalSeconds
     * is at least 10.
     */
    public record Announcer(boolean enabled, long intervalSeconds, boolean random, String sound, Map<String, List<String>> messages) {
    }

    /**
     * Reads config and does not modify it. logger is used only for invalid word-filter patterns;
     * every other bad or missing value falls back to a default without any message.
     */
    public static Settings load(final FileConfiguration config, final Logger logger) {
        final List<ChatFormat> formats = new ArrayList<>();
        // Each child section of "formats" becomes one ChatFormat under its section key. A child
        // that is a plain value rather than a section is skipped.
        final ConfigurationSection formatSection = config.getConfigurationSection("formats");
        if (formatSection != null) {
            for (final String key : formatSection.getKeys(false)) {
                final ConfigurationSection section = formatSection.getConfigurationSection(key);
                if (section == null) {
                    continue;
                }

                formats.add(new ChatFormat(
                    key,
                    section.getInt("priority", 0),
                    section.getString("permission", ""),
                    section.getString("group", ""),
                    section.getString("format", "{prefix}{name}&8 » &7{message}")
                ));
            }
        }
        // Guarantees at least one format, so code that picks a format never sees an empty list.
        if (formats.isEmpty()) {
            formats.add(new ChatFormat("default", 0, "", "", "{prefix}{name}&8 » &7{message}"));
        }

        // Sorts highest priority first. List.sort is stable, so formats with equal priority keep
        // the order they had in the config.
        formats.sort(Comparator.comparingInt(ChatFormat::priority).reversed());

        final Map<String, String> emojis = new LinkedHashMap<>();
        // With emojis turned off the map stays empty. Each replacement key maps to its configured
        // text, falling back to the key itself.
        if (config.getBoolean("features.emojis.enabled", true)) {
            final ConfigurationSection emojiSection = config.getConfigurationSection("features.emojis.replacements");
            if (emojiSection != null) {
                for (final String key : emojiSection.getKeys(false)) {
                    emojis.put(key, emojiSection.getString(key, key));
                }
            }
        }

        final List<Pattern> blockedWords = new ArrayList<>();
        for (final String value : config.getStringList("moderation.word-filter.words")) {
            // Null and blank entries are skipped so they never compile into a pattern.
            if (value == null || value.isBlank()) {
                continue;
            }

            try {
                if (value.startsWith("regex:")) {
                    // Text after "regex:" is compiled as a raw regex, case-insensitive for Unicode
                    // as well. For example "regex:b[a4]d" matches "BAD" and "b4d".
                    blockedWords.add(Pattern.compile(value.substring("regex:".length()), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
                } else {
                    // A plain entry is quoted literally and wrapped in lookarounds that forbid a
                    // letter or digit on either side. So "bad" matches in "so bad!" but not in
                    // "badge" or "bad2".
                    blockedWords.add(Pattern.compile("(?<![\\p{L}\\d])" + Pattern.quote(value) + "(?![\\p{L}\\d])", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
                }
            } catch (final PatternSyntaxException exception) {
                // The invalid entry is dropped and loading goes on with the remaining words.
                logger.warning("Invalid word-filter pattern '" + value + "': " + exception.getDescription());
            }
        }

        final List<String> whitelist = new ArrayList<>();
        for (final String value : config.getStringList("moderation.anti-advertising.whitelist")) {
            // Lower-cased with Locale.ROOT so the result does not depend on the server's default
            // locale.
            whitelist.add(value.toLowerCase(Locale.ROOT));
        }

        final Map<String, List<String>> announcerMessages = new LinkedHashMap<>();
        final ConfigurationSection announcerSection = config.getConfigurationSection("announcer.messages");
        if (announcerSection != null) {
            for (final String key : announcerSection.getKeys(false)) {
                // A group may be a YAML list or a single string; a single string becomes a
                // one-line list. Empty groups are dropped.
                List<String> messages = announcerSection.getStringList(key);
                if (messages.isEmpty() && announcerSection.isString(key)) {
                    messages = List.of(announcerSection.getString(key, ""));
                }
                if (!messages.isEmpty()) {
                    // Keys differing only in case collide after lower-casing, so of "Tips" and
                    // "tips" the later one in the section wins.
                    announcerMessages.put(key.toLowerCase(Locale.ROOT), List.copyOf(messages));
                }
            }
        }

        final List<NameColor> nameColors = new ArrayList<>();
        final ConfigurationSection colorSection = config.getConfigurationSection("name-colors.colors");
        if (colorSection != null) {
            for (final String key : colorSection.getKeys(false)) {
                final ConfigurationSection section = colorSection.getConfigurationSection(key);
                if (section == null) {
                    continue;
                }

                // A style without the {name} token gets it appended, so "&c" becomes "&c{name}"
                // and the name is always shown.
                String style = section.getString("style", "&f{name}");
                if (!style.contains("{name}")) {
                    style = style + "{name}";
                }

                // An unset permission is derived from the lower-cased key, so key "Red" needs
                // "jpchat.namecolor.red". Display name defaults to the raw key and icon to
                // WHITE_WOOL.
                nameColors.add(new NameColor(
                    key.toLowerCase(Locale.ROOT),
                    section.getString("name", key),
                    style,
                    section.getString("permission", "jpchat.namecolor." + key.toLowerCase(Locale.ROOT)),
                    section.getString("icon", "WHITE_WOOL")
                ));
            }
        }

        // The default style follows the same {name} rule as each colour's style.
        String defaultColor = config.getString("name-colors.default", "&f{name}");
        if (!defaultColor.contains("{name}")) {
            defaultColor = defaultColor + "{name}";
        }

        final List<Trivia> trivia = new ArrayList<>();
        for (final Map<?, ?> raw : config.getMapList("chat-games.trivia")) {
            final Object question = raw.get("question");
            final Object answers = raw.get("answers");
            final List<String> answerList = new ArrayList<>();
            // answers may be a list or a single value, and each is converted with String.valueOf,
            // so "answers: 4" is accepted as "4".
            if (answers instanceof List<?> list) {
                for (final Object answer : list) {
                    answerList.add(String.valueOf(answer));
                }
            } else if (answers != null) {
                answerList.add(String.valueOf(answers));
            }

            // Entries without a question or without any answer are dropped.
            if (question != null && !answerList.isEmpty()) {
                trivia.add(new Trivia(String.valueOf(question), List.copyOf(answerList)));
            }
        }

        final List<String> words = new ArrayList<>();
        for (final String word : config.getStringList("chat-games.words")) {
            // Blank words are dropped and the rest are trimmed, so " apple " is stored as "apple".
            if (word != null && !word.isBlank()) {
                words.add(word.trim());
            }
        }

        final List<String> gameTypes = new ArrayList<>();
        for (final String type : config.getStringList("chat-games.types")) {
            // Game types are lower-cased for matching. Unlike words, they are neither trimmed nor
            // checked for blanks.
            gameTypes.add(type.toLowerCase(Locale.ROOT));
        }

        // Only the click-action "run" (in any case) makes nameClickRuns true. The cooldown becomes
        // milliseconds by rounding, so 1.5 seconds gives 1500. Other lower bounds are 30 seconds
        // for the game interval, 5 seconds for the answer time, 5 for the math max, 1 for minimum
        // players and 0 for money. The announcer messages map is passed as built, so its group
        // order matches the config.
        return new Settings(
            List.copyOf(formats),
            List.copyOf(config.getStringList("name.hover")),
            config.getString("name.click-action", "suggest").equalsIgnoreCase("run"),
            config.getString("name.click-command", "/msg {name} "),

            new Links(
                config.getBoolean("features.clickable-links", true),
                config.getString("features.link-format", "&#5EA1FF&n{url}"),
                config.getString("features.link-hover", "&7Click to open &f{url}")
            ),

            new Mentions(
                config.getBoolean("features.mentions.enabled", true),
                config.getString("features.mentions.format", "&#FFD000@{name}"),
                config.getString("features.mentions.sound", "ENTITY_EXPERIENCE_ORB_PICKUP"),
                config.getString("features.mentions.actionbar", ""),
                config.getString("features.mentions.everyone-keyword", "@everyone")
            ),

            new ItemShowcase(
                config.getBoolean("features.item-showcase.enabled", true),
                List.copyOf(config.getStringList("features.item-showcase.keywords")),
                config.getString("features.item-showcase.format", "&8[&f{item}&7 x{amount}&8]")
            ),

            Map.copyOf(emojis),

            new LocalChat(
                config.getBoolean("local-chat.enabled", false),
                Math.max(1.0, config.getDouble("local-chat.radius", 100.0)),
                config.getString("local-chat.global-prefix", "!"),
                config.getString("local-chat.global-tag", ""),
                config.getString("local-chat.local-tag", "")
            ),

            new Moderation(
                config.getBoolean("moderation.cooldown-enabled", true) ? Math.round(Math.max(0.0, config.getDouble("moderation.cooldown-seconds", 1.5)) * 1000.0) : 0L,
                config.getBoolean("moderation.anti-spam.enabled", true),
                Math.max(0.0, Math.min(1.0, config.getDouble("moderation.anti-spam.similarity-threshold", 0.85))),
                Math.round(Math.max(0.0, config.getDouble("moderation.anti-spam.window-seconds", 20.0)) * 1000.0),
                config.getBoolean("moderation.anti-caps.enabled", true),
                Math.max(1, config.getInt("moderation.anti-caps.min-length", 8)),
                config.getDouble("moderation.anti-caps.max-percentage", 60.0),
                config.getBoolean("moderation.anti-advertising.enabled", true),
                !config.getString("moderation.anti-advertising.mode", "block").equalsIgnoreCase("censor"),
                List.copyOf(whitelist),
                config.getBoolean("moderation.word-filter.enabled", true),
                config.getString("moderation.word-filter.mode", "censor").equalsIgnoreCase("block"),
                config.getString("moderation.word-filter.censor-character", "*"),
                List.copyOf(blockedWords),
                config.getBoolean("moderation.notify-staff", true)
            ),

            new PrivateMessages(
                config.getBoolean("private-messages.enabled", true),
                config.getString("private-messages.format-sent", "&8[&7me &8➜ &f{target}&8] &7{message}"),
                config.getString("private-messages.format-received", "&8[&f{sender} &8➜ &7me&8] &7{message}"),
                config.getString("private-messages.format-spy", "&8[&cSpy&8] &7{sender} &8➜ &7{target}&8: &f{message}"),
                config.getString("private-messages.sound", "BLOCK_NOTE_BLOCK_PLING"),
                config.getBoolean("private-messages.apply-filters", true)
            ),

            new JoinQuit(
                config.getBoolean("join-quit.enabled", true),
                config.getString("join-quit.join", ""),
                config.getString("join-quit.quit", ""),
                config.getString("join-quit.first-join", ""),
                List.copyOf(config.getStringList("join-quit.motd"))
            ),

            config.getString("broadcast.format", "&8[&cBroadcast&8] &f{message}"),
            config.getString("broadcast.sound", ""),

            new Announcer(
                config.getBoolean("announcer.enabled", true),
                Math.max(10L, config.getLong("announcer.interval-seconds", 300L)),
                config.getBoolean("announcer.random", false),
                config.getString("announcer.sound", ""),
                announcerMessages
            ),

            config.getBoolean("hooks.placeholderapi", true),
            config.getBoolean("hooks.vault", true),

            new Toggles(
                config.getBoolean("modules.chat-format", true),
                config.getBoolean("modules.name-hover", true),
                config.getBoolean("modules.name-click", true),
                config.getBoolean("modules.ignore", true),
                config.getBoolean("modules.social-spy", true),
                config.getBoolean("modules.broadcast", true),
                config.getBoolean("modules.msg-toggle", true),
                config.getBoolean("join-quit.motd-enabled", true)
            ),

            new NameColors(
                config.getBoolean("name-colors.enabled", true),
                defaultColor,
                config.getBoolean("name-colors.show-locked", true),
                List.copyOf(nameColors)
            ),

            new ChatGames(
                config.getBoolean("chat-games.enabled", true),
                Math.max(30L, config.getLong("chat-games.interval-seconds", 600L)),
                Math.max(1, config.getInt("chat-games.min-players", 2)),
                Math.max(5L, config.getLong("chat-games.answer-seconds", 45L)),
                List.copyOf(gameTypes),
                List.copyOf(words),
                List.copyOf(trivia),
                Math.max(5, config.getInt("chat-games.math-max-number", 20)),
                Math.max(0.0, config.getDouble("chat-games.rewards.money", 100.0)),
                List.copyOf(config.getStringList("chat-games.rewards.commands")),
                config.getString("chat-games.sounds.start", "BLOCK_NOTE_BLOCK_BELL"),
                config.getString("chat-games.sounds.win", "UI_TOAST_CHALLENGE_COMPLETE"),
                config.getBoolean("chat-games.hide-winning-message", false)
            )
        );
    }
}
