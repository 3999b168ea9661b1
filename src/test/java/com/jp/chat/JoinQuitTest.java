/*
 * Join, first join with {count}, motd, quit and vanished players, and a PlaceholderAPI value in a
 * join line, on the stand-in server.
 */
package com.jp.chat;

import static com.jp.chat.TestServer.assertNotSaw;
import static com.jp.chat.TestServer.assertSaw;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JoinQuitTest {

    @TempDir
    File folder;

    @Test
    void joinFirstJoinMotdQuitAndVanish() throws Exception {
        try (TestServer server = new TestServer(folder).config("join-quit.join", "&7+ {name} %jpchat_msgtoggle%").start()) {
            List<String> out = server.run("join Steve", "quit Steve", "join Steve", "wait 0.6");
            assertSaw(out, "console", "Welcome Steve to the server!", "(#1)");
            assertSaw(out, "console", "+ Steve true");
            assertSaw(out, "Steve", "There are", "1", "players online.");
            out = server.run("join Alex", "vanish Alex", "quit Alex", "quit Steve");
            assertSaw(out, "console", "<red>-", "Steve");
            assertNotSaw(out, "console", "<red>-", "Alex");
        }
    }
}
