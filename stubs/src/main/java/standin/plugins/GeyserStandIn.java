// Stand-in of the Geyser-Spigot plug-in for the stand-in server: Bedrock players connect through it, offered the packs and chest items in its config.yml.
package standin.plugins;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.*;
import java.util.function.Consumer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.api.connection.Connection;
import org.geysermc.event.PostOrder;
import org.geysermc.event.bus.OwnedEventBus;
import org.geysermc.geyser.GeyserImpl;
import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.event.bedrock.SessionJoinEvent;
import org.geysermc.geyser.api.event.lifecycle.GeyserPostInitializeEvent;
import org.geysermc.geyser.api.item.custom.v2.CustomItemDefinition;
import org.geysermc.geyser.api.item.custom.v2.component.ItemDataComponent;
import org.geysermc.geyser.api.item.custom.v2.component.ItemDataComponentMap;
import org.geysermc.geyser.api.item.custom.v2.component.java.JavaEquippable;
import org.geysermc.geyser.api.pack.PackCodec;
import org.geysermc.geyser.api.pack.ResourcePack;
import org.geysermc.geyser.configuration.GeyserConfig;
import org.geysermc.geyser.event.type.SessionDisconnectEventImpl;
import org.geysermc.geyser.event.type.SessionLoadResourcePacksEventImpl;
import org.geysermc.geyser.item.GeyserCustomMappingData;
import org.geysermc.geyser.registry.type.ItemMapping;
import org.geysermc.geyser.registry.type.ItemMappings;
import org.geysermc.geyser.session.GeyserSession;
import standin.PlayerImpl;

public class GeyserStandIn extends JavaPlugin implements GeyserApi, GeyserImpl, OwnedEventBus {
    private static final String DEFAULTS = """
            gameplay:
              force-resource-packs: true
              enable-custom-content: true
            # packs offered to Bedrock players: - {uuid: <pack UUID>, file: <pack file in this folder>}; the SHA-256 is taken from the file
            resource-packs: []
            # custom items mapped onto minecraft:chest: - {model: <Java item model>, bedrock-identifier: <Bedrock item id>, equippable-slot: HEAD}
            chest-items: []
            """;
    private record Subscription(Object owner, Class<?> event, Consumer<Object> handler) {}
    private record Pack(UUID uuid, PackCodec codec) implements ResourcePack {}
    private final List<Subscription> subscriptions = new ArrayList<>();
    private final Map<UUID, GeyserSession> connections = new HashMap<>();
    private GeyserConfig config;
    private List<ResourcePack> packs;
    private ItemMappings mappings;

    @Override public void onEnable() {
        File file = new File(getDataFolder(), "config.yml");
        if (!file.exists()) try { getDataFolder().mkdirs(); Files.writeString(file.toPath(), DEFAULTS); } catch (IOException e) { throw new UncheckedIOException(e); }
        FileConfiguration yml = getConfig();
        config = new GeyserConfig(new GeyserConfig.GameplayConfig(yml.getBoolean("gameplay.force-resource-packs"), yml.getBoolean("gameplay.enable-custom-content")));
        packs = yml.getMapList("resource-packs").stream().map(p -> (ResourcePack) new Pack(UUID.fromString(String.valueOf(p.get("uuid"))),
                () -> sha256(new File(getDataFolder(), String.valueOf(p.get("file")))))).toList();
        Multimap<String, GeyserCustomMappingData> chest = ArrayListMultimap.create();
        for (Map<?, ?> item : yml.getMapList("chest-items")) {
            Map<ItemDataComponent, Object> components = item.get("equippable-slot") == null ? Map.of()
                    : Map.of(new ItemDataComponent("minecraft:equippable"), new JavaEquippable(String.valueOf(item.get("equippable-slot"))));
            chest.put(String.valueOf(item.get("model")), new GeyserCustomMappingData(new CustomItemDefinition(String.valueOf(item.get("bedrock-identifier")), List.of(), new ItemDataComponentMap(components))));
        }
        // Only minecraft:chest has an item mapping here, and any other Java identifier gives null,
        // whereas Geyser's mappings cover every Java item.
        mappings = Map.of("minecraft:chest", (ItemMapping) () -> chest)::get;
        post(new GeyserPostInitializeEvent());
    }
    /** The pack file is read each time a client is offered it. */
    private static byte[] sha256(File pack) {
        try { return MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(pack.toPath())); }
        catch (IOException | NoSuchAlgorithmException e) { throw new IllegalStateException("Cannot read resource pack " + pack, e); }
    }

    /** A Bedrock player connects: the packs are offered, the player joins the server (join), then the session join is posted. */
    public void connect(String name, Runnable join) {
        if (getServer().getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        // The Java UUID is derived from the player name, as for an offline-mode player, whereas
        // Floodgate derives a Bedrock player's UUID from the Xbox user ID.
        GeyserSession session = new GeyserSession(PlayerImpl.offlineId(name), mappings);
        connections.put(session.javaUuid(), session);
        getLogger().info(name + " connects from Bedrock; offered packs " + packs.stream().map(ResourcePack::uuid).toList());
        post(new SessionLoadResourcePacksEventImpl(session, packs));
        join.run();
        post(new SessionJoinEvent(session));
    }
    /** Closes the player's Bedrock connection, if there is one. */
    public void disconnect(UUID javaUuid) {
        GeyserSession session = connections.remove(javaUuid);
        if (session != null) post(new SessionDisconnectEventImpl(session));
    }

    public OwnedEventBus eventBus() { return this; }
    public Connection connectionByUuid(UUID javaUuid) { return connections.get(javaUuid); }
    public GeyserConfig config() { return config; }
    /** PostOrder has only LAST, so handlers run in the order they subscribed. */
    @SuppressWarnings("unchecked")
    public <T> void subscribe(Object owner, Class<T> event, Consumer<T> handler, PostOrder order) { subscriptions.add(new Subscription(owner, event, (Consumer<Object>) handler)); }
    public void unregisterAll(Object owner) { subscriptions.removeIf(s -> s.owner().equals(owner)); }
    private void post(Object event) { for (Subscription s : List.copyOf(subscriptions)) if (s.event().isInstance(event)) s.handler().accept(event); }
}
