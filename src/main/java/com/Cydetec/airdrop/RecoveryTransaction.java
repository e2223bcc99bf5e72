/*
 * Ties a terrain restore to the journal so that a plan written by begin survives until a restore
 * or completion clears it. recover hands the decoded plan to a Restore callback and deletes the
 * journal only afterwards, so a callback that throws leaves the plan pending for the next attempt.
 * transition replaces the stored plan with one over the same original terrain, and complete clears
 * it.
 */
package com.Cydetec.airdrop;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;

final class RecoveryTransaction {
    private final RecoveryJournal journal;

    RecoveryTransaction(Path file) {
        this.journal = new RecoveryJournal(file);
    }

    /**
     * Refuses to start while any journal exists, whatever plan it holds.
     */
    void begin(RecoveryPlan plan) throws IOException {
        if (journal.load() != null) {
            throw new IOException("Previous terrain recovery is pending");
        }
        journal.save(plan.encode());
    }

    boolean recover(Restore restore) throws IOException {
        byte[] snapshot = journal.load();
        if (snapshot == null) {
            return false;
        }
        restore.run(RecoveryPlan.decode(snapshot));
        // Deletes the journal only if it still holds the bytes the restore ran from. If the
        // callback replaced it, clear throws and the new journal is kept.
        journal.clear(snapshot);
        return true;
    }

    boolean recover(RecoveryPlan expected, Restore restore) throws IOException {
        byte[] snapshot = journal.load();
        if (snapshot == null) {
            return false;
        }
        // Refuses to restore a plan other than the one the caller expects.
        if (!Arrays.equals(snapshot, expected.encode())) {
            throw new IOException("Recovery cleanup ownership is stale");
        }
        restore.run(RecoveryPlan.decode(snapshot));
        journal.clear(snapshot);
        return true;
    }

    void transition(RecoveryPlan expected, RecoveryPlan replacement)
            throws IOException {
        byte[] snapshot = journal.load();
        if (snapshot == null || !Arrays.equals(snapshot, expected.encode())) {
            throw new IOException("Recovery transition is stale");
        }
        if (!expected.original().equals(replacement.original())) {
            throw new IOException("Recovery transition changes original terrain");
        }
        journal.save(replacement.encode());
    }

    /**
     * Does nothing when no journal exists, and throws when the journal holds a different plan.
     */
    void complete(RecoveryPlan expected) throws IOException {
        journal.clear(expected.encode());
    }

    boolean pending() throws IOException {
        return journal.load() != null;
    }

    interface Restore {
        void run(RecoveryPlan plan) throws IOException;
    }
}
