package com.obronex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Before public void setUp() { Host.setUp(); }

    @Test public void everyAaptIdEqualsTheCommittedR() throws Exception {
        int count = 0;
        for (String line : Files.readAllLines(Paths.get("target/aapt/R.txt"))) {
            String[] part = line.split(" ");
            if (part[0].equals("int[]") || part[1].equals("styleable")) continue;
            Field field = Class.forName("com.obronex.mobile.R$" + part[1]).getField(part[2]);
            assertEquals(line, Integer.decode(part[3]).intValue(), field.getInt(null));
            count++;
        }
        int fields = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) fields += type.getFields().length;
        assertEquals(fields, count);
    }

    @Test public void assetsOpen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String name : new String[]{"trac_logo.png", "obronex_logo.png", "club_background.png"})
            try (InputStream in = app.getAssets().open(name)) { assertNotNull(name, BitmapFactory.decodeStream(in)); }
        for (String name : new String[]{"map.html", "leaflet.js", "leaflet.css", "brandmeister_masters.json"})
            try (InputStream in = app.getAssets().open(name)) { assertTrue(name, in.read() >= 0); }
    }

    @Test public void splashShowsBothSlidesThenOpensMainOnce() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        SplashActivity splash = controller.get();
        assertTrue(text(splash).contains("Türkiye Radyo Amatörleri Cemiyeti"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
        assertTrue(text(splash).contains("sürüm 0.2.3"));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        SplashActivity skipped = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Button skip = find(skipped.getWindow().getDecorView(), Button.class);
        skip.performClick();
        skip.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8000));
        assertEquals(MainActivity.class.getName(), shadowOf(skipped).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadowOf(skipped).getNextStartedActivity());
    }

    /** Every view under root, root first, depth first. */
    static List<android.view.View> views(android.view.View root) {
        List<android.view.View> out = new ArrayList<>(); out.add(root);
        if (root instanceof android.view.ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) out.addAll(views(group.getChildAt(i)));
        return out;
    }

    static String text(android.view.View root) { StringBuilder out = new StringBuilder(); for (android.view.View view : views(root)) if (view instanceof TextView text) out.append(text.getText()).append('\n'); return out.toString(); }

    static String text(android.app.Activity activity) { return text(activity.getWindow().getDecorView()); }

    static <T> T find(android.view.View root, Class<T> type) { return views(root).stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null); }
}
