/*
 * Obtains one phone location per start() call. start() cancels any earlier attempt and checks
 * permission. It then collects the enabled non-passive providers and returns the newest cached fix
 * no older than 30 s. If there is none, it registers a Request listener with each provider and
 * posts a 45 s timeout on the handler. Updates are re-posted to the handler and accepted up to 60
 * s old. finish() and fail() act only while their request is still current, and both go through
 * stop(), which unregisters the listener and cancels the timeout. The current field is not locked;
 * listener updates touch it only from the handler.
 */
package com.obronex.mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.LongSupplier;

/** Telefon konumunu tek seferlik alır: önce taze önbellek, yoksa sağlayıcılardan
    güncelleme, süre dolunca hata. */
final class DeviceLocation {
    /**
     * At most one of these runs per start(); a request ended by stop() gets neither.
     */
    interface Callback {
        void found(Location location);
        void failed(String reason);
    }

    interface Backend {
        boolean permitted();
        List<String> providers();
        Location cached(String provider);
        void request(String provider, LocationListener listener);
        void remove(LocationListener listener);
    }

    private static final long TIMEOUT_MS = 45_000L;

    /**
     * Read by create(); tests or callers can swap it through replaceFactory.
     */
    private static volatile Function<Context, Backend> factory = AndroidBackend::new;

    static DeviceLocation create(Context context, Handler handler) {
        return new DeviceLocation(factory.apply(context), handler,
            SystemClock::elapsedRealtimeNanos);
    }

    /**
     * Returns the previous factory so the caller can put it back; a null replacement is rejected.
     */
    static Function<Context, Backend> replaceFactory(Function<Context, Backend> replacement) {
        Function<Context, Backend> restored = factory;
        factory = Objects.requireNonNull(replacement);
        return restored;
    }

    private final Backend backend;
    private final Handler handler;
    private final LongSupplier clock;
    /**
     * A single Runnable instance, so handler.removeCallbacks in stop() can cancel exactly the
     * posted timeout.
     */
    private final Runnable timeout = this::expire;
    private Request current;

    DeviceLocation(Backend backend, Handler handler, LongSupplier clock) {
        this.backend = backend;
        this.handler = handler;
        this.clock = clock;
    }

    boolean permitted() { return backend.permitted(); }
    boolean active() { return current != null; }

    /**
     * maxAge is in ms and the clock in ns. With a clock of 100 s and a fix at 80 s, the age is 20
     * s, which passes the 30 s cache limit. A fix time of 0 or one in the future is rejected.
     */
    private boolean usable(Location loc, long maxAge) {
        if (loc == null) return false;
        double latitude = loc.getLatitude(), longitude = loc.getLongitude();
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
                || Math.abs(latitude) > 90 || Math.abs(longitude) > 180) return false;
        // Accuracy is checked only when the fix reports one.
        if (loc.hasAccuracy() && (!Float.isFinite(loc.getAccuracy()) || loc.getAccuracy() < 0)) return false;
        long fixed = loc.getElapsedRealtimeNanos();
        long age = clock.getAsLong() - fixed;
        return fixed > 0 && age >= 0 && age <= maxAge * 1_000_000L;
    }

    void start(Callback callback) {
        // Stopping first removes the previous listener and timeout, so an earlier request can no
        // longer call back.
        stop();
        if (!permitted()) {
            callback.failed("Telefon konumu için konum izni gerekiyor.");
            return;
        }
        Request request = new Request(callback);
        // current is set before any backend call, so the fail() calls below pass their current ==
        // request guard.
        current = request;
        List<String> providers;
        try {
            providers = new ArrayList<>(backend.providers());
        } catch (RuntimeException unavailable) {
            fail(request, "Telefonun konum hizmetini açıp yeniden deneyin.");
            return;
        }
        // Null entries and the passive provider are dropped; if nothing remains, the request fails
        // at once.
        providers.removeIf(provider -> provider == null || LocationManager.PASSIVE_PROVIDER.equals(provider));
        if (providers.isEmpty()) {
            fail(request, "Telefonun konum hizmeti kapalı. Konumu açın veya kayıtlı istasyon konumunu seçin.");
            return;
        }
        Location bestCached = null;
        for (String provider : providers) {
            try {
                Location cached = backend.cached(provider);
                if (!usable(cached, 30_000L)) continue;
                // Among usable cached fixes the one with the latest elapsed-realtime stamp wins
                // and is copied.
                if (bestCached == null || cached.getElapsedRealtimeNanos()
                        > bestCached.getElapsedRealtimeNanos())
                    bestCached = new Location(cached);
            } catch (SecurityException | IllegalArgumentException invalid) {
                // Bir sağlayıcının hatası diğerini geçersiz kılmaz.
            }
        }
        if (bestCached != null) {
            finish(request, bestCached);
            return;
        }
        int accepted = 0;
        for (String provider : providers) {
            // Senkron bir geri çağrı sonrası yeni oturum başlatılmış olabilir.
            if (current != request) return;
            try {
                backend.request(provider, request);
                // Only registrations that did not throw are counted.
                accepted++;
            } catch (SecurityException | IllegalArgumentException denied) {
                // Bu sağlayıcı açılamadı; çekimi diğerleriyle sürdür.
            }
        }
        if (accepted == 0) {
            fail(request, "Konum sağlayıcısına erişilemiyor. Konum hizmetini ve uygulamanın konum iznini kontrol edin.");
            return;
        }
        // The timeout is posted only after at least one provider accepted the listener.
        handler.postDelayed(timeout, TIMEOUT_MS);
    }

    /**
     * Fails whichever request is current, and does nothing if it already finished or was stopped.
     */
    void expire() {
        if (current != null)
            fail(current, "Konum alınamadı. Açık alanda yeniden deneyin veya kayıtlı istasyon konumunu kullanın.");
    }

    private void finish(Request request, Location location) {
        // stop() runs before the callback, so the callback may call start() again without its new
        // request being cleared.
        if (current != request) return;
        stop();
        request.callback.found(new Location(location));
    }

    private void fail(Request request, String reason) {
        // A failure reported for a request that is no longer current is ignored.
        if (current != request) return;
        stop();
        request.callback.failed(reason);
    }

    /**
     * Exceptions from unregistering are swallowed; with nothing active, a call only cancels the
     * timeout.
     */
    void stop() {
        Request request = current;
        current = null;
        handler.removeCallbacks(timeout);
        if (request != null) {
            try { backend.remove(request); } catch (RuntimeException ignored) { }
        }
    }

    private final class Request implements LocationListener {
        final Callback callback;

        Request(Callback callback) { this.callback = callback; }

        @Override public void onLocationChanged(Location location) {
            // The fix is copied on the delivering thread, then judged on the handler with a looser
            // 60 s limit than the 30 s cache check.
            Location copy = location == null ? null : new Location(location);
            handler.post(() -> {
                if (current == this && usable(copy, 60_000L)) finish(this, copy);
            });
        }

        @Override public void onProviderDisabled(String provider) {}
        @Override public void onProviderEnabled(String provider) {}
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    }

    /** Platform konum servisine ince köprü. */
    private static final class AndroidBackend implements Backend {
        final Context context;
        final LocationManager manager;

        AndroidBackend(Context context) {
            this.context = context;
            manager = context.getSystemService(LocationManager.class);
        }

        @Override public boolean permitted() {
            // Either fine or coarse permission is enough.
            return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        }

        @Override public List<String> providers() { return manager.getProviders(true); }

        @Override @SuppressLint("MissingPermission")
        public Location cached(String provider) {
            // Permission is re-checked before each platform call; the SecurityException is caught
            // per provider in start().
            if (!permitted()) throw new SecurityException();
            return manager.getLastKnownLocation(provider);
        }

        @Override @SuppressLint("MissingPermission")
        public void request(String provider, LocationListener listener) {
            if (!permitted()) throw new SecurityException();
            // Updates are asked for at 1000 ms minimum interval, 0 m minimum distance and
            // delivered on the main looper, before Request re-posts them to the handler.
            manager.requestLocationUpdates(provider, 1_000, 0, listener, Looper.getMainLooper());
        }

        @Override public void remove(LocationListener listener) { manager.removeUpdates(listener); }
    }
}
