/*
 * Drives one Robolectric run from the launcher intent through SplashActivity into MainActivity and
 * then through every tab, saving a PNG of each screen. Between steps, idle advances the main
 * looper's virtual clock, so the splash timers fire without real waiting. The asserts check that
 * the splash starts MainActivity and that exactly six BrandUi.Icon views are found.
 */
package com.obronex.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start command: the launcher opens SplashActivity, both slides pass, MainActivity opens and each tab is shown; a PNG of each screen goes to target/screens/. */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
    @Test public void launch() throws Exception {
        // Qualifiers are set before Host.setUp and any activity build. xxhdpi is 3x, so 360dp by
        // 760dp gives 1080 by 2280 pixels, the size shot draws at.
        RuntimeEnvironment.setQualifiers("w360dp-h760dp-xxhdpi");
        Host.setUp();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Virtual time is 400 ms into the first slide here; adding 3500 ms reaches the second
        // slide, and another 3500 ms lets the splash start its next activity.
        idle(400);
        shot(splash, "1-splash-trac");
        idle(3500);
        shot(splash, "2-splash-obronex");
        idle(3500);
        // getNextStartedActivity yields the intent the splash started, and MainActivity is then
        // built from that same intent.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle(300);
        List<BrandUi.Icon> tabs = new ArrayList<>();
        icons(main.getWindow().getDecorView(), tabs);
        assertEquals(6, tabs.size());
        shot(main, "3-main");
        for (int tab = 0; tab < tabs.size(); tab++) {
            View target = tabs.get(tab);
            while (!target.hasOnClickListeners() && target.getParent() instanceof View) target = (View) target.getParent();
            target.performClick();
            idle(300);
            shot(main, "4-tab-" + tab);
        }
    }

    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * Depth-first pre-order walk, so tabs are listed in view-tree order, which sets the numbering
     * in the 4-tab-N file names.
     */
    private static void icons(View view, List<BrandUi.Icon> out) {
        if (view instanceof BrandUi.Icon) out.add((BrandUi.Icon) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) icons(((ViewGroup) view).getChildAt(i), out);
    }

    static void shot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = 1080, height = 2280;
        // EXACTLY specs force the decor view to the bitmap size whatever the window reports;
        // measure and layout must both run before draw.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
