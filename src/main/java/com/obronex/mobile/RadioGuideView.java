/*
 * Builds the offline guide screen as one vertical layout: a header block, a search box with a
 * clear button, a category spinner, a result count, a scrollable list of result cards and a button
 * that lists sources. Each change to the query or the category calls render, which asks
 * RadioGuide.search for matches and rebuilds the card list from scratch. Tapping a card opens a
 * details dialog and the sources button opens a list dialog; both are kept in the single dialog
 * field so that close can dismiss them. Query, category and scroll offset round-trip through
 * state() and the Bundle constructor, and the revision counter lets a posted scroll step skip
 * itself once a newer render has run.
 */
package com.obronex.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

final class RadioGuideView extends LinearLayout {
    private static final int TEXT = 0xffedf5fc;
    private static final int MUTED = 0xff91a8bd;
    private static final int TEAL = 0xff36d6bd;

    private final Activity activity;
    private final LinearLayout hero;
    private final EditText search;
    private final Spinner category;
    private final TextView count;
    private final ScrollView scroll;
    private final LinearLayout list;
    /**
     * The last dialog this view opened; details and sources call close() before replacing it, and
     * the activity can dismiss it through close().
     */
    private AlertDialog dialog;
    /**
     * The category index passed to RadioGuide.search, kept apart from the spinner so that a
     * selection callback for the position already shown causes no render.
     */
    private int selected;
    /**
     * Incremented by every render; posted scroll actions capture it and act only if no render has
     * happened since they were posted.
     */
    private long revision;

    public RadioGuideView(Context context) {
        this(owner(context), null);
    }

    /**
     * Walks the wrapper chain through getBaseContext until an Activity appears. It stops when a
     * wrapper returns itself as its base, which would otherwise loop forever, or when a
     * non-wrapper is reached, and then throws. For example, a theme wrapper around an Activity
     * resolves on the second pass.
     */
    private static Activity owner(Context context) {
        Context candidate = context;
        while (candidate instanceof ContextWrapper) {
            if (candidate instanceof Activity) return (Activity) candidate;
            final Context base = ((ContextWrapper) candidate).getBaseContext();
            if (base == candidate) break;
            candidate = base;
        }
        throw new IllegalArgumentException("Guide requires an Activity context");
    }

    RadioGuideView(Activity owner, Bundle saved) {
        super(owner);
        activity = owner;
        setOrientation(VERTICAL);
        setPadding(dp(16), dp(8), dp(16), dp(4));
        setTag("radio-guide");

        hero = column();
        hero.setPadding(dp(16), dp(12), dp(16), dp(12));
        hero.setBackground(BrandUi.gradient(owner, 0xff123e43, 0xff142b4a, 20));
        hero.addView(text("CEP REHBERİ · ÇEVRİMDIŞI", 10, TEAL, true));
        hero.addView(text("Amatör telsiz bilgisi", 23, TEXT, true));
        hero.addView(text("Q kodları, kısa bilgiler ve Türkiye’de kullanım kuralları.", 12, MUTED, false));
        addView(hero);
        gap(this, 10);

        LinearLayout searchRow = new LinearLayout(owner);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        search = new EditText(owner);
        search.setTag("guide-search");
        search.setHint("Kod veya kavram ara…");
        search.setContentDescription("Bilgi rehberinde ara");
        search.setTextColor(TEXT);
        search.setHintTextColor(MUTED);
        search.setTextSize(15);
        search.setSingleLine(true);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.setPadding(dp(12), 0, dp(8), 0);
        search.setBackground(BrandUi.gradient(owner, 0xff172b40, 0xff102035, 14));
        // Restoring is left to the Bundle constructor; the spinner below also opts out, so the
        // framework does not set text or selection again after construction.
        search.setSaveEnabled(false);
        searchRow.addView(search, new LayoutParams(0, dp(48), 1));
        Button clear = action("×", () -> search.setText(""));
        clear.setTextSize(24);
        clear.setContentDescription("Aramayı temizle");
        searchRow.addView(clear, new LayoutParams(dp(48), dp(48)));
        addView(searchRow);

        category = new Spinner(owner);
        category.setTag("guide-category");
        category.setContentDescription("Bilgi kategorisi");
        category.setMinimumHeight(dp(48));
        category.setSaveEnabled(false);
        // Shows the closed spinner's text in teal, and gives dropdown rows a dark background and a
        // 48dp minimum height.
        ArrayAdapter<String> categories = new ArrayAdapter<String>(owner,
                android.R.layout.simple_spinner_item, RadioGuide.CATEGORIES) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(TEAL);
                view.setTextSize(14);
                return view;
            }

            @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                view.setTextColor(TEXT);
                view.setBackgroundColor(0xff172b40);
                view.setMinHeight(dp(48));
                return view;
            }
        };
        categories.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        category.setAdapter(categories);
        addView(category, new LayoutParams(MATCH_PARENT, dp(48)));

        count = text("", 11, MUTED, false);
        // A polite live region lets accessibility services announce the new count after each
        // search without interrupting.
        count.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        addView(count);
        gap(this, 6);

        scroll = new ScrollView(owner);
        scroll.setTag("guide-results");
        // Stretches the result column to the full viewport height when there are only a few
        // results.
        scroll.setFillViewport(true);
        list = column();
        scroll.addView(list);
        // Zero height with weight 1 gives the results all the space left between the fixed rows.
        addView(scroll, new LayoutParams(MATCH_PARENT, 0, 1));
        Button sources = action("Kaynaklar · Türkiye mevzuatı", this::sources);
        sources.setTextSize(12);
        addView(sources, new LayoutParams(MATCH_PARENT, dp(48)));

        // The saved index is clamped into 0..CATEGORIES.length-1, so with 6 categories a saved 9
        // becomes 5 and -2 becomes 0. selected is set before setSelection so that a later spinner
        // callback for the same position sees no change.
        selected = saved == null ? 0 : Math.max(0, Math.min(RadioGuide.CATEGORIES.length - 1, saved.getInt("category", 0)));
        category.setSelection(selected);
        // The text is set before the watcher is attached, so only the explicit render(false) below
        // draws the list, and it keeps the scroll position.
        search.setText(saved == null ? "" : saved.getString("query", ""));
        render(false);
        // The restore is posted because the new cards are not laid out yet. The revision check
        // drops it if the user has already changed the query or category by the time it runs.
        final int restoredScroll = saved == null ? 0 : saved.getInt("scroll", 0);
        final long expectedRevision = revision;
        scroll.post(() -> {
            if (revision == expectedRevision) scroll.scrollTo(0, restoredScroll);
        });

        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                render(true);
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (selected != position) {
                    selected = position;
                    render(true);
                }
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        // The search key hides the keyboard and drops focus, and returning true consumes the
        // action; any other action is passed on.
        search.setOnEditorActionListener((v, action, event) -> {
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                owner.getSystemService(InputMethodManager.class).hideSoftInputFromWindow(search.getWindowToken(), 0);
                search.clearFocus();
                return true;
            }
            return false;
        });
        // Focus goes to the container itself, so the search field does not start out focused.
        setFocusableInTouchMode(true);
        requestFocus();
    }

    /**
     * Uses the same keys "query", "category" and "scroll" that the constructor reads back.
     */
    Bundle state() {
        Bundle saved = new Bundle();
        saved.putString("query", search.getText().toString());
        saved.putInt("category", selected);
        saved.putInt("scroll", scroll.getScrollY());
        return saved;
    }

    void compact(boolean compact) {
        // GONE rather than INVISIBLE, so the header frees its space for the list.
        hero.setVisibility(compact ? GONE : VISIBLE);
    }

    /**
     * Does nothing when no dialog is held, so it can be called any number of times.
     */
    void close() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private int dp(int value) {
        return BrandUi.dp(activity, value);
    }

    private LinearLayout column() {
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(VERTICAL);
        return view;
    }

    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        // The medium sans-serif family gives the bold look instead of a bold style flag.
        if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return view;
    }

    private Button action(String value, Runnable command) {
        Button view = new Button(activity);
        view.setText(value);
        view.setAllCaps(false);
        view.setTextColor(TEAL);
        view.setTextSize(14);
        // Both minimum widths are zeroed so the × button can shrink into its 48dp square.
        view.setMinWidth(0);
        view.setMinimumWidth(0);
        view.setPadding(dp(6), 0, dp(6), 0);
        view.setBackground(BrandUi.action(activity, false));
        view.setOnClickListener(ignored -> command.run());
        return view;
    }

    private void gap(LinearLayout parent, int height) {
        // A 1px-wide blank view serves as a vertical spacer of the given dp height.
        parent.addView(new View(activity), new LayoutParams(1, dp(height)));
    }

    private void render(boolean scrollToTop) {
        revision++;
        final List<RadioGuide.Entry> entries = RadioGuide.search(search.getText().toString(), selected);
        // The count is passed twice: once to choose the plural form and once as the format
        // argument.
        count.setText(getResources().getQuantityString(R.plurals.guide_results, entries.size(), entries.size()));
        list.removeAllViews();
        // Category index 5 gets a fixed note above its results; details appends a matching note
        // for the same index.
        if (selected == 5) {
            TextView note = text("Türkiye özeti · 25 Ekim 2026\n"
                    + "Belge sınıfınıza ilişkin güncel BTK ölçütleri ve KEGM düzenlemeleri esas alınır.", 12, TEAL, false);
            note.setPadding(dp(4), dp(4), dp(4), dp(12));
            list.addView(note);
        }
        // The reset button sets selected to 0 before moving the spinner, so the spinner callback
        // sees no change, then clears the query and renders once more.
        if (entries.isEmpty()) {
            LinearLayout empty = column();
            empty.setPadding(dp(16), dp(24), dp(16), dp(24));
            empty.addView(text("Sonuç bulunamadı", 19, TEXT, true));
            empty.addView(text("Başka bir kelime deneyin veya tüm kategorileri seçin.", 14, MUTED, false));
            gap(empty, 12);
            empty.addView(action("Filtreleri temizle", () -> {
                selected = 0;
                category.setSelection(0);
                search.setText("");
                render(true);
            }));
            list.addView(empty);
        }
        // Each card is tagged with its code, is focusable for keyboard and accessibility
        // navigation, and opens details on click. Cards in category 4 omit the meaning line.
        for (RadioGuide.Entry entry : entries) {
            LinearLayout card = column();
            card.setPadding(dp(14), dp(12), dp(14), dp(12));
            card.setBackground(BrandUi.action(activity, false));
            card.addView(text(entry.code(), 11, TEAL, true));
            card.addView(text(entry.title(), 19, TEXT, true));
            gap(card, 4);
            if (entry.category() != 4) card.addView(text(entry.meaning(), 14, MUTED, false));
            card.setTag("guide-entry-" + entry.code());
            card.setFocusable(true);
            card.setOnClickListener(ignored -> details(entry));
            list.addView(card, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            gap(list, 8);
        }
        // The posted scroll uses the same revision guard, so of several quick renders only the
        // latest one's scroll-to-top applies.
        if (scrollToTop) {
            final long expectedRevision = revision;
            scroll.post(() -> {
                if (revision == expectedRevision) scroll.scrollTo(0, 0);
            });
        }
    }

    private void details(RadioGuide.Entry entry) {
        final RadioGuide.Source source = RadioGuide.source(entry.source());
        // The body joins the meaning, the example if one exists, a note for category 1 or 5, and
        // the source title, each separated by a blank line.
        final String noteAddition = entry.category() == 1
                ? "\n\nQ kodu soru biçiminde veya yanıt olarak kullanılabilir; anlam bağlama göre tamamlanır."
                : "";
        final String turkeyNote = entry.category() == 5
                ? "\n\nTürkiye özeti · Kontrol: 25 Ekim 2026. İşletimde güncel resmî metin esas alınır."
                : "";
        TextView body = text(entry.meaning()
                + (entry.example().isEmpty() ? "" : "\n\nÖrnek: " + entry.example())
                + noteAddition + turkeyNote
                + "\n\nKaynak: " + source.title(), 16, TEXT, false);
        body.setPadding(dp(22), dp(12), dp(22), dp(12));
        body.setTextIsSelectable(true);
        final ScrollView scroller = new ScrollView(activity);
        scroller.addView(body);
        // Dismisses any dialog still showing, so at most one dialog from this view is held at a
        // time.
        close();
        dialog = new AlertDialog.Builder(activity)
                .setTitle(entry.code() + " · " + entry.title())
                .setView(scroller)
                .setNeutralButton("Kaynağı aç", (ignored, which) -> open(source))
                .setPositiveButton("Kapat", null)
                .create();
        dialog.show();
    }

    private void sources() {
        final String[] labels = new String[RadioGuide.SOURCES.size()];
        // Labels keep the order of SOURCES, so the tapped index maps back to the same Source in
        // open.
        for (int index = 0; index < labels.length; index++) labels[index] = RadioGuide.SOURCES.get(index).title();
        close();
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Kaynaklar · 25 Ekim 2026")
                .setItems(labels, (ignored, index) -> open(RadioGuide.SOURCES.get(index)))
                .setPositiveButton("Kapat", null)
                .create();
        dialog.show();
    }

    private void open(RadioGuide.Source source) {
        try {
            // The BROWSABLE category limits matches to activities that accept links opened from a
            // browser. When none exists, a message dialog is shown, but it is not stored in
            // dialog.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(source.url())).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException error) {
            new AlertDialog.Builder(activity).setMessage("Bağlantıyı açmak için bir tarayıcı gerekiyor.").setPositiveButton("Tamam", null).show();
        }
    }
}
