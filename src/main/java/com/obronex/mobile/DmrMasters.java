/*
 * Supplies the list of DMR master servers as name, host and port rows. refresh downloads a
 * whitespace-separated host file through a replaceable fetcher, keeps valid lines whose first
 * column starts with "BM_", removes duplicates by host and port, and writes the list as JSON to an
 * AtomicFile cache. load reads that cache and falls back to a bundled JSON asset when the cache
 * can't be used. The CACHE lock covers file reads and writes, while REFRESH makes whole refreshes
 * run one at a time.
 */
package com.obronex.mobile;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses the Pi-Star DMR host list, caches it and falls back to the bundled master list.
 */
final class DmrMasters {
    static final String URL = "https://www.pistar.uk/downloads/DMR_Hosts.txt";
    static final int MAX_BYTES = 2_000_000;
    /**
     * The default transport caps the download at MAX_BYTES.
     */
    private static volatile Fetcher fetcher = url -> Http.bytes(url, "GET", null, Collections.emptyMap(), MAX_BYTES);
    private static final Object CACHE = new Object();
    /**
     * The download runs under REFRESH only, so a slow network does not block load, which needs
     * only CACHE.
     */
    private static final Object REFRESH = new Object();

    record Row(String name, String host, int port) {}
    record Catalog(List<Row> rows, boolean cached, long updated) {}

    interface Fetcher { byte[] get(String url) throws Exception; }

    static Fetcher replaceFetcher(Fetcher value) {
        var old = fetcher;
        fetcher = Objects.requireNonNull(value);
        return old;
    }

    /**
     * Falls back to the first row; both parsers throw on an empty result, so a parsed catalog has
     * at least one row.
     */
    static Row preferred(Catalog catalog) {
        for (var row : catalog.rows()) {
            if (row.host().equals("2061.master.brandmeister.network")) return row;
        }
        return catalog.rows().get(0);
    }

    static File cache(Context context) { return new File(context.getFilesDir(), "dmr_masters.json"); }

    static boolean validHost(String host) {
        if (host.isEmpty() || host.length() > 253) return false;
        // The -1 split keeps empty labels, so "a..b" and a trailing dot fail; each label is 1 to
        // 63 letters, digits or hyphens, with no hyphen at either end.
        for (var label : host.split("\\.", -1)) {
            if (!label.matches("[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?")) return false;
        }
        return true;
    }

    /**
     * Returns null rather than throwing so callers just skip bad entries; lowercasing makes the
     * host:port keys case-insensitive.
     */
    private static Row row(String name, String host, int port) {
        name = DmrIdentities.clean(name, 120);
        if (name.isEmpty() || !validHost(host) || port < 1 || port > 65535) return null;
        return new Row(name, host.toLowerCase(Locale.ROOT), port);
    }

    /**
     * Columns are whitespace-split: 0 is the name, 2 the host and 4 the port, e.g. "BM_Alpha_One x
     * host.example y 62031" gives name "BM Alpha One" and port 62031; the 1-5 digit check keeps
     * parseInt from failing.
     */
    static List<Row> parseHosts(byte[] data) throws IOException {
        if (data == null || data.length > MAX_BYTES) throw new IOException("Master listesi çok büyük.");
        var rows = new LinkedHashMap<String, Row>();
        for (var line : new String(data, StandardCharsets.UTF_8).split("\\r?\\n")) {
            var columns = line.trim().split("\\s+");
            if (columns.length < 5 || !columns[0].startsWith("BM_") || columns[0].length() > 120
                    || !columns[4].matches("[0-9]{1,5}")) continue;
            var row = row(columns[0].replace('_', ' '), columns[2], Integer.parseInt(columns[4]));
            if (row != null) {
                // The first row per host:port is kept, and more than 2048 distinct rows aborts the
                // parse.
                rows.putIfAbsent(row.host() + ":" + row.port(), row);
                if (rows.size() > 2048) throw new IOException("Master listesinde çok fazla kayıt var.");
            }
        }
        if (rows.isEmpty()) throw new IOException("BrandMeister sunucu listesi okunamadı.");
        return Collections.unmodifiableList(new ArrayList<>(rows.values()));
    }

    private static List<Row> parseJson(JSONArray values) throws IOException {
        var rows = new LinkedHashMap<String, Row>();
        // The 2048 limit applies to raw entries, before invalid ones are filtered out.
        if (values.length() > 2048) throw new IOException("Master listesinde çok fazla kayıt var.");
        for (var i = 0; i < values.length(); i++) {
            var o = values.optJSONObject(i);
            if (o == null) continue;
            var row = row(o.optString("name"), o.optString("host"), o.optInt("port", 0));
            if (row != null) rows.putIfAbsent(row.host() + ":" + row.port(), row);
        }
        if (rows.isEmpty()) throw new IOException("Kayıtlı master listesi okunamadı.");
        return Collections.unmodifiableList(new ArrayList<>(rows.values()));
    }

    interface Asset { byte[] read() throws Exception; }

    static Catalog load(Context context) throws Exception {
        return load(cache(context), () -> {
            try (var stream = context.getAssets().open("brandmeister_masters.json")) { return read(stream); }
        });
    }

    /**
     * A missing, corrupt or empty cache falls back to the asset with cached false and updated 0;
     * errors from the asset itself propagate.
     */
    static Catalog load(File file, Asset asset) throws Exception {
        synchronized (CACHE) {
            try (var stream = new AtomicFile(file).openRead()) {
                var stored = new JSONObject(new String(read(stream), StandardCharsets.UTF_8));
                return new Catalog(parseJson(stored.getJSONArray("masters")), true, stored.optLong("updated"));
            } catch (Exception ignored) {}
        }
        return new Catalog(parseJson(new JSONArray(new String(asset.read(), StandardCharsets.UTF_8))), false, 0);
    }

    static Catalog refresh(Context context) throws Exception {
        return refresh(cache(context), fetcher);
    }

    /**
     * Interruption is checked before the download and again after parsing; a fetch or parse
     * failure throws before the cache is touched, and the timestamp is taken only after a
     * successful parse.
     */
    static Catalog refresh(File cache, Fetcher transport) throws Exception {
        synchronized (REFRESH) {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Master listesi yenilemesi iptal edildi.");
        byte[] data;
        try { data = transport.get(URL); } catch (Exception e) {
            throw new IOException("Master listesi alınamadı. Kayıtlı listeyi kullanabilirsiniz.");
        }
        var rows = parseHosts(data);
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Master listesi yenilemesi iptal edildi.");
        var updated = System.currentTimeMillis();
        var array = new JSONArray();
        for (var row : rows) array.put(new JSONObject().put("name", row.name()).put("host", row.host()).put("port", row.port()));
        var output = new JSONObject().put("updated", updated).put("masters", array).toString().getBytes(StandardCharsets.UTF_8);
        synchronized (CACHE) {
            var stored = new AtomicFile(cache);
            FileOutputStream stream = null;
            try {
                stream = stored.startWrite();
                stream.write(output);
                stored.finishWrite(stream);
            } catch (IOException e) {
                // failWrite discards the partial file, so the previous cache stays readable.
                if (stream != null) stored.failWrite(stream);
                throw new IOException("Master listesi kaydedilemedi. Kayıtlı liste korunuyor.");
            }
        }
        return new Catalog(rows, true, updated);
    }
    }

    /**
     * Throws as soon as the total passes MAX_BYTES, so at most one extra 8192-byte buffer is held
     * beyond the limit.
     */
    private static byte[] read(InputStream input) throws IOException {
        var output = new ByteArrayOutputStream();
        var buffer = new byte[8192];
        int n;
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
            if (output.size() > MAX_BYTES) throw new IOException("Master listesi çok büyük.");
        }
        return output.toByteArray();
    }
}
