/*
 * Tracks, per connection object, whether a required Bedrock pack was offered and later proven
 * loaded, and ties each accepted player to the connection that proved it. configure must run
 * first: until it has set settings, no offer is stored. An offer is recorded only in required-pack
 * mode and is consumed by joined, which checks the client's final pack list against the configured
 * pack UUID and SHA-256. Connections are compared by reference, offers expire after 15 minutes,
 * and every method synchronises on the instance, so the two maps always change together.
 */
package com.Cydetec.airdrop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.bukkit.configuration.file.YamlConfiguration;

/** Tracks Bedrock pack offers and which players proved they loaded the required pack. */
final class BedrockPackProof {
    /**
     * Bedrock delivery settings, validated once in read so the rest of the class can trust their
     * shape.
     */
    record Settings(String mode, UUID pack, String sha256, String model, String identifier) {
        static Settings read(YamlConfiguration config) {
            // Missing mode defaults to vanilla, and any other value than the two listed is
            // rejected.
            String mode = config.getString("visual.bedrock.mode", "vanilla");
            if (!Set.of("vanilla", "required-pack").contains(mode)) {
                throw new IllegalArgumentException("Bedrock delivery mode must be vanilla or required-pack");
            }
            String rawPack = config.getString("visual.bedrock.pack-id", "");
            // Lowercased before the pattern check, so uppercase hex digests are accepted and
            // stored in lowercase.
            String sha256 = config.getString("visual.bedrock.sha256", "").toLowerCase(Locale.ROOT);
            // A blank pack id becomes null, and a malformed one throws from UUID.fromString.
            UUID pack = rawPack.isBlank() ? null : UUID.fromString(rawPack);
            if (!sha256.isBlank() && !sha256.matches("[a-f0-9]{64}")) {
                throw new IllegalArgumentException("Invalid Bedrock delivery pack SHA-256");
            }
            String model = config.getString("visual.item-model", "");
            // The identifier falls back to the item model value and must look like namespace:path
            // in lowercase.
            String identifier = config.getString("visual.bedrock.identifier", model);
            if (!identifier.isBlank() && !identifier.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                throw new IllegalArgumentException("Invalid Bedrock item identifier");
            }
            // Blank pack, hash, model or identifier is tolerated in vanilla mode but fatal in
            // required-pack mode.
            if (mode.equals("required-pack")
                    && (pack == null || sha256.isBlank() || model.isBlank() || identifier.isBlank())) {
                throw new IllegalArgumentException(
                        "Required-pack delivery needs model, Bedrock pack UUID, SHA-256 and identifier");
            }
            return new Settings(mode, pack, sha256, model, identifier);
        }

        boolean enabled() {
            return mode.equals("required-pack");
        }
    }

    /** A loaded final-state Resource Pack manifest identity. */
    record Pack(UUID uuid, String sha256) {}

    /**
     * Captures the settings at offer time so joined can reject offers made under older settings.
     */
    private record Offer(long at, Settings settings, Supplier<List<Pack>> finalPacks) {}

    /**
     * Keyed by reference identity, so two distinct source objects that are equal stay separate
     * offers.
     */
    private final IdentityHashMap<Object, Offer> offers = new IdentityHashMap<>();
    /**
     * Each player maps to the single source object on which they proved the pack.
     */
    private final Map<UUID, Object> accepted = new HashMap<>();
    private final LongSupplier clock;
    private Settings settings;

    BedrockPackProof(LongSupplier clock) {
        this.clock = clock;
    }

    /** Returns players whose accepted pack was cleared by changed settings. */
    synchronized Set<UUID> configure(Settings next) {
        // Record equality compares all five settings, so unchanged settings keep pending offers
        // and acceptances.
        if (Objects.equals(settings, next)) {
            return Set.of();
        }
        // Snapshot taken before clearing so the caller learns which players lost acceptance.
        Set<UUID> cleared = Set.copyOf(accepted.keySet());
        settings = next;
        offers.clear();
        accepted.clear();
        return cleared;
    }

    synchronized void offered(Object source, boolean required, Supplier<List<Pack>> finalPacks) {
        long now = clock.getAsLong();
        // Expired offers are pruned on every new offer, using the 15 minute window of 900,000 ms.
        offers.entrySet().removeIf(entry -> now - entry.getValue().at() > 15 * 60_000L);
        // Any earlier offer for this source is dropped first, so a later non-required offer
        // cancels it.
        offers.remove(source);
        // No offer is stored when settings are absent, vanilla, not required, or when 4096 offers
        // are already pending after pruning.
        if (settings == null || !settings.enabled() || !required || offers.size() >= 4096) {
            return;
        }
        offers.put(source, new Offer(now, settings, finalPacks));
    }

    synchronized boolean joined(Object source, UUID player, boolean required, boolean loaded) {
        // The offer is removed whatever the outcome, so each offer can back at most one join.
        Offer offer = offers.remove(source);
        if (player == null) {
            return false;
        }
        // Any earlier acceptance is cleared before checking, so a failed join leaves the player
        // unaccepted.
        accepted.remove(player);
        if (offer == null
                || !required
                || !loaded
                || !Objects.equals(settings, offer.settings())
                || clock.getAsLong() - offer.at() > 15 * 60_000L) {
            return false;
        }
        try {
            // The pack list is fetched only now; exactly one entry must carry the configured UUID,
            // so a duplicate UUID fails as well.
            List<Pack> matches = offer.finalPacks().get().stream()
                    .filter(pack -> settings.pack().equals(pack.uuid()))
                    .toList();
            if (matches.size() != 1 || !settings.sha256().equalsIgnoreCase(matches.getFirst().sha256())) {
                return false;
            }
        } catch (RuntimeException failed) {
            return false;
        }
        accepted.put(player, source);
        return true;
    }

    synchronized boolean accepted(UUID player, Object source) {
        // Identity comparison: the player is accepted only on the exact connection that proved the
        // pack.
        return source != null && accepted.get(player) == source;
    }

    /**
     * Drops the source's pending offer and any acceptance on it, returning the owning player or
     * null, and iterates over a copy so entries can be removed.
     */
    synchronized UUID disconnected(Object source) {
        offers.remove(source);
        UUID owner = null;
        for (Map.Entry<UUID, Object> entry : new ArrayList<>(accepted.entrySet())) {
            if (entry.getValue() == source) {
                owner = entry.getKey();
                accepted.remove(owner);
            }
        }
        return owner;
    }

    /**
     * Drops all offers and acceptances but keeps the settings, returning the players who lost
     * acceptance.
     */
    synchronized Set<UUID> clear() {
        Set<UUID> cleared = Set.copyOf(accepted.keySet());
        offers.clear();
        accepted.clear();
        return cleared;
    }
}
