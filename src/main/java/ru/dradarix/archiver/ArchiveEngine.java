/*
 * Wraps the bundled 7-Zip binary. run() starts it in a given folder with UTF-8 console output,
 * closed stdin and merged error output, and turns a non-zero exit into an exception. create()
 * copies picked documents into a fresh staged folder and packs them. loadArchive() copies a picked
 * archive in, list() tests the archive and parses its listing, and extract() unpacks it into
 * another staged folder. exportFolder() and save() copy results back out through the content
 * resolver. All copies stay under the single work folder, so close() after the last job removes
 * every one.
 */
package ru.dradarix.archiver;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Makes, lists and unpacks archives with the 7-Zip program that the app ships as lib7zz.so in its
 * native library folder. Everything is staged in a work folder in the cache, which close() deletes.
 */
final class ArchiveEngine {
    record Entry(String path, long size, boolean directory) {}

    /** A failure with its own message, a string id. */
    static final class Failure extends IOException {
        final int message;
        /**
         * No detail message is passed to IOException; the field holds a string resource id such as
         * R.string.invalid_name.
         */
        Failure(int message) { this.message = message; }
    }

    private final ContentResolver resolver;
    private final String program;
    private final File work;

    ArchiveEngine(Context context) throws IOException {
        resolver = context.getContentResolver();
        program = new File(context.getApplicationInfo().nativeLibraryDir, "lib7zz.so").getPath();
        work = Files.createTempDirectory(context.getCacheDir().toPath(), "work").toFile();
    }

    /**
     * Refuses names that would leave their folder or that hold control characters, such as "a/b",
     * ".." or a name with a tab in it; a valid name comes back unchanged.
     */
    static String safeName(String name) throws Failure {
        if (name.isEmpty() || name.equals(".") || name.equals("..") || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) throw new Failure(R.string.invalid_name);
        for (char c : name.toCharArray()) if (c < 0x20 || c == 0x7f) throw new Failure(R.string.invalid_name);
        return name;
    }

    /** Copies the picked documents and trees into a staging folder and packs it as name.type. */
    File create(Collection<Uri> uris, Set<Uri> trees, String name, String type, String password) throws IOException {
        File staged = folder();
        for (Uri uri : uris) {
            // A picked tree is copied as a folder named after its root. A single document becomes
            // a file named by its display name, and a later document with the same name overwrites
            // an earlier one.
            if (trees.contains(uri)) copyTree(uri, DocumentsContract.getTreeDocumentId(uri), staged);
            else copy(resolver.openInputStream(uri), new File(staged, safeName(displayName(uri))));
        }
        // The archive sits in work, outside staged, so it is never packed into itself. The type
        // serves as both the extension and the -t switch, so "zip" gives pack.zip and -tzip.
        File archive = new File(work, safeName(name) + "." + type);
        // With a password, ZIP gets AES-256 data encryption through -mem=AES256. Other types get
        // -mhe=on, which also encrypts the headers and so hides the entry names.
        ArrayList<String> args = new ArrayList<>(List.of("a", "-t" + type, "-y"));
        // An empty -p would make 7-Zip ask for a password, so it is passed only when there is one.
        if (!password.isEmpty()) args.addAll(List.of("-p" + password, type.equals("zip") ? "-mem=AES256" : "-mhe=on"));
        // "--" ends the switches, so a staged name that starts with "-" is still read as a file.
        args.add(archive.getPath()); args.add("--");
        args.addAll(Arrays.asList(staged.list()));
        // 7-Zip runs inside staged and gets the top-level names as relative paths, so the entries
        // are stored without the staging folder's own path.
        run(staged, args.toArray(new String[0]));
        return archive;
    }

    File loadArchive(Uri uri) throws IOException {
        File file = new File(folder(), safeName(displayName(uri)));
        copy(resolver.openInputStream(uri), file);
        return file;
    }

    /** Tests the archive first, so that a wrong password fails even where the names are plain (ZIP). */
    List<Entry> list(File file, String password) throws IOException {
        // With an empty password the switch is a bare "-p", and the closed stdin in run() keeps
        // 7-Zip from waiting for one.
        run(work, "t", "-p" + password, "--", file.getPath());
        String out = run(work, "l", "-slt", "-p" + password, "--", file.getPath());
        ArrayList<Entry> entries = new ArrayList<>();
        // The technical listing (-slt) puts its entries after a line of ten dashes.
        // "\n----------\n" is 12 characters long, so the substring starts at the first entry's
        // block.
        int start = out.indexOf("\n----------\n");
        if (start < 0) return entries;
        // Entries are blocks of "Key = value" lines separated by blank lines. "Path = " and "Size
        // = " are 7 characters long and "Attributes = " is 13.
        for (String block : out.substring(start + 12).split("\n\n")) {
            String path = null, size = "0"; boolean directory = false;
            for (String line : block.split("\n")) {
                if (line.startsWith("Path = ")) path = line.substring(7);
                else if (line.startsWith("Size = ")) size = line.substring(7);
                else if (line.startsWith("Folder = ")) directory = line.endsWith("+");
                else if (line.startsWith("Attributes = ")) directory |= line.substring(13).startsWith("D");
            }
            if (path == null) continue;
            // An absolute path or any ".." segment, split on either kind of slash, fails the whole
            // listing. For example, "../evil.txt" splits into "..", "evil.txt" and is refused.
            if (path.startsWith("/") || path.startsWith("\\") || Arrays.asList(path.split("[/\\\\]")).contains("..")) throw new Failure(R.string.unsafe);
            // An empty size, as folders may list, counts as 0.
            entries.add(new Entry(path, size.isEmpty() ? 0 : Long.parseLong(size), directory));
        }
        return entries;
    }

    File extract(File file, String password) throws IOException {
        // Listing first makes a wrong password or an unsafe path fail before anything is written.
        list(file, password);
        File staged = folder();
        run(work, "x", "-y", "-p" + password, "-o" + staged.getPath(), "--", file.getPath());
        return staged;
    }

    /** Creates folderName in the picked tree, copies the staged files into it, and returns the name it got. */
    String exportFolder(File staged, Uri tree, String folderName) throws IOException {
        Uri root = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
        Uri folder = DocumentsContract.createDocument(resolver, root, Document.MIME_TYPE_DIR, folderName);
        if (folder == null) throw new IOException();
        exportChildren(staged, folder);
        return displayName(folder);
    }

    void save(File file, Uri uri) throws IOException {
        // Mode "wt" truncates an existing target, so the copy replaces the old content rather than
        // writing over its start.
        try (OutputStream out = resolver.openOutputStream(uri, "wt")) { copy(new FileInputStream(file), out); }
    }

    void close() { delete(work); }

    private void exportChildren(File dir, Uri parent) throws IOException {
        for (File child : dir.listFiles()) {
            // Mirrors the staged tree: folders become directory documents and are recursed into,
            // and files get a generic binary type.
            Uri created = DocumentsContract.createDocument(resolver, parent, child.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream", child.getName());
            if (created == null) throw new IOException();
            if (child.isDirectory()) exportChildren(child, created);
            else save(child, created);
        }
    }

    private void copyTree(Uri tree, String id, File parent) throws IOException {
        File target = new File(parent, safeName(displayName(DocumentsContract.buildDocumentUriUsingTree(tree, id))));
        target.mkdirs();
        // Columns are read by position: 0 is the document id, 1 the MIME type and 2 the display
        // name. A null cursor leaves the folder empty.
        try (Cursor c = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(tree, id), new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME}, (Bundle) null, null)) {
            while (c != null && c.moveToNext()) {
                if (Document.MIME_TYPE_DIR.equals(c.getString(1))) copyTree(tree, c.getString(0), target);
                else copy(resolver.openInputStream(DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0))), new File(target, safeName(c.getString(2))));
            }
        }
    }

    private String displayName(Uri uri) throws IOException {
        try (Cursor c = resolver.query(uri, new String[]{Document.COLUMN_DISPLAY_NAME}, (Bundle) null, null)) {
            if (c != null && c.moveToFirst()) return c.getString(0);
        }
        throw new IOException("no name: " + uri);
    }

    /**
     * Every call makes a new folder under work, so each job's files are kept apart, and close()
     * removes them all.
     */
    private File folder() throws IOException { return Files.createTempDirectory(work.toPath(), "staged").toFile(); }

    private String run(File dir, String... args) throws IOException {
        // -sccUTF-8 makes 7-Zip write its console output in UTF-8, the charset used to decode that
        // output below.
        ArrayList<String> command = new ArrayList<>(List.of(program, "-sccUTF-8"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        // With stdin closed 7-Zip cannot wait for a password that was not given.
        process.getOutputStream().close();
        String out;
        // The output is read to its end before waitFor(), so a long listing cannot stall the
        // process on a full pipe.
        try (InputStream in = process.getInputStream()) { out = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        try {
            if (process.waitFor() == 0) return out;
        } catch (InterruptedException e) { process.destroy(); throw new InterruptedIOException(); }
        // A failed exit whose output has this phrase is reported as not_supported; any other
        // failure carries the full output as its message.
        if (out.contains("Cannot open the file as")) throw new Failure(R.string.not_supported);
        throw new IOException(out);
    }

    private static void copy(InputStream in, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) { copy(in, out); }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // openInputStream may return null, which becomes an IOException here. The input is closed
        // after the copy, and the output is left for the caller to close.
        if (in == null) throw new IOException();
        try (InputStream source = in) { source.transferTo(out); }
    }

    private static void delete(File file) {
        // A link that an archive made is removed, never followed.
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
