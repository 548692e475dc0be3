/*
 * Shows three pages on top of UiActivity: a station registry lookup, a searchable talkgroup list
 * that saves the chosen group to preferences, and device administration with an API key entered
 * per request. Every network call goes through submit(), which runs BrandMeisterClient work on the
 * io executor and posts the outcome to the main thread. requestEpoch and pageEpoch, bumped by
 * page() and onStop(), let results from requests the user has left be dropped, and busy allows
 * only one request at a time.
 */
package com.obronex.mobile;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.Locale;
import java.util.function.Consumer;

/** BrandMeister native flows: registry, talkgroups and authenticated device administration. */
public final class BrandMeisterActivity extends UiActivity {
    private final BrandMeisterClient client = BrandMeisterClient.shared();
    /**
     * Set by submit() and cleared when its result is shown, by page() and by onStop(); while set,
     * submit() throws.
     */
    private boolean busy;
    /** Bumped by page() and onStop, so results of abandoned requests are dropped. */
    private volatile long requestEpoch;
    /**
     * This is volatile because the io thread reads it to detect pages that have been abandoned;
     * onStop leaves it, so a request still queued there runs.
     */
    private volatile long pageEpoch;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        home();
    }

    @Override
    protected void page() {
        // Rebuilding the page invalidates callbacks of requests started on the previous page.
        requestEpoch++; pageEpoch++;
        busy = false;
        super.page();
        if (status != null) status.setText("");
    }

    @Override
    protected void onStop() {
        // Invalidate a pending request without cancelling its work.
        requestEpoch++;
        // The bumped requestEpoch makes the pending result be dropped, so busy is cleared here or
        // the next submit() would throw.
        if (busy) status.setText(R.string.bm_background_result);
        busy = false;
        super.onStop();
    }

    /**
     * Failures show the exception message, or a fallback text when it is null; a success clears
     * status and runs accepted through guard().
     */
    private <T> void submit(Work<T> work, Consumer<T> accepted) {
        if (busy) throw new IllegalStateException("İstek tamamlanana kadar bekleyin.");
        busy = true;
        long epoch = ++requestEpoch, page = pageEpoch;
        status.setText(R.string.processing);
        io.execute(() -> {
            // Work is skipped if the user changed page before it started; onStop does not change
            // pageEpoch, so queued work still runs after the activity stops.
            if (page != pageEpoch) return;
            T value; try { value = work.run(); }
            catch (Exception failure) {
                main.post(() -> {
                    // Results are dropped when the activity is destroyed, inactive or has started
                    // a newer request since this one.
                    if (isDestroyed() || !active || epoch != requestEpoch) return;
                    busy = false;
                    status.setText(failure.getMessage() == null
                            ? "İstek tamamlanamadı." : failure.getMessage());
                });
                return;
            }
            main.post(() -> {
                if (isDestroyed() || !active || epoch != requestEpoch) return;
                busy = false; status.setText(""); guard(() -> accepted.accept(value));
            });
        });
    }

    private void home() {
        page();
        title("BRANDMEISTER", "Kimlik ve cihaz merkezi.",
                "Yalnızca kendi hesabınızın cihazlarında işlem yapın.");
        EditText call = field(body, "Çağrı işareti veya DMR ID", "", false);
        button(body, "Kimlik sorgula", true, () -> {
            // The field is read at click time, and the same value is used in the result title.
            String target = value(call);
            submit(() -> client.registry(target),
                    result -> showText("İstasyon kimliği · " + target, result.toString()));
        });
        button(body, "Konuşma gruplarında ara", false, this::talkgroups);
        button(body, "Cihaz ve statik TG yönetimi", false, this::device);
    }

    private void talkgroups() {
        page();
        title("KONUŞMA GRUPLARI", "Bir TG bul.", "BrandMeister genel konuşma grubu dizini");
        EditText filter = field(body, "TG numarası veya isim", "", false);
        LinearLayout results = col(); body.addView(results);
        // The full list is fetched once on entering the page; filtering is then done locally on
        // every text change.
        submit(client::talkgroups, groups -> {
            Runnable render = () -> {
                results.removeAllViews();
                String query = value(filter).toUpperCase(Locale.ROOT);
                int shown = 0;
                for (BrandMeisterClient.Group group : groups) {
                    // Matches the upper-cased query as a substring of "id name", so an empty query
                    // matches every group.
                    if (!(group.id() + " " + group.name()).toUpperCase(Locale.ROOT)
                            .contains(query)) continue;
                    // At most 150 buttons are added; the 151st match breaks out before being
                    // drawn.
                    if (++shown > 150) break;
                    button(results, group.id() + " · " + group.name(), false, () -> {
                        // Saves the group as the DMR target and clears dmrPrivate, making it a
                        // group call rather than a private one.
                        prefs.edit().putInt("dmrTarget", group.id()).putBoolean("dmrPrivate", false).apply();
                        status.setText(getString(R.string.bm_target_saved, String.valueOf(group.id())));
                    });
                }
                if (shown == 0) results.addView(label(
                        "Eşleşen konuşma grubu bulunamadı.", 13, MUTED, false));
            };
            // The listener is attached only after the list arrives, so text typed before then is
            // applied by the first render.
            filter.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) { render.run(); }
                public void afterTextChanged(Editable e) {}
            });
            render.run();
        });
        button(body, "Geri", false, this::home);
    }

    private void device() {
        page();
        title("CİHAZ YÖNETİMİ", "Aboneliklerini yönet.", "API anahtarı yalnızca bellekte tutulur.");
        EditText key = field(body, "BrandMeister API v2 anahtarı", "", true);
        EditText device = field(body, "Cihaz ID", prefs.getString("dmrPeer", ""), false);
        // Defaults to the saved dmrTarget, or 286 when none is stored.
        EditText target = field(body, "Konuşma grubu", String.valueOf(prefs.getInt("dmrTarget", 286)), false);
        device.setInputType(InputType.TYPE_CLASS_NUMBER); target.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The selected position is passed directly as the timeslot: 0 for simplex, 1 or 2.
        Spinner slot = select(body, "Slot", new String[]{"0 · Simplex", "1", "2"}, 0);
        button(body, "Cihaz bilgisini oku", true, () -> {
            // The key is read from the field on each click and is not written to prefs anywhere in
            // this class.
            String id = value(device), token = value(key);
            submit(() -> client.device(id, token), r -> showText("Cihaz · " + id, r.toString()));
        });
        button(body, "Abonelikleri oku", false, () -> {
            String id = value(device), token = value(key);
            submit(() -> client.profile(id, token), r -> showText("TG abonelikleri · " + id, r.toString()));
        });
        button(body, "Statik TG ekle", false, () -> {
            String id = value(device), tg = value(target), token = value(key);
            int timeslot = slot.getSelectedItemPosition();
            // Returns true only because submit() needs a value; the result is ignored and the
            // success text echoes device, slot and group.
            submit(() -> { client.addStatic(id, tg, timeslot, token); return true; },
                    ignored -> status.setText(getString(R.string.bm_static_added, id, String.valueOf(timeslot), tg)));
        });
        button(body, "Statik TG kaldır", false, () -> {
            String id = value(device), tg = value(target), token = value(key);
            int timeslot = slot.getSelectedItemPosition();
            submit(() -> { client.removeStatic(id, tg, timeslot, token); return true; },
                    ignored -> status.setText(getString(R.string.bm_static_removed, id, String.valueOf(timeslot), tg)));
        });
        button(body, "Dinamik TG bağlantılarını bırak", false, () -> {
            String id = value(device), token = value(key); int timeslot = slot.getSelectedItemPosition();
            submit(() -> { client.dropDynamic(id, timeslot, token); return true; },
                    ignored -> status.setText(getString(R.string.bm_dynamic_dropped, id, String.valueOf(timeslot))));
        });
        button(body, "QSO rotasını bırak", false, () -> {
            String id = value(device), token = value(key); int timeslot = slot.getSelectedItemPosition();
            submit(() -> { client.dropQso(id, timeslot, token); return true; },
                    ignored -> status.setText(getString(R.string.bm_qso_dropped, id, String.valueOf(timeslot))));
        });
        button(body, "Geri", false, this::home);
    }
}
