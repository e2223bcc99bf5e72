// Stand-in of the Bukkit API for the stand-in server: a class with event handlers.
package org.bukkit.event;

public interface Listener {}
