/*
 * Hosts several tool pages in one activity: automation settings, an event preset editor, a
 * searchable message archive and a QRZ callsign lookup, plus saving the message history as CSV and
 * the connection log as text. Between onStart and onStop it binds to AprsService and registers an
 * observer that refreshes the automation summary, and it watches QrzClient for session changes.
 * Each page begins with page(), which increments qrzPageEpoch and drops the QRZ views. QRZ work
 * runs on io and posts back to main, and a result is shown only if the page epoch and the client
 * generation token still match.
 */
package com.obronex.mobile;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Locale;

/** Automation, event text, CSV export, search, activity log and QRZ lookup. */
public final class ToolsActivity extends UiActivity {
    /**
     * bindingRequested holds what bindService returned, so onStop unbinds only a binding that was
     * actually requested; automation is the summary label and is null on every page except home.
     */
    private AprsService service; private boolean bound, bindingRequested; private TextView automation;
    private final QrzClient qrzClient = QrzClient.shared();
    /**
     * qrzAccount is the last QrzClient generation this page has seen, starting at -1 so the first
     * update always records it. qrzPageEpoch grows by one per page build and marks async QRZ
     * results as stale once the user navigates.
     */
    private TextView qrzSession, qrzResult; private long qrzAccount = -1L, qrzPageEpoch;
    /**
     * Posts to the main thread before touching views, and skips the update while the activity is
     * not active.
     */
    private final Runnable qrzChanged = () -> main.post(() -> { if (active) updateQrzSession(); });
    /**
     * Clearing qrzResult and qrzSession makes updateQrzSession a no-op on non-QRZ pages, and the
     * epoch bump invalidates any QRZ request still in flight.
     */
    @Override protected void page() { super.page(); qrzPageEpoch++; qrzResult = null; qrzSession = null; if (status != null) status.setText(""); }
    /**
     * Opens the QRZ page directly when the intent sets the qrz flag or carries a non-empty lookup
     * extra; otherwise it opens the home page.
     */
    @Override public void onCreate(Bundle state) { super.onCreate(state); if (getIntent().getBooleanExtra("qrz", false) || (getIntent().getStringExtra("lookup") != null && !getIntent().getStringExtra("lookup").isEmpty())) qrz(); else home(); }
    /**
     * Registers the QRZ observer before the first session refresh so no change falls between them;
     * the bind result is kept for onStop.
     */
    @Override protected void onStart() { super.onStart(); qrzClient.observe(qrzChanged); updateQrzSession(); bindingRequested = bindService(new Intent(this, AprsService.class), binding, BIND_AUTO_CREATE); }
    /**
     * Observers are removed before unbinding. Resetting bindingRequested makes any late
     * onServiceConnected return early instead of attaching to a stopped activity.
     */
    @Override protected void onStop() { qrzClient.removeObserver(qrzChanged); if (service != null) service.removeObserver(observer); if (bindingRequested) unbindService(binding); bound = false; bindingRequested = false; service = null; super.onStop(); }
    /**
     * Both null checks are needed because this runs from home() before the service is bound, and
     * from service callbacks while a page without the summary label is shown.
     */
    private final Runnable observer = () -> { if (automation != null && service != null) automation.setText(getString(R.string.automation_summary, getString(service.beaconEnabled ? R.string.state_on : R.string.state_off), getString(service.thursdayEnabled ? R.string.state_on : R.string.state_off), getString(service.sos ? R.string.sos_on : R.string.state_off))); };
    /**
     * Ignores a connection that arrives after onStop or while inactive. Running the observer once
     * at connect shows the current beacon, Thursday and SOS state without waiting for a service
     * change.
     */
    private final ServiceConnection binding = new ServiceConnection() { @Override public void onServiceConnected(ComponentName n, IBinder b) { if (!active || !bindingRequested) return; service = ((AprsService.LocalBinder)b).service(); bound = true; service.observe(observer); observer.run(); } @Override public void onServiceDisconnected(ComponentName n) { bound = false; service = null; } };

    /**
     * Builds the settings page from prefs defaults: 30 seconds for the interval, ">" for the
     * symbol, and auto-reply off with sound on.
     */
    private void home() {
        page(); title("APRS ARAÇLARI", "İstasyonun tam kontrolü.", "Otomasyonlar yalnızca sizin başlattığınız bağlantıda çalışır.");
        automation = label("", 13, TEAL, true); body.addView(automation); gap(body, 16); observer.run();
        EditText interval = field(body, "Beacon aralığı (saniye)", String.valueOf(prefs.getInt("beaconInterval", 30)), false); interval.setInputType(InputType.TYPE_CLASS_NUMBER);
        EditText symbol = field(body, "APRS sembolü (tek ASCII karakter)", prefs.getString("symbol", ">"), false);
        EditText reply = field(body, "Otomatik yanıt · {mycall} / {sender}", prefs.getString("reply", "AA: QSL, MSG RCVD. TNX! 73 de {mycall}"), false);
        Switch auto = new Switch(this); auto.setText(R.string.auto_reply_label); auto.setTextColor(TEXT); auto.setChecked(prefs.getBoolean("autoReply", false)); body.addView(auto);
        gap(body, 10); Switch sound = new Switch(this); sound.setText(R.string.incoming_notification_label); sound.setTextColor(TEXT); sound.setChecked(prefs.getBoolean("sound", true)); body.addView(sound);
        // parseInt throws on empty or non-numeric input, and the range check rejects values
        // outside 10 to 86400 (5 fails, 30 passes). The beacon and message calls build throwaway
        // packets from the entered symbol and a sample reply with both placeholders filled; their
        // results are ignored, and prefs are written only after they return.
        gap(body, 16); button(body, "Araç ayarlarını kaydet", true, () -> { int sec = Integer.parseInt(value(interval)); if (sec < 10 || sec > 86400) throw new IllegalArgumentException("Beacon 10–86400 saniye olmalı."); AprsProtocol.beacon("A", 0, 0, "", value(symbol)); String sample = value(reply).replace("{mycall}", "TA5ABC-15").replace("{sender}", "TA1ABC-15"); AprsProtocol.message("A", "B", sample, null); prefs.edit().putInt("beaconInterval", sec).putString("symbol", value(symbol)).putString("reply", value(reply)).putBoolean("autoReply", auto.isChecked()).putBoolean("sound", sound.isChecked()).apply(); status.setText(R.string.tools_settings_saved); });
        // requireService throws while the service is not bound, so the toggle never runs on a null
        // reference.
        button(body, "Beacon başlat / durdur", false, () -> { requireService(); service.toggleBeacon(); });
        button(body, "APRS Thursday başlat / durdur", false, () -> { requireService(); service.toggleThursday(); });
        note("APRS Thursday, ANSRVR adresine 15 dakikada bir “CQ HOTG TURKIYE 73!” yollar. Otomatik yanıt aynı istasyona en çok saatte bir gönderilir; otomatik yanıt döngüleri engellenir.");
        // Turning SOS off happens at once, while turning it on needs the confirmation dialog. The
        // positive action runs through guard because it fires from the dialog, outside the
        // button's own handler.
        button(body, "SOS modu", false, () -> { requireService(); if (service.sos) service.toggleSos(); else new AlertDialog.Builder(this).setTitle("Acil durum yayını").setMessage("Bu işlem APRS ALL adresine gerçek bir acil durum mesajı gönderir ve SOS yanıtını etkinleştirir. Yalnızca gerçek bir acil durumda başlatın.").setNegativeButton("Vazgeç", null).setPositiveButton("SOS yayınını başlat", (d, w) -> guard(() -> service.toggleSos())).show(); });
        button(body, "Etkinlik / çevrim mesajı", false, this::eventPreset);
        button(body, "QRZ çağrı işareti sorgula", false, this::qrz);
        button(body, "Mesaj geçmişini CSV olarak kaydet", false, this::exportMessages);
        button(body, "Mesajlarda ara / sohbet seç", false, this::conversations);
        button(body, "Dernekler ve çevrimler", false, () -> startActivity(new Intent(this, ClubActivity.class)));
        // Joins the service's log entries with newlines and saves them as UTF-8 text.
        button(body, "Bağlantı günlüğünü kaydet", false, () -> { requireService(); saveFile("ObroNex_APRS_Gunluk.txt", "text/plain", String.join("\n", service.log).getBytes(StandardCharsets.UTF_8)); });
        note("Android pil yönetimi zamanlayıcıları geciktirebilir. Bağlantı kesildiğinde Beacon, Thursday ve SOS durur; kendiliğinden yeniden başlamaz.");
    }
    /**
     * service is null before onServiceConnected, after a disconnect and after onStop, and any tool
     * that needs it fails here with a readable message.
     */
    private void requireService() { if (service == null) throw new IllegalStateException("APRS hizmeti hazır değil."); }

    /**
     * Clearing automation stops the service observer from writing to the home label, which is no
     * longer on screen.
     */
    private void eventPreset() {
        page(); automation = null;
        title("ETKİNLİK / ÇEVRİM", "Etkinliğe hazır ol.", "Hedef sohbeti, Beacon açıklamasını ve otomatik yanıtı birlikte hazırlayın.");
        EditText targetField = field(body, "Hedef / istasyon", prefs.getString("eventTarget", ""), false);
        EditText commentField = field(body, "Etkinlik mesajı", prefs.getString("eventText", ""), false);
        TextView preview = label("", 13, TEAL, false); preview.setPadding(dp(14), dp(14), dp(14), dp(14)); preview.setBackground(bg(CARD, 14)); body.addView(preview); gap(body, 16);
        // EventPreset.create validates both fields. Its IllegalArgumentException is shown in the
        // preview instead of being thrown, so typing never ends in an error dialog. The preview
        // shows the comment, the reply length and the reply.
        Runnable refresh = () -> { try { EventPreset p = EventPreset.create(value(targetField), value(commentField)); preview.setText(getString(R.string.event_preset_preview, p.comment(), p.reply().length(), p.reply())); } catch (IllegalArgumentException error) { preview.setText(error.getMessage()); } };
        TextWatcher watcher = new TextWatcher() { @Override public void afterTextChanged(Editable e) {} @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {} @Override public void onTextChanged(CharSequence s, int start, int before, int count) { refresh.run(); } };
        // One watcher serves both fields, so an edit to either one rebuilds the preview; the first
        // run fills it before any typing.
        targetField.addTextChangedListener(watcher); commentField.addTextChangedListener(watcher); refresh.run();
        note("Uygula, tek başına mesaj veya konum göndermez. Otomatik yanıt açılır; doğrulanmış bağlantıda gelen mesajlarda kullanılır. Beacon zaten açıksa yeni açıklama sonraki gönderimde kullanılır. İstasyon başına saatte bir yanıt sınırı sürer.");
        // Rebuilds the preset rather than trusting the preview, so invalid input throws here, and
        // the service is not changed. On success it opens MainActivity on the messages page with
        // the target as both target and conversation, then finishes.
        button(body, "Uygula ve sohbeti aç", true, () -> { requireService(); EventPreset preset = EventPreset.create(value(targetField), value(commentField)); service.applyEventPreset(preset.target(), preset.comment()); startActivity(new Intent(this, MainActivity.class).putExtra("page", "Mesajlar").putExtra("target", preset.target()).putExtra("conversation", preset.target())); finish(); });
        // The restore button is added only if the prefs flag is set when the page is built; it
        // does not appear or vanish later.
        if (prefs.getBoolean("eventPresetActive", false)) button(body, "Önceki açıklama ve yanıtı geri getir", false, () -> { requireService(); service.restoreEventPreset(); home(); });
        button(body, "Araçlara dön", false, this::home);
    }

    private void exportMessages() {
        requireService(); StringBuilder csv = new StringBuilder("\ufeffTarih,Saat,Çağrı,Yön,Mesaj,Durum\r\n");
        // Each timestamp is epoch milliseconds, converted in the Europe/Istanbul zone whatever the
        // device zone is, and split into date and time columns.
        for (AprsService.Entry e : service.messages) { ZonedDateTime t = Instant.ofEpochMilli(e.time).atZone(ZoneId.of("Europe/Istanbul")); csv.append(csv(t.toLocalDate())).append(',').append(csv(t.toLocalTime())).append(',').append(csv(e.call)).append(',').append(csv(e.outgoing ? "Giden" : "Gelen")).append(',').append(csv(e.text)).append(',').append(csv(e.status)).append("\r\n"); }
        saveFile("ObroNex_APRS_Mesajlar.csv", "text/csv", csv.toString().getBytes(StandardCharsets.UTF_8));
    }
    private void conversations() {
        requireService(); page(); automation = null; title("MESAJ ARŞİVİ", "Bir sohbet bul.", "Çağrı işareti veya mesaj metniyle arayabilirsiniz.");
        EditText q = field(body, "Ara", "", false); LinearLayout list = col(); body.addView(list);
        // Walks the messages from the end of the list so the latest appear first. Both sides are
        // uppercased with Locale.ROOT to avoid locale-specific case rules, and an empty term
        // matches every entry. Tapping a row opens the messages page on that call and finishes
        // this activity.
        Runnable refresh = () -> { list.removeAllViews(); String term = value(q).toUpperCase(Locale.ROOT); for (int i = service.messages.size() - 1; i >= 0; i--) { AprsService.Entry e = service.messages.get(i); if (!(e.call + " " + e.text).toUpperCase(Locale.ROOT).contains(term)) continue; TextView row = label(e.call + " · " + (e.outgoing ? "Giden" : "Gelen") + "\n" + e.text + "\n" + e.status, 14, TEXT, false); row.setPadding(dp(12), dp(10), dp(12), dp(10)); row.setBackground(bg(CARD, 10)); list.addView(row); gap(list, 8); row.setOnClickListener(v -> { startActivity(new Intent(this, MainActivity.class).putExtra("page", "Mesajlar").putExtra("target", e.call)); finish(); }); } };
        q.addTextChangedListener(new TextWatcher() { @Override public void afterTextChanged(Editable e) {} @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {} @Override public void onTextChanged(CharSequence s, int start, int before, int count) { refresh.run(); } }); refresh.run(); button(body, "Araçlara dön", false, this::home);
    }
    /**
     * When the client generation differs from the last one seen, as after a login or logout, the
     * shown result is cleared so an earlier session's answer does not linger. For example, with
     * qrzAccount at -1 and generation 3, the result is cleared and 3 is stored.
     */
    private void updateQrzSession() { if (qrzSession == null) return; long generation = qrzClient.generation(); if (qrzAccount != generation && qrzResult != null) qrzResult.setText(""); qrzAccount = generation; qrzSession.setText(qrzClient.authenticated() ? getString(R.string.qrz_session_open, qrzClient.username()) : getString(R.string.qrz_session_closed)); }
    private void qrz() {
        // The epoch is captured after page() has incremented it, tying queries started here to
        // this build of the page.
        page(); automation = null; long page = qrzPageEpoch; title("QRZ XML", "Çağrı işaretini tanı.", "QRZ XML aboneliğiniz ve kendi giriş bilgileriniz gerekir.");
        EditText user = field(body, "QRZ kullanıcı adı", prefs.getString("qrzUser", qrzClient.username()), false);
        EditText pw = field(body, "QRZ parolası", "", true);
        EditText call = field(body, "Sorgulanacak çağrı işareti", getIntent().getStringExtra("lookup") == null ? "" : getIntent().getStringExtra("lookup"), false);
        Switch auto = new Switch(this); auto.setText(R.string.qrz_auto_label); auto.setTextColor(TEXT); auto.setChecked(prefs.getBoolean("qrzAuto", true));
        auto.setOnCheckedChangeListener((buttonView, checked) -> prefs.edit().putBoolean("qrzAuto", checked).apply()); body.addView(auto); gap(body, 12);
        qrzSession = label("", 12, TEAL, true); body.addView(qrzSession); gap(body, 12);
        // With state saving off, Android does not restore an old lookup result into this view.
        TextView result = label("", 14, TEXT, false); result.setSaveEnabled(false); body.addView(result); qrzResult = result; updateQrzSession(); gap(body, 12);
        // A non-empty callsign is passed to baseCall first, and its result is discarded. With a
        // password, configure yields a fresh token, the field is wiped and the username is saved.
        // Without one, an existing session for the same username (compared case-insensitively)
        // must exist, and its current generation is the token. login is true only when a password
        // was entered.
        Runnable query = () -> { String target = value(call); if (!target.isEmpty()) QrzClient.baseCall(target); String userName = value(user), password = secret(pw); long token; if (!password.isEmpty()) { token = qrzClient.configure(userName, password); pw.setText(""); prefs.edit().putString("qrzUser", userName).apply(); } else { if (!qrzClient.authenticated()) throw new IllegalArgumentException("QRZ kullanıcı adı ve parolasını girin."); if (!userName.equalsIgnoreCase(qrzClient.username())) throw new IllegalArgumentException("QRZ hesabını değiştirmek için parolanızı girin."); token = qrzClient.generation(); } runQrz(target, token, page, result, !password.isEmpty()); };
        button(body, "QRZ sorgula", true, query);
        // Logout clears the password field and the result text, then refreshes the session label.
        button(body, "QRZ oturumunu kapat", false, () -> { qrzClient.logout(); pw.setText(""); result.setText(""); status.setText(R.string.qrz_session_cleared); updateQrzSession(); });
        note("Parola ve oturum anahtarı yalnız uygulama açıkken bellekte tutulur. Çağrı alanı boşsa yalnız giriş yapılır. Otomatik sorgu açıkken seçili sohbetin kişi bilgisi getirilir; sonuçlar bellekte 10 dakika tutulur.");
        button(body, "Araçlara dön", false, this::home);
        // When a lookup callsign was passed in and a session already exists, the query runs at
        // once without a login step.
        if (!value(call).isEmpty() && qrzClient.authenticated()) runQrz(value(call), qrzClient.generation(), qrzPageEpoch, result, false);
    }
    /**
     * On io it logs in only when asked, and looks up only a non-empty call; otherwise it shows the
     * session-ready notice. Both the success and failure posts are dropped if the activity is
     * inactive or destroyed, the page has been rebuilt, or the token no longer matches the client
     * generation. Errors without a message fall back to a generic string.
     */
    private void runQrz(String call, long token, long page, TextView result, boolean login) { status.setText(R.string.qrz_querying); io.execute(() -> { try { if (login) qrzClient.authenticate(token); QrzClient.Profile profile = call.isEmpty() ? null : qrzClient.lookup(call, token); String output = profile == null ? getString(R.string.qrz_session_ready, qrzClient.notice()) : profile.display(); main.post(() -> { if (!active || isDestroyed() || qrzPageEpoch != page || qrzClient.generation() != token) return; result.setText(output); status.setText(""); updateQrzSession(); }); } catch (Exception e) { main.post(() -> { if (!active || isDestroyed() || qrzPageEpoch != page || qrzClient.generation() != token) return; result.setText(e.getMessage() == null ? getString(R.string.qrz_lookup_failed) : e.getMessage()); status.setText(""); updateQrzSession(); }); } }); }
}
