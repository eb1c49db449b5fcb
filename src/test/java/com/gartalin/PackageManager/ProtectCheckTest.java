package com.gartalin.PackageManager;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Without the test shadow the protection stand-in refuses, and the app must close at once. */
@RunWith(RobolectricTestRunner.class)
public class ProtectCheckTest {
    @Test
    public void refusedCheckFinishesTheActivity() {
        // This class sets no shadows, so the real Protect.verify runs, and the activity has to be
        // finishing by the end of setup.
        PackageManager act = Robolectric.buildActivity(PackageManager.class).setup().get();
        assertTrue(act.isFinishing());
    }
}
