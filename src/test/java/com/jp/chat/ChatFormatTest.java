/*
 * Chat lines as the listener and the chat service build them: formats chosen by permission and
 * Vault group, prefix, name colour with hover and click, literal player text, a PlaceholderAPI value
 * in a format and the default renderer with the format module off; mentions with sound and action
 * bar, links, emojis and the item showcase; local chat by radius and world, pings for those who
 * see it, the global prefix, social spies and channel tags; ignored senders.
 */
package com.jp.chat;

import static com.jp.chat.TestServer.assertNotSaw;
import static com.jp.chat.TestServer.assertSaw;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChatFormatTest {

    private static final String STEVE = "Steve</hover></click>";
    private static final String SOUND = "(sound) ENTITY_EXPERIENCE_ORB_PICKUP";

    @TempDir
    File folder;

    /** Several lines are typed quickly here, so the moderation timers are off. */
    private TestServer server() throws Exception {
        return new TestServer(folder).withoutChatLimits();
    }

    @Test
    void formatsPrefixNameColourLiteralTextPlaceholdersAndDefaultRenderer() throws Exception {
        try (TestServer server = server()
                .config("formats.default.format", "{prefix}{name} %jpchat_msgtoggle%&8 » &7{message}").start()) {
            List<String> out = server.run("join Steve", "join Alex op", "chat Steve hello", "chat Alex hi all");
            assertSaw(out, "Alex", STEVE + "</white> true<dark_gray> » <gray>hello");
            assertNotSaw(out, "Alex", "[Staff]", "hello");
            assertSaw(out, "Steve", "<red>[Staff] </red><white><click:suggest_command:'/msg Alex '>",
                    "» <white>hi all");

            // The admin group's format outranks the others; the red name keeps its hover and click,
            // and the typed tag and code stay literal.
            out = server.run("group Steve admin &4[A]", "cmd Steve namecolor red", "chat Steve <red>hi &c");
            assertSaw(out, "Alex", "<dark_red>[A]<red><click:suggest_command:'/msg Steve '>"
                    + "<hover:show_text:'<gray>Player: <white>Steve</white></gray><br><gray>Click to send a message'>"
                    + STEVE + "</red><dark_gray> » <yellow>\\<red>hi &c");

            server.config("modules.chat-format", false).restart();
            out = server.run("join Steve", "join Alex", "chat Steve plain");
            assertSaw(out, "Alex", "\\<Steve> plain");
        }
    }

    @Test
    void mentionsLinksEmojisAndItems() throws Exception {
        try (TestServer server = server().config("features.mentions.actionbar", "&e{sender} mentioned you").start()) {
            List<String> out = server.run("join Steve", "join Alex", "join Op op", "hold Steve DIAMOND_SWORD",
                    "chat Steve @alex see https://example.com :) [item]");
            assertSaw(out, "Alex", "<#ffd000>@Alex</#ffd000> see ",
                    "<click:open_url:'https://example.com'><hover:show_text:'<gray>Click to open <white>https://example.com'>",
                    "<yellow>☺", "<hover:show_item:diamond_sword>[<white><lang:item.minecraft.diamond_sword/><gray> x1");
            assertSaw(out, "Alex", SOUND);
            assertSaw(out, "Alex", "(actionbar) <yellow>Steve mentioned you");
            assertNotSaw(out, "Op", "(sound)");

            // @everyone needs jpchat.mention.everyone: the op's pings all but the op, a plain
            // player's pings nobody.
            out = server.run("chat Op @everyone look");
            assertSaw(out, "Steve", SOUND);
            assertSaw(out, "Alex", SOUND);
            assertNotSaw(out, "Op", "(sound)");
            // An empty hand leaves the item keyword as typed.
            out = server.run("chat Alex [item] @everyone");
            assertSaw(out, "Op", "» <gray>[item] @everyone");
            assertNotSaw(out, "Steve", "(sound)");
        }
    }

    @Test
    void localChatGlobalPrefixSocialSpyAndIgnore() throws Exception {
        try (TestServer server = server().config("local-chat.enabled", true).config("local-chat.radius", 50)
                .config("local-chat.global-tag", "&6[G] ").config("local-chat.local-tag", "&7[L] ").start()) {
            server.run("join Steve", "join Near", "join Far", "join Nether", "join Spy op",
                    "move Near world 50 64 0", "move Far world 51 64 0", "move Nether world_nether 0 64 0",
                    "move Spy world 500 64 0");
            List<String> out = server.run("chat Steve near only");
            for (String near : List.of("Steve", "Near", "Spy")) {
                assertSaw(out, near, "<gray>[L] ", "» <gray>near only");
            }
            assertNotSaw(out, "Far", "near only");
            assertNotSaw(out, "Nether", "near only");
            // Only the mentioned players who see the local line are pinged.
            out = server.run("chat Steve @near @far @nether hey");
            assertSaw(out, "Near", SOUND);
            assertNotSaw(out, "Far", "(sound)");
            assertNotSaw(out, "Nether", "(sound)");

            out = server.run("chat Steve !to all");
            for (String name : List.of("Near", "Far", "Nether", "Spy")) {
                assertSaw(out, name, "<gold>[G] ", "» <gray>to all");
            }

            // Ignoring outweighs both the global prefix and social spy.
            out = server.run("cmd Near ignore Steve", "cmd Spy ignore Steve", "chat Steve !shout", "chat Steve whisper");
            for (String ignoring : List.of("Near", "Spy")) {
                assertNotSaw(out, ignoring, "shout");
                assertNotSaw(out, ignoring, "whisper");
            }
            assertSaw(out, "Far", "» <gray>shout");
        }
    }
}
