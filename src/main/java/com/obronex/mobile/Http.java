/*
 * Performs HTTPS requests over HttpURLConnection and returns either raw response bytes or a parsed
 * JSON value. bytes enforces the transport rules: an https URL, a TLS connection, no followed
 * redirects, fixed timeouts, header values without line breaks and a cap on the buffered body.
 * json builds the Accept, Content-Type and bearer Authorization headers around bytes, and object
 * narrows its result to a JSONObject. Every HTTP status of 300 or above surfaces as a Failure
 * carrying that status.
 */
package com.obronex.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class Http {
    /**
     * Seam for supplying the connection; the public bytes overload opens it with
     * URL.openConnection, while callers in the package can pass their own.
     */
    interface ConnectionFactory { HttpURLConnection open(URL url) throws IOException; }

    public static byte[] bytes(String url, String method, byte[] payload,
                               Map<String, String> headers, int maximum) throws IOException {
        return bytes(url, method, payload, headers, maximum,
                endpoint -> (HttpURLConnection) endpoint.openConnection());
    }

    static byte[] bytes(String url, String method, byte[] payload,
                               Map<String, String> headers, int maximum,
                               ConnectionFactory factory) throws IOException {
        URL endpoint = new URL(url);
        // Both checks run before any request is sent: a non-https URL fails here, and a factory
        // returning a plain HttpURLConnection fails at the next check.
        if (!"https".equals(endpoint.getProtocol())) throw new IOException("HTTPS adresi gerekli.");
        HttpURLConnection connection = factory.open(endpoint);
        if (!(connection instanceof HttpsURLConnection)) throw new IOException("TLS bağlantısı gerekli.");
        // Redirects are not followed, so a 3xx reaches the status check below instead of moving
        // the request to another address.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(18_000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("User-Agent", "ObroNexAndroid/0.2.3");
        try {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // A CR or LF in a value would split the header; a null value throws
                // NullPointerException here, so every value must be non-null.
                if (header.getValue().contains("\r") || header.getValue().contains("\n")) {
                    throw new IOException("Geçersiz başlık.");
                }
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (payload != null) {
                connection.setDoOutput(true);
                // Content-Length comes from the payload size; an empty array still sends a
                // zero-length body, while null sends none.
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
            }
            int status = connection.getResponseCode();
            if (status >= 300 && status < 400) {
                throw new Failure("Sunucu yönlendirmesi reddedildi. Doğrudan HTTPS adresi kullanın.", status);
            }
            // The error stream may be null; the body then stays empty and only the generic message
            // is used.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (stream != null) {
                try (InputStream input = stream) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                        // Checked after each chunk, so a body of exactly maximum bytes passes
                        // while one byte more throws; error bodies are capped too and then fail as
                        // plain IOException rather than Failure.
                        if (output.size() > maximum) throw new IOException("Sunucu yanıtı çok büyük.");
                    }
                }
            }
            byte[] result = output.toByteArray();
            if (status >= 400) {
                String message = "Sunucu işlemi reddetti (HTTP " + status + ").";
                try {
                    // A JSON body such as {"error":"denied"} replaces the generic message; a
                    // non-JSON body keeps it.
                    message = new JSONObject(new String(result, StandardCharsets.UTF_8)).optString("error", message);
                } catch (JSONException ignored) { /* retain generic message */ }
                throw new Failure(message, status);
            }
            return result;
        } finally {
            connection.disconnect();
        }
    }

    public static Object json(String url, String method, JSONObject data, String token) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        if (data != null) headers.put("Content-Type", "application/json");
        if (token != null && !token.isEmpty()) headers.put("Authorization", "Bearer " + token);
        byte[] response = bytes(url, method, data == null ? null : data.toString().getBytes(StandardCharsets.UTF_8),
                headers, 8_000_000);
        // An empty body becomes an empty JSONObject; otherwise nextValue may yield a JSONObject,
        // JSONArray, string, number or other value, which object can narrow.
        return response.length == 0 ? new JSONObject() : new JSONTokener(new String(response, StandardCharsets.UTF_8)).nextValue();
    }
    public static JSONObject object(Object value) throws IOException {
        if (!(value instanceof JSONObject)) throw new IOException("Sunucu yanıt biçimi geçersiz.");
        return (JSONObject) value;
    }

    /** HTTP failure carrying the server HTTP status. */
    public static final class Failure extends IOException {
        public final int status;

        public Failure(String message, int status) {
            super(message);
            this.status = status;
        }
    }

    private Http() { }
}
