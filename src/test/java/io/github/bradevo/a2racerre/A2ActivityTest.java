/*
 * Robolectric tests of A2Activity, driven through Launch: start builds the activity from a
 * launcher intent, pick runs pickGameData on a worker thread and answers the picker, and read
 * drains a returned descriptor. Test files hold seeded random bytes under a per-test
 * TemporaryFolder, so copies can be compared byte for byte. The tests cover the title, libraries
 * and argument splitting, flat copies for layout 2, the return codes 0, -1 and -2, the descriptor
 * for layout 1, and the progress dialog's show, update and hide.
 */
package io.github.bradevo.a2racerre;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class A2ActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Seeding Random with the size makes the content repeatable for a given size, and mkdirs lets
     * callers name nested folders that do not exist yet; the written file is returned for later
     * comparison.
     */
    private File file(File dir, String name, int size) throws IOException {
        final byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        dir.mkdirs();
        return Files.write(new File(dir, name).toPath(), b).toFile();
    }

    private static void assertSameBytes(File expected, File actual) throws IOException {
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }

    private static String[] listed(File dir) {
        final String[] names = dir.list();
        // File.list gives no fixed order, so sorting keeps the array comparisons stable.
        Arrays.sort(names);
        return names;
    }

    @Test
    public void startsFromTheLauncher() {
        final A2Activity a = Launch.start(null);
        assertSame(a, SDLActivity.getContext());
        assertEquals("A2RacerIIRE", a.getTitle());
        assertArrayEquals(new String[] { "SDL2", "main" }, a.getLibraries());
    }

    @Test
    public void splitsArgsOnWhitespace() {
        assertArrayEquals(new String[] { "-w", "2" }, Launch.start(" -w  2 ").getArguments());
        assertEquals(0, Launch.start(" \t ").getArguments().length);
        assertEquals(0, Launch.start(null).getArguments().length);
    }

    @Test
    public void copiesTheDataFolderFlat() throws Exception {
        final File root = tmp.newFolder("game");
        // 9 << 20 is 9,437,184 bytes (9 MiB), and the progress message expected after the copy
        // reads 8 MB.
        final File big = file(new File(root, "Data"), "big.bin", 9 << 20);
        final File small = file(new File(root, "Data"), "small.bin", 100);
        // deep.bin in a subfolder and beside.bin next to Data must both be left out, since only
        // Data's own files appear in dst.
        file(new File(root, "Data/sub"), "deep.bin", 10);
        file(root, "beside.bin", 10);
        final File dst = new File(tmp.getRoot(), "dst");

        // Layout 2 is the folder case, and 0 means the copy finished.
        assertEquals(0, Launch.pick(Launch.start(null), 2, dst.getPath(), root));
        assertArrayEquals(new String[] { "big.bin", "small.bin" }, listed(dst));
        assertSameBytes(big, new File(dst, "big.bin"));
        assertSameBytes(small, new File(dst, "small.bin"));
        final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Copying the game files... 8 MB", shadowOf(d).getMessage().toString());
        // The dialog must be hidden by the time pickGameData has returned.
        assertFalse(d.isShowing());
    }

    @Test
    public void copiesTheFolderItselfWithoutData() throws Exception {
        final File root = tmp.newFolder("game");
        final File only = file(root, "only.bin", 10);
        final File dst = new File(tmp.getRoot(), "dst");
        assertEquals(0, Launch.pick(Launch.start(null), 2, dst.getPath(), root));
        assertArrayEquals(new String[] { "only.bin" }, listed(dst));
        assertSameBytes(only, new File(dst, "only.bin"));
    }

    @Test
    public void cancelledOrFailedPicksGiveMinusOneOrTwo() throws Exception {
        final A2Activity a = Launch.start(null);
        // A null pick cancels the picker and gives -1, while a missing file for layout 1 gives -2.
        assertEquals(-1, Launch.pick(a, 2, tmp.getRoot().getPath(), null));
        assertEquals(-2, Launch.pick(a, 1, null, new File(tmp.getRoot(), "missing")));

        final File root = tmp.newFolder("game");
        file(root, "a.bin", 9 << 20);
        file(root, "b.bin", 10);
        // dst lies under a plain file, so no folder can be made there and the pick gives -2.
        assertEquals(-2, Launch.pick(a, 2, new File(tmp.newFile("plain"), "dst").getPath(), root));
        // b.bin cannot take its name after the dialog showed for a.bin: the dialog is hidden all the same
        file(new File(tmp.getRoot(), "dst/b.bin"), "taken", 1);
        assertEquals(-2, Launch.pick(a, 2, tmp.getRoot() + "/dst", root));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void handsOverThePickedFilesDescriptor() throws Exception {
        final File iso = file(tmp.getRoot(), "game.iso", 5000);
        final int fd = Launch.pick(Launch.start(null), 1, null, iso);
        // A non-negative result is a raw descriptor, which Launch.read reads and then closes.
        assertTrue(fd >= 0);
        assertArrayEquals(Files.readAllBytes(iso.toPath()), Launch.read(fd));
    }

    @Test
    public void progressShowsUpdatesAndHides() {
        Launch.start(null);
        A2Activity.progress("a");
        // The dialog is only checked after the main looper has run its queued tasks.
        ShadowLooper.idleMainLooper();
        final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        A2Activity.progress("b");
        ShadowLooper.idleMainLooper();
        assertEquals("b", shadowOf(d).getMessage().toString());
        // A null message hides the dialog instead of showing empty text.
        A2Activity.progress(null);
        ShadowLooper.idleMainLooper();
        assertFalse(d.isShowing());
    }
}
