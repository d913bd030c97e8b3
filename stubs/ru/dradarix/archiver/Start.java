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
import java.util.function.Predicate;

/**
 * The start, not part of the app: MainActivity under Robolectric as the device would run it, with
 * the account stand-in for the server setting, the storage stand-in behind the pickers, and
 * Debian's 7zz as the shipped lib7zz.so. It prints the screen after tapping the buttons named in
 * -Dtap, comma-separated; "Field=text" types into a field.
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
        StorageProvider.delete(StorageProvider.folder);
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
            if (label.contains("=")) type(activity, label.substring(0, label.indexOf('=')), label.substring(label.indexOf('=') + 1));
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
        first(activity, Button.class, button -> button.getText().toString().equals(label)).performClick();
        await(activity);
    }

    /** Types into the field with this label in the showing dialog, else on the screen. */
    static void type(MainActivity activity, String field, String text) {
        first(activity, EditText.class, edit -> field.equals(edit.getContentDescription())).setText(text);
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
        for (View view : views(roots(activity).get(0), new ArrayList<>())) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    /** The first view of this type that matches, in the showing dialog, else on the screen. */
    static <T extends View> T first(MainActivity activity, Class<T> type, Predicate<T> match) {
        for (View root : roots(activity)) {
            for (View view : views(root, new ArrayList<>())) if (type.isInstance(view) && match.test(type.cast(view))) return type.cast(view);
        }
        throw new AssertionError("no such " + type.getSimpleName() + " in " + texts(activity));
    }

    private static List<View> roots(MainActivity activity) {
        List<View> roots = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    /** The shown views under this one, a list's rows taken from its adapter. */
    private static List<View> views(View view, List<View> views) {
        if (view.getVisibility() != View.VISIBLE) return views;
        views.add(view);
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) views(list.getAdapter().getView(i, null, list), views);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), views);
        }
        return views;
    }
}
