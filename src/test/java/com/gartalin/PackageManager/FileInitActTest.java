/*
 * Runs FileInitAct end to end. Each test writes the batch XML, starts PackageManager so that it
 * finds the file and launches FileInitAct, then pumps the main looper while the batch works
 * through its delete, install and copy sections. Each install waits for a FORCE broadcast, which
 * runUntil sends only when asked to confirm. Tests then check the files on disk, the captured
 * install intents, the status colour and text, and the wake lock.
 */
package com.gartalin.PackageManager;

import static com.gartalin.PackageManager.PackageManagerTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.PowerManager;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProtect.class)
public class FileInitActTest {
    /**
     * Absolute folder path with a trailing slash; item() and the fixture writes append names
     * directly to it.
     */
    private static final String DIR = "/sdcard/pmbatch/";

    @Rule
    public SdcardFolder sdcard = new SdcardFolder(DIR, FileInitAct.FileInitXml);

    /**
     * Install intents collected by runUntil, in the order FileInitAct started them.
     */
    private final List<Intent> installs = new ArrayList<>();

    /** Starts the batch the way the program does: PackageManager sees the file and starts FileInitAct. */
    private ActivityController<FileInitAct> startBatch(String items) throws IOException {
        // The items are wrapped in a single init root element.
        sdcard.write(FileInitAct.FileInitXml, "<init>" + items + "</init>");
        PackageManager main = PackageManagerTest.start();
        // The intent that PackageManager started is handed to buildActivity, so FileInitAct sees
        // the same data and extras.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FileInitAct.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(FileInitAct.class, next).setup();
    }

    /** Idles the main looper in small steps while the workers run; confirms installs if asked. */
    private void runUntil(FileInitAct act, boolean confirmInstalls, BooleanSupplier done) throws InterruptedException {
        // Bounded at 400 rounds, each with 100 ms of simulated looper time and 20 ms of real sleep
        // for the worker threads.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle(100);
            Thread.sleep(20);
            // Each round takes at most one started activity. Confirming with FORCE lets the batch
            // continue, while skipping the confirmation leaves the batch waiting on that install.
            Intent started = shadowOf(act).getNextStartedActivity();
            if (started != null) {
                installs.add(started);
                if (confirmInstalls)
                    act.sendBroadcast(new Intent(FileInitAct.FORCE));
            }
        }
        // Fails the test if the round limit ran out before the condition held.
        assertTrue(done.getAsBoolean());
    }

    private static String item(String from, String to) {
        // Example: item("a.txt", null) gives <item fileFrom="/sdcard/pmbatch/a.txt"/>, and a
        // non-null to adds fileTo with the same prefix.
        return "<item fileFrom=\"" + DIR + from + "\"" + (to == null ? "" : " fileTo=\"" + DIR + to + "\"") + "/>";
    }

    @Test
    public void batchDeletesInstallsAndCopies() throws Exception {
        sdcard.write(DIR + "old.txt", "old");
        sdcard.write(DIR + "olddir/x.txt", "x");
        sdcard.write(DIR + "one.apk", "apk");
        sdcard.write(DIR + "apks/two.apk", "apk");
        sdcard.write(DIR + "src/a.txt", "new a");
        sdcard.write(DIR + "src/folder/b.txt", "b");
        sdcard.write(DIR + "src/folder/c.txt", "c");
        // A stale out/a.txt already exists, so the copy has to replace its contents with "new a".
        sdcard.write(DIR + "out/a.txt", "stale");
        // An empty source folder checks that the copy recreates a directory that holds no files.
        new File(DIR + "src/empty").mkdir();
        // The sections run delete, then install, then copy. The "apks" item is a folder, and the
        // APK inside it is expected to be installed.
        ActivityController<FileInitAct> controller = startBatch(
                "<delete>" + item("old.txt", null) + item("olddir", null) + "</delete>"
                + "<install>" + item("one.apk", null) + item("apks", null) + "</install>"
                + "<copy>" + item("src/empty", "out") + item("src/a.txt", "out") + item("src/folder", "out") + "</copy>");
        FileInitAct act = controller.get();
        TextView what = act.findViewById(R.id.TextView_what);
        // The wake lock is expected to be held as soon as setup completes.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        runUntil(act, true, () -> what.getText().toString().contains("Finished"));

        assertFalse(new File(DIR + "old.txt").exists());
        assertFalse(new File(DIR + "olddir").exists());
        // Two installs happen in file order, and the one found inside the apks folder carries
        // FORCE set to true.
        assertEquals(2, installs.size());
        assertEquals(DIR + "one.apk", installs.get(0).getData().toString());
        assertEquals(DIR + "apks/two.apk", installs.get(1).getData().toString());
        assertTrue(installs.get(1).getBooleanExtra(FileInitAct.FORCE, false));
        assertEquals("new a", new String(Files.readAllBytes(new File(DIR + "out/a.txt").toPath())));
        assertTrue(new File(DIR + "out/folder/b.txt").isFile());
        assertTrue(new File(DIR + "out/folder/c.txt").isFile());
        assertTrue(new File(DIR + "out/empty").isDirectory());
        // A green status marks a batch that finished.
        assertEquals(Color.GREEN, what.getCurrentTextColor());
        controller.destroy();
    }

    @Test
    public void stopShowsUnfinishedInstallThenCloses() throws Exception {
        sdcard.write(DIR + "one.apk", "apk");
        ActivityController<FileInitAct> controller = startBatch("<install>" + item("one.apk", null) + "</install>");
        FileInitAct act = controller.get();
        TextView what = act.findViewById(R.id.TextView_what);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // Stops after the first install activity starts and never confirms it, so the batch stays
        // on that item.
        runUntil(act, false, () -> installs.size() == 1);

        // The first Fstop press stops the batch and shows the counts in red while the activity
        // stays open; the second press finishes the activity.
        act.findViewById(R.id.Button_Fstop).performClick();
        idle(100);
        assertEquals(Color.RED, what.getCurrentTextColor());
        assertTrue(what.getText().toString().contains("Total:1 Done:0 error"));
        assertFalse(act.isFinishing());
        act.findViewById(R.id.Button_Fstop).performClick();
        assertTrue(act.isFinishing());

        controller.destroy();
        // Destroying the activity releases the lock that was taken when it started.
        assertFalse(lock.isHeld());
    }

    @Test
    public void fileWithoutItemsClosesAtOnce() throws Exception {
        // A section with no items leaves nothing to do, and FileInitAct finishes without any user
        // action.
        ActivityController<FileInitAct> controller = startBatch("<delete></delete>");
        idle(200);
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }
}
