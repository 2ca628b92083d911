package io.github.bradevo.a2racerre;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.libsdl.app.SDLActivity;

/**
 * SDL glue for A2RacerRE.
 * <p>
 * Passes an optional "args" string to the game, and lets the game pick its data
 * with the storage access framework: either one file opened as a descriptor, or a
 * folder whose files are copied into a local directory with a progress dialog.
 */
public class A2Activity extends SDLActivity {
    private static final String TAG = "A2RacerIIRE";
    private static final int REQ_ISO = 0xA201;    // pick one file
    private static final int REQ_DIR = 0xA202;    // pick a folder tree

    private static final Object sLock = new Object();
    private static boolean sPicked;
    private static Uri sPick;
    private static AlertDialog sProgress;

    @Override
    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    @Override
    protected String[] getArguments() {
        final String a = getIntent() != null ? getIntent().getStringExtra("args") : null;
        // Blank or missing args give no arguments; " -w  2 " gives ["-w", "2"].
        return (a == null || a.trim().isEmpty()) ? new String[0] : a.trim().split("\\s+");
    }

    /** show a storage picker and block until it returns. layout 1 = pick one file and
     *  return its fd; otherwise pick a folder and copy the files of its "data" subfolder
     *  (or of the folder itself) into dstDir. 0 done, -1 cancelled, -2 failed. */
    public static int pickGameData(int layout, String dstDir) {
        final Activity a = (Activity) SDLActivity.getContext();
        if (a == null) return -2;

        // Reset before launching the picker so a result left over from an earlier call cannot end
        // this wait at once.
        synchronized (sLock) { sPicked = false; sPick = null; }

        a.runOnUiThread(() -> {
            final Intent it = layout == 1
                    ? new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                    : new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            final int req = layout == 1 ? REQ_ISO : REQ_DIR;
            try {
                a.startActivityForResult(it, req);
            } catch (Exception ex) {
                Log.e(TAG, "no file picker", ex);
                // Wake the waiting thread with a cancel; otherwise it would block forever.
                picked(null);
            }
        });

        final Uri uri;
        synchronized (sLock) {
            // Blocks the calling thread until onActivityResult runs on the UI thread, so this must
            // never be called on the UI thread or it waits forever; the loop also guards against
            // spurious wakeups.
            while (!sPicked) {
                // An interrupt counts as a cancel and leaves sPicked false.
                try { sLock.wait(); } catch (InterruptedException ex) { return -1; }
            }
            uri = sPick;
        }
        if (uri == null) return -1;

        try {
            if (layout == 1) {
                // one file: hand its descriptor over to the caller
                final ParcelFileDescriptor pfd = a.getContentResolver().openFileDescriptor(uri, "r");
                // detachFd passes ownership of the descriptor to the caller, which must close it.
                return pfd != null ? pfd.detachFd() : -2;
            }
            final ContentResolver cr = a.getContentResolver();
            final String treeRoot = DocumentsContract.getTreeDocumentId(uri);
            final String gameRoot = findChild(cr, uri, treeRoot, "data");
            final File dst = new File(dstDir);
            if (!dst.isDirectory() && !dst.mkdirs()) throw new IOException("cannot create " + dst);
            // done holds bytes copied across every file, so progress keeps counting from one file
            // to the next.
            final long[] done = { 0, 0 };   // total bytes, last reported
            // Without a "data" folder the picked folder itself is copied.
            copyFiles(cr, uri, gameRoot != null ? gameRoot : treeRoot, dst, done);
            // Hide the dialog on success and on failure alike.
            progress(null);
            return 0;
        } catch (Exception ex) {
            Log.e(TAG, "pickGameData", ex);
            progress(null);
            return -2;
        }
    }

    /** message (or null to hide) a small progress dialog over the game screen */
    public static void progress(final String msg) {
        final Activity a = (Activity) SDLActivity.getContext();
        if (a == null) return;
        a.runOnUiThread(() -> {
            if (msg == null) {
                if (sProgress != null) { sProgress.dismiss(); sProgress = null; }
            } else if (sProgress == null) {
                sProgress = new AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setTitle("A2RacerIIRE")
                        .setMessage(msg)
                        .setCancelable(false)
                        .create();
                sProgress.show();
            } else {
                sProgress.setMessage(msg);
            }
        });
    }

    private static void picked(Uri uri) {
        synchronized (sLock) { sPick = uri; sPicked = true; sLock.notifyAll(); }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_ISO || requestCode == REQ_DIR) {
            // A cancelled picker or a result with no data gives null, which pickGameData returns
            // as -1.
            picked(resultCode == RESULT_OK && data != null ? data.getData() : null);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private static final String[] COLS = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE
    };

    /** docId of child "name" dir under parentDocId, or null */
    private static String findChild(ContentResolver cr, Uri tree, String parentDocId, String name) {
        final Uri u = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentDocId);
        try (Cursor c = cr.query(u, COLS, null, null, null)) {
            if (c != null) while (c.moveToNext()) {
                // The first child whose name matches without regard to case and is a directory
                // wins.
                if (name.equalsIgnoreCase(c.getString(1))
                        && DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2))) {
                    return c.getString(0);
                }
            }
        }
        return null;
    }

    /** copy every file under parentDocId (dirs skipped) to dst */
    private static void copyFiles(ContentResolver cr, Uri tree, String parentDocId, File dst, long[] done)
            throws IOException {
        final Uri u = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentDocId);
        try (Cursor c = cr.query(u, COLS, null, null, null)) {
            if (c == null) throw new IOException("cannot list " + parentDocId);
            while (c.moveToNext()) {
                // Subfolders are not entered; only files at this level are copied.
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2))) continue;
                copyFile(cr, tree, c.getString(0), dst, c.getString(1), done);
            }
        }
    }

    /** copy one picked file to dst/name (flat), via .part, reporting progress */
    private static void copyFile(ContentResolver cr, Uri tree, String docId, File dst, String name, long[] done)
            throws IOException {
        final File out = new File(dst, name);
        final File part = new File(dst, name + ".part");
        final File base = dst.getCanonicalFile();
        // Both names must resolve directly inside dst, so a display name holding a separator or
        // ".." cannot write outside it.
        if (!base.equals(out.getCanonicalFile().getParentFile())
                || !base.equals(part.getCanonicalFile().getParentFile())) {
            throw new IOException("invalid file name " + name);
        }
        try (InputStream in = cr.openInputStream(DocumentsContract.buildDocumentUriUsingTree(tree, docId));
             OutputStream os = new FileOutputStream(part)) {
            if (in == null) throw new IOException("cannot open " + name);
            final byte[] buf = new byte[1024 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
                done[0] += n;
                // 8 << 20 is 8388608 bytes; with 1 MB reads, the first report comes after the
                // eighth read as "8 MB", the next at 16 MB.
                if (done[0] - done[1] >= (8 << 20)) {   // update every 8 MB
                    done[1] = done[0];
                    progress("Copying the game files... " + (done[0] >> 20) + " MB");
                }
            }
        }
        // The real name appears only after a full copy, so a failed copy never leaves a truncated
        // file under it.
        if (!part.renameTo(out)) throw new IOException("cannot write " + out);
    }

}
