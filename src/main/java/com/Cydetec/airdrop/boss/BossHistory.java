/*
 * Keeps a YAML-backed roster of boss identities so that a boss that retreats can come back later
 * with its record intact. start binds a live entity's UUID to an identity, either reused or new,
 * and marks it ACTIVE; damage adds each player's hits to both career and current-fight totals;
 * finish unbinds the entity, records the outcome and may grant an escape ability. The YAML tree
 * holds every persisted value, while entity bindings exist only in memory. The dirty flag lets
 * save skip unchanged data, and because damage never saves, its totals reach disk on the next
 * start, finish or outside save call.
 */
package com.Cydetec.airdrop.boss;

import java.io.File;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class BossHistory {

    private final File file;
    private final Logger logger;
    private final YamlConfiguration data = new YamlConfiguration();
    /**
     * Live entity UUID to identity key; this is never written to disk, so after a restart no
     * entity is bound.
     */
    private final Map<UUID, String> bindings = new HashMap<>();
    /**
     * Set by every mutation and cleared only after a successful write, so a failed save is retried
     * on the next call.
     */
    private boolean dirty;

    public BossHistory(File file, Logger logger) {
        this.file = file;
        this.logger = logger;

        try {
            // A missing file means an empty history; any read failure aborts construction so a
            // later save cannot replace the existing file with empty data.
            if (file.exists()) data.load(file);
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot read boss history; refusing to overwrite it", exception);
        }

        // Fights interrupted by a shutdown leave the boss free to return later
        for (String id : ids()) {
            // Records left ACTIVE can only come from a stop mid-fight, since no binding survives a
            // restart; they become RETREATED so start can reuse them, and the change is written on
            // the next save.
            if ("ACTIVE".equals(data.getString(path(id) + ".status"))) {
                data.set(path(id) + ".status", "RETREATED");
                data.set(path(id) + ".last-outcome", "Server stopped during fight; identity available to return");
                dirty = true;
            }
        }
    }

    /**
     * Identity keys become path segments under "bosses", so each key is one child section holding
     * type, name, status, counters and damage maps.
     */
    private String path(String id) { return "bosses." + id; }

    public Set<String> ids() {
        ConfigurationSection root = data.getConfigurationSection("bosses");
        // Copied into a LinkedHashSet so the section's key order is kept and later edits to the
        // data do not affect the returned set; empty when nothing has been recorded yet.
        return root == null ? Set.of() : new LinkedHashSet<>(root.getKeys(false));
    }

    public String start(UUID entity, String type, String fallbackName) {
        // A repeated start for an already-bound entity returns the same identity without counting
        // another encounter.
        String existing = bindings.get(entity);
        if (existing != null) return existing;

        // Reuse the longest-absent retreated boss of this type, otherwise create a new identity
        String identity = ids().stream()
                .filter(id -> type.equals(data.getString(path(id) + ".type")))
                .filter(id -> "RETREATED".equals(data.getString(path(id) + ".status")))
                .min(Comparator.comparingLong(id -> data.getLong(path(id) + ".last-seen")))
                .orElseGet(() -> UUID.randomUUID().toString());

        // The stream above picks the RETREATED record of this type with the smallest last-seen
        // time, for example 1000 over 5000; a fresh UUID has no record, so its encounters count
        // reads 0 and becomes 1.
        String p = path(identity);
        data.set(p + ".type", type);
        // The stored name is overwritten by the caller's name on every start.
        data.set(p + ".name", fallbackName);
        data.set(p + ".status", "ACTIVE");
        data.set(p + ".encounters", data.getInt(p + ".encounters") + 1);
        // Clearing last-fight limits last-fight rankings and currentOpponents to this fight, while
        // the career totals under opponents remain.
        data.set(p + ".last-fight", null);
        data.set(p + ".last-seen", System.currentTimeMillis());
        bindings.put(entity, identity);
        dirty = true;
        // Saved at once so that ACTIVE is on disk, which the constructor later turns into
        // RETREATED if the server stops mid-fight.
        save();

        return identity;
    }

    public void damage(UUID entity, UUID player, String name, double amount) {
        String identity = bindings.get(entity);
        // Damage is ignored for unbound entities and for amounts that are NaN, infinite, zero or
        // negative.
        if (identity == null || !Double.isFinite(amount) || amount <= 0) return;

        String p = path(identity);
        String career = p + ".opponents." + player;
        data.set(career + ".name", name);
        // A missing total reads as 0, so two hits of 4.0 and 6.5 leave 10.5 in both the career and
        // last-fight totals.
        data.set(career + ".damage", data.getDouble(career + ".damage") + amount);

        String lastFight = p + ".last-fight." + player;
        data.set(lastFight + ".name", name);
        data.set(lastFight + ".damage", data.getDouble(lastFight + ".damage") + amount);
        dirty = true;
    }

    public void finish(UUID entity, boolean defeated, String outcome) {
        // The binding is removed first, so a second finish for the same entity does nothing.
        String identity = bindings.remove(entity);
        if (identity == null) return;

        String p = path(identity);
        data.set(p + ".status", defeated ? "DEFEATED" : "RETREATED");
        data.set(p + ".last-outcome", outcome);
        data.set(p + ".last-seen", System.currentTimeMillis());
        // A boss that escaped gains a permanent random ability
        if (!defeated && (outcome.equals("Event timed out.") || outcome.equals("The airdrop expired."))) {
            // Escapes rise only for these two exact outcome strings; any other retreat leaves the
            // count unchanged.
            data.set(p + ".escapes", data.getInt(p + ".escapes") + 1);
            // The ability is drawn once, uniformly from three choices, and is kept through every
            // later escape.
            if (!data.contains(p + ".ability")) {
                data.set(p + ".ability", List.of("SWIFT", "FURY", "REINFORCEMENTS")
                        .get(new Random().nextInt(3)));
            }
        }
        dirty = true;
        save();
    }

    /**
     * A null identity gives 0 or "NONE", so identity(entity) can be passed straight in for an
     * unbound entity.
     */
    public int escapes(String identity) { return identity == null ? 0 : data.getInt(path(identity) + ".escapes"); }
    public String ability(String identity) { return identity == null ? "NONE" : data.getString(path(identity) + ".ability", "NONE"); }

    public Set<UUID> currentOpponents(UUID entity) {
        String identity = bindings.get(entity);
        if (identity == null) return Set.of();
        ConfigurationSection section = data.getConfigurationSection(path(identity) + ".last-fight");
        if (section == null) return Set.of();
        Set<UUID> players = new LinkedHashSet<>();
        // Keys under last-fight are the player UUID strings written by damage, parsed back here;
        // the result is empty when the entity is unbound or nobody has hit it yet.
        for (String key : section.getKeys(false)) players.add(UUID.fromString(key));
        return Collections.unmodifiableSet(players);
    }

    public String identity(UUID entity) { return bindings.get(entity); }
    public int encounters(String identity) { return data.getInt(path(identity) + ".encounters"); }
    public String status(String identity) { return data.getString(path(identity) + ".status"); }
    public String type(String identity) { return data.getString(path(identity) + ".type"); }
    /**
     * "In progress" is returned until finish writes an outcome.
     */
    public String outcome(String identity) { return data.getString(path(identity) + ".last-outcome", "In progress"); }

    /**
     * Reads either the current fight or the career totals, sorts by damage from high to low with
     * ties broken by UUID string, keeps five entries and formats each as "name (10.5 damage)" with
     * one decimal in the root locale, falling back to the key when no name is stored.
     */
    public List<String> rankings(String identity, boolean lastFight) {
        ConfigurationSection root = data.getConfigurationSection(path(identity) + (lastFight ? ".last-fight" : ".opponents"));
        if (root == null) return List.of();
        return root.getKeys(false).stream()
                .sorted(Comparator.comparingDouble((String id) -> root.getDouble(id + ".damage")).reversed().thenComparing(id -> id))
                .limit(5)
                .map(id -> root.getString(id + ".name", id) + " ("
                        + String.format(Locale.ROOT, "%.1f", root.getDouble(id + ".damage")) + " damage)")
                .toList();
    }

    public void save() {
        if (!dirty) return;
        try {
            // The parent directory is created first so the temporary file can be written next to
            // the target.
            Files.createDirectories(file.toPath().toAbsolutePath().getParent());
            // Write to a temporary file first so a failed save never corrupts the history
            Path temp = file.toPath().resolveSibling(file.getName() + ".tmp");
            data.save(temp.toFile());
            try {
                // An atomic replace means readers see either the old file or the new one;
                // filesystems that cannot move atomically fall back to a plain replace.
                Files.move(temp, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temp, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // Errors are logged and not thrown, and dirty stays set so the next save tries again.
            dirty = false;
        } catch (Exception exception) {
            logger.severe("Could not save boss history: " + exception.getMessage());
        }
    }
}
