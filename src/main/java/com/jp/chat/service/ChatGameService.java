/*
 * Runs chat minigame rounds: a repeating timer starts a round when none is active and enough
 * players are online, and startGame can also be called directly with a forced type. A round is an
 * immutable Game held in the volatile current field. Every exit clears it: a correct answer in
 * tryAnswer, the timeout calling expire, stopGame or stop. Answer matching may run off the server
 * thread, so the claim, the expiry and the cancel are synchronized and the win is scheduled back
 * onto the server thread.
 * Broadcasts always show the first accepted answer as the canonical one.
 */
package com.jp.chat.service;

import com.jp.chat.JPChat;
import com.jp.chat.config.MessageService;
import com.jp.chat.config.Settings;
import com.jp.chat.util.Sounds;
import com.jp.chat.util.Text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * The random chat minigame. On a configured interval, if enough players are online,
 * one game is posted to chat; the first player to type the answer wins a broadcast plus a
 * configurable reward. Answers are matched case-insensitively against a list of accepted
 * answers, so trivia can accept spelling variants.
 */
public final class ChatGameService {

    /** Game types the plugin can run. "unscramble" is the letter-scramble game. */
    public static final List<String> TYPES = List.of("unscramble", "type", "reverse", "math", "trivia");

    private final JPChat plugin;

    private BukkitTask timer;
    private BukkitTask timeout;
    /**
     * Volatile because tryAnswer reads it from whichever thread delivers chat, while the scheduler
     * tasks set and clear it. Null means no round is running.
     */
    private volatile Game current;

    /**
     * answers holds every accepted reply, and the first is the one shown in win, cancel and expiry
     * messages. startedAt is wall-clock milliseconds, used for the time a win took.
     */
    private record Game(String type, String question, List<String> answers, long startedAt) {}

    public ChatGameService(JPChat plugin) {
        this.plugin = plugin;
    }

    public void start() {
        stop();
        Settings.ChatGames games = plugin.settings().chatGames();
        if (!games.enabled()) {
            return;
        }
        long interval = games.intervalSeconds() * 20L;
        timer = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // A tick is skipped while a round is still open or while fewer than minPlayers are
            // online. The next check comes one interval later.
            if (current != null || Bukkit.getOnlinePlayers().size() < plugin.settings().chatGames().minPlayers()) {
                return;
            }
            startGame(null);
        }, interval, interval);
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timeout != null) {
            timeout.cancel();
            timeout = null;
        }
        current = null;
    }

    /** Starts a round, optionally forcing one {@link #TYPES type}. Returns false if busy or unavailable. */
    public boolean startGame(String forcedType) {
        if (current != null) {
            return false;
        }
        Settings.ChatGames games = plugin.settings().chatGames();
        List<String> candidates = new ArrayList<>();
        // A forced type goes through the same filter as the configured ones, so an unknown type,
        // or one with no words or trivia configured, makes startGame return false.
        for (String type : forcedType == null ? games.types() : List.of(forcedType)) {
            if (TYPES.contains(type) && hasContent(type, games)) {
                candidates.add(type);
            }
        }
        if (candidates.isEmpty()) {
            return false;
        }

        String type = candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));
        Game game = create(type, games);
        if (game == null) {
            return false;
        }
        current = game;

        String reward = rewardText(games);
        String seconds = Long.toString(games.answerSeconds());
        for (Player player : Bukkit.getOnlinePlayers()) {
            // The start message key depends on the type, for example chatgames.start.math. The
            // question is escaped before it is inserted.
            plugin.messages().sendList(player, "chatgames.start." + type,
                    "question", Text.escape(game.question()), "seconds", seconds, "reward", reward);
            Sounds.play(player, games.startSound());
        }

        // The timeout captures this exact game, so if the round is already won or cancelled,
        // expire sees a different current value and does nothing.
        timeout = Bukkit.getScheduler().runTaskLater(plugin, () -> expire(game), games.answerSeconds() * 20L);
        return true;
    }

    /** Cancels the running round without a winner. Returns false when none was running. */
    public synchronized boolean stopGame() {
        Game game = current;
        if (game == null) {
            return false;
        }
        current = null;
        if (timeout != null) {
            timeout.cancel();
        }
        broadcastList("chatgames.cancelled", "answer", Text.escape(game.answers().get(0)));
        return true;
    }

    /** Checks a chat message against the running round. Returns true when it was a correct answer. */
    public boolean tryAnswer(Player player, String message) {
        Game game = current;
        if (game == null || !player.hasPermission("jpchat.chatgames.play")) {
            return false;
        }
        // Both sides are normalized, so "  New   York " matches an accepted "new york".
        String normalized = normalize(message);
        boolean correct = false;
        for (String answer : game.answers()) {
            if (normalize(answer).equals(normalized)) {
                correct = true;
                break;
            }
        }
        if (!correct) {
            return false;
        }

        // Claim the round atomically; a second simultaneous winner loses.
        synchronized (this) {
            // Only the first caller to find this same game still current clears it. A correct
            // answer that arrives after a win, expiry or new round returns false.
            if (current != game) {
                return false;
            }
            current = null;
        }
        // Elapsed time is taken before the hop to the server thread. A start at 1000 ms and an
        // answer at 13340 ms give 12.34, shown as "12.3".
        double elapsed = (System.currentTimeMillis() - game.startedAt()) / 1000.0;
        Bukkit.getScheduler().runTask(plugin, () -> win(player, game, elapsed));
        return true;
    }

    private void win(Player player, Game game, double elapsed) {
        // A round started since the claim owns the timeout now, and keeps it.
        if (timeout != null && current == null) {
            timeout.cancel();
        }
        Settings.ChatGames games = plugin.settings().chatGames();
        broadcastList("chatgames.win",
                "player", player.getName(),
                "answer", Text.escape(game.answers().get(0)),
                "seconds", String.format(Locale.US, "%.1f", elapsed),
                "reward", rewardText(games));
        // The win is announced even if the player logged out meanwhile, but the sound, money and
        // commands are given only to an online player.
        if (!player.isOnline()) {
            return;
        }
        Sounds.play(player, games.winSound());
        if (games.money() > 0D) {
            plugin.hooks().deposit(player, games.money());
        }
        for (String command : games.commands()) {
            // Reward commands run as the console, with {player} replaced by the winner's name.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.replace("{player}", player.getName()));
        }
    }

    private synchronized void expire(Game game) {
        if (current != game) {
            return;
        }
        current = null;
        broadcastList("chatgames.expired", "answer", Text.escape(game.answers().get(0)));
    }

    private void broadcastList(String key, String... replacements) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            plugin.messages().sendList(player, key, replacements);
        }
        // The console gets the same message, so rounds can be seen in the server log.
        plugin.messages().sendList(Bukkit.getConsoleSender(), key, replacements);
    }

    private String rewardText(Settings.ChatGames games) {
        return games.money() > 0D
                ? MessageService.apply(plugin.messages().raw("chatgames.reward-money"),
                        "amount", plugin.hooks().formatMoney(games.money()))
                : plugin.messages().raw("chatgames.reward-none");
    }

    private static boolean hasContent(String type, Settings.ChatGames games) {
        return switch (type) {
            case "trivia" -> !games.trivia().isEmpty();
            // Math questions are generated from numbers, so that type is always available. The
            // three word-based types need a non-empty word list.
            case "math" -> true;
            default -> !games.words().isEmpty();
        };
    }

    private static Game create(String type, Settings.ChatGames games) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        long now = System.currentTimeMillis();
        switch (type) {
            case "trivia" -> {
                Settings.Trivia trivia = games.trivia().get(random.nextInt(games.trivia().size()));
                return new Game(type, trivia.question(), trivia.answers(), now);
            }
            case "math" -> {
                int max = games.mathMax();
                // mathMax must be at least 2, because nextInt(2, max + 1) needs its bound above
                // its origin. Both operands fall between 2 and max inclusive.
                int a = random.nextInt(2, max + 1);
                int b = random.nextInt(2, max + 1);
                return switch (random.nextInt(3)) {
                    case 0 -> new Game(type, a + " + " + b, List.of(Integer.toString(a + b)), now);
                    case 1 -> {
                        // Subtraction always puts the larger operand first, so the answer is never
                        // negative.
                        int high = Math.max(a, b);
                        int low = Math.min(a, b);
                        yield new Game(type, high + " - " + low, List.of(Integer.toString(high - low)), now);
                    }
                    default -> {
                        // The multiplier stays between 2 and min(12, max). With max 50, a = 17 and
                        // small = 6, the question is "17 × 6" and the answer is 102.
                        int small = random.nextInt(2, Math.min(12, max) + 1);
                        yield new Game(type, a + " × " + small, List.of(Integer.toString(a * small)), now);
                    }
                };
            }
            default -> {
                String word = games.words().get(random.nextInt(games.words().size()));
                String question = switch (type) {
                    case "unscramble" -> scramble(word);
                    case "reverse" -> new StringBuilder(word).reverse().toString();
                    // The "type" game shows the word unchanged; players only have to retype it.
                    default -> word;
                };
                // For every word game the original word is the only accepted answer, even when the
                // question shows it scrambled or reversed.
                return new Game(type, question, List.of(word), now);
            }
        }
    }

    private static String scramble(String word) {
        if (word.length() < 3) {
            return word; // too short to scramble
        }
        List<Character> letters = new ArrayList<>();
        for (char c : word.toCharArray()) {
            letters.add(c);
        }
        String result = word;
        // Reshuffles up to ten times while the result still equals the word ignoring case. A word
        // like "aaa" can come back unchanged.
        for (int attempt = 0; attempt < 10 && result.equalsIgnoreCase(word); attempt++) {
            Collections.shuffle(letters);
            StringBuilder builder = new StringBuilder();
            for (char c : letters) {
                builder.append(c);
            }
            result = builder.toString();
        }
        return result.toLowerCase(Locale.ROOT);
    }

    private static String normalize(String input) {
        // Trims, lowercases and collapses every run of whitespace to one space; "  Hello   World "
        // becomes "hello world".
        return input.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }
}
