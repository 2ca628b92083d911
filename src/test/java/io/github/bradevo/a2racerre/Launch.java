/*
 * Drives A2Activity from the test side. start builds and sets up the activity from a launcher
 * intent. pick plays the game thread calling pickGameData while the test thread answers the system
 * picker in the user's place. read turns a returned descriptor into bytes. pick needs an activity
 * from start, because it reads that activity's started-for-result intents.
 */
package io.github.bradevo.a2racerre;

import android.app.Activity;
import android.content.Intent;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import storage.LocalDocuments;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs A2Activity as the launcher does, with -Dargs, and with -Dpick does the game's
 * part, answering the picker with that file or folder (empty cancels); -Ddst is the target folder.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    static A2Activity start(String args) {
        final Intent it = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("io.github.bradevo.a2racerre", A2Activity.class.getName());
        // The extra is added only when args is given, so a null call leaves the intent without it.
        if (args != null) it.putExtra("args", args);
        return Robolectric.buildActivity(A2Activity.class, it).setup().get();
    }

    /** calls pickGameData on a worker thread, as SDL's thread would, and answers the picker with
     *  pick as a document or a tree, as the picker asked for; null cancels it */
    static int pick(A2Activity a, int layout, String dst, File pick) throws InterruptedException {
        // Registers the stub provider so that URIs under its authority resolve during this pick.
        Robolectric.setupContentProvider(LocalDocuments.class, LocalDocuments.AUTHORITY);
        // A one-element array lets the lambda hand back its result, and joining the thread makes
        // that write visible here.
        final int[] rc = new int[1];
        final Thread game = new Thread(() -> rc[0] = A2Activity.pickGameData(layout, dst));
        game.start();
        // Each pass drains the main looper so work posted from the worker can run, and join(5)
        // bounds each wait so any picker request keeps being answered until the worker ends.
        while (game.isAlive()) {
            ShadowLooper.idleMainLooper();
            final ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
            if (picker != null) {
                // A folder request gets a tree URI and anything else a document URI, with the path
                // as document id, which is how LocalDocuments reads it back.
                final Intent data = pick == null ? null : new Intent().setData(
                        Intent.ACTION_OPEN_DOCUMENT_TREE.equals(picker.intent.getAction())
                                ? DocumentsContract.buildTreeDocumentUri(LocalDocuments.AUTHORITY, pick.getPath())
                                : DocumentsContract.buildDocumentUri(LocalDocuments.AUTHORITY, pick.getPath()));
                shadowOf(a).receiveResult(picker.intent,
                        data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
            }
            game.join(5);
        }
        // One last drain after the worker has ended runs whatever it posted last, such as hiding
        // the dialog.
        ShadowLooper.idleMainLooper();
        return rc[0];
    }

    /** reads a descriptor that pickGameData handed over, and closes it */
    static byte[] read(int fd) throws Exception {
        final FileDescriptor d = new FileDescriptor();
        // Writing the private fd field by reflection wraps the raw number, and closing the stream
        // then closes that descriptor.
        ReflectionHelpers.setField(d, "fd", fd);
        try (FileInputStream in = new FileInputStream(d)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        final A2Activity a = start(System.getProperty("args"));
        final String pick = System.getProperty("pick");
        if (pick == null) return;
        final File f = new File(pick);
        // Without -Ddst the copy goes to target/gamedata, relative to the working directory.
        final File dst = new File(System.getProperty("dst", "target/gamedata"));
        // An existing file selects layout 1 and anything else layout 2, while an empty -Dpick
        // passes null and so cancels the picker.
        final int rc = pick(a, f.isFile() ? 1 : 2, dst.getPath(), pick.isEmpty() ? null : f);
        System.out.println("pickGameData returned " + rc);
        if (f.isFile() && rc >= 0) {
            System.out.println("read " + read(rc).length + " bytes through descriptor " + rc);
        } else if (rc == 0) {
            // Prints each copied file with its size.
            for (File c : dst.listFiles()) System.out.println(c.getName() + " " + c.length());
        }
    }
}
