/*
 * Runs a two-pane Android screen that lists installed packages under several filters and also
 * browses the file system to copy, delete or install APK files. Menu choices and list clicks go
 * through SendMessage to mHandler, whose messages rebuild the left list with getInstalledApps or,
 * in file mode, rebuild whichever pane Click_left names. The panes share Old_filterOption, which
 * skips reloading a filter that is already shown until a caller resets it to -1. They also share
 * CurDirectory and LLCurDirectory, which getInstalledApps stores with a trailing '/'. Checked
 * entries become absolute paths that Common deletes or copies, and Common reports copy progress
 * back through the same handler.
 */
package com.gartalin.PackageManager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.gartalin.PackageManager.Common.Common;
import com.gartalin.libs.Protect;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PackageManager extends Activity implements View.OnClickListener {
    /**
     * Request code passed to startActivityForResult when the system app-details screen is opened.
     */
    private static final int INSTALLED_APP_DETAILS = 1;
    private static final String TAG = "PackageManager";

    private static final String APP_PKG_PREFIX = "com.android.settings.";
    /**
     * Extra key under which the package name is sent to the Settings details screen; the same name
     * is also sent under APP_PKG_NAME2_2.
     */
    private static final String APP_PKG_NAME = "com.android.settings.ApplicationPkgName";
    public static final String APP_PKG_NAME2_2 = "pkg";
    private android.content.pm.PackageManager mPm;
    private Toast mToast;
    private ProgressBar PBar_Loading;
    private RelativeLayout RL_TOP;
    private RelativeLayout.LayoutParams params;
    private RelativeLayout.LayoutParams params_top;
    private int top_height;
    /**
     * Pane selectors for GetSelectedListFile: LEFT reads appList, RIGHT reads LLappList, ALL reads
     * both.
     */
    private static final int LEFT = 1;
    private static final int RIGHT = 2;
    private static final int ALL = 3;
    private static final int MENU_OPTIONS_BASE = 0;
    /**
     * Set in onDestroy; once true, mHandler drops every message and showMenu stops touching the
     * window.
     */
    private boolean AppExit = false;
    /**
     * Regular expressions matched against the whole lower-cased file name in myFileFilter, so
     * "DCIM" becomes "dcim", matches, and is hidden. The entry "init.*" hides every name that
     * starts with "init".
     */
    private String[] Filter = { "sqlite_stmt_journals", "cache", "etc", "sys", "system", "sbin", "proc", "data",
            "root", "dev", "~wmtmail", "~peacock", "alumbthumbs", "dcim", "busybox", "shared_prefs", "busybox",
            "init.*" };

    /**
     * One row in either list: a package (appname is its label, pname its package name) or a
     * file-system entry (appname is the bare file name).
     */
    class ListContent {
        String appname;
        String pname;
        String versionName;
        int versionCode;
        /**
         * Entry codes are built in getInstalledApps as FILTER_APPS_FILEMANAGER plus 53, 54 or 55.
         * Tests of "< 61" therefore select folders and files, and tests of "< 60" select only
         * files.
         */
        int file_type;// 60: folder, 61: up, 62: root, otherwise the media file type
        Drawable icon;
        /**
         * Selection state toggled while a pane's ToggleButton is on; GetSelectedListFile collects
         * entries where this is true.
         */
        boolean checked;
    }

    /**
     * Hides any file or folder whose name fully matches one of the Filter patterns; File.listFiles
     * calls it once per child.
     */
    public class myFileFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            String filename = pathname.getName().toLowerCase();
            boolean accepted = true;
            for (int i = 0; i < Filter.length; i++) {
                if (filename.matches(Filter[i])) {
                    accepted = false;
                    break;
                }
            }
            return accepted;
        }
    }

    private String PackageName;
    private ArrayList<ListContent> appList;
    private Menu thisMenu;
    private Drawable icon;
    private Drawable icon_home;
    private Drawable icon_up;
    private Drawable icon_APK;
    private Drawable icon_MUSIC;
    private Drawable icon_VIDEO;
    private Drawable icon_IMAGE;
    private Drawable icon_TEXT;
    private Drawable icon_FOLDER;
    private Drawable icon_OTHER;

    /**
     * Shared by two flows: the running-app long click stores the app label here for the kill
     * dialog, and COPY_START stores the name of the file being copied.
     */
    private String CopyFileName;
    /**
     * Directory of the left pane. The click handlers may set it without a trailing slash, and
     * getInstalledApps then replaces it with the form MakeSureDir returns.
     */
    private String CurDirectory;
    private String LLCurDirectory;
    private String UpString;
    private String RootString;
    private Resources res;

    private static final String SDCARD = "/sdcard/";
    private static final String ROOT = "/";

    private Button refresh_btn;
    private Button btn_delete;
    private Button btn_LLdelete;
    private Button btn_paste;
    private Button btn_LLpaste;
    private ToggleButton toggbleBtn;
    private ToggleButton LLtoggbleBtn;
    private ArrayList<ListContent> LLappList;
    private ListView L;
    private ListView LL;
    private ListViewBaseAdapter adapter;
    private ListViewBaseAdapter LLadapter;
    /**
     * Names the pane whose directory changed last, true for left. ReInitListManager reloads that
     * pane, getInstalledApps writes the new directory back to that pane's field, and
     * COPY_REFRESH_UI refreshes it.
     */
    private boolean Click_left;
    private DisplayMetrics dm;
    private static final String WMT_PATTERN = ".*wmt.*";
    /**
     * The filter values 2 to 7 are both menu choices and message arguments.
     * FILTER_APPS_FILEMANAGER, RE_INIT_LIST and MENU_SHOW are also used as the what codes of
     * mHandler messages.
     */
    public static final int SORT_ORDER_ALPHA = 0;
    public static final int SORT_ORDER_SIZE = 1;
    public static final int FILTER_APPS_ALL = 2;
    public static final int FILTER_APPS_THIRD_PARTY = 3;
    public static final int FILTER_APPS_RUNNING = 4;
    public static final int FILTER_APPS_WMT = 5;
    public static final int FILTER_APPS_INSTALL = 6;
    public static final int FILTER_APPS_FILEMANAGER = 7;
    public static final int RE_INIT_LIST = 8;
    public static final int MENU_SHOW = 9;

    /**
     * Installed on the left list only while the running filter is selected. It records the app's
     * label and package, then builds and shows the kill dialog directly, so each dialog shows the
     * current label.
     */
    private AdapterView.OnItemLongClickListener RunningLongOnclick = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long id) {
            if (appList != null && position < appList.size()) {
                CopyFileName = appList.get(position).appname;
                PackageName = appList.get(position).pname;
                Log.v(TAG, CopyFileName + ":" + PackageName);
                Dialog d = onCreateDialog(DIALOG_YES_NO_MESSAGE);
                if (d != null)
                    d.show();
            }
            return true;
        }
    };
    /**
     * Filter last loaded by getInstalledApps; -1 forces the next ReInitListPackages to reload even
     * when the same filter is requested again.
     */
    private int Old_filterOption = -1;

    /**
     * Used by filters 2 to 5: a tap opens the system details screen for the tapped package.
     */
    private AdapterView.OnItemClickListener apkOnclick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            if (appList != null && position < appList.size()) {
                String mCurrentPkgName = appList.get(position).pname;
                startApplicationDetailsActivity(mCurrentPkgName);
            }
        }
    };
    /**
     * Used by the install filter. When the tapped entry moves to another directory, it clears
     * Old_filterOption and replays the menu item at index 4 so the list reloads; this needs
     * thisMenu, which onPrepareOptionsMenu sets.
     */
    private AdapterView.OnItemClickListener InstallManageOnclick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            Click_left = true;
            String newPath = ChangeCurDir(appList, CurDirectory, position);
            if (newPath != null) {
                if (!newPath.equals(CurDirectory)) {
                    CurDirectory = newPath;
                    Old_filterOption = -1;
                    onOptionsItemSelected(thisMenu.getItem(4));
                }
            }
        }
    };

    /**
     * With selection mode on, a tap on a folder or file (code below 61) only toggles its check
     * mark. Otherwise the tap is handled as navigation and, when the directory changes, the left
     * pane reloads.
     */
    private AdapterView.OnItemClickListener LFileManageOnclick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

            if (toggbleBtn.isChecked() && appList.get(position).file_type < 61) {
                appList.get(position).checked = !appList.get(position).checked;
                adapter.notifyDataSetChanged();
            } else {
                Click_left = true;
                String newPath = ChangeCurDir(appList, CurDirectory, position);
                if (newPath != null) {
                    if (!newPath.equals(CurDirectory)) {
                        CurDirectory = newPath;
                        UpdateListClick(true);
                    }
                }
            }
        }
    };
    /**
     * Mirror of LFileManageOnclick for the right pane, using LLappList, LLCurDirectory and
     * LLtoggbleBtn.
     */
    private AdapterView.OnItemClickListener LLFileManageOnclick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

            if (LLtoggbleBtn.isChecked() && LLappList.get(position).file_type < 61) {
                LLappList.get(position).checked = !LLappList.get(position).checked;
                LLadapter.notifyDataSetChanged();
            } else {
                Click_left = false;
                String newPath = ChangeCurDir(LLappList, LLCurDirectory, position);
                if (newPath != null) {
                    if (!newPath.equals(LLCurDirectory)) {
                        LLCurDirectory = newPath;
                        UpdateListClick(false);
                    }
                }
            }
        }
    };
    protected static final int DIALOG_YES_NO_MESSAGE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ends the activity before any view is set up when Protect.verify returns false.
        if (!Protect.verify()) {
            finish();
            return;
        }
        // When this file exists on the SD card, FileInitAct is started on top of this screen,
        // while the setup below still runs.
        File xmlExist = new File("/sdcard/fileinit.xml");
        if (xmlExist.exists()) {
            Intent intent = new Intent();
            intent.setClass(this, FileInitAct.class);
            startActivity(intent);
        }
        setContentView(R.layout.main);
        setProgressBarVisibility(true);
        res = getResources();
        mPm = getPackageManager();

        PBar_Loading = (ProgressBar) findViewById(R.id.PBar_Loading);
        L = (ListView) findViewById(R.id.ListVW_App);
        LL = (ListView) findViewById(R.id.ListVW_App_Right);
        // appList and LLappList are still null here; SetList later hands the adapters the lists
        // that getInstalledApps builds.
        adapter = new ListViewBaseAdapter(this, appList);
        LLadapter = new ListViewBaseAdapter(this, LLappList);
        L.setAdapter(adapter);
        LL.setAdapter(LLadapter);
        LL.setOnItemClickListener(LLFileManageOnclick);
        LL.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        icon = res.getDrawable(R.drawable.android);
        icon_home = res.getDrawable(R.drawable.home);
        icon_up = res.getDrawable(R.drawable.up);
        icon_APK = res.getDrawable(R.drawable.apk);
        icon_MUSIC = res.getDrawable(R.drawable.music);
        icon_VIDEO = res.getDrawable(R.drawable.video);
        icon_IMAGE = res.getDrawable(R.drawable.image);
        icon_TEXT = res.getDrawable(R.drawable.text);
        icon_FOLDER = res.getDrawable(R.drawable.folder);
        icon_OTHER = res.getDrawable(R.drawable.unknown);

        UpString = res.getString(R.string.updir);
        RootString = res.getString(R.string.rootdir);

        toggbleBtn = (ToggleButton) findViewById(R.id.ToggleButton_left);
        LLtoggbleBtn = (ToggleButton) findViewById(R.id.ToggleButton_LL);
        refresh_btn = (Button) findViewById(R.id.Button_refresh);
        btn_delete = (Button) findViewById(R.id.Button_delete);
        btn_LLdelete = (Button) findViewById(R.id.Button_deleteLL);
        btn_paste = (Button) findViewById(R.id.Button_paste);
        btn_LLpaste = (Button) findViewById(R.id.Button_LLpaste);

        refresh_btn.setOnClickListener(this);
        toggbleBtn.setOnClickListener(this);
        LLtoggbleBtn.setOnClickListener(this);
        btn_delete.setOnClickListener(this);
        btn_LLdelete.setOnClickListener(this);
        btn_paste.setOnClickListener(this);
        btn_LLpaste.setOnClickListener(this);

        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // params is the left list's own layout-params object, so LL_view changes its width by
        // writing to it.
        params = (RelativeLayout.LayoutParams) L.getLayoutParams();
        params.width = dm.widthPixels;
        RL_TOP = (RelativeLayout) findViewById(R.id.RelativeLayout_top);
        params_top = (RelativeLayout.LayoutParams) RL_TOP.getLayoutParams();
        // The top bar's designed height must be saved before SetShowTop(false) sets it to 0,
        // because SetShowTop(true) restores it from this value.
        top_height = params_top.height;

        SetShowTop(false);
        // The first load shows the WMT filter after 500 ms, and at 1500 ms a MENU_SHOW with arg1 1
        // opens the options panel.
        SendMessage(RE_INIT_LIST, FILTER_APPS_WMT, 500);
        SendMessage(MENU_SHOW, 1, 1500);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before cancelling the copy so that later messages from Common.copyFile are ignored
        // by mHandler.
        AppExit = true;
        Common.copyFileCancel();
    }

    /**
     * true splits the screen: each pane gets half the display width and the right list appears.
     * false gives the left list the full width, hides the right one and turns off checkbox mode on
     * both panes.
     */
    private void LL_view(boolean bPart) {
        if (bPart) {
            params.width = dm.widthPixels / 2;
            LL.setVisibility(View.VISIBLE);
        } else {
            params.width = dm.widthPixels;
            LL.setVisibility(View.INVISIBLE);
            adapter.SetCBshow(false);
            LLadapter.SetCBshow(false);
            toggbleBtn.setChecked(false);
            LLtoggbleBtn.setChecked(false);
        }
    }

    /**
     * Removes any pending message with the same what code before posting, so repeated requests
     * collapse into the latest one. For example, two quick menu taps load only the second filter.
     * List reloads also show the loading spinner, which the reload methods hide again.
     */
    private void SendMessage(int msgid, int arg1, int delay) {
        if (msgid == RE_INIT_LIST || msgid == FILTER_APPS_FILEMANAGER)
            PBar_Loading.setVisibility(View.VISIBLE);
        Message message = mHandler.obtainMessage(msgid);
        mHandler.removeMessages(message.what);
        message.arg1 = arg1;
        mHandler.sendMessageDelayed(message, delay);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Opening the panel schedules a MENU_SHOW with arg1 0 five seconds later, and that message
     * closes it.
     */
    private void showMenu(boolean bShow) {
        Window w = getWindow();
        if (w != null && !AppExit) {
            if (bShow) {
                w.openPanel(Window.FEATURE_OPTIONS_PANEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
                SendMessage(MENU_SHOW, 0, 5000);
            } else {
                w.closePanel(Window.FEATURE_OPTIONS_PANEL);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_YES_NO_MESSAGE:
            // The message is CopyFileName, which RunningLongOnclick set to the long-clicked app's
            // label.
            dialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.killmsg).setMessage(
                    CopyFileName).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    // Passes the package chosen by RunningLongOnclick to
                    // ActivityManager.restartPackage. The running list is then reloaded after 300
                    // ms, and Old_filterOption is reset so that reload is not skipped.
                    am.restartPackage(PackageName);
                    Old_filterOption = -1;
                    SendMessage(RE_INIT_LIST, FILTER_APPS_RUNNING, 300);
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    /* User clicked Cancel */
                }
            }).create();
            break;
        default:
            dialog = null;
            break;
        }
        return dialog;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Keeps the menu so that click handlers and UpdateListClick can replay its items by index
        // through onOptionsItemSelected.
        thisMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int newOption = -1;
        // The long-click handler is cleared for every choice; only the running filter installs it
        // again below.
        L.setOnItemLongClickListener(null);
        switch (item.getItemId()) {
        case R.id.menu_wmt:
            newOption = FILTER_APPS_WMT;
            break;
        case R.id.menu_thirdparty:
            newOption = FILTER_APPS_THIRD_PARTY;
            break;
        case R.id.menu_running:
            newOption = FILTER_APPS_RUNNING;
            L.setOnItemLongClickListener(RunningLongOnclick);
            break;
        case R.id.menu_all:
            newOption = FILTER_APPS_ALL;
            break;
        case R.id.menu_install:
            newOption = FILTER_APPS_INSTALL;
            break;
        case R.id.menu_filemanager:
            newOption = FILTER_APPS_FILEMANAGER;
            L.setOnItemClickListener(LFileManageOnclick);
            break;
        }

        // Unknown item ids leave newOption at -1 and change nothing. Otherwise the chosen item
        // alone gets the marker icon.
        if (newOption > 0) {
            int len = thisMenu.size();
            for (int i = len - 1; i >= 0; i--)
                thisMenu.getItem(i).setIcon(null);
            item.setIcon(icon);

            // File mode shows the top bar and both panes and goes through ReInitListManager. Every
            // other filter uses the single-pane layout and ReInitListPackages.
            if (newOption == FILTER_APPS_FILEMANAGER) {
                SetShowTop(true);
                SendMessage(FILTER_APPS_FILEMANAGER, newOption, 10);
            } else {
                SetShowTop(false);
                setTitle(res.getString(R.string.app_name));
                SendMessage(RE_INIT_LIST, newOption, 10);
            }
        }
        return true;
    }

    public void onResume() {
        super.onResume();
        // On return from another screen, the last filter is reloaded after one second.
        // Old_filterOption is cleared first, so ReInitListPackages does not skip the reload as a
        // repeat.
        if (Old_filterOption != -1) {
            SendMessage(RE_INIT_LIST, Old_filterOption, 1000);
            Old_filterOption = -1;
        }
        Log.v(TAG, "onResume");
    }

    private void SetShowTop(boolean b) {
        if (b) {
            params_top.height = top_height;
            LL_view(true);
        } else {
            params_top.height = 0;
            LL_view(false);
        }
    }

    /**
     * Rebuilds the left list only when the filter differs from the last one loaded. It then picks
     * the tap handler: filters 2 to 5 open app details, filter 6 browses for APKs, and filter 7
     * keeps the handler set in onOptionsItemSelected.
     */
    private void ReInitListPackages(int filterOption) {
        if (Old_filterOption != filterOption) {
            appList = getInstalledApps(filterOption, CurDirectory);
            adapter.SetList(this, appList);
            adapter.notifyDataSetChanged();
            if (filterOption < FILTER_APPS_INSTALL)
                L.setOnItemClickListener(apkOnclick);
            else if (filterOption < FILTER_APPS_FILEMANAGER)
                L.setOnItemClickListener(InstallManageOnclick);
        } else
            Log.v(TAG, "are you change item ?");
        PBar_Loading.setVisibility(View.INVISIBLE);
    }

    /**
     * Copies each entry's name, icon and code from one pane's list into the other's. pname and
     * checked are not copied, so every entry in the copy starts unchecked.
     */
    private void ArrayListClone(boolean L_to_R) {
        if (L_to_R) {
            if (LLappList == null) {
                LLappList = new ArrayList<ListContent>();
            }
            LLappList.clear();
            int len = appList.size();
            for (int i = 0; i < len && appList != null; i++) {
                ListContent newInfo = new ListContent();
                newInfo.appname = appList.get(i).appname;
                newInfo.icon = appList.get(i).icon;
                newInfo.file_type = appList.get(i).file_type;
                LLappList.add(newInfo);
            }
        } else {
            if (appList == null) {
                appList = new ArrayList<ListContent>();
            }
            appList.clear();
            int len = LLappList.size();
            for (int i = 0; i < len && LLappList != null; i++) {
                ListContent newInfo = new ListContent();
                newInfo.appname = LLappList.get(i).appname;
                newInfo.icon = LLappList.get(i).icon;
                newInfo.file_type = LLappList.get(i).file_type;
                appList.add(newInfo);
            }
        }
        Log.v(TAG, "Clone Left_to_Right=" + L_to_R);
    }

    /**
     * Reloads the pane named by Click_left from its own directory. If both panes then show the
     * same directory, the other pane receives a copy instead of reading the disk again. Whichever
     * directory field is still null takes the other pane's value, so at first the right pane
     * follows the left.
     */
    private void ReInitListManager(int filterOption) {

        if (Click_left) {
            appList = getInstalledApps(filterOption, CurDirectory);
            adapter.SetList(this, appList);
            adapter.notifyDataSetChanged();
            if (LLCurDirectory == null)
                LLCurDirectory = CurDirectory;
            if (CurDirectory.equals(LLCurDirectory)) {
                ArrayListClone(true);
                LLadapter.SetList(this, LLappList);
                LLadapter.notifyDataSetChanged();
            }
        } else {
            LLappList = getInstalledApps(filterOption, LLCurDirectory);
            LLadapter.SetList(this, LLappList);
            LLadapter.notifyDataSetChanged();
            if (CurDirectory == null)
                CurDirectory = LLCurDirectory;
            if (CurDirectory.equals(LLCurDirectory)) {
                ArrayListClone(false);
                adapter.SetList(this, appList);
                adapter.notifyDataSetChanged();
            }
        }
        PBar_Loading.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds a package row. loadLabel and loadIcon ask the system PackageManager for the app's
     * display label and icon.
     */
    private ListContent NewItem(PackageInfo p) {
        ListContent newInfo = new ListContent();
        newInfo.appname = p.applicationInfo.loadLabel(mPm).toString();
        newInfo.pname = p.packageName;
        newInfo.versionName = p.versionName;
        newInfo.versionCode = p.versionCode;
        newInfo.icon = p.applicationInfo.loadIcon(mPm);
        return newInfo;
    }

    /**
     * Normalizes a directory path: null becomes "/sdcard/", anything that is not an existing
     * directory becomes "/", and a missing trailing slash is added. For example, "/sdcard/music"
     * becomes "/sdcard/music/". The result also goes into the window title.
     */
    private String MakeSureDir(String path) {
        if (path == null)
            path = SDCARD;
        if (!isDirectory(path))
            path = ROOT;
        if (path.charAt(path.length() - 1) != '/')
            path = path + "/";
        setTitle(res.getString(R.string.app_name) + ": " + path);
        return path;
    }

    private boolean isDirectory(String path) {
        boolean directory = false;
        if (path != null && path.length() > 0) {
            File data = new File(path);
            directory = data.isDirectory();
        }
        return directory;
    }

    /**
     * Builds the rows for one filter. It records that filter in Old_filterOption first, so
     * ReInitListPackages can skip repeats. Package filters read the installed-package list or the
     * running processes; the install and file-manager filters list the directory at path.
     */
    private ArrayList<ListContent> getInstalledApps(int filterOption, String path) {
        ArrayList<ListContent> list = new ArrayList<ListContent>();
        List<PackageInfo> packs = mPm.getInstalledPackages(0);
        int len = packs.size();
        Old_filterOption = filterOption;
        switch (filterOption) {
        case FILTER_APPS_ALL:
            for (int i = 0; i < len; i++) {
                PackageInfo p = packs.get(i);
                if ((p != null) && (p.versionName != null) && (p.packageName != null)) {
                    list.add(NewItem(p));
                }
            }
            break;
        case FILTER_APPS_THIRD_PARTY:
            for (int i = 0; i < len; i++) {
                PackageInfo p = packs.get(i);
                if ((p != null) && (p.versionName != null) && (p.packageName != null)) {
                    // Keeps apps that are not system apps, plus system apps that have received an
                    // update.
                    if (((p.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
                            || ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)) {
                        list.add(NewItem(p));
                    }
                }
            }
            break;
        case FILTER_APPS_RUNNING:
            List<ActivityManager.RunningAppProcessInfo> procList = getRunningAppProcessesList();
            if (procList == null || procList.size() == 0)
                return null;

            // Each package named by each running process is added, so a package that runs in two
            // processes appears twice.
            for (ActivityManager.RunningAppProcessInfo appProcInfo : procList) {
                if (appProcInfo == null || appProcInfo.pkgList == null)
                    continue;
                int size = appProcInfo.pkgList.length;
                for (int i = 0; i < size; i++) {
                    try {
                        PackageInfo p = mPm.getPackageInfo(appProcInfo.pkgList[i], 0);
                        if (p != null) {
                            list.add(NewItem(p));
                        }
                    } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                        Log.w(TAG, "Error retrieving ApplicationInfo for pkg:" + appProcInfo.pkgList[i]);
                    }
                }
            }
            break;
        case FILTER_APPS_WMT:
            for (int i = 0; i < len; i++) {
                PackageInfo p = packs.get(i);
                if ((p != null) && (p.versionName != null) && (p.packageName != null)) {
                    // matches needs the whole package name to fit ".*wmt.*", which here means the
                    // name contains "wmt" anywhere.
                    if (p.packageName.matches(WMT_PATTERN)) {
                        list.add(NewItem(p));
                    }
                }
            }
            break;
        case FILTER_APPS_INSTALL:
            // Falls through into the file listing; the install filter always writes the normalized
            // path back to the left pane's CurDirectory.
            Click_left = true;
        case FILTER_APPS_FILEMANAGER:
            String s = MakeSureDir(path);
            Log.v(TAG, "FILEMANAGER=" + s);
            File data = new File(s);
            File[] child = null;
            if (data != null) {
                child = data.listFiles(new myFileFilter());

            }
            if (child == null) {
                return null;
            }
            if (Click_left)
                CurDirectory = s;
            else
                LLCurDirectory = s;
            // Every directory except "/" gets a Root row (code 62) and an Up row (code 61) at the
            // top. Folders (code 60) follow, and files come last.
            if (s.length() > 1) {
                ListContent newInfo = new ListContent();
                newInfo.appname = RootString;
                newInfo.icon = icon_home;
                newInfo.file_type = FILTER_APPS_FILEMANAGER + 55;
                list.add(newInfo);

                newInfo = new ListContent();
                newInfo.appname = UpString;
                newInfo.icon = icon_up;
                newInfo.file_type = FILTER_APPS_FILEMANAGER + 54;
                list.add(newInfo);
            }
            for (int i = 0; i < child.length; i++) {
                if (child[i].isDirectory()) {
                    ListContent newInfo = new ListContent();
                    newInfo.appname = child[i].getName();
                    newInfo.icon = icon_FOLDER;
                    newInfo.file_type = FILTER_APPS_FILEMANAGER + 53;
                    list.add(newInfo);
                }
            }
            // In single-pane mode only APK files are listed. With both panes visible, any file
            // whose media type is not negative is listed.
            boolean LL_visible = LL.getVisibility() == View.VISIBLE;

            for (int i = 0; i < child.length; i++) {
                if (child[i].isFile()) {
                    int filetype = MediaFile.FileType(child[i].getName().toLowerCase());

                    if (MediaFile.isApkFileType(filetype) || LL_visible) {
                        if (filetype < 0) {
                            continue;
                        }
                        ListContent newInfo = new ListContent();
                        newInfo.appname = child[i].getName();
                        if (MediaFile.isApkFileType(filetype))
                            newInfo.icon = icon_APK;
                        else if (MediaFile.isImageFileType(filetype))
                            newInfo.icon = icon_IMAGE;
                        else if (MediaFile.isVideoFileType(filetype))
                            newInfo.icon = icon_VIDEO;
                        else if (MediaFile.isAudioFileType(filetype))
                            newInfo.icon = icon_MUSIC;
                        else if (MediaFile.isTextFileType(filetype))
                            newInfo.icon = icon_TEXT;
                        else
                            newInfo.icon = icon_OTHER;

                        newInfo.file_type = filetype;
                        list.add(newInfo);
                    }
                }
            }
            // A second Up row is appended when the directory has more than 10 unfiltered children.
            // This counts every child, including files the loop above skipped.
            if (s.length() > 1 && child.length > 10) {
                ListContent newInfo = new ListContent();
                newInfo.appname = UpString;
                newInfo.icon = icon_up;
                newInfo.file_type = FILTER_APPS_FILEMANAGER + 54;
                list.add(newInfo);
            }
            break;
        }
        if (packs != null)
            packs.clear();
        return list;
    }

    private List<ActivityManager.RunningAppProcessInfo> getRunningAppProcessesList() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        return am.getRunningAppProcesses();
    }

    private void startApplicationDetailsActivity(String mCurPkgName) {
        if (mCurPkgName != null && mCurPkgName.length() > 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Targets the Settings details activity by explicit class name and sends the package
            // under both extra keys.
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra(APP_PKG_NAME, mCurPkgName);
            intent.putExtra(APP_PKG_NAME2_2, mCurPkgName);
            startActivityForResult(intent, INSTALLED_APP_DETAILS);
        }
    }

    private void InstallApplicationActivity(String mCurrentPkgfile) {
        if (mCurrentPkgfile != null && mCurrentPkgfile.length() > 0) {
            // The argument is a plain absolute path, so the Uri has no scheme. The installer
            // activity is named by explicit class.
            Uri uri = Uri.parse(mCurrentPkgfile);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            it.setData(uri);
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            it.setClassName("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity");
            startActivity(it);
        }
    }

    private void UnInstallApplicationActivity(String mCurrentPkgfile) {
        if (mCurrentPkgfile != null && mCurrentPkgfile.length() > 0) {
            // Builds a "package:" URI for the package name and sends ACTION_DELETE, which asks the
            // system to uninstall that package.
            Uri uri = Uri.fromParts("package", mCurrentPkgfile, null);
            Intent it = new Intent(Intent.ACTION_DELETE, uri);
            startActivity(it);
        }
    }

    /**
     * Only in two-pane mode: turns off selection mode for the pane whose list was passed in. It
     * calls onClick so the adapter hides its checkboxes. ChangeCurDir calls this before leaving a
     * directory through Root or Up.
     */
    private void setNochecked(ArrayList<ListContent> list) {
        if (LL.getVisibility() == View.VISIBLE) {
            if (list.equals(appList) && toggbleBtn.isChecked()) {
                toggbleBtn.setChecked(false);
                onClick(toggbleBtn);
            } else if (list.equals(LLappList) && LLtoggbleBtn.isChecked()) {
                LLtoggbleBtn.setChecked(false);
                onClick(LLtoggbleBtn);
            }
        }
    }

    /**
     * Works out the directory a tap leads to, and returns the input path when the tap does not
     * navigate. An unchanged return tells the caller not to reload. Non-navigating taps cover
     * installing an APK in single-pane mode and checking a file in two-pane mode.
     */
    private String ChangeCurDir(ArrayList<ListContent> list, String input, int pos) {
        String path = input;
        if (list == null || pos >= list.size()) {
            Log.v(TAG, "something error = " + list + ":" + pos + ":" + (list == null ? 0 : list.size()));
            return path;
        }

        if (path != null) {
            String tmpStr;
            String name = list.get(pos).appname;
            if (list.get(pos).file_type == FILTER_APPS_FILEMANAGER + 55) {
                path = ROOT;
                setNochecked(list);
            } else if (list.get(pos).file_type == FILTER_APPS_FILEMANAGER + 54) {
                // Up: "/sdcard/music/" is cut to "/sdcard/music", the last '/' is at index 7, and
                // the result is "/sdcard"; MakeSureDir later restores the slash. From "/sdcard/"
                // the result is "", which MakeSureDir turns into "/".
                tmpStr = path.substring(0, path.length() - 1);
                int end = tmpStr.lastIndexOf('/');
                if (end < 0) {
                    end = tmpStr.length();
                }
                path = tmpStr.substring(0, end);
                setNochecked(list);
            } else if (MediaFile.isApkFileType(MediaFile.FileType(name)) && (LL.getVisibility() != View.VISIBLE))
                InstallApplicationActivity(path + name);
            else if (LL.getVisibility() == View.VISIBLE && list.get(pos).file_type < 60) {
                // In two-pane mode, tapping a file while selection mode is off checks that file
                // and turns selection mode on for the tapped pane.
                if (Click_left && !toggbleBtn.isChecked()) {
                    list.get(pos).checked = true;
                    toggbleBtn.setChecked(true);
                    onClick(toggbleBtn);
                } else if (!Click_left && !LLtoggbleBtn.isChecked()) {
                    list.get(pos).checked = true;
                    LLtoggbleBtn.setChecked(true);
                    onClick(LLtoggbleBtn);
                }
            } else {
                // The new path has no trailing slash, for example "/sdcard/" plus "music" gives
                // "/sdcard/music"; getInstalledApps normalizes it on reload.
                tmpStr = path + name;
                if (isDirectory(tmpStr)) {
                    int end = name.lastIndexOf('/');
                    if (end < 0) {
                        end = name.length();
                    }
                    path = path + name.substring(0, end);
                }
            }
        }
        return path;
    }

    /**
     * Clears Old_filterOption and replays the menu item at index 5, which rebuilds the given pane
     * from its current directory. thisMenu must already be set by onPrepareOptionsMenu.
     */
    private void UpdateListClick(boolean isLeft) {
        Click_left = isLeft;
        Old_filterOption = -1;
        onOptionsItemSelected(thisMenu.getItem(5));
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ToggleButton_left:
            adapter.SetCBshow(toggbleBtn.isChecked());
            adapter.notifyDataSetChanged();
            break;
        case R.id.Button_refresh:
            Common.copyFileCancel();
            break;
        case R.id.Button_delete:
            // Deletes the left pane's checked entries and then reloads the left pane from disk.
            DeleteListFile(GetSelectedListFile(LEFT));
            UpdateListClick(true);
            break;
        case R.id.Button_paste:
            // Copies the checked entries from both panes into the left directory. Click_left is
            // set so that a later COPY_REFRESH_UI refreshes the left pane.
            PasteListFile(GetSelectedListFile(ALL), CurDirectory);
            Click_left = true;
            break;
        case R.id.ToggleButton_LL:
            LLadapter.SetCBshow(LLtoggbleBtn.isChecked());
            LLadapter.notifyDataSetChanged();
            break;
        case R.id.Button_LLpaste:
            PasteListFile(GetSelectedListFile(ALL), LLCurDirectory);
            Click_left = false;
            break;
        case R.id.Button_deleteLL:
            DeleteListFile(GetSelectedListFile(RIGHT));
            UpdateListClick(false);
            break;
        default:
            break;
        }
    }

    /**
     * Returns absolute paths of checked folders and files (code below 61). Each path joins the
     * pane's directory, which already ends in '/', with the entry name; for example "/sdcard/" and
     * "a.apk" give "/sdcard/a.apk".
     */
    private ArrayList<String> GetSelectedListFile(int flag) {
        ArrayList<String> delList = new ArrayList<String>(0);
        if ((flag == LEFT || flag == ALL) && appList != null) {
            int len = appList.size();
            for (int i = 0; i < len; i++) {
                ListContent item = appList.get(i);
                if (item.file_type < 61 && item.checked) {
                    delList.add(CurDirectory + item.appname);
                }
            }
        }
        if ((flag == RIGHT || flag == ALL) && LLappList != null) {
            int len = LLappList.size();
            for (int i = 0; i < len; i++) {
                ListContent item = LLappList.get(i);
                if (item.file_type < 61 && item.checked) {
                    delList.add(LLCurDirectory + item.appname);
                }
            }
        }
        return delList;
    }

    /**
     * An empty list returns at once. A path that throws IOException shows a toast naming that
     * path, and the loop goes on to the next path.
     */
    private void DeleteListFile(ArrayList<String> delList) {
        if (delList != null) {
            int len = delList.size();
            if (len < 1) {
                return;
            }
            for (int i = 0; i < len; i++) {
                try {
                    Common.Delete(delList.get(i));
                } catch (IOException e) {
                    showToast(String.format(res.getString(R.string.someerror), res.getString(R.string.delete), delList
                            .get(i)));
                    e.printStackTrace();
                }
            }
            delList.clear();
        }
    }

    private void PasteListFile(ArrayList<String> pasteList, String DesDir) {
        if (pasteList != null && pasteList.size() >= 1) {
            // The copy is handed to Common.copyFile along with mHandler, through which Common
            // sends COPY_START, COPY_PERCENT and COPY_REFRESH_UI.
            Common.copyFile(pasteList, DesDir, false, mHandler, res.getString(R.string.copy));
            pasteList.clear();
        }
    }

    public final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (!AppExit) {
                switch (msg.what) {
                // This handler is passed to Common.copyFile, whose codes show the current copy file,
                // report progress, and refresh the pane last used.
                case Common.COPY_START:
                    CopyFileName = (String) msg.obj;
                    break;
                case Common.COPY_PERCENT:
                    // arg1 and arg2 are shown as the progress of the current file and of the whole
                    // copy.
                    String str = CopyFileName + " this file: " + msg.arg1 + " total: " + msg.arg2;
                    showToast(str);
                    break;
                case Common.COPY_REFRESH_UI:
                    // Rebuilds the pane that Click_left names, which the paste buttons set to the
                    // destination pane.
                    UpdateListClick(Click_left);
                    break;
                case MENU_SHOW:
                    showMenu(msg.arg1 == 1);
                    break;
                case RE_INIT_LIST:
                    ReInitListPackages(msg.arg1);
                    break;
                case FILTER_APPS_FILEMANAGER:
                    ReInitListManager(msg.arg1);
                    break;
                default:
                    break;
                }
            }
        }
    };

    /**
     * Reuses one Toast and cancels it before each new text, so fast progress updates replace one
     * another instead of queueing.
     */
    private void showToast(CharSequence c) {
        if (mToast == null) {
            mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        mToast.cancel();
        mToast.setText(c);
        mToast.show();
    }

}
