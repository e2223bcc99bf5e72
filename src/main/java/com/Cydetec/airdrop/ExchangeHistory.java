/*
 * Records each exchange as its own YAML file in a folder named after the player's UUID. The file
 * name is the entry's time followed by its id. begin writes a PENDING entry and returns it. finish
 * rewrites that entry with a final status. recent reads back up to the 200 newest files for one
 * player. Because the file path depends only on player, time and id, which finish copies
 * unchanged, the final status replaces the pending file instead of adding a second one.
 */
package com.Cydetec.airdrop;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

final class ExchangeHistory {
    /**
     * status is PENDING when created by begin and one of COMPLETED, FAILED or REVIEW after finish.
     */
    record Entry(UUID id, UUID player, String playerName, long time, String offer, String name, Map<String, Integer> cost, List<String> rewards, String status) {}
    private final Path root;
    ExchangeHistory(Path root) {this.root = root;}

    Entry begin(UUID player, String playerName, String offer, String name, Map<String, Integer> cost, List<String> rewards) throws IOException {
        // Copying cost and rewards means later changes to the caller's collections do not alter
        // the entry being written; the copies reject null elements.
        var e = new Entry(UUID.randomUUID(), player, playerName, System.currentTimeMillis(), offer, name, Map.copyOf(cost), List.copyOf(rewards), "PENDING");
        write(e); return e;
    }

    void finish(Entry original, String status) throws IOException {
        if (!Set.of("COMPLETED", "FAILED", "REVIEW").contains(status)) throw new IllegalArgumentException("Invalid status");
        // Keeping the original id, player and time makes write resolve to the same file, so the
        // pending record is replaced.
        write(new Entry(original.id(), original.player(), original.playerName(), original.time(), original.offer(), original.name(), original.cost(), original.rewards(), status));
    }

    private void write(Entry e) throws IOException {
        Path dir = root.resolve(e.player().toString()); Files.createDirectories(dir);
        // The name starts with the millisecond time, so sorting names in recent follows time order
        // while timestamps have the same number of digits.
        Path file = dir.resolve(e.time() + "-" + e.id() + ".yml");
        YamlConfiguration c = new YamlConfiguration();
        c.set("id", e.id().toString()); c.set("player", e.player().toString()); c.set("player-name", e.playerName());
        c.set("time", e.time()); c.set("offer", e.offer()); c.set("name", e.name()); c.set("cost", e.cost());
        c.set("rewards", e.rewards()); c.set("status", e.status());
        // Written to a temp file first, then moved atomically over the target
        Path temp = Files.createTempFile(dir, "transaction-", ".tmp");
        try {
            // write may send fewer bytes than remain, hence the loop; force(true) pushes content
            // and metadata to disk before the move makes the file visible.
            try (FileChannel ch = FileChannel.open(temp, StandardOpenOption.WRITE)) {var b = StandardCharsets.UTF_8.encode(c.saveToString()); while (b.hasRemaining()) ch.write(b); ch.force(true);}
            // After a successful move the temp path is gone and the delete in finally does
            // nothing; if writing or moving fails, it removes the leftover temp file.
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {Files.deleteIfExists(temp);}
    }

    List<Entry> recent(UUID player) throws IOException {
        // A player with no folder has no history, so the result is an empty list rather than an
        // error.
        Path dir = root.resolve(player.toString()); if (!Files.exists(dir)) return List.of();
        List<Path> files; try (var s = Files.list(dir)) {
            // Reversed name order puts the newest entries first, and only 200 files are read.
            files = s.filter(p -> p.getFileName().toString().endsWith(".yml")).sorted(Comparator.comparing((Path p) -> p.getFileName().toString()).reversed()).limit(200).toList();
        }
        List<Entry> result = new ArrayList<>();
        for (Path p : files) {
            var c = new YamlConfiguration();
            // Any failure in one file aborts the whole call with an IOException naming that file,
            // instead of skipping it.
            try {
                c.load(p.toFile());
                Map<String, Integer> cost = new LinkedHashMap<>();
                var costSection = c.getConfigurationSection("cost");
                if (costSection != null) for (String k : costSection.getKeys(false)) cost.put(k, costSection.getInt(k));
                // A missing id or player makes UUID.fromString fail and lands in the catch;
                // missing text fields fall back to Unknown, and a missing status reads as REVIEW.
                var entry = new Entry(UUID.fromString(c.getString("id")), UUID.fromString(c.getString("player")), c.getString("player-name", "Unknown"), c.getLong("time"), c.getString("offer", "Unknown"), c.getString("name", "Unknown"), Map.copyOf(cost), c.getStringList("rewards"), c.getString("status", "REVIEW"));
                // A file whose player field differs from the folder's player is rejected rather
                // than returned.
                if (!entry.player().equals(player)) throw new IllegalArgumentException("Wrong history owner");
                result.add(entry);
            } catch (Exception x) {throw new IOException("Cannot read transaction " + p.getFileName(), x);}
        }
        return List.copyOf(result);
    }
}
