package com.obronex.mobile;

import static com.obronex.mobile.ToolsActivityTest.click;
import static com.obronex.mobile.ToolsActivityTest.dialog;
import static com.obronex.mobile.ToolsActivityTest.set;
import static com.obronex.mobile.ToolsActivityTest.status;
import static com.obronex.mobile.BuildTest.text;
import static com.obronex.mobile.ToolsActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BrandMeisterActivityTest {
    static final String KEY = "bm-obronex-key-5c1f9a2e7d", DEVICE = "286200101";
    private BrandMeisterActivity bm;

    @Before public void setUp() throws Exception { Host.setUp(); Host.servers(); bm = Robolectric.buildActivity(BrandMeisterActivity.class).setup().get(); }

    /** Clicks and waits until the request is answered: status for writes, a dialog for reads. */
    private String run(String button) throws Exception { ShadowAlertDialog.reset(); click(bm, button); until(() -> !status(bm).equals("İşleniyor…")); return status(bm).isEmpty() ? dialog() : status(bm); }

    @Test public void registryLookupByCallAndById() throws Exception {
        set(bm, "Çağrı işareti veya DMR ID", "ta1obx");
        String found = run("Kimlik sorgula");
        assertTrue(found, found.contains("İstasyon kimliği · ta1obx") && found.contains("\"id\":2862001") && found.contains("Ahmet") && found.contains("\"id\":286200101"));
        set(bm, "Çağrı işareti veya DMR ID", "2863002");
        assertTrue(run("Kimlik sorgula").contains("\"callsign\":\"TA2DMR\""));
        set(bm, "Çağrı işareti veya DMR ID", "TA9ZZZ");
        assertEquals("Kayıt veya cihaz bulunamadı.", run("Kimlik sorgula"));
    }

    @Test public void talkgroupSearchSavesTheDmrTarget() throws Exception {
        click(bm, "Konuşma gruplarında ara");
        until(() -> text(bm.body).contains("28699 · ObroNex Test"));
        set(bm, "TG numarası veya isim", "ege");
        assertFalse(text(bm.body).contains("286 · Turkey"));
        bm.prefs.edit().putBoolean("dmrPrivate", true).apply();
        click(bm, "2864 · TR Ege");
        assertEquals("DMR hedefi TG 2864 olarak kaydedildi.", status(bm));
        assertEquals(2864, bm.prefs.getInt("dmrTarget", 0)); assertFalse(bm.prefs.getBoolean("dmrPrivate", true));
        set(bm, "TG numarası veya isim", "yok böyle");
        assertTrue(text(bm.body).contains("Eşleşen konuşma grubu bulunamadı."));
    }

    @Test public void deviceToolsWithTheApiKey() throws Exception {
        bm.prefs.edit().putString("dmrPeer", DEVICE).putInt("dmrTarget", 2864).apply();
        click(bm, "Cihaz ve statik TG yönetimi"); set(bm, "BrandMeister API v2 anahtarı", KEY);
        Spinner slot = BuildTest.find(bm.body, Spinner.class); slot.setSelection(2);
        String device = run("Cihaz bilgisini oku");
        assertTrue(device, device.contains("Cihaz · 286200101") && device.contains("\"callsign\":\"TA1OBX\""));
        assertEquals("Cihaz 286200101 TS2 statik TG 2864 eklendi.", run("Statik TG ekle"));
        assertTrue(run("Abonelikleri oku").contains("\"slot\":2,\"talkgroup\":2864}"));
        assertEquals("Cihaz 286200101 TS2 statik TG 2864 kaldırıldı.", run("Statik TG kaldır"));
        assertFalse(run("Abonelikleri oku").contains("\"talkgroup\":2864}"));
        assertEquals("Cihaz 286200101 TS2 dinamik gruplar düşürüldü.", run("Dinamik TG bağlantılarını bırak"));
        assertTrue(run("Abonelikleri oku").contains("\"dynamicSubscriptions\":[]"));
        slot.setSelection(1);
        assertEquals("Cihaz 286200101 TS1 QSO yönlendirmesi düşürüldü.", run("QSO rotasını bırak"));
        assertTrue(run("Abonelikleri oku").contains("\"callRoutes\":[]"));
        set(bm, "Cihaz ID", "286300201");
        assertEquals("Bu cihazı yönetme yetkiniz yok.", run("Cihaz bilgisini oku"));
    }

    @Test public void deviceToolsWithABadKeyAreRefused() throws Exception {
        click(bm, "Cihaz ve statik TG yönetimi"); set(bm, "Cihaz ID", DEVICE);
        assertEquals("Cihaz yönetimi için API v2 anahtarınızı girin.", run("Statik TG ekle"));
        set(bm, "BrandMeister API v2 anahtarı", "bm-wrong-key");
        for (String b : new String[]{"Cihaz bilgisini oku", "Abonelikleri oku", "Statik TG ekle", "Statik TG kaldır", "Dinamik TG bağlantılarını bırak", "QSO rotasını bırak"})
            assertEquals(b, "API anahtarı geçersiz veya süresi dolmuş.", run(b));
    }
}
