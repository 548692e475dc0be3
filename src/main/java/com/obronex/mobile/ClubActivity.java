/*
 * Runs the club screens of the app: signing in to a club server, first-time club setup, a club
 * home screen, net events and their participants, temporary operator grants, the club profile and
 * logo, exports and a participant map. Each screen is rebuilt by calling page() and adding views
 * to body. Every server call goes through action(), which allows one request at a time, runs it on
 * io and hands the JSON answer back on main. snapshot holds the session and club view, and detail
 * holds the event that is open. The APRS and DMR services are bound between onStart and onStop, so
 * heard stations can be offered as participants.
 */
package com.obronex.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screens need snapshot to be non-null once past login, and the event screens also need detail;
 * lock() and the login callbacks are the only places that reset or first set them.
 */
public final class ClubActivity extends UiActivity {
    private ClubClient client;
    /**
     * snapshot is the server's session view, with club, role, operator, events, grants, audit and
     * expires_at; detail is the last fetched event together with its participants.
     */
    private JSONObject snapshot, detail;
    /**
     * boundCall is the base callsign from settings with any "-" suffix removed, so "ABC-9" becomes
     * "ABC"; logo holds a Base64 PNG that is only sent when the profile is saved.
     */
    private String eventId = "", logo = "", boundCall;
    /**
     * busy blocks overlapping requests; the two requested flags record what bindService returned,
     * so onStop unbinds only connections that were actually made.
     */
    private boolean busy, aprsBound, dmrBound, aprsRequested, dmrRequested;
    private AprsService aprs;
    private DmrService dmr;
    private WebView participantMap;
    /**
     * The binder is taken only while the screen is active and the bind is still requested, so a
     * late callback after onStop reset the flags keeps no service reference.
     */
    private final ServiceConnection aprsBinding = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            if (active && aprsRequested) { aprs = ((AprsService.LocalBinder) service).service(); aprsBound = true; } }
        @Override public void onServiceDisconnected(ComponentName name) { aprs = null; aprsBound = false; }
    };
    private final ServiceConnection dmrBinding = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            // Push-to-talk is forced off as soon as the DMR service is attached.
            if (active && dmrRequested) { dmr = ((DmrService.LocalBinder) service).service(); dmrBound = true; dmr.ptt(false); } }
        @Override public void onServiceDisconnected(ComponentName name) { dmr = null; dmrBound = false; }
    };
    /**
     * Refreshes snapshot every 30 s, but only once a session exists and no other request is
     * running; skipping while busy avoids the "previous action pending" status.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (active && snapshot != null && !busy) action("snapshot", new JSONObject(), value -> {
                snapshot = value;
                status.setText(R.string.club_session_verified);
            });
            // The poll reschedules itself only while active; onStop also removes any pending run.
            if (active) main.postDelayed(this, 30_000);
        }
    };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        client = new ClubClient(this);
        // An empty preference still yields "", because splitting "" returns one empty element.
        boundCall = prefs.getString("call", "").split("-")[0];
        loginPage();
    }

    @Override protected void onStart() {
        super.onStart();
        String current = prefs.getString("call", "").split("-")[0];
        // If the callsign in settings changed while the screen was hidden, the open session
        // belongs to another club, so it is dropped and the login page is shown.
        if (!current.equals(boundCall)) { boundCall = current; lock(); }
        aprsRequested = bindService(new Intent(this, AprsService.class), aprsBinding, Context.BIND_AUTO_CREATE);
        dmrRequested = bindService(new Intent(this, DmrService.class), dmrBinding, Context.BIND_AUTO_CREATE);
        // The first poll comes 30 s after start, not at once.
        main.postDelayed(poll, 30_000);
    }

    @Override protected void onStop() {
        main.removeCallbacks(poll);
        // Push-to-talk is released before the service reference is dropped below.
        if (dmr != null) dmr.ptt(false);
        if (aprsRequested) unbindService(aprsBinding);
        if (dmrRequested) unbindService(dmrBinding);
        // Clearing the requested flags makes any connection callback that arrives late ignore the
        // binder.
        aprsBound = dmrBound = aprsRequested = dmrRequested = false;
        aprs = null; dmr = null;
        super.onStop();
    }

    /**
     * Rebuilding any screen first detaches and destroys the map WebView and nulls the field, so a
     * later lock() or onDestroy does not destroy it a second time.
     */
    @Override protected void page() {
        if (participantMap != null) {
            if (participantMap.getParent() instanceof ViewGroup) {
                ((ViewGroup) participantMap.getParent()).removeView(participantMap);
            }
            participantMap.stopLoading();
            participantMap.destroy();
            participantMap = null;
        }
        super.page();
    }

    @Override protected void onDestroy() {
        client.clear();
        if (participantMap != null) participantMap.destroy();
        super.onDestroy();
    }

    /**
     * Ends the local session: clears the client, snapshot, detail and the selected event, frees
     * the map and returns to login.
     */
    private void lock() {
        client.clear(); snapshot = detail = null; eventId = ""; 
        if (participantMap != null) { participantMap.destroy(); participantMap = null; }
        loginPage();
    }

    /**
     * Sends one server verb with its data; the answer is posted back to main, and success runs
     * only while the screen is active and not destroyed. busy is cleared before success runs, so a
     * callback may start the next action. On failure, if the client no longer counts as
     * authenticated while a session was shown, the screen locks; the status then shows the error
     * message, or a generic text when it has none.
     */
    private void action(String verb, JSONObject data, Consumer<JSONObject> success) {
        // A second call while one is running is not queued; it only updates the status text.
        if (busy) { status.setText(R.string.previous_action_pending); return; }
        busy = true; status.setText(R.string.club_server_verifying); 
        io.execute(() -> {
            try {
                JSONObject answer = client.request(verb, data);
                // A session opened while the screen is hidden is dropped instead of kept.
                main.post(() -> { busy = false; if (isDestroyed()) return; status.setText(""); if (!active) { if (Arrays.asList("login", "register", "redeem").contains(verb)) { client.clear(); snapshot = null; } return; } guard(() -> success.accept(answer)); });
            } catch (Exception error) { main.post(() -> { busy = false; if (isDestroyed()) return; if (!client.authenticated() && snapshot != null) lock(); status.setText(error.getMessage() == null ? getString(R.string.server_action_failed) : error.getMessage()); }); }
        });
    }

    /**
     * Builds a JSON object from alternating key and value arguments, so data("event_id", "x",
     * "closed", true) gives {"event_id":"x","closed":true}. An odd argument count or a non-String
     * key fails, and a JSONException is rethrown as IllegalArgumentException.
     */
    private JSONObject data(Object... pairs) {
        JSONObject out = new JSONObject();
        try { for (int i = 0; i < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1]); }
        catch (JSONException error) { throw new IllegalArgumentException(error); }
        return out;
    }

    /**
     * The club callsign must pass ClubModel.call before any login field is shown; otherwise only a
     * note is added and the page stops there.
     */
    private void loginPage() {
        page(); title("DERNEKLER / ÇEVRİMLER", "Birlikte aynı frekansta.", "Dernek sahibi veya süreli operatör yetkisiyle giriş yapın.");
        try { ClubModel.call(boundCall, true); } catch (IllegalArgumentException error) {
            note("Dernek alanı için Ayarlar'a geçerli bir YM dernek çağrı işareti girin. Bu, tek başına sunucu yetkisi vermez."); return;
        }
        // Every login and setup button applies this server field to the client before it sends
        // anything.
        EditText server = field(body, "Dernek sunucusu · HTTPS", client.server(), false);
        note("Parolanız yalnızca burada seçtiğiniz dernek sunucusuna gönderilir. Sunucu kurulumu masaüstü paketindeki rehberle yapılır.");
        EditText owner = field(body, "Dernek sahibi parolası", "", true);
        // The password is copied into data before the field is cleared, so the secret does not
        // stay on screen while the request runs.
        button(body, "Dernek sahibi olarak aç", true, () -> { client.configure(value(server)); JSONObject data = data("club", boundCall, "password", secret(owner)); owner.setText(""); action("login", data, value -> refreshHome()); });
        EditText operator = field(body, "Kendi operatör çağrı işareti", "", false);
        EditText code = field(body, "Tek kullanımlık yetki kodu", "", true);
        // The operator's own callsign is checked by ClubModel.call while the data is built, before
        // the one-time code field is cleared or anything is sent.
        button(body, "Geçici operatör olarak aç", false, () -> { client.configure(value(server)); JSONObject data = data("club", boundCall, "operator", ClubModel.call(value(operator), false), "code", value(code)); code.setText(""); action("redeem", data, value -> refreshHome()); });
        button(body, "İlk dernek kurulumunu yap", false, () -> { client.configure(value(server)); registerPage(); });
    }

    private void registerPage() {
        page(); title("İLK KURULUM", boundCall, "Yayıncının sunucuda belirlediği aktivasyon parolası gerekir.");
        EditText name = field(body, "Dernek adı", "", false);
        EditText activation = field(body, "Aktivasyon parolası", "", true);
        EditText password = field(body, "Yeni sahip parolası · en az 12 karakter", "", true);
        EditText again = field(body, "Yeni parola tekrar", "", true);
        button(body, "Dernek profilini oluştur", true, () -> {
            // Rejects the form before any field is cleared or any request is sent, either when the
            // two passwords differ or when they are shorter than 12 characters.
            if (!secret(password).equals(secret(again)) || secret(password).length() < 12) throw new IllegalArgumentException("En az 12 karakterli eşleşen parolalar girin.");
            JSONObject data = data("club", boundCall, "name", ClubModel.text(value(name), "Dernek adı", 100, true), "activation", secret(activation), "password", secret(password));
            password.setText(""); again.setText(""); activation.setText(""); action("register", data, value -> refreshHome());
        });
        button(body, "Girişe dön", false, this::loginPage);
    }

    /**
     * Fetches a fresh snapshot and then draws home; login, register, redeem, profile and password
     * use it as their success step.
     */
    private void refreshHome() { action("snapshot", new JSONObject(), value -> { snapshot = value; home(); }); }
    /**
     * False while no session is loaded, so owner-only controls stay hidden.
     */
    private boolean owner() { return snapshot != null && snapshot.optString("role").equals("owner"); }

    private void home() {
        page(); JSONObject club = snapshot.optJSONObject("club");
        title("DERNEK MERKEZİ", club.optString("name"), club.optString("call") + " · " + (owner() ? "Dernek sahibi" : "Operatör " + snapshot.optString("operator")));
        // expires_at is in epoch seconds and is shown in Turkish time through ClubModel.TR and
        // ClubModel.FORM.
        note("Oturum bitişi: " + Instant.ofEpochSecond(snapshot.optLong("expires_at")).atOffset(ClubModel.TR).format(ClubModel.FORM) + " TR");
        button(body, "Yeni çevrim oluştur", true, () -> eventForm(null));
        button(body, "APRS çevrimleri", false, () -> events("APRS"));
        button(body, "DMR çevrimleri", false, () -> events("DMR"));
        // Profile, grants and the audit log are offered only when the role is owner.
        if (owner()) { button(body, "Dernek profili ve logo", false, this::profile); button(body, "Geçici operatör yetkileri", false, this::grants); button(body, "İşlem günlüğü", false, () -> showText("Dernek işlem günlüğü", snapshot.optJSONArray("audit").toString())); }
        button(body, "Sunucudan yenile", false, this::refreshHome);
        // The local lock happens only after the server accepts the logout.
        button(body, "Kilitle / çıkış", false, () -> action("logout", new JSONObject(), value -> lock()));
    }

    /**
     * Lists events of one mode from the cached snapshot with no new request; shown counts the
     * matches so an empty list gets a note.
     */
    private void events(String mode) {
        page(); title("ÇEVRİM GÜNLÜĞÜ", mode + " çevrimleri", "Bir çevrim seçerek katılımcı ve çıktıları yönetin.");
        JSONArray list = snapshot.optJSONArray("events"); int shown = 0;
        if (list != null) for (int i = 0; i < list.length(); i++) { JSONObject item = list.optJSONObject(i); if (!item.optString("mode").equals(mode)) continue; shown++; button(body, (item.optBoolean("closed") ? "✓ " : "● ") + item.optString("name") + " · " + item.optInt("count") + " katılımcı", false, () -> loadEvent(item.optString("id"))); note(ClubModel.stamp(item.optString("starts_at")) + " TR · " + item.optString("channel")); }
        if (shown == 0) note("Bu türde henüz çevrim yok veya yetkiniz bu türü kapsamıyor.");
        button(body, "Dernek merkezine dön", false, this::home);
    }

    private void eventForm(JSONObject old) {
        page(); title("ÇEVRİM BİLGİLERİ", old == null ? "Yeni çevrim" : "Çevrimi düzenle", "Tüm tarihler Türkiye saatiyle girilir.");
        JSONObject item = old == null ? new JSONObject() : old; String allowed = snapshot.optString("allowed_mode", "ALL");
        // An edit keeps the event's own mode; a new event offers APRS and DMR when allowed_mode is
        // "ALL", and otherwise only the allowed mode.
        String[] modes = old != null ? new String[]{item.optString("mode")} : allowed.equals("ALL") ? new String[]{"APRS", "DMR"} : new String[]{allowed};
        EditText name = field(body, "Çevrim adı", item.optString("name"), false); Spinner mode = select(body, "Tür", modes, 0);
        // A new event defaults to the current Turkish time in the same format the field expects
        // back.
        EditText start = field(body, "Tarih / saat · 24.10.2026 20:30", old == null ? OffsetDateTime.now(ClubModel.TR).format(ClubModel.FORM) : ClubModel.stamp(item.optString("starts_at")), false);
        EditText channel = field(body, "Frekans / TG", item.optString("channel"), false);
        EditText operatorName = field(body, "Operatör ismi", item.optString("operator_name"), false);
        // The operator callsign defaults to the session's operator, and only an owner may change
        // it.
        EditText operatorCall = field(body, "Operatör çağrı işareti", item.optString("operator_call", snapshot.optString("operator")), false);
        EditText description = field(body, "Açıklama · isteğe bağlı", item.optString("description"), false); if (!owner()) operatorCall.setEnabled(false);
        button(body, "Çevrimi kaydet", true, () -> {
            JSONObject data = data("name", ClubModel.text(value(name), "Çevrim adı", 90, true), "mode", mode.getSelectedItem().toString(), "starts_at", ClubModel.iso(value(start)), "channel", ClubModel.text(value(channel), "Kanal", 80, true), "operator_name", ClubModel.text(value(operatorName), "Operatör ismi", 80, true), "operator_call", ClubModel.call(value(operatorCall), false), "description", ClubModel.text(value(description), "Açıklama", 240, false));
            // An update carries the id and revision of the loaded copy of the event.
            if (old != null) try { data.put("event_id", item.getString("id")).put("revision", item.getInt("revision")); } catch (JSONException error) { throw new IllegalArgumentException(error); }
            // After a create the new id comes from the answer; after an update the old id is kept;
            // in both cases the event is then reloaded.
            action(old == null ? "event_create" : "event_update", data, value -> { eventId = old == null ? value.optString("id") : item.optString("id"); loadEvent(eventId); });
        }); button(body, "Geri", false, this::home);
    }

    /**
     * eventId changes only after the event loads, so a failed load keeps the previous selection.
     */
    private void loadEvent(String id) { action("event", data("event_id", id), value -> { detail = value; eventId = id; eventPage(); }); }

    private void eventPage() {
        page(); JSONObject event = detail.optJSONObject("event"); JSONArray participants = detail.optJSONArray("participants");
        title(event.optString("mode") + " ÇEVRİMİ", event.optString("name"), ClubModel.stamp(event.optString("starts_at")) + " TR · " + event.optString("channel"));
        note((event.optBoolean("closed") ? "Çevrim kapalı" : "Katılım açık") + " · " + participants.length() + " katılımcı");
        // Adding, importing and editing are offered only while the event is open.
        if (!event.optBoolean("closed")) { button(body, "Katılımcı ekle", true, () -> personForm(null, null)); button(body, "APRS / DMR kayıtlarından seç", false, this::importCandidates); button(body, "Çevrimi düzenle", false, () -> eventForm(event)); }
        // Sends the inverse of the current closed flag; once the event is closed, only an owner
        // sees the button that reopens it.
        if (!event.optBoolean("closed") || owner()) button(body, event.optBoolean("closed") ? "Çevrimi yeniden aç" : "Çevrimi kapat", false, () -> action("event_close", data("event_id", eventId, "closed", !event.optBoolean("closed")), value -> loadEvent(eventId)));
        button(body, "QTH haritası", false, this::qthMap);
        button(body, "Paylaşım görselleri / Sertifika / QSL", false, this::exportPage);
        EditText search = field(body, "Katılımcılarda ara", "", false); LinearLayout rows = col(); body.addView(rows);
        // Redraws the rows for each query: name, callsign, QTH, locator and DMR ID are joined and
        // upper-cased, then matched as a substring, so an empty query shows everyone.
        Runnable renderParticipants = () -> {
            rows.removeAllViews(); String query = value(search).toUpperCase(Locale.ROOT);
            for (int i = 0; i < participants.length(); i++) {
                JSONObject item = participants.optJSONObject(i);
                String searchText = (item.optString("name") + " " + item.optString("callsign") + " " + item.optString("qth") + " " + item.optString("locator") + " " + item.optString("dmr_id")).toUpperCase(Locale.ROOT);
                if (!searchText.contains(query)) continue;
                // On a closed event a row only shows the raw record; on an open one it offers
                // edit, or delete after a second confirmation.
                button(rows, item.optString("callsign") + " · " + item.optString("name") + "\n" + item.optString("qth"), false, () -> { if (event.optBoolean("closed")) { showText("Katılımcı", item.toString()); return; } new AlertDialog.Builder(this).setTitle(item.optString("callsign")).setItems(new String[]{"Düzenle", "Katılım kaydını sil"}, (dialog, which) -> { if (which == 0) personForm(item, null); else new AlertDialog.Builder(this).setTitle("Katılım kaydı silinsin mi?").setMessage(item.optString("callsign")).setNegativeButton("Vazgeç", null).setPositiveButton("Sil", (confirm, choice) -> action("participant_delete", data("event_id", eventId, "id", item.optString("id")), value -> loadEvent(eventId))).show(); }).show(); });
            }
        };
        // Every keystroke redraws the list from the loaded participants without contacting the
        // server.
        search.addTextChangedListener(new TextWatcher() { @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {} @Override public void onTextChanged(CharSequence text, int start, int before, int count) { renderParticipants.run(); } @Override public void afterTextChanged(Editable text) {} });
        renderParticipants.run();
        // Going back refreshes the snapshot, so event counts on later screens match the changes
        // made here.
        button(body, "Dernek merkezine dön", false, this::refreshHome);
    }

    /**
     * old means editing an existing record, while candidate prefills a new one from an imported
     * station; only old adds an id and revision on save.
     */
    private void personForm(JSONObject old, JSONObject candidate) {
        page(); JSONObject item = old != null ? old : candidate != null ? candidate : new JSONObject(); title("KATILIM KAYDI", old == null ? "Yeni katılımcı" : "Katılımcıyı düzenle", "İsim, çağrı işareti ve QTH zorunludur.");
        String[] keys = {"name", "callsign", "qth", "dmr_id", "locator", "lat", "lon", "note"}; String[] labels = {"İsim", "Çağrı işareti", "QTH · il / ilçe", "DMR ID · isteğe bağlı", "Locator · isteğe bağlı", "Enlem · isteğe bağlı", "Boylam · isteğe bağlı", "Not · isteğe bağlı"}; HashMap<String, EditText> fields = new HashMap<>();
        // isNull is checked so that JSON null values show as empty fields.
        for (int i = 0; i < keys.length; i++) fields.put(keys[i], field(body, labels[i], item.isNull(keys[i]) ? "" : item.optString(keys[i]), false));
        // Overwrites both coordinate fields with the centre that ClubModel.locator returns for the
        // typed locator.
        button(body, "Locator merkezini kullan", false, () -> { double[] center = ClubModel.locator(value(fields.get("locator"))); fields.get("lat").setText(String.valueOf(center[0])); fields.get("lon").setText(String.valueOf(center[1])); });
        button(body, "Katılımı kaydet", true, () -> {
            JSONObject data = data("event_id", eventId, "name", ClubModel.text(value(fields.get("name")), "İsim", 80, true), "callsign", ClubModel.call(value(fields.get("callsign")), false), "qth", ClubModel.text(value(fields.get("qth")), "QTH", 100, true), "locator", ClubModel.text(value(fields.get("locator")), "Locator", 8, false).toUpperCase(Locale.ROOT), "dmr_id", value(fields.get("dmr_id")), "note", ClubModel.text(value(fields.get("note")), "Not", 180, false));
            // Typed coordinates win; otherwise the locator's center is used when present.
            String latText = value(fields.get("lat")); String lonText = value(fields.get("lon")); Object lat = JSONObject.NULL; Object lon = JSONObject.NULL;
            // If either coordinate is typed, both are parsed, with a comma taken as the decimal
            // point ("41,015" becomes 41.015), and an empty partner fails to parse; the pair goes
            // through AprsProtocol.coordinates before it is stored.
            if (!latText.isEmpty() || !lonText.isEmpty()) { double parsedLat = Double.parseDouble(latText.replace(',', '.')); double parsedLon = Double.parseDouble(lonText.replace(',', '.')); AprsProtocol.coordinates(parsedLat, parsedLon); lat = parsedLat; lon = parsedLon; }
            else if (!data.optString("locator").isEmpty()) { double[] center = ClubModel.locator(data.optString("locator")); lat = center[0]; lon = center[1]; }
            // A DMR ID is optional, but when given it must be 1 to 8 digits and lie between 1 and
            // 16,777,215, so "0" and "16777216" are both rejected.
            String dmrId = data.optString("dmr_id"); if (!dmrId.isEmpty() && (!dmrId.matches("[0-9]{1,8}") || Long.parseLong(dmrId) < 1 || Long.parseLong(dmrId) > 16_777_215L)) throw new IllegalArgumentException("DMR ID geçersiz.");
            // With no coordinates and no locator, lat and lon are sent as explicit JSON nulls.
            try { data.put("lat", lat).put("lon", lon); if (old != null) data.put("id", item.getString("id")).put("revision", item.getInt("revision")); } catch (JSONException error) { throw new IllegalArgumentException(error); }
            action("participant_save", data, value -> loadEvent(eventId));
        });
        note("QTH metninden konum üretilmez. Locator kullanılırsa yaklaşık merkez gösterilir. Kayıt sunucu onayından sonra kesinleşir."); button(body, "Çevrime dön", false, this::eventPage);
    }

    /**
     * Gathers stations from whichever service matches the event mode; the map is keyed by
     * callsign, so repeats collapse into one entry and the first-seen order is kept for the
     * dialog.
     */
    private void importCandidates() {
        LinkedHashMap<String, JSONObject> candidates = new LinkedHashMap<>(); String mode = detail.optJSONObject("event").optString("mode");
        if (mode.equals("APRS") && aprs != null) for (AprsService.Station station : aprs.stations.values()) candidates.put(station.call(), data("callsign", station.call(), "lat", station.lat(), "lon", station.lon()));
        if (mode.equals("DMR") && dmr != null) candidates.putAll(DmrHistory.candidates(dmr.history));
        // Nothing is shown when no service is bound or no station is known; the exception carries
        // the message instead.
        if (candidates.isEmpty()) throw new IllegalArgumentException("Çağrı işareti bilinen istasyon yok. Elle ekleyebilirsiniz.");
        String[] calls = candidates.keySet().toArray(new String[0]);
        new AlertDialog.Builder(this).setTitle("Katılımını onaylayacağınız istasyon").setItems(calls, (dialog, which) -> personForm(null, candidates.get(calls[which]))).show();
    }

    private void profile() {
        // logo starts as the stored logo, so saving without choosing a new image keeps the current
        // one.
        page(); JSONObject club = snapshot.optJSONObject("club"); logo = club.optString("logo");
        title("DERNEK PROFİLİ", club.optString("call"), "Logolar paylaşım görsellerinde ve belgelerde kullanılır.");
        EditText name = field(body, "Dernek adı", club.optString("name"), false);
        // Request code 91 is the one onActivityResult accepts.
        button(body, "Logo seç", false, () -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), 91));
        button(body, "Profili sunucuya kaydet", true, () -> action("profile", data("name", ClubModel.text(value(name), "Dernek adı", 100, true), "logo", logo), value -> refreshHome()));
        button(body, "Sahip parolasını değiştir", false, this::passwordPage); button(body, "Dernek merkezine dön", false, this::home);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Cancelled pickers, other request codes and results without data are ignored.
        if (request != 91 || result != RESULT_OK || data == null) return;
        Uri uri = data.getData();
        // Reads the picked image, downsamples it to at most 384 px and stores it as Base64 PNG.
        work(() -> {
            byte[] raw;
            try (InputStream input = getContentResolver().openInputStream(uri); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192]; int count;
                // Reading stops with an error as soon as more than 8,000,000 bytes have been read.
                while ((count = input.read(buffer)) != -1) { output.write(buffer, 0, count); if (output.size() > 8_000_000) throw new IOException("Logo dosyası çok büyük."); }
                raw = output.toByteArray();
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
            // This first decode reads only the size; a file that cannot be decoded leaves the size
            // below 1 and is rejected, as is any side above 8000.
            if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 8000 || bounds.outHeight > 8000) throw new IOException("Logo boyutları geçersiz.");
            // The sample size brings the decode near 512 px; for 4000×3000, 4000/512 gives 7,
            // which the decoder rounds down to 4, giving 1000×750.
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 512);
            Bitmap source = BitmapFactory.decodeByteArray(raw, 0, raw.length, options); if (source == null) throw new IOException("Logo açılamadı.");
            // Scales the longest side down to at most 384 and never enlarges; 1000×750 gives a
            // scale of 0.384 and a 384×288 result.
            float scale = Math.min(1f, 384f / Math.max(source.getWidth(), source.getHeight()));
            Bitmap scaled = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)), Math.max(1, Math.round(source.getHeight() * scale)), true);
            ByteArrayOutputStream png = new ByteArrayOutputStream(); scaled.compress(Bitmap.CompressFormat.PNG, 100, png);
            // createScaledBitmap may return the source itself, so the bitmap is recycled only once
            // in that case.
            if (scaled != source) scaled.recycle(); source.recycle(); return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        }, value -> { logo = value; status.setText(R.string.club_logo_selected); });
    }

    private void passwordPage() {
        page(); title("SAHİP PAROLASI", "Parolanı güncelle.", "Diğer oturumlar sunucu tarafından kapatılır.");
        EditText old = field(body, "Mevcut parola", "", true), next = field(body, "Yeni parola · en az 12 karakter", "", true), again = field(body, "Yeni parola tekrar", "", true);
        // The length and match check runs before the fields are cleared, so a rejected form keeps
        // what was typed.
        button(body, "Parolayı değiştir", true, () -> { if (secret(next).length() < 12 || !secret(next).equals(secret(again))) throw new IllegalArgumentException("En az 12 karakterli eşleşen parolalar girin."); JSONObject data = data("current", secret(old), "password", secret(next)); old.setText(""); next.setText(""); again.setText(""); action("password", data, value -> refreshHome()); });
        button(body, "Geri", false, this::home);
    }

    private void grants() {
        page(); title("GEÇİCİ OPERATÖR", "Süreli yetki ver.", "Kod yalnızca bir kez gösterilir ve bir kez kullanılabilir.");
        // The grant window defaults to now until three hours from now, in Turkish time.
        EditText call = field(body, "Operatör çağrı işareti", "", false); EditText start = field(body, "Başlangıç · Türkiye", OffsetDateTime.now(ClubModel.TR).format(ClubModel.FORM), false); EditText end = field(body, "Bitiş · Türkiye", OffsetDateTime.now(ClubModel.TR).plusHours(3).format(ClubModel.FORM), false); Spinner mode = select(body, "Yetki türü", new String[]{"ALL", "APRS", "DMR"}, 0);
        // The code is shown once from the answer, and the snapshot is then refetched so the grant
        // list includes the new grant when the page is next drawn.
        button(body, "Tek kullanımlık kod oluştur", true, () -> action("grant_create", data("operator", ClubModel.call(value(call), false), "starts_at", ClubModel.iso(value(start)), "ends_at", ClubModel.iso(value(end)), "mode", mode.getSelectedItem().toString()), value -> { showText("Tek kullanımlık kod · " + value.optString("operator"), value.optString("code") + "\n\nKod dosyaya kaydedilmez. Operatöre özel olarak iletin."); action("snapshot", new JSONObject(), next -> snapshot = next); }));
        JSONArray grants = snapshot.optJSONArray("grants");
        // Status precedence is revoked, then expired (ends compared in epoch seconds), then used,
        // then pending; any grant not revoked gets a revoke button.
        if (grants != null) for (int i = 0; i < grants.length(); i++) { JSONObject grant = grants.optJSONObject(i); note(grant.optString("operator") + " · " + grant.optString("mode") + " · " + (grant.optInt("revoked") == 1 ? "İptal" : grant.optLong("ends") < System.currentTimeMillis() / 1000 ? "Süresi doldu" : !grant.isNull("used") ? "Kullanıldı" : "Bekliyor")); if (grant.optInt("revoked") == 0) button(body, "Yetkiyi iptal et · " + grant.optString("operator"), false, () -> action("grant_revoke", data("id", grant.optString("id")), value -> refreshHome())); }
        button(body, "Dernek merkezine dön", false, this::home);
    }

    private void exportPage() {
        page(); title("PAYLAŞIM / BELGELER", detail.optJSONObject("event").optString("name"), "Sunucudan yenilenen katılım kayıtlarıyla oluşturulur.");
        String[] labels = {"Etkinlik duyurusu", "Katılımcı listesi", "QTH paylaşım haritası", "Tüm paylaşım görselleri", "Katılım sertifikaları", "QSL kartları", "Sertifika ve QSL", "Katılımcı CSV"};
        // Each export first reloads the event, so files are built from current server records;
        // kind is the label index, index 7 makes a CSV and every other kind a ZIP, and the index 3
        // button is drawn as the primary one.
        for (int i = 0; i < labels.length; i++) { int kind = i; button(body, labels[i], i == 3, () -> action("event", data("event_id", eventId), value -> { detail = value; JSONObject club = snapshot.optJSONObject("club"); work(() -> ClubArt.export(this, club, value.optJSONObject("event"), value.optJSONArray("participants"), kind), file -> saveFile("ObroNex_" + eventId.substring(0, 8) + (kind == 7 ? ".csv" : ".zip"), kind == 7 ? "text/csv" : "application/zip", file)); })); }
        button(body, "Çevrime dön", false, this::eventPage);
    }

    /**
     * Only participants with both lat and lon become markers; the marker JSON is built before
     * page() so the map callback can use it.
     */
    private void qthMap() {
        JSONArray markers = new JSONArray(); JSONArray participants = detail.optJSONArray("participants");
        for (int i = 0; i < participants.length(); i++) { JSONObject item = participants.optJSONObject(i); if (!item.isNull("lat") && !item.isNull("lon")) markers.put(data("call", item.optString("callsign"), "lat", item.optDouble("lat"), "lon", item.optDouble("lon"))); }
        String json = markers.toString(); page(); title("QTH HARİTASI", "Katılımcı konumları", "Yalnızca kaydedilmiş koordinatlar gösterilir. Locator konumları yaklaşık merkezdir.");
        // The callback ignores any WebView that is no longer the current map, so a stale page
        // never runs these scripts.
        participantMap = mapView(null, view -> { if (view != participantMap) return; view.evaluateJavascript("setProvider(\"osm\",false);updateStations(" + json + ")", null); view.evaluateJavascript("if(markers.size){map.fitBounds(L.featureGroup(Array.from(markers.values())).getBounds().pad(.2),{maxZoom:11})}", null); });
        // A full-width map 420 dp tall.
        body.addView(participantMap, new LinearLayout.LayoutParams(MATCH_PARENT, dp(420))); participantMap.loadUrl("https://appassets.androidplatform.net/assets/map.html"); gap(body, 12); button(body, "Çevrime dön", false, this::eventPage);
    }
}
