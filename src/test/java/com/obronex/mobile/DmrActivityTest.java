/*
 * Drives DmrActivity under Robolectric against the local servers that Host.servers starts, finding
 * widgets by the label text that precedes them, typing into them and clicking buttons by their
 * caption. The session threads run on wall-clock time, while Robolectric's main looper moves only
 * when idled, so until sleeps for real and idles the looper on each round. A Peer built from
 * DmrSession and NativeCodec joins the same master as a second terminal, so calls flow in both
 * directions; toneMicrophone feeds the device microphone. Each test starts from Host.setUp, and
 * tearDown undoes the microphone source, the opened sessions and Host.dmr.
 */
package com.obronex.mobile;

import static com.obronex.mobile.BuildTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DmrActivityTest {
    /**
     * Sessions a test registers here are closed in tearDown, so a failed assertion does not leave
     * a peer logged in for the next test.
     */
    private final List<AutoCloseable> opened = new CopyOnWriteArrayList<>();

    @Before public void setUp() { Host.setUp(); }

    @After public void tearDown() throws Exception {
        // A tone source set by one test would otherwise feed every AudioRecord created in the
        // next.
        ShadowAudioRecord.clearSource();
        for (AutoCloseable item : opened) item.close();
        // Runs after the peers close, so the activity's session is the last one to leave the
        // master.
        Host.dmr.disconnect();
    }

    /** A second terminal of the master stand-in built from the app's own DmrSession and NativeCodec; it talks a 1 kHz tone. */
    static final class Peer implements DmrSession.Listener, DmrSession.Audio {
        final List<DmrProtocol.Call> calls = new CopyOnWriteArrayList<>();
        final DmrSession session;
        /**
         * Volatile because the session's callbacks write these on its own threads while the test
         * thread polls them; loudest keeps the highest RMS of any buffer passed to play, and ends
         * counts callEnd.
         */
        volatile boolean ready, talking; volatile int ends; volatile double loudest;
        Peer(int target) {
            // Same host, port and password that connect types into the activity, but with its own
            // callsign and ID, so both terminals can be logged in at once on the given target.
            session = new DmrSession(new DmrProtocol.Config("127.0.0.1", 54006, "TA2DMR", 2863002, "rewind-secret", target, false, false, 2863002, 2, 1), new NativeCodec(), this, this);
            session.start();
            // Constructing a Peer blocks until a state callback reports ready, so ptt is never
            // tried before login ends; it fails after 15 seconds.
            until("peer ready", () -> ready);
        }
        /**
         * ptt(true) must succeed at once; PTT is then held until the caller's condition holds, for
         * example the activity having decoded 30 frames, and released even though the tone thread
         * may still be sending.
         */
        void talk(BooleanSupplier done) { assertTrue(session.ptt(true)); until("peer talking", done); session.ptt(false); }
        public void state(String text, boolean ready) { this.ready = ready; }
        public void stats(int packets, int frames) {}
        public void call(DmrProtocol.Call call) { calls.add(call); }
        public void callEnd() { ends++; }
        public void tx(boolean active) {}
        public void notice(String text) {}
        public void startCapture(Consumer<short[]> sink) {
            talking = true;
            // Emits NativeCodecTest.tone(frame) and then sleeps 20 ms, so the sink gets one buffer
            // per 20 ms of real time until stopCapture or close clears talking.
            new Thread(() -> { for (int frame = 0; talking; frame++) { sink.accept(NativeCodecTest.tone(frame)); pause(20); } }).start();
        }
        public void stopCapture() { talking = false; }
        public void clear() {}
        /**
         * RMS of the buffer, kept only if louder than before: a buffer holding 200 in every sample
         * gives sqrt(200 * 200) = 200.
         */
        public void play(short[] pcm) { double sum = 0; for (short s : pcm) sum += s * (double) s; loudest = Math.max(loudest, Math.sqrt(sum / pcm.length)); }
        public void close() { talking = false; }
    }

    /** The microphone of the Robolectric device: a 1 kHz tone at real time. */
    static void toneMicrophone() {
        // Every AudioRecord read from here on is served by this source until tearDown clears it.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int sample;
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // At 8 samples per millisecond, which is 8 kHz for a tone whose period is 8
                // samples, sleeping size / 8 ms keeps the reads at real time: a 160-sample read
                // sleeps 20 ms; the floor of 1 ms covers reads shorter than 8 samples.
                pause(Math.max(1, size / 8));
                // sample is a field, so the sine continues across reads without a phase jump; the
                // amplitude is 8000 of the 32767 that a short can hold.
                for (int i = 0; i < size; i++, sample++) data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * sample / 8.0));
                return size;
            }
        });
    }

    /** Real time; Robolectric's SystemClock.sleep only moves its own clock. */
    static void pause(long millis) { try { Thread.sleep(millis); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }

    /**
     * Polls for up to 15 seconds of wall time. Only when called on the main thread does it also
     * advance the main looper by 50 ms per round, so that UI updates posted there get to run
     * before the condition is checked.
     */
    static void until(String what, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; ) {
            if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            pause(20);
        }
        fail("timed out: " + what);
    }

    /** The first view of type after the label with this exact text (UiActivity.field/select). */
    static <T extends View> T after(Activity activity, String title, Class<T> type) {
        // Single-element arrays, because the lambda cannot assign to local variables.
        View[] found = {null}; boolean[] seen = {false};
        BuildTest.views(activity.getWindow().getDecorView()).forEach(view -> {
            // Checked before seen is set, so when type is TextView the label itself is never
            // returned; the match is the first view of that type after the label in the order of
            // BuildTest.views.
            if (found[0] == null && seen[0] && type.isInstance(view)) found[0] = view;
            if (view instanceof TextView && title.contentEquals(((TextView) view).getText())) seen[0] = true;
        });
        if (found[0] == null) fail("no " + title);
        return type.cast(found[0]);
    }
    static void click(Activity activity, String label) {
        Button[] found = {null};
        // The text has to equal the caption exactly; the first such Button in traversal order
        // wins.
        BuildTest.views(activity.getWindow().getDecorView()).forEach(view -> { if (found[0] == null && view instanceof Button && label.contentEquals(((Button) view).getText())) found[0] = (Button) view; });
        if (found[0] == null) fail("no button " + label);
        found[0].performClick();
        // Idling runs any work the click posted, so callers can assert on the status right after.
        shadowOf(Looper.getMainLooper()).idle();
    }
    static void type(Activity activity, String... pairs) {
        // pairs alternates label and value, so it must have an even length, or i + 1 runs past the
        // end.
        for (int i = 0; i < pairs.length; i += 2) after(activity, pairs[i], EditText.class).setText(pairs[i + 1]);
    }
    /**
     * Assumes the activity is a UiActivity; the cast fails otherwise.
     */
    static String status(Activity activity) { return ((UiActivity) activity).status.getText().toString(); }

    static DmrActivity open() {
        // A resumed window has input focus on a device; Robolectric leaves that to the test.
        DmrActivity activity = Robolectric.buildActivity(DmrActivity.class).setup().windowFocusChanged(true).get();
        // Runs the work posted while the activity was created, before the test looks at its views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
    static void connect(DmrActivity activity, String password) {
        // Every field the connect form needs, with target 286, which the tests later expect in the
        // connected status.
        type(activity, "Sunucu", "127.0.0.1", "Port", "54006", "Çağrı işareti", "TA1OBX", "DMR ID", "2862001", "Hotspot Security şifresi", password, "Hedef (TG veya DMR ID)", "286");
        click(activity, "Bağlan");
    }
    static JSONObject row(String direction, int target) {
        // Returns the first completed row with the given direction and target, and null until a
        // call has been closed, so callers can poll it with until.
        for (JSONObject row : Host.dmr.history) if (row.optString("direction").equals(direction) && row.optInt("target") == target && row.optBoolean("completed")) return row;
        return null;
    }
    static void touch(View view, int action) {
        // Down time and event time are both now, and (2, 2) falls inside the view; the looper is
        // idled so the press or release is handled before the test moves on.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 2, 2, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The refusal must bring the session down: the test waits for both the refusal notice and
     * Host.dmr.active turning false before trying the right password.
     */
    @Test public void wrongPasswordIsRefusedRightOneConnectsAndACallIsHeardWithItsIdentity() throws Exception {
        Host.servers();
        DmrActivity activity = open();
        connect(activity, "yanlis-parola");
        until("refusal", () -> text(activity).contains("Master bağlantıyı reddetti") && !Host.dmr.active);
        assertTrue(text(activity).contains("DMR bağlantısı kapalı"));
        connect(activity, "rewind-secret");
        until("connected", () -> text(activity).contains("Bağlı · TG 286"));
        // Checking the string form of every preference shows that the password is stored under no
        // key, while the DMR ID on the next line is kept.
        assertFalse(activity.getSharedPreferences("settings", 0).getAll().toString().contains("rewind-secret"));
        assertEquals("2862001", activity.getSharedPreferences("settings", 0).getString("dmrId", ""));

        Peer peer = new Peer(286); opened.add(peer.session);
        // The peer keys up until the activity has decoded 30 frames; the RX row is written only
        // after the call ends, so the test then waits for that row to carry the peer's callsign.
        peer.talk(() -> Host.dmr.decodedFrames >= 30);
        until("RX row with identity", () -> row("RX", 286) != null && row("RX", 286).optString("callsign").equals("TA2DMR"));
        String shown = text(activity);
        assertTrue(shown, shown.contains("RX · TA2DMR Ayşe Demir\nDMR ID 2863002 · TG 286"));
        assertTrue(Host.dmr.decodedFrames >= 30);
        // The plural form is chosen by packetCount, and the text is built from the same counters
        // the activity shows, so the shown statistics must match them exactly.
        assertTrue(shown, shown.contains(activity.getResources().getQuantityString(R.plurals.dmr_receive_stats, Host.dmr.packetCount, Host.dmr.packetCount, Host.dmr.decodedFrames)));
    }

    @Test public void pttReachesTheOtherClientThenTargetReportHistoryAndDisconnect() throws Exception {
        Host.servers();
        toneMicrophone();
        DmrActivity activity = open();
        connect(activity, "rewind-secret");
        until("connected", () -> text(activity).contains("Bağlı · TG 286"));
        Peer peer = new Peer(286); opened.add(peer.session);

        HoldButton ptt = BuildTest.find(activity.getWindow().getDecorView(), HoldButton.class);
        // Counts clicks, to prove later that a press on the disabled button does not fire one.
        int[] clicks = {0}; ptt.setOnClickListener(view -> clicks[0]++);
        touch(ptt, MotionEvent.ACTION_DOWN);
        // Waits for at least 45 frames at the peer and for a nonzero microphone level; the pattern
        // [1-9][0-9]* rejects a level of 0%.
        until("bursts at the peer", () -> peer.session.receiveStats().frames() >= 45 && text(activity).matches("(?s).*Mikrofon: seviye [1-9][0-9]*%.*"));
        assertTrue(text(activity).contains(activity.getString(R.string.dmr_tx_active)));
        // The first call the peer heard must carry this terminal's ID 2862001 and target 286.
        assertEquals(new DmrProtocol.Call(2862001, 286, false, false), peer.calls.get(0));
        touch(ptt, MotionEvent.ACTION_UP);
        until("terminator at the peer", () -> peer.ends >= 1 && row("TX", 286) != null);
        // An RMS above 100 shows that the tone arrived as audio rather than silence.
        assertTrue("peer heard " + peer.loudest, peer.loudest > 100);
        assertTrue(text(activity).contains("Mikrofon kapalı"));
        // The enabled press and release earlier count as the single click; this press and release
        // while disabled must add none.
        ptt.setEnabled(false); touch(ptt, MotionEvent.ACTION_DOWN); touch(ptt, MotionEvent.ACTION_UP); ptt.setEnabled(true);
        assertEquals("a tap on the disabled button is no click", 1, clicks[0]);

        type(activity, "Yeni hedef (TG veya DMR ID)", "2861");
        click(activity, "Hedefi değiştir");
        until("new target", () -> text(activity).contains("Bağlı · TG 2861"));
        // The new target is saved in the preferences as soon as the change succeeds.
        assertEquals(2861, activity.getSharedPreferences("settings", 0).getInt("dmrTarget", 0));
        Peer other = new Peer(2861); opened.add(other.session);
        other.talk(() -> Host.dmr.decodedFrames >= 15);
        until("RX row on 2861", () -> row("RX", 2861) != null && row("RX", 2861).optString("callsign").equals("TA2DMR"));

        click(activity, "Bağlantı raporu");
        // The report is taken from the clipboard and must be JSON showing the connected stage, the
        // new target 2861 and the frames decoded from the second peer.
        String report = activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals(activity.getString(R.string.dmr_report_copied), status(activity));
        JSONObject json = new JSONObject(report);
        assertEquals("CONNECTED", json.getString("stage"));
        assertEquals(2861, json.getInt("target"));
        assertTrue(json.getJSONObject("receive").getInt("decoded_frames") >= 15);

        click(activity, "Geçmişi CSV olarak kaydet");
        // The save button opens the document picker; the title extra is the proposed file name.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("ObroNex_DMR_Gecmis.csv", picker.getStringExtra(Intent.EXTRA_TITLE));
        Uri document = Uri.parse("content://documents/dmr.csv"); ByteArrayOutputStream csv = new ByteArrayOutputStream();
        // Writes to this Uri go into csv, and receiveResult then acts as the user choosing that
        // document.
        shadowOf(activity.getContentResolver()).registerOutputStream(document, csv);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        // Writing happens off the main thread, so the test waits for the status to leave the
        // saving text before checking that it reports saved.
        until("csv written", () -> !status(activity).equals(activity.getString(R.string.document_saving)));
        assertEquals(activity.getString(R.string.document_saved), status(activity));
        String saved = csv.toString("UTF-8");
        // Every field is quoted; one outgoing row on target 286 and one incoming row from the peer
        // on 2861 must both be present.
        assertTrue(saved, saved.contains("\"Giden\",\"\",\"\",\"2862001\",\"286\",\"Grup\"") && saved.contains("\"Gelen\",\"Ayşe Demir\",\"TA2DMR\",\"2863002\",\"2861\""));

        click(activity, activity.getString(R.string.disconnect));
        until("closed", () -> text(activity).contains("DMR bağlantısı kapalı") && !Host.dmr.active);
    }

    @Test public void masterListFallsBackToTheAssetAndRefreshCachesThePistarList() throws Exception {
        DmrActivity activity = open();
        Spinner master = after(activity, "Master", Spinner.class);
        // With no servers started, the master list comes from the bundled asset and holds two
        // entries, the first of which fills the server and port fields.
        assertEquals(2, master.getCount());
        assertEquals("2061.master.brandmeister.network", after(activity, "Sunucu", EditText.class).getText().toString());
        assertEquals("54006", after(activity, "Port", EditText.class).getText().toString());
        // Choosing the second protocol must switch the port to 62031 and show the homebrew hint.
        after(activity, "Protokol", Spinner.class).setSelection(1);
        until("homebrew port", () -> after(activity, "Port", EditText.class).getText().toString().equals("62031"));
        assertTrue(text(activity).contains(activity.getString(R.string.dmr_homebrew_hint)));

        Host.servers();
        // With the servers up, a refresh loads three entries and writes them to the cache that
        // DmrMasters.load reads back, while the server field keeps its earlier value.
        click(activity, "Master listesini yenile");
        until("refreshed", () -> status(activity).startsWith("Master listesi yenilendi"));
        assertEquals(3, master.getCount());
        DmrMasters.Catalog cached = DmrMasters.load(activity);
        assertTrue(cached.cached());
        assertEquals("BM 0001 ObroNex Local", cached.rows().get(2).name());
        assertEquals("2061.master.brandmeister.network", after(activity, "Sunucu", EditText.class).getText().toString());
    }

    @Test public void audioDevicesAreSavedAndTheLocalTestReachesReadyWithALevel() {
        AudioDeviceInfo usb = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_HEADSET).build();
        // The builder sets only the type, so the role and port id are set by reflection; id 5 is
        // what the activity should save for this input.
        Object port = ReflectionHelpers.getField(usb, "mPort");
        ReflectionHelpers.setField(port, "mRole", AudioPort.ROLE_SOURCE);
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", 5);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager.class)).setInputDevices(List.of(usb));
        toneMicrophone();
        DmrActivity activity = open();
        // Entry 1 of the microphone list is taken to be the USB input; saving must store its id 5
        // as dmrInput.
        after(activity, "Mikrofon", Spinner.class).setSelection(1);
        click(activity, "Ses aygıtlarını kaydet");
        assertEquals(activity.getString(R.string.audio_devices_saved), status(activity));
        assertEquals(5, activity.getSharedPreferences("settings", 0).getInt("dmrInput", 0));

        click(activity, "Yerel ses testini başlat");
        // The status reads as preparing right after the click, and only later reaches ready with a
        // nonzero level that is marked as the local test.
        assertEquals(activity.getString(R.string.local_audio_preparing), status(activity));
        until("ready with level", () -> status(activity).equals(activity.getString(R.string.local_audio_ready))
            && text(activity).matches("(?s).*Mikrofon: seviye [1-9][0-9]*% · yerel test.*"));
        click(activity, "Yerel ses testini durdur");
        assertEquals(activity.getString(R.string.local_audio_stopped), status(activity));
        assertTrue(text(activity).contains("Mikrofon kapalı"));
    }

    @Test public void refusedMicrophoneAndInvalidSettingsOnlyShowAMessage() {
        // Denied before opening, so pressing connect has to ask for RECORD_AUDIO.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        DmrActivity activity = open();
        connect(activity, "rewind-secret");
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A denial reported back to the activity must leave only the message, with no session
        // started.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
            new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.dmr_permission_after), status(activity));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // An ID of 0 must be rejected before any connection, and the ID must not be saved either.
        type(activity, "DMR ID", "0");
        click(activity, "Bağlan");
        assertEquals("Çağrı işareti, DMR ID veya hedef geçersiz.", status(activity));
        assertFalse(Host.dmr.active);
        assertFalse(activity.getSharedPreferences("settings", 0).contains("dmrId"));
    }
}
