// Stand-in of the Bukkit API for the stand-in server: shared cancel flag of the stand-in events.
package org.bukkit.event;

public abstract class CancellableEvent extends Event implements Cancellable {
    private boolean cancelled;
    protected CancellableEvent() {}
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
