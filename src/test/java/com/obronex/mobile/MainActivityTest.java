/*
 * Exercises MainActivity end to end under Robolectric against the local APRS-IS and HTTP stub
 * servers that Host.servers starts: connecting, settings checks, messages with acks, the QRZ
 * panel, the guide's saved state, the map WebView's request handling, positions and the tool
 * links. Tests drive the screen by visible text: tabs by content description, buttons by label,
 * and fields by the title above them. until polls a condition while advancing the main looper,
 * because socket replies arrive on other threads. Peer acts as a second logged-in station, so a
 * test can read what the app sends and answer it. One test instead renders map.html in headless
 * Chromium.
 */
package com.obronex.mobile;

import static com.obronex.mobile.BuildTest.find;
import static com.obronex.mobile.BuildTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String MAP = "https://appassets.androidplatform.net/assets/map.html";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void setUp() { Host.setUp(); }

    @Test public void connectsVerifiedRemembersPasscodeAndDisconnects() throws Exception {
        // The stored call keeps its SSID, but the passcode shown on the next screen is computed
        // from "TA7MA", because passcode splits off everything from the first '-'.
        MainActivity a = connected("TA7MA-7");
        assertEquals("TA7MA-7", app.getSharedPreferences("settings", 0).getString("call", ""));
        // A new screen gets the passcode back from AprsLogin; forget empties it.
        MainActivity b = start(new Intent());
        tab(b, "Ayarlar");
        assertEquals(String.valueOf(passcode("TA7MA")), edit(b, "Passcode").getText().toString());
        click(b, "Kaydedilmiş girişi unut");
        assertEquals("", edit(b, "Passcode").getText().toString());
        click(a, app.getString(R.string.disconnect));
        // Disconnect is clicked on the first screen, and the wait ends only when the service is
        // inactive and the Bağlan button is shown again.
        until(a, () -> !Host.aprs.active && text(a).contains("Bağlantı kapalı") && text(a).contains("\nBağlan\n"));
    }

    @Test public void badSettingsLeaveDisconnectedWithProtocolMessage() {
        MainActivity a = start(new Intent());
        tab(a, "Ayarlar");
        // "TA7-MZ" fails the call sign check, so the status shows the example message and no
        // connection is attempted.
        edit(a, "Çağrı işareti").setText("TA7-MZ");
        click(a, "Bağlan");
        assertEquals("Geçerli çağrı işareti girin (ör. TA5ABC-7).", a.status.getText().toString());
        edit(a, "Çağrı işareti").setText("TA7MZ");
        edit(a, "Passcode").setText("1234");
        // 14 copies of the 11-character "r/41/29/50 " make 154 characters, over the 150 named in
        // the field title. Together with passcode 1234, this gives the passcode-or-filter message.
        edit(a, "Filtre (en çok 150 karakter)").setText("r/41/29/50 ".repeat(14));
        click(a, "Bağlan");
        assertEquals("Passcode veya filtre geçersiz.", a.status.getText().toString());
        // Half a second of looper time passes, and the service must still be inactive with the
        // closed state.
        idle(500);
        assertFalse(Host.aprs.active);
        assertEquals("Bağlantı kapalı", Host.aprs.state);
    }

    @Test public void messageRoundTripAckIncomingUnreadAndExtrasOpenItRead() throws Exception {
        // The controller is kept so that newIntent can later reach this same activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = connect(controller.get(), "TA7MB");
        try (Peer peer = new Peer("TA7MC")) {
            tab(a, "Mesajlar");
            // The call is typed in lower case. The awaited line has it in upper case, padded to
            // the nine-character APRS addressee field, and "Günaydın" goes out as ASCII
            // "Gunaydin"; the counter counts its 8 characters.
            edit(a, "Yeni sohbet · çağrı işareti").setText("ta7mc");
            click(a, "Sohbeti aç");
            edit(a, "Mesaj").setText("Günaydın");
            assertTrue(text(a).contains("8 / 67 karakter"));
            click(a, "Gönder");
            String line = peer.await(":TA7MC    :Gunaydin{");
            // Acks with the message id cut from after '{' in the line the app sent.
            peer.send("TA7MC>APRS,TCPIP*::TA7MB    :ack" + line.substring(line.indexOf('{') + 1));
            until(a, () -> text(a).contains("Giden\nGunaydin\nTeslim onayı alındı"));

            tab(a, "Mesajlar");
            // An incoming message with id 42 must raise the unread count to 1 and make the app
            // send ack42. The stub relays that ack with its own qAC path.
            peer.send("TA7MC>APRS,TCPIP*::TA7MB    :Selam 73{42");
            until(a, () -> text(a).contains("TA7MC · 1 okunmamış"));
            peer.await("TA7MB>APRS,TCPIP*,qAC,OBRONEX-STUB::TA7MC    :ack42");
            // Opening the conversation through intent extras must show the message as received and
            // clear its unread count.
            controller.newIntent(new Intent().putExtra("page", "Mesajlar").putExtra("target", "TA7MC").putExtra("conversation", "TA7MC"));
            until(a, () -> text(a).contains("Gelen\nSelam 73\nAlındı") && Host.aprs.unreadCount("TA7MC") == 0);
        }
    }

    @Test public void qrzPanelBranches() throws Exception {
        Host.servers();
        QrzClient qrz = QrzClient.shared();
        SharedPreferences prefs = app.getSharedPreferences("settings", 0);
        // commit writes synchronously, so the activity built next already reads qrzAuto as false.
        prefs.edit().putBoolean("qrzAuto", false).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, chat("TA1OBX")).setup();
        MainActivity a = controller.get();
        try {
            assertTrue(text(a).contains(app.getString(R.string.qrz_auto_disabled)));
            prefs.edit().putBoolean("qrzAuto", true).commit();
            controller.newIntent(chat("TA1OBX"));
            assertTrue(text(a).contains(app.getString(R.string.qrz_sign_in_hint)));
            JSONObject account = seed().getJSONObject("qrz");
            // The QRZ account comes from stubs/seed.json. After sign-in, ANSRVR must be refused as
            // a target, while TA1OBX-9 loads a profile.
            qrz.authenticate(qrz.configure(account.getString("username"), account.getString("password")));
            controller.newIntent(chat("ANSRVR"));
            assertTrue(text(a).contains(app.getString(R.string.qrz_target_unsupported)));
            controller.newIntent(chat("TA1OBX-9"));
            assertTrue(text(a).contains(app.getString(R.string.qrz_profile_loading)));
            until(a, () -> text(a).contains("TA1OBX\nAhmet Yılmaz\nİstanbul · Turkey\nLocator: KN41"));
            click(a, "QRZ ayrıntısı (Araçlar)");
            Intent tools = shadowOf(a).getNextStartedActivity();
            assertEquals(ToolsActivity.class.getName(), tools.getComponent().getClassName());
            // The Tools intent carries the full call with its SSID, not the base call.
            assertEquals("TA1OBX-9", tools.getStringExtra("lookup"));
        } finally { qrz.logout(); }
    }

    @Test public void guideKeepsQueryAndCategoryAcrossRecreation() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        tab(controller.get(), "Rehber");
        RadioGuideView guide = find(controller.get().getWindow().getDecorView(), RadioGuideView.class);
        ((EditText) guide.findViewWithTag("guide-search")).setText("QSL");
        ((Spinner) guide.findViewWithTag("guide-category")).setSelection(1);
        idle(100);
        // recreate rebuilds the activity through its saved-state bundle, so the new RadioGuideView
        // is looked up again before reading its state.
        controller.recreate();
        idle(100);
        Bundle state = find(controller.get().getWindow().getDecorView(), RadioGuideView.class).state();
        assertEquals("QSL", state.getString("query"));
        assertEquals(1, state.getInt("category"));
    }

    @Test public void mapServesAssetsPassesOsmBlanksOthersAndFetchesCartoWithKey() throws Exception {
        Host.servers();
        MainActivity a = start(new Intent());
        WebView web = find(a.getWindow().getDecorView(), WebView.class);
        assertEquals(MAP, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // App asset URLs are served from the APK assets. Returning null for the OSM tile leaves
        // the WebView to fetch it itself, and any other host gets an empty body.
        assertTrue(body(client.shouldInterceptRequest(web, get(MAP))).contains("function updateStations"));
        assertEquals("application/javascript", client.shouldInterceptRequest(web, get("https://appassets.androidplatform.net/assets/leaflet.js")).getMimeType());
        assertNull(client.shouldInterceptRequest(web, get("https://tile.openstreetmap.org/5/19/12.png")));
        assertEquals("", body(client.shouldInterceptRequest(web, get("https://example.com/track.js"))));
        String tile = "https://basemaps.cartocdn.com/rastertiles/light_all/5/19/12.png";
        // Without a CARTO key the tile is answered with 503. After choosing spinner entry 1 and
        // applying the seeded key, the same URL returns a 200 PNG.
        assertEquals(503, client.shouldInterceptRequest(web, get(tile)).getStatusCode());
        find(a.getWindow().getDecorView(), Spinner.class).setSelection(1);
        edit(a, "CARTO anahtarı").setText(seed().getString("carto_key"));
        click(a, "Altlığı uygula");
        WebResourceResponse png = client.shouldInterceptRequest(web, get(tile));
        assertEquals(200, png.getStatusCode());
        assertEquals("image/png", png.getMimeType());
        // onPageFinished is the point where the client pushes the provider and stations into the
        // page through evaluateJavascript.
        client.onPageFinished(web, MAP);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("setProvider(\"carto\",true);updateStations("));
    }

    @Test public void typedPositionIsSavedSentAndRadarFillsStations() throws Exception {
        MainActivity a = connected("TA7ME");
        try (Peer peer = new Peer("TA7MF")) {
            tab(a, "Harita");
            edit(a, "Enlem").setText("41.0");
            edit(a, "Boylam").setText("29.0");
            click(a, "Konumu kaydet");
            // Compared with delta 0, so 41.0 must be stored as exactly 41f.
            assertEquals(41f, app.getSharedPreferences("settings", 0).getFloat("lat", 0), 0);
            TextView send = view(a.getWindow().getDecorView(), "Konumu gönder");
            send.performClick();
            // The second click comes while the first send is still pending, and the status must
            // remain the in-progress message.
            send.performClick();
            assertEquals(app.getString(R.string.position_in_progress), a.status.getText().toString());
            // 41.0 degrees is written as degrees and minutes "4100.00N", and 29.0 as "02900.00E",
            // with longitude padded to three degree digits.
            peer.await("TA7ME>APRS,TCPIP*,qAC,OBRONEX-STUB:=4100.00N/02900.00E>ObroNex Android");
            until(a, () -> text(a).contains("Konum APRS-IS bağlantısına yazıldı"));
            // The radar filter brings the stand-in's Istanbul station, which the map and the list show.
            WebView web = find(a.getWindow().getDecorView(), WebView.class);
            shadowOf(web).getWebViewClient().onPageFinished(web, MAP);
            edit(a, "Radar menzili (km, 1–1500)").setText("50");
            click(a, "Radarı uygula");
            // The regex needs TA1OBX to come before TA7ME in the station list passed to
            // updateStations.
            until(a, () -> shadowOf(web).getLastEvaluatedJavascript().matches("updateStations\\(.*\"TA1OBX\".*\"TA7ME\".*"));
            tab(a, "İstasyonlar");
            click(a, "TA1OBX");
            assertTrue(text(a).contains("SOHBET\nTA1OBX\n"));
        }
    }

    @Test public void positionFromIpAndGpsAndPermissionMessage() throws Exception {
        Host.servers();
        MainActivity a = start(new Intent());
        click(a, "Yaklaşık konum (IP)");
        JSONObject place = seed().getJSONObject("ip_places").getJSONObject("127.0.0.1");
        // Formats with Locale.ROOT so the decimal separator is '.', as the field shows it; the
        // expected latitude comes from the seeded entry for 127.0.0.1.
        until(a, () -> edit(a, "Enlem").getText().toString().equals(String.format(java.util.Locale.ROOT, "%.5f", place.optDouble("latitude"))));
        assertEquals(String.format(java.util.Locale.ROOT, "%.5f", place.getDouble("longitude")), edit(a, "Boylam").getText().toString());
        LocationManager manager = app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(a, "Telefon konumu");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(38.4237); fix.setLongitude(27.1428); fix.setAccuracy(5); fix.setTime(System.currentTimeMillis()); fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation delivers the fix to active listeners; 38.4237 shown to five places
        // reads "38.42370".
        shadowOf(manager).simulateLocation(fix);
        idle(100);
        assertEquals("38.42370", edit(a, "Enlem").getText().toString());
        assertEquals("27.14280", edit(a, "Boylam").getText().toString());
        // Once both location permissions are denied, the click must show the permission message
        // and request fine location first.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        click(a, "Telefon konumu");
        assertEquals("Telefon konumu için konum izni gerekiyor.", a.status.getText().toString());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test public void aboutShowsVersionAndRadioTabOpensEachTool() {
        MainActivity a = start(new Intent());
        tab(a, "Ayarlar");
        assertTrue(text(a).contains(a.getString(R.string.mobile_about, "0.2.3")));
        tab(a, "Telsiz");
        String[][] links = {{"DMR bağlantısı", DmrActivity.class.getName()}, {"BrandMeister araçları", BrandMeisterActivity.class.getName()},
            {"Dernekler ve çevrimler", ClubActivity.class.getName()}, {"APRS araçları", ToolsActivity.class.getName()}};
        // getNextStartedActivity takes the intent off the queue, so each check sees only the
        // activity started by its own click.
        for (String[] link : links) { click(a, link[0]); assertEquals(link[1], shadowOf(a).getNextStartedActivity().getComponent().getClassName()); }
    }

    /** map.html in headless Chromium: updateStations keeps one labelled marker per call and drops a missing one. */
    @Test public void mapHtmlMarkersInChromium() throws Exception {
        Path dir = Files.createTempDirectory("obronex-map");
        // Relative Leaflet references become file URIs of the target/assets copies. The injected
        // script calls updateStations twice: the second call moves TA1AAA, drops TA2BBB and adds
        // TA3CCC. It then writes the marker count and TA1AAA's latitude into the title, "2 41.1".
        String page = Files.readString(Paths.get("src/main/assets/map.html"))
            .replace("\"leaflet.css\"", "\"" + Paths.get("target/assets/leaflet.css").toUri() + "\"").replace("\"leaflet.js\"", "\"" + Paths.get("target/assets/leaflet.js").toUri() + "\"")
            .replace("</body>", "<script>setProvider('osm',false);updateStations([{call:'TA1AAA',lat:41,lon:29},{call:'TA2BBB',lat:39.9,lon:32.8}]);"
                + "updateStations([{call:'TA1AAA',lat:41.1,lon:29.1},{call:'TA3CCC',lat:38.4,lon:27.1}]);map.fitBounds(L.featureGroup(Array.from(markers.values())).getBounds().pad(.2),{maxZoom:11});"
                + "document.title=markers.size+' '+markers.get('TA1AAA').getLatLng().lat</script></body>");
        Files.writeString(dir.resolve("map.html"), page);
        // --virtual-time-budget lets page scripts run for up to 2000 ms of virtual time before
        // --dump-dom prints the DOM to stdout.
        Process chromium = new ProcessBuilder("/usr/bin/chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-background-networking", "--disable-component-update",
            "--no-first-run", "--user-data-dir=" + dir.resolve("profile"), "--virtual-time-budget=2000", "--dump-dom", dir.resolve("map.html").toUri().toString())
            .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Stdout is read to the end before waitFor, so Chromium cannot stall on a full output
        // pipe.
        String dom = new String(chromium.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(chromium.waitFor(60, TimeUnit.SECONDS));
        // Reverse order deletes files before their directories, so each directory is empty when
        // its turn comes.
        try (var files = Files.walk(dir)) { files.sorted(java.util.Comparator.reverseOrder()).forEach(file -> file.toFile().delete()); }
        assertTrue(dom, dom.contains("<title>2 41.1</title>"));
        List<String> labels = new ArrayList<>();
        // Tooltip labels are collected in DOM order.
        for (Matcher m = Pattern.compile("role=\"tooltip\"[^>]*>([^<]*)<").matcher(dom); m.find(); ) labels.add(m.group(1));
        assertEquals(List.of("TA1AAA", "TA3CCC"), labels);
    }

    // --- driving the screen and the stand-ins ---
    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    private static void until(Activity a, BooleanSupplier ok) throws InterruptedException {
        // At most 150 rounds of 100 ms looper time plus a 30 ms real sleep for the socket threads;
        // on failure the message is the whole screen text.
        for (int i = 0; i < 150 && !ok.getAsBoolean(); i++) { idle(100); Thread.sleep(30); }
        assertTrue(text(a), ok.getAsBoolean());
    }
    private static MainActivity start(Intent intent) { MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get(); idle(100); return a; }
    private static Intent chat(String call) { return new Intent().putExtra("page", "Mesajlar").putExtra("target", call); }
    private static MainActivity connected(String call) throws Exception { return connect(start(new Intent()), call); }
    /**
     * Fills Settings with the call, its computed passcode and the local server, then waits for the
     * verified state.
     */
    private static MainActivity connect(MainActivity a, String call) throws Exception {
        Host.servers();
        idle(100);
        tab(a, "Ayarlar");
        edit(a, "Çağrı işareti").setText(call);
        edit(a, "Passcode").setText(String.valueOf(passcode(call)));
        edit(a, "Sunucu").setText("127.0.0.1");
        click(a, "Bağlan");
        until(a, () -> text(a).contains("Bağlı · doğrulandı") && text(a).contains(a.getString(R.string.disconnect)));
        return a;
    }
    /** The public APRS-IS passcode of the base call. */
    static int passcode(String call) { int v = 0x73e2; String base = call.split("-")[0]; for (int i = 0; i < base.length(); i++) v ^= base.charAt(i) << (i % 2 == 0 ? 8 : 0); return v & 0x7fff; }
    /**
     * Reads stubs/seed.json on each call, the same data the stub servers are started with.
     */
    private static JSONObject seed() throws Exception { return new JSONObject(Files.readString(Paths.get("stubs/seed.json"))); }
    /**
     * Takes the first view whose content description contains the name; if none matches, get(0)
     * throws.
     */
    private static void tab(Activity a, String name) { ArrayList<View> out = new ArrayList<>(); a.getWindow().getDecorView().findViewsWithText(out, name, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION); out.get(0).performClick(); idle(100); }
    private static void click(Activity a, String text) { TextView view = view(a.getWindow().getDecorView(), text); assertTrue(text + "\n" + text(a), view != null); view.performClick(); idle(100); }
    /** A TextView (or Button) reading text, or a list row whose first line is text. */
    private static TextView view(View root, String text) {
        // EditText is skipped because it is a TextView whose typed text could match. A prefix
        // ending in a newline matches list rows whose first line is the text.
        for (View view : BuildTest.views(root)) if (view instanceof TextView && !(view instanceof EditText) && (((TextView) view).getText().toString().equals(text) || ((TextView) view).getText().toString().startsWith(text + "\n"))) return (TextView) view;
        return null;
    }
    /** The field UiActivity.field put under this title. */
    private static EditText edit(Activity a, String title) {
        ViewGroup parent = (ViewGroup) view(a.getWindow().getDecorView(), title).getParent();
        // Looks up the title again inside its parent and takes the first EditText sibling from the
        // title onward; with none, it throws AssertionError naming the title.
        for (int i = parent.indexOfChild(view(parent, title)); i < parent.getChildCount(); i++) if (parent.getChildAt(i) instanceof EditText) return (EditText) parent.getChildAt(i);
        throw new AssertionError(title);
    }
    private static String body(WebResourceResponse response) throws Exception { return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8); }
    /**
     * Only getUrl matters to the client here; the rest describe a plain GET with no headers.
     */
    static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** A second APRS-IS client of the stand-in, logged in verified. */
    private static final class Peer implements AutoCloseable {
        /**
         * The socket connects while the fields are initialised, before the constructor body runs,
         * on the port Host.servers waits for.
         */
        private final Socket socket = new Socket("127.0.0.1", 14580); private final BufferedReader in; private final OutputStream out;
        Peer(String call) throws Exception {
            socket.setSoTimeout(15_000); in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)); out = socket.getOutputStream();
            // The first line, the server banner, is discarded. After login it waits for the
            // verified logresp, so the stub has accepted the peer before the constructor returns.
            in.readLine(); send("user " + call + " pass " + passcode(call) + " vers test 1 filter m/1"); await("# logresp " + call + " verified");
        }
        /**
         * Each line ends in CRLF and is encoded as US-ASCII.
         */
        void send(String line) throws Exception { out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII)); out.flush(); }
        /**
         * Skips lines until one contains the text. End of stream gives AssertionError, and the 15
         * s socket timeout makes readLine throw.
         */
        String await(String part) throws Exception { for (String line; (line = in.readLine()) != null; ) if (line.contains(part)) return line; throw new AssertionError(part); }
        @Override public void close() throws Exception { socket.close(); }
    }
}
