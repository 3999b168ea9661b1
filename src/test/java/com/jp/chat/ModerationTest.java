/*
 * The chat filter on chat lines and private messages: cooldown with its seconds, anti-spam,
 * anti-advertising in block and censor mode with the whitelist, the word filter, anti-caps, staff
 * notices to holders of jpchat.notify, the filter bypass and private-messages.apply-filters.
 */
package com.jp.chat;

import static com.jp.chat.TestServer.assertNotSaw;
import static com.jp.chat.TestServer.assertSaw;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModerationTest {

    private static final String NOTICE = "[<red>Filter<dark_gray>]";

    @TempDir
    File folder;

    @Test
    void cooldownSpamAdvertisingWordsCapsBypassAndPrivateMessages() throws Exception {
        try (TestServer server = new TestServer(folder).start()) {
            server.run("join Alex op", "join Steve", "join Bob", "join Carl", "join Dan", "join Eve");
            List<String> out = server.run("chat Steve hello there", "chat Steve second line");
            assertSaw(out, "Steve", "Please wait <white>1.", "s <red>before chatting again.");
            assertNotSaw(out, "Alex", "second line");
            // After the cooldown the same line is spam; neither block is reported to staff.
            out = server.run("wait 1.6", "chat Steve hello there");
            assertSaw(out, "Steve", "Please do not repeat yourself.");
            assertNotSaw(out, "Alex", "hello there");
            assertNotSaw(out, "Alex", NOTICE);

            // A blocked line starts no cooldown, so Bob's next line goes through at once.
            out = server.run("chat Bob join play.example.net", "chat Bob you badword \\&cX",
                    "chat Carl HELLO EVERYONE OUT THERE", "chat Dan visit minecraft.net or www.example.com");
            assertSaw(out, "Bob", "Advertising is not allowed.");
            assertNotSaw(out, "Alex", "» <gray>join play");
            assertSaw(out, "Alex", NOTICE, "Bob <gray>(advertising)<dark_gray>: <gray>join play.example.net");
            assertSaw(out, "Alex", "» <gray>you ******* ");
            assertSaw(out, "Alex", NOTICE, "Bob <gray>(word-filter)<dark_gray>: <gray>you badword ");
            // The notice shows the typed text literally, codes included.
            assertSaw(out, "Alex", NOTICE, "(word-filter)", "&cX");
            assertSaw(out, "Alex", "» <gray>hello everyone out there");
            assertSaw(out, "Alex", "» <gray>visit minecraft.net or ", ">www.example.com");
            assertNotSaw(out, "Alex", NOTICE, "Carl");
            assertNotSaw(out, "Alex", NOTICE, "Dan");

            out = server.run("perm Eve jpchat.bypass.filter true", "chat Eve BADWORD AT PLAY.EXAMPLE.NET",
                    "chat Eve BADWORD AT PLAY.EXAMPLE.NET", "cmd Steve msg Alex psst badword");
            assertEquals(2, out.stream().filter(line -> line.startsWith("[Alex] ")
                    && line.contains("» <gray>BADWORD AT PLAY.EXAMPLE.NET")).count(), String.join("\n", out));
            assertNotSaw(out, "Alex", NOTICE, "Eve");
            assertSaw(out, "Alex", "➜ <gray>me<dark_gray>] <gray>psst *******");
            assertSaw(out, "Alex", NOTICE, "Steve <gray>(word-filter)");

            server.config("moderation.anti-advertising.mode", "censor").config("private-messages.apply-filters", false);
            out = server.run("cmd console jpchat reload", "chat Steve join play.example.net or example.com",
                    "cmd Steve msg Alex psst badword");
            assertSaw(out, "Alex", "» <gray>join **************** or example.com");
            assertSaw(out, "Alex", NOTICE, "Steve <gray>(advertising)");
            assertSaw(out, "Alex", "➜ <gray>me<dark_gray>] <gray>psst badword");
        }
    }
}
