/*
 * Records each URI that a picker hands over and takes a persistable grant when the picker offered
 * one. throughSelectedTree() can then reach a single document through a held tree, and close()
 * gives the grants back.
 */
package ru.dradarix.archiver;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import java.util.LinkedHashMap;
import java.util.Map;

/** Keeps the grants that the system pickers hand over, and reaches a document through a held tree. */
final class DocumentAccess {
    /**
     * The read and write bits that may be kept persistently; all other grant flags are dropped.
     */
    private static final int MODES = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    private final ContentResolver resolver;
    /** Each held URI with the persistable modes taken for it (0 where none could be taken). */
    private final Map<Uri, Integer> held = new LinkedHashMap<>();

    DocumentAccess(Context context) { resolver = context.getContentResolver(); }

    void hold(Uri uri, int flags) {
        if (uri == null) return;
        // A grant is taken only when it is marked persistable, and only its read and write bits.
        // If the take is refused the modes fall to 0, but the URI is still held.
        int modes = (flags & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0 ? flags & MODES : 0;
        if (modes != 0) {
            try { resolver.takePersistableUriPermission(uri, modes); } catch (SecurityException e) { modes = 0; }
        }
        // Holding the same URI again ORs the modes, so read followed by read plus write ends as
        // read plus write.
        held.put(uri, held.getOrDefault(uri, 0) | modes);
    }

    /** The document's URI through a held tree that contains it, or null. */
    Uri throughSelectedTree(Uri document) {
        // The map keeps insertion order, so trees are tried in the order they were held.
        for (Uri tree : held.keySet()) {
            if (!DocumentsContract.isTreeUri(tree) || !tree.getAuthority().equals(document.getAuthority())) continue;
            try {
                // getDocumentId throws on a URI that is not a document, and the catch below then
                // moves on to the next tree.
                Uri through = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getDocumentId(document));
                // The provider refuses a document outside the tree.
                try (Cursor c = resolver.query(through, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, (Bundle) null, null)) {
                    if (c != null && c.moveToFirst()) return through;
                }
            } catch (RuntimeException ignored) {
            }
        }
        return null;
    }

    void close() {
        for (Map.Entry<Uri, Integer> grant : held.entrySet()) {
            // A URI held with 0 took no persistable grant, so there is nothing to release.
            if (grant.getValue() == 0) continue;
            try { resolver.releasePersistableUriPermission(grant.getKey(), grant.getValue()); } catch (SecurityException ignored) {}
        }
        held.clear();
    }
}
