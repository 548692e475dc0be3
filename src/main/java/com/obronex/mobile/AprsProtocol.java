/*
 * Builds outgoing APRS-IS text lines (server login, addressed messages, acknowledgements and
 * position beacons) and parses incoming message and position packets, all as stateless static
 * functions. The builders validate their input and throw IllegalArgumentException with a Turkish
 * user-facing text; the parsers return null instead of throwing. call() normalizes the sender
 * callsign for every builder, radioText() reduces free text to printable ASCII, and coordinates()
 * range-checks both encoded and decoded positions.
 */
package com.obronex.mobile;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pure APRS-IS and APRS-message protocol construction and parsing. */
public final class AprsProtocol {
    /**
     * Accepts a base callsign of 1–6 letters or digits with an optional SSID from 0 to 15, so
     * "TA5ABC-7" matches and "TA5ABC-16" does not.
     */
    public static final Pattern CALL = Pattern.compile("[A-Z0-9]{1,6}(?:-(?:[0-9]|1[0-5]))?");
    /**
     * Allows at most 9 characters, starting with a letter or digit, so a target always fits the
     * 9-column addressee field that message() and acknowledgement() pad with "%-9s".
     */
    public static final Pattern TARGET = Pattern.compile("[A-Z0-9][A-Z0-9-]{0,8}");

    /**
     * Trims and upper-cases with Locale.ROOT before matching, so " ta5abc-7 " becomes "TA5ABC-7";
     * a null value fails on trim() with a NullPointerException.
     */
    public static String call(String value) {
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        if (!CALL.matcher(normalized).matches()) {
            throw new IllegalArgumentException("Geçerli çağrı işareti girin (ör. TA5ABC-7).");
        }
        return normalized;
    }

    public static void coordinates(double latitude, double longitude) {
        // Double.isFinite rejects NaN and infinities, which the magnitude checks alone would let
        // NaN through; the exact bounds ±90 and ±180 are accepted.
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
                || Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
            throw new IllegalArgumentException("Enlem −90…90, boylam −180…180 arasında olmalı.");
        }
    }

    /**
     * Replaces each Turkish letter with the ASCII letter at the same index in the second string,
     * then drops anything outside 32–126, so "Şükrü\n" becomes "Sukru" and other non-ASCII
     * characters vanish.
     */
    public static String radioText(String value) {
        String turkish = "çğıöşüÇĞİÖŞÜ", ascii = "cgiosuCGIOSU";
        StringBuilder out = new StringBuilder();
        for (char c : value.toCharArray()) {
            int index = turkish.indexOf(c);
            if (index >= 0) c = ascii.charAt(index);
            if (c >= 32 && c <= 126) out.append(c);
        }
        return out.toString();
    }

    public static String message(String sender, String target, String text, String id) {
        String caller = call(sender), to = target.trim().toUpperCase(Locale.ROOT);
        if (!TARGET.matcher(to).matches())
            throw new IllegalArgumentException("Hedef çağrı işareti geçersiz.");
        // Length is checked after transliteration and trimming, so the 67 limit counts the
        // characters actually sent; '{' is refused because it starts the message id appended
        // below.
        String body = radioText(text).trim();
        if (body.isEmpty() || body.length() > 67 || body.matches(".*[{|~].*"))
            throw new IllegalArgumentException("Mesaj 1–67 ASCII karakter olmalı; {, | ve ~ içeremez.");
        if (id != null && !id.matches("[A-Za-z0-9]{1,5}"))
            throw new IllegalArgumentException("Mesaj kimliği geçersiz.");
        // Example: sender "ta5abc-7", target "ta1x", text "hello", id "12" gives
        // "TA5ABC-7>APRS,TCPIP*::TA1X     :hello{12".
        return caller + ">APRS,TCPIP*::" + String.format(Locale.ROOT, "%-9s", to)
                + ":" + body + (id == null ? "" : "{" + id);
    }

    /**
     * Unlike message(), the target is matched exactly as passed, without trimming or upper-casing,
     * so a lower-case target is rejected; the id must be present and becomes ":ack12" style text.
     */
    public static String acknowledgement(String sender, String target, String id) {
        if (!TARGET.matcher(target).matches() || !id.matches("[A-Za-z0-9]{1,5}"))
            throw new IllegalArgumentException("ACK geçersiz.");
        return call(sender) + ">APRS,TCPIP*::" + String.format(Locale.ROOT, "%-9s", target) + ":ack" + id;
    }

    private static String component(double value, int degreeDigits, char positive, char negative) {
        // Counts hundredths of a minute (6000 per degree) and rounds once, so minutes never print
        // as 60.00: 41.015 gives 246090, that is 41 degrees and 00.90 minutes, "4100.90N".
        long total = Math.round(Math.abs(value) * 6000d);
        return String.format(Locale.ROOT, "%0" + degreeDigits + "d%05.2f%c",
                total / 6000, (total % 6000) / 100d, value < 0 ? negative : positive);
    }

    public static String beacon(String sender, double latitude, double longitude, String comment) {
        return beacon(sender, latitude, longitude, comment, ">");
    }

    public static String beacon(String sender, double latitude, double longitude,
                                String comment, String symbol) {
        coordinates(latitude, longitude);
        if (symbol.length() != 1 || symbol.charAt(0) < 33 || symbol.charAt(0) > 126) {
            throw new IllegalArgumentException("APRS sembolü tek bir ASCII karakteri olmalı.");
        }
        // Uses the '=' position type with the '/' symbol table; the comment is cut to 120
        // characters after ASCII filtering, e.g. "TA5ABC-7>APRS,TCPIP*:=4100.90N/02858.80E>hi".
        return call(sender) + ">APRS,TCPIP*:="
                + component(latitude, 2, 'N', 'S') + "/" + component(longitude, 3, 'E', 'W')
                + symbol + radioText(comment).substring(0, Math.min(120, radioText(comment).length()));
    }

    /**
     * kind is "ack", "rej" or "message"; id is null when the message carried none.
     */
    public record Message(String sender, String kind, String text, String id) {}

    public static Message parseMessage(String info, String ownCall) {
        int colon = info.indexOf(':'), arrow = info.indexOf('>');
        // Requires "SOURCE>path:body" with a non-empty source before the first colon.
        if (colon < 0 || arrow < 1 || arrow >= colon) return null;
        String from = info.substring(0, arrow).toUpperCase(Locale.ROOT), body = info.substring(colon + 1);
        // The body must be ":" + a 9-character addressee + ":", and the trimmed addressee must
        // equal ownCall ignoring case; otherwise the packet is not for us.
        if (!TARGET.matcher(from).matches() || body.length() < 11 || body.charAt(0) != ':' || body.charAt(10) != ':'
                || !body.substring(1, 10).trim().equalsIgnoreCase(ownCall)) return null;
        String content = body.substring(11);
        // An ack or rej carries only the 1–5 character id, optionally followed by "}" and a
        // trailer, and has empty text.
        Matcher acknowledgement = Pattern.compile("^(ack|rej)([A-Za-z0-9]{1,5})(?:\\}.*)?$").matcher(content);
        if (acknowledgement.matches()) return new Message(from, acknowledgement.group(1), "", acknowledgement.group(2));
        // A trailing "{id" (optionally "}…") is split off, so "hello{12" yields text "hello" and
        // id "12"; text without it keeps id null.
        Matcher identified = Pattern.compile("\\{([A-Za-z0-9]{1,5})(?:\\}.*)?$").matcher(content);
        if (identified.find()) return new Message(from, "message", content.substring(0, identified.start()), identified.group(1));
        return new Message(from, "message", content, null);
    }

    public record Position(String call, double lat, double lon) {}
    /**
     * Matches the uncompressed form: latitude DDMM.mm with N/S, symbol table character, longitude
     * DDDMM.mm with E/W, and a printable symbol code.
     */
    private static final Pattern POSITION = Pattern.compile(
            "^(\\d{2})(\\d{2}\\.\\d{2})([NS])([/\\\\A-Z0-9])(\\d{3})(\\d{2}\\.\\d{2})([EW])([!-~])");

    /**
     * Reads each character minus 33 as a base-91 digit, most significant first; a character
     * outside 33–123 throws, which parsePosition turns into null.
     */
    private static long base91(String text) {
        long value = 0;
        for (char c : text.toCharArray()) {
            if (c < 33 || c > 123) throw new IllegalArgumentException();
            value = value * 91 + c - 33;
        }
        return value;
    }

    public static Position parsePosition(String packet) {
        try {
            int colon = packet.indexOf(':'), arrow = packet.indexOf('>');
            if (colon < 0 || arrow < 1 || arrow >= colon) return null;
            String source = packet.substring(0, arrow).toUpperCase(Locale.ROOT), body = packet.substring(colon + 1);
            if (body.isEmpty()) return null;
            char type = body.charAt(0); String payload;
            // '!' and '=' have no timestamp; '/' and '@' skip a 7-character timestamp ending in z,
            // h or /.
            if (type == '!' || type == '=') payload = body.substring(1);
            else if ((type == '/' || type == '@') && body.length() >= 8 && body.substring(1, 8).matches("\\d{6}[zh/]")) payload = body.substring(8);
            else if (type == ';' && body.length() >= 18 && body.charAt(10) == '*') {
                // An object (';') reports its trimmed 9-character name as the source, with '*' at
                // index 10 and the payload after the timestamp at 18.
                source = body.substring(1, 10).trim(); payload = body.substring(18);
            }
            else if (type == ')') {
                int end = body.indexOf('!', 1);
                // The item name between ')' and '!' must be 1–9 characters.
                if (end < 2 || end > 10) return null;
                source = body.substring(1, end); payload = body.substring(end + 1);
            } else return null;

            double latitude, longitude;
            Matcher uncompressed = POSITION.matcher(payload);
            // POSITION is anchored with ^, so find() only matches at the start of the payload;
            // minutes of 60 or more are rejected, and "4100.90N" decodes to 41 + 0.90/60 = 41.015.
            if (uncompressed.find()) {
                double latitudeMinutes = Double.parseDouble(uncompressed.group(2));
                double longitudeMinutes = Double.parseDouble(uncompressed.group(6));
                if (latitudeMinutes >= 60 || longitudeMinutes >= 60) return null;
                latitude = (Integer.parseInt(uncompressed.group(1)) + latitudeMinutes / 60) * (uncompressed.group(3).equals("S") ? -1 : 1);
                longitude = (Integer.parseInt(uncompressed.group(5)) + longitudeMinutes / 60) * (uncompressed.group(7).equals("W") ? -1 : 1);
            } else {
                // Compressed form: a symbol-table character followed by four base-91 latitude and
                // four base-91 longitude characters, at least 13 characters in all.
                if (payload.length() < 13 || "/\\ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".indexOf(payload.charAt(0)) < 0) return null;
                latitude = 90d - base91(payload.substring(1, 5)) / 380926d;
                longitude = -180d + base91(payload.substring(5, 9)) / 190463d;
            }
            coordinates(latitude, longitude);
            return new Position(source, latitude, longitude);
        } catch (RuntimeException invalid) {
            return null;
        }
    }

    public static String login(String sender, String passcode, String filter) {
        String caller = call(sender);
        // The passcode is "-1" or up to five digits; CR and LF are refused so the filter cannot
        // end the login line early.
        if (!passcode.matches("-1|[0-9]{1,5}") || filter.contains("\r") || filter.contains("\n") || filter.length() > 150) {
            throw new IllegalArgumentException("Passcode veya filtre geçersiz.");
        }
        return "user " + caller + " pass " + passcode + " vers ObroNexAndroid 0.1 filter " + filter;
    }

    public static boolean verified(String line, String sender) {
        // Pattern.quote makes regex characters in the callsign literal, and "verified" must
        // directly follow it as a whole word, matched case-insensitively.
        return Pattern.compile("^#\\s*logresp\\s+" + Pattern.quote(sender)
                + "\\s+verified\\b", Pattern.CASE_INSENSITIVE).matcher(line).find();
    }

    private AprsProtocol() {}
}
