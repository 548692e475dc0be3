/*
 * Shows two timed slides, stage 0 and then stage 1, each with a logo from assets, a caption, a
 * subtitle and a two-step progress bar, then opens MainActivity. The timer for the current slide
 * is tracked as remaining milliseconds, the resume time and a running flag. onResume posts advance
 * after the remaining time, and onPause subtracts the elapsed time and cancels the post, so a
 * paused slide continues with only what was left. stage and remaining survive recreation through
 * the saved state. openApp is reached either when the last slide ends or through the skip button,
 * and the opened flag lets only the first call act.
 */
package com.obronex.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public final class SplashActivity extends Activity {
    /**
     * Each slide lasts this long in resumed time; time spent paused does not count.
     */
    private static final long SLIDE_MS = 3500L;
    /**
     * Runs on the main looper; advance is a single stored Runnable so that removeCallbacks can
     * match the posted instance.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private int stage;
    /**
     * Time left on the current slide, reset to SLIDE_MS when moving to stage 1.
     */
    private long remaining = SLIDE_MS;
    /**
     * elapsedRealtime at the last schedule; it is valid only while running is true.
     */
    private long resumedAt;
    private boolean running;
    private boolean opened;
    private ImageView image;
    private TextView caption;
    private TextView subtitle;
    private View[] steps;
    private final Runnable advance = this::advance;

    private int dp(float value) { return BrandUi.dp(this, value); }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A launcher start into a task that already has a root just closes this duplicate splash.
        if (!isTaskRoot() && Intent.ACTION_MAIN.equals(getIntent().getAction())
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
            finish();
            return;
        }
        if (saved != null) {
            stage = saved.getInt("stage", 0);
            // Floored at 1 ms so that a saved value at or below zero still posts normally.
            remaining = Math.max(1L, saved.getLong("remaining", SLIDE_MS));
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackground(BrandUi.gradient(this, 0xff09121f, 0xff0c2030, 0));
        root.setPadding(dp(24), dp(20), dp(24), dp(16));
        setContentView(root);
        // From API 30 the layout is drawn edge to edge, and each side's system bar inset is added
        // to its base padding, for example 24dp plus the left bar width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                view.setPadding(dp(24) + bars.left, dp(20) + bars.top, dp(24) + bars.right, dp(16) + bars.bottom);
                return insets;
            });
        }
        image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setAdjustViewBounds(false);
        // Zero height with weight 1 lets the logo take all space not used by the text, the
        // progress bar and the button.
        root.addView(image, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        caption = label(20, 0xffedf5fc, true);
        caption.setPadding(0, dp(16), 0, dp(8));
        root.addView(caption, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        subtitle = label(12, 0xff91a8bd, false);
        root.addView(subtitle, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout progress = new LinearLayout(this);
        progress.setGravity(Gravity.CENTER);
        progress.setPadding(0, dp(22), 0, dp(18));
        steps = new View[]{new View(this), new View(this)};
        for (View step : steps) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(30), dp(4));
            params.setMargins(dp(4), 0, dp(4), 0);
            progress.addView(step, params);
        }
        root.addView(progress);
        Button skip = new Button(this);
        skip.setText(R.string.open_application);
        skip.setAllCaps(false);
        skip.setTextColor(0xff09121f);
        skip.setTextSize(14);
        skip.setBackground(BrandUi.action(this, true));
        skip.setMinimumHeight(dp(48));
        skip.setOnClickListener(view -> openApp());
        root.addView(skip, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
        render();
    }

    private TextView label(int size, int color, boolean medium) {
        TextView view = new TextView(this);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(Typeface.create(medium ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        return view;
    }

    private void render() {
        // image stays null when onCreate finished a duplicate splash early.
        if (image == null) return;
        // Stage 0 shows the first asset and any other stage the second. A failed open leaves an
        // empty image, and try-with-resources closes the stream.
        try (InputStream source = getAssets().open(stage == 0 ? "trac_logo.png" : "obronex_logo.png")) {
            image.setImageBitmap(BitmapFactory.decodeStream(source));
        } catch (IOException ignored) {
            image.setImageDrawable(null);
        }
        image.setContentDescription(stage == 0 ? "TRAC Adana logosu" : "ObroNex logosu");
        caption.setText(stage == 0 ? R.string.splash_trac_title : R.string.splash_creators);
        subtitle.setText(stage == 0 ? getString(R.string.splash_trac_org)
                : getString(R.string.splash_brand_version, version()));
        for (int index = 0; index < steps.length; index++) {
            // The current stage's step gets a two-colour gradient, and the other step a flat
            // colour.
            steps[index].setBackground(BrandUi.gradient(this, index == stage ? 0xff35e0c5 : 0xff24394b, index == stage ? 0xff13b7eb : 0xff24394b, 3));
        }
        // Starts each slide transparent and fades the logo in over 220 ms.
        image.setAlpha(0f);
        image.animate().alpha(1f).setDuration(220L).start();
    }

    private String version() {
        // Any failure to read the package info yields an empty version string.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception ignored) { return ""; }
    }

    private void schedule() {
        // Skipped after opening, while finishing, or when no UI was built. Called from onResume
        // and again after the move to stage 1.
        if (opened || isFinishing() || image == null) return;
        resumedAt = SystemClock.elapsedRealtime();
        running = true;
        main.postDelayed(advance, remaining);
    }

    private void advance() {
        running = false;
        // Stage 0 moves to stage 1 with a fresh full duration; a timeout in stage 1 opens the app.
        if (stage == 0) {
            stage = 1;
            remaining = SLIDE_MS;
            render();
            schedule();
        } else {
            openApp();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        schedule();
    }

    @Override protected void onPause() {
        if (running) {
            // Example: with 3500 ms left and a pause 1200 ms after resuming, 2300 ms remain; the
            // floor keeps the result at 1 ms or more.
            remaining = Math.max(1L, remaining - (SystemClock.elapsedRealtime() - resumedAt));
            running = false;
        }
        main.removeCallbacks(advance);
        super.onPause();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        state.putInt("stage", stage);
        // While the timer runs, the left-over time is computed as in onPause without changing any
        // field; otherwise remaining already reflects earlier pauses.
        state.putLong("remaining", running
                ? Math.max(1L, remaining - (SystemClock.elapsedRealtime() - resumedAt)) : remaining);
        super.onSaveInstanceState(state);
    }

    private void openApp() {
        // The opened flag keeps a skip tap and the timer from both starting MainActivity.
        if (opened || isFinishing()) return;
        opened = true;
        main.removeCallbacks(advance);
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task instead of stacking
        // a new one, and finish removes the splash from the back stack.
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    @Override protected void onDestroy() {
        // The null token removes every pending post and message; the fade is cancelled and the
        // bitmap released from the view.
        main.removeCallbacksAndMessages(null);
        if (image != null) {
            image.animate().cancel();
            image.setImageDrawable(null);
        }
        super.onDestroy();
    }
}
