/*
 * Runs one DMR radio connection at a time as a bound and started Android service. It builds the
 * audio path, the native codec and either a homebrew or a plain session, then handles every
 * session callback on the main thread and drops those whose generation token is out of date.
 * Received and transmitted calls become JSON rows in a capped history. Station identities are
 * fetched on a single background thread. History, the identity cache and a diagnostic connection
 * report are saved with AtomicFile in the app files directory. UI observers register Runnables
 * that run after each state change; connect must succeed before ptt or changeTarget will work.
 */
package com.obronex.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class DmrService extends Service {
    /**
     * Returns the service object itself, so in-process clients call its public methods directly
     * after binding.
     */
    public final class LocalBinder extends Binder {
        public DmrService service() {
            return DmrService.this;
        }
    }

    /**
     * Session, audio and lookup callbacks post here, so the shared fields below are changed on the
     * main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A copy-on-write set lets changed() iterate while a listener removes itself, and registering
     * the same Runnable twice stores it once.
     */
    private final Set<Runnable> listeners = new CopyOnWriteArraySet<>();
    private DmrSession session;
    private DmrAudio audio;
    /**
     * Open history rows for the call being heard and the transmission in progress, or null when
     * there is none; rxStart and txStart hold their elapsedRealtime start times for the duration.
     */
    private JSONObject rx, tx;
    private long rxStart, txStart;
    private DmrReport report;
    /**
     * Revision of the report last written to disk; persistReport skips the write while the
     * report's revision still equals it.
     */
    private long savedReportRevision;
    /**
     * Volatile because the directory thread reads it through the cancel check passed to the fetch.
     */
    private volatile boolean closed;
    /**
     * Incremented by every connect and disconnect; callbacks capture the value current at connect
     * and ignore themselves once it has moved on, so a late event from an old session cannot
     * change the new one.
     */
    private long generation;
    private final ExecutorService directory = Executors.newSingleThreadExecutor();
    /**
     * Cached identities keyed by DMR id, each carrying callsign, name and an updated timestamp;
     * pending holds ids whose fetch is in flight.
     */
    private final HashMap<Integer, JSONObject> identities = new HashMap<>();
    private final HashSet<Integer> pending = new HashSet<>();
    /**
     * Capped at 2,000 rows by newRow, oldest first out.
     */
    public final ArrayList<JSONObject> history = new ArrayList<>();
    /**
     * Newest notice first, capped at 100 entries by notice().
     */
    public final ArrayDeque<String> notices = new ArrayDeque<>();
    public boolean active, ready, transmitting, privateMode;
    public String state = "DMR bağlantısı kapalı";
    public DmrProtocol.Config config;
    public int target;
    /**
     * historyRevision rises on every saveHistory call, even when the write fails;
     * audioInterruption counts audio interruptions.
     */
    public long historyRevision, audioInterruption;
    public int packetCount;
    public int decodedFrames;

    @Override
    public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel("dmr", "DMR ses bağlantısı", NotificationManager.IMPORTANCE_LOW));
        // Each load below ignores its own IOException, which leaves an empty history, an empty
        // cache or a fresh report rather than failing creation.
        try {
            history.addAll(DmrHistory.read(readFile("dmr_calls.json", 4_000_000)));
        } catch (IOException ignored) {
        }
        try {
            identities.putAll(DmrIdentities.readCache(readFile("dmr_directory.json", 2_000_000), System.currentTimeMillis()));
        } catch (IOException ignored) {
        }
        String version = "unknown";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        // A default report is built first, so report is never null after onCreate even when the
        // saved report is missing or larger than 32 KiB.
        report = new DmrReport(version);
        try {
            report = DmrReport.read(readFile("dmr_connection_report.json", 32 * 1024), version);
        } catch (IOException ignored) {
        }
        // Treating the loaded report as already saved avoids rewriting an unchanged file.
        savedReportRevision = report.revision();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or the STOP action sent from the notification button, tears the
        // connection down; a start request with no session stops the service at once.
        if (intent == null || "STOP".equals(intent.getAction())) {
            disconnect();
        } else if (session == null) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    public void observe(Runnable runnable) {
        listeners.add(runnable);
    }

    public void removeObserver(Runnable runnable) {
        listeners.remove(runnable);
    }

    /**
     * Listeners run synchronously on the calling thread, in set iteration order.
     */
    private void changed() {
        for (Runnable listener : listeners)
            listener.run();
    }

    private Notification notification() {
        // The two request codes differ, so the open and stop PendingIntents do not replace each
        // other.
        PendingIntent open = PendingIntent.getActivity(this, 10,
            new Intent(this, DmrActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 11,
            new Intent(this, DmrService.class).setAction("STOP"), PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "dmr")
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("ObroNex DMR · " + (transmitting ? "PTT" : "Dinleme"))
            .setContentText(state)
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(new Notification.Action.Builder(null, "Bağlantıyı kes", stop).build())
            .build();
    }

    private void foreground(boolean mic) {
        // A post-stop PTT request must not resurrect a tearing-down service.
        if (!active)
            return;
        // On API 30 and later the microphone type is added only when mic is true; API 29 gets
        // media playback only, and older versions use the untyped call. The same notification id
        // is used each time, so repeated calls update one notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            startForeground(74, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                | (mic ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0));
        else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
            startForeground(74, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else
            startForeground(74, notification());
    }

    /**
     * Sequence: tear down any old connection, reset counters, take a new generation token, record
     * the start in the report, then build audio, codec and session and enter the foreground.
     */
    public void connect(DmrProtocol.Config value, int inputDevice, int outputDevice) {
        // Replace any earlier connection before starting a new one.
        disconnect();
        decodedFrames = packetCount = 0;
        config = value;
        target = value.target();
        privateMode = value.privateCall();
        state = "DMR hazırlanıyor…";
        active = true;
        final long token = ++generation;
        // The report is started and saved before setup, so a setup failure below is still
        // recorded.
        report.begin(value);
        persistReport();
        try {
            // A failure during setup must not leave a session or foreground
            // service behind.
            audio = new DmrAudio(this, inputDevice, outputDevice, () -> audioInterrupted(token), () -> main.post(() -> {
                if (token == generation)
                    changed();
            }));
            final NativeCodec codec;
            // Catching Throwable also covers Errors from loading the native library; the audio
            // just opened is closed and the failure is rethrown as an IllegalStateException so the
            // outer handler records it.
            try {
                codec = new NativeCodec();
            } catch (Throwable failure) {
                audio.close();
                throw new IllegalStateException("Android ses motoru yüklenemedi.", failure);
            }
            DmrSession.Listener listener = new DmrSession.Listener() {
                public void state(String value, boolean ready) {
                    main.post(() -> {
                        if (token != generation)
                            return;
                        // The closed-state text from the session is handled as a remote
                        // disconnect: fields are cleared, open rows finished and the service
                        // stopped, without incrementing generation.
                        boolean disconnected = value.equals("DMR bağlantısı kapalı");
                        state = value;
                        if (disconnected) {
                            active = transmitting = false;
                            DmrService.this.ready = false;
                            session = null;
                            audio = null;
                            finishRows();
                            stopForeground(STOP_FOREGROUND_REMOVE);
                            stopSelf();
                        } else {
                            DmrService.this.ready = ready;
                            notice(value);
                            // Once ready, the report stores the target the session is actually
                            // using.
                            if (ready && session != null)
                                report.target(session.currentTarget(), session.currentPrivate());
                            // Refreshes the notification with the new state text, keeping the
                            // microphone type only while transmitting.
                            if (active)
                                foreground(transmitting);
                        }
                        persistReport();
                        changed();
                    });
                }

                public void call(DmrProtocol.Call call) {
                    main.post(() -> {
                        if (token != generation)
                            return;
                        // A call first heard without a source is completed in
                        // place once its identity arrives, instead of opening a
                        // second history row.
                        if (rx != null && !call.unknown() && rx.optInt("dmr_id") == 0) {
                            put(rx, "dmr_id", call.source());
                            put(rx, "target", call.target());
                            put(rx, "private", call.privateCall());
                        } else {
                            finishRx();
                            rx = newRow("RX", call.source(), call.target(),
                                call.unknown() ? null : call.privateCall());
                            rxStart = SystemClock.elapsedRealtime();
                        }
                        // Only positive sources are looked up; the looked-up name is copied into
                        // matching rows later.
                        if (call.source() > 0)
                            lookup(call.source());
                        changed();
                    });
                }

                public void callEnd() {
                    main.post(() -> {
                        if (token == generation) {
                            finishRx();
                            changed();
                        }
                    });
                }

                // Keying closes any RX row and opens a TX row for the operator id and current
                // target. Unkeying closes the TX row and drops the microphone foreground type.
                public void tx(boolean active) {
                    main.post(() -> {
                        if (token != generation)
                            return;
                        transmitting = active;
                        if (active) {
                            finishRx();
                            tx = newRow("TX", config.operator(), target,
                                privateMode);
                            txStart = SystemClock.elapsedRealtime();
                        } else {
                            finishTx();
                            if (DmrService.this.active)
                                foreground(false);
                        }
                        persistReport();
                        changed();
                    });
                }

                public void notice(String value) {
                    main.post(() -> {
                        if (token == generation) {
                            DmrService.this.notice(value);
                            changed();
                        }
                    });
                }

                // The counters are replaced, not added, since the session reports running totals.
                public void stats(int packets, int decodedFrames) {
                    main.post(() -> {
                        if (token == generation) {
                            packetCount = packets;
                            DmrService.this.decodedFrames = decodedFrames;
                            changed();
                        }
                    });
                }

                public void stage(DmrSession.Stage value) {
                    main.post(() -> {
                        if (token == generation) {
                            report.stage(value);
                            persistReport();
                        }
                    });
                }

                public void failure(DmrSession.Failure value) {
                    main.post(() -> {
                        if (token == generation) {
                            report.failure(value);
                            persistReport();
                        }
                    });
                }

                public void receiveStats(DmrSession.ReceiveStats value) {
                    main.post(() -> {
                        if (token == generation) {
                            report.receive(value);
                            persistReport();
                        }
                    });
                }
            };
            // The homebrew flag selects the session class; both get the same codec, audio and
            // listener.
            session = value.homebrew()
                ? new HomebrewSession(value, codec, audio, listener)
                : new DmrSession(value, codec, audio, listener);
            // startForegroundService keeps the service alive after clients unbind, and Android
            // then requires startForeground soon after, which foreground(false) does next.
            startForegroundService(new Intent(this, DmrService.class).setAction("START"));
            foreground(false);
            session.start();
            changed();
        } catch (RuntimeException failure) {
            report.failure(DmrSession.Failure.INTERNAL_ERROR);
            report.stage(DmrSession.Stage.FAILED);
            active = false;
            disconnect();
            throw failure;
        }
    }

    public void ptt(boolean down) {
        // Releasing with no session is a no-op; pressing requires a session, a ready state and
        // audio focus, each failure reported by exception.
        if (session == null) {
            if (down)
                throw new IllegalStateException("Önce DMR bağlantısı kurun.");
            return;
        }
        if (down) {
            if (!ready)
                throw new IllegalStateException("DMR bağlantısı hazır değil.");
            if (audio == null || !audio.ensureFocus())
                throw new IllegalStateException(getString(R.string.audio_unavailable));
            // The microphone foreground type is only requested while PTT is held.
            foreground(true);
        }
        // The session may refuse the key-up; its answer decides whether the press succeeded.
        boolean accepted = session.ptt(down);
        // A release always drops back to the playback-only foreground type.
        if (!down)
            foreground(false);
        // A refused press also gives up the microphone type before the error reaches the caller.
        if (down && !accepted) {
            foreground(false);
            throw new IllegalStateException("PTT açılamadı.");
        }
        persistReport();
    }

    /**
     * Ends any current transmission with ptt(false) before retargeting, so the open TX row keeps
     * the old target.
     */
    public void changeTarget(int value, boolean privateCall) {
        if (session == null || !ready)
            throw new IllegalStateException("Önce DMR bağlantısını açın.");
        // Keep every later TX row attached to the target that was actually keyed.
        ptt(false);
        session.target(value, privateCall);
        target = value;
        privateMode = privateCall;
        changed();
    }

    /**
     * The audio layer may call this off the main thread; it then re-posts itself so the fields
     * below change only on the main thread.
     */
    private void audioInterrupted(long token) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> audioInterrupted(token));
            return;
        }
        if (token != generation)
            return;
        // Releases PTT, closes the TX row and drops the microphone type, then records a notice and
        // saves the report.
        if (session != null)
            session.ptt(false);
        audioInterruption++;
        transmitting = false;
        finishTx();
        foreground(false);
        notice(getString(R.string.audio_interrupted));
        persistReport();
        changed();
    }

    public boolean audioAvailable() {
        return audio != null && audio.hasFocus();
    }

    public void resumeAudio() {
        if (!active || audio == null)
            throw new IllegalStateException("Önce DMR bağlantısını açın.");
        if (!audio.ensureFocus())
            throw new IllegalStateException(getString(R.string.audio_unavailable));
        persistReport();
        changed();
    }

    public int level() {
        return audio == null ? 0 : audio.level;
    }

    public boolean pttRequested() {
        return session != null && session.isPttHeld();
    }

    public boolean microphoneOpen() {
        return audio != null && audio.isCapturing();
    }

    /**
     * Text for the live call banner, taken from the TX row while transmitting and otherwise the RX
     * row. Example: a TX row with empty callsign and name, dmr_id 0 and target 91, not private,
     * gives the direction label, the waiting-for-identity placeholder, then a new line with "TG
     * 91".
     */
    public String liveCall() {
        JSONObject row = transmitting ? tx : rx;
        if (row == null)
            return "";
        String caller = (row.optString("callsign") + " " + row.optString("name")).trim();
        if (caller.isEmpty())
            caller = row.optInt("dmr_id") > 0 ? String.valueOf(row.optInt("dmr_id")) : "Kimlik bilgisi bekleniyor";
        return (transmitting ? "GÖNDERİM" : "DİNLEME") + " · " + caller
            + (row.optInt("target") > 0 ? "\n" + (row.optBoolean("private") ? "Özel " : "TG ")
            + row.optInt("target") : "");
    }

    /**
     * Incrementing generation first makes any callbacks already posted by the old session ignore
     * themselves. Works with no session; connect, STOP and onDestroy all call it.
     */
    public void disconnect() {
        generation++;
        if (session != null) {
            // Capture the final receive counters before the session closes.
            if (report != null)
                report.receive(session.receiveStats());
            session.close();
            session = null;
        }
        if (audio != null)
            audio.routeLost();
        transmitting = active = ready = false;
        audio = null;
        finishRows();
        state = "DMR bağlantısı kapalı";
        config = null;
        if (report != null) {
            report.stage(DmrSession.Stage.DISCONNECTED);
            persistReport();
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        changed();
    }

    /** Refreshes the live receive counters and returns the report text. */
    public String connectionReport() {
        if (session != null)
            report.receive(session.receiveStats());
        persistReport();
        return report.text();
    }

    /**
     * Always updates the audio flags in the report, but writes only when the report has a session
     * and its revision changed. The saved revision advances only after a successful write, so a
     * failed write is retried on the next call.
     */
    private void persistReport() {
        if (report == null)
            return;
        report.audio(audioAvailable(), microphoneOpen());
        if (!report.hasSession() || savedReportRevision == report.revision())
            return;
        // Diagnostics are best-effort. A storage fault must not disconnect an
        // active call or prevent the user from generating the current report.
        if (saveFile("dmr_connection_report.json", report.text()))
            savedReportRevision = report.revision();
    }

    private void notice(String value) {
        notices.addFirst(value);
        while (notices.size() > 100)
            notices.removeLast();
    }

    /**
     * Builds and stores a history row; a null isPrivate becomes JSON null for calls whose type is
     * unknown. Callsign and name come from the identity cache at creation time and are empty when
     * the station is not cached. The whole history is saved on each new row.
     */
    private JSONObject newRow(String direction, int station, int target, Object isPrivate) {
        JSONObject row = new JSONObject();
        put(row, "id", UUID.randomUUID().toString());
        put(row, "started_at", OffsetDateTime.now(ZoneOffset.ofHours(3)).toString());
        put(row, "direction", direction);
        put(row, "dmr_id", station);
        put(row, "target", target);
        put(row, "private", isPrivate == null ? JSONObject.NULL : isPrivate);
        put(row, "completed", false);
        put(row, "seconds", JSONObject.NULL);
        JSONObject identity = identities.get(station);
        put(row, "callsign", identity == null ? "" : identity.optString("callsign"));
        put(row, "name", identity == null ? "" : identity.optString("name"));
        history.add(row);
        while (history.size() > 2_000)
            history.remove(0);
        saveHistory();
        return row;
    }

    /**
     * No-op when no RX row is open, so calling it twice is harmless; seconds is derived from
     * elapsedRealtime, which does not jump when the wall clock changes.
     */
    private void finishRx() {
        if (rx != null) {
            put(rx, "seconds", DmrHistory.elapsed(SystemClock.elapsedRealtime() - rxStart));
            put(rx, "completed", true);
            rx = null;
            saveHistory();
        }
    }

    private void finishTx() {
        if (tx != null) {
            put(tx, "seconds", DmrHistory.elapsed(SystemClock.elapsedRealtime() - txStart));
            put(tx, "completed", true);
            tx = null;
            saveHistory();
        }
    }

    private void finishRows() {
        finishRx();
        finishTx();
    }

    /**
     * A JSONException from put is swallowed, leaving the field as it was.
     */
    private static void put(JSONObject row, String name, Object value) {
        try {
            row.put(name, value);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Rewrites the whole history snapshot on every change.
     */
    private void saveHistory() {
        historyRevision++;
        saveFile("dmr_calls.json", DmrHistory.snapshot(history).toString());
    }

    /**
     * Reads in 8 KiB chunks and fails once the total exceeds maximum. Example: with a 32 KiB
     * limit, a 40 KiB file passes after four chunks at exactly 32,768 bytes and throws on the
     * fifth. A missing file also ends in an IOException from openRead.
     */
    private byte[] readFile(String name, int maximum) throws IOException {
        try (FileInputStream input = new AtomicFile(new File(getFilesDir(), name)).openRead()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = input.read(chunk)) != -1) {
                out.write(chunk, 0, read);
                if (out.size() > maximum)
                    throw new IOException();
            }
            return out.toByteArray();
        }
    }

    /**
     * AtomicFile writes to a new file and swaps it in on finishWrite; on an IOException failWrite
     * discards the partial write, keeping the previous file, and false is returned.
     */
    private boolean saveFile(String name, String value) {
        AtomicFile file = new AtomicFile(new File(getFilesDir(), name));
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            out.write(value.getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
            return true;
        } catch (IOException e) {
            if (out != null)
                file.failWrite(out);
            return false;
        }
    }

    /**
     * Skips the fetch when closed, when the id is outside 1 to 0xFFFFFF, when 256 fetches are
     * already pending, when the cached entry is still fresh, or when this id is already pending.
     * Fetches run one at a time on the single-thread executor and can check closed to stop early.
     */
    public void lookup(int station) {
        if (closed || station < 1 || station > 0xFF_FFFF || pending.size() >= 256)
            return;
        JSONObject cached = identities.get(station);
        if (DmrIdentities.fresh(cached, System.currentTimeMillis()))
            return;
        if (!pending.add(station))
            return;
        directory.execute(() -> {
            DmrIdentities.Identity fresh = DmrIdentities.fetch(station, () -> closed);
            main.post(() -> {
                if (closed)
                    return;
                // The id leaves pending before the merge, so a merge failure still allows a later
                // retry.
                pending.remove(station);
                JSONObject identity;
                try {
                    identity = DmrIdentities.merge(fresh, identities.get(station)).json();
                } catch (JSONException e) {
                    return;
                }
                put(identity, "updated", System.currentTimeMillis());
                identities.put(station, identity);
                // Evict the least recently updated entries.
                while (identities.size() > 10_000) {
                    int oldest = identities.keySet().stream()
                        .min(Comparator.comparingLong(id -> identities.get(id).optLong("updated")))
                        .orElse(station);
                    identities.remove(oldest);
                }
                // Backfills the new identity into every history row for this station, with only
                // non-empty values overwriting.
                for (JSONObject row : history) {
                    if (row.optInt("dmr_id") == station) {
                        if (!identity.optString("callsign").isEmpty())
                            put(row, "callsign", identity.optString("callsign"));
                        if (!identity.optString("name").isEmpty())
                            put(row, "name", identity.optString("name"));
                    }
                }
                // History and the identity cache are both saved before observers are told.
                saveHistory();
                saveFile("dmr_directory.json", DmrIdentities.cacheSnapshot(identities).toString());
                changed();
            });
        });
    }

    @Override
    public void onDestroy() {
        // Mark closed first so directory lookups still in flight are discarded.
        closed = true;
        // disconnect runs after closed is set, and shutdownNow then interrupts a fetch that is
        // still running.
        disconnect();
        directory.shutdownNow();
        pending.clear();
        listeners.clear();
        super.onDestroy();
    }
}
