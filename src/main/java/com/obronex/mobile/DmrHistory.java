/*
 * Checks call-history records parsed from JSON bytes and rebuilds each one into a fixed set of
 * fields. read returns an empty list for null, oversized, malformed or non-array input, then hands
 * arrays to normalize. normalize looks only at the last 2000 entries, skips any entry without an
 * RX or TX direction or with a repeated id, and trims, range-checks or nulls each field. snapshot,
 * candidates and csv run in-memory records through the same normalize, so exports follow the same
 * rules as loaded data.
 */
package com.obronex.mobile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Strict, bounded call-history validation and export. */
final class DmrHistory {
    private static final int LIMIT = 2000;
    /**
     * The byte limit is checked before decoding, so oversized input is never parsed.
     */
    private static final int MAX_BYTES = 4_000_000;

    static ArrayList<JSONObject> read(byte[] bytes) {
        if (bytes == null || bytes.length > MAX_BYTES) {
            return new ArrayList<>();
        }
        try {
            JSONTokener parser = new JSONTokener(new String(bytes, StandardCharsets.UTF_8));
            Object loaded = parser.nextValue();
            // nextClean returning anything but 0 means content follows the array, as in "[] x",
            // and the whole input is rejected.
            if (!(loaded instanceof JSONArray) || parser.nextClean() != 0) {
                return new ArrayList<>();
            }
            return normalize((JSONArray) loaded);
        } catch (JSONException ignored) {
            return new ArrayList<>();
        }
    }

    private static ArrayList<JSONObject> normalize(JSONArray loaded) {
        ArrayList<JSONObject> result = new ArrayList<>();
        HashSet<String> ids = new HashSet<>();
        // With 2500 entries the loop starts at index 500 and examines the final 2000; earlier
        // entries are ignored.
        for (int index = Math.max(0, loaded.length() - LIMIT); index < loaded.length(); index++) {
            JSONObject item = loaded.optJSONObject(index);
            if (item == null) continue;
            Object rawDirection = item.opt("direction");
            if (!"RX".equals(rawDirection) && !"TX".equals(rawDirection)) continue;
            String direction = (String) rawDirection;
            String id = text(item, "id", 40);
            // A missing or blank id gets a random UUID. Duplicates are judged on the cleaned id,
            // and the first occurrence wins.
            if (id.isEmpty()) id = UUID.randomUUID().toString();
            if (!ids.add(id)) continue;
            Object privateValue = item.opt("private");
            Object secondsValue = item.opt("seconds");
            // A non-number becomes NaN, so only finite values from 0 to 86400 seconds (one day)
            // survive; others become JSON null.
            double seconds = secondsValue instanceof Number
                    ? ((Number) secondsValue).doubleValue() : Double.NaN;
            try {
                result.add(new JSONObject()
                        .put("id", id)
                        .put("started_at", text(item, "started_at", 40))
                        .put("direction", direction)
                        .put("dmr_id", nullableId(item.opt("dmr_id")))
                        .put("name", text(item, "name", 100))
                        .put("callsign", text(item, "callsign", 16))
                        .put("target", nullableId(item.opt("target")))
                        .put("private", privateValue instanceof Boolean ? privateValue : JSONObject.NULL)
                        .put("seconds", Double.isFinite(seconds) && seconds >= 0 && seconds <= 86_400
                                ? seconds : JSONObject.NULL)
                        .put("completed", Boolean.TRUE.equals(item.opt("completed"))));
            } catch (JSONException ignored) {
                // Skip a record that cannot be built.
            }
        }
        return result;
    }

    static JSONArray snapshot(Collection<JSONObject> source) {
        JSONArray input = new JSONArray();
        for (JSONObject item : source) input.put(item);
        // Records lacking an id get a fresh UUID on every snapshot, so such ids differ between
        // calls.
        return new JSONArray(normalize(input));
    }

    /** Returns a valid DMR id from an exact decimal number or string, otherwise 0. */
    static int radioId(Object value) {
        if (!(value instanceof Number) && !(value instanceof String)) return 0;
        String text = value.toString();
        // The digits-only pattern rejects signs, decimals and exponents. A Double 1234.0 prints as
        // "1234.0" and returns 0. Values longer than a long overflow in parseLong and also return
        // 0.
        if (!text.matches("[0-9]+")) return 0;
        try {
            long parsed = Long.parseLong(text);
            // Accepted range is 1 to 16777215.
            return parsed < 1 || parsed > 0xFFFFFFL ? 0 : (int) parsed;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static Object nullableId(Object value) {
        int id = radioId(value);
        return id > 0 ? id : JSONObject.NULL;
    }

    private static String text(JSONObject item, String key, int limit) {
        Object value = item.opt(key);
        return value instanceof String ? DmrIdentities.clean((String) value, limit) : "";
    }

    static double elapsed(long milliseconds) {
        // Negative input clamps to 0 and the result is capped at 86400. For example, 12345 ms
        // gives 12.345 s, times 10 is 123.45, which rounds to 123, giving 12.3.
        return Math.round(Math.min(86_400.0, Math.max(0, milliseconds) / 1000.0) * 10.0) / 10.0;
    }

    /**
     * Keyed by callsign: a later RX record with the same callsign replaces the earlier values but
     * keeps the first insertion position.
     */
    static LinkedHashMap<String, JSONObject> candidates(Collection<JSONObject> source) {
        LinkedHashMap<String, JSONObject> result = new LinkedHashMap<>();
        JSONArray safe = snapshot(source);
        for (int index = 0; index < safe.length(); index++) {
            JSONObject item = safe.optJSONObject(index);
            String callsign = item.optString("callsign");
            if (item.optString("direction").equals("RX") && !callsign.isEmpty()) {
                int id = radioId(item.opt("dmr_id"));
                try {
                    result.put(callsign, new JSONObject()
                            .put("callsign", callsign)
                            .put("name", item.optString("name"))
                            .put("dmr_id", id > 0 ? String.valueOf(id) : ""));
                } catch (JSONException ignored) {
                    // Skip the record.
                }
            }
        }
        return result;
    }

    static byte[] csv(Collection<JSONObject> source) {
        // A leading byte-order mark lets spreadsheet programs detect UTF-8.
        StringBuilder output = new StringBuilder("\uFEFF");
        append(output, new Object[]{"Tarih / Saat", "Yön", "İsim", "Çağrı işareti",
                "DMR ID", "Hedef", "Çağrı türü", "Süre (sn)"});
        JSONArray safe = snapshot(source);
        for (int index = 0; index < safe.length(); index++) {
            JSONObject item = safe.optJSONObject(index);
            Object isPrivate = item.opt("private");
            append(output, new Object[]{item.opt("started_at"),
                    item.optString("direction").equals("RX") ? "Gelen" : "Giden",
                    item.opt("name"), item.opt("callsign"), item.opt("dmr_id"), item.opt("target"),
                    isPrivate instanceof Boolean
                            ? ((Boolean) isPrivate ? "Özel" : "Grup") : "Bilinmiyor",
                    item.opt("seconds")});
        }
        return output.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void append(StringBuilder output, Object[] fields) {
        for (int index = 0; index < fields.length; index++) {
            if (index > 0) output.append(',');
            Object value = fields[index];
            String cell = value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
            // Cells whose trimmed text starts with =, +, - or @ get a leading apostrophe so
            // spreadsheets show them as text rather than formulas.
            if (!cell.trim().isEmpty() && "=+-@".indexOf(cell.trim().charAt(0)) >= 0) cell = '\'' + cell;
            // Every cell is quoted with inner quotes doubled, and rows end with CRLF.
            output.append('"').append(cell.replace("\"", "\"\"")).append('"');
        }
        output.append("\r\n");
    }
}
