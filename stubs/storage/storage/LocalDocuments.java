/*
 * Stand-in for the device's document storage that the system picker answers with: it serves the
 * local file system in DocumentsContract's URI shapes, a document's id being its path. A plain
 * ContentProvider, since Robolectric's DocumentsProvider refuses the five-argument query.
 */
package storage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

import static android.provider.DocumentsContract.getDocumentId;

public class LocalDocuments extends ContentProvider {
    public static final String AUTHORITY = "storage.local";

    @Override
    public boolean onCreate() {
        return true;
    }

    /** the children of a folder document */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Every URI is listed as a folder, selection, args and sort are ignored, and a file or
        // missing path gives an empty cursor, unlike a DocumentsProvider, which routes by URI
        // shape.
        final File[] files = new File(getDocumentId(uri)).listFiles();
        final MatrixCursor c = new MatrixCursor(projection);
        if (files == null) return c;
        Arrays.sort(files);
        for (File f : files) {
            final MatrixCursor.RowBuilder row = c.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, f.getPath());
            row.add(Document.COLUMN_DISPLAY_NAME, f.getName());
            row.add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
        }
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode argument is ignored and files always open read-only.
        return ParcelFileDescriptor.open(new File(getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
