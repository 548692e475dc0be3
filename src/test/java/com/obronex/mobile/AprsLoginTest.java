package com.obronex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AprsLoginTest {
    private Application app;
    private File file;

    @Before public void setUp() throws Exception {
        Host.setUp();
        app = RuntimeEnvironment.getApplication();
        file = new File(app.getNoBackupFilesDir(), "aprs_login.enc");
        restart();
    }

    private static AprsLogin settle(AprsLogin login) throws Exception {
        login.idle().get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    /** A new process: the shared instance is dropped (file and key stay) and made again on the same file. */
    private AprsLogin restart() throws Exception {
        AprsLogin old = AprsLogin.replace(null);
        if (old != null) old.retire().get(10, TimeUnit.SECONDS);
        return settle(AprsLogin.shared(app));
    }

    private static boolean keyStored() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        return store.containsAlias("obronex.aprs.login.v1");
    }

    @Test public void verifiedLoginIsRestoredForItsCallAndRejectedOneIsErased() throws Exception {
        AprsLogin login = AprsLogin.shared(app);
        login.verified("TA1ABC-9", "12345");
        settle(login);
        assertTrue(login.persisted());
        assertEquals("", login.notice());
        assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("12345"));

        AprsLogin again = restart();
        assertTrue(again.ready());
        assertEquals("12345", again.password("TA1ABC-9"));
        assertEquals("", again.password("TA1ABC"));
        assertEquals("", again.notice());

        again.rejected("TA1ABC-9", "54321");
        settle(again);
        assertEquals("12345", again.password("TA1ABC-9"));
        again.rejected("TA1ABC-9", "12345");
        settle(again);
        assertEquals("", again.password("TA1ABC-9"));
        assertFalse(file.exists());
        assertFalse(keyStored());
        AprsLogin after = restart();
        assertEquals("", after.password("TA1ABC-9"));
        assertEquals("", after.notice());
    }

    @Test public void damagedRecordIsNotRestored() throws Exception {
        AprsLogin login = AprsLogin.shared(app);
        login.verified("TA1ABC-9", "12345");
        settle(login);
        assertTrue(keyStored());
        byte[] good = Files.readAllBytes(file.toPath());
        for (int index : new int[]{0, good.length - 1}) {  // header magic, then the last tag byte
            byte[] bad = good.clone();
            bad[index] ^= 1;
            Files.write(file.toPath(), bad);
            AprsLogin restored = restart();
            assertEquals("", restored.password("TA1ABC-9"));
            assertEquals("Kaydedilmiş APRS girişi açılamadı. Yeniden giriş yapabilirsiniz.", restored.notice());
        }
        Files.write(file.toPath(), good);
        assertEquals("12345", restart().password("TA1ABC-9"));
    }
}
