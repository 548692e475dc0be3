/*
 * Captures microphone audio from a Device on a dedicated reader thread, delivering 160-sample
 * frames to a sink and a 0–100 peak level to a consumer. start, stop, close and a finishing reader
 * each advance epoch under lock, and every step compares its own token with epoch, so a superseded
 * start aborts and a stale reader cannot tear down a newer device. Only the caller that detaches a
 * device from active and reader under lock releases it, and a reader fault reports the newly
 * advanced epoch through failed.
 */
package com.obronex.mobile;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.LongConsumer;

final class MicrophoneCapture implements AutoCloseable {
    interface Device {
        void start();
        int read(short[] buffer, int offset, int samples);
        void stop();
        void close();
    }

    interface Factory { Device open(); }

    private final Object lock = new Object();
    private final Factory factory;
    private final IntConsumer level;
    private final LongConsumer failed;
    private volatile Device active;
    /**
     * Guarded by lock; the reader thread for the device in active, joined when that device is
     * released.
     */
    private Thread reader;
    private volatile boolean closed;
    private volatile long epoch;

    MicrophoneCapture(Factory factory, IntConsumer level, LongConsumer failed) {
        this.factory = factory;
        this.level = level;
        this.failed = failed;
    }

    boolean isCapturing() { return active != null && !closed; }

    /**
     * Lets callers test whether a token, such as the one passed to failed, is still the latest.
     */
    boolean isEpoch(long expected) { return !closed && epoch == expected; }

    private boolean permitted(long expected, BooleanSupplier permission) {
        return !closed && epoch == expected && permission.getAsBoolean();
    }

    private void require(long expected, BooleanSupplier permission) {
        if (!permitted(expected, permission)) {
            throw new DmrSession.CaptureUnavailable("Mikrofon hazırlığı iptal edildi. Yeniden basın.");
        }
    }

    void start(Consumer<short[]> sink, BooleanSupplier permission) {
        Device previous;
        Thread thread;
        final long expected;
        synchronized (lock) {
            if (closed) throw new IllegalStateException("Mikrofon kapalı.");
            expected = ++epoch;
            previous = active;
            active = null;
            thread = reader;
            reader = null;
        }
        level.accept(0);
        // Release the previous device and its reader before opening a new one.
        release(previous, thread);
        Device prepared = null;
        boolean published = false;
        try {
            // Checked around each slow step; a stop, close or lost permission in between throws
            // CaptureUnavailable and the finally block disposes any opened device.
            require(expected, permission);
            prepared = factory.open();
            require(expected, permission);
            prepared.start();
            require(expected, permission);
            Device device = prepared;
            Thread next = new Thread(() -> read(expected, device, permission, sink),
                    "DMR-microphone");
            synchronized (lock) {
                require(expected, permission);
                active = device;
                reader = next;
                published = true;
            }
            try {
                next.start();
            } catch (RuntimeException failure) {
                // A start token must never own a permanently unreadable reader.
                finish(expected, device, false);
                throw failure;
            }
        } finally {
            if (prepared != null && !published) dispose(prepared);
        }
    }

    private void read(long expected, Device device, BooleanSupplier permission,
                      Consumer<short[]> sink) {
        boolean faulted = false;
        try {
            while (active == device && permitted(expected, permission)) {
                short[] pcm = new short[160]; // a new frame for each callback
                int filled = 0;
                while (filled < pcm.length && active == device && permitted(expected,
                        permission)) {
                    // A negative count or one larger than the space left is a hard fault; zero
                    // means no data yet, so the loop yields and retries.
                    int read = device.read(pcm, filled, pcm.length - filled);
                    if (read < 0 || read > pcm.length - filled) {
                        faulted = true;
                        break;
                    }
                    if (read == 0) {
                        Thread.yield();
                        continue;
                    }
                    filled += read;
                }
                if (filled != pcm.length || active != device || !permitted(expected,
                        permission)) {
                    break; // released during a fixed-size read, or hard-failed
                }
                int peak = 0;
                for (short sample : pcm) peak = Math.max(peak, Math.abs(sample));
                // A peak of 16384 gives 16384*100/32768 = 50; a -32768 sample has int absolute
                // value 32768 and gives 100, which min also caps.
                level.accept(Math.min(100, peak * 100 / 32768));
                // Rechecked after the level callback so a stop during it keeps the frame from the
                // sink.
                if (active == device && permitted(expected, permission)) {
                    sink.accept(pcm);
                }
            }
        } catch (RuntimeException failure) {
            // An exception counts as a fault only while this start is still permitted; one caused
            // by a stop or lost permission finishes quietly.
            faulted = permitted(expected, permission);
        } finally {
            finish(expected, device, faulted);
        }
    }

    private void finish(long expected, Device device, boolean faulted) {
        long next;
        synchronized (lock) {
            if (epoch != expected || active != device) return; // lifecycle owner already released it
            active = null;
            reader = null;
            next = ++epoch; // invalidates the finished token
        }
        // Runs outside lock; failed gets the new epoch, not the finished one, so callers can check
        // it with isEpoch.
        level.accept(0);
        dispose(device);
        if (faulted && !closed) failed.accept(next);
    }

    void stop() {
        Device previous;
        Thread thread;
        synchronized (lock) {
            epoch++; // invalidates any start in progress
            previous = active;
            active = null; // make any in-flight read terminal before close unblocks it
            thread = reader; // an old token callback must not later null a newer reader
            reader = null;
        }
        level.accept(0);
        release(previous, thread);
    }

    private static void release(Device previous, Thread thread) {
        if (previous == null) return;
        try { previous.stop(); } catch (RuntimeException ignored) { /* best effort */ }
        // The join is skipped when release runs on that reader itself, such as a stop from inside
        // the sink, which would otherwise wait on its own thread; it waits at most 300 ms.
        if (thread != null && thread != Thread.currentThread()) {
            try { thread.join(300); } catch (InterruptedException ignored) {
                // Interruption is restored and the device is still closed.
                Thread.currentThread().interrupt();
            }
        }
        try { previous.close(); } catch (RuntimeException ignored) { /* best effort */ }
    }

    private static void dispose(Device device) {
        try { device.stop(); } catch (RuntimeException ignored) { /* best effort */ }
        try { device.close(); } catch (RuntimeException ignored) { /* best effort */ }
    }

    @Override public void close() {
        // Set before stop so a later start throws and one already under way aborts at its next
        // check.
        synchronized (lock) { closed = true; }
        stop();
    }
}
