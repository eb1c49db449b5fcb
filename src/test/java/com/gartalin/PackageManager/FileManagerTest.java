/*
 * Exercises the file panes of PackageManager through its options menu and list taps on a real
 * folder under /sdcard. The installer view lists folders and APKs. The two-pane manager copies
 * checked rows to the other pane's folder, copies them in place with a "Copy " prefix, deletes
 * them, and cancels a copy when refreshed. Copies run on a worker thread, so tests poll the disk
 * with waitFor before reading the reloaded rows.
 */
package com.gartalin.PackageManager;

import static com.gartalin.PackageManager.PackageManagerTest.idle;
import static com.gartalin.PackageManager.PackageManagerTest.select;
import static com.gartalin.PackageManager.PackageManagerTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProtect.class)
public class FileManagerTest {
    private static final String DIR = "/sdcard/pmtest/";

    @Rule
    public SdcardFolder sdcard = new SdcardFolder(DIR);

    /**
     * Reads each row's appname through the adapter; this is the label shown, including the Root
     * and Up rows.
     */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((PackageManager.ListContent) list.getAdapter().getItem(i)).appname);
        return names;
    }

    /**
     * Taps by label rather than by position, so the test holds whatever order the folder lists in.
     * It fails with the current labels if the label is missing, and it idles afterwards so the
     * pane can reload.
     */
    static void tap(ListView list, String name) {
        int position = names(list).indexOf(name);
        assertTrue(name + " in " + names(list), position >= 0);
        list.performItemClick(null, position, position);
        idle(100);
    }

    /** Copies run on a worker thread: waits for the last file, then lets the pane reload. */
    static void waitFor(String path) throws InterruptedException {
        // Polls for up to 100 × 50 ms. The extra 200 ms of sleep and 300 ms of looper idling give
        // the worker's remaining messages time to reach the pane.
        for (int i = 0; i < 100 && !new File(path).isFile(); i++)
            Thread.sleep(50);
        Thread.sleep(200);
        idle(300);
        assertTrue(path, new File(path).isFile());
    }

    @Test
    public void installerBrowsesFoldersAndInstallsApks() throws IOException {
        // Nine APKs, a text file, a subfolder holding an APK and an empty folder make up the
        // listing that the row count is checked against.
        for (int i = 0; i < 9; i++)
            sdcard.write(DIR + "app" + i + ".apk", "apk");
        sdcard.write(DIR + "notes.txt", "text");
        sdcard.write(DIR + "sub/inner.apk", "apk");
        new File(DIR + "cache").mkdir();
        PackageManager act = start();
        ListView left = act.findViewById(R.id.ListVW_App);

        select(act, R.id.menu_install);
        tap(left, "pmtest");
        List<String> rows = names(left);
        assertEquals(Arrays.asList("Root", "Up", "sub"), rows.subList(0, 3));
        // Worked count: Root, Up, sub, the nine APKs and a trailing Up make 13 rows. notes.txt and
        // the empty cache folder are not listed.
        assertEquals(13, rows.size());
        assertTrue(rows.contains("app8.apk"));
        assertFalse(rows.contains("notes.txt"));
        assertFalse(rows.contains("cache"));
        assertEquals("Up", rows.get(12));

        tap(left, "app3.apk");
        Intent intent = shadowOf(act).getNextStartedActivity();
        // Tapping an APK starts the system package installer with the file's path as its data.
        assertEquals("com.android.packageinstaller.PackageInstallerActivity", intent.getComponent().getClassName());
        assertEquals(DIR + "app3.apk", intent.getData().toString());

        tap(left, "sub");
        assertEquals(Arrays.asList("Root", "Up", "inner.apk"), names(left));
        tap(left, "Up");
        assertTrue(names(left).contains("app3.apk"));
        // Root lists the top level, where sdcard appears and there is no Up row.
        tap(left, "Root");
        assertTrue(names(left).contains("sdcard"));
        assertFalse(names(left).contains("Up"));
        tap(left, "sdcard");
        tap(left, "pmtest");

        // The file manager opens the folder reached in the installer and lists every file type,
        // and the right pane shows the same rows.
        select(act, R.id.menu_filemanager);
        ListView right = act.findViewById(R.id.ListVW_App_Right);
        assertTrue(names(left).contains("notes.txt"));
        assertEquals(names(left), names(right));
    }

    @Test
    public void panesCopyAndDeleteTheCheckedItems() throws Exception {
        sdcard.write(DIR + "a.txt", "alpha");
        sdcard.write(DIR + "dir/inner.txt", "inner");
        new File(DIR + "dest").mkdir();
        PackageManager act = start();
        ListView left = act.findViewById(R.id.ListVW_App);
        ListView right = act.findViewById(R.id.ListVW_App_Right);

        select(act, R.id.menu_filemanager);
        // Both panes start in the same folder before each is moved.
        assertTrue(names(right).contains("pmtest"));
        assertEquals(names(right), names(left));
        tap(left, "pmtest");
        tap(right, "pmtest");
        assertEquals(names(right), names(left));
        tap(right, "dest");

        tap(left, "a.txt");
        // Checking a row in the left pane turns its toggle button on.
        assertTrue(((ToggleButton) act.findViewById(R.id.ToggleButton_left)).isChecked());
        tap(left, "dir");
        // Button_LLpaste copies the left pane's checked rows into the right pane's folder, here
        // dest.
        act.findViewById(R.id.Button_LLpaste).performClick();
        waitFor(DIR + "dest/dir/inner.txt");
        assertTrue(new File(DIR + "dest/a.txt").isFile());
        // The toast is expected to contain " this file: ".
        assertTrue(ShadowToast.getTextOfLatestToast().contains(" this file: "));
        assertTrue(names(right).containsAll(Arrays.asList("a.txt", "dir")));

        // Button_paste copies the same checked rows into the left pane's own folder, and the
        // copies there get names prefixed with "Copy ".
        act.findViewById(R.id.Button_paste).performClick();
        waitFor(DIR + "Copy dir/inner.txt");
        assertTrue(new File(DIR + "Copy a.txt").isFile());
        assertTrue(names(left).containsAll(Arrays.asList("Copy a.txt", "Copy dir", "a.txt", "dir")));

        tap(left, "Copy a.txt");
        tap(left, "Copy dir");
        // Delete runs without any wait: one short idle is enough, the two copies are gone, and the
        // originals remain.
        act.findViewById(R.id.Button_delete).performClick();
        idle(100);
        assertFalse(new File(DIR + "Copy a.txt").exists());
        assertFalse(new File(DIR + "Copy dir").exists());
        assertTrue(new File(DIR + "a.txt").exists());
        assertFalse(names(left).contains("Copy a.txt"));
    }

    @Test
    public void nothingCheckedChangesNothingAndRefreshCancelsACopy() throws Exception {
        sdcard.write(DIR + "a.txt", "alpha");
        try (RandomAccessFile big = new RandomAccessFile(DIR + "big.bin", "rw")) {
            // 16L << 20 is 16,777,216 bytes, large enough that the copy is still running when
            // refresh is pressed.
            big.setLength(16L << 20);
        }
        new File(DIR + "dest").mkdir();
        PackageManager act = start();
        ListView left = act.findViewById(R.id.ListVW_App);
        ListView right = act.findViewById(R.id.ListVW_App_Right);
        select(act, R.id.menu_filemanager);
        tap(left, "pmtest");
        tap(right, "pmtest");
        tap(right, "dest");

        // With nothing checked, both paste and delete leave the disk unchanged: three entries
        // remain and dest stays empty.
        act.findViewById(R.id.Button_LLpaste).performClick();
        act.findViewById(R.id.Button_delete).performClick();
        Thread.sleep(200);
        idle(300);
        assertEquals(Arrays.asList("a.txt", "big.bin", "dest"), Arrays.asList(new File(DIR).list()).stream().sorted().toList());
        assertEquals(0, new File(DIR + "dest").list().length);

        tap(left, "big.bin");
        act.findViewById(R.id.Button_LLpaste).performClick();
        // Pressing refresh straight after starting the copy must stop it, so dest/big.bin never
        // appears.
        act.findViewById(R.id.Button_refresh).performClick();
        Thread.sleep(500);
        idle(300);
        assertFalse(new File(DIR + "dest/big.bin").exists());
    }
}
