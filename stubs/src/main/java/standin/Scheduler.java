/*
 * The stand-in server's tick scheduler. Any thread may schedule; tasks run on the thread that
 * calls tick, in the order they were scheduled. A delay below one tick means the next tick.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class Scheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    Scheduler(StandInServer server) {
        this.server = server;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(task, 1, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A zero or negative period repeats every tick here, while Paper runs a task with a
        // negative period only once.
        return add(task, delay, Math.max(1, period));
    }

    private synchronized Task add(Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, tick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            tasks.removeIf(task -> task.cancelled);
            for (Task task : tasks) {
                if (task.next <= tick) {
                    due.add(task);
                }
            }
        }
        // Run outside the lock: tasks schedule more tasks, and other threads must not wait on them.
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            try {
                task.runnable.run();
            } catch (Throwable failure) {
                server.fail("task failed", failure);
            }
            synchronized (this) {
                if (task.period > 0) {
                    task.next = tick + task.period;
                } else {
                    tasks.remove(task);
                }
            }
        }
    }

    synchronized void clear() {
        tasks.clear();
    }

    private static final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long period;
        private long next;
        private volatile boolean cancelled;

        private Task(Runnable runnable, long next, long period) {
            this.runnable = runnable;
            this.next = next;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
