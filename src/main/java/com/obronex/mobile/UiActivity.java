/*
 * Base activity that builds each screen in code and gives subclasses widget helpers, background
 * work and document export. onCreate builds a header, a scrolling body and a status line;
 * subclasses fill body through title, note, field, select and button, and page clears it. Button
 * clicks and finished work both pass through guard, so their exceptions become status text. work
 * runs jobs on one background thread and posts results back to the main thread. saveFile hands a
 * cache file to the system document picker, and onActivityResult copies it to the chosen location
 * on a second thread; mapView builds a WebView whose requests are filtered for a bundled map page.
 */
package com.obronex.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;

public abstract class UiActivity extends Activity {
    /**
     * All colours are ARGB with full alpha; EDGE is also the 1dp stroke that bg draws around every
     * shape.
     */
    protected static final int BG = 0xff09121f, CARD = 0xff111f30, EDGE = 0xff22354a;
    protected static final int TEXT = 0xffedf5fc, MUTED = 0xff91a8bd, TEAL = 0xff36d6bd, AMBER = 0xffffb45e;

    protected final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so work jobs run one at a time in the order they were submitted.
     */
    protected final ExecutorService io = Executors.newSingleThreadExecutor();
    protected LinearLayout root, body;
    protected TextView status;
    /**
     * The cache file waiting for the document picker result; while it is non-null, further
     * saveFile calls are refused.
     */
    private File exportFile;
    /**
     * Kept apart from io so a document copy does not queue behind work jobs, and so onDestroy can
     * let a copy finish while cutting work short.
     */
    private final ExecutorService documentIo = Executors.newSingleThreadExecutor();
    protected boolean active;
    protected SharedPreferences prefs;

    protected int dp(float value) {
        // Converts dp to pixels for this screen; with density 2.75, dp(12) is 33 and dp(1) rounds
        // to 3.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    protected GradientDrawable bg(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        drawable.setStroke(dp(1), EDGE);
        return drawable;
    }

    protected LinearLayout col() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    protected LinearLayout row() {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    protected TextView label(String text, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return view;
    }

    protected void gap(LinearLayout parent, int height) {
        parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height)));
    }

    protected void note(String text) {
        TextView view = label(text, 12, MUTED, false);
        view.setLineSpacing(dp(3), 1);
        body.addView(view);
        gap(body, 12);
    }

    protected Button button(LinearLayout parent, String text, boolean primary, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setSingleLine(false);
        button.setMaxLines(4);
        button.setPadding(dp(12), dp(10), dp(12), dp(10));
        // Dark text on the primary background and light text on the other, as set just below.
        button.setTextColor(primary ? BG : TEXT);
        button.setBackground(BrandUi.action(this, primary));
        button.setMinimumHeight(dp(48));
        button.setStateListAnimator(null);
        // Routed through guard so an exception from the action shows in the status line.
        button.setOnClickListener(ignored -> guard(action));
        parent.addView(button, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        gap(parent, 10);
        return button;
    }

    protected EditText field(LinearLayout parent, String title, String defaultValue, boolean password) {
        parent.addView(label(title, 12, MUTED, true));
        gap(parent, 6);
        EditText input = new EditText(this);
        input.setTextColor(TEXT);
        input.setTextSize(14);
        input.setHintTextColor(MUTED);
        input.setSingleLine(true);
        input.setText(defaultValue);
        input.setPadding(dp(12), dp(10), dp(12), dp(10));
        input.setBackground(bg(0xff0b192a, 14));
        input.setInputType(InputType.TYPE_CLASS_TEXT
            | (password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_FLAG_CAP_SENTENCES));
        // Keeps the typed password out of saved view state, so it is not restored after the
        // activity is recreated.
        if (password) input.setSaveEnabled(false);
        parent.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        gap(parent, 14);
        return input;
    }

    protected Spinner select(LinearLayout parent, String title, String[] values, int current) {
        parent.addView(label(title, 12, MUTED, true));
        gap(parent, 6);
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, values);
        spinner.setAdapter(adapter);
        // A negative current, such as a not-found index, falls back to the first entry.
        spinner.setSelection(Math.max(0, current));
        spinner.setBackground(bg(CARD, 10));
        parent.addView(spinner, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
        gap(parent, 14);
        return spinner;
    }

    protected void title(String eyebrow, String name, String description) {
        LinearLayout hero = col();
        hero.setPadding(dp(16), dp(16), dp(16), dp(16));
        hero.setBackground(BrandUi.gradient(this, 0xff123b45, 0xff142b4a, 20));
        TextView tag = label(eyebrow, 10, TEAL, true);
        tag.setLetterSpacing(.13f);
        hero.addView(tag);
        gap(hero, 9);
        hero.addView(label(name, 25, TEXT, true));
        gap(hero, 8);
        TextView copy = label(description, 12, MUTED, false);
        copy.setLineSpacing(dp(2), 1);
        hero.addView(copy);
        body.addView(hero);
        gap(body, 20);
    }

    protected void page() {
        body.removeAllViews();
    }

    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // After recreation, exportFile is restored from the path saved in onSaveInstanceState, so
        // onActivityResult can still copy the file.
        if (bundle != null) {
            String pending = bundle.getString("pendingExport");
            if (pending != null) {
                try {
                    File candidate = new File(pending);
                    // Only restore a pending export that still lives inside the app cache.
                    if (candidate.isFile()
                        && candidate.getCanonicalPath().startsWith(getCacheDir().getCanonicalPath() + File.separator)) {
                        exportFile = candidate;
                    }
                } catch (IOException ignored) {
                }
            }
        }
        // Shared with subclasses; must be set before they read settings while building their
        // pages.
        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        root = col();
        root.setBackground(BrandUi.gradient(this, BG, 0xff0c1929, 0));
        setContentView(root);
        // From API 30 the window draws behind the system bars, so the root is padded by the bar
        // and keyboard insets to keep the header, body and status line visible and above the
        // keyboard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            });
        }
        LinearLayout header = row();
        header.setPadding(dp(16), dp(8), dp(20), dp(8));
        header.addView(BrandUi.logo(this), new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView subpageTitle = label("‹  ObroNex", 19, TEXT, true);
        subpageTitle.setPadding(0, dp(8), 0, dp(8));
        // Tapping the title closes this screen.
        subpageTitle.setOnClickListener(ignored -> finish());
        header.addView(subpageTitle, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        root.addView(header);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        body = col();
        body.setPadding(dp(20), dp(12), dp(20), dp(22));
        scroll.addView(body);
        // Height 0 with weight 1 gives the scroll view all space left between the header and the
        // status line.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        status = label("", 12, AMBER, false);
        status.setPadding(dp(20), dp(8), dp(20), dp(8));
        root.addView(status);
    }

    @Override protected void onStart() {
        super.onStart();
        // True from onStart until onStop.
        active = true;
    }

    @Override protected void onStop() {
        active = false;
        super.onStop();
    }

    @Override protected void onDestroy() {
        // Interrupts any running work job; results posted later are dropped by the isDestroyed
        // checks in work.
        io.shutdownNow();
        // shutdown lets an accepted document copy finish, so the chosen file is completed and its
        // temp source is deleted.
        documentIo.shutdown();
        super.onDestroy();
    }

    protected interface Work<T> {
        T run() throws Exception;
    }

    /**
     * A NumberFormatException gets a fixed localized message; other errors show their own message,
     * or a generic one when it is null.
     */
    protected void guard(Runnable action) {
        try {
            action.run();
        } catch (Exception error) {
            status.setText(error instanceof NumberFormatException
                ? getString(R.string.numeric_fields_invalid)
                : error.getMessage() != null ? error.getMessage() : getString(R.string.action_failed));
        }
    }

    /**
     * Shows the processing text, runs work on io, and on success clears the status and calls
     * complete on the main thread through guard. A failure in work shows its message and never
     * reaches complete; a destroyed activity gets neither.
     */
    protected <T> void work(Work<T> work, Consumer<T> complete) {
        status.setText(R.string.processing);
        io.execute(() -> {
            try {
                T result = work.run();
                main.post(() -> {
                    if (!isDestroyed()) {
                        status.setText("");
                        guard(() -> complete.accept(result));
                    }
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (!isDestroyed()) status.setText(error.getMessage() == null ? getString(R.string.action_failed) : error.getMessage());
                });
            }
        });
    }

    /**
     * Writes bytes to a new cache file and passes it to the file overload, which takes ownership
     * of it; if writing or handing off fails, the temp file is deleted and the error is rethrown.
     */
    protected void saveFile(String name, String type, byte[] bytes) {
        File file = null;
        try {
            file = File.createTempFile("obronex-document-", ".tmp", getCacheDir());
            try (FileOutputStream output = new FileOutputStream(file)) {
                output.write(bytes);
            }
            saveFile(name, type, file);
        } catch (IOException error) {
            if (file != null) file.delete();
            throw new IllegalStateException("Geçici çıktı dosyası oluşturulamadı.", error);
        } catch (RuntimeException error) {
            if (file != null) file.delete();
            throw error;
        }
    }

    /**
     * Only one export can be pending. A second request deletes its own file when it lives in the
     * cache and throws, which guard shows as a status message.
     */
    protected void saveFile(String name, String type, File file) {
        if (exportFile != null) {
            if (!file.equals(exportFile)) {
                try {
                    String cacheRoot = getCacheDir().getCanonicalPath() + File.separator;
                    if (file.getCanonicalPath().startsWith(cacheRoot)) file.delete();
                } catch (IOException ignored) {
                }
            }
            throw new IllegalStateException("Önce açık dosya kaydetme işlemini tamamlayın.");
        }
        // Set before launching so the result handler knows which file to copy; request code 90
        // ties the two together.
        exportFile = file;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType(type).putExtra(Intent.EXTRA_TITLE, name);
        try {
            startActivityForResult(intent, 90);
        } catch (RuntimeException error) {
            // If no activity can take the request, the pending state is cleared and the file
            // deleted so later exports are not blocked.
            exportFile = null;
            file.delete();
            throw error;
        }
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        // Lets onCreate restore the pending export if the activity is recreated while the picker
        // is open.
        if (exportFile != null) outState.putString("pendingExport", exportFile.getAbsolutePath());
        super.onSaveInstanceState(outState);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 90) {
            // exportFile is cleared before copying, so a new export may start while this copy
            // runs.
            File source = exportFile;
            exportFile = null;
            // Null when nothing was pending, for example when the restore check in onCreate
            // rejected the saved path.
            if (source == null) return;
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                Uri uri = data.getData();
                status.setText(R.string.document_saving);
                documentIo.execute(() -> {
                    String message;
                    try (InputStream input = new FileInputStream(source);
                         OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
                        if (output == null) throw new IOException("Dosya açılamadı.");
                        // Copies in 64 KiB chunks so large exports are not held in memory at once.
                        byte[] buffer = new byte[65536];
                        int read;
                        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                        message = getString(R.string.document_saved);
                    } catch (Exception error) {
                        message = getString(R.string.document_save_failed);
                    } finally {
                        // The temp file is removed whether the copy worked or failed.
                        source.delete();
                    }
                    String resultMessage = message;
                    main.post(() -> {
                        if (!isDestroyed()) status.setText(resultMessage);
                    });
                });
            } else {
                // A cancelled picker or a missing URI discards the temp file.
                source.delete();
            }
        }
    }

    protected String value(EditText edit) {
        // Trims surrounding spaces, which suits names and numbers.
        return edit.getText().toString().trim();
    }

    protected String secret(EditText edit) {
        // Not trimmed, because spaces at either end are part of a password.
        return edit.getText().toString();
    }

    protected void showText(String title, String value) {
        TextView text = label(value, 13, TEXT, false);
        text.setPadding(dp(18), dp(16), dp(18), dp(16));
        text.setTextIsSelectable(true);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        new AlertDialog.Builder(this).setTitle(title).setView(scroll)
            .setPositiveButton("Kapat", null).show();
    }

    /**
     * A WebView for assets/map.html (load it with loadUrl once placed). tiles answers
     * basemaps.cartocdn.com paths (null leaves them empty); finished runs when a page has loaded.
     */
    protected WebView mapView(Function<String, WebResourceResponse> tiles, Consumer<WebView> finished) {
        // JavaScript is on while file and content access and mixed content are off; the user agent
        // gets an app suffix appended.
        WebView map = new WebView(this); map.getSettings().setJavaScriptEnabled(true); map.getSettings().setAllowFileAccess(false); map.getSettings().setAllowContentAccess(false); map.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); map.getSettings().setUserAgentString(map.getSettings().getUserAgentString() + " ObroNexAndroid/0.2");
        map.setWebViewClient(new WebViewClient() {
            // Serves bundled assets, lets OSM tiles through, hands CARTO tiles to tiles when given and answers every other request with an empty body.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // Only https URLs on the appassets host under /assets/ without ".." are served
                // from the APK assets; substring(8) drops "/assets/", so /assets/map.html opens
                // map.html. A missing asset falls through to the empty response.
                if ("https".equals(url.getScheme()) && "appassets.androidplatform.net".equals(url.getHost()) && url.getPath() != null && url.getPath().startsWith("/assets/") && !url.getPath().contains("..")) {
                    try { String path = url.getPath(); return new WebResourceResponse(path.endsWith(".js") ? "application/javascript" : path.endsWith(".css") ? "text/css" : "text/html", "UTF-8", getAssets().open(path.substring(8))); } catch (IOException ignored) {}
                }
                // Returning null lets the WebView fetch OSM tiles from the network itself.
                if ("https".equals(url.getScheme()) && "tile.openstreetmap.org".equals(url.getHost())) return null;
                // Here a null from tiles likewise lets the WebView load the tile from the network.
                if (tiles != null && "https".equals(url.getScheme()) && "basemaps.cartocdn.com".equals(url.getHost())) return tiles.apply(url.getPath());
                return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { Uri url = request.getUrl(); if ("https".equals(url.getScheme()) && "www.openstreetmap.org".equals(url.getHost())) try { startActivity(new Intent(Intent.ACTION_VIEW, url)); } catch (ActivityNotFoundException ignored) {} return true; }
            // Skipped once the activity is destroyed so callers do not touch a dead screen.
            @Override public void onPageFinished(WebView view, String url) { if (!isDestroyed()) finished.accept(view); }
        });
        return map;
    }

    protected static String csv(Object value) {
        String text = value == null ? "" : String.valueOf(value);
        // Prefix values that spreadsheets would evaluate as formulas.
        if (text.trim().matches("(?s)^[=+@-].*")) text = "'" + text;
        // Quotes are doubled and the value wrapped, so a"b becomes "a""b", and =SUM(A1) becomes
        // "'=SUM(A1)".
        return "\"" + text.replace("\"", "\"\"") + "\"";
    }
}
