/*
 * Holds a YAML reward journal in memory and persists it by writing a temporary file in the same
 * folder, forcing it to disk and moving it over the journal. commit applies an update and saves
 * synchronously, restoring memory on failure. commitAsync instead updates a copy, saves the copy's
 * text on the writer thread, and replays the computed difference onto data only after poll reports
 * success. Player state lives under players.<uuid>: claimed receipts, a fragment count, pack
 * counts per tier and one pending opening.
 */
package com.Cydetec.airdrop;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

final class RewardLedger {
    final YamlConfiguration data = new YamlConfiguration();
    final Path file;
    private RewardJournalWriter writer;
    /**
     * Holds the difference from an async commit that was submitted but not yet applied to data;
     * shutdown applies it so the final write keeps that commit.
     */
    private java.util.function.Consumer<YamlConfiguration> inFlightPatch;

    void enableAsync() {
        writer = new RewardJournalWriter(this::write);
        // An existing file counts as already saved with the loaded contents, so saveAsync skips an
        // identical first write.
        if (Files.exists(file)) {
            writer.markSaved(data.saveToString());
        }
    }

    boolean busy() {
        return writer != null && writer.busy();
    }

    void poll() {
        if (writer != null) {
            writer.poll();
        }
    }

    void commitAsync(java.util.function.Consumer<YamlConfiguration> update, Runnable completed,
            java.util.function.Consumer<Exception> errored) {
        if (writer == null) {
            throw new IllegalStateException("Async reward writer is not enabled");
        }
        // Busy is reported through the callback, since writer.submit would throw instead.
        if (writer.busy()) {
            errored.accept(new IllegalStateException("Reward journal is still saving; try again shortly"));
            return;
        }
        try {
            YamlConfiguration next = new YamlConfiguration();
            // Deep copy made through text, so the update cannot touch data before the save
            // succeeds.
            next.loadFromString(data.saveToString());
            java.util.Map<String, Object> before = next.getValues(true);
            update.accept(next);
            java.util.Map<String, Object> after = next.getValues(true);
            // Removed paths are sorted shortest first, so a parent such as a is cleared before a
            // child such as a.b.
            java.util.List<String> removed = before.keySet().stream().filter(path -> !after.containsKey(path))
                    .sorted(java.util.Comparator.comparingInt(String::length)).toList();
            java.util.Map<String, Object> changed = new java.util.LinkedHashMap<>();
            for (var entry : after.entrySet()) {
                // Sections are skipped because their leaves already appear in the deep map; only
                // new or differing leaf values are kept.
                if (!(entry.getValue() instanceof org.bukkit.configuration.ConfigurationSection)
                        && !java.util.Objects.equals(before.get(entry.getKey()), entry.getValue())) {
                    changed.put(entry.getKey(), entry.getValue());
                }
            }
            // Replays removals, then changed values, so the same difference can be applied to data
            // or to shutdown's final copy.
            java.util.function.Consumer<YamlConfiguration> patch = copy -> {
                for (String path : removed) {
                    copy.set(path, null);
                }
                changed.forEach(copy::set);
            };
            inFlightPatch = patch;
            writer.submit(next.saveToString(), () -> {
                inFlightPatch = null;
                // data changes only after the disk write succeeded; on failure it stays as it was.
                patch.accept(data);
                completed.run();
            }, exception -> {
                inFlightPatch = null;
                errored.accept(new IllegalStateException("Reward journal could not be saved; action stopped", exception));
            });
        } catch (Exception exception) {
            inFlightPatch = null;
            errored.accept(exception);
        }
    }

    void saveAsync(java.util.function.Consumer<Exception> errored) {
        // Returns silently when async writing is off or a save is running; nothing is queued for
        // later.
        if (writer == null || writer.busy()) {
            return;
        }
        String snapshot = data.saveToString();
        if (!writer.unchanged(snapshot)) {
            writer.submit(snapshot, () -> { }, errored);
        }
    }

    void backupAsync(Path backupDirectory, Runnable completed, java.util.function.Consumer<Exception> errored) {
        if (writer.busy()) {
            errored.accept(new IllegalStateException("Reward journal is still saving"));
            return;
        }
        String snapshot = data.saveToString();
        Path records = file.getParent().resolve("achievements.yml");
        // The copies run on the writer thread before the snapshot is written, so the backup holds
        // the files as they were on disk; Files.copy without REPLACE_EXISTING throws if a target
        // exists, which fails the whole save.
        writer.submit(snapshot, completed, errored, () -> {
            Files.createDirectories(backupDirectory);
            for (Path source : List.of(records, file)) {
                if (Files.exists(source)) {
                    Files.copy(source, backupDirectory.resolve(source.getFileName()));
                }
            }
        });
    }

    boolean shutdown() throws Exception {
        if (writer == null) {
            return true;
        }
        // Works on a text copy, so applying the in-flight difference leaves data untouched.
        YamlConfiguration finalState = new YamlConfiguration();
        finalState.loadFromString(data.saveToString());
        if (inFlightPatch != null) {
            inFlightPatch.accept(finalState);
        }
        return writer.shutdown(finalState.saveToString());
    }

    RewardLedger(Path file) {
        this.file = file;
        try {
            if (Files.exists(file)) {
                // A missing file leaves the journal empty, while an unreadable one fails
                // construction.
                data.load(file.toFile());
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot read reward ledger", exception);
        }
    }

    /**
     * Returns the ISO date of the Monday starting the UTC week that contains instant; an instant
     * on a Monday maps to that same day.
     */
    static String week(java.time.Instant instant) {
        return instant.atZone(java.time.ZoneOffset.UTC).toLocalDate()
                .with(java.time.temporal.TemporalAdjusters.previousOrSame(java.time.DayOfWeek.MONDAY)).toString();
    }

    void commit(java.util.function.Consumer<YamlConfiguration> update) {
        // Text snapshot used to roll memory back if the update or save throws.
        String before = data.saveToString();
        try {
            update.accept(data);
            save();
        } catch (Exception exception) {
            try {
                data.loadFromString(before);
            } catch (Exception ignored) {
                // The original exception remains the relevant failure when rollback is impossible.
            }
            throw new IllegalStateException("Reward journal could not be saved; action stopped", exception);
        }
    }

    void save() {
        write(data.saveToString());
    }

    private void write(String contents) {
        Path temporary = null;
        try {
            Files.createDirectories(file.getParent());
            // Created beside the journal so the move stays on one file system; the name is the
            // journal name, a dash, generated characters and .tmp.
            temporary = Files.createTempFile(file.getParent(), file.getFileName() + "-", ".tmp");
            Files.writeString(temporary, contents, StandardCharsets.UTF_8);
            try (var channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
                // Forces contents and metadata to storage before the move, so the renamed file
                // already holds the new text.
                channel.force(true);
            }
            replace(temporary, file);
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot save reward journal at " + file, exception);
        } finally {
            // After a successful move the temporary file is gone and this does nothing; after a
            // failure it removes the leftover.
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                    // Temp file cleanup is best-effort.
                }
            }
        }
    }

    static void replace(Path temporary, Path destination) throws IOException {
        // Tries the move up to four times (attempts 0 to 3) with three 25 ms pauses; a failing
        // non-atomic fallback is retried too.
        for (int attempt = 0; ; attempt++) {
            try {
                try {
                    Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException unsupported) {
                    Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING);
                }
                return;
            } catch (FileSystemException failure) {
                if (attempt >= 3) {
                    throw failure;
                }
                try {
                    Thread.sleep(25L);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag before giving up.
                    Thread.currentThread().interrupt();
                    throw new IOException("Reward journal replacement interrupted", interrupted);
                }
            }
        }
    }

    String root(UUID player) {
        return "players." + player;
    }

    /**
     * A receipt that was never recorded reads as false.
     */
    boolean claimed(UUID player, String receipt) {
        return data.getBoolean(root(player) + ".claims." + receipt);
    }

    boolean claim(UUID player, String receipt, String tier, int packs) {
        return claim(player, receipt, tier, packs, 0);
    }

    /**
     * A repeated receipt returns false without writing. Otherwise one commit records the claim and
     * adds the rewards; negative fragments count as zero (-3 adds 0, 5 adds 5), but packs are
     * added as given.
     */
    boolean claim(UUID player, String receipt, String tier, int packs, int fragments) {
        if (claimed(player, receipt)) {
            return false;
        }
        commit(updated -> {
            updated.set(root(player) + ".claims." + receipt, true);
            updated.set(root(player) + ".fragments", updated.getInt(root(player) + ".fragments")
                    + Math.max(0, fragments));
            updated.set(root(player) + ".packs." + tier, updated.getInt(root(player) + ".packs." + tier) + packs);
        });
        return true;
    }

    int packs(UUID player, String tier) {
        return data.getInt(root(player) + ".packs." + tier);
    }

    /**
     * An existing pending opening is returned as is, whatever tier is asked, without using a pack.
     * No pack gives null. Otherwise one pack is taken and the outcome is stored with a random
     * receipt.
     */
    String begin(UUID player, String tier, String outcome) {
        String base = root(player);
        if (data.contains(base + ".pending")) {
            return data.getString(base + ".pending.outcome");
        }
        if (packs(player, tier) < 1) {
            return null;
        }
        commit(updated -> {
            updated.set(base + ".packs." + tier, packs(player, tier) - 1);
            updated.set(base + ".pending.outcome", outcome);
            updated.set(base + ".pending.receipt", java.util.UUID.randomUUID().toString());
            updated.set(base + ".pending.tier", tier);
        });
        return outcome;
    }

}
