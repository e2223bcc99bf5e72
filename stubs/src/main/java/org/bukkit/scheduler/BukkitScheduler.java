// Stand-in of the Bukkit API for the stand-in server: tasks run on server ticks; time moves only when the server ticks.
package org.bukkit.scheduler;

import java.util.*;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final List<Runnable> nextTick = new ArrayList<>();
    private final List<Thread> async = new ArrayList<>();
    private final Set<Thread> older = new HashSet<>(threads());
    private int ids;
    private long currentTick;

    final class Task implements BukkitTask {
        final int id = ++ids;
        final Plugin owner;
        final Runnable body;
        final long period;
        final boolean sync;
        long due;
        boolean cancelled;
        Task(Plugin owner, Runnable body, long delay, long period, boolean sync) {
            this.owner = owner; this.body = body; this.period = period; this.sync = sync; this.due = currentTick + Math.max(1, delay);
        }
        public int getTaskId() { return id; }
        public void cancel() { cancelled = true; }
    }

    public long getCurrentTick() { return currentTick; }
    private BukkitTask add(Plugin plugin, Runnable body, long delay, long period, boolean sync) {
        if (plugin == null || !plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, body, delay, period, sync);
        tasks.add(task);
        return task;
    }
    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1, true); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, -1, true); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1, period), true); }
    public void cancelTasks(Plugin plugin) { for (Task task : tasks) if (task.owner == plugin) task.cancel(); }
    /** Stand-in hook: runs on the next tick without an owning plug-in (chunk callbacks). */
    public void runNextTick(Runnable runnable) { nextTick.add(runnable); }

    /** Stand-in hook: one server tick. Async work started last tick finishes first, so a script gives the same result each run. */
    public void tick() {
        joinAsync();
        currentTick++;
        List<Runnable> callbacks = new ArrayList<>(nextTick);
        nextTick.clear();
        callbacks.forEach(Runnable::run);
        for (Task task : new ArrayList<>(tasks)) {
            if (task.cancelled || task.due > currentTick) continue;
            if (!task.owner.isEnabled()) { task.cancel(); continue; }
            if (task.sync) {
                try { task.body.run(); }
                catch (Throwable error) {
                    task.owner.getLogger().log(java.util.logging.Level.WARNING, "Task #" + task.id + " for " + task.owner.getName() + " generated an exception", error);
                }
            } else {
                Thread thread = new Thread(task.body, "Server async worker #" + task.id);
                thread.setUncaughtExceptionHandler((t, e) -> task.owner.getLogger().log(java.util.logging.Level.WARNING, "Async task generated an exception", e));
                async.add(thread);
                thread.start();
            }
            if (task.period > 0) task.due = currentTick + task.period; else task.cancel();
        }
        tasks.removeIf(task -> task.cancelled);
    }
    public void joinAsync() {
        while (!async.isEmpty()) {
            Thread thread = async.remove(0);
            try { thread.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
        // Worker threads the plug-ins started themselves (journal writers) finish their work too, within two seconds.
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
