/*
 * Static validators and converters for form input: call signs, free text, Turkey-time dates,
 * Maidenhead locators and the server address. Each throws IllegalArgumentException with a
 * user-facing message on bad input, except stamp(), which falls back to its input. ClubClient uses
 * server() to normalize and re-check its stored address.
 */
package com.obronex.mobile;

import java.net.URI;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.Arrays;
import java.util.Locale;

public final class ClubModel {
    /** Türkiye saati: sabit UTC+3. */
    public static final ZoneOffset TR = ZoneOffset.ofHours(3);

    /** Tek tarih biçimi; STRICT çözümleme geçersiz ay/günü (31.02) reddeder. */
    public static final DateTimeFormatter FORM =
        DateTimeFormatter.ofPattern("dd.MM.uuuu HH:mm", Locale.ROOT)
            .withResolverStyle(ResolverStyle.STRICT);

    private ClubModel() {}

    /** Çağrı işaretini doğrular; dernek işaretleri `YM` ile başlamalı. */
    public static String call(String value, boolean club) {
        // Input is trimmed and upper-cased first: " ym1abc " becomes "YM1ABC", which is YM, a
        // digit and 1–7 letters or digits. In non-club mode "TA1ABC-7" also passes, because an
        // optional hyphen with a 1–2 digit suffix is allowed.
        String call = value.trim().toUpperCase(Locale.ROOT);
        boolean shape = club
            ? call.matches("YM[0-9][A-Z0-9]{1,7}")
            : call.matches("[A-Z0-9]{2,10}(?:-[0-9]{1,2})?");
        if (!shape)
            throw new IllegalArgumentException(club
                ? "Dernek çağrı işareti YM ile başlamalı." : "Çağrı işareti geçersiz.");
        return call;
    }

    /** En çok `max` karakter ve denetim karakteri yok; zorunlu değilse boş geçerli. */
    public static String text(String value, String label, int max, boolean required) {
        String text = value.trim();
        // The checks run on the trimmed text, and the length is counted in UTF-16 chars. An empty
        // value passes when not required, and any control character (tab, newline) fails.
        if ((required && text.isEmpty()) || text.length() > max
                || text.matches("(?s).*[\\p{Cntrl}].*")) {
            throw new IllegalArgumentException(label + ": geçerli bir değer girin (en çok "
                + max + " karakter).");
        }
        return text;
    }

    /** Türkiye saatiyle girilen biçimi ISO 8601 karşılığına çevirir. */
    public static String iso(String input) {
        try {
            // The local time is tagged with +03:00 instead of being shifted, so "24.10.2026 20:30"
            // gives "2026-10-24T20:30+03:00".
            return LocalDateTime.parse(input, FORM)
                .atOffset(TR).toString();
        } catch (DateTimeException e) {
            throw new IllegalArgumentException("Tarih biçimi: 24.10.2026 20:30 (Türkiye saati).");
        }
    }

    /** ISO anını Türkiye saatiyle gösterir; çözülmeyen değer olduğu gibi verilir. */
    public static String stamp(String iso) {
        try {
            // Any offset is moved to +03:00 first, so "2026-10-24T17:30Z" shows as "24.10.2026
            // 20:30".
            return OffsetDateTime.parse(iso)
                .atZoneSameInstant(TR)
                .format(FORM);
        } catch (DateTimeException e) {
            return iso;
        }
    }

    /** Maidenhead locator'dan dilim merkezi: {enlem, boylam}. */
    public static double[] locator(String value) {
        String loc = value.trim().toUpperCase(Locale.ROOT);
        if (!loc.matches("[A-R]{2}[0-9]{2}(?:[A-X]{2}(?:[0-9]{2})?)?"))
            throw new IllegalArgumentException("Locator 4, 6 veya 8 karakter olmalı (ör. KM76).");
        // Field letters step 20° of longitude and 10° of latitude, and square digits step 2° and
        // 1°. For KM76, lon = -180 + 10·20 + 7·2 = 34 and lat = -90 + 12·10 + 6 = 36.
        double lon = -180 + (loc.charAt(0) - 'A') * 20 + (loc.charAt(2) - '0') * 2;
        double lat = -90 + (loc.charAt(1) - 'A') * 10 + (loc.charAt(3) - '0');
        double lonSpan = 2, latSpan = 1;
        if (loc.length() >= 6) {
            // Subsquare letters split the square into 24 parts, giving spans of 2/24° of longitude
            // and 1/24° of latitude.
            lonSpan /= 24; latSpan /= 24;
            lon += (loc.charAt(4) - 'A') * lonSpan;
            lat += (loc.charAt(5) - 'A') * latSpan;
        }
        if (loc.length() == 8) {
            // The extended-square digits split the subsquare into 10 again.
            lonSpan /= 10; latSpan /= 10;
            lon += (loc.charAt(6) - '0') * lonSpan;
            lat += (loc.charAt(7) - '0') * latSpan;
        }
        // Half the final span is added to reach the cell centre, so KM76 returns {36.5, 35.0} with
        // latitude first.
        return new double[]{lat + latSpan / 2, lon + lonSpan / 2};
    }

    /** Saklı adres yol, kullanıcı bilgisi, sorgu ve parça içermeyen https URL olmalı. */
    public static String server(String input) {
        String value = input.trim();
        try {
            URI uri = new URI(value);
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null
                || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null || !Arrays.asList("", "/").contains(uri.getPath())
                || uri.getPort() > 65535 || uri.getPort() == 0)
                throw new IllegalArgumentException();
            return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
        } catch (Exception e) {
            throw new IllegalArgumentException(
                "Sunucu adresi https://adres biçiminde olmalı; yol, parola veya yönlendirme içermemeli.");
        }
    }
}
