/*
 * The other commands on the stand-in server: /ignore (toggle, list, refusals, offline names),
 * /socialspy, /broadcast with its sound, /jpchat reload of an edited config.yml, /jpchat announce,
 * the /namecolor menu and arguments, /chatgame rounds (win and reward, hidden answer, expiry,
 * stop, refusals) and the tab completion of every command.
 */
package com.jp.chat;

import static com.jp.chat.TestServer.assertNotSaw;
import static com.jp.chat.TestServer.assertSaw;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test gets a fresh server in its own temporary folder through start, feeds it scripted lines
 * through run and checks the returned output per receiver; later run calls on the same server see
 * the state left by earlier ones.
 */
class CommandTest {

    /**
     * Groups 1 and 3 capture the operands and group 2 the one-character operator of a printed
     * question, so "Solve <white>12 * 3" gives 12, "*" and 3.
     */
    private static final Pattern MATH = Pattern.compile("Solve <white>(\\d+) (.) (\\d+)");

    @TempDir
    File folder;

    @Test
    void ignoreAndSocialSpy() throws Exception {
        try (TestServer server = start()) {
            // The second "ignore Alex" toggles the ignore off again, which is why Alex's reply
            // reaches Steve and the later "unignore Alex" finds nothing to undo.
            List<String> out = server.run("join Steve", "join Alex", "join Op op", "cmd Steve ignore list",
                    "cmd Steve ignore Alex", "cmd Steve ignore list", "cmd Steve ignore Alex", "cmd Alex msg Steve back",
                    "cmd Steve unignore Alex", "cmd Steve ignore Steve", "cmd Steve ignore Nobody");
            assertSaw(out, "Steve", "You are not ignoring anyone.");
            assertSaw(out, "Steve", "You now ignore <white>Alex");
            assertSaw(out, "Steve", "You ignore: <white>Alex");
            assertSaw(out, "Steve", "You no longer ignore <white>Alex");
            assertSaw(out, "Steve", "[<white>Alex <dark_gray>➜ <gray>me<dark_gray>] <gray>back");
            assertSaw(out, "Steve", "You are not ignoring <white>Alex");
            assertSaw(out, "Steve", "You cannot ignore yourself.");
            assertSaw(out, "Steve", "Player <white>Nobody <red>is not online.");

            // A player known from an earlier visit can be ignored while offline.
            out = server.run("quit Alex", "cmd Steve ignore Alex", "cmd Steve ignore list");
            assertSaw(out, "Steve", "You ignore: <white>Alex");

            // Spying stops when it is turned off, and when the permission is lost.
            out = server.run("cmd Op socialspy", "cmd Op socialspy", "join Alex", "cmd Steve msg Alex unseen",
                    "cmd Op socialspy", "perm Op jpchat.socialspy false", "cmd Steve msg Alex unseen", "cmd Steve socialspy");
            // The third socialspy turns spying back on, so the first missing "unseen" comes from
            // spy being off and the second from the revoked permission; Steve, without the
            // permission, is refused the command.
            assertSaw(out, "Op", "Social spy on.");
            assertSaw(out, "Op", "Social spy off.");
            assertNotSaw(out, "Op", "unseen");
            assertSaw(out, "Steve", "you do not have permission to perform this command.");
        }
    }

    @Test
    void broadcastReloadAndAnnounce() throws Exception {
        try (TestServer server = start("broadcast.sound", "BLOCK_NOTE_BLOCK_PLING")) {
            // Nobody online: the announcement is not used up.
            List<String> out = server.run("cmd console jpchat announce", "join Steve", "join Alex", "join Op op",
                    "cmd Op broadcast hello world", "cmd Op broadcast");
            // The console receives broadcasts like any player.
            for (String receiver : List.of("Steve", "Alex", "console")) {
                assertSaw(out, receiver, "[<red>Broadcast<dark_gray>] <white>hello world");
            }
            assertSaw(out, "Alex", "(sound) BLOCK_NOTE_BLOCK_PLING");
            // A bare /broadcast with no text answers its sender with the usage line.
            assertSaw(out, "Op", "Usage: <white>/broadcast");

            // The edited format is only expected after the reload that follows, which shows that
            // reload rereads config.yml.
            server.config("broadcast.format", "&6News: {message}");
            out = server.run("cmd Op jpchat reload", "cmd Op broadcast later");
            assertSaw(out, "Op", "JPChat reloaded.");
            assertSaw(out, "Alex", "<gold>News: later");

            out = server.run("perm Steve jpchat.admin true", "perm Alex jpchat.announcer.hide true",
                    "cmd console jpchat announce");
            // Discord comes first because the announce with nobody online did not use it up; Alex
            // holds jpchat.announcer.hide and gets nothing.
            assertSaw(out, "Steve", "<blue>Join our Discord");
            assertNotSaw(out, "Alex", "Discord");
            // The next announce moves on to the rules entry, whose text is filled in with each
            // receiver's own name.
            out = server.run("cmd console jpchat announce");
            assertSaw(out, "Op", "Please be kind, Op.");
            // A named announce still leaves out Alex, who hides announcements, and an unknown name
            // is answered with the list of known names.
            out = server.run("cmd Steve jpchat announce Rules", "cmd Steve jpchat announce nosuch");
            assertSaw(out, "Steve", "Please be kind, Steve.");
            assertSaw(out, "Steve", "Read the rules with /rules.");
            assertNotSaw(out, "Alex", "rules");
            assertSaw(out, "Steve", "No announcement named <white>nosuch<red>. Known: <white>discord, rules");
        }
    }

    @Test
    void nameColorMenuAndArguments() throws Exception {
        try (TestServer server = start()) {
            List<String> out = server.run("join Steve", "join Alex", "cmd Steve namecolor");
            // Menu lines read as slot, material, display name and lore; White and Red are free for
            // Steve while Gold is locked.
            assertSaw(out, "Steve", "(menu) 0: WHITE_WOOL <white>White | <gray>Click to select");
            assertSaw(out, "Steve", "(menu) 1: RED_WOOL <red>Red | <gray>Click to select");
            assertSaw(out, "Steve", "(menu) 2: GOLD_BLOCK <bold><gold>Gold | <red>Locked");
            assertSaw(out, "Steve", "(menu) 8: BARRIER <red>Reset to default");

            // Clicking slot 1 picks Red, so Alex's copy of Steve's next line shows the red name,
            // the reopened menu marks Red as selected, and the click on slot 2 is refused.
            out = server.run("click Steve 1", "chat Steve one", "cmd Steve namecolor", "click Steve 2");
            assertSaw(out, "Steve", "Your name colour is now Red.");
            assertSaw(out, "Alex", "<red><click:suggest_command:'/msg Steve '>");
            assertSaw(out, "Steve", "(menu) 1: RED_WOOL <red>Red | <green>Selected");
            assertSaw(out, "Steve", "You cannot use <white>Gold");

            // Slot 8 resets, and the name falls back to white.
            out = server.run("cmd Steve namecolor", "click Steve 8", "chat Steve two");
            assertSaw(out, "Steve", "Your name colour was reset.");
            assertSaw(out, "Alex", "<white><click:suggest_command:'/msg Steve '>");

            // The same choices work as command arguments, and an unknown colour name is rejected.
            out = server.run("cmd Steve namecolor red", "cmd Steve namecolor reset", "cmd Steve namecolor foo");
            assertSaw(out, "Steve", "Your name colour is now Red.");
            assertSaw(out, "Steve", "Your name colour was reset.");
            assertSaw(out, "Steve", "Unknown name colour <white>foo");
        }
    }

    @Test
    void chatGameRounds() throws Exception {
        // Five answer seconds keep the expiry wait short, and the hidden winning message is
        // checked further down by the correct answer not reaching chat.
        try (TestServer server = start("chat-games.answer-seconds", 5, "chat-games.hide-winning-message", true)) {
            // Alex lacks the rights to start a game, stop finds none running, and Op's second
            // start is refused while the first round runs.
            List<String> out = server.run("join Alex", "join Op op", "cmd Alex chatgame start math",
                    "cmd Op chatgame stop", "cmd Op chatgame start math", "cmd Op chatgame start math");
            assertSaw(out, "Alex", "You do not have permission to do that.");
            assertSaw(out, "Op", "No chat game is running.");
            assertSaw(out, "Op", "A chat game is already running");
            String answer = answer(out);

            // The win is paid out on the next tick; the next round then expires unanswered.
            out = server.run("chat Alex x" + answer, "chat Alex " + answer, "wait 0.1", "cmd Op chatgame start math", "wait 5.5");
            // A wrong guess goes through as a normal chat line, while the correct one is kept out
            // of chat.
            assertSaw(out, "Op", "» <gray>x" + answer);
            assertNotSaw(out, "Op", "» <gray>" + answer);
            assertSaw(out, "Op", "<white>Alex <green>won in", "The answer was <white>" + answer, "Reward: $100.00");
            // The reward reaches the server as a money deposit and as a dispatched console
            // command.
            assertSaw(out, "server", "deposit Alex $100.00");
            assertSaw(out, "server", "dispatched: give Alex diamond 1");
            // answer(out) now reads this run's first question, the second round's, whose answer
            // goes unclaimed through the 5.5 second wait.
            assertSaw(out, "Alex", "Nobody got it. The answer was <white>" + answer(out));

            out = server.run("cmd Op chatgame start math", "cmd Op chatgame stop");
            // Stopping a running round reveals its answer to players and confirms the stop to Op.
            assertSaw(out, "Alex", "The game was stopped. The answer was <white>" + answer(out));
            assertSaw(out, "Op", "The chat game was stopped.");
        }
    }

    @Test
    void tabCompletion() throws Exception {
        try (TestServer server = start()) {
            // Ann is vanished and Steve is the one asking, so /msg completion lists only Alex.
            List<String> out = server.run("join Steve", "join Alex", "join Ann", "vanish Ann",
                    "perm Steve jpchat.admin true", "perm Steve jpchat.chatgames.admin true",
                    "tab Steve jpchat r", "tab Steve jpchat announce ", "tab Steve msg ", "tab Steve ignore l",
                    "tab Steve namecolor ", "tab Steve chatgame start m", "tab Alex chatgame start m");
            // Lines are compared whole, so each completion list must match exactly, and "[Alex]
            // (tab)" means Alex, without chat game admin rights, gets no suggestions.
            for (String line : List.of("[Steve] (tab) reload", "[Steve] (tab) discord, rules", "[Steve] (tab) Alex",
                    "[Steve] (tab) list", "[Steve] (tab) reset, white, red", "[Steve] (tab) math", "[Alex] (tab)")) {
                assertTrue(out.contains(line), line + " missing in:\n" + String.join("\n", out));
            }
        }
    }

    /** Reads the running math question from the output and solves it. */
    private static String answer(List<String> out) {
        // Takes the first matching line of the given output; if no question was printed,
        // orElseThrow fails the test.
        Matcher m = out.stream().map(MATH::matcher).filter(Matcher::find).findFirst().orElseThrow();
        int a = Integer.parseInt(m.group(1));
        int b = Integer.parseInt(m.group(3));
        // Any operator other than + or - is taken as multiplication; "Solve <white>7 - 9" yields
        // "-2".
        return Integer.toString(switch (m.group(2)) {
            case "+" -> a + b;
            case "-" -> a - b;
            default -> a * b;
        });
    }

    /** Starts with chat moderation off and the given config keys and values. */
    private TestServer start(Object... pairs) throws Exception {
        TestServer server = new TestServer(folder).withoutChatLimits();
        // pairs alternate key and value, so an odd count runs past the array's end and a
        // non-String key fails its cast.
        for (int i = 0; i < pairs.length; i += 2) {
            server.config((String) pairs[i], pairs[i + 1]);
        }
        return server.start();
    }
}
