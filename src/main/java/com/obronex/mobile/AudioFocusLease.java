/*
 * Holds transient audio focus for voice communication at most one request at a time, using a
 * generation counter to tell current work from superseded work. acquire() creates a Driver through
 * the factory and requests focus outside the lock, then keeps the driver only if no close, suspend
 * or permanent loss bumped the generation meanwhile. Each focus listener captures the generation
 * it was created in, so callbacks from retired drivers are ignored. Drivers are abandoned through
 * retire(), which swallows runtime failures, and the lost/regained runnables also run outside the
 * lock.
 */
package com.obronex.mobile;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Objects;
import java.util.function.IntConsumer;

/** Serialized audio-focus request whose AudioManager work never happens while holding the state lock. */
final class AudioFocusLease implements AutoCloseable {
    interface Driver { boolean request(); void abandon(); }
    interface Factory { Driver create(IntConsumer listener); }
    interface AndroidFactory { Driver create(Context context, IntConsumer listener); }

    // Android's concrete factory is replaceable.
    private static volatile AndroidFactory androidFactory = Platform::new;

    /**
     * Returns the previous factory so the caller can put it back; leases already built keep the
     * factory they read.
     */
    static AndroidFactory replaceAndroidFactory(AndroidFactory replacement) {
        AndroidFactory previous = androidFactory;
        androidFactory = Objects.requireNonNull(replacement);
        return previous;
    }

    static AudioFocusLease android(Context context, Runnable lost, Runnable regained) {
        AndroidFactory factory = androidFactory;
        return new AudioFocusLease(listener -> factory.create(context, listener), lost, regained);
    }

    private final Factory factory;
    private final Runnable lost, regained;
    private final Object lock = new Object();
    private Driver driver;
    /**
     * closed is final once set; owned means focus is held; requesting blocks a second concurrent
     * acquire().
     */
    private boolean closed, owned, requesting;
    /**
     * generation invalidates drivers and callbacks from older attempts; events counts focus
     * changes delivered to the current generation.
     */
    private long generation, events;

    AudioFocusLease(Factory factory, Runnable lost, Runnable regained) {
        this.factory = factory;
        this.lost = lost;
        this.regained = regained;
    }

    boolean available() { synchronized (lock) { return owned && !closed; } }

    /** Never performs a nested platform callback while holding the state lock. */
    boolean acquire() {
        long epoch;
        Driver stale, current;
        long beforeRequest;
        synchronized (lock) {
            if (closed) return false;
            if (owned) return true;
            if (requesting) return false;
            requesting = true;
            epoch = ++generation;
            // Snapshot of events: if a focus callback arrives while request() runs, owned is left
            // as that callback set it instead of being forced to true.
            beforeRequest = events;
            stale = driver;
            driver = null;
        }
        retire(stale);
        try { current = factory.create(change -> changed(epoch, change)); }
        catch (RuntimeException unavailable) {
            // A failed factory installed no listener, so it releases this ownerless attempt itself.
            synchronized (lock) { if (epoch == generation) requesting = false; }
            return false;
        }
        boolean obsolete;
        synchronized (lock) {
            // Obsolete when close(), suspend() or a permanent loss bumped the generation while the
            // factory ran.
            obsolete = closed || epoch != generation;
            if (!obsolete) driver = current;
        }
        if (obsolete) { retire(current); return false; }
        boolean granted = false;
        try { granted = current.request(); } catch (RuntimeException ignored) {}
        boolean abandon;
        synchronized (lock) {
            abandon = closed || epoch != generation || !granted;
            if (!abandon) {
                if (events == beforeRequest) owned = true;
                requesting = false;
            } else if (epoch == generation) {
                driver = null;
                owned = false;
                requesting = false;
                generation++;
            }
            // A loss delivered during request() leaves owned false, so the caller sees false even
            // though the platform granted the request.
            granted = owned && !abandon;
        }
        if (abandon) retire(current);
        return granted;
    }

    /**
     * Only gain and the three loss kinds are delivered; a transient loss clears owned but keeps
     * the driver so a later gain can restore it, while a permanent loss retires the driver and
     * starts a new generation.
     */
    private void changed(long epoch, int state) {
        boolean grant = state == AudioManager.AUDIOFOCUS_GAIN;
        boolean deliver = grant || state == AudioManager.AUDIOFOCUS_LOSS
                || state == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || state == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
        if (!deliver) return;
        Driver stale = null;
        synchronized (lock) {
            if (closed || epoch != generation) return;
            events++; owned = grant;
            if (state == AudioManager.AUDIOFOCUS_LOSS) {
                stale = driver; driver = null; requesting = false; generation++;
            }
        }
        retire(stale);
        (grant ? regained : lost).run();
    }

    /**
     * Drops the driver and any pending attempt but, unlike close(), lets a later acquire() try
     * again; lost runs only if something was held or pending.
     */
    void suspend() {
        Driver stale; boolean notifyLoss;
        synchronized (lock) {
            if (closed) return;
            notifyLoss = owned || driver != null || requesting;
            generation++; stale = driver; driver = null; requesting = false; owned = false;
        }
        retire(stale); if (notifyLoss) lost.run();
    }

    /**
     * Idempotent, and it does not run lost.
     */
    @Override public void close() {
        Driver stale;
        synchronized (lock) {
            if (closed) return;
            closed = true; generation++; requesting = false; owned = false;
            stale = driver; driver = null;
        }
        retire(stale);
    }

    private static void retire(Driver stale) {
        if (stale != null) try { stale.abandon(); } catch (RuntimeException ignored) {}
    }

    private static final class Platform implements Driver {
        final AudioManager manager;
        final AudioFocusRequest request;

        Platform(Context context, IntConsumer listener) {
            manager = context.getSystemService(AudioManager.class);
            // setWillPauseWhenDucked(true) makes the system report ducking to the listener, which
            // changed() treats as a loss; callbacks are posted on the main looper.
            request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setWillPauseWhenDucked(true).setAcceptsDelayedFocusGain(false)
                    .setOnAudioFocusChangeListener(listener::accept, new Handler(Looper.getMainLooper()))
                    .build();
        }
        @Override public boolean request() { return manager.requestAudioFocus(request)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED; }
        @Override public void abandon() { manager.abandonAudioFocusRequest(request); }
    }
}
