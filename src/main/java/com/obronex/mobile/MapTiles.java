/*
 * Validates a CARTO basemap key and serves light_all raster tiles to a WebView: a tile path is
 * checked, fetched over HTTPS with the app's package name and signing-certificate fingerprint as
 * headers, and accepted only as a 256×256 image. Every rejected path, fetch error or wrong-sized
 * image becomes the same empty 503 response.
 */
package com.obronex.mobile;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

final class MapTiles {
    static String key(String raw) {
        String value = raw.trim();
        // Rejects an empty key, one longer than 512 characters, or one containing any control,
        // whitespace or space character after trimming.
        if (value.isEmpty() || value.length() > 512 || value.chars().anyMatch(c ->
                Character.isISOControl(c) || Character.isWhitespace(c)
                        || Character.isSpaceChar(c))) {
            throw new IllegalArgumentException("Geçerli CARTO basemap anahtarınızı girin.");
        }
        return value;
    }

    static WebResourceResponse carto(Context context, String path, String key) {
        return carto(context, path, key, (url, headers) ->
                Http.bytes(url, "GET", null, headers, 2_000_000));
    }

    static WebResourceResponse carto(Context context, String path, String key,
                                             Fetcher fetcher) {
        // Only paths like /rastertiles/light_all/3/4/2.png are forwarded: a zoom of one or two
        // digits and x and y of up to ten. key must be non-null, since this check precedes the
        // try.
        if (key.isEmpty() || path == null || !path.matches(
                "/rastertiles/light_all/[0-9]{1,2}/[0-9]{1,10}/[0-9]{1,10}\\.png")) {
            return unavailable();
        }
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("Accept", "image/png");
            headers.put("X-Android-Package", context.getPackageName());
            PackageManager packages = context.getPackageManager();
            Signature[] signers;
            // API level 28 and later read signers from signingInfo; older releases use the
            // signatures field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = packages.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
                signers = info.signingInfo.getApkContentsSigners();
            } else {
                signers = packages.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNATURES).signatures;
            }
            if (signers != null && signers.length > 0) {
                // SHA-1 of the first signer's certificate, written as colon-separated uppercase
                // hex, so bytes 0x0A and 0xFF become 0A:FF.
                byte[] fingerprint = MessageDigest.getInstance("SHA-1")
                        .digest(signers[0].toByteArray());
                StringJoiner hex = new StringJoiner(":");
                for (byte value : fingerprint) hex.add(String.format(Locale.ROOT, "%02X",
                        value & 0xff));
                headers.put("X-Android-Cert", hex.toString());
            }
            byte[] image = fetcher.get("https://basemaps.cartocdn.com" + path
                    + "?key=" + URLEncoder.encode(key, "UTF-8"), headers);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoding only the bounds checks dimensions without allocating a bitmap; data that
            // does not decode leaves outWidth at -1 and is refused.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(image, 0, image.length, options);
            if (options.outWidth != 256 || options.outHeight != 256) return unavailable();
            return new WebResourceResponse("image/png", null, 200, "OK",
                    Collections.emptyMap(), new ByteArrayInputStream(image));
        } catch (Exception error) {
            return unavailable();
        }
    }

    private static WebResourceResponse unavailable() {
        return new WebResourceResponse("text/plain", "UTF-8", 503, "Unavailable",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    interface Fetcher {
        byte[] get(String url, Map<String, String> headers) throws Exception;
    }

    private MapTiles() { }
}
