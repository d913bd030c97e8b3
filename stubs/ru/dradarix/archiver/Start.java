package ru.dradarix.archiver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The start, not part of the app: MainActivity under Robolectric as the device would run it, with
 * the account stand-in for the server setting, the storage stand-in behind the pickers, and
 * Debian's 7zz as the shipped lib7zz.so. It prints the screen after tapping the buttons named in
 * -Dtap, comma-separated; "Field=text" types into a field, and "pick:a/b+c" answers the open
 * picker with those paths in target/storage.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static AccountServer server;
    static ActivityController<MainActivity> controller;

    static MainActivity launch() throws IOException {
        if (server != null) server.close();
        if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
        server = new AccountServer();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("account_server", server.address());
        // The package installer's part: the folder that holds lib7zz.so.
        app.getApplicationInfo().nativeLibraryDir = new File("target/lib").getAbsolutePath();
        StorageProvider.folder = new File("target/storage").getAbsoluteFile();
        delete(StorageProvider.folder);
        StorageProvider.folder.mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = StorageProvider.AUTHORITY; info.exported = true; info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(StorageProvider.class).create(info);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    @Test public void start() throws Exception {
        MainActivity activity = launch();
        for (String label : System.getProperty("tap", "").split(",")) {
            if (label.startsWith("pick:")) pick(activity, label.substring(5).split("\\+"));
            else if (label.contains("=")) type(activity, label.substring(0, label.indexOf('=')), label.substring(label.indexOf('=') + 1));
            else if (!label.isEmpty()) tap(activity, label);
        }
        System.out.println(String.join("\n", texts(activity)));
    }

    static Uri document(String path) { return DocumentsContract.buildDocumentUri(StorageProvider.AUTHORITY, StorageProvider.id(new File(StorageProvider.folder, path))); }

    /** Answers the open picker as the system's would: a tree, a new document, or one or more documents. */
    static void pick(MainActivity activity, String... paths) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent data = new Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        String action = request.intent.getAction();
        if (action.equals(Intent.ACTION_OPEN_DOCUMENT_TREE)) data.setData(DocumentsContract.buildTreeDocumentUri(StorageProvider.AUTHORITY, StorageProvider.id(new File(StorageProvider.folder, paths[0]))));
        else if (action.equals(Intent.ACTION_CREATE_DOCUMENT)) { new File(StorageProvider.folder, paths[0]).createNewFile(); data.setData(document(paths[0])); }
        else if (paths.length == 1) data.setData(document(paths[0]));
        else {
            ClipData clip = ClipData.newRawUri("", document(paths[0]));
            for (int i = 1; i < paths.length; i++) clip.addItem(new ClipData.Item(document(paths[i])));
            data.setClipData(clip);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        await(activity);
    }

    /** Taps the button with this text in the showing dialog, else on the screen. */
    static void tap(MainActivity activity, String label) throws Exception {
        for (View root : roots(activity)) {
            Button button = find(root, label);
            if (button != null) { button.performClick(); await(activity); return; }
        }
        throw new AssertionError("no button " + label + " in " + texts(activity));
    }

    /** Types into the field with this label in the showing dialog, else on the screen. */
    static void type(MainActivity activity, String field, String text) {
        for (View root : roots(activity)) {
            ArrayList<View> found = new ArrayList<>();
            root.findViewsWithText(found, field, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            for (View view : found) if (view instanceof EditText) { ((EditText) view).setText(text); return; }
        }
        throw new AssertionError("no field " + field + " in " + texts(activity));
    }

    /** Lets the job on the worker thread finish and its result reach the screen. */
    static void await(MainActivity activity) throws Exception {
        Field busy = MainActivity.class.getDeclaredField("busy");
        busy.setAccessible(true);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 6000 && busy.getBoolean(activity); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Every text of the showing dialog, else of the screen, list rows included. */
    static List<String> texts(MainActivity activity) {
        List<String> texts = new ArrayList<>();
        collect(roots(activity).get(0), texts);
        return texts;
    }

    private static List<View> roots(MainActivity activity) {
        List<View> roots = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) collect(list.getAdapter().getView(i, null, list), texts);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The first view of this type in the showing dialog, else on the screen. */
    static <T extends View> T first(MainActivity activity, Class<T> type) {
        for (View root : roots(activity)) {
            T view = first(root, type);
            if (view != null) return view;
        }
        return null;
    }

    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static Button find(View view, String label) {
        if (view instanceof Button && view.isShown() && ((Button) view).getText().toString().equals(label)) return (Button) view;
        if (view instanceof ListView && ((ListView) view).getHeaderViewsCount() > 0) {
            Button button = find(((ListView) view).getAdapter().getView(0, null, (ListView) view), label);
            if (button != null) return button;
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            Button button = find(((ViewGroup) view).getChildAt(i), label);
            if (button != null) return button;
        }
        return null;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
