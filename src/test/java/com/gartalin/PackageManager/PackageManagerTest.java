package com.gartalin.PackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProtect.class)
public class PackageManagerTest {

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

    static PackageManager start() {
        PackageManager act = Robolectric.buildActivity(PackageManager.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return act;
    }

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
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Mail", row(list, 0, R.id.TextView_Title));
        assertEquals("com.wmt.mail", row(list, 0, R.id.TextView_Author));
        assertEquals("1.2", row(list, 0, R.id.TextView_Time));
        assertEquals("com.wmt.maps", row(list, 1, R.id.TextView_Author));
        Menu menu = ReflectionHelpers.getField(act, "thisMenu");
        assertNotNull(menu);
        assertEquals(6, menu.size());
    }
}
