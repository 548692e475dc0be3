/*
 * Resolves a 24-bit DMR ID to a callsign and name by trying two lookup endpoints in turn through a
 * replaceable fetcher, then normalizing whatever JSON comes back. It also covers the local
 * identity cache: merging a fresh lookup with an older row, deciding freshness by TTL, rebuilding
 * a validated map from stored bytes, and producing a size-bounded snapshot to store. Both
 * readCache and cacheSnapshot order rows newest first with ties by ascending ID, so the rows
 * dropped at the limits are the oldest.
 */
package com.obronex.mobile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Looks up DMR IDs (callsign and name) and reads and writes the local identity cache. */
final class DmrIdentities {
    /**
     * CACHE_ROWS caps the row count in both readCache and cacheSnapshot; CACHE_BYTES rejects
     * oversized input and bounds the estimated snapshot size.
     */
    private static final int CACHE_ROWS = 10_000, CACHE_BYTES = 2_000_000;

    record Identity(int id, String callsign, String name) {
        JSONObject json() throws JSONException { return new JSONObject().put("dmr_id",id).put("callsign",callsign).put("name",name); }
        /**
         * fetch uses this to decide whether to accept a result or try the next endpoint.
         */
        boolean known() { return !callsign.isEmpty() || !name.isEmpty(); }
    }

    interface Fetcher {
        Object get(String url) throws Exception;
    }

    /**
     * Volatile so a transport swapped in by replaceFetcher is seen by lookups started later on
     * other threads.
     */
    private static volatile Fetcher fetcher = url -> Http.json(url, "GET", null, "");

    /**
     * Returns the previous transport so a caller can restore it; null is rejected.
     */
    static Fetcher replaceFetcher(Fetcher next) {
        var old = fetcher;
        fetcher = Objects.requireNonNull(next);
        return old;
    }

    /**
     * Control characters become spaces, whitespace runs collapse to one space, then the text is
     * trimmed and cut to limit characters, e.g. "  AB\tC \n" with limit 3 gives "AB C" and then
     * "AB ", so a trailing space can survive the cut.
     */
    static String clean(String s, int limit) {
        if (s == null) return "";
        var value = s.replaceAll("[\\p{Cntrl}]", " ").replaceAll("\\s+", " ").trim();
        return value.substring(0, Math.min(limit, value.length()));
    }

    static Identity parse(Object data, int id) {
        if (id < 1 || id > 0xffffff) throw new IllegalArgumentException("DMR kimliği aralık dışında.");
        // Accepts a bare array, an object carrying a "results" array, or anything else wrapped as
        // a one-element array; entries that are not objects are skipped.
        var rows = data instanceof JSONArray array ? array
                : data instanceof JSONObject object ? object.optJSONArray("results") : null;
        if (rows == null) rows = new JSONArray().put(data);
        for (var i = 0; i < rows.length(); i++) {
            var o = rows.optJSONObject(i);
            if (o == null) continue;
            // Reads "id", else "ID", else "dmr_id"; a missing value becomes 0, which never matches
            // because id is at least 1.
            var found = o.optLong("id", o.optLong("ID", o.optLong("dmr_id", 0)));
            if (found != id) continue;
            var call = clean(o.optString("callsign", o.optString("Call", "")), 16).toUpperCase(Locale.ROOT);
            // Keeps only 1 to 7 letters or digits with an optional hyphen suffix of 1 to 3, e.g.
            // "TA1ABC-12" passes and anything longer becomes empty.
            if (!call.matches("[A-Z0-9]{1,7}(?:-[A-Z0-9]{1,3})?")) call = "";
            // With both parts empty the join is a single space, which clean reduces to "", so the
            // fallback below applies.
            var name = clean(clean(o.optString("fname"), 100) + " " + clean(o.optString("surname"), 100), 100);
            if (name.isEmpty()) name = clean(o.optString("Name", o.optString("name", "")), 100);
            return new Identity(id, call, name);
        }
        return new Identity(id, "", "");
    }

    static Identity fetch(int id) { return fetch(id, fetcher, () -> false); }

    static Identity fetch(int id, BooleanSupplier stopped) { return fetch(id, fetcher, stopped); }

    static Identity fetch(int id, Fetcher transport) { return fetch(id, transport, () -> false); }

    /**
     * Each URL is tried in order and the first known identity wins; stop and interrupt are checked
     * before each request, other exceptions skip to the next URL, and an unresolved identity is
     * returned if none answers.
     */
    static Identity fetch(int id, Fetcher transport, BooleanSupplier stopped) {
        if (id < 1 || id > 0xffffff) throw new IllegalArgumentException("DMR kimliği aralık dışında.");
        for (var url : new String[]{
                "https://database.radioid.net/api/dmr/user/?id=" + id,
                "https://api.brandmeister.network/v2/registry/" + id}) {
            try {
                if (stopped.getAsBoolean() || Thread.currentThread().isInterrupted()) break;
                var found = parse(transport.get(url), id);
                if (found.known()) return found;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception ignored) {}
        }
        return new Identity(id, "", "");
    }

    /** Fills empty fields of a fresh lookup from a previous cache row, if one exists. */
    static Identity merge(Identity fresh, JSONObject previous) {
        // Old values are only cleaned and truncated, and an old field is used only where the fresh
        // one is empty.
        return new Identity(
                fresh.id(),
                (fresh.callsign().isEmpty() && previous != null) ? clean(previous.optString("callsign"), 16) : fresh.callsign(),
                (fresh.name().isEmpty() && previous != null) ? clean(previous.optString("name"), 100) : fresh.name());
    }

    /** Unresolved results get a short TTL. */
    static long ttl(JSONObject row) {
        // Unresolved rows live 10 minutes (600,000 ms), resolved rows 7 days (604,800,000 ms).
        return row.optString("callsign").isEmpty() && row.optString("name").isEmpty()
                ? 10L * 60L * 1000L : 7L * 24L * 60L * 60L * 1000L;
    }

    static boolean fresh(JSONObject row, long now) {
        if (row == null) return false;
        var updated = row.optLong("updated");
        // A zero or future timestamp is never fresh; e.g. an unresolved row updated 5 minutes ago
        // gives 300,000 < 600,000 and counts as fresh.
        return updated > 0 && updated <= now && now - updated < ttl(row);
    }

    /**
     * Any failure (null, over CACHE_BYTES, a non-object top level, trailing text or a
     * JSONException) yields an empty map rather than partial rows.
     */
    static Map<Integer, JSONObject> readCache(byte[] binary, long now) {
        var result = new LinkedHashMap<Integer, JSONObject>();
        if (binary == null || binary.length > CACHE_BYTES) return result;
        try {
            var parser = new JSONTokener(new String(binary, StandardCharsets.UTF_8));
            var parsed = parser.nextValue();
            // A non-zero nextClean means non-whitespace follows the object.
            if (!(parsed instanceof JSONObject stored) || parser.nextClean() != 0) return result;
            var keys = stored.keys();
            while (keys.hasNext()) {
                var key = keys.next();
                var number = unsignedInteger(key);
                // Keys must be plain digit strings in range; leading zeros are accepted, so "007"
                // and "7" both become ID 7.
                if (number < 1 || number > 0xffffff) continue;
                var id = (int) number;
                var o = stored.optJSONObject(key);
                if (o == null) continue;
                var valid = true;
                // Any ID field present must equal the key, e.g. key "100" with "dmr_id":"101"
                // drops the row.
                for (var field : new String[]{"id", "ID", "dmr_id"}) {
                    if (o.has(field) && unsignedInteger(o.opt(field)) != id) valid = false;
                }
                if (!valid) continue;
                var call = clean(string(o, "callsign", "Call"), 16).toUpperCase(Locale.ROOT);
                if (!call.matches("[A-Z0-9]{1,7}(?:-[A-Z0-9]{1,3})?")) call = "";
                var name = clean(clean(string(o, "fname"), 100) + " " + clean(string(o, "surname"), 100), 100);
                if (name.isEmpty()) name = clean(string(o, "Name", "name"), 100);
                var updated = unsignedInteger(o.opt("updated"));
                var normalized = new Identity(id, call, name).json().put(
                        "updated", updated >= 0 && updated <= now ? updated : 0);
                var current = result.get(id);
                // Between duplicate keys the larger timestamp wins; on a tie the first one read
                // stays.
                if (current == null || normalized.optLong("updated") > current.optLong("updated")) {
                    result.put(id, normalized);
                }
            }
        } catch (JSONException ignored) {
            return new LinkedHashMap<>();
        }
        // Re-inserting in sorted order works because LinkedHashMap keeps insertion order.
        var rows = new ArrayList<>(result.entrySet());
        rows.sort(Comparator.<Map.Entry<Integer, JSONObject>>comparingLong(
                r -> r.getValue().optLong("updated")).reversed()
                .thenComparingInt(Map.Entry::getKey));
        result.clear();
        for (var i = 0; i < Math.min(CACHE_ROWS, rows.size()); i++) {
            var row = rows.get(i);
            result.put(row.getKey(), row.getValue());
        }
        return result;
    }
    static JSONObject cacheSnapshot(Map<Integer, JSONObject> cache) {
        var rows = new ArrayList<>(cache.entrySet());
        // Null or out-of-range keys and null rows are dropped before sorting.
        rows.removeIf(r -> r.getKey() == null || r.getKey() < 1 || r.getKey() > 0xffffff || r.getValue() == null);
        rows.sort(Comparator.<Map.Entry<Integer, JSONObject>>comparingLong(
                r -> r.getValue().optLong("updated")).reversed()
                .thenComparingInt(Map.Entry::getKey));
        var result = new JSONObject();
        // Serialized size estimate, starting with the enclosing braces.
        var bytes = 2;
        for (var row : rows) {
            // Rows that would exceed the byte budget are skipped, but later smaller rows may still
            // fit.
            if (result.length() >= CACHE_ROWS) break;
            var key = String.valueOf(row.getKey());
            var value = row.getValue();
            // Quoted key plus colon plus value bytes plus a comma after the first row, e.g. key
            // 1234 with a 60-byte value costs 6+1+60 = 67 bytes, bringing the total to 69.
            var length = JSONObject.quote(key).length() + 1
                    + value.toString().getBytes(StandardCharsets.UTF_8).length
                    + (result.length() > 0 ? 1 : 0);
            if (bytes + length <= CACHE_BYTES) {
                try { result.put(key, value); bytes += length; } catch (JSONException ignored) {}
            }
        }
        return result;
    }

    /**
     * Only String values count; numbers or objects under these names fall through to the next
     * field or to "".
     */
    private static String string(JSONObject row, String... fields) {
        for (var field : fields) {
            var value = row.opt(field);
            if (value instanceof String s) return s;
        }
        return "";
    }

    /**
     * Returns -1 for anything but an all-digit Number or String, so negatives, "7.0" and values
     * overflowing a long all give -1.
     */
    private static long unsignedInteger(Object value) {
        if (!(value instanceof Number) && !(value instanceof String)) return -1;
        var text = value.toString();
        if (!text.matches("[0-9]+")) return -1;
        try { return Long.parseLong(text); } catch (NumberFormatException ignored) { return -1; }
    }
}
