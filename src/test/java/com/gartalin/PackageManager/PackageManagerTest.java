/*
 * Tests the application list of PackageManager under Robolectric, with ShadowProtect letting the
 * activity start. Packages are registered in the shadow package manager before the activity
 * starts, and start then idles 2 s so loading finishes. Tests pick options through the stored
 * thisMenu field and read rows back through the adapter to check the default filter, the menu
 * filters, the details and kill actions, and reloading after resume. idle, start and select are
 * shared with the other test classes.
 */
package com.gartalin.PackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProtect.class)
public class PackageManagerTest {

    /**
     * Registers a package labelled through nonLocalizedLabel. flags mark system or updated-system
     * apps, and version may be null to test a row that is filtered out.
     */
    static void install(String pkg, String label, String version, int flags) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.versionName = version;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.nonLocalizedLabel = label;
        p.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
    }

    /**
     * Advances the paused main looper by simulated time, running due and delayed messages. No real
     * time passes, so work on other threads also needs Thread.sleep.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static PackageManager start() {
        return start(Robolectric.buildActivity(PackageManager.class));
    }

    /**
     * setup takes the activity through create, start and resume; the 2000 ms idle lets its delayed
     * loading finish.
     */
    static PackageManager start(ActivityController<PackageManager> controller) {
        PackageManager act = controller.setup().get();
        idle(2000);
        return act;
    }

    /** Picks an item of the options menu that the activity stored when its panel opened. */
    static void select(PackageManager act, int itemId) {
        // The field is read by reflection. performIdentifierAction returns true only if an item
        // with this id exists and its action ran.
        Menu menu = ReflectionHelpers.getField(act, "thisMenu");
        assertTrue(menu.performIdentifierAction(itemId, 0));
        idle(100);
    }

    /**
     * Collects pname, the package name, where FileManagerTest's names() collects the displayed
     * label.
     */
    static List<String> packages(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((PackageManager.ListContent) list.getAdapter().getItem(i)).pname);
        return names;
    }

    /**
     * Builds a fresh row view with no convertView, so its text shows the adapter data for that
     * position.
     */
    static String row(ListView list, int position, int viewId) {
        ListAdapter adapter = list.getAdapter();
        View v = adapter.getView(position, null, list);
        return ((TextView) v.findViewById(viewId)).getText().toString();
    }

    @Test
    public void startShowsWmtPackages() {
        install("com.wmt.mail", "Mail", "1.2", 0);
        install("com.wmt.maps", "Maps", "2.0", 0);
        install("org.example.notes", "Notes", "3.0", 0);

        PackageManager act = start();

        ListView list = act.findViewById(R.id.ListVW_App);
        // Of the three packages only the two com.wmt ones are listed, with mail in row 0.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Mail", row(list, 0, R.id.TextView_Title));
        assertEquals("com.wmt.mail", row(list, 0, R.id.TextView_Author));
        // TextView_Time shows the versionName.
        assertEquals("1.2", row(list, 0, R.id.TextView_Time));
        assertEquals("com.wmt.maps", row(list, 1, R.id.TextView_Author));
        Menu menu = ReflectionHelpers.getField(act, "thisMenu");
        assertNotNull(menu);
        // The options menu exists after start and has 6 items.
        assertEquals(6, menu.size());
    }

    @Test
    public void menuListsRowsAndReloadsOnlyWhenAskedAfterResume() {
        install("com.wmt.mail", "Mail", "1.2", 0);
        install("org.example.notes", "Notes", "3.0", 0);
        ActivityController<PackageManager> controller = Robolectric.buildActivity(PackageManager.class);
        PackageManager act = start(controller);
        ListView list = act.findViewById(R.id.ListVW_App);

        select(act, R.id.menu_all);
        List<String> shown = packages(list);
        assertTrue(shown.containsAll(Arrays.asList("com.wmt.mail", "org.example.notes")));
        int notes = shown.indexOf("org.example.notes");
        assertEquals("Notes", row(list, notes, R.id.TextView_Title));
        assertEquals("3.0", row(list, notes, R.id.TextView_Time));
        ImageView icon = list.getAdapter().getView(notes, null, list).findViewById(R.id.ImageView_Snapshot);
        assertNotNull(icon.getDrawable());

        // A package installed after start is missing when menu_all is picked again, so the menu
        // works from the list loaded earlier.
        install("org.example.late", "Late", "1.0", 0);
        select(act, R.id.menu_all);
        assertFalse(packages(list).contains("org.example.late"));

        // A pause and resume followed by 1100 ms of idling reloads the list, and the late package
        // appears.
        controller.pause().resume();
        idle(1100);
        assertTrue(packages(list).contains("org.example.late"));
    }

    @Test
    public void filterRules() {
        // Worked case: clock is a system app without the update flag, wmtcam is an updated system
        // app, noversion has no versionName, and notes is a user app. The default view keeps only
        // wmtcam.
        install("com.sys.clock", "Clock", "1.0", ApplicationInfo.FLAG_SYSTEM);
        install("com.sys.wmtcam", "Camera", "2.0", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
        install("com.wmt.noversion", "No version", null, 0);
        install("org.example.notes", "Notes", "3.0", 0);
        PackageManager act = start();
        ListView list = act.findViewById(R.id.ListVW_App);

        assertEquals(Arrays.asList("com.sys.wmtcam"), packages(list));

        // The third-party view holds the updated system app and the user app but not the plain
        // system app. The package without a version is left out of every view checked here.
        select(act, R.id.menu_thirdparty);
        List<String> thirdParty = packages(list);
        assertTrue(thirdParty.containsAll(Arrays.asList("com.sys.wmtcam", "org.example.notes")));
        assertFalse(thirdParty.contains("com.sys.clock"));
        assertFalse(thirdParty.contains("com.wmt.noversion"));

        select(act, R.id.menu_all);
        List<String> all = packages(list);
        assertTrue(all.containsAll(Arrays.asList("com.sys.clock", "com.sys.wmtcam", "org.example.notes")));
        assertFalse(all.contains("com.wmt.noversion"));
    }

    @Test
    public void tappingARowOpensThatAppsDetails() {
        install("com.wmt.mail", "Mail", "1.2", 0);
        install("com.wmt.maps", "Maps", "2.0", 0);
        PackageManager act = start();
        ListView list = act.findViewById(R.id.ListVW_App);

        // Position 1 is com.wmt.maps, the second row.
        list.performItemClick(null, 1, 1);

        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals("com.android.settings", intent.getComponent().getPackageName());
        assertEquals("com.android.settings.InstalledAppDetails", intent.getComponent().getClassName());
        // The package name is sent under both extra keys.
        assertEquals("com.wmt.maps", intent.getStringExtra("com.android.settings.ApplicationPkgName"));
        assertEquals("com.wmt.maps", intent.getStringExtra("pkg"));
    }

    @Test
    public void longTapOnARunningAppKillsItAfterOk() {
        install("org.example.player", "Player", "1.0", 0);
        install("org.example.notes", "Notes", "3.0", 0);
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Two running processes are given in this order, and menu_running is expected to list them
        // the same way.
        shadowOf(am).setProcesses(Arrays.asList(process("org.example.player", 1), process("org.example.notes", 2)));
        PackageManager act = start();
        ListView list = act.findViewById(R.id.ListVW_App);

        select(act, R.id.menu_running);
        assertEquals(Arrays.asList("org.example.player", "org.example.notes"), packages(list));

        // The long click is consumed, and the confirmation dialog shows the row's label.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Notes", shadowOf(dialog).getMessage().toString());
        // The negative button kills nothing, so the shadow records no background package.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNull(shadowOf(am).getBackgroundPackage());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        // The process list is changed before OK is pressed, so the reload after the kill lists
        // only the player.
        shadowOf(am).setProcesses(Arrays.asList(process("org.example.player", 1)));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(400);

        // OK kills the row's package in the background, and the shadow records that name.
        assertEquals("org.example.notes", shadowOf(am).getBackgroundPackage());
        assertEquals(Arrays.asList("org.example.player"), packages(list));
    }

    /**
     * The package name serves both as the process name and as the single entry of pkgList.
     */
    private static ActivityManager.RunningAppProcessInfo process(String pkg, int pid) {
        return new ActivityManager.RunningAppProcessInfo(pkg, pid, new String[] { pkg });
    }
}
