/*
 * Builds the app's visuals in code, with no network or font loading. dp converts
 * density-independent units, gradient and action make rounded gradient backgrounds with a touch
 * ripple, and logo decodes a downsampled asset bitmap. Signal and Icon are Views that paint vector
 * shapes in onDraw and are hidden from accessibility services. Icon lays out its shapes on a
 * 24-unit grid, picks them by the kind fixed at construction, and tint changes its colour later.
 */
package com.obronex.mobile;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/** İkonlar, gradyanlar ve logo için ağ/font yüklemesi gerektirmeyen yerel paylaşımlı yardımcıları içerir. */
final class BrandUi {
    /**
     * Rounds density times v; for example, 16 dp at density 2.75 gives 44 px.
     */
    static int dp(Context c, float v) { return Math.round(c.getResources().getDisplayMetrics().density * v); }
    static GradientDrawable gradient(Context c, int startColor, int endColor, int radius) { GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{startColor, endColor}); d.setCornerRadius(dp(c, radius)); return d; }

    static Drawable action(Context c, boolean active) {
        int start = active ? 0xff35e0c5 : 0xff172b40, end = active ? 0xff13b7eb : 0xff102035;
        // Only inactive backgrounds get the 1 dp outline.
        GradientDrawable d = gradient(c, start, end, 16); if (!active) d.setStroke(dp(c, 1), 0xff294056);
        // 0x40FFFFFF is white at about 25% alpha, drawn over the gradient on touch.
        return new RippleDrawable(ColorStateList.valueOf(0x40FFFFFF), d, null);
    }

    /** Logoyu dörtte bir boyutta çözerek yükler; dosya açılamazsa görsel boş kalır. */
    static ImageView logo(Context c) {
        ImageView v = new ImageView(c);
        // If opening fails, the IOException is swallowed and the view is returned without an
        // image.
        try (InputStream in = c.getAssets().open("obronex_logo.png")) {
            // Each dimension is divided by four, so a 1024×1024 asset decodes to 256×256, one
            // sixteenth of the pixels.
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 4;
            v.setImageBitmap(BitmapFactory.decodeStream(in, null, options));
        } catch (IOException ignored) {}
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        v.setContentDescription("ObroNex logosu");
        return v;
    }

    private BrandUi() {}

    /** Sağ kenara yakın eşmerkezli sinyal halkaları çizer. */
    static final class Signal extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Signal(Context c) { super(c); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        /**
         * The rings are centred at 92% of the width and 55% of the height, with radii of 25, 47,
         * 69 and 91 dp. The outer ones can extend past the view edge; a solid 3 dp dot then marks
         * the centre.
         */
        @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); float d = getResources().getDisplayMetrics().density;
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.2f * d); p.setColor(0x3438ddcb);
            for (int i = 0; i < 4; i++) canvas.drawCircle(getWidth() * .92f, getHeight() * .55f, (25 + i * 22) * d, p);
            p.setStyle(Paint.Style.FILL); p.setColor(0xff38ddcb); canvas.drawCircle(getWidth() * .92f, getHeight() * .55f, 3 * d, p); }
    }

    static final class Icon extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * A rounded box from (2,3) to (22,18) with a tail down to (4,22), built once in grid units
         * so onDraw reuses it.
         */
        private final Path chat = new Path();
        private final int kind;
        private int color;

        public Icon(Context c) { this(c, 0, 0xFFEDF5FC); }
        Icon(Context c, int iconKind, int defaultColor) {
            super(c); kind = iconKind; color = defaultColor; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            chat.moveTo(4, 3); chat.lineTo(20, 3); chat.quadTo(22, 3, 22, 5); chat.lineTo(22, 16);
            chat.quadTo(22, 18, 20, 18); chat.lineTo(10, 18); chat.lineTo(4, 22); chat.lineTo(4, 18);
            chat.quadTo(2, 18, 2, 16); chat.lineTo(2, 5); chat.quadTo(2, 3, 4, 3);
        }
        /**
         * invalidate schedules a redraw so the new colour appears.
         */
        void tint(int newColor) { color = newColor; invalidate(); }

        @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); canvas.save();
            // The axes scale independently, so a non-square view stretches the shapes and the
            // 1.7-unit stroke with them.
            float sx = getWidth() / 24f, sy = getHeight() / 24f; canvas.scale(sx, sy);
            p.setColor(color); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.7f); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
            // Kinds 0 to 4 have their own branches; any other value draws a circle with eight
            // spokes.
            if (kind == 0) { canvas.drawCircle(12, 12, 8.3f, p); canvas.drawCircle(12, 12, 4.5f, p); canvas.drawLine(12, 12, 18, 6, p); canvas.drawCircle(12, 12, 1f, p); }
            else if (kind == 1) { for (int i = 0; i < 3; i++) { float y = 5 + i * 7; canvas.drawCircle(4, y, 1, p); canvas.drawLine(9, y, 21, y, p); } }
            else if (kind == 2) { canvas.drawPath(chat, p); canvas.drawLine(7, 8, 17, 8, p); canvas.drawLine(7, 12, 14, 12, p); }
            else if (kind == 3) { canvas.drawCircle(12, 8, 2, p); canvas.drawLine(12, 10, 7, 22, p); canvas.drawLine(12, 10, 17, 22, p); canvas.drawLine(9, 18, 15, 18, p);
                // Arcs starting at 140° with an 80° sweep cover the left side, and those at -40°
                // the right side, each as an inner and an outer pair.
                canvas.drawArc(5, 1, 19, 15, 140, 80, false, p); canvas.drawArc(1, -3, 23, 19, 140, 80, false, p);
                canvas.drawArc(5, 1, 19, 15, -40, 80, false, p); canvas.drawArc(1, -3, 23, 19, -40, 80, false, p); }
            else if (kind == 4) { canvas.drawRoundRect(2, 3, 22, 21, 2, 2, p); canvas.drawLine(12, 3, 12, 21, p); for (int i = 0; i < 3; i++) { float y = 7 + i * 4; canvas.drawLine(5, y, 9, y, p); canvas.drawLine(15, y, 19, y, p); } }
            else { canvas.drawCircle(12, 12, 7, p); canvas.drawCircle(12, 12, 2.5f, p); for (int i = 0; i < 8; i++) { canvas.save(); canvas.rotate(i * 45, 12, 12); canvas.drawLine(12, 1, 12, 4, p); canvas.restore(); } }
            // This restore undoes the scale. Each spoke also has its own save and restore, so the
            // 45° rotations do not accumulate.
            canvas.restore(); }
    }
}
