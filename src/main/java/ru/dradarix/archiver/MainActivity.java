/*
 * Single-activity UI for an archiver that builds every screen in code, lets the user pick files
 * and folders through the system document pickers, and turns them into a ZIP or 7z archive, or
 * opens, saves, extracts, shares, renames and deletes an existing one. Each screen method calls
 * base to replace the whole view tree and then adds widgets to body, so nothing from the previous
 * screen survives. Archive and account operations go through work, which runs them one at a time
 * on a background thread and redraws the screen on the UI thread when they finish. The fields
 * selected, trees, archive, archiveUri, archivePassword and suggestedName carry the current
 * selection and archive between screens, picker results and jobs. The engine has to be created by
 * resetEngine before an archive is created or loaded, and archive has to be set before it can be
 * saved, listed or extracted.
 */
package ru.dradarix.archiver;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.InputType;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity {
    /**
     * Colours are ARGB ints with full alpha: a dark background, a slightly lighter card colour for
     * buttons, near-white text, muted grey text, and red for the main action.
     */
    private static final int BG = 0xff111216;
    private static final int CARD = 0xff202228;
    private static final int WHITE = 0xfffafafc;
    private static final int MUTED = 0xffb2b6c2;
    private static final int RED = 0xffe63948;
    /**
     * Request codes passed to startActivityForResult; onActivityResult branches on them to decide
     * what a picked URI is for.
     */
    private static final int FILES = 10, FOLDER = 11, OPEN = 12, SAVE = 13, EXTRACT = 14, RENAME_FOLDER = 15;
    /**
     * Ordered list of picked documents and folders; addSelection keeps out duplicates.
     */
    private final ArrayList<Uri> selected = new ArrayList<>();
    /**
     * Marks which entries of selected came from the folder picker; clearing or removing an entry
     * always updates both collections so this stays a subset.
     */
    private final HashSet<Uri> trees = new HashSet<>();
    /**
     * A single thread runs jobs in submission order, and busy keeps at most one job in flight.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * page is the window's root; body is the width-capped column that the screen helpers append
     * to. base creates both anew for every screen.
     */
    private LinearLayout page, body;
    private TextView status;
    private ArchiveEngine engine;
    private DocumentAccess documentAccess;
    private AccountClient accountClient;
    /**
     * Local file of the current archive; archiveUri is its document URI, set only after a save, an
     * open or a rename, and null for a newly created archive that has not been saved.
     */
    private File archive;
    private Uri archiveUri;
    private String archivePassword = "", suggestedName = "";
    /**
     * True while a job is running. Buttons, list taps and back navigation do nothing while it is
     * set.
     */
    private boolean busy;
    /**
     * Set when the payment page is opened, so that onResume refreshes the account once the user
     * comes back.
     */
    private boolean refreshAfterPayment;
    private AdaptiveDialog activeDialog;
    /**
     * screen tells navigateBack whether to finish or return home. pendingRename keeps the
     * requested name until renameInFolder runs, which may be after a round trip through the folder
     * picker.
     */
    private String screen = "home", pendingRename = "";

    /**
     * Applies the stored language before any resources are read, so every getString uses it; an
     * empty tag means the system locale is kept. For example, "ru" becomes Locale ru in a new
     * configuration context.
     */
    @Override protected void attachBaseContext(Context base) {
        SharedPreferences p = base.getSharedPreferences("settings", MODE_PRIVATE);
        String language = p.getString("language", "");
        if (!language.isEmpty()) {
            Configuration configuration = new Configuration(base.getResources().getConfiguration());
            configuration.setLocale(Locale.forLanguageTag(language));
            base = base.createConfigurationContext(configuration);
        }
        super.attachBaseContext(base);
    }
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        documentAccess = new DocumentAccess(this);
        accountClient = new AccountClient(this);
        // On API 33 and later, back goes through this callback; older versions use onBackPressed.
        // Both end in navigateBack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::navigateBack);
        }
        home();
    }
    /**
     * Runs the refresh only when no job is busy. Otherwise the flag stays set and the refresh is
     * tried again on the next resume.
     */
    @Override protected void onResume() {
        super.onResume();
        if (refreshAfterPayment && !busy) {
            refreshAfterPayment = false;
            work(() -> { accountClient.refresh(); return true; }, ignored -> account());
        }
    }
    /**
     * Converts dp to pixels and rounds. For example, at density 2.0, dp(16) gives 32.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private GradientDrawable bg(int color) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(14)); return d; }
    /**
     * Keeps at most one dialog open. The dismiss listener clears the reference only if this dialog
     * is still the tracked one, so dismissing an older dialog cannot clear a newer one.
     */
    void trackDialog(AdaptiveDialog dialog) {
        if (activeDialog != null && activeDialog.isShowing()) activeDialog.dismiss();
        activeDialog = dialog;
        dialog.setOnDismissListener(ignored -> { if (activeDialog == dialog) activeDialog = null; });
    }
    /**
     * Every screen starts here. The padding is kept at 16dp by 12dp, plus whatever the system
     * bars, cutout and keyboard take up.
     */
    private void base(String screenName) {
        screen = screenName;
        page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setBackgroundColor(BG); page.setPadding(dp(16), dp(12), dp(16), dp(12));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and later the content is drawn edge to edge. Including the IME inset makes
            // the bottom padding grow while the keyboard is open, so fields stay reachable.
            getWindow().setDecorFitsSystemWindows(false);
            page.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(systemBars.left + dp(16), systemBars.top + dp(12), systemBars.right + dp(16), systemBars.bottom + dp(12));
                return insets;
            });
        } else page.setOnApplyWindowInsetsListener((view, insets) -> {
            int left = insets.getSystemWindowInsetLeft(), top = insets.getSystemWindowInsetTop(), right = insets.getSystemWindowInsetRight(), bottom = insets.getSystemWindowInsetBottom();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
                left = Math.max(left, insets.getDisplayCutout().getSafeInsetLeft());
                right = Math.max(right, insets.getDisplayCutout().getSafeInsetRight());
                top = Math.max(top, insets.getDisplayCutout().getSafeInsetTop());
                bottom = Math.max(bottom, insets.getDisplayCutout().getSafeInsetBottom());
            }
            view.setPadding(left + dp(16), top + dp(12), right + dp(16), bottom + dp(12));
            return insets;
        });
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        body = new ContentColumn(); body.setPadding(0, 0, 0, dp(12));
        scroll.addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        page.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout brand = new LinearLayout(this); brand.setOrientation(LinearLayout.VERTICAL); brand.setGravity(Gravity.CENTER);
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.kd_logo); logo.setContentDescription(getString(R.string.company)); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        brand.addView(logo, new LinearLayout.LayoutParams(dp(120), dp(80)));
        TextView application = text(getString(R.string.app_name), 28, WHITE); application.setTypeface(null, Typeface.BOLD); application.setGravity(Gravity.CENTER); brand.addView(application, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // status is replaced on every screen, so work always writes to the label on the screen
        // that is currently shown.
        body.addView(brand); status = text("", 14, MUTED); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); body.addView(status); setContentView(page); page.requestApplyInsets();
    }
    /**
     * If the activity handles a configuration change itself, the open dialog is resized and the
     * insets are requested again, and the screen is not rebuilt.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (activeDialog != null) activeDialog.resize();
        page.requestApplyInsets();
    }
    // Vertical column whose width is capped at 720dp on wide screens.
    private final class ContentColumn extends LinearLayout {
        ContentColumn() { super(MainActivity.this); setOrientation(VERTICAL); }
        @Override protected void onMeasure(int width, int height) {
            // The width is forced to EXACTLY even when the parent only gives a maximum. For
            // example, at density 2, 2000px available gives exactly 1440px, while 900px stays
            // 900px.
            super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(width), dp(720)), MeasureSpec.EXACTLY), height);
        }
    }
    /**
     * setTextSize with one argument takes sp, so sizes scale with the user's font setting.
     */
    private TextView text(String s, int sp, int color) { TextView v = new TextView(this); v.setText(s); v.setTextSize(sp); v.setTextColor(color); v.setPadding(0, dp(5), 0, dp(5)); return v; }
    private void label(int res) { body.addView(text(getString(res), 16, MUTED)); }
    private void heading(int res) { TextView v = text(getString(res), 23, WHITE); v.setTypeface(null, Typeface.BOLD); body.addView(v); }
    /**
     * Returns the button so callers can recolour it. The click runs the action only when no job is
     * busy.
     */
    private Button button(int res, Runnable action) {
        Button b = new Button(this); b.setText(res); b.setAllCaps(false); b.setTextColor(WHITE); b.setTextSize(16); b.setSingleLine(false); b.setMinHeight(dp(56));
        b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); b.setPadding(dp(18), dp(10), dp(18), dp(10)); b.setBackground(bg(CARD));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); p.setMargins(0, dp(7), 0, dp(7)); body.addView(b, p);
        b.setOnClickListener(v -> { if (!busy) action.run(); }); return b;
    }
    /**
     * Creating and opening archives go through gated and need account access; the account,
     * settings and products screens are open to everyone.
     */
    private void home() {
        base("home"); label(R.string.subtitle); label(R.string.local_info);
        button(R.string.create, () -> gated(this::createScreen)).setBackground(bg(RED));
        button(R.string.open, () -> gated(() -> pick(OPEN)));
        button(R.string.account, this::account);
        button(R.string.settings, this::settings);
        button(R.string.products, this::products);
    }
    /**
     * Called again after every change to the selection to redraw the count and the list. rows must
     * come last because it moves body into the list header.
     */
    private void createScreen() {
        base("create"); heading(R.string.create); button(R.string.add_files, () -> pick(FILES)); button(R.string.add_folder, () -> pick(FOLDER));
        body.addView(text(getString(R.string.selected, selected.size()), 16, MUTED)); if (selected.isEmpty()) label(R.string.empty);
        if (!selected.isEmpty()) {
            button(R.string.create, () -> gated(this::createDialog)).setBackground(bg(RED));
            // Clears both collections together so that trees never keeps a folder that is no
            // longer selected.
            button(R.string.clear_selection, () -> { selected.clear(); trees.clear(); createScreen(); });
        }
        button(R.string.back, this::home);
        // Tapping a row asks for confirmation, then removes the URI from both collections and
        // redraws.
        if (!selected.isEmpty()) rows(new ArrayList<>(selected), this::docName, u -> new AdaptiveDialog.Builder(this).setMessage(docName(u)).setPositiveButton(R.string.remove, (d, w) -> { selected.remove(u); trees.remove(u); createScreen(); }).setNegativeButton(R.string.cancel, null).show());
    }
    // Replaces the scrolling page with a list that carries the current body as its header.
    private <T> void rows(List<T> all, Function<T, String> namer, Consumer<T> act) {
        ((ViewGroup) body.getParent()).removeView(body); page.removeAllViews();
        ListView list = new ListView(this) {
            @Override protected void onMeasure(int width, int height) {
                super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(width), dp(720)), MeasureSpec.EXACTLY), height);
            }
        };
        // The header is added as not selectable, so taps on the buttons it contains do not count
        // as list item clicks.
        list.setDivider(null); body.setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); list.addHeaderView(body, null, false);
        list.setAdapter(new BaseAdapter() { public int getCount() { return all.size(); } public Object getItem(int i) { return all.get(i); } public long getItemId(int i) { return i; }
            // Reuses a recycled TextView when one is given. Padding and minimum height are set
            // again each time, giving a 48dp touch target.
            public View getView(int i, View recycled, ViewGroup parent) { TextView v = recycled instanceof TextView ? (TextView) recycled : text("", 15, WHITE); v.setText(namer.apply(all.get(i))); v.setPadding(dp(4), dp(12), dp(4), dp(12)); v.setMinHeight(dp(48)); return v; } });
        // Positions include the header, so they are shifted down by the header count. For example,
        // with one header, position 3 gives index 2. A null act makes the rows display-only.
        if (act != null) list.setOnItemClickListener((p, v, i, id) -> { int index = i - list.getHeaderViewsCount(); if (!busy && index >= 0 && index < all.size()) act.accept(all.get(index)); });
        FrameLayout centered = new FrameLayout(this); centered.addView(list, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER_HORIZONTAL)); page.addView(centered, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }
    /**
     * Adds a muted label above a single-line field and returns the field. Secret fields use the
     * password input variation.
     */
    private EditText field(LinearLayout parent, int label, boolean secret) {
        parent.addView(text(getString(label), 14, MUTED)); EditText e = new EditText(this); e.setSingleLine(true); e.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN); e.setContentDescription(getString(label)); e.setTextSize(18); e.setTextColor(WHITE); e.setHintTextColor(MUTED);
        e.setInputType(secret ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);
        e.setMinHeight(dp(56)); parent.addView(e, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); return e; }
    private LinearLayout form() { LinearLayout l = new LinearLayout(this); l.setPadding(0, dp(8), 0, dp(8)); l.setOrientation(LinearLayout.VERTICAL); return l; }
    /**
     * The positive button gets its own click listener once the dialog is shown. This replaces the
     * default one that would always dismiss, so an invalid name leaves the dialog open with an
     * error. Spinner position 0 selects "zip"; anything else selects "7z".
     */
    private void createDialog() {
        LinearLayout form = form(); EditText name = field(form, R.string.name, false); name.setText(R.string.default_archive_name); Spinner format = new Spinner(this); format.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"ZIP", "7z"})); form.addView(format); EditText password = field(form, R.string.password, true); form.addView(text(getString(R.string.password_note), 13, MUTED));
        AdaptiveDialog dialog = new AdaptiveDialog.Builder(this).setTitle(R.string.create).setView(form).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.create, null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            String n = name.getText().toString().trim(), type = format.getSelectedItemPosition() == 0 ? "zip" : "7z", pass = password.getText().toString();
            try { ArchiveEngine.safeName(n); } catch (Exception e) { name.setError(getString(R.string.invalid_name)); return; } dialog.dismiss();
            // The job gets copies of selected and trees, so changes to them on the UI thread
            // during the job do not reach the engine. archiveUri is null until the user saves, and
            // savePicker opens right after the listing is shown.
            work(() -> { resetEngine(); archive = engine.create(new ArrayList<>(selected), new HashSet<>(trees), n, type, pass); archiveUri = null; archivePassword = pass; suggestedName = archive.getName(); return engine.list(archive, pass); }, entries -> { archiveScreen(entries); savePicker(); });
        })); dialog.show();
    }
    /**
     * FOLDER, EXTRACT and RENAME_FOLDER use the tree picker; the others use the document picker
     * with any MIME type, and only FILES allows picking several items. RENAME_FOLDER starts the
     * picker at the archive's current location.
     */
    private void pick(int code) {
        Intent intent;
        if (code == FOLDER || code == EXTRACT || code == RENAME_FOLDER) intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
            if (code == FILES) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        if (code == RENAME_FOLDER) intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, archiveUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(intent, code);
    }
    /**
     * The MIME type comes from the file extension: a name ending in ".zip" gives application/zip,
     * and anything else gives the 7z type. The suggested title is suggestedName.
     */
    private void savePicker() { if (archive == null) return; Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(archive.getName().endsWith(".zip") ? "application/zip" : "application/x-7z-compressed"); i.putExtra(Intent.EXTRA_TITLE, suggestedName); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION); startActivityForResult(i, SAVE); }
    // Tree URIs are turned into the document URI of the tree root before querying the display name.
    private String docName(Uri u) { try { if (DocumentsContract.isTreeUri(u) && !DocumentsContract.isDocumentUri(this, u)) u = DocumentsContract.buildDocumentUriUsingTree(u, DocumentsContract.getTreeDocumentId(u)); try (Cursor c = getContentResolver().query(u, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) { if (c != null && c.moveToFirst()) return c.getString(0); } } catch (Exception ignored) {} return u.getLastPathSegment(); }
    /**
     * Cancelled pickers and null data are ignored. The single URI and every ClipData item are
     * handed to documentAccess.hold with the returned flags before the request code is handled.
     */
    @Override public void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data); if (result != RESULT_OK || data == null) return; Uri u = data.getData();
        documentAccess.hold(u, data.getFlags());
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                documentAccess.hold(data.getClipData().getItemAt(i).getUri(), data.getFlags());
            }
        }
        // When ClipData is present, its items are added as files, with the folder flag off.
        // Otherwise the single URI is added, and it counts as a folder only for a FOLDER request.
        if (code == FILES || code == FOLDER) { if (data.getClipData() != null) for (int i = 0; i < data.getClipData().getItemCount(); i++) addSelection(data.getClipData().getItemAt(i).getUri(), false); else if (u != null) addSelection(u, code == FOLDER); createScreen(); }
        else if (code == RENAME_FOLDER && u != null) {
            // After the user grants a folder, the lookup through the selected tree is tried again;
            // a null result shows the folder-access message instead of renaming.
            work(() -> documentAccess.throughSelectedTree(archiveUri), folder -> {
                if (folder == null) { error(R.string.rename_folder_access); return; }
                renameInFolder(folder);
            });
        }
        else if (code == OPEN && u != null) work(() -> { resetEngine(); archive = engine.loadArchive(u); archiveUri = u; archivePassword = ""; suggestedName = archive.getName(); return true; }, ignored -> passwordDialog(false));
        else if (code == SAVE && u != null) work(() -> { engine.save(archive, u); archiveUri = u; suggestedName = docName(u); return engine.list(archive, archivePassword); }, entries -> { archiveScreen(entries); status.setText(getString(R.string.saved_to, suggestedName)); });
        else if (code == EXTRACT && u != null) work(() -> { File staged = engine.extract(archive, archivePassword); String folder = suggestedName.replaceFirst("\\.[^.]+$", "") + "-" + System.currentTimeMillis(); return engine.exportFolder(staged, u, folder); }, folder -> status.setText(getString(R.string.extracted, folder)));
    }
    /**
     * A duplicate URI is not added to the list again, but a folder pick still marks it in trees.
     */
    private void addSelection(Uri value, boolean folder) { if (!selected.contains(value)) selected.add(value); if (folder) trees.add(value); }
    /**
     * Runs inside jobs on the worker thread. It closes the previous engine before replacing it and
     * clears all state for the current archive, including archiveUri.
     */
    private void resetEngine() throws IOException { if (engine != null) engine.close(); engine = new ArchiveEngine(this); archive = null; archiveUri = null; archivePassword = ""; }
    /**
     * The field is prefilled with the last password. When extract is true, the folder picker opens
     * only after the listing job succeeds.
     */
    private void passwordDialog(boolean extract) { LinearLayout form = form(); EditText password = field(form, R.string.password_open, true); password.setText(archivePassword); new AdaptiveDialog.Builder(this).setTitle(R.string.open).setView(form).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, (d, w) -> { archivePassword = password.getText().toString(); work(() -> engine.list(archive, archivePassword), entries -> { archiveScreen(entries); if (extract) pick(EXTRACT); }); }).show(); }
    /**
     * Share, rename and delete appear only when the archive has a document URI. An empty entry
     * list shows a label and skips rows.
     */
    private void archiveScreen(List<ArchiveEngine.Entry> entries) {
        base("archive"); body.addView(text(suggestedName, 21, WHITE)); button(R.string.extract, () -> gated(() -> passwordDialog(true))).setBackground(bg(RED)); button(R.string.save, this::savePicker);
        if (archiveUri != null) {
            button(R.string.share, this::share);
            button(R.string.rename, this::rename);
            button(R.string.delete, this::deleteArchive);
        }
        heading(R.string.contents); button(R.string.back, this::home);
        if (entries.isEmpty()) { label(R.string.no_files); return; }
        // Directories are prefixed with "▸ ". Files get a second line with the size formatted for
        // the locale, for example "docs/a.txt" and then "12 kB".
        rows(entries, e -> (e.directory() ? "▸ " : "") + e.path() + (!e.directory() ? "\n" + Formatter.formatFileSize(this, e.size()) : ""), null);
    }
    private void share() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, archiveUri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Setting ClipData as well as EXTRA_STREAM lets the read grant flag apply to the archive
        // URI for the receiving app.
        share.setClipData(ClipData.newRawUri("archive", archiveUri));
        startActivity(Intent.createChooser(share, getString(R.string.share)));
    }
    /**
     * Uses the same pattern as createDialog of replacing the positive button's listener on show,
     * so an invalid name keeps the dialog open.
     */
    private void rename() {
        LinearLayout form = form(); EditText input = field(form, R.string.name, false); input.setText(suggestedName);
        AdaptiveDialog dialog = new AdaptiveDialog.Builder(this).setTitle(R.string.rename).setView(form).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            String name = input.getText().toString().trim();
            try { ArchiveEngine.safeName(name); } catch (Exception e) { input.setError(getString(R.string.invalid_name)); return; }
            dialog.dismiss(); pendingRename = name;
            // If the archive cannot be reached through an already granted tree, the user is asked
            // to grant its folder and the rename continues in onActivityResult.
            work(() -> documentAccess.throughSelectedTree(archiveUri), folder -> {
                if (folder == null) renameFolderRequired();
                else renameInFolder(folder);
            });
        }));
        dialog.show();
    }
    /**
     * Its positive button opens the tree picker with RENAME_FOLDER, which the result handler turns
     * back into renameInFolder.
     */
    private void renameFolderRequired() {
        new AdaptiveDialog.Builder(this)
                .setMessage(R.string.rename_folder_access)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.add_folder, (dialog, which) -> pick(RENAME_FOLDER)).show();
    }
    /**
     * renameDocument returns the renamed document's URI; a null result throws, which ends in the
     * generic error dialog. The returned URI replaces archiveUri before the archive is listed
     * again.
     */
    private void renameInFolder(Uri folder) {
        work(() -> {
            Uri renamed = DocumentsContract.renameDocument(getContentResolver(), folder, pendingRename);
            if (renamed == null) throw new IOException();
            archiveUri = renamed; suggestedName = docName(renamed);
            return engine.list(archive, archivePassword);
        }, this::archiveScreen);
    }
    /**
     * If deleteDocument returns false, the job throws and the error dialog appears. On success the
     * engine is reset, so no stale archive stays behind, and the home screen is shown.
     */
    private void deleteArchive() {
        new AdaptiveDialog.Builder(this).setTitle(R.string.delete).setMessage(R.string.delete_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, (dialog, which) -> work(() -> {
                    if (!DocumentsContract.deleteDocument(getContentResolver(), archiveUri)) throw new IOException();
                    resetEngine(); return true;
                }, ignored -> home())).show();
    }
    /**
     * Each link opens externally through external.
     */
    private void products() { base("products"); heading(R.string.products); button(R.string.website, () -> external("https://developer.example")); button(R.string.rustore, () -> external("https://www.rustore.ru/catalog/developer/developer-id")); button(R.string.back, this::home); }
    /**
     * Shows the generic error dialog when no app can open the link.
     */
    private void external(String url) { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (ActivityNotFoundException e) { error(R.string.error); } }
    /**
     * The language choice index maps onto the tags "", "ru" and "en", where "" means automatic;
     * recreate reruns attachBaseContext to apply it. The license text reads the asset with a
     * 200_000 byte limit and appends a project link and a source notice.
     */
    private void settings() { base("settings"); heading(R.string.settings); button(R.string.language, () -> { String[] languages = {getString(R.string.automatic), "Русский", "English"}; new AdaptiveDialog.Builder(this).setTitle(R.string.language).setItems(languages, (d, which) -> { getSharedPreferences("settings", MODE_PRIVATE).edit().putString("language", new String[]{"", "ru", "en"}[which]).apply(); recreate(); }).show(); }); button(R.string.licenses, () -> { try (InputStream in = getAssets().open("License.txt")) { String text = new String(AccountClient.readBytes(in, 200_000), StandardCharsets.UTF_8) + "\nhttps://www.7-zip.org\n" + getString(R.string.license_source_notice); new AdaptiveDialog.Builder(this).setTitle(R.string.licenses).setMessage(text).setPositiveButton(R.string.ok, null).show(); } catch (Exception e) { error(R.string.error); } }); button(R.string.back, this::home); }
    /**
     * If the account has no access, the account screen is shown instead of running the action.
     */
    private void gated(Runnable action) { if (accountClient.hasAccess()) action.run(); else account(); }
    /**
     * Shows one of three states: the server is not configured, the user is logged in, or the user
     * is logged out. The access date is "until" parsed as epoch milliseconds and formatted in the
     * first locale. Pay opens the returned URL and sets refreshAfterPayment.
     */
    private void account() { base("account"); heading(R.string.account); label(R.string.price); label(R.string.manual_payment); if (!accountClient.configured()) { label(R.string.server_pending); button(R.string.privacy, () -> legal("privacy")); button(R.string.terms, () -> legal("terms")); button(R.string.back, this::home); return; } if (accountClient.loggedIn()) { body.addView(text(accountClient.email(), 16, WHITE)); if (accountClient.hasAccess()) { String date = DateFormat.getDateInstance(DateFormat.MEDIUM, getResources().getConfiguration().getLocales().get(0)).format(new Date(Long.parseLong(accountClient.until()))); body.addView(text(getString(R.string.access_active, date), 16, MUTED)); } else label(R.string.access_expired); button(R.string.refresh_access, () -> work(() -> { accountClient.refresh(); return true; }, ignored -> account())); button(R.string.pay, () -> work(accountClient::pay, url -> { refreshAfterPayment = true; external(url); })); button(R.string.logout, () -> work(() -> { accountClient.logout(); return true; }, ignored -> account())); button(R.string.delete_account, () -> new AdaptiveDialog.Builder(this).setMessage(R.string.delete_account_confirm).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.delete_account, (dialog, which) -> work(() -> { accountClient.deleteAccount(); return true; }, ignored -> account())).show()); }
    else { EditText email = field(body, R.string.email, false); email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); EditText password = field(body, R.string.account_password, true); button(R.string.login, () -> work(() -> { accountClient.login(email.getText().toString().trim(), password.getText().toString()); return true; }, ignored -> account())); button(R.string.consent_document, () -> legal("consent")); CheckBox consent = new CheckBox(this); consent.setText(R.string.consent); consent.setTextColor(WHITE); consent.setTextSize(16); consent.setMinHeight(dp(48)); consent.setSingleLine(false); body.addView(consent); button(R.string.register, () -> { if (!consent.isChecked()) { error(R.string.consent_required); return; } work(() -> { accountClient.register(email.getText().toString().trim(), password.getText().toString()); return true; }, ignored -> error(R.string.verify_email)); }); button(R.string.restore, () -> work(() -> { accountClient.recover(email.getText().toString().trim()); return true; }, ignored -> error(R.string.recovery_sent))); button(R.string.resend_verification, () -> work(() -> { accountClient.resend(email.getText().toString().trim()); return true; }, ignored -> error(R.string.verify_email))); }
        // The legal and back buttons end both the logged-in and the logged-out layouts.
        button(R.string.privacy, () -> legal("privacy")); button(R.string.terms, () -> legal("terms")); button(R.string.back, this::home); }
    /**
     * Picks a locale-specific asset, for example "terms-ru.txt" for Russian, with every other
     * language falling back to "terms-en.txt".
     */
    private void legal(String name) {
        String locale = getResources().getConfiguration().getLocales().get(0).getLanguage(); String language = locale.equals("ru") ? "ru" : "en";
        try (InputStream in = getAssets().open(name + "-" + language + ".txt")) { TextView document = text(new String(AccountClient.readBytes(in, 200_000), StandardCharsets.UTF_8), 15, WHITE); document.setPadding(dp(18), dp(12), dp(18), dp(12)); new AdaptiveDialog.Builder(this).setView(document).setPositiveButton(R.string.ok, null).show(); }
        catch (Exception e) { error(R.string.error); }
    }
    /**
     * Job runs on the worker and may throw any exception; Done receives the result on the UI
     * thread.
     */
    private interface Job<T> { T run() throws Exception; }
    private interface Done<T> { void accept(T value); }
    // Runs one job at a time on the worker thread and delivers the result or an error dialog on the UI thread.
    private <T> void work(Job<T> job, Done<T> done) {
        // A second request while busy is dropped silently, with no queueing and no message.
        if (busy) return; busy = true; status.setText(R.string.busy); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // busy and the keep-screen-on flag are reset on the UI thread on both paths. The callbacks
        // are skipped once the activity is destroyed, because they touch views; the engine that
        // onDestroy left open is closed instead.
        worker.submit(() -> { try { T value = job.run(); runOnUiThread(() -> { busy = false; getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); if (!isDestroyed()) { status.setText(R.string.done); done.accept(value); } else if (engine != null) engine.close(); }); }
        catch (Exception e) { runOnUiThread(() -> { busy = false; getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); if (!isDestroyed()) { status.setText(""); error(errorMessage(e)); } else if (engine != null) engine.close(); }); } });
    }
    /**
     * Maps failures to a string resource. Engine failures carry their own resource. Account error
     * codes are grouped, for example "weak_password" gives auth_error. Unknown codes give
     * network_error, and any other exception gives the generic error.
     */
    private int errorMessage(Exception e) {
        if (e instanceof ArchiveEngine.Failure) return ((ArchiveEngine.Failure) e).message;
        if (e instanceof AccountClient.ApiError) { String code = ((AccountClient.ApiError) e).code; if (code.equals("payment_finished")) return R.string.payment_finished; if (Arrays.asList("unauthorized", "invalid_credentials", "email_unverified", "email_exists", "weak_password").contains(code)) return R.string.auth_error; if (Arrays.asList("payment_failed", "live_payments_disabled", "receipt_unconfigured", "payment_mode_unconfigured").contains(code)) return R.string.payment_error; return R.string.network_error; }
        return R.string.error; }
    /**
     * Shows a message dialog with one OK button, for both errors and notices.
     */
    private void error(int res) { new AdaptiveDialog.Builder(this).setMessage(res).setPositiveButton(R.string.ok, null).show(); }
    /**
     * Does nothing while a job runs. On any screen other than home it returns straight to home,
     * and on home it finishes the activity.
     */
    private void navigateBack() { if (!busy) { if (screen.equals("home")) finish(); else home(); } }
    @Override public void onBackPressed() { navigateBack(); }
    /**
     * The engine is closed only when no job is running, since the worker might still be using it;
     * a running job closes it when it ends. shutdownNow interrupts the worker.
     */
    @Override public void onDestroy() { if (activeDialog != null) activeDialog.dismiss(); worker.shutdownNow(); if (documentAccess != null) documentAccess.close(); if (!busy && engine != null) engine.close(); super.onDestroy(); }
}
