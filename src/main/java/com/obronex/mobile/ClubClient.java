/*
 * Sends JSON action requests to a configured https server through a pluggable transport and keeps
 * the bearer token only in memory. The server address and a device ID are persisted in the
 * "settings" preferences. A generation counter is raised by every clear(). request() snapshots
 * that counter before sending and drops any reply that arrives after it changed. The server, the
 * generation and the token are guarded by the instance monitor, while the token is also volatile
 * so authenticated() can read it without locking. Login, register and redeem replace the token
 * with the one the server returns, logout drops it, and a 401 on any other action drops it too.
 */
package com.obronex.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/** Dernek işlem istemcisi.
    Yerel depoda yalnızca sunucu adresi ve aygıt kimliği tutulur; erişim
    anahtarı yalnızca bellekte kalır. */
public final class ClubClient {
    /**
     * The public constructor binds send to Http::bytes; the package-private constructor accepts
     * any other implementation, which is called with the URL, method, body, headers and a size
     * limit.
     */
    interface Transport {
        byte[] send(String url, String method, byte[] body,
                    Map<String, String> headers, int limit) throws IOException;
    }

    private final SharedPreferences prefs;
    private final Transport transport;
    private String server;
    private String device;
    private volatile String token = "";   // eşzamanlı isteklerden okunur
    /**
     * Read and written only under the monitor; request() compares its snapshot with the current
     * value once the reply arrives.
     */
    private long generation;              // clear/configure sonrası eski isteğin sonucunu geçersiz kılar

    public ClubClient(Context context) {
        this(context, Http::bytes);
    }

    ClubClient(Context context, Transport transport) {
        this.transport = transport;
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        server = prefs.getString("clubServer", "");
        device = prefs.getString("clubDevice", "");
        if (device.isEmpty()) {
            device = UUID.randomUUID().toString();
            // The device ID is generated once and persisted, so every later instance sends the
            // same X-ObroNex-Device value.
            prefs.edit().putString("clubDevice", device).apply();
        }
    }

    public synchronized String server() { return server; }

    public synchronized void configure(String value) {
        String next = ClubModel.server(value);
        if (!next.equals(server)) clear();
        server = next;
        prefs.edit().putString("clubServer", server).apply();
    }

    public synchronized void clear() {
        generation++;
        token = "";
    }

    /**
     * Reads the volatile token without taking the lock, so it may briefly trail a request still in
     * flight.
     */
    public boolean authenticated() { return !token.isEmpty(); }

    /** İstekler `{ "action": string, "data": object }` gövdesiyle gider.
        clear/configure yeni oturum üretir ve devam eden isteğin cevabını atar. */
    public JSONObject request(String action, JSONObject data) throws Exception {
        boolean credential = Arrays.asList("login", "register", "redeem").contains(action);
        String fixedServer;
        String bearer;
        long requestGeneration;
        synchronized (this) {
            // The stored address is validated again, so an unconfigured empty server makes this
            // throw IllegalArgumentException before anything is sent.
            fixedServer = ClubModel.server(server);
            // Kimlik denemesinden önce eski anahtar bırakılır.
            if (credential) clear();
            bearer = token;
            // Token and generation are captured together under the lock, so the reply is judged
            // against the session that sent it.
            requestGeneration = generation;
        }
        JSONObject envelope = new JSONObject()
            .put("action", action).put("data", data == null ? new JSONObject() : data);
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-ObroNex-Device", device);
        if (!bearer.isEmpty()) headers.put("Authorization", "Bearer " + bearer);

        try {
            byte[] raw = transport.send(fixedServer + "/v1/action", "POST",
                envelope.toString().getBytes(StandardCharsets.UTF_8), headers, 8_000_000);
            JSONObject reply = new JSONObject(new String(raw, StandardCharsets.UTF_8));
            synchronized (this) {
                // Any clear() in between (configure to a new server, logout, another credential
                // request or a 401) discards this reply, even when the server succeeded.
                if (requestGeneration != generation) throw new IOException("Oturum değişti; eski istek sonucu kullanılmadı.");
                if (credential) {
                    String issued = reply.optString("token");
                    // The issued token must be 20–512 letters, digits, "_" or "-"; on rejection
                    // the token stays empty because the credential path already cleared it.
                    if (!issued.matches("[A-Za-z0-9_-]{20,512}"))
                        throw new IOException("Sunucu geçerli oturum oluşturamadı.");
                    token = issued;
                }
                // The reply is still returned after logout clears the session.
                if (action.equals("logout")) clear();
                return reply;
            }
        } catch (Http.Failure e) {
            // Kimlik işlemi dışındaki 401: anahtar geçersiz; oturum değişmediyse temizlenir.
            if (e.status == 401 && !Arrays.asList("login", "register", "redeem").contains(action)) {
                // The generation check keeps a stale 401 from wiping a token issued by a newer
                // login.
                synchronized (this) { if (requestGeneration == generation) clear(); }
            }
            throw e;
        }
    }
}
