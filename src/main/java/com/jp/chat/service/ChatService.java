/*
 * Turns a chat message into its final line. selectFormat picks the format a player qualifies for,
 * prepare fills it once with prefix, suffix, channel tag, placeholders and a styled name that can
 * carry a hover and a click, and render puts the message component into it, the same for every
 * viewer. buildMessage keeps the player's text literal and only swaps matched parts of it for
 * links, emojis, mentions and the held item, recording who was mentioned. nameStyle also backs
 * the %jpchat_name% placeholder.
 */
package com.jp.chat.service;

import com.jp.chat.config.Settings;
import com.jp.chat.data.PlayerDataStore;
import com.jp.chat.hook.Hooks;
import com.jp.chat.util.Text;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Chat formats, name styles and the message features (links, emojis, mentions, item showcase). */
public final class ChatService {

    /** A link is a whole word, so an address in the middle of a word is not made clickable. */
    private static final Pattern LINK = Pattern.compile("(?<!\\S)(?:https?://|www\\.)\\S+");
    private static final Pattern MENTION = Pattern.compile("@(\\w+)");

    /**
     * A format filled for one sender. The template is MiniMessage text in which <jp_name> and
     * <jp_message> stand for the name and the message, so neither is ever parsed as formatting.
     */
    public record PreparedFormat(String template, Component name) {
    }

    /** The built message, the players it mentions (never the sender), and whether it pings all. */
    public record BuiltMessage(Component message, Set<Player> mentioned, boolean everyone) {
    }

    private final Hooks hooks;
    private final PlayerDataStore playerData;

    public ChatService(Hooks hooks, PlayerDataStore playerData) {
        this.hooks = hooks;
        this.playerData = playerData;
    }

    public Settings.ChatFormat selectFormat(Player player, Settings settings) {
        List<Settings.ChatFormat> formats = settings.formats();
        String group = hooks.group(player);
        // Formats are sorted highest priority first, so the first one that fits wins.
        for (Settings.ChatFormat format : formats) {
            if ((format.permission().isBlank() || player.hasPermission(format.permission()))
                    && (format.group().isBlank() || format.group().equalsIgnoreCase(group))) {
                return format;
            }
        }
        // Settings always holds at least one format; the lowest priority one is the fallback.
        return formats.get(formats.size() - 1);
    }

    /** The style holding {name}; a colour whose permission was lost falls back to the default. */
    public String nameStyle(Player player, Settings settings) {
        Settings.NameColors colors = settings.nameColors();
        if (colors.enabled()) {
            Settings.NameColor color =
                    colors.find(playerData.get(player.getUniqueId()).nameColor());
            if (color != null
                    && (color.permission().isBlank() || player.hasPermission(color.permission()))) {
                return color.style();
            }
        }
        return colors.defaultStyle();
    }

    public PreparedFormat prepare(Player player, Settings.ChatFormat format, Settings settings,
                                  String channelTag) {
        String escaped = Text.escape(player.getName());
        Component name = Text.parse(nameStyle(player, settings).replace("{name}", escaped));
        if (settings.toggles().nameHover() && !settings.nameHover().isEmpty()) {
            // Each line is parsed on its own so a colour left open on one line does not run into
            // the next.
            name = name.hoverEvent(HoverEvent.showText(Component.join(JoinConfiguration.newlines(),
                    settings.nameHover().stream()
                            .map(line -> Text.parse(line.replace("{name}", escaped)))
                            .toList())));
        }
        if (settings.toggles().nameClick()) {
            // The command is not parsed, so the bare name goes in.
            String command = settings.nameClickCommand().replace("{name}", player.getName());
            name = name.clickEvent(settings.nameClickRuns()
                    ? ClickEvent.runCommand(command) : ClickEvent.suggestCommand(command));
        }

        String text = format.format();
        // A format without {channel} still shows the local or global tag, in front.
        if (!text.contains("{channel}")) {
            text = "{channel}" + text;
        }
        // Placeholders run after prefix and suffix are in, so placeholders inside a Vault prefix
        // are filled too; {name} and {message} are left for the tags below.
        text = hooks.placeholders(player, text
                .replace("{prefix}", hooks.prefix(player))
                .replace("{suffix}", hooks.suffix(player))
                .replace("{channel}", channelTag));
        String template = Text.legacyToMini(text)
                .replace("{name}", "<jp_name>")
                .replace("{message}", "<jp_message>");
        return new PreparedFormat(template, name);
    }

    public Component render(PreparedFormat format, Component message) {
        return Text.mini().deserialize(format.template(),
                Placeholder.component("jp_message", message),
                Placeholder.component("jp_name", format.name()));
    }

    public BuiltMessage buildMessage(Player player, String message, Settings settings) {
        // The player's text is never parsed; features only replace the parts they match.
        Component text = Component.text(message);

        // Links go first: emoji keys such as ":/" would otherwise split "https://" and the address
        // would no longer be found.
        Settings.Links links = settings.links();
        if (links.enabled()) {
            text = text.replaceText(config -> config.match(LINK).replacement((match, builder) -> {
                String url = match.group();
                String escaped = Text.escape(url);
                return Text.parse(links.format().replace("{url}", escaped))
                        .hoverEvent(HoverEvent.showText(
                                Text.parse(links.hover().replace("{url}", escaped))))
                        .clickEvent(ClickEvent.openUrl(
                                url.startsWith("www.") ? "https://" + url : url));
            }));
        }

        for (Map.Entry<String, String> emoji : settings.emojis().entrySet()) {
            Component value = Text.parse(emoji.getValue());
            text = text.replaceText(config ->
                    config.matchLiteral(emoji.getKey()).replacement(value));
        }

        Set<Player> mentioned = new HashSet<>();
        boolean everyone = false;
        Settings.Mentions mentions = settings.mentions();
        if (mentions.enabled()) {
            String keyword = mentions.everyoneKeyword();
            // An empty keyword would match between every two characters.
            Pattern everyonePattern =
                    Pattern.compile(Pattern.quote(keyword), Pattern.CASE_INSENSITIVE);
            everyone = !keyword.isEmpty() && player.hasPermission("jpchat.mention.everyone")
                    && everyonePattern.matcher(message).find();
            if (everyone) {
                String shownName = keyword.startsWith("@") ? keyword.substring(1) : keyword;
                Component shown = Text.parse(
                        mentions.format().replace("{name}", Text.escape(shownName)));
                text = text.replaceText(config -> config.match(everyonePattern).replacement(shown));
            }
            text = text.replaceText(config -> config.match(MENTION).replacement((match, builder) -> {
                for (Player target : Bukkit.getOnlinePlayers()) {
                    if (target.getName().equalsIgnoreCase(match.group(1))) {
                        if (!target.equals(player)) {
                            mentioned.add(target);
                        }
                        return Text.parse(mentions.format()
                                .replace("{name}", Text.escape(target.getName())));
                    }
                }
                // Not an online player: the text stays as typed.
                return builder;
            }));
        }

        Settings.ItemShowcase showcase = settings.itemShowcase();
        ItemStack item = player.getInventory().getItemInMainHand();
        // With an empty hand the keyword stays as typed.
        if (showcase.enabled() && !showcase.keywords().isEmpty()
                && item != null && !item.getType().isAir() && !item.isEmpty()) {
            ItemMeta meta = item.getItemMeta();
            // A renamed item shows its custom name, inserted as a component so it is not parsed.
            Component itemName = meta != null && meta.hasDisplayName()
                    ? meta.displayName() : Component.translatable(item.translationKey());
            Component shown = Text.mini().deserialize(Text.legacyToMini(showcase.format()
                            .replace("{amount}", String.valueOf(item.getAmount())))
                            .replace("{item}", "<jp_item>"),
                    Placeholder.component("jp_item", itemName))
                    .hoverEvent(item.asHoverEvent());
            // One pattern for all keywords, so an item name holding another keyword is not
            // replaced again.
            Pattern keywords = Pattern.compile(showcase.keywords().stream().map(Pattern::quote)
                    .collect(Collectors.joining("|")), Pattern.CASE_INSENSITIVE);
            text = text.replaceText(config -> config.match(keywords).replacement(shown));
        }

        return new BuiltMessage(text, mentioned, everyone);
    }
}
