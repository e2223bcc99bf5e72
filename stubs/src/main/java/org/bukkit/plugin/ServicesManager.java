// Stand-in of the Bukkit API for the stand-in server: services that plug-ins offer each other (the economy).
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ServicesManager {
    private final List<RegisteredServiceProvider<?>> providers = new ArrayList<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        providers.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        providers.sort(Comparator.comparing((RegisteredServiceProvider<?> p) -> p.getPriority()).reversed());
    }
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        for (RegisteredServiceProvider<?> p : providers) if (p.getService() == service) return (RegisteredServiceProvider<T>) p;
        return null;
    }
    public void unregisterAll(Plugin plugin) { providers.removeIf(p -> p.getPlugin() == plugin); }
}
