/*
 * Maps logical content names to shorter paths under content/: the named files go to grouped
 * subfolders and the listed top-level directories are nested under content/. The mapping applies
 * only once the content-layout-v1.done marker exists in the data folder. plan, migrate and
 * rollback move files between layouts with a backup copy, a SHA-256 journal and undo on failure,
 * and every path passes through safe, which confines it to the root and rejects symbolic links.
 */
package com.Cydetec.airdrop;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

/** Centralises shorter authored-content paths without changing runtime data paths. */
public final class ContentLayout {
    private ContentLayout() {
    }

    /**
     * One-to-one mapping; logical reverses it by a linear scan over the values.
     */
    private static final Map<String, String> FILES = Map.ofEntries(
            Map.entry("loot.yml", "content/loot/loot.yml"),
            Map.entry("armour-loot.yml", "content/loot/armour-loot.yml"),
            Map.entry("legendary-custom.yml", "content/loot/legendary-custom.yml"),
            Map.entry("loot-additions-3.2.3.yml", "content/loot/loot-additions-3.2.3.yml"),
            Map.entry("exchange.yml", "content/exchange/exchange.yml"),
            Map.entry("exchange-expansion.yml", "content/exchange/exchange-expansion.yml"),
            Map.entry("exchange-landmarks.yml", "content/exchange/exchange-landmarks.yml"),
            Map.entry("reward-packs.yml", "content/rewards/reward-packs.yml"),
            Map.entry("eclipse.yml", "content/eclipse/eclipse.yml"),
            Map.entry("resource-pack.yml", "content/visuals/resource-pack.yml"),
            Map.entry("visual-upgrade.yml", "content/visuals/visual-upgrade.yml"),
            Map.entry("mob-cosmetics.yml", "content/visuals/mob-cosmetics.yml"));

    /**
     * Only the first path segment is matched against these directories.
     */
    private static final Set<String> DIRS = Set.of("creator-content", "bosses", "events", "structures", "landmarks", "visuals", "creator-models");

    public static String compact(String logical) {
        // Backslashes, absolute paths and any .. segment are rejected before mapping.
        if (logical.contains("\\") || logical.startsWith("/") || Arrays.asList(logical.split("/")).contains(".."))
            throw new IllegalArgumentException("Unsafe relative path");
        if (FILES.containsKey(logical)) return FILES.get(logical);
        // e.g. bosses/king.yml becomes content/bosses/king.yml, while config.yml is returned
        // unchanged.
        String segment = logical.split("/", 2)[0];
        return DIRS.contains(segment) ? "content/" + logical : logical;
    }

    /**
     * Inverse of compact: content/loot/loot.yml gives loot.yml, and a content/ path whose first
     * segment is not a known directory comes back unchanged.
     */
    public static String logical(String presented) {
        for (Map.Entry<String, String> file : FILES.entrySet()) {
            if (file.getValue().equals(presented)) return file.getKey();
        }
        if (presented.startsWith("content/")) {
            String remainder = presented.substring("content/".length());
            if (DIRS.contains(remainder.split("/", 2)[0])) return remainder;
        }
        return presented;
    }

    /** Compact files become active only after migration installs a marker pointing at a verified backup. */
    public static Path resolve(Path dataFolder, String logical) {
        Path root = dataFolder.toAbsolutePath().normalize();
        // The marker file alone decides whether compact paths are in use.
        String relative = Files.exists(root.resolve("content-layout-v1.done")) ? compact(logical) : logical;
        return safe(root, relative);
    }

    /**
     * Paths relative to the data folder, with the lowercase hex SHA-256 of the source taken at
     * plan time.
     */
    public record Move(String original, String target, String hash) {
    }

    public static List<Move> plan(Path dataFolder) throws Exception {
        Path root = dataFolder.toAbsolutePath().normalize();
        List<Move> moves = new ArrayList<>();
        if (!Files.isDirectory(root)) return List.of();
        try (Stream<Path> files = Files.walk(root)) {
            // Sorted for a deterministic move order; files already under content/ or under backups
            // map to themselves and are skipped.
            for (Path source : files.filter(Files::isRegularFile).sorted().toList()) {
                String relative = root.relativize(source).toString().replace('\\', '/');
                String target = compact(relative);
                if (target.equals(relative)) continue;
                // Validates the source path so a symbolic link anywhere in it aborts planning.
                safe(root, relative);
                // Any existing destination aborts the whole plan before anything has moved.
                if (Files.exists(safe(root, target))) {
                    throw new IOException("Conflicting compact destination: " + target);
                }
                moves.add(new Move(relative, target, hash(source)));
            }
        }
        return List.copyOf(moves);
    }

    public static Path migrate(Path dataFolder) throws Exception {
        Path root = dataFolder.toAbsolutePath().normalize();
        // A present marker means migration already ran, reported as null.
        if (Files.exists(root.resolve("content-layout-v1.done"))) return null;
        List<Move> moves = plan(root);
        Path backup = root.resolve("backups/layout-" + UUID.randomUUID());
        Files.createDirectories(backup);
        List<String> journal = new ArrayList<>();
        for (Move move : moves) {
            Path source = safe(root, move.original());
            Path copy = safe(backup, move.original());
            Files.createDirectories(copy.getParent());
            // Backups are copied in full before any file moves, without replacing existing copies.
            Files.copy(source, copy);
            journal.add(move.original() + "\t" + move.target() + "\t" + move.hash());
        }
        // Tab-separated original, target and hash per line, which rollback parses; CREATE_NEW
        // refuses an existing journal.
        Files.write(backup.resolve("layout.tsv"), journal, StandardOpenOption.CREATE_NEW);

        List<Move> completed = new ArrayList<>();
        try {
            for (Move move : moves) {
                Path source = safe(root, move.original());
                Path target = safe(root, move.target());
                // Re-hashing catches edits made between planning and moving.
                if (!hash(source).equals(move.hash())) throw new IOException("Source changed during migration: " + move.original());
                Files.createDirectories(target.getParent());
                Files.move(source, target);
                completed.add(move);
            }
            // The marker, holding the backup path, is written last, so resolve switches to compact
            // paths only after every move has succeeded.
            Files.writeString(root.resolve("content-layout-v1.done"), backup.toString(), StandardOpenOption.CREATE_NEW);
            return backup;
        } catch (Exception failure) {
            // Completed moves are undone in reverse; errors while undoing are attached to the
            // original failure, and the backup folder stays.
            for (Move move : completed.reversed()) {
                try {
                    Files.move(safe(root, move.target()), safe(root, move.original()));
                } catch (Exception duringRollback) {
                    failure.addSuppressed(duringRollback);
                }
            }
            throw failure;
        }
    }

    /** Puts current compact files back only if they still match the verified migration backup. */
    public static void rollback(Path dataFolder, Path backup) throws Exception {
        Path root = dataFolder.toAbsolutePath().normalize();
        Path backupRoot = backup.toAbsolutePath().normalize();
        // Only backups under the plugin's own backups directory are accepted.
        if (!backupRoot.startsWith(root.resolve("backups"))) throw new IOException("Backup outside plugin backups");
        Path completion = safe(root, "content-layout-v1.done");
        // The marker must name this exact backup, so only the active migration can be rolled back.
        if (!Files.exists(completion) || !Path.of(Files.readString(completion).trim()).toAbsolutePath().normalize().equals(backupRoot)) {
            throw new IOException("Backup does not match active layout migration");
        }
        List<Move> restorations = new ArrayList<>();
        Set<String> origins = new HashSet<>();
        // The whole journal is validated before anything moves, so a bad entry leaves files
        // untouched.
        for (String line : Files.readAllLines(safe(backupRoot, "layout.tsv"))) {
            String[] fields = line.split("\t");
            if (fields.length != 3) throw new IOException("Invalid layout journal");
            Move move = new Move(fields[0], fields[1], fields[2]);
            // Each entry must be a real compact mapping, differ from its original, and appear
            // once.
            if (!compact(move.original()).equals(move.target()) || move.original().equals(move.target()) || !origins.add(move.original())) {
                throw new IOException("Unrecognised or duplicate journal content");
            }
            Path from = safe(root, move.original());
            Path to = safe(root, move.target());
            Path copy = safe(backupRoot, move.original());
            // The original slot must be empty, and both the compact file and its backup copy must
            // still match the recorded hash, so edits after migration block rollback.
            if (Files.exists(from) || !Files.isRegularFile(to) || !Files.isRegularFile(copy)
                    || !hash(to).equals(move.hash()) || !hash(copy).equals(move.hash())) {
                throw new IOException("Rollback conflicts with later edits or damaged backup: " + move.original());
            }
            restorations.add(move);
        }

        List<Move> restored = new ArrayList<>();
        try {
            for (Move move : restorations) {
                Path original = safe(root, move.original());
                Files.createDirectories(original.getParent());
                Files.move(safe(root, move.target()), original);
                restored.add(move);
            }
            // Deleting the marker last switches resolve back to logical paths only after all files
            // are restored.
            Files.delete(completion);
        } catch (Exception failure) {
            for (Move move : restored.reversed()) {
                try {
                    Files.move(safe(root, move.original()), safe(root, move.target()));
                } catch (Exception duringRollback) {
                    failure.addSuppressed(duringRollback);
                }
            }
            throw failure;
        }
    }

    private static Path safe(Path root, String relative) {
        Path path = root.resolve(relative).normalize();
        // The root itself is rejected as well as anything outside it.
        if (!path.startsWith(root) || path.equals(root)) throw new IllegalArgumentException("Outside root");
        // Checks the path and each ancestor down to and including the root for symbolic links.
        for (Path parent = path; parent != null && parent.startsWith(root); parent = parent.getParent()) {
            if (Files.isSymbolicLink(parent)) throw new IllegalArgumentException("Symlink rejected");
        }
        return path;
    }

    private static String hash(Path file) throws Exception {
        // Reads the whole file into memory; HexFormat yields lowercase hex, matching the journal
        // format.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
    }
}
