/*
 * /msg and /reply on the stand-in server: delivery with the reply hover and click, the sent and
 * social-spy lines, the console as sender and as reply partner, the target's message toggle and
 * ignore list, unknown and partial names (visible, vanished, from the console), a reply with no
 * partner or an offline one, and the moderation filter on private messages.
 */
package com.jp.chat;

import static com.jp.chat.TestServer.assertNotSaw;
import static com.jp.chat.TestServer.assertSaw;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrivateMessageTest {

    private static final String FROM_STEVE = "[<white>Steve <dark_gray>➜ <gray>me<dark_gray>] <gray>";

    @TempDir
    File folder;

    @Test
    void messageReplyConsoleAndSpy() throws Exception {
        try (TestServer server = start()) {
            List<String> out = server.run("join Steve", "join Alex", "join Op op", "cmd Op socialspy",
                    "cmd Steve msg Alex hi there");
            assertSaw(out, "Alex", "<click:suggest_command:'/r '>", "<hover:show_text:'<gray>Click to reply'>",
                    FROM_STEVE + "hi there");
            assertSaw(out, "Steve", "[<gray>me <dark_gray>➜ <white>Alex<dark_gray>] <gray>hi there");
            assertSaw(out, "Op", "[<red>Spy<dark_gray>] <gray>Steve <dark_gray>➜ <gray>Alex<dark_gray>: <white>hi there");
            assertNotSaw(out, "Alex", "Spy");

            out = server.run("cmd Alex r thanks");
            assertSaw(out, "Steve", "[<white>Alex <dark_gray>➜ <gray>me<dark_gray>] <gray>thanks");

            out = server.run("cmd console msg Steve hello", "cmd Steve r back");
            assertSaw(out, "Steve", "[<white>CONSOLE <dark_gray>➜ <gray>me<dark_gray>] <gray>hello");
            assertSaw(out, "console", FROM_STEVE + "back");
        }
    }

    @Test
    void refusalsNamesAndFilter() throws Exception {
        try (TestServer server = start()) {
            List<String> out = server.run("join Steve", "join Alex", "join Bob",
                    "cmd Bob r hi", "cmd Steve msg Nobody hi", "cmd Steve msg Al partial");
            assertSaw(out, "Bob", "You have nobody to reply to.");
            assertSaw(out, "Steve", "Player <white>Nobody <red>is not online.");
            assertSaw(out, "Alex", FROM_STEVE + "partial");

            // Player text stays literal, and the filter censors it as in chat.
            out = server.run("cmd Steve msg Alex <b>badword");
            assertSaw(out, "Alex", FROM_STEVE + "\\<b>*******");

            out = server.run("cmd Alex msgtoggle", "cmd Steve msg Alex quietly");
            assertSaw(out, "Alex", "Private messages are now off.");
            assertSaw(out, "Steve", "Alex <red>does not accept private messages.");
            assertNotSaw(out, "Alex", "quietly");

            out = server.run("cmd Alex msgtoggle", "cmd Alex ignore Steve", "cmd Steve msg Alex shunned");
            assertSaw(out, "Steve", "Alex <red>is ignoring you.");
            assertNotSaw(out, "Alex", "shunned");

            // A vanished player is found by a partial name only from the console.
            out = server.run("cmd Alex ignore Steve", "vanish Alex", "cmd Steve msg Al hidden", "cmd console msg Al psst");
            assertSaw(out, "Steve", "Player <white>Al <red>is not online.");
            assertNotSaw(out, "Alex", "hidden");
            assertSaw(out, "Alex", "psst");

            out = server.run("cmd Bob msg Alex bye", "quit Alex", "cmd Bob r again");
            assertSaw(out, "Bob", "You have nobody to reply to.");
        }
    }

    private TestServer start() throws Exception {
        return new TestServer(folder).withoutChatLimits().start();
    }
}
