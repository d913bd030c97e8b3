/*
 * Robolectric tests of creating, opening, extracting, sharing, renaming and deleting archives,
 * using files written under StorageProvider.folder and picked by their path there. The tests run
 * the real lib7zz.so from target/lib both through the app and directly through run7zz(), which
 * checks what the app wrote. The helpers build on each other: paid() gives a logged-in user with
 * access, created() builds and saves an archive on top of that, and opened() packs an encrypted
 * ZIP and opens it.
 */
package ru.dradarix.archiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dradarix.archiver.Start.document;
import static ru.dradarix.archiver.Start.pick;
import static ru.dradarix.archiver.Start.tap;
import static ru.dradarix.archiver.Start.texts;
import static ru.dradarix.archiver.Start.type;

import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
    /** Starts the app logged in to an account that test code has set to paid. */
    static MainActivity paid() throws Exception {
        MainActivity activity = Start.launch();
        AccountServer.Account account = new AccountServer.Account("password1");
        // One day after now, 86,400,000 ms, so hasAccess() holds for the whole test.
        account.until = System.currentTimeMillis() + 86_400_000L;
        Start.server.accounts.put("paid@example.com", account);
        // Back returns to the main screen with the session kept.
        tap(activity, "Account"); AccountTest.form(activity, "paid@example.com", "password1", "Log in"); tap(activity, "Back");
        return activity;
    }

    /**
     * Writes the text into a file under the storage folder and creates any missing parent folders,
     * as for "dir/sub/c.txt".
     */
    static File file(String path, String text) throws Exception {
        File file = new File(StorageProvider.folder, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    /** Creates "pack" from a.txt, b.txt and the folder dir, and saves it as the given path. */
    static MainActivity created(String type, String password, String savedAs) throws Exception {
        MainActivity activity = paid();
        // Five, four and five bytes of text in three files, one of them two folders deep, so the
        // listing shows sizes and nested folders.
        file("a.txt", "alpha"); file("b.txt", "beta"); file("dir/sub/c.txt", "gamma");
        tap(activity, "Create archive"); tap(activity, "Add files"); pick(activity, "a.txt", "b.txt");
        tap(activity, "Add folder"); pick(activity, "dir");
        tap(activity, "Create archive"); type(activity, "Name", "pack"); type(activity, "Password (optional)", password);
        // The first Spinner on the screen holds the type: index 0 picks ZIP, and any other type
        // picks 1.
        Start.first(activity, Spinner.class, any -> true).setSelection(type.equals("zip") ? 0 : 1);
        tap(activity, "Create archive");
        // peek, unlike get, leaves the save request queued for the pick that follows.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        pick(activity, savedAs);
        return activity;
    }

    static byte[] bytes(String path) throws Exception { return Files.readAllBytes(new File(StorageProvider.folder, path).toPath()); }

    /**
     * Runs the same binary directly in the storage folder, with stdin closed and errors merged
     * into the output. The exit code is ignored, so callers check the text instead.
     */
    static String run7zz(String... args) throws Exception {
        List<String> command = new java.util.ArrayList<>(List.of(new File("target/lib/lib7zz.so").getAbsolutePath()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(StorageProvider.folder).redirectErrorStream(true).start();
        process.getOutputStream().close();
        String out = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return out;
    }

    @Test public void selectionRemovesAnItemOnTapAndClears() throws Exception {
        MainActivity activity = paid();
        file("a.txt", "alpha"); file("b.txt", "beta");
        tap(activity, "Create archive"); tap(activity, "Add files"); pick(activity, "a.txt", "b.txt");
        assertTrue(texts(activity).contains("Selected: 2"));
        ListView list = Start.first(activity, ListView.class, any -> true);
        // Clicks the first row after any header rows.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        tap(activity, "Remove");
        assertTrue(texts(activity).contains("Selected: 1"));
        tap(activity, "Clear selection");
        assertTrue(texts(activity).contains("Nothing selected"));
    }

    @Test public void anInvalidNameKeepsTheCreateDialogOpen() throws Exception {
        MainActivity activity = paid();
        file("a.txt", "alpha");
        tap(activity, "Create archive"); tap(activity, "Add files"); pick(activity, "a.txt");
        // "a/b" holds a slash, which safeName() refuses.
        tap(activity, "Create archive"); type(activity, "Name", "a/b"); tap(activity, "Create archive");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Invalid name", Start.first(activity, android.widget.EditText.class, any -> true).getError().toString());
    }

    @Test public void createsAZipWithAPasswordListsItAndSavesIt() throws Exception {
        MainActivity activity = created("zip", "secret", "out.zip");
        // Sizes are shown in bytes, so "alpha" is 5 B. Folders appear on their own rows marked
        // with ▸, and the buttons for the saved archive are shown.
        assertTrue(texts(activity).containsAll(List.of("a.txt\n5 B", "b.txt\n4 B", "▸ dir", "▸ dir/sub", "dir/sub/c.txt\n5 B", "Saved to root/out.zip", "Share", "Rename", "Delete")));
        Field archive = MainActivity.class.getDeclaredField("archive");
        archive.setAccessible(true);
        // Reads the private archive field by reflection to check that the saved document is a
        // byte-for-byte copy of it.
        assertArrayEquals(Files.readAllBytes(((File) archive.get(activity)).toPath()), bytes("out.zip"));
        // A wrong password failing in 7-Zip shows that the ZIP is encrypted.
        assertTrue(run7zz("t", "-pwrong", "out.zip").contains("Wrong password"));
    }

    @Test public void createsA7zWithHiddenNames() throws Exception {
        MainActivity activity = created("7z", "secret", "out.7z");
        assertTrue(texts(activity).contains("dir/sub/c.txt\n5 B"));
        // With -mhe=on even listing needs the password, so an empty one cannot open the archive.
        assertTrue(run7zz("l", "-p", "out.7z").contains("Cannot open encrypted archive"));
    }

    static MainActivity opened(String path, String password) throws Exception {
        MainActivity activity = paid();
        file("dir/f.txt", "hello");
        // Packs dir with the password "secret" into enc.zip in the storage folder.
        run7zz("a", "-psecret", "enc.zip", "dir");
        tap(activity, "Open archive"); pick(activity, path); type(activity, "Password, if any", password); tap(activity, "OK");
        return activity;
    }

    @Test public void opensAnArchiveWithItsPassword() throws Exception {
        assertTrue(texts(opened("enc.zip", "secret")).containsAll(List.of("enc.zip", "▸ dir", "dir/f.txt\n5 B")));
    }

    @Test public void openingFailsOnAWrongPasswordOrAFileThatIsNoArchive() throws Exception {
        MainActivity activity = opened("enc.zip", "wrong");
        // A wrong password fails the test run in list(), which shows the generic error.
        assertTrue(texts(activity).contains("Something went wrong"));
        // A text file named like a ZIP makes 7-Zip report that it cannot open it, and the app
        // shows this as not supported.
        file("plain.zip", "no archive");
        tap(activity, "OK"); tap(activity, "Open archive"); pick(activity, "plain.zip"); tap(activity, "OK");
        assertTrue(texts(activity).contains("Not a supported archive"));
    }

    @Test public void openingRefusesAnEntryThatClimbsOut() throws Exception {
        MainActivity activity = paid();
        // Built with java.util.zip, which stores the "../evil.txt" name as given.
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(new File(StorageProvider.folder, "evil.zip")))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("../evil.txt"));
            zip.write(1);
        }
        tap(activity, "Open archive"); pick(activity, "evil.zip"); tap(activity, "OK");
        assertTrue(texts(activity).contains("Unsafe path in archive"));
    }

    @Test public void leavingWhileAJobRunsClosesTheEngineWhenItEnds() throws Exception {
        MainActivity activity = paid();
        file("plain.zip", "no archive");
        tap(activity, "Open archive");
        // Answers the picker request directly rather than through pick().
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, new Intent().setData(document("plain.zip")));
        Field engine = MainActivity.class.getDeclaredField("engine");
        engine.setAccessible(true);
        // Waits up to 6000 × 10 ms, one minute, for the engine field to be set, then destroys the
        // activity while the job may still be running.
        for (int i = 0; i < 6000 && engine.get(activity) == null; i++) Thread.sleep(10);
        Start.controller.destroy();
        Start.await(activity);
        // No "work" folder may remain in the cache, which shows the engine was closed when the job
        // ended.
        assertEquals(List.of(), List.of(activity.getCacheDir().list((folder, name) -> name.startsWith("work"))));
    }

    @Test public void extractsIntoANewFolderOfThePickedTree() throws Exception {
        MainActivity activity = opened("enc.zip", "secret");
        new File(StorageProvider.folder, "out").mkdir();
        tap(activity, "Extract"); tap(activity, "OK"); pick(activity, "out");
        File[] made = new File(StorageProvider.folder, "out").listFiles();
        assertEquals(1, made.length);
        // The new folder is named "enc-" followed by digits.
        assertTrue(made[0].getName().matches("enc-\\d+"));
        assertEquals("hello", Files.readString(new File(made[0], "dir/f.txt").toPath()));
        assertTrue(texts(activity).contains("Extracted to " + made[0].getName()));
    }

    @Test public void sharesTheSavedArchive() throws Exception {
        MainActivity activity = created("zip", "", "out.zip");
        tap(activity, "Share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser carries the real send intent as its extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(document("out.zip"), send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri.class));
        // The receiving app needs the read grant to open the document.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test public void renamesThroughAHeldTreeAndRefusesAnInvalidName() throws Exception {
        // Saving under dir, the folder that created() added as a tree, lets the rename go through
        // that held tree.
        MainActivity activity = created("zip", "", "dir/out.zip");
        tap(activity, "Rename"); type(activity, "Name", "a/b"); tap(activity, "OK");
        // An invalid name keeps the dialog open for another try.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        type(activity, "Name", "new.zip"); tap(activity, "OK");
        assertTrue(new File(StorageProvider.folder, "dir/new.zip").exists());
        assertFalse(new File(StorageProvider.folder, "dir/out.zip").exists());
    }

    @Test public void renamesAfterThePickedFolderAndRefusesOneThatDoesNotHoldIt() throws Exception {
        MainActivity activity = created("zip", "", "out.zip");
        // out.zip sits at the root, outside the held dir tree, so the rename asks for a folder
        // first.
        tap(activity, "Rename"); type(activity, "Name", "new.zip"); tap(activity, "OK");
        tap(activity, "Add folder"); pick(activity, "dir");
        // Picking a folder that does not hold the archive is refused with a message.
        assertTrue(texts(activity).contains("Pick the folder that holds the archive"));
        tap(activity, "OK");
        tap(activity, "Rename"); type(activity, "Name", "new.zip"); tap(activity, "OK");
        // The empty path picks the storage root, which holds out.zip.
        tap(activity, "Add folder"); pick(activity, "");
        assertTrue(new File(StorageProvider.folder, "new.zip").exists());
    }

    @Test public void deletesTheSavedArchiveAfterConfirming() throws Exception {
        MainActivity activity = created("zip", "", "out.zip");
        // The first tap asks and the second confirms; the app then returns to the main screen.
        tap(activity, "Delete"); tap(activity, "Delete");
        assertFalse(new File(StorageProvider.folder, "out.zip").exists());
        assertTrue(texts(activity).contains("Create archive"));
    }
}
