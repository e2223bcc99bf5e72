// Stand-in of the Bukkit API for the stand-in server: a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();
    void cancel();
}
