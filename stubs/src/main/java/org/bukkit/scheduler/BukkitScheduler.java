// Stand-in of the Bukkit API for the stand-in server: tasks run on server ticks; time moves only when the server ticks.
package org.bukkit.scheduler;

import java.util.*;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final List<Runnable> nextTick = new ArrayList<>();
    private final Set<Thread> older = new HashSet<>(threads());
    private int ids;
    private long currentTick;

    final class Task implements BukkitTask {
        final int id = ++ids;
        final Plugin owner;
        final Runnable body;
        final long period;
        long due;
        boolean cancelled;
        Task(Plugin owner, Runnable body, long delay, long period) {
            this.owner = owner; this.body = body; this.period = period; this.due = currentTick + Math.max(1, delay);
        }
        public int getTaskId() { return id; }
        public void cancel() { cancelled = true; }
    }

    public long getCurrentTick() { return currentTick; }
    private BukkitTask add(Plugin plugin, Runnable body, long delay, long period) {
        if (plugin == null || !plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, body, delay, period);
        tasks.add(task);
        return task;
    }
    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, -1); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1, period)); }
    public void cancelTasks(Plugin plugin) { for (Task task : tasks) if (task.owner == plugin) task.cancel(); }
    /** Stand-in hook: runs on the next tick without an owning plug-in (chunk callbacks). */
    public void runNextTick(Runnable runnable) { nextTick.add(runnable); }

    /** Stand-in hook: one server tick. Work the plug-ins' own threads took on last tick finishes first, so a script gives the same result each run. */
    public void tick() {
        joinAsync();
        currentTick++;
        List<Runnable> callbacks = new ArrayList<>(nextTick);
        nextTick.clear();
        callbacks.forEach(Runnable::run);
        for (Task task : new ArrayList<>(tasks)) {
            if (task.cancelled || task.due > currentTick) continue;
            if (!task.owner.isEnabled()) { task.cancel(); continue; }
            try { task.body.run(); }
            catch (Throwable error) {
                task.owner.getLogger().log(java.util.logging.Level.WARNING, "Task #" + task.id + " for " + task.owner.getName() + " generated an exception", error);
            }
            if (task.period > 0) task.due = currentTick + task.period; else task.cancel();
        }
        tasks.removeIf(task -> task.cancelled);
    }
    public void joinAsync() {
        // Worker threads the plug-ins started themselves (journal writers) finish their work, within two seconds.
        // A worker handed work a moment ago may not have woken yet, hence the short grace first.
        if (threads().stream().anyMatch(t -> !older.contains(t) && t.isAlive())) java.util.concurrent.locks.LockSupport.parkNanos(100_000);
        long deadline = System.nanoTime() + 2_000_000_000L;
        while (System.nanoTime() < deadline && threads().stream().anyMatch(t -> t != Thread.currentThread() && !older.contains(t) && t.getState() == Thread.State.RUNNABLE))
            Thread.onSpinWait();
    }
    private static List<Thread> threads() {
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) root = root.getParent();
        Thread[] all = new Thread[root.activeCount() + 16];
        return Arrays.asList(all).subList(0, root.enumerate(all));
    }
}
