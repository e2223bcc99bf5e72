// Stand-in of the Bukkit API for the stand-in server: plug-in lookup and event dispatch by priority.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.*;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventPriority priority, boolean ignoreCancelled, long order) {}
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private long order;

    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName(), plugin); }
    public Plugin getPlugin(String name) { return plugins.get(name); }
    public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }
    public boolean isPluginEnabled(String name) { Plugin p = getPlugin(name); return p != null && p.isEnabled(); }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled() || !(plugin instanceof org.bukkit.plugin.java.JavaPlugin java)) return;
        Bukkit.getLogger().info("[" + plugin.getName() + "] Enabling " + plugin.getDescription().getFullName());
        java.setEnabled(true);
    }
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled() || !(plugin instanceof org.bukkit.plugin.java.JavaPlugin java)) return;
        Bukkit.getLogger().info("[" + plugin.getName() + "] Disabling " + plugin.getDescription().getFullName());
        java.setEnabled(false);
        Bukkit.getScheduler().cancelTasks(plugin);
        handlers.removeIf(h -> h.plugin == plugin);
        Bukkit.getServer().getServicesManager().unregisterAll(plugin);
        for (org.bukkit.World world : Bukkit.getWorlds()) world.removePluginChunkTickets(plugin);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException here instead of IllegalStateException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass())
            for (Method method : type.getDeclaredMethods()) {
                EventHandler annotation = method.getAnnotation(EventHandler.class);
                if (annotation == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0]) || method.isBridge()) continue;
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method, annotation.priority(), annotation.ignoreCancelled(), order++));
            }
        handlers.sort(Comparator.comparing(Handler::priority).thenComparingLong(Handler::order));
    }

    public void callEvent(Event event) {
        for (Handler handler : new ArrayList<>(handlers)) {
            Class<?> type = handler.method.getParameterTypes()[0];
            // Each event class has its own listeners, except that damage-by-entity events also reach damage listeners.
            boolean listens = type == event.getClass() || type == org.bukkit.event.entity.EntityDamageEvent.class && type.isInstance(event);
            if (!listens || !handler.plugin.isEnabled()) continue;
            if (handler.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try { handler.method.invoke(handler.listener, event); }
            catch (InvocationTargetException e) {
                handler.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + handler.plugin.getDescription().getFullName(), e.getCause());
            } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
        }
    }
}
