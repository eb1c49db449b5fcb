/*
 * Tests static helpers of Common against real files in a temporary folder created for each test:
 * regex file lookup, charset choice in the readers, the threaded copy that reports through a
 * Handler, colour inversion, and recursive counting and deletion. write builds each fixture with
 * its parent folders. The copyFile helper gets the worker's messages back by idling the main
 * looper, because those messages are delivered only when the looper runs.
 */
package com.gartalin.PackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.gartalin.PackageManager.Common.Common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the given byte arrays one after another into one file under the temporary root and
     * returns its path, so a test can put a head such as Common.UTF_8_HEAD in front of encoded
     * text.
     */
    private String write(String name, byte[]... parts) throws IOException {
        File file = new File(tmp.getRoot(), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (byte[] part : parts)
                out.write(part);
        }
        return file.getPath();
    }

    @Test
    public void findFirstFileMatchesNamesIgnoringCase() throws IOException {
        // The trailing slash lets later lines join a child name by plain concatenation, as in dir
        // + "out".
        String dir = tmp.getRoot().getPath() + "/";
        String readme = write("Readme.TXT", "x".getBytes());
        write("data.bin", "x".getBytes());
        // folder.txt is a directory that also matches ".*\.txt", yet the first assertion expects
        // the regular file.
        new File(tmp.getRoot(), "folder.txt").mkdir();

        // The final flag chooses the form of the result: false returns the bare name and true
        // returns the full path. The lowercase pattern still matches "Readme.TXT".
        assertEquals("Readme.TXT", Common.FindFirstFile(dir, ".*\\.txt", false));
        assertEquals(readme, Common.FindFirstFile(dir, ".*\\.TXT", true));
        assertNull(Common.FindFirstFile(dir, ".*\\.md", false));
        // With an array of patterns the expected result is data.bin, even though Readme.TXT
        // matches a later pattern in the array.
        assertEquals("data.bin", Common.FindFirstFile(dir, new String[] { ".*\\.md", ".*\\.bin", ".*\\.txt" }, false));
        assertNull(Common.FindFirstFile(dir, new String[] { ".*\\.md" }, true));
    }

    @Test
    public void readersKeepTheWholeText() throws IOException {
        // The head bytes must not appear in the first line, and "héllo" must decode as UTF-8.
        String marked = write("marked.txt", Common.UTF_8_HEAD, "héllo\nworld".getBytes("UTF-8"));
        BufferedReader reader = Common.GetReader(marked);
        assertEquals("héllo", reader.readLine());
        assertEquals("world", reader.readLine());

        // The file has no head and is encoded in GB2312, so GetReader has to choose a charset that
        // turns these bytes back into the same Chinese text.
        String plain = write("plain.txt", "abcdef\n中文".getBytes("GB2312"));
        reader = Common.GetReader(plain);
        assertEquals("abcdef", reader.readLine());
        assertEquals("中文", reader.readLine());

        // A path that does not exist gives null and does not throw.
        assertNull(Common.GetReader(tmp.getRoot().getPath() + "/missing.txt"));

        reader = Common.GetReaderFromStr("one\n中文");
        assertEquals("one", reader.readLine());
        assertEquals("中文", reader.readLine());
        assertNull(reader.readLine());
    }

    /** Runs Common.copyFile and returns the codes it reported, up to its refresh or an error. */
    private static List<Integer> copyFile(String to, boolean cover, String from) throws InterruptedException {
        // The list is synchronized so that adds made during message handling and the reads in the
        // wait loop cannot overlap.
        List<Integer> reported = Collections.synchronizedList(new ArrayList<>());
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reported.add(msg.what);
            }
        };
        // The source list is a fresh mutable ArrayList. "Copy" is passed through as the last
        // argument.
        Common.copyFile(new ArrayList<>(Arrays.asList(from)), to, cover, handler, "Copy");
        // At most 100 rounds of 20 ms real sleep plus 100 ms of looper idling. The loop stops
        // early once COPY_REFRESH_UI or COPY_ONEERROR has been handled.
        for (int i = 0; i < 100 && !reported.contains(Common.COPY_REFRESH_UI) && !reported.contains(Common.COPY_ONEERROR); i++) {
            Thread.sleep(20);
            PackageManagerTest.idle(100);
        }
        return reported;
    }

    @Test
    public void copyFileKeepsTheSourceAndReportsAFolderAsDone() throws Exception {
        String dir = tmp.getRoot().getPath() + "/";
        String a = write("a.txt", "alpha".getBytes());
        write("tree/b.txt", "beta".getBytes());
        new File(dir + "out").mkdir();

        // Copies a.txt into its own folder with cover set to true; the contents must still read
        // "alpha" afterwards.
        copyFile(dir, true, a);
        assertEquals("alpha", new String(Files.readAllBytes(new File(a).toPath())));

        // A folder source is copied with its contents under the destination, giving
        // out/tree/b.txt, and reports COPY_ONEOK without COPY_ONEERROR.
        List<Integer> reported = copyFile(dir + "out", true, dir + "tree");
        assertTrue(new File(dir + "out/tree/b.txt").isFile());
        assertTrue(reported.contains(Common.COPY_ONEOK));
        assertFalse(reported.contains(Common.COPY_ONEERROR));
    }

    @Test
    public void oppoColorInvertsRgbAndKeepsAlpha() {
        // Worked example: alpha 0x80 is kept, and each colour byte becomes 0xFF minus itself: 0x12
        // becomes 0xED, 0x34 becomes 0xCB and 0x56 becomes 0xA9.
        assertEquals(0x80EDCBA9, Common.OppoColor(0x80123456));
    }

    @Test
    public void treeCountsAndDelete() throws IOException {
        write("tree/a.txt", new byte[3]);
        write("tree/sub/b.txt", new byte[5]);
        write("tree/sub/deeper/c.txt", new byte[7]);
        String tree = tmp.getRoot().getPath() + "/tree";

        // Only files are counted: three files across nested folders give 3, and their sizes 3+5+7
        // give 15 bytes.
        assertEquals(3, Common.GetAllNum(tree));
        assertEquals(15, Common.GetAllSize(tree));

        Common.Delete(tree);
        assertFalse(new File(tree).exists());
        // A second Delete of a path that no longer exists must not throw.
        Common.Delete(tree);
    }
}
