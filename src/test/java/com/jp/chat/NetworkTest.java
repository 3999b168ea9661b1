/*
 * Cross-server jobs on real MariaDB and Redis (started by .ci/run): two stand-in servers run as
 * separate processes, since the host's API is one server per JVM, each with its own folder and
 * network.server-name. The test types into their consoles and waits for what they print: chat with
 * the server prefix and ignore rules, broadcasts, join/quit notices, private messages with /r and
 * refusals, remote names in /msg completion, and a stopped server's names dropped.
 */
package com.jp.chat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Both tests run the same script and differ only in network.messenger.
 */
class NetworkTest {

    @TempDir
    File folder;

    @Test
    void mysql() throws Exception {
        acrossServers("MYSQL");
    }

    @Test
    void redis() throws Exception {
        acrossServers("REDIS");
    }

    private void acrossServers(String messenger) throws Exception {
        // Both nodes share the messenger, and their folder names lobby-1 and lobby-2 become the
        // server names that the assertions look for.
        try (Node one = new Node(new File(folder, "lobby-1"), messenger);
             Node two = new Node(new File(folder, "lobby-2"), messenger)) {
            // lobby-2 must know Steve's name for Bob's /ignore to find him.
            two.send("join Steve", "quit Steve", "join Alex", "join Bob", "cmd Bob ignore Steve");
            // Waiting here makes sure the ignore is stored before lobby-1 has Steve join.
            two.await("Bob", "You now ignore");
            // Zed joins only so that his name can later be seen to vanish from completion once
            // lobby-1 stops.
            one.send("join Steve op", "join Zed");
            two.await("Alex", "Steve", "lobby-1", "<green>+");
            one.awaitTab("Steve", "msg A", "alex");
            two.awaitTab("Alex", "msg S", "steve");

            one.send("chat Steve hello network");
            two.await("Alex", "<gray>lobby-1", "hello network");
            one.send("cmd Steve broadcast big news");
            two.await("Alex", "Broadcast", "big news");
            // This is checked only after the later broadcast has arrived, so Bob's copy of the
            // chat line would have had time to arrive if it had been sent.
            assertFalse(two.saw("Bob", "hello network"), "Bob ignores Steve");

            one.send("cmd Steve msg Alex hi there");
            // Remote senders show as name@server, and the reply suggestion points to /r.
            two.await("Alex", "Steve@lobby-1", "hi there", "suggest_command:'/r '");
            one.await("Steve", "Alex@lobby-2", "hi there");
            // /r works across servers and reaches Steve on lobby-1.
            two.send("cmd Alex r yo");
            one.await("Steve", "Alex@lobby-2", "yo");

            two.send("cmd Alex msgtoggle");
            two.await("Alex", "now off");
            one.send("cmd Steve msg Alex again");
            // Both refusals, for the message toggle and for the ignore, travel back from lobby-2
            // to the sender.
            one.await("Steve", "does not accept private messages");
            one.send("cmd Steve msg Bob hey");
            one.await("Steve", "Bob", "is ignoring you");

            one.send("quit Steve");
            two.await("Alex", "<red>-", "Steve", "lobby-1");
            two.awaitTab("Alex", "msg Z", "zed");
            one.send("stop");
            // An empty expectation trims to "[Alex] (tab)", so this waits until lobby-2 drops
            // lobby-1's names after it stops.
            two.awaitTab("Alex", "msg Z", "");
        }
    }

    /** One stand-in server process with the network on; its printed lines are collected. */
    private static final class Node implements AutoCloseable {
        private final Process process;
        private final PrintWriter console;
        /**
         * The reader thread appends while the test thread streams and takes sublists, so a
         * copy-on-write list keeps the two threads apart.
         */
        private final List<String> lines = new CopyOnWriteArrayList<>();

        Node(File dir, String messenger) throws Exception {
            // The builder is used only to write the config into dir, where the child process reads
            // it.
            new TestServer(dir).withoutChatLimits().config("network.enabled", true)
                    .config("network.server-name", dir.getName())
                    .config("network.messenger", messenger)
                    .config("network.join-messages", true);
            // The child gets the compiled classes plus the dependency class path listed in
            // target/classpath.txt.
            String classPath = "target/classes" + File.pathSeparator
                    + Files.readString(Path.of("target/classpath.txt")).trim();
            // Stderr is merged into stdout so that errors also land in lines.
            process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", classPath, "standin.StandInServer", dir.getPath()).redirectErrorStream(true).start();
            // Auto-flush sends each command line to the child at once.
            console = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(
                        new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    in.lines().forEach(lines::add);
                } catch (Exception ignored) {
                    // The process ended.
                }
            });
            // As a daemon, the reader thread does not keep the test JVM alive.
            reader.setDaemon(true);
            reader.start();
            // Blocks until the plugin reports that its network side is up, so no command is sent
            // too early.
            await("JPChat", "Network on as");
        }

        void send(String... commands) {
            for (String command : commands) {
                console.println(command);
            }
        }

        boolean saw(String receiver, String... fragments) {
            // A line counts when it is addressed to the receiver and holds every fragment, in any
            // order.
            return lines.stream().anyMatch(line -> line.startsWith("[" + receiver + "] ")
                    && List.of(fragments).stream().allMatch(line::contains));
        }

        void await(String receiver, String... fragments) throws InterruptedException {
            // Polls up to 150 times at 100 ms, about 15 seconds, before failing with the full
            // output.
            for (int i = 0; i < 150; i++) {
                if (saw(receiver, fragments)) {
                    return;
                }
                Thread.sleep(100);
            }
            fail("[" + receiver + "] never got " + List.of(fragments) + " in:\n" + String.join("\n", lines));
        }

        /** Asks for completions until they are exactly the expected ones; the heartbeat takes seconds. */
        void awaitTab(String player, String line, String expected) throws InterruptedException {
            // trim drops the trailing space when expected is empty.
            String wanted = ("[" + player + "] (tab) " + expected).trim();
            for (int i = 0; i < 15; i++) {
                // Only lines printed after this request count, so an earlier answer cannot satisfy
                // a later wait.
                int from = lines.size();
                send("tab " + player + " " + line);
                Thread.sleep(1000);
                if (lines.subList(from, lines.size()).contains(wanted)) {
                    return;
                }
            }
            fail("never completed " + line + " to '" + expected + "' in:\n" + String.join("\n", lines));
        }

        @Override
        public void close() throws Exception {
            send("stop");
            console.close();
            // A child that does not stop within ten seconds is killed.
            if (!process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        }
    }
}
