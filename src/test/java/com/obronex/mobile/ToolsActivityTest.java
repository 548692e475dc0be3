/*
 * Robolectric tests drive ToolsActivity through its real views: fields are found by the label
 * shown above them, buttons are found by caption, and the main looper is pumped while each test
 * polls for a result. Tests that need APRS connect Host.aprs to a local APRS-IS server on port
 * 14580 and open a second raw socket client logged in as PEER, which reads the lines the app
 * transmits. Export tests answer the ACTION_CREATE_DOCUMENT picker with a temp file and read back
 * what the activity wrote. Host.setUp runs before each test, and teardown disconnects the service
 * and closes the socket.
 */
package com.obronex.mobile;

import static com.obronex.mobile.BuildTest.text;
import static com.obronex.mobile.BuildTest.views;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ToolsActivityTest {
    /**
     * CALL carries the SSID -9, which passcode() strips, so both calls are hashed as bare base
     * calls.
     */
    static final String CALL = "TA7TLS-9", PEER = "TA6TLS";
    /**
     * Only connected() opens the socket. pending keeps text already read but not yet split into
     * lines across expect() calls, so a second line that arrived in the same read is not lost.
     */
    private Socket socket; private final StringBuilder pending = new StringBuilder();

    @Before public void setUp() { Host.setUp(); }
    /**
     * socket stays null in tests that never call connected(), hence the guard.
     */
    @After public void tearDown() throws Exception { Host.aprs.disconnect(); if (socket != null) socket.close(); }

    // -- driving helpers (also used by BrandMeisterActivityTest)
    static void until(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 100 ms of real time, which lets background threads run, then advances
        // the looper by 200 ms so posted UI work runs. At most 150 rounds gives about 15 s of wall
        // time before the final assert fails.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); }
        assertTrue("timed out", done.getAsBoolean());
    }
    static EditText field(Activity a, String title) {
        boolean seen = false;
        // Walks views in the order views() yields them and returns the first EditText after the
        // TextView whose text equals title. The EditText test comes first because an EditText is
        // also a TextView.
        for (View v : views(a.getWindow().getDecorView())) { if (v instanceof EditText e && seen) return e; if (v instanceof TextView t && t.getText().toString().equals(title)) seen = true; }
        throw new AssertionError("no field " + title);
    }
    static void set(Activity a, String title, String value) { field(a, title).setText(value); }
    static void click(Activity a, String label) {
        // Idling after the click runs whatever the handler posted, so callers can check the UI
        // right away. The failure message lists all visible text.
        for (View v : views(a.getWindow().getDecorView())) if (v instanceof Button b && b.getText().toString().equals(label)) { b.performClick(); shadowOf(Looper.getMainLooper()).idle(); return; }
        throw new AssertionError("no button " + label + " in " + text(a.getWindow().getDecorView()));
    }
    static String status(UiActivity a) { return a.status.getText().toString(); }
    /**
     * Gives "" when no dialog was ever shown or the latest one is dismissed.
     */
    static String dialog() { AlertDialog d = ShadowAlertDialog.getLatestAlertDialog(); return d == null || !d.isShowing() ? "" : text(d.getWindow().getDecorView()); }
    /** Answers the document picker with a file, waits for the copy and returns what was written. */
    static String save(UiActivity a, String name) throws Exception {
        // This consumes the pending request, so each export click must be followed by exactly one
        // save().
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
        assertEquals(name, pick.intent.getStringExtra(Intent.EXTRA_TITLE));
        File out = File.createTempFile("export", ".tmp"); out.deleteOnExit();
        // Delivers RESULT_OK with a file: Uri, so the activity writes into the temp file.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        // The wait accepts both the success and failure statuses, so a failed copy shows up as a
        // status mismatch rather than a timeout.
        until(() -> status(a).matches("Dosya kayded(ildi|ilemedi)\\.")); assertEquals("Dosya kaydedildi.", status(a));
        return new String(Files.readAllBytes(out.toPath()), UTF_8);
    }
    /**
     * Even-indexed characters are XORed into the high byte and odd ones into the low byte, then 15
     * bits are kept. For "TA7TLS": 0x73e2 ^ 0x5400 = 0x27e2, ^0x41 = 0x27a3, ^0x3700 = 0x10a3,
     * ^0x54 = 0x10f7, ^0x4c00 = 0x5cf7, ^0x53 = 0x5ca4, which is 23716.
     */
    static int passcode(String call) { int h = 0x73e2; String base = call.split("-")[0]; for (int i = 0; i < base.length(); i++) h ^= base.charAt(i) << (i % 2 == 0 ? 8 : 0); return h & 0x7fff; }

    /**
     * "Beacon: kapalı" appears in the body once the activity has rendered its state, so tests
     * start from a drawn screen.
     */
    private ToolsActivity tools() throws Exception { ToolsActivity a = Robolectric.buildActivity(ToolsActivity.class).setup().get(); until(() -> text(a.body).contains("Beacon: kapalı")); return a; }
    /** AprsService logged in as CALL, and a second APRS-IS client logged in as PEER. */
    private ToolsActivity connected() throws Exception {
        Host.servers();
        Host.aprs.connect("127.0.0.1", 14580, CALL, String.valueOf(passcode(CALL)), "");
        // The 100 ms read timeout returns control to expect() so it can keep idling the main
        // looper.
        socket = new Socket("127.0.0.1", 14580); socket.setSoTimeout(100);
        // The server's logresp line confirms that PEER is verified before the app's side is
        // awaited.
        send("user " + PEER + " pass " + passcode(PEER) + " vers test 1"); expect("# logresp " + PEER + " verified");
        // Beacon and message actions need a verified link, as settingsSaveChecksTheBeaconRange
        // shows.
        until(() -> Host.aprs.verified);
        return tools();
    }
    /**
     * APRS-IS lines end in CRLF.
     */
    private void send(String line) throws Exception { socket.getOutputStream().write((line + "\r\n").getBytes(UTF_8)); }
    /** Reads the second client's lines until one holds part, idling the main looper meanwhile. */
    private String expect(String part) throws Exception {
        byte[] buffer = new byte[8192];
        // A real-time deadline of 15 s, independent of looper time.
        for (long end = System.nanoTime() + 15_000_000_000L; System.nanoTime() < end; ) {
            // Complete lines are checked first. Lines that don't match are dropped, and trim()
            // removes the trailing \r.
            for (int nl; (nl = pending.indexOf("\n")) >= 0; ) { String line = pending.substring(0, nl).trim(); pending.delete(0, nl + 1); if (line.contains(part)) return line; }
            // End of stream (n < 0) ends the loop and leads to the AssertionError. A read timeout
            // just means nothing arrived yet.
            try { int n = socket.getInputStream().read(buffer); if (n < 0) break; pending.append(new String(buffer, 0, n, UTF_8)); } catch (SocketTimeoutException quiet) {}
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        throw new AssertionError("second client never saw " + part);
    }

    @Test public void settingsSaveChecksTheBeaconRange() throws Exception {
        ToolsActivity a = tools();
        set(a, "Beacon aralığı (saniye)", "5"); click(a, "Araç ayarlarını kaydet");
        // An interval of 5 is below the range, so nothing is stored.
        assertEquals("Beacon 10–86400 saniye olmalı.", status(a)); assertFalse(a.prefs.contains("beaconInterval"));
        set(a, "Beacon aralığı (saniye)", "90"); set(a, "APRS sembolü (tek ASCII karakter)", "ab"); click(a, "Araç ayarlarını kaydet");
        assertEquals("APRS sembolü tek bir ASCII karakteri olmalı.", status(a)); assertFalse(a.prefs.contains("beaconInterval"));
        set(a, "APRS sembolü (tek ASCII karakter)", "-"); set(a, "Otomatik yanıt · {mycall} / {sender}", "QSL {sender}, 73 de {mycall}");
        // Clicking "Otomatik yanıt" toggles auto-reply on, which the saved autoReply flag later
        // confirms.
        click(a, "Otomatik yanıt"); click(a, "Araç ayarlarını kaydet");
        assertEquals("Araç ayarları kaydedildi.", status(a));
        assertEquals(90, a.prefs.getInt("beaconInterval", 0)); assertEquals("-", a.prefs.getString("symbol", ""));
        assertEquals("QSL {sender}, 73 de {mycall}", a.prefs.getString("reply", "")); assertTrue(a.prefs.getBoolean("autoReply", false));
        // Starting the beacon is refused while no verified APRS connection exists.
        click(a, "Beacon başlat / durdur"); // no APRS connection yet
        assertEquals("Önce doğrulanmış APRS bağlantısı kurun.", status(a));
    }

    @Test public void beaconThursdayAndSosReachASecondClient() throws Exception {
        ToolsActivity a = connected(); a.prefs.edit().putFloat("lat", 39.9208f).putFloat("lon", 32.8541f).apply();
        click(a, "Beacon başlat / durdur");
        // 39.9208° is 39° 55.248', shown as 3955.25N, and 32.8541° is 32° 51.246', shown as
        // 03251.25E. The server inserts qAC and its own name into the path.
        assertTrue(expect(":=3955.25N/03251.25E>ObroNex Android").startsWith(CALL + ">APRS,TCPIP*,qAC,OBRONEX-STUB:"));
        click(a, "APRS Thursday başlat / durdur");
        // The addressee is padded to 9 characters, and "{" starts the message number.
        expect(CALL + ">APRS,TCPIP*,qAC,OBRONEX-STUB::ANSRVR   :CQ HOTG TURKIYE 73!{");
        // SOS asks for confirmation first, and the positive button confirms it.
        click(a, "SOS modu"); ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        expect(CALL + ">APRS,TCPIP*,qAC,OBRONEX-STUB::ALL      :S.O.S DEPREM/ACIL DURUM! LUTFEN YARDIM EDIN!{");
        until(() -> text(a.body).contains("Beacon: açık · APRS Perşembe: açık · SOS: AÇIK (SOS)"));
        // Advancing the looper by 30 s lets a scheduled beacon go out, and its comment now carries
        // the SOS text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // next beacon carries the SOS text
        assertTrue(expect(">S.O.S - ACIL DURUM / LUTFEN YARDIM EDIN!").startsWith(CALL + ">"));
        // Pressing each toggle again switches it off.
        for (String b : new String[]{"Beacon başlat / durdur", "APRS Thursday başlat / durdur", "SOS modu"}) click(a, b);
        until(() -> text(a.body).contains("Beacon: kapalı · APRS Perşembe: kapalı · SOS: kapalı"));
    }

    @Test public void eventPresetAppliesAndRestores() throws Exception {
        // An existing comment is seeded so the restore step has something to bring back.
        ToolsActivity a = tools(); a.prefs.edit().putString("comment", "Eski yorum").apply();
        click(a, "Etkinlik / çevrim mesajı");
        set(a, "Hedef / istasyon", "-TA1"); set(a, "Etkinlik mesajı", "Çevrim 21:00'de");
        // A leading "-" makes the target invalid, and the preview shows the error.
        assertTrue(text(a.body).contains("Etkinlik hedefi için geçerli bir çağrı işareti girin."));
        set(a, "Hedef / istasyon", "ta1obx");
        // Lower-case input is upper-cased, and "Ç" becomes "C" in what is sent. "TA1OBX! " (8)
        // plus "Cevrim 21:00'de" (15) gives the 23 characters shown.
        assertTrue(text(a.body).contains("Yorum: Cevrim 21:00'de\nYanıt (23 karakter): TA1OBX! Cevrim 21:00'de"));
        click(a, "Uygula ve sohbeti aç");
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Mesajlar|TA1OBX|TA1OBX", chat.getStringExtra("page") + "|" + chat.getStringExtra("target") + "|" + chat.getStringExtra("conversation"));
        // Applying the preset overwrites the comment and reply and turns auto-reply on.
        assertEquals("Cevrim 21:00'de|TA1OBX! Cevrim 21:00'de|true", a.prefs.getString("comment", "") + "|" + a.prefs.getString("reply", "") + "|" + a.prefs.getBoolean("autoReply", false));
        assertTrue(a.isFinishing());

        ToolsActivity b = tools(); click(b, "Etkinlik / çevrim mesajı");
        // A new activity pre-fills the last target from storage.
        assertEquals("TA1OBX", field(b, "Hedef / istasyon").getText().toString());
        click(b, "Önceki açıklama ve yanıtı geri getir");
        // The defaults passed are true, so reading false proves both flags were stored as false.
        // The reply returns to the text that applied before the preset.
        assertEquals("Eski yorum|AA: QSL, MSG RCVD. TNX! 73 de {mycall}|false|false", b.prefs.getString("comment", "") + "|" + b.prefs.getString("reply", "") + "|" + b.prefs.getBoolean("autoReply", true) + "|" + b.prefs.getBoolean("eventPresetActive", true));
        assertTrue(text(b.body).contains("APRS ARAÇLARI"));
    }

    @Test public void qrzLoginLookupAndLogout() throws Exception {
        // QrzClient.shared() is process-wide, so logging out keeps a session from another test
        // from leaking in.
        Host.servers(); QrzClient.shared().logout();
        ToolsActivity a = tools(); click(a, "QRZ çağrı işareti sorgula");
        set(a, "QRZ kullanıcı adı", "TA1OBX"); set(a, "QRZ parolası", "yanlis"); set(a, "Sorgulanacak çağrı işareti", "TA3IZM");
        click(a, "QRZ sorgula");
        until(() -> text(a.body).contains("Username/password incorrect"));
        // A rejected login leaves the session closed.
        assertTrue(text(a.body).contains("QRZ oturumu kapalı."));
        set(a, "QRZ parolası", "qrz-obronex-2026"); click(a, "QRZ sorgula");
        until(() -> text(a.body).contains("TA3IZM\nMehmet Kaya\nİzmir · Turkey\nLocator: KM38"));
        assertTrue(text(a.body).contains("QRZ oturumu açık: TA1OBX"));
        // After a successful login the password field is cleared, while the user name is stored in
        // prefs.
        assertEquals("", field(a, "QRZ parolası").getText().toString()); assertEquals("TA1OBX", a.prefs.getString("qrzUser", ""));
        set(a, "Sorgulanacak çağrı işareti", "TA9ZZZ"); click(a, "QRZ sorgula"); // open session, no password
        until(() -> text(a.body).contains("Not found: TA9ZZZ"));
        // The "lookup" extra starts a lookup on open. The SSID is dropped, and the shared session
        // is reused.
        ToolsActivity b = Robolectric.buildActivity(ToolsActivity.class, new Intent().putExtra("lookup", "TA2DMR-9")).setup().get();
        until(() -> text(b.body).contains("TA2DMR\nAyşe Demir\nAnkara · Turkey"));
        click(a, "QRZ oturumunu kapat");
        assertEquals("QRZ oturumu kapatıldı.", status(a)); assertTrue(text(a.body).contains("QRZ oturumu kapalı."));
        // Logging out also clears the last result from the screen.
        assertFalse(text(a.body).contains("Not found")); assertFalse(QrzClient.shared().authenticated());
        // The numeric reference &#351; decodes to ş.
        assertEquals("Ayşe", QrzXml.parse("<QRZDatabase><Callsign><fname>Ay&#351;e</fname></Callsign></QRZDatabase>".getBytes(UTF_8)).get("fname"));
    }

    @Test public void messagesCsvAndConnectionLogGoThroughThePicker() throws Exception {
        ToolsActivity a = connected();
        // The quotes in the text test CSV escaping, and {42 asks for an ack.
        send(PEER + ">APRS,TCPIP*::" + String.format("%-9s", CALL) + ":Merhaba \"dostum\"{42");
        expect(":ack42"); until(() -> Host.aprs.conversations().size() == 1);
        click(a, "Mesaj geçmişini CSV olarak kaydet");
        String csv = save(a, "ObroNex_APRS_Mesajlar.csv");
        // The file starts with a UTF-8 byte order mark and uses CRLF row endings.
        assertTrue(csv.startsWith("\ufeffTarih,Saat,Çağrı,Yön,Mesaj,Durum\r\n"));
        // Quotes inside a quoted field are doubled.
        assertTrue(csv, csv.endsWith(",\"TA6TLS\",\"Gelen\",\"Merhaba \"\"dostum\"\"\",\"Alındı\"\r\n"));
        click(a, "Bağlantı günlüğünü kaydet");
        String log = save(a, "ObroNex_APRS_Gunluk.txt");
        assertTrue(log, log.contains("Bağlı · doğrulandı") && log.contains("RX  " + PEER + ">APRS") && log.contains("TX  " + CALL + ">APRS,TCPIP*::TA6TLS   :ack42"));
    }

    @Test public void archiveSearchOpensTheChat() throws Exception {
        ToolsActivity a = connected();
        send(PEER + ">APRS,TCPIP*::" + String.format("%-9s", CALL) + ":Ankara'dan selam{1");
        send("TA5TLS-7>APRS,TCPIP*::" + String.format("%-9s", CALL) + ":Izmir cevrimi 21:00{2");
        // Waiting for ack2 covers the second message, and the conversation count confirms both
        // arrived.
        expect(":ack2"); until(() -> Host.aprs.conversations().size() == 2);
        click(a, "Mesajlarda ara / sohbet seç");
        assertTrue(text(a.body).contains("TA6TLS · Gelen\nAnkara'dan selam"));
        set(a, "Ara", "izmir");
        assertFalse(text(a.body).contains("TA6TLS · Gelen"));
        TextView row = (TextView) views(a.body).stream().filter(v -> v instanceof TextView t && t.getText().toString().startsWith("TA5TLS-7 · Gelen\nIzmir cevrimi 21:00")).findFirst().orElseThrow();
        row.performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), chat.getComponent().getClassName());
        // The target keeps the SSID -7.
        assertEquals("Mesajlar|TA5TLS-7", chat.getStringExtra("page") + "|" + chat.getStringExtra("target"));
        assertTrue(a.isFinishing());
    }
}
