package com.obronex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does Android's part that Robolectric leaves out, for the launch example and the tests: real
 * AprsService/DmrService binders for bindService, the run-time permissions a user would grant,
 * and the stand-ins from stubs/ (servers started once per JVM, reused when already running).
 */
final class Host {
    static AprsService aprs;
    static DmrService dmr;

    private Host() {}

    static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        if (java.security.Security.getProvider("AndroidKeyStore") == null) java.security.Security.addProvider(new keystore.AndroidKeyStoreStub());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO);
        // An installed package always has a signer (MapTiles fingerprints it); Robolectric's has none.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo =
            new SigningInfo(3, List.of(new Signature(new byte[]{1, 2, 3})), null, null);
        aprs = bind(app, Robolectric.buildService(AprsService.class).create().get());
        dmr = bind(app, Robolectric.buildService(DmrService.class).create().get());
    }

    private static <T extends Service> T bind(Application app, T service) {
        Intent intent = new Intent(app, service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service.getClass()), service.onBind(intent));
        return service;
    }

    /** Starts python3 stubs/servers.py unless the stand-ins already listen, and waits for them. */
    static synchronized void servers() throws Exception {
        if (open(14580)) return;
        Process process = new ProcessBuilder("python3", "stubs/servers.py", "--parent-stdin", "--state", System.getProperty("stubs.state"))
            .redirectError(ProcessBuilder.Redirect.INHERIT).directory(new File(".")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line; (line = lines.readLine()) != null; ) if (line.contains("ready") || line.contains("already running")) break;
        for (int i = 0; i < 100 && !open(14580); i++) Thread.sleep(100);
    }

    private static boolean open(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 300);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
