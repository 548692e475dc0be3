/*
 * Runs a cancellable local audio test: an Engine is opened and started on a single worker thread,
 * and the Listener is told on the ui executor when it is ready, failed or interrupted. Each start
 * or cancel increments epoch, and every step and callback compares its token with epoch, so work
 * from a superseded start is dropped and its engine closed. Engines enter active only under lock,
 * and their closing is queued on the worker after any pending preparation.
 */
package com.obronex.mobile;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

final class LocalAudioTest implements AutoCloseable {
    interface Engine {
        void start(BooleanSupplier allowed);
        boolean capturing();
        int level();
        void close();
    }

    interface Factory {
        Engine open(int input, int output,
                   Runnable inputInterrupted);
    }

    interface Listener {
        void ready();
        void failed(RuntimeException failure);
        void interrupted();
    }

    private final ExecutorService worker =
            Executors.newSingleThreadExecutor(r ->
                    new Thread(r, "DMR-local-test"));
    private final Object lock = new Object();
    private final Factory factory;
    private final Executor ui;
    private final Listener listener;
    private volatile Engine active;
    private volatile boolean held;
    private volatile boolean closed;
    private volatile long epoch;

    LocalAudioTest(Factory factory, Executor ui, Listener listener) {
        this.factory = factory;
        this.ui = ui;
        this.listener = listener;
    }

    boolean capturing() {
        Engine engine = active;
        return held() && engine != null && engine.capturing();
    }

    boolean held() {
        return held && !closed;
    }

    int level() {
        Engine engine = active;
        return held() && engine != null ? engine.level() : 0;
    }

    private boolean current(long token) {
        return !closed && held && epoch == token;
    }

    void start(int input, int output) {
        // From epoch 0, cancel makes it 1 and this start takes token 2; a later cancel makes it 3,
        // so the queued prepare sees current(2) fail and disposes any engine it opened.
        cancel();
        synchronized (lock) {
            if (closed) throw new IllegalStateException("Yerel ses testi kapalı.");
            held = true;
            long token = ++epoch;
            worker.execute(() -> prepare(token, input, output));
        }
    }

    private void prepare(long token, int input, int output) {
        if (!current(token)) return;
        Engine engine = null;
        boolean published = false;
        try {
            engine = factory.open(input, output,
                    () -> interrupted(token));
            if (!current(token)) return;
            // The engine gets a live check, so later cancellation is visible to it.
            engine.start(() -> current(token));
            synchronized (lock) {
                if (!current(token)) return;
                active = engine;
                published = true;
            }
            // The listener runs later on the ui executor, so currency is checked again there; a
            // cancel between publishing and delivery suppresses ready.
            ui.execute(() -> { if (current(token)) listener.ready(); });
        } catch (RuntimeException failure) {
            // Returns the new epoch, or -1 if this token was already superseded, in which case the
            // failure is not reported.
            long failed = cancelIfCurrent(token);
            if (failed >= 0L) ui.execute(() -> {
                if (!closed && epoch == failed) listener.failed(failure);
            });
        } finally {
            // An engine opened but not published, through cancellation or failure, is closed here
            // because nothing else references it.
            if (engine != null && !published) dispose(engine);
        }
    }

    private long cancelIfCurrent(long token) {
        synchronized (lock) {
            return current(token) ? cancel() : -1L;
        }
    }

    private void interrupted(long token) {
        long cancelled = cancelIfCurrent(token);
        if (cancelled >= 0L) ui.execute(() -> {
            if (!closed && epoch == cancelled) listener.interrupted();
        });
    }

    long cancel() {
        Engine previous;
        long token;
        synchronized (lock) {
            held = false;
            token = ++epoch;
            previous = active;
            active = null;
            // Closing on the worker keeps it off the caller's thread and orders it after prepare
            // tasks already queued.
            if (previous != null) worker.execute(() -> dispose(previous));
        }
        return token;
    }

    private static void dispose(Engine engine) {
        try { engine.close(); } catch (RuntimeException ignored) { /* best effort */ }
    }

    @Override public void close() {
        synchronized (lock) {
            if (closed) return;
            closed = true;
            cancel();
            // cancel runs before shutdown, so the dispose it queues is still accepted and
            // executed; awaitClosed waits for it.
            worker.shutdown();
        }
    }

    boolean awaitClosed(long millis) throws InterruptedException {
        return worker.awaitTermination(millis, TimeUnit.MILLISECONDS);
    }
}
