/*
 * Runs a per-world night event that, once rolled, tags qualifying mobs with a random token, raises
 * their max health and speed, multiplies the damage they deal, and can drop capped shard rewards
 * when players kill them. A timer runs once a second: it ends events that have expired, rolls each
 * listed world at most once per world day, and draws shimmer particles. Per-world
 * rolled/event/started/earned values go to a YAML state file through a temp file and a move, so
 * scheduling survives restarts. Configuration is fully checked by prepareReload before any field
 * changes. Listeners empower new and loaded mobs and strip stale tokens, and the command handler
 * serves shop, status, reload, give, start and stop.
 */
package com.Cydetec.airdrop.eclipse;

import com.Cydetec.airdrop.AirdropPlugin;
import com.Cydetec.airdrop.ContentFiles;
import com.Cydetec.airdrop.CreatorContent;

import java.io.File;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public final class EclipseModule implements Listener, CommandExecutor, TabCompleter {
    /**
     * A selectable event kind; weight is its relative share in select, seconds its real-time
     * length, and health, damage and speed are multipliers read through EclipseRules.multiplier
     * with 3, 2 and 1.5 as the second argument.
     */
    public record Variant(String id, String name, int weight, int seconds, double health,
                          double damage, double speed) {}
    /**
     * One running event: token is a random UUID string written into every empowered mob, deadline
     * is wall-clock milliseconds, day is the world day index (full time / 24000), and mobs holds
     * tracked mob UUIDs, bounded by mobCap in empower.
     */
    private record Active(String token, Variant variant, long deadline, long day,
                          Set<java.util.UUID> mobs) {}

    private final AirdropPlugin plugin;
    private final File stateFile;
    /**
     * Holds keys under "worlds.<world uid>." (rolled, event, started, earned.<player uid>), loaded
     * once in the constructor and rewritten by save.
     */
    private final YamlConfiguration state = new YamlConfiguration();
    private YamlConfiguration config;
    /**
     * Keyed by world UID, so each world has at most one running event; entries stay here after
     * expiring until tick or end removes them.
     */
    private final Map<java.util.UUID, Active> active = new HashMap<>();
    private final List<Variant> variants = new ArrayList<>();
    private final Set<String> worlds = new HashSet<>();
    private final Set<String> types = new HashSet<>();
    private final Set<String> reasons = new HashSet<>();
    private final Random random = new Random();
    private boolean enabled;
    private int nightStart, nightEnd, quietNights, mobCap;
    private int dropMin, dropMax, playerCap;
    private double chance, dropChance;
    /**
     * Minimum real time between event starts in a world, in milliseconds.
     */
    private long realCooldown;
    private boolean includeExisting;
    /**
     * Wall-clock time of the last particle warning, used to log that warning at most once a
     * minute.
     */
    private long lastVisualWarning;
    /**
     * Set when tick pauses the module; shown in admin status and cleared by a successful reload.
     */
    private String failure;
    private final EclipseShop shop;

    private static final NamespacedKey HEALTH = new NamespacedKey("airdrops", "eclipse_health");
    private static final NamespacedKey SPEED = new NamespacedKey("airdrops", "eclipse_speed");
    /**
     * Written into each empowered mob's persistent data; a mob counts as part of an event only
     * when this value equals that event's token.
     */
    private static final NamespacedKey TOKEN = new NamespacedKey("airdrops", "eclipse_mob");

    public EclipseModule(AirdropPlugin plugin) {
        this.plugin = plugin;
        stateFile = ContentFiles.file(plugin, "eclipse-state.yml");
        try {
            // State is loaded before load() and before any timer runs, so the first roll sees the
            // persisted rolled/event/started days.
            if (stateFile.exists()) state.load(stateFile);
        } catch (Exception exception) {
            // An unreadable state file is never replaced with fresh scheduling state.
            throw new IllegalStateException("Eclipse state unreadable; refusing to reset scheduling", exception);
        }
        load();
        shop = new EclipseShop(plugin, this);
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        plugin.getServer().getPluginManager().registerEvents(shop, plugin);
        plugin.getCommand("adeclipse").setExecutor(this);
        plugin.getCommand("adeclipse").setTabCompleter(this);
        // After a restart the active map is empty, so any token on a loaded mob is stale; one tick
        // later every loaded living entity has its modifiers and token removed.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            for (World world : Bukkit.getWorlds()) {
                for (LivingEntity entity : world.getLivingEntities()) clean(entity);
            }
        });
        // First tick after 40 server ticks, then every 20 ticks.
        plugin.getServer().getScheduler().runTaskTimer(plugin, this::tick, 40L, 20L);
    }

    public boolean enabled() { return enabled; }
    public boolean isNight(World world) {
        return EclipseRules.night(world.getTime(), nightStart, nightEnd);
    }
    public YamlConfiguration config() { return config; }
    public void open(Player player) { shop.open(player); }
    public boolean active(World world) { return current(world) != null; }

    /**
     * An event counts only while the module is enabled, the wall-clock deadline has not passed,
     * the world is still on the same day, and the time is inside the night window. For example, an
     * event on day 2 (full time 48500) stops counting once full time reaches 72000, because 72000
     * / 24000 = 3. Expired entries are not removed here; tick and finishReload do that.
     */
    private Active current(World world) {
        Active event = active.get(world.getUID());
        return enabled && event != null && System.currentTimeMillis() < event.deadline()
                && Math.floorDiv(world.getFullTime(), 24000) == event.day()
                && EclipseRules.night(world.getTime(), nightStart, nightEnd) ? event : null;
    }

    /**
     * Accepts a missing value (the fallback is then range-checked too) or a whole Number; 2.5
     * fails because its double and long values differ, and a quoted "3" fails because it is not a
     * Number.
     */
    private static int integer(YamlConfiguration source, String path, int fallback, int min, int max) {
        Object raw = source.get(path);
        if (raw != null && (!(raw instanceof Number number) || number.doubleValue() != number.longValue())) {
            throw new IllegalArgumentException(path + " must be a whole number");
        }
        int value = source.getInt(path, fallback);
        if (value < min || value > max) throw new IllegalArgumentException(path + " must be " + min + ".." + max);
        return value;
    }

    /**
     * Same shape as integer, but for a fraction: non-numeric values, NaN, infinities and anything
     * outside 0..1 throw.
     */
    private static double probability(YamlConfiguration source, String path, double fallback) {
        if (source.contains(path) && !(source.get(path) instanceof Number)) {
            throw new IllegalArgumentException(path + " must be numeric");
        }
        double value = source.getDouble(path, fallback);
        if (!Double.isFinite(value) || value < 0 || value > 1) {
            throw new IllegalArgumentException(path + " must be 0..1");
        }
        return value;
    }

    private void load() {
        prepareReload().run();
    }

    /**
     * Every check runs before the returned Runnable touches a field, so a bad file throws here and
     * leaves the running settings as they were. The Runnable then applies everything in one step
     * on the caller's thread.
     */
    public Runnable prepareReload() {
        File file = ContentFiles.file(plugin, "eclipse.yml");
        if (!file.exists()) plugin.saveResource("eclipse.yml", false);
        YamlConfiguration loaded = ContentFiles.read(plugin, file);
        int start = integer(loaded, "schedule.night-start", 13000, 12000, 22999);
        // The end bound depends on start, so with start 13000 the end must lie in 13001..23999.
        int end = integer(loaded, "schedule.night-end", 23000, start + 1, 23999);
        List<Variant> loadedVariants = new ArrayList<>();
        ConfigurationSection section = loaded.getConfigurationSection("variants");
        if (section == null) throw new IllegalArgumentException("Eclipse requires variants");
        for (String id : section.getKeys(false)) {
            String path = "variants." + id + ".";
            Variant variant = new Variant(id, loaded.getString(path + "name", id),
                    integer(loaded, path + "weight", 1, 1, 1000),
                    integer(loaded, path + "duration-seconds", loaded.getInt("schedule.duration-seconds", 480), 10, 3600),
                    EclipseRules.multiplier(loaded.getDouble(path + "health", 1.25), 3),
                    EclipseRules.multiplier(loaded.getDouble(path + "damage", 1.15), 2),
                    EclipseRules.multiplier(loaded.getDouble(path + "speed", 1), 1.5));
            loadedVariants.add(variant);
        }
        if (loadedVariants.isEmpty()) throw new IllegalArgumentException("Eclipse requires at least one variant");
        int loadedQuietNights = integer(loaded, "schedule.minimum-quiet-nights", 5, 0, 365);
        int loadedMobCap = integer(loaded, "mobs.max-per-world", 400, 1, 2000);
        int loadedDropMin = integer(loaded, "drops.min", 1, 1, 64);
        // drops.max is bounded below by drops.min, so the draw in death never has an empty range.
        int loadedDropMax = integer(loaded, "drops.max", 2, loadedDropMin, 64);
        int loadedPlayerCap = integer(loaded, "drops.player-cap", 64, 1, 10000);
        double loadedChance = probability(loaded, "schedule.chance", 0.10);
        double loadedDropChance = probability(loaded, "drops.chance", 0.30);
        int loadedCooldownMinutes = integer(loaded, "schedule.minimum-real-minutes", 0, 0, 525600);
        // The ability cooldowns and shop prices are only checked here; their values are read
        // elsewhere from the config this method installs.
        integer(loaded, "abilities.weapon-cooldown-seconds", 12, 1, 3600);
        integer(loaded, "abilities.charm-cooldown-seconds", 45, 1, 3600);
        ConfigurationSection shopItems = loaded.getConfigurationSection("shop.items");
        if (shopItems == null) throw new IllegalArgumentException("Eclipse shop.items is missing");
        for (String itemId : shopItems.getKeys(false)) {
            integer(loaded, "shop.items." + itemId + ".price", 0, 1, 100000);
        }
        return () -> {
            config = loaded;
            enabled = loaded.getBoolean("enabled", false);
            // Clearing failure lets a reload resume a module that tick had paused, if the new
            // config enables it.
            failure = null;
            nightStart = start;
            nightEnd = end;
            quietNights = loadedQuietNights;
            mobCap = loadedMobCap;
            dropMin = loadedDropMin;
            dropMax = loadedDropMax;
            playerCap = loadedPlayerCap;
            chance = loadedChance;
            dropChance = loadedDropChance;
            // Long arithmetic is needed: 525600 minutes × 60000 = 31,536,000,000, which overflows
            // an int.
            realCooldown = loadedCooldownMinutes * 60_000L;
            includeExisting = loaded.getBoolean("mobs.include-existing", true);
            variants.clear();
            variants.addAll(loadedVariants);
            worlds.clear();
            worlds.addAll(loaded.getStringList("worlds"));
            types.clear();
            types.addAll(loaded.getStringList("mobs.types"));
            reasons.clear();
            reasons.addAll(loaded.getStringList("mobs.spawn-reasons"));
        };
    }

    /**
     * Closes the shop and then ends each event whose world is unloaded, no longer listed, or no
     * longer current under the new settings; events that still qualify keep running.
     */
    public void finishReload() {
        shop.close();
        for (java.util.UUID id : new ArrayList<>(active.keySet())) {
            World world = Bukkit.getWorld(id);
            if (world == null || !worlds.contains(world.getName()) || current(world) == null) {
                end(id, "The Eclipse has faded.");
            }
        }
    }

    /**
     * Writes a temp file beside the state file and moves it over the original, atomically where
     * the file system allows, so a crash mid-write does not leave a half-written state file. Any
     * failure becomes IllegalStateException; inside tick that pauses the module.
     */
    private void save() {
        try {
            Path path = stateFile.toPath();
            Path temporary = path.resolveSibling("eclipse-state.yml.tmp");
            state.save(temporary.toFile());
            try {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Could not persist Eclipse state", exception);
        }
    }

    private void tick() {
        try {
            // Expired events are ended before the enabled check, so they are cleaned up even while
            // the module is disabled.
            for (java.util.UUID id : new ArrayList<>(active.keySet())) {
                World world = Bukkit.getWorld(id);
                if (world == null || current(world) == null) end(id, "The Eclipse has faded.");
            }
            if (!enabled) return;
            for (World world : Bukkit.getWorlds()) {
                // Only listed overworld-type worlds with players online, no running event, and the
                // clock inside the night window get a roll.
                if (!worlds.contains(world.getName()) || world.getEnvironment() != World.Environment.NORMAL
                        || world.getPlayers().isEmpty() || active.containsKey(world.getUID())
                        || !EclipseRules.night(world.getTime(), nightStart, nightEnd)) continue;
                long day = Math.floorDiv(world.getFullTime(), 24_000L);
                String prefix = "worlds." + world.getUID() + ".";
                long rolledDay = state.getLong(prefix + "rolled", -1), eventDay = state.getLong(prefix + "event", -1);
                // One roll per world day: once rolled is saved for today, later ticks and restarts
                // skip this world until the next day.
                if (day <= rolledDay) continue;
                boolean eligible = EclipseRules.canRoll(day, rolledDay, eventDay, quietNights)
                        && System.currentTimeMillis() - state.getLong(prefix + "started", 0) >= realCooldown;
                // The roll is recorded and saved before the chance is drawn, even when the world
                // is not eligible, so each day gets exactly one roll.
                state.set(prefix + "rolled", day);
                save();
                if (eligible && EclipseRules.wins(random.nextDouble(), chance)) start(world, select());
            }
            // Particle failures are caught here so they only log (at most once a minute) and never
            // reach the outer catch that pauses gameplay.
            try {
                if (config.getBoolean("mobs.particles", true)) {
                    for (Active event : active.values()) {
                        for (java.util.UUID id : event.mobs()) {
                            if (Bukkit.getEntity(id) instanceof LivingEntity mob && mob.isValid() && !mob.isDead()) {
                                mob.getWorld().spawnParticle(Particle.DUST,
                                        mob.getLocation().add(0, mob.getHeight() * .65, 0), 4, .25, .25, .25, 0,
                                        new Particle.DustOptions(Color.fromRGB(152, 99, 199), 1));
                            }
                        }
                    }
                }
            } catch (Exception exception) {
                if (System.currentTimeMillis() - lastVisualWarning > 60_000) {
                    lastVisualWarning = System.currentTimeMillis();
                    plugin.getLogger().log(Level.WARNING, "Eclipse particles failed; gameplay remains active", exception);
                }
            }
            shop.effects();
        } catch (Exception exception) {
            enabled = false;
            failure = exception.toString();
            plugin.getLogger().log(Level.SEVERE, "Eclipse paused after an error", exception);
            for (java.util.UUID id : new ArrayList<>(active.keySet())) {
                end(id, "Eclipse stopped; administrator review required.");
            }
        }
    }

    /**
     * Weighted draw over the configured weights. With weights 3 and 1, nextInt(4) gives 0..3:
     * values 0–2 fall below zero after subtracting 3 and pick the first variant, while 3 goes to 0
     * and then to -1 and picks the second. load guarantees at least one variant with weight at
     * least 1, so the sum is positive.
     */
    private Variant select() {
        int remaining = random.nextInt(variants.stream().mapToInt(Variant::weight).sum());
        for (Variant variant : variants) {
            remaining -= variant.weight();
            if (remaining < 0) return variant;
        }
        throw new IllegalStateException("No Eclipse variant");
    }

    /**
     * Shared by the timer roll and the admin start command; the checks throw messages that the
     * command shows to the sender.
     */
    private void start(World world, Variant variant) {
        if (!enabled || !worlds.contains(world.getName()) || world.getEnvironment() != World.Environment.NORMAL) {
            throw new IllegalArgumentException("Eclipse is disabled or this world is not enabled");
        }
        if (!EclipseRules.night(world.getTime(), nightStart, nightEnd)) {
            throw new IllegalArgumentException("Start at night; Eclipse does not change world time");
        }
        if (active.containsKey(world.getUID())) {
            throw new IllegalArgumentException("An Eclipse is already running here");
        }
        String prefix = "worlds." + world.getUID() + ".";
        long day = Math.floorDiv(world.getFullTime(), 24_000L);
        // Taking the max of today and the stored roll makes an admin start also consume today's
        // roll. event feeds the quiet-night check, started feeds the real-time cooldown, and
        // clearing earned resets every player's drop cap for this world.
        state.set(prefix + "rolled", Math.max(day, state.getLong(prefix + "rolled", -1)));
        state.set(prefix + "event", day);
        state.set(prefix + "started", System.currentTimeMillis());
        state.set(prefix + "earned", null);
        // State is saved before the event goes into the map; if save throws, no event is
        // registered.
        save();
        Active event = new Active(UUID.randomUUID().toString(), variant,
                System.currentTimeMillis() + variant.seconds() * 1000L, day, new HashSet<>());
        active.put(world.getUID(), event);
        announce(world, ChatColor.DARK_PURPLE + "ECLIPSE HAS BEGUN",
                ChatColor.LIGHT_PURPLE + variant.name() + " - Hunt empowered mobs!",
                "[Eclipse] " + variant.name() + " has begun!");
        // Existing mobs are also tagged when mobs.include-existing is set, up to mobCap.
        if (includeExisting) for (LivingEntity mob : world.getLivingEntities()) empower(mob, event);
    }

    /**
     * A mob qualifies only if it is not a player, is alive, has a listed type and spawn reason
     * (enum names), has no custom name, and carries no persistent keys except the token or wild
     * tracking markers, so mobs tagged by other features are left alone.
     */
    private boolean eligible(LivingEntity mob) {
        return !(mob instanceof Player) && !mob.isDead() && types.contains(mob.getType().name())
                && mob.getCustomName() == null
                && reasons.contains(mob.getEntitySpawnReason().name())
                && mob.getPersistentDataContainer().getKeys().stream()
                .allMatch(key -> TOKEN.equals(key) || CreatorContent.isWildTrackingMarker(mob, key));
    }

    /**
     * A mob already holding this event's token is only re-tracked, for example after its chunk
     * reloads. A mob holding another token is cleaned first. Tagging stops once mobCap mobs are
     * tracked.
     */
    private void empower(LivingEntity mob, Active event) {
        String current = mob.getPersistentDataContainer().get(TOKEN, PersistentDataType.STRING);
        if (event.token().equals(current)) {
            event.mobs().add(mob.getUniqueId());
            return;
        }
        if (current != null) clean(mob);
        if (event.mobs().size() >= mobCap || !eligible(mob)) return;
        mob.getPersistentDataContainer().set(TOKEN, PersistentDataType.STRING, event.token());
        double oldHealth = mob.getHealth();
        attribute(mob, Attribute.MAX_HEALTH, HEALTH, event.variant().health());
        AttributeInstance health = mob.getAttribute(Attribute.MAX_HEALTH);
        // Current health is scaled by the same factor and capped at the new maximum: a zombie at
        // 10 of 20 with a 1.25 multiplier ends at 12.5 of 25.
        if (health != null) mob.setHealth(Math.min(health.getValue(), oldHealth * event.variant().health()));
        attribute(mob, Attribute.MOVEMENT_SPEED, SPEED, event.variant().speed());
        event.mobs().add(mob.getUniqueId());
    }

    /**
     * Removes any modifier with this key before adding a new one, so repeated empowering never
     * stacks. Only multipliers above 1 add an ADD_SCALAR modifier of multiplier - 1 (1.25 on a
     * base of 20 adds 5), so passing 1 just strips the boost.
     */
    private void attribute(LivingEntity mob, Attribute attribute, NamespacedKey key, double multiplier) {
        AttributeInstance instance = mob.getAttribute(attribute);
        if (instance == null) return;
        for (AttributeModifier modifier : new ArrayList<>(instance.getModifiers())) {
            if (modifier.getKey().equals(key)) instance.removeModifier(modifier);
        }
        if (multiplier > 1) instance.addModifier(new AttributeModifier(key,
                multiplier - 1, AttributeModifier.Operation.ADD_SCALAR));
    }

    /**
     * Does nothing for untagged mobs. After removing both boosts it lowers health to the restored
     * maximum, so a mob at 25 of 25 returns at 20 of 20.
     */
    private void clean(LivingEntity mob) {
        if (!mob.getPersistentDataContainer().has(TOKEN, PersistentDataType.STRING)) return;
        attribute(mob, Attribute.MAX_HEALTH, HEALTH, 1);
        attribute(mob, Attribute.MOVEMENT_SPEED, SPEED, 1);
        AttributeInstance health = mob.getAttribute(Attribute.MAX_HEALTH);
        if (!mob.isDead() && health != null && mob.getHealth() > health.getValue()) mob.setHealth(health.getValue());
        mob.getPersistentDataContainer().remove(TOKEN);
    }

    /**
     * Removing the entry first makes repeated calls no-ops. Only entities the server can currently
     * find are cleaned; mobs in unloaded chunks keep their token until loadEntities strips it.
     */
    private void end(java.util.UUID id, String reason) {
        Active event = active.remove(id);
        if (event == null) return;
        for (java.util.UUID mobId : event.mobs()) {
            if (Bukkit.getEntity(mobId) instanceof LivingEntity mob) clean(mob);
        }
        World world = Bukkit.getWorld(id);
        if (world != null) announce(world, ChatColor.LIGHT_PURPLE + "ECLIPSE HAS ENDED",
                ChatColor.GRAY + reason, "[Eclipse] The Eclipse has ended.");
    }

    /**
     * Each player is handled in its own try, so one failing client does not stop the message for
     * the rest; the title fades in for 10 ticks, stays for 80 and fades out for 20.
     */
    private void announce(World world, String title, String subtitle, String chat) {
        for (Player player : world.getPlayers()) {
            try {
                player.sendMessage(ChatColor.LIGHT_PURPLE + chat);
                player.sendTitle(title, subtitle, 10, 80, 20);
            } catch (Exception exception) {
                plugin.getLogger().log(Level.WARNING, "Could not display Eclipse title for "
                        + player.getUniqueId(), exception);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void spawn(CreatureSpawnEvent event) {
        Active active = current(event.getLocation().getWorld());
        if (active == null) return;
        // Empower on the next tick, once the spawn has completed.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // Comparing by identity with the event captured at spawn time skips mobs whose event
            // ended or was replaced during the tick delay.
            if (event.getEntity().isValid() && current(event.getEntity().getWorld()) == active) {
                empower(event.getEntity(), active);
            }
        });
    }

    /**
     * Runs for every loaded batch: tokens from ended or other events are removed, and when an
     * event is running and include-existing is set, every loaded mob is offered to empower.
     */
    @EventHandler
    public void loadEntities(EntitiesLoadEvent event) {
        Active active = current(event.getWorld());
        for (Entity entity : event.getEntities()) {
            if (!(entity instanceof LivingEntity mob)) continue;
            String token = mob.getPersistentDataContainer().get(TOKEN, PersistentDataType.STRING);
            if (token != null && (active == null || !active.token().equals(token))) clean(mob);
            if (active != null && includeExisting) empower(mob, active);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void damage(EntityDamageByEntityEvent event) {
        Entity source = event.getDamager();
        // Projectile hits are credited to the shooting entity, so an empowered skeleton's arrows
        // are also multiplied.
        if (source instanceof Projectile projectile
                && projectile.getShooter() instanceof Entity shooter) source = shooter;
        Active active = current(source.getWorld());
        if (active != null && active.token().equals(source.getPersistentDataContainer()
                .get(TOKEN, PersistentDataType.STRING))) {
            event.setDamage(event.getDamage() * active.variant().damage());
        }
    }

    /**
     * Handles only deaths of mobs carrying the current token: the mob leaves tracking, creator
     * drops run for the "eclipse" context, and then the shard roll needs a killer who is not in
     * creative or spectator mode and a win against drops.chance.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void death(EntityDeathEvent event) {
        LivingEntity mob = event.getEntity();
        Active active = current(mob.getWorld());
        if (active == null || !active.token().equals(mob.getPersistentDataContainer()
                .get(TOKEN, PersistentDataType.STRING))) return;
        active.mobs().remove(mob.getUniqueId());
        if (plugin.getCreatorContent() != null) {
            plugin.getCreatorContent().drops(event, "eclipse");
        }
        Player killer = mob.getKiller();
        if (killer == null || killer.getGameMode() == GameMode.CREATIVE
                || killer.getGameMode() == GameMode.SPECTATOR
                || !EclipseRules.wins(random.nextDouble(), dropChance)) return;
        // The running total is kept per world and per player and is reset whenever an event starts
        // in that world.
        String earnedPath = "worlds." + mob.getWorld().getUID() + ".earned." + killer.getUniqueId();
        int earned = state.getInt(earnedPath);
        // Uniform draw over dropMin..dropMax inclusive; with 1 and 2 this is nextInt(2) + 1.
        int desired = random.nextInt(dropMax - dropMin + 1) + dropMin;
        int amount = EclipseRules.award(desired, earned, playerCap);
        if (amount == 0) return;
        // The earned total is saved before the shards are added to the drops.
        state.set(earnedPath, earned + amount);
        try {
            save();
            event.getDrops().add(shop.shard(amount));
        } catch (Exception exception) {
            plugin.getLogger().severe("Eclipse drop withheld: " + exception.getMessage());
        }
    }

    /**
     * Disables the module before ending events so the timer does not start new ones during
     * shutdown.
     */
    public void close() {
        enabled = false;
        for (java.util.UUID id : new ArrayList<>(active.keySet())) end(id, "Event ended.");
        shop.close();
    }

    /**
     * Every error becomes a red message to the sender, and true is always returned. With no
     * arguments the shop opens; shop and status need no permission, and every other action
     * requires airdrop.admin.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        try {
            String action = args.length == 0 ? "shop" : args[0].toLowerCase(Locale.ROOT);
            if (action.equals("shop")) {
                if (!(sender instanceof Player player)) throw new IllegalArgumentException("Open the shop in game");
                open(player);
                return true;
            }
            if (action.equals("status")) {
                sender.sendMessage("Eclipse: " + (enabled ? "enabled" : "disabled")
                        + "; chance " + chance * 100 + "% ; quiet nights " + quietNights);
                for (World world : Bukkit.getWorlds()) {
                    if (!worlds.contains(world.getName())) continue;
                    Active event = current(world);
                    String prefix = "worlds." + world.getUID() + ".";
                    sender.sendMessage(world.getName() + ": " + (event == null ? "inactive"
                            : event.variant().name() + ", "
                            + Math.max(0, (event.deadline() - System.currentTimeMillis()) / 1000) + "s left")
                            + "; world time " + world.getTime()
                            + "; tracked mobs " + (event == null ? 0 : event.mobs().size())
                            + "; last event day " + state.getLong(prefix + "event", -1));
                }
                if (failure != null && sender.hasPermission("airdrop.admin")) {
                    sender.sendMessage("Paused because: " + failure);
                }
                if (sender instanceof Player player) shop.status(player);
                return true;
            }
            if (!sender.hasPermission("airdrop.admin")) throw new IllegalArgumentException("No permission");
            if (action.equals("reload")) {
                // load throws on an invalid file before anything changes, and the message reaches
                // the sender; unlike finishReload, every running event is ended here.
                load();
                for (java.util.UUID id : new ArrayList<>(active.keySet())) {
                    end(id, "Event ended for configuration reload.");
                }
                shop.close();
                sender.sendMessage("Eclipse configuration reloaded. Active events ended safely.");
                return true;
            }
            if (action.equals("give")) {
                // Expects exactly: give <player> <shard|item-id> <amount>; a non-numeric amount
                // throws from parseInt and is reported like any other error.
                if (args.length != 4) throw new IllegalArgumentException(
                        "/adeclipse give <player> <shard|item-id> <1-64>");
                Player target = Bukkit.getPlayerExact(args[1]);
                if (target == null) throw new IllegalArgumentException("Player must be online");
                int amount = Integer.parseInt(args[3]);
                if (amount < 1 || amount > 64) throw new IllegalArgumentException("Amount must be 1..64");
                ItemStack gift = args[2].equals("shard") ? shop.shard(amount) : shop.item(args[2]);
                if (!args[2].equals("shard") && amount != 1) {
                    throw new IllegalArgumentException("Give one gear item at a time");
                }
                // firstEmpty is negative when no slot is free, so a gift is never partly lost to a
                // full inventory.
                if (target.getInventory().firstEmpty() < 0) {
                    throw new IllegalArgumentException("Player needs an empty inventory slot");
                }
                target.getInventory().addItem(gift);
                target.saveData();
                sender.sendMessage("Eclipse item given.");
                return true;
            }
            // The world comes from the second argument or, for players, their own world; console
            // callers must name one.
            World world = args.length > 1 ? Bukkit.getWorld(args[1])
                    : sender instanceof Player player ? player.getWorld() : null;
            if (world == null) throw new IllegalArgumentException("Specify a valid world");
            if (action.equals("stop")) {
                end(world.getUID(), "Stopped by an administrator.");
            } else if (action.equals("start")) {
                // A third argument must match a variant id exactly; otherwise a weighted random
                // variant is drawn.
                Variant selected = args.length > 2 ? variants.stream()
                        .filter(variant -> variant.id().equals(args[2])).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("Unknown variant"))
                        : select();
                start(world, selected);
                sender.sendMessage("Eclipse started. Admin start bypasses chance/cooldown only.");
            } else {
                sender.sendMessage("/adeclipse shop|status|start [world] [variant]|stop [world]|reload|give");
            }
        } catch (Exception exception) {
            sender.sendMessage(ChatColor.RED + exception.getMessage());
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // First argument: the actions the sender may use. Second: listed world names for
        // start/stop. Third: variant ids for start, shop item ids for give. Anything else gets no
        // suggestions.
        List<String> values = args.length == 1 ? (sender.hasPermission("airdrop.admin")
                ? List.of("shop", "status", "start", "stop", "reload", "give") : List.of("shop", "status"))
                : args.length == 2 && (args[0].equals("start") || args[0].equals("stop")) ? new ArrayList<>(worlds)
                : args.length == 3 && args[0].equals("start") ? variants.stream().map(Variant::id).toList()
                : args.length == 3 && args[0].equals("give") ? shop.ids() : List.of();
        // Suggestions are filtered by the last argument, ignoring case. An empty argument list
        // filters against "".
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(typed)).toList();
    }
}
