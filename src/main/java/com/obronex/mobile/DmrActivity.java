package com.obronex.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

import org.json.JSONObject;

/** DMR page: connection settings, live panel with PTT, call history, report, audio devices and local test. */
public final class DmrActivity extends UiActivity {
    private DmrService service; private boolean bindingRequested;
    private DmrMasters.Catalog catalog; private LocalAudioTest local;
    private Spinner protocol, master, slot, input, output;
    private EditText host, port, call, dmrId, password, target, peer, color, newTarget;
    private Switch privateCall, newPrivate;
    private TextView state, live, stats, microphone, notices, hint;
    private LinearLayout history; private HoldButton ptt; private Button resume;
    private int shownMaster, shownProtocol; private long shownHistory = -1;
    private final List<Integer> inputIds = new ArrayList<>(), outputIds = new ArrayList<>();
    private final Runnable observer = this::refresh;
    /** The microphone level changes without a service notification, so it is redrawn four times a second while the page is shown. */
    private final Runnable tick = new Runnable() { @Override public void run() { if (!active) return; showMicrophone(); main.postDelayed(this, 250); } };
    /** A connection that arrives after onStop has reset bindingRequested is ignored, as in ClubActivity. */
    private final ServiceConnection binding = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName n, IBinder b) { if (!active || !bindingRequested) return; service = ((DmrService.LocalBinder) b).service(); service.ptt(false); service.observe(observer); shownHistory = -1; refresh(); }
        @Override public void onServiceDisconnected(ComponentName n) { service = null; } };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        local = new LocalAudioTest((in, out, interrupted) -> new DmrAudio(this, in, out, interrupted, () -> {}), main::post, new LocalAudioTest.Listener() {
            public void ready() { status.setText(R.string.local_audio_ready); showMicrophone(); }
            public void failed(RuntimeException failure) { status.setText(failure.getMessage() == null ? getString(R.string.action_failed) : failure.getMessage()); showMicrophone(); }
            public void interrupted() { status.setText(R.string.local_audio_stopped); showMicrophone(); } });
        try { catalog = DmrMasters.load(this); } catch (Exception error) { status.setText(error.getMessage()); }
        home();
    }
    @Override protected void onStart() { super.onStart(); bindingRequested = bindService(new Intent(this, DmrService.class), binding, BIND_AUTO_CREATE); main.post(tick); }
    /** Transmit is released and the local test stopped before unbinding, so leaving the page keys nothing and holds no microphone. */
    @Override protected void onStop() { main.removeCallbacks(tick); ptt.cancelHold(); local.cancel(); if (service != null) { service.ptt(false); service.removeObserver(observer); } if (bindingRequested) unbindService(binding); bindingRequested = false; service = null; super.onStop(); }
    @Override protected void onDestroy() { local.close(); super.onDestroy(); }

    private void home() {
        page(); title("DMR", "Telsiz bağlantısı.", "BrandMeister master'ına terminal ya da Homebrew olarak bağlanın; PTT ile konuşun.");
        state = label("", 15, TEAL, true); body.addView(state); gap(body, 6);
        live = label("", 14, TEXT, false); body.addView(live); gap(body, 6);
        stats = label("", 12, MUTED, false); body.addView(stats); gap(body, 6);
        microphone = label("", 12, MUTED, false); body.addView(microphone); gap(body, 6);
        notices = label("", 12, AMBER, false); body.addView(notices); gap(body, 12);
        ptt = new HoldButton(this); ptt.setText("PTT · basılı tutun"); ptt.setTextSize(18); ptt.setAllCaps(false); ptt.setTextColor(BG); ptt.setBackground(BrandUi.action(this, true)); ptt.setMinimumHeight(dp(96)); ptt.setStateListAnimator(null);
        ptt.actions(() -> { requireService(); service.ptt(true); return true; }, () -> { if (service != null) service.ptt(false); }, error -> status.setText(error.getMessage() == null ? getString(R.string.action_failed) : error.getMessage()));
        body.addView(ptt, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); gap(body, 10);
        resume = button(body, "Sesi sürdür", false, () -> { requireService(); service.resumeAudio(); });
        newTarget = field(body, "Yeni hedef (TG veya DMR ID)", String.valueOf(prefs.getInt("dmrTarget", 286)), false); newTarget.setInputType(InputType.TYPE_CLASS_NUMBER);
        newPrivate = toggle("Özel çağrı", prefs.getBoolean("dmrPrivate", false));
        button(body, "Hedefi değiştir", false, () -> { requireService(); int id = Integer.parseInt(value(newTarget)); service.changeTarget(id, newPrivate.isChecked()); prefs.edit().putInt("dmrTarget", id).putBoolean("dmrPrivate", newPrivate.isChecked()).apply(); target.setText(String.valueOf(id)); privateCall.setChecked(newPrivate.isChecked()); });
        button(body, getString(R.string.disconnect), false, () -> { requireService(); service.disconnect(); });

        gap(body, 10); body.addView(label(getString(R.string.dmr_connection_settings), 16, TEXT, true)); gap(body, 10);
        boolean homebrew = prefs.getBoolean("dmrHomebrew", false); shownProtocol = homebrew ? 1 : 0;
        protocol = select(body, "Protokol", new String[]{"Terminal", "Homebrew"}, shownProtocol);
        hint = label("", 12, MUTED, false); body.addView(hint); gap(body, 12);
        master = select(body, "Master", new String[0], 0);
        host = field(body, "Sunucu", "", false); port = field(body, "Port", "", false); port.setInputType(InputType.TYPE_CLASS_NUMBER);
        hint.setText(homebrew ? R.string.dmr_homebrew_hint : R.string.dmr_terminal_hint);
        host.setText(prefs.getString("dmrHost", "")); port.setText(String.valueOf(prefs.getInt("dmrPort", 54006))); masters(value(host), !prefs.contains("dmrHost"));
        protocol.setOnItemSelectedListener(selected(position -> { if (position == shownProtocol) return; shownProtocol = position; applyMaster(); }));
        master.setOnItemSelectedListener(selected(position -> { if (position == shownMaster) return; shownMaster = position; applyMaster(); }));
        call = field(body, "Çağrı işareti", prefs.getString("dmrCall", prefs.getString("call", "").split("-")[0]), false);
        dmrId = field(body, "DMR ID", prefs.getString("dmrId", ""), false); dmrId.setInputType(InputType.TYPE_CLASS_NUMBER);
        password = field(body, "Hotspot Security şifresi", "", true);
        target = field(body, "Hedef (TG veya DMR ID)", String.valueOf(prefs.getInt("dmrTarget", 286)), false); target.setInputType(InputType.TYPE_CLASS_NUMBER);
        privateCall = toggle("Özel çağrı (hedef bir DMR ID)", prefs.getBoolean("dmrPrivate", false));
        peer = field(body, "Cihaz / peer ID (boşsa DMR ID)", prefs.getString("dmrPeer", ""), false); peer.setInputType(InputType.TYPE_CLASS_NUMBER);
        slot = select(body, "Slot", new String[]{"1", "2"}, prefs.getInt("dmrSlot", 2) - 1);
        color = field(body, "Color code", String.valueOf(prefs.getInt("dmrColor", 1)), false); color.setInputType(InputType.TYPE_CLASS_NUMBER);
        button(body, "Master listesini yenile", false, () -> { String current = value(host); work(() -> DmrMasters.refresh(this), fresh -> { catalog = fresh; masters(current, false); status.setText("Master listesi yenilendi: " + fresh.rows().size() + " kayıt."); }); });
        button(body, "Bağlan", true, this::connect);

        gap(body, 10); body.addView(label("Ses aygıtları", 16, TEXT, true)); gap(body, 10);
        AudioManager audio = getSystemService(AudioManager.class);
        input = select(body, "Mikrofon", devices(audio.getDevices(AudioManager.GET_DEVICES_INPUTS), inputIds), inputIds.indexOf(prefs.getInt("dmrInput", 0)));
        output = select(body, "Hoparlör / kulaklık", devices(audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS), outputIds), outputIds.indexOf(prefs.getInt("dmrOutput", 0)));
        button(body, "Ses aygıtlarını kaydet", false, () -> { prefs.edit().putInt("dmrInput", inputIds.get(input.getSelectedItemPosition())).putInt("dmrOutput", outputIds.get(output.getSelectedItemPosition())).apply(); status.setText(R.string.audio_devices_saved); });
        button(body, "Yerel ses testini başlat", false, () -> { local.start(inputIds.get(input.getSelectedItemPosition()), outputIds.get(output.getSelectedItemPosition())); status.setText(R.string.local_audio_preparing); });
        button(body, "Yerel ses testini durdur", false, () -> { local.cancel(); status.setText(R.string.local_audio_stopped); showMicrophone(); });
        note(getString(R.string.local_audio_guidance));

        gap(body, 10); body.addView(label("Çağrı geçmişi", 16, TEXT, true)); gap(body, 10);
        button(body, "Bağlantı raporu", false, () -> { requireService(); String text = service.connectionReport(); getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("ObroNex DMR", text)); status.setText(R.string.dmr_report_copied); showText("Bağlantı raporu", text); });
        button(body, "Geçmişi CSV olarak kaydet", false, () -> { requireService(); saveFile("ObroNex_DMR_Gecmis.csv", "text/csv", DmrHistory.csv(service.history)); });
        history = col(); body.addView(history);
        shownHistory = -1; refresh();
    }

    private Switch toggle(String text, boolean checked) { Switch view = new Switch(this); view.setText(text); view.setTextColor(TEXT); view.setChecked(checked); body.addView(view); gap(body, 12); return view; }
    private static AdapterView.OnItemSelectedListener selected(IntConsumer action) { return new AdapterView.OnItemSelectedListener() { @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { action.accept(position); } @Override public void onNothingSelected(AdapterView<?> parent) {} }; }
    private void requireService() { if (service == null) throw new IllegalStateException("DMR hizmeti hazır değil."); }

    /** Lists the catalog in the master select with the row of host selected, else the preferred row, which apply copies into host and port. */
    private void masters(String current, boolean apply) {
        List<String> names = new ArrayList<>(); int selected = -1;
        if (catalog != null) for (DmrMasters.Row row : catalog.rows()) { if (row.host().equalsIgnoreCase(current) && selected < 0) selected = names.size(); names.add(row.name() + " · " + row.host()); }
        master.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        if (catalog == null) return;
        shownMaster = selected < 0 ? catalog.rows().indexOf(DmrMasters.preferred(catalog)) : selected; master.setSelection(shownMaster);
        if (selected < 0 && apply) applyMaster();
    }
    /** Terminal always uses 54006; Homebrew takes the list's port. */
    private void applyMaster() {
        hint.setText(shownProtocol == 1 ? R.string.dmr_homebrew_hint : R.string.dmr_terminal_hint);
        if (catalog == null || shownMaster < 0 || shownMaster >= catalog.rows().size()) return;
        DmrMasters.Row row = catalog.rows().get(shownMaster);
        host.setText(row.host()); port.setText(String.valueOf(shownProtocol == 1 ? row.port() : 54006));
    }
    /** Id 0 is the system default device. */
    private String[] devices(AudioDeviceInfo[] found, List<Integer> ids) {
        List<String> names = new ArrayList<>(); ids.clear(); ids.add(0); names.add("Varsayılan");
        for (AudioDeviceInfo device : found) { ids.add(device.getId()); names.add((device.getProductName() == null ? "Aygıt" : device.getProductName()) + " · " + device.getId()); }
        return names.toArray(new String[0]);
    }

    private void connect() {
        requireService();
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 41); return; }
        int operator = Integer.parseInt(value(dmrId)), destination = Integer.parseInt(value(target));
        // The Config constructor is the validation; nothing is saved until it accepts the values.
        DmrProtocol.Config config = new DmrProtocol.Config(value(host), Integer.parseInt(value(port)), value(call).toUpperCase(Locale.ROOT), operator, secret(password),
            destination, privateCall.isChecked(), shownProtocol == 1, value(peer).isEmpty() ? operator : Long.parseLong(value(peer)), slot.getSelectedItemPosition() + 1, Integer.parseInt(value(color)));
        prefs.edit().putBoolean("dmrHomebrew", config.homebrew()).putString("dmrHost", config.host()).putInt("dmrPort", config.port()).putString("dmrCall", config.call()).putString("dmrId", value(dmrId))
            .putInt("dmrTarget", destination).putBoolean("dmrPrivate", config.privateCall()).putString("dmrPeer", value(peer)).putInt("dmrSlot", config.slot()).putInt("dmrColor", config.color()).apply();
        newTarget.setText(String.valueOf(destination)); newPrivate.setChecked(config.privateCall());
        local.cancel();
        service.connect(config, prefs.getInt("dmrInput", 0), prefs.getInt("dmrOutput", 0));
    }
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code != 41) return;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) guard(this::connect); else status.setText(R.string.dmr_permission_after);
    }

    private void refresh() {
        if (service == null || state == null) return;
        boolean suspended = service.active && !service.audioAvailable();
        state.setText(service.state + (suspended ? getString(R.string.audio_suspended_suffix) : ""));
        live.setText(service.liveCall());
        stats.setText(getResources().getQuantityString(R.plurals.dmr_receive_stats, service.packetCount, service.packetCount, service.decodedFrames));
        List<String> recent = new ArrayList<>(); for (String notice : service.notices) { if (recent.size() == 5) break; recent.add(notice); }
        notices.setText(String.join("\n", recent));
        resume.setVisibility(suspended ? View.VISIBLE : View.GONE);
        showMicrophone();
        if (shownHistory == service.historyRevision) return;
        shownHistory = service.historyRevision; history.removeAllViews();
        // Newest first; the page shows the latest 100 rows, the CSV holds them all.
        for (int i = service.history.size() - 1; i >= Math.max(0, service.history.size() - 100); i--) {
            JSONObject row = service.history.get(i); String started = row.optString("started_at").replace('T', ' ');
            Object seconds = row.opt("seconds");
            TextView view = label(started.substring(0, Math.min(19, started.length())) + " · " + row.optString("direction") + " · " + (row.optString("callsign").isEmpty() ? "—" : row.optString("callsign")) + " " + row.optString("name")
                + "\nDMR ID " + (row.optInt("dmr_id") > 0 ? row.optInt("dmr_id") : "—") + " · " + (row.optBoolean("private") ? "Özel " : "TG ") + (row.optInt("target") > 0 ? row.optInt("target") : "—")
                + " · " + (seconds instanceof Number ? seconds + " sn" : "sürüyor"), 13, TEXT, false);
            view.setPadding(dp(12), dp(10), dp(12), dp(10)); view.setBackground(bg(CARD, 10)); history.addView(view); gap(history, 8);
        }
    }
    private void showMicrophone() {
        if (microphone == null) return;
        boolean transmitting = service != null && service.transmitting;
        String line = local.held() ? getString(R.string.microphone_status, getString(R.string.microphone_level, local.level())) + getString(R.string.local_test_suffix)
            : service != null && service.microphoneOpen() ? getString(R.string.microphone_status, getString(R.string.microphone_level, service.level())) : getString(R.string.microphone_closed);
        microphone.setText(transmitting ? getString(R.string.dmr_tx_active) + "\n" + line : line);
    }
}
