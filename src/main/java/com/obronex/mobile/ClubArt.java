/*
 * Draws club event images on 1080x1350 bitmaps and packs them, with a participant CSV, into a temp
 * file in the app cache. The item code picks the content: 0 is the poster, 1 the paged participant
 * list, 2 the QTH map and 3 all three. Codes 4, 5 and 6 give per-participant certificates, QSL
 * cards or both, plus a JSON manifest of SHA-256 hashes, and 7 gives the CSV alone. Each drawing
 * method starts with base(), which recycles the previous bitmap and replaces the shared bitmap and
 * canvas. Each image must therefore be encoded to PNG before the next one is drawn.
 */
package com.obronex.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ClubArt {
    private final Context context;
    private final JSONObject club;
    private final JSONObject event;
    private final JSONArray people;
    /**
     * One Paint is shared by every helper, and font() and round() overwrite its color, size and
     * typeface. Each draw step must set its own style, because values left by the previous step
     * carry over.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Only the bitmap from the latest base() call is live; base() recycles the one before it, and
     * export() recycles the last one in its finally block.
     */
    private Bitmap bitmap;
    private Canvas canvas;
    private static final int GOLD = 0xffedbd72;
    private static final int CYAN = 0xff5bd9e9;
    private static final int INK = 0xffeaf3fb;
    private static final int MUTED = 0xffadc3d9;

    private ClubArt(Context context, JSONObject club, JSONObject event, JSONArray people) {
        this.context = context;
        this.club = club;
        this.event = event;
        this.people = people;
    }

    /**
     * The caller owns the returned file. Items 4 to 6 need at least one participant, or an
     * IllegalArgumentException is thrown. If the thread is interrupted, an InterruptedIOException
     * is thrown between pages or between participants.
     */
    public static File export(
        Context context,
        JSONObject club,
        JSONObject event,
        JSONArray people,
        int item
    ) throws Exception {
        ClubArt art = new ClubArt(context, club, event, people);
        // Item 7 exports only the CSV; everything else is packed into a ZIP archive.
        File output = File.createTempFile(
            "obronex-export-",
            item == 7 ? ".csv" : ".zip",
            context.getCacheDir()
        );
        // The flag stays false on any exception, including interruption, so the finally block
        // deletes the partly written file rather than returning it.
        boolean success = false;
        try {
            if (item == 7) {
                try (FileOutputStream stream = new FileOutputStream(output)) {
                    stream.write(csv(people));
                }
            } else {
                try (ZipOutputStream zip = new ZipOutputStream(
                    new BufferedOutputStream(new FileOutputStream(output))
                )) {
                if (item == 0 || item == 3) art.writePng(zip, "Etkinlik_Duyurusu.png", art.poster());
                if (item == 1 || item == 3) {
                    // This is ceiling division with a floor of one page: 0 people gives 1 empty
                    // page, 16 people give (31)/16 = 1 page, and 17 give (32)/16 = 2 pages.
                    int pages = Math.max(1, (people.length() + 15) / 16);
                    for (int page = 0; page < pages; page++) {
                        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                        art.writePng(zip, String.format(Locale.ROOT, "Katilimcilar_%02d.png", page + 1), art.list(page));
                    }
                }
                if (item == 2 || item == 3) art.writePng(zip, "QTH_Koordinat_Haritasi.png", art.map());
                if (item >= 4 && item <= 6) {
                    if (people.length() == 0) throw new IllegalArgumentException("Önce katılımcı kaydedin.");
                    // The manifest gathers one record per written image, and paths holds the entry
                    // names used so far so clashes can be detected.
                    JSONArray manifest = new JSONArray(); HashSet<String> paths = new HashSet<>();
                    for (int index = 0; index < people.length(); index++) {
                        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                        JSONObject participant = people.getJSONObject(index);
                        // Item 6 runs the inner loop twice per participant, once for the
                        // certificate and once for the QSL card.
                        String[] kinds = item == 6 ? new String[] {"Sertifika", "QSL"}
                            : new String[] {item == 4 ? "Sertifika" : "QSL"};
                        for (String kind : kinds) {
                            // The id depends only on the event id and the callsign. It is the same
                            // for both kinds, and it is the same on every export.
                            String id = identifier(event.optString("id"), participant.optString("callsign"));
                            // A second participant with the same callsign gets its row number, since
                            // ZipOutputStream rejects a duplicate entry name. safe() maps any character
                            // outside A-Z, a-z, 0-9, '_' and '-' to '_', so "TA1/P" becomes "TA1_P"
                            // and cannot open a subfolder.
                            String path = kind + "/" + safe(participant.optString("callsign")) + "_" + id + ".png";
                            // For example, if "QSL/TA1ABC_<id>.png" is already taken and the clash
                            // is at index 4, the new entry becomes "QSL/TA1ABC_<id>_5.png".
                            if (!paths.add(path)) path = path.replace(".png", "_" + (index + 1) + ".png");
                            // The certificate is encoded at once, because the next certificate()
                            // call runs base(), which recycles this bitmap.
                            byte[] image = art.png(art.certificate(participant, kind, id));
                            write(zip, path, image);
                            manifest.put(new JSONObject()
                                .put("file", path)
                                .put("certificate_id", id)
                                .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(image))));
                        }
                    }
                    // The manifest is written after all images, since it lists every path and
                    // hash; toString(2) indents it by two spaces.
                    write(zip, "Belgeler.json", new JSONObject()
                        .put("club", club.optString("call"))
                        .put("event_id", event.optString("id"))
                        .put("event", event.optString("name"))
                        .put("files", manifest)
                        .toString(2)
                        .getBytes(StandardCharsets.UTF_8));
                }
                // The CSV and the readme text are added to every ZIP, whatever the item code.
                write(zip, "Katilimcilar.csv", csv(people));
                write(zip, "Beni_Oku.txt", "QTH paylaşım görseli enlem/boylam dağılımıdır. Locator konumları yaklaşık merkezdir. Belgeler çevrime katılımı gösterir; dijital imza değildir. Liste görsellerinde çok uzun alanlar kısaltılabilir; CSV tam değerleri içerir.\n".getBytes(StandardCharsets.UTF_8));
                }
            }
            success = true;
        } finally {
            // Only the last bitmap is still live here, because each earlier one was recycled by
            // the next base() call.
            if (art.bitmap != null) art.bitmap.recycle();
            if (!success) output.delete();
        }
        return output;
    }

    /**
     * Starts a new image: it fills the background asset, darkens it, adds the club logo box and
     * the app logo box, and writes the header text. Both the background and the app logo are
     * opened as assets, so a missing asset raises an IOException that fails the export.
     */
    private Bitmap base() throws IOException {
        if (bitmap != null) bitmap.recycle();
        bitmap = Bitmap.createBitmap(1080, 1350, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        try (InputStream input = context.getAssets().open("club_background.png")) {
            Bitmap original = BitmapFactory.decodeStream(input);
            if (original != null) {
                // This is cover scaling: the larger ratio fills both sides, and the overflow falls
                // outside the canvas, centered. For example, a 2160x1350 image gets scale max(0.5,
                // 1) = 1 and a left edge of -540.
                float scale = Math.max(1080f / original.getWidth(), 1350f / original.getHeight());
                float width = original.getWidth() * scale;
                float height = original.getHeight() * scale;
                canvas.drawBitmap(
                    original,
                    null,
                    new RectF((1080 - width) / 2, (1350 - height) / 2,
                        (1080 + width) / 2, (1350 + height) / 2),
                    paint
                );
                original.recycle();
            }
        }
        // An alpha of 0x66 lays a translucent dark layer over the background so the light text
        // stays readable.
        paint.setColor(0x66102030);
        canvas.drawRect(0, 0, 1080, 1350, paint);
        round(64, 58, 206, 200, 0xff102137); round(874, 58, 1016, 200, 0xff102137);
        String photo = club.optString("logo");
        // With no logo stored, the club callsign is fitted into the 120-px-wide left box in its
        // place.
        if (photo.isEmpty()) fit(club.optString("call"), 75, 112, 120, 27, CYAN, true);
        else try {
            // Malformed Base64 throws IllegalArgumentException, which is swallowed and leaves the
            // box empty; bytes that do not decode to an image give null and are skipped.
            byte[] data = Base64.decode(photo, Base64.DEFAULT);
            Bitmap logo = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (logo != null) { logo(logo, 72, 66, 198, 192); logo.recycle(); }
        } catch (IllegalArgumentException ignored) {}
        try (InputStream input = context.getAssets().open("obronex_logo.png")) {
            Bitmap app = BitmapFactory.decodeStream(input);
            if (app != null) { logo(app, 882, 66, 1008, 192); app.recycle(); }
        }
        draw("DERNEK ÇEVRİMLERİ", 240, 80, 19, CYAN, true);
        fit(club.optString("name"), 240, 117, 610, 30, INK, true);
        draw(club.optString("call"), 240, 163, 21, MUTED, false);
        return bitmap;
    }

    /**
     * Scales to fit inside the box (the smaller ratio) and centers the result. For example, a
     * 256x128 logo in a 126x126 box scales by 0.492 to 126x63 and sits 31.5 px below the box top.
     */
    private void logo(Bitmap logo, float left, float top, float right, float bottom) {
        float scale = Math.min((right - left) / logo.getWidth(),
            (bottom - top) / logo.getHeight());
        float width = logo.getWidth() * scale;
        float height = logo.getHeight() * scale;
        canvas.drawBitmap(logo, null,
            new RectF((left + right - width) / 2, (top + bottom - height) / 2,
                (left + right + width) / 2, (top + bottom + height) / 2), paint);
    }

    private void round(float left, float top, float right, float bottom, int color) {
        paint.setColor(color);
        canvas.drawRoundRect(left, top, right, bottom, 22, 22, paint);
    }

    private void font(float size, int color, boolean bold) {
        paint.setTextSize(size); paint.setColor(color);
        paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
    }

    private void draw(String value, float x, float y, float size, int color, boolean bold) {
        // Callers pass the top of the text, and ascent() is negative, so subtracting it moves the
        // baseline down by the font's ascent.
        font(size, color, bold); canvas.drawText(value, x, y - paint.ascent(), paint);
    }

    /**
     * Shrinks the font by 1 px at a time down to 10 px. If the text is still too wide, it drops
     * characters until the text plus an ellipsis fits. For example, at width 50 a long number
     * first shrinks and then ends in "…". The shrunken size stays set on paint.
     */
    private void fit(String value, float x, float y, float width, float size, int color, boolean bold) {
        font(size, color, bold);
        while (paint.measureText(value) > width && size > 10) { size--; paint.setTextSize(size); }
        if (paint.measureText(value) > width) {
            while (value.length() > 1 && paint.measureText(value + "…") > width)
                value = value.substring(0, value.length() - 1);
            value += "…";
        }
        canvas.drawText(value, x, y - paint.ascent(), paint);
    }

    /**
     * Shrinks to no less than 12 px and never truncates, so very long text can run past the width.
     * It is centered on the full 1080 px canvas.
     */
    private void center(String value, float y, float width, float size, int color, boolean bold) {
        font(size, color, bold);
        while (paint.measureText(value) > width && size > 12) { size--; paint.setTextSize(size); }
        canvas.drawText(value, (1080 - paint.measureText(value)) / 2, y - paint.ascent(), paint);
    }

    /**
     * Greedy word wrap that returns the y just below the last line, which lets callers stack
     * blocks. Lines step by size + 10, so size 52 gives 62 px per line. Blank text draws nothing
     * and returns y unchanged.
     */
    private float wrap(String value, float x, float y, float width, float size, int color, boolean bold) {
        font(size, color, bold); String remaining = value.trim();
        while (!remaining.isEmpty()) {
            int count = paint.breakText(remaining, true, width, null);
            // breakText returns 0 when even one character is wider than the width; forcing 1 keeps
            // the loop moving forward.
            if (count < 1) count = 1;
            if (count < remaining.length()) {
                // Moves the break back to the last space at or before the cut. A word with no
                // earlier space is split mid-word.
                int space = remaining.lastIndexOf(' ', count);
                if (space > 0) count = space;
            }
            String line = remaining.substring(0, count).trim();
            draw(line, x, y, size, color, bold);
            remaining = remaining.substring(count).trim();
            y += size + 10;
        }
        return y;
    }

    private void footer(String visibleCall) {
        paint.setColor(0xff3c5b70); canvas.drawRect(64, 1258, 1016, 1260, paint);
        draw(visibleCall, 64, 1280, 18, INK, false);
        draw("ObroNex", 902, 1280, 21, CYAN, true);
    }

    private Bitmap poster() throws IOException {
        base();
        draw(event.optString("mode") + " ÇEVRİMİ", 64, 254, 23, CYAN, true);
        float y = wrap(event.optString("name"), 64, 320, 952, 52, INK, true);
        // The schedule box starts between 550 and 650. A one-line title gives 320 + 62 + 35 = 417,
        // which is raised to 550. A four-line title gives 320 + 248 + 35 = 603, which is kept.
        y = Math.max(550, Math.min(650, y + 35));
        round(64, y, 1016, y + 200, 0xff102338);
        draw("TARİH / SAAT · TÜRKİYE", 94, y + 24, 19, CYAN, true);
        draw(ClubModel.stamp(event.optString("starts_at")), 94, y + 65, 38, INK, true);
        fit(event.optString("channel"), 94, y + 129, 880, 32, GOLD, true);
        draw("ÇEVRİM OPERATÖRÜ", 64, y + 235, 18, CYAN, true);
        fit(event.optString("operator_name") + " · " + event.optString("operator_call"), 64, y + 269, 952, 29, INK, true);
        wrap(event.optString("description"), 64, y + 325, 952, 24, MUTED, false);
        footer("73 · Aynı frekansta buluşalım");
        return bitmap;
    }

    private Bitmap list(int page) throws IOException {
        base();
        draw("ÇEVRİM KATILIMCILARI", 64, 240, 20, CYAN, true);
        fit(event.optString("name"), 64, 280, 952, 42, INK, true);
        draw(event.optString("mode") + " · " + ClubModel.stamp(event.optString("starts_at"))
            + " · " + people.length() + " katılımcı", 64, 344, 21, MUTED, false);
        round(64, 398, 1016, 1176, 0xff102338);
        draw("NO", 88, 420, 16, CYAN, true); draw("ÇAĞRI İŞARETİ", 146, 420, 16, CYAN, true);
        draw("İSİM", 365, 420, 16, CYAN, true); draw("QTH", 710, 420, 16, CYAN, true);
        // Each page shows rows page*16 to page*16+15, and the numbers count through the whole
        // list. Even rows get a stripe.
        for (int row = 0; row < 16 && page * 16 + row < people.length(); row++) {
            JSONObject participant = people.optJSONObject(page * 16 + row);
            // Rows are 42 px apart, so row 15 starts at 468 + 630 = 1098, inside the panel that
            // ends at 1176.
            float y = 468 + row * 42;
            if (row % 2 == 0) { round(78, y - 2, 1002, y + 36, 0xff142a40); }
            fit(String.valueOf(page * 16 + row + 1), 88, y, 50, 21, INK, false);
            fit(participant.optString("callsign"), 146, y, 200, 21, INK, true);
            fit(participant.optString("name"), 365, y, 324, 21, INK, false);
            fit(participant.optString("qth"), 710, y, 284, 21, INK, false);
        }
        footer("73 · Katılım listesi " + (page + 1) + "/" + Math.max(1, (people.length() + 15) / 16));
        return bitmap;
    }

    private Bitmap map() throws IOException {
        base();
        draw("QTH · KATILIM HARİTASI", 64, 246, 21, CYAN, true);
        fit(event.optString("name"), 64, 289, 952, 42, INK, true);
        ArrayList<JSONObject> located = new ArrayList<>();
        for (int index = 0; index < people.length(); index++) {
            JSONObject participant = people.optJSONObject(index);
            // optDouble gives NaN for a missing or non-numeric value, and isFinite rejects NaN and
            // infinities, so only usable coordinates reach the map.
            if (!participant.isNull("lat") && !participant.isNull("lon") && Double.isFinite(participant.optDouble("lat"))
                && Double.isFinite(participant.optDouble("lon"))) located.add(participant);
        }
        draw(located.size() + " / " + people.length() + " konum · "
            + ClubModel.stamp(event.optString("starts_at")), 64, 356, 21, MUTED, false);
        round(64, 407, 1016, 1197, 0xff102338);
        if (located.isEmpty()) center("Henüz konum bilgisi yok", 740, 850, 30, MUTED, false);
        else {
            // The starting extremes are the opposite world limits, so the first located point sets
            // all four bounds.
            double west = 180, east = -180, south = 90, north = -90;
            for (JSONObject participant : located) {
                west = Math.min(west, participant.optDouble("lon")); east = Math.max(east, participant.optDouble("lon"));
                south = Math.min(south, participant.optDouble("lat")); north = Math.max(north, participant.optDouble("lat"));
            }
            // Pad the bounding box so points at the edges stay inside the grid.
            double longitudePad = Math.max(1, east - west) * .18;
            // The minimum spans keep the ranges above zero. A single point at lat 39, lon 32 gets
            // a 0.18° longitude pad and a 0.108° latitude pad, giving west 31.82 and east 32.18,
            // so the projection below never divides by zero.
            double latitudePad = Math.max(.6, north - south) * .18;
            west -= longitudePad; east += longitudePad; south -= latitudePad; north += latitudePad;
            // Six lines split the plot area (x 105 to 977, y 445 to 1105) into five bands.
            // Longitude labels run along the bottom, and latitude labels run down the left side
            // from north.
            for (int step = 0; step < 6; step++) {
                float x = 105 + step * 872f / 5, y = 445 + step * 660f / 5;
                paint.setColor(0xff294459); canvas.drawLine(x, 445, x, 1105, paint);
                canvas.drawLine(105, y, 977, y, paint);
                draw(String.format(Locale.ROOT, "%.1f°", west + step * (east - west) / 5), x - 22, 1120, 16, MUTED, false);
                draw(String.format(Locale.ROOT, "%.1f°", north - step * (north - south) / 5), 66, y - 12, 15, MUTED, false);
            }
            for (JSONObject participant : located) {
                // Linear projection into the plot area. Latitude is flipped because canvas y grows
                // downward, so north lands near y 445.
                float x = (float) (105 + (participant.optDouble("lon") - west) / (east - west) * 872);
                float y = (float) (1105 - (participant.optDouble("lat") - south) / (north - south) * 660);
                paint.setColor(CYAN); canvas.drawCircle(x, y, 6, paint);
                // The label x is capped at 850, so a 130-px label next to a point near the right
                // edge stays inside the panel.
                fit(participant.optString("callsign"), Math.min(x + 10, 850), y - 22, 130, 16, INK, true);
            }
        }
        draw("Enlem / boylam dağılımı · Locator konumları yaklaşık merkezdir.", 96, 1155, 16, MUTED, false);
        footer("73 · Aynı frekansta buluşalım");
        return bitmap;
    }

    /**
     * kind chooses only the title line; the rest of the layout is the same for certificates and
     * QSL cards.
     */
    private Bitmap certificate(JSONObject participant, String kind, String id) throws IOException {
        base();
        round(64, 246, 1016, 1160, 0xff102338);
        center(kind.equals("QSL") ? "QSL · KATILIM KARTI" : "KATILIM SERTİFİKASI",
            290, 870, 36, GOLD, true);
        center(participant.optString("callsign"), 395, 850, 76, CYAN, true);
        float y = wrap(participant.optString("name"), 120, 480, 840, 28, INK, true);
        // The QTH line starts at most at y 620, whatever the length of the name above it.
        wrap(participant.optString("qth"), 120, Math.min(y + 16, 620), 840, 18, MUTED, false);
        paint.setColor(0xff38566b); canvas.drawRect(150, 714, 930, 716, paint);
        wrap(event.optString("name"), 130, 750, 820, 34, INK, true);
        center(event.optString("mode") + " · " + ClubModel.stamp(event.optString("starts_at")) + " TR",
            910, 840, 25, GOLD, true);
        center(event.optString("channel"), 958, 840, 28, INK, true);
        center("Operatör: " + event.optString("operator_name") + " · " +
            event.optString("operator_call"), 1010, 840, 23, MUTED, false);
        center("Katılımınız için teşekkür ederiz. 73!", 1070, 840, 22, INK, false);
        center("BELGE NO · " + id, 1112, 840, 16, MUTED, false);
        footer("Bu belge çevrime katılımı gösterir.");
        return bitmap;
    }

    /**
     * Takes the first 16 hex digits (64 bits) of the SHA-256 of "eventId:callsign" and uppercases
     * them. The same event and callsign always give the same id.
     */
    public static String identifier(String eventId, String callsign) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256")
            .digest((eventId + ":" + callsign).getBytes(StandardCharsets.UTF_8)))
            .substring(0, 16).toUpperCase(Locale.ROOT);
    }

    private static String safe(String value) { return value.replaceAll("[^A-Za-z0-9_-]", "_"); }
    /**
     * Each byte becomes two lowercase hex digits. The mask stops sign extension, so byte -1
     * becomes "ff".
     */
    private static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder();
        for (byte value : bytes) output.append(String.format(Locale.ROOT, "%02x", value & 255));
        return output.toString();
    }

    private byte[] png(Bitmap image) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        image.compress(Bitmap.CompressFormat.PNG, 100, output);
        return output.toByteArray();
    }

    private void writePng(ZipOutputStream zip, String name, Bitmap image) throws IOException {
        write(zip, name, png(image));
    }

    private static void write(ZipOutputStream zip, String name, byte[] bytes)
        throws IOException {
        // putNextEntry starts a new entry and closeEntry ends it. ZipOutputStream throws a
        // ZipException if an entry name repeats.
        zip.putNextEntry(new ZipEntry(name)); zip.write(bytes); zip.closeEntry();
    }

    /**
     * The leading BOM lets spreadsheet apps detect UTF-8. Columns are separated by semicolons and
     * rows end in CRLF. A missing or JSON-null field becomes an empty cell, and every other value
     * goes through UiActivity.csv.
     */
    public static byte[] csv(JSONArray people) {
        StringBuilder value = new StringBuilder("\uFEFFİsim;Çağrı işareti;QTH;Locator;Enlem;Boylam;DMR ID;Kaydeden\r\n");
        String[] keys = {"name", "callsign", "qth", "locator", "lat", "lon", "dmr_id", "logged_by"};
        for (int index = 0; index < people.length(); index++) {
            JSONObject row = people.optJSONObject(index);
            for (int column = 0; column < keys.length; column++) {
                if (column > 0) value.append(';');
                value.append(UiActivity.csv(row.isNull(keys[column]) ? "" : row.opt(keys[column])));
            }
            value.append("\r\n");
        }
        return value.toString().getBytes(StandardCharsets.UTF_8);
    }
}
