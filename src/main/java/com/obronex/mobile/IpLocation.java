/*
 * Estimates the device position from its public IP by querying two lookup services in order and
 * returning the first reply that parses into a Result. parse rejects service-reported errors and
 * invalid or out-of-map coordinates, and text sanitises the city and region strings.
 */
package com.obronex.mobile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;

final class IpLocation {
    interface Fetcher { JSONObject get(String url) throws Exception; }

    static Result locate() throws Exception {
        return locate(url -> new JSONObject(new String(Http.bytes(url, "GET", null,
                Collections.singletonMap("Accept", "application/json"), 128_000), StandardCharsets.UTF_8)));
    }

    static Result locate(Fetcher fetcher) throws Exception {
        Exception last = null;
        for (String url : new String[]{"https://ipwho.is/", "https://ipapi.co/json/"}) {
            // Interruption is checked before each service and rethrown rather than recorded, so a
            // cancelled lookup stops instead of trying the next URL.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            try {
                return parse(fetcher.get(url), url.contains("ipwho") ? "ipwho.is" : "ipapi.co");
            } catch (InterruptedException interrupted) {
                throw interrupted;
            } catch (Exception error) { last = error; }
        }
        // Reached only when both services failed; the cause is the error from the last one tried.
        throw new IOException("Yaklaşık konum alınamadı. GPS kullanın veya konumu haritadan seçin.", last);
    }

    static Result parse(JSONObject data, String source) throws Exception {
        Object error = data.opt("error");
        // For example {"success":false} or {"error":true} is rejected, while {"error":false}, an
        // empty string or null passes.
        if (!data.optBoolean("success", true) || (error != null && error != JSONObject.NULL
                && !Boolean.FALSE.equals(error) && !error.toString().isEmpty())) {
            throw new IOException("Konum hizmeti isteği kabul etmedi.");
        }
        double lat = data.getDouble("latitude");
        double lon = data.getDouble("longitude");
        AprsProtocol.coordinates(lat, lon);
        // Latitude is limited to 85.0511 in either direction, so 86.0 fails here.
        if (Math.abs(lat) > 85.0511) throw new IOException("Harita sınırları dışında konum.");
        return new Result(lat, lon, text(data.opt("city")), text(data.opt("region")), source);
    }

    /**
     * Non-string values give an empty string; control characters become spaces, and the result is
     * trimmed and cut to 120 characters.
     */
    private static String text(Object value) {
        if (!(value instanceof String)) return "";
        String cleaned = ((String) value).replaceAll("[\\p{Cntrl}]", " ").trim();
        return cleaned.substring(0, Math.min(120, cleaned.length()));
    }

    record Result(double lat, double lon, String city, String region, String source) {}

    private IpLocation() { }
}
