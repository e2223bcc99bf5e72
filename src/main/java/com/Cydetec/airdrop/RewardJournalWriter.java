/*
 * Runs journal saves on one background daemon thread while keeping the bookkeeping on the calling
 * side. submit hands a snapshot and an optional preparation step to the executor and stores the
 * callbacks, allowing one outstanding save. poll, called repeatedly, notices completion, clears
 * state, records the saved snapshot and runs the success or failure callback on the polling
 * thread. shutdown queues a final write behind any pending one and waits up to two seconds. The
 * fields are not synchronized.
 */
package com.Cydetec.airdrop;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

final class RewardJournalWriter {
    @FunctionalInterface
    interface Write {
        void save(String snapshot) throws Exception;
    }

    @FunctionalInterface
    interface BeforeWrite {
        void run() throws Exception;
    }

    private final Write write;
    /**
     * A single thread runs writes in submission order; being a daemon, it does not keep the JVM
     * alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "AirDrops reward journal");
        thread.setDaemon(true);
        return thread;
    });
    private Future<?> pending;
    private Runnable success;
    private java.util.function.Consumer<Exception> failure;
    private String snapshot;
    /**
     * Holds the last snapshot known to be on disk; unchanged lets callers skip identical writes.
     */
    private String lastSaved;
    private boolean closing;

    RewardJournalWriter(Write write) {
        this.write = write;
    }

    boolean busy() {
        return pending != null;
    }

    boolean unchanged(String snapshots) {
        return snapshots.equals(lastSaved);
    }

    void markSaved(String snapshots) {
        lastSaved = snapshots;
    }

    void submit(String snapshots, Runnable completed, java.util.function.Consumer<Exception> errored) {
        submit(snapshots, completed, errored, () -> { });
    }

    void submit(String snapshots, Runnable completed, java.util.function.Consumer<Exception> errored,
            BeforeWrite prepare) {
        // Only one write may be outstanding, and none is accepted once shutdown has begun.
        if (closing || busy()) {
            throw new IllegalStateException("Reward journal is still saving; try again shortly");
        }
        snapshot = snapshots;
        success = completed;
        failure = errored;
        pending = executor.submit(() -> {
            try {
                prepare.run();
                write.save(snapshots);
            } catch (Exception exception) {
                // Wrapped so checked exceptions can leave the task; poll unwraps them again.
                throw new java.util.concurrent.CompletionException(exception);
            }
        });
    }

    void poll() {
        // After shutdown begins, poll no longer delivers callbacks.
        if (pending == null || !pending.isDone() || closing) {
            return;
        }
        Future<?> completed = pending;
        Runnable onSuccess = success;
        java.util.function.Consumer<Exception> onError = failure;
        String completedSnapshot = snapshot;
        // State is cleared before the callbacks run, so a callback can submit again without being
        // refused as busy.
        pending = null;
        success = null;
        failure = null;
        try {
            completed.get();
            lastSaved = completedSnapshot;
        } catch (Exception exception) {
            // get wraps the task failure in ExecutionException, whose cause is the
            // CompletionException from the task, whose cause is the original; both layers are
            // peeled, and a non-Exception cause is wrapped in IllegalStateException.
            Throwable cause = exception instanceof java.util.concurrent.ExecutionException
                    ? exception.getCause() : exception;
            if (cause instanceof java.util.concurrent.CompletionException && cause.getCause() != null) {
                cause = cause.getCause();
            }
            onError.accept(cause instanceof Exception known ? known : new IllegalStateException(cause));
            return;
        }
        onSuccess.run();
    }

    boolean shutdown(String finalSnapshot) throws Exception {
        closing = true;
        // Queued on the same single thread, so it lands after any pending write.
        Future<?> finalWrite = executor.submit(() -> {
            try {
                write.save(finalSnapshot);
            } catch (Exception exception) {
                throw new java.util.concurrent.CompletionException(exception);
            }
        });
        executor.shutdown();
        boolean stopped = executor.awaitTermination(2, TimeUnit.SECONDS);
        // If the executor has not stopped within two seconds, this returns false without waiting
        // further or reporting the final write's outcome.
        if (stopped) {
            finalWrite.get();
        }
        return stopped;
    }
}
