// Stand-in of the Bukkit API for the stand-in server: a runnable that schedules and cancels itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public synchronized void cancel() { if (task == null) throw new IllegalStateException("Not scheduled yet"); task.cancel(); }
    private BukkitTask set(BukkitTask task) { if (this.task != null) throw new IllegalStateException("Already scheduled as " + this.task.getTaskId()); this.task = task; return task; }
    public synchronized BukkitTask runTaskTimer(Plugin plugin, long delay, long period) { return set(Bukkit.getScheduler().runTaskTimer(plugin, (Runnable) this, delay, period)); }
}
