/*
 * Bridges to Geyser and floodgate entirely through reflection, loading their API classes from
 * those plugins' class loaders. configure hands settings to a BedrockPackProof and, once delivery
 * is enabled, subscribes to Geyser events. Pack-offer, join, disconnect and post-initialize events
 * feed the proof, and each player whose state changes is passed to the changed callback on the
 * server's main thread. accepted and isBedrock are the queries for other code: reflection failures
 * make accepted answer false and isBedrock answer true. close unsubscribes, clears the proof and
 * notifies every affected player.
 */
package com.Cydetec.airdrop;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

final class BedrockDeliveryPacks implements AutoCloseable {
    private final AirdropPlugin plugin;
    private final Consumer<UUID> changed;
    /**
     * Pack proof state, timed with wall-clock milliseconds.
     */
    private final BedrockPackProof proof = new BedrockPackProof(System::currentTimeMillis);
    private volatile BedrockPackProof.Settings settings;
    private volatile Object api;
    private Object bus;
    private Object registrar;
    private ClassLoader loader;
    private boolean warning;
    /**
     * Starts closed, so accepted answers false and handlers ignore events until start has
     * subscribed.
     */
    private volatile boolean closed = true;

    BedrockDeliveryPacks(AirdropPlugin plugin, Consumer<UUID> changed) {
        this.plugin = plugin;
        this.changed = changed;
    }

    /**
     * Players returned by the proof's reconfiguration are notified. Subscription only starts while
     * no bus is held, so a failed start or a prior close lets a later configure try again.
     */
    void configure(BedrockPackProof.Settings settings) {
        this.settings = settings;
        proof.configure(settings).forEach(this::notifyViewer);
        if (settings.enabled() && bus == null) start();
    }

    private Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader);
    }

    /**
     * Looks up the public method by name and exact parameter types on the named class each time it
     * is called, then invokes it; a null target means a static call.
     */
    private Object call(
            String type,
            Object target,
            String method,
            Class<?>[] parameters,
            Object... arguments
    ) throws ReflectiveOperationException {
        return type(type).getMethod(method, parameters).invoke(target, arguments);
    }

    private Object call(String type, Object target, String method) throws ReflectiveOperationException {
        return call(type, target, method, new Class<?>[0]);
    }

    /**
     * Caches the Geyser API only once it is found; while Geyser is missing or disabled it returns
     * null, and later calls try again.
     */
    private synchronized Object api() throws ReflectiveOperationException {
        if (api != null) return api;
        if (plugin.getServer() == null) return null;
        Plugin geyser = plugin.getServer().getPluginManager().getPlugin("Geyser-Spigot");
        if (geyser == null || !geyser.isEnabled()) return null;
        // The class loader must be set before any reflective lookup, because type resolves every
        // name through it.
        loader = geyser.getClass().getClassLoader();
        api = call("org.geysermc.geyser.api.GeyserApi", null, "api");
        return api;
    }

    private void start() {
        try {
            if (api() == null) {
                warn("Geyser-Spigot is unavailable");
                return;
            }
            bus = call("org.geysermc.geyser.api.GeyserApi", api, "eventBus");
            // The registrar wraps this object as the owner of all subscriptions, which lets close
            // remove them with one unregisterAll call.
            registrar = call("org.geysermc.geyser.api.event.EventRegistrar", null,
                    "of", new Class<?>[]{Object.class}, this);
            if (registrar == null) throw new IllegalStateException("No Geyser event registrar");
            // closed is cleared before subscribing; if any subscription fails, the catch calls
            // close, which sets it again.
            closed = false;
            subscribe("org.geysermc.geyser.event.type.SessionLoadResourcePacksEventImpl", this::offered);
            subscribe("org.geysermc.geyser.api.event.bedrock.SessionJoinEvent", this::joined);
            subscribe("org.geysermc.geyser.event.type.SessionDisconnectEventImpl", this::disconnected);
            // Geyser finishing initialization wipes all proof state and notifies each affected
            // player.
            subscribe("org.geysermc.geyser.api.event.lifecycle.GeyserPostInitializeEvent", event ->
                    proof.clear().forEach(this::notifyViewer));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            // close undoes any partial registration, and warn logs the reason at most once.
            close();
            warn("Geyser compatibility unavailable: " + exception.getClass().getSimpleName());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void subscribe(String event, Consumer<Object> handler) throws ReflectiveOperationException {
        Class<?> postOrder = type("org.geysermc.event.PostOrder");
        // LAST order makes these handlers see each event after earlier-ordered subscribers have
        // run.
        Enum<?> last = Enum.valueOf((Class) postOrder, "LAST");
        call("org.geysermc.event.bus.OwnedEventBus", bus, "subscribe",
                new Class<?>[]{Object.class, Class.class, Consumer.class, postOrder},
                registrar, type(event), handler, last);
    }

    private Object connection(Object event) throws ReflectiveOperationException {
        return call("org.geysermc.geyser.api.event.connection.ConnectionEvent", event, "connection");
    }

    private UUID javaId(Object connection) throws ReflectiveOperationException {
        return (UUID) call("org.geysermc.api.connection.Connection", connection, "javaUuid");
    }

    private Object current(UUID id) throws ReflectiveOperationException {
        return api() == null ? null : call("org.geysermc.geyser.api.GeyserApi", api,
                "connectionByUuid", new Class<?>[]{UUID.class}, id);
    }

    /**
     * Asks floodgate first, then falls back to whether Geyser has a live connection for the UUID.
     * Any reflection failure answers true, so an unknown player is treated as Bedrock.
     */
    boolean isBedrock(UUID id) {
        try {
            if (plugin.getServer() != null) {
                Plugin floodgate = plugin.getServer().getPluginManager().getPlugin("floodgate");
                if (floodgate != null && floodgate.isEnabled()) {
                    Class<?> apiType = Class.forName(
                            "org.geysermc.floodgate.api.FloodgateApi",
                            true,
                            floodgate.getClass().getClassLoader()
                    );
                    Object floodgateApi = apiType.getMethod("getInstance").invoke(null);
                    Object result = apiType.getMethod("isFloodgatePlayer", UUID.class)
                            .invoke(floodgateApi, id);
                    if (Boolean.TRUE.equals(result)) return true;
                }
            }
            return current(id) != null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return true;
        }
    }

    /**
     * False while closed or when the Geyser lookup fails; otherwise the proof decides using the
     * player's current connection, which may be null.
     */
    boolean accepted(UUID id) {
        if (closed) return false;
        try {
            return proof.accepted(id, current(id));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * True only when Geyser both forces resource packs and enables custom content; any failure
     * reading its internal configuration counts as false.
     */
    private boolean required() {
        try {
            Object geyser = call("org.geysermc.geyser.GeyserImpl", null, "getInstance");
            Object config = call("org.geysermc.geyser.GeyserImpl", geyser, "config");
            Object gameplay = call("org.geysermc.geyser.configuration.GeyserConfig", config, "gameplay");
            return Boolean.TRUE.equals(call(
                    "org.geysermc.geyser.configuration.GeyserConfig$GameplayConfig",
                    gameplay,
                    "forceResourcePacks"
            )) && Boolean.TRUE.equals(call(
                    "org.geysermc.geyser.configuration.GeyserConfig$GameplayConfig",
                    gameplay,
                    "enableCustomContent"
            ));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            return false;
        }
    }

    /**
     * Reduces each offered pack to its UUID and hex SHA-256, e.g. hash bytes 0x0a 0xff become
     * "0aff"; any reflection failure yields an empty list.
     */
    private List<BedrockPackProof.Pack> packs(Object event) {
        try {
            Object values = call("org.geysermc.geyser.api.event.bedrock.SessionLoadResourcePacksEvent",
                    event, "resourcePacks");
            List<BedrockPackProof.Pack> result = new ArrayList<>();
            for (Object item : (List<?>) values) {
                UUID id = (UUID) call("org.geysermc.geyser.api.pack.ResourcePack", item, "uuid");
                Object codec = call("org.geysermc.geyser.api.pack.ResourcePack", item, "codec");
                byte[] hash = (byte[]) call("org.geysermc.geyser.api.pack.PackCodec", codec, "sha256");
                result.add(new BedrockPackProof.Pack(id, HexFormat.of().formatHex(hash)));
            }
            return result;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return List.of();
        }
    }

    /**
     * True only if the session's chest mapping has a custom definition under the configured model,
     * with the configured Bedrock identifier, no predicates and an equippable component whose slot
     * is HEAD. Any failure counts as false.
     */
    private boolean mapped(Object session) {
        if (settings == null || !settings.enabled()) return false;
        try {
            Object mappings = call("org.geysermc.geyser.session.GeyserSession", session, "getItemMappings");
            Object chest = call("org.geysermc.geyser.registry.type.ItemMappings",
                    mappings, "getMapping", new Class<?>[]{String.class}, "minecraft:chest");
            if (chest == null) return false;
            Object multimap = call("org.geysermc.geyser.registry.type.ItemMapping",
                    chest, "getCustomItemDefinitions");
            Map<?, ?> map = (Map<?, ?>) call("com.google.common.collect.Multimap", multimap, "asMap");
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (!settings.model().equals(entry.getKey().toString())) continue;
                for (Object item : (Collection<?>) entry.getValue()) {
                    Object definition = call("org.geysermc.geyser.item.GeyserCustomMappingData", item, "definition");
                    String definitionType = "org.geysermc.geyser.api.item.custom.v2.CustomItemDefinition";
                    String identifier = call(definitionType, definition, "bedrockIdentifier").toString();
                    if (!settings.identifier().equals(identifier)) continue;
                    if (!((List<?>) call(definitionType, definition, "predicates")).isEmpty()) continue;
                    Object data = call(definitionType, definition, "components");
                    String dataType = "org.geysermc.geyser.api.item.custom.v2.component.ItemDataComponentMap";
                    for (Object component : (Set<?>) call(dataType, data, "keySet")) {
                        if (!"minecraft:equippable".equals(call(
                                "org.geysermc.geyser.api.item.custom.v2.component.ItemDataComponent",
                                component,
                                "identifier"
                        ).toString())) continue;
                        Object javaComponent = call(dataType, data, "get",
                                new Class<?>[]{type("org.geysermc.geyser.api.item.custom.v2.component.ItemDataComponent")},
                                component);
                        Object javaSlot = call("org.geysermc.geyser.api.item.custom.v2.component.java.JavaEquippable",
                                javaComponent, "slot");
                        if ("HEAD".equals(javaSlot.toString())) return true;
                    }
                }
            }
            return false;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return false;
        }
    }

    private void offered(Object event) {
        if (closed) return;
        try {
            Object connection = connection(event);
            // The pack list is passed as a supplier, so reading it by reflection is left to the
            // proof.
            proof.offered(connection, required(), () -> packs(event));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            warn("Pack offer could not be verified");
        }
    }

    private void joined(Object event) {
        if (closed) return;
        try {
            Object connection = connection(event);
            UUID id = javaId(connection);
            // If Geyser's current connection for this UUID is a different object, this join is
            // stale: it is dropped from the proof and the player is re-evaluated.
            if (id != null && current(id) != connection) {
                proof.disconnected(connection);
                notifyViewer(id);
                return;
            }
            // The join is recorded with Geyser's force and custom-content setting and whether the
            // helmet mapping is present.
            proof.joined(connection, id, required(), mapped(connection));
            if (id != null) notifyViewer(id);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            warn("Joined Bedrock pack could not be verified");
        }
    }

    private void disconnected(Object event) {
        if (closed) return;
        try {
            // The proof returns the UUID tied to the disconnected connection, or null when it held
            // none.
            UUID id = proof.disconnected(connection(event));
            if (id != null) notifyViewer(id);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) { }
    }

    private void notifyViewer(UUID id) {
        // Skipped once the plugin is disabled, because the Bukkit scheduler refuses tasks from a
        // disabled plugin; otherwise the callback runs on the next main-thread tick.
        if (!plugin.isEnabled()) return;
        Bukkit.getScheduler().runTask(plugin, () -> changed.accept(id));
    }

    private void warn(String reason) {
        // Logs only the first reason per instance, and stays silent when delivery is unconfigured
        // or disabled.
        if (warning || settings == null || !settings.enabled()) return;
        warning = true;
        plugin.getLogger().warning("Bedrock delivery uses vanilla chest: " + reason);
    }

    @Override
    public void close() {
        // closed is set first, so handlers that still fire during teardown ignore their events.
        closed = true;
        if (bus != null && registrar != null) {
            try {
                call("org.geysermc.event.bus.OwnedEventBus", bus, "unregisterAll",
                        new Class<?>[]{Object.class}, registrar);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) { }
        }
        bus = null;
        registrar = null;
        // Clearing the proof returns every player it tracked, and each one is notified so views
        // can fall back.
        proof.clear().forEach(this::notifyViewer);
    }
}
