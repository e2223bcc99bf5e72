/*
 * Records every content input that a reload reads on the current thread, so the reload can be
 * checked for concurrent changes before it takes effect. Constructing an instance binds it to a
 * thread-local. While it is bound, the static read, absent and directory methods capture file
 * bytes, known-missing paths and sorted folder listings under one root instead of only reading,
 * and warning turns warnings into failures. verify then re-reads everything captured and throws if
 * anything differs, and close unbinds the instance. Outside a reload, read loads YAML straight
 * from disk and absent and directory do nothing.
 */
package com.Cydetec.airdrop;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;

public final class ReloadInputs implements AutoCloseable {
    /**
     * Holds one preparing run per thread; the constructor refuses to nest, so a second instance on
     * the same thread throws until close removes the first.
     */
    private static final ThreadLocal<ReloadInputs> CURRENT = new ThreadLocal<>();
    private final Path root;
    /**
     * Holds the bytes of each file as first read; later reads of the same path parse these cached
     * bytes, and verify compares the disk against them.
     */
    private final java.util.Map<Path, byte[]> files = new java.util.LinkedHashMap<>();
    /**
     * Holds paths seen as missing, which verify requires to still be missing.
     */
    private final java.util.Set<Path> absent = new java.util.HashSet<>();
    /**
     * Maps each folder to its sorted child names at first sight, so an added or removed file fails
     * verify.
     */
    private final java.util.Map<Path, java.util.List<String>> folders = new java.util.LinkedHashMap<>();

    public ReloadInputs(Path root) {
        if (CURRENT.get() != null) {
            throw new IllegalStateException("A content reload is already being prepared");
        }
        // The root is normalized the same way as candidates in checked, so the startsWith
        // comparisons line up.
        this.root = root.toAbsolutePath().normalize();
        CURRENT.set(this);
    }

    public static boolean preparing() {
        return CURRENT.get() != null;
    }

    public static YamlConfiguration read(File file) {
        if (!preparing()) {
            try {
                YamlConfiguration loaded = new YamlConfiguration();
                loaded.load(file);
                return loaded;
            } catch (Exception exception) {
                throw new IllegalArgumentException("Invalid content " + file.getName() + ": " + exception.getMessage(), exception);
            }
        }
        return CURRENT.get().yaml(file.toPath());
    }

    public static void absent(File file) {
        if (!preparing()) {
            return;
        }
        ReloadInputs run = CURRENT.get();
        try {
            run.absent.add(run.checked(file.toPath()));
        } catch (Exception exception) {
            throw new IllegalArgumentException("Invalid absent content path", exception);
        }
    }

    /**
     * Rejects paths that normalize outside root (for example root/../x), then walks from the file
     * up to and including root and rejects any symbolic link on the way.
     */
    private Path checked(Path candidate) throws Exception {
        Path file = candidate.toAbsolutePath().normalize();
        if (!file.startsWith(root)) {
            throw new IllegalArgumentException("Reload file is outside AirDrops content");
        }
        for (Path current = file; current != null && current.startsWith(root); current = current.getParent()) {
            if (Files.isSymbolicLink(current)) {
                throw new IllegalArgumentException("Reload does not follow symbolic links: " + current);
            }
        }
        return file;
    }

    private YamlConfiguration yaml(Path candidate) {
        Path file = candidate;
        try {
            file = checked(candidate);
            // Lists the parent folder the first time one of its files is read, so a sibling
            // appearing later is caught by verify.
            folders.putIfAbsent(file.getParent(), names(file.getParent()));
            byte[] data = files.get(file);
            if (data == null) {
                // Files larger than 8,388,608 bytes (8 MiB) are refused before any bytes are read.
                if (!Files.isRegularFile(file) || Files.size(file) > 8_388_608L) {
                    throw new IllegalArgumentException("Missing or oversized content file: " + file.getFileName());
                }
                data = Files.readAllBytes(file);
                files.put(file, data);
            }
            YamlConfiguration loaded = new YamlConfiguration();
            loaded.loadFromString(new String(data, StandardCharsets.UTF_8));
            // getValues(true) is deep, so a NaN or infinite number at any nesting level rejects
            // the file.
            finite(loaded.getValues(true));
            return loaded;
        } catch (Exception exception) {
            throw new IllegalArgumentException("Invalid content " + file.getFileName() + ": " + exception.getMessage(), exception);
        }
    }

    /**
     * Recurses through maps by value and lists by element; for example, a list holding 1 and
     * Double.NaN fails on its second element.
     */
    private static void finite(Object value) {
        if (value instanceof Number number && !Double.isFinite(number.doubleValue())) {
            throw new IllegalArgumentException("Non-finite number in content");
        }
        if (value instanceof java.util.Map<?, ?> values) {
            values.values().forEach(ReloadInputs::finite);
        }
        if (value instanceof Iterable<?> iterable) {
            iterable.forEach(ReloadInputs::finite);
        }
    }

    public static void directory(File directory) {
        if (!preparing()) {
            return;
        }
        ReloadInputs run = CURRENT.get();
        try {
            Path folder = run.checked(directory.toPath());
            run.folders.putIfAbsent(folder, run.names(folder));
        } catch (Exception exception) {
            throw new IllegalArgumentException("Cannot read content folder " + directory.getName(), exception);
        }
    }

    /**
     * A missing folder yields an empty list, so if it is created during the reload the listing
     * differs and verify fails; sorting makes the result independent of directory order.
     */
    private java.util.List<String> names(Path folder) throws Exception {
        if (!Files.exists(folder)) {
            return java.util.List.of();
        }
        try (Stream<Path> children = Files.list(folder)) {
            // Reward ledger files in the content root are not tracked.
            return children.map(path -> path.getFileName().toString())
                    .filter(name -> !folder.equals(root) || (!name.equals("reward-ledger.yml")
                            && !name.equals("reward-ledger.yml.tmp")
                            && !name.matches("reward-ledger\\.yml-[0-9]+\\.tmp")))
                    .sorted().toList();
        }
    }

    /**
     * Must run after all reads; every path goes through checked again, so a symbolic link swapped
     * in mid-reload also cancels it, and any I/O error is reported with the same cancellation
     * message.
     */
    public void verify() {
        try {
            for (Path file : absent) {
                if (Files.exists(checked(file))) {
                    throw new IllegalStateException("Optional content appeared during reload: " + file.getFileName());
                }
            }
            for (var read : files.entrySet()) {
                if (!java.util.Arrays.equals(read.getValue(), Files.readAllBytes(checked(read.getKey())))) {
                    throw new IllegalStateException("Content changed during reload: " + read.getKey().getFileName());
                }
            }
            for (var read : folders.entrySet()) {
                if (!read.getValue().equals(names(checked(read.getKey())))) {
                    throw new IllegalStateException("Content folder changed during reload: " + read.getKey().getFileName());
                }
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Reload cancelled; current content retained: " + exception.getMessage(), exception);
        }
    }

    /**
     * During a reload a warning aborts it by throwing; otherwise it is only logged.
     */
    public static void warning(AirdropPlugin plugin, String message) {
        if (preparing()) {
            throw new IllegalArgumentException(message);
        }
        plugin.getLogger().warning(message);
    }

    @Override
    public void close() {
        // Only the bound instance unbinds itself, so closing a different instance leaves the
        // active run in place.
        if (CURRENT.get() == this) {
            CURRENT.remove();
        }
    }
}
