package org.soltador.accountrecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.soltador.accountrecorder.data.Credit;
import org.soltador.accountrecorder.plugin.Plugin;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.ui.AddSpendCreditActivity;
import org.soltador.accountrecorder.ui.MainActivity;
import org.soltador.accountrecorder.ui.PluginAdapter;
import org.soltador.accountrecorder.ui.WebBrowserActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubplugin.CaptureActivity;
import stubserver.StubServer;

/** The plug-in drawer lists, downloads, starts and uninstalls plug-ins. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    static final String HELPER = "org.soltador.plugin.helper";
    static final String DOWNLOADED = "org.soltador.plugin.finance";

    private Application app;

    @Before
    public void setUp() throws Exception {
        AppRunner.resetApp();
        app = RuntimeEnvironment.getApplication();
        StubServer.start();
    }

    /** Opens the plug-in drawer of the main screen; returns the grid's adapter. */
    private PluginAdapter openDrawer(MainActivity main) {
        AppRunner.idleFor(400); // the main screen sets up its drawer shortly after it shows
        main.findViewById(R.id.handle).performClick();
        AppRunner.idleFor(1000);
        assertTrue(((SlidingDrawer) main.findViewById(R.id.slidingdrawer)).isOpened());
        return (PluginAdapter) grid(main).getAdapter();
    }

    private static GridView grid(Activity main) {
        return (GridView) main.findViewById(R.id.apps);
    }

    private static int position(PluginAdapter adapter, String name) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(adapter.getItem(i).name)) {
                return i;
            }
        }
        throw new AssertionError(name + " not in the drawer");
    }

    private static Plugin find(PluginAdapter adapter, String name) {
        return adapter.getItem(position(adapter, name));
    }

    private static void tap(Activity main, PluginAdapter adapter, String name) {
        GridView grid = grid(main);
        int i = position(adapter, name);
        grid.performItemClick(adapter.getView(i, null, grid), i, 0);
        AppRunner.idle();
    }

    private static void longPress(Activity main, PluginAdapter adapter, String name) {
        GridView grid = grid(main);
        int i = position(adapter, name);
        grid.getOnItemLongClickListener().onItemLongClick(grid, adapter.getView(i, null, grid), i, 0);
        AppRunner.idle();
    }

    private static List<String> names(PluginAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (Plugin p : adapter.getPlugins()) {
            names.add(p.name);
        }
        return names;
    }

    /** The next activity the app started with this action, waiting for worker threads. */
    private Intent waitForStarted(String action) {
        Intent[] found = new Intent[1];
        AppRunner.waitFor(action + " started", () -> {
            Intent next;
            while (found[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null) {
                if (action.equals(next.getAction())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The system's part of a package install or removal: the package changes and the broadcast goes out. */
    private void packageChanged(String action, String pkg) {
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        } else {
            shadowOf(app.getPackageManager()).removePackage(pkg);
        }
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
        AppRunner.idle();
        AppRunner.idleFor(1100); // the drawer refreshes a second later
    }

    /** Confirms the install question; returns how long the click kept the UI thread. */
    private long confirmInstall(String description) {
        android.app.Dialog ask = ShadowDialog.getLatestDialog();
        String message = ((TextView) ask.findViewById(R.id.message)).getText().toString();
        assertTrue("the question shows the description", message.equals(description + "\n是否安装此插件？"));
        long start = System.currentTimeMillis();
        ask.findViewById(R.id.btnLeft).performClick(); // 是
        return System.currentTimeMillis() - start;
    }

    @Test
    public void drawerListsBuiltInAndServerPlugins() throws Exception {
        StubServer.addPlugin("记账助手", HELPER, "帮助记账", 0, new byte[] {1, 2, 3});
        Utility.saveToSharedPrefrence(app, "addCount", 5); // the points-gated plug-ins show after five records
        MainActivity main = (MainActivity) AppRunner.launch();
        AppRunner.idleFor(1500); // the service fetches the list a second after it starts
        File cache = new File(app.getFilesDir(), "plugin_icon_cache");
        AppRunner.waitFor("plug-in list fetched", () -> new File(cache, "plugins.cfg").exists());
        PluginAdapter adapter = openDrawer(main);
        List<String> names = names(adapter);
        assertTrue(names.toString(), names.containsAll(java.util.Arrays.asList("随拍记", "金山快盘", "百度网盘", "成员管理", "网络备份", "记账助手")));
        assertTrue(find(adapter, "随拍记").enabled);
        assertFalse(find(adapter, "记账助手").enabled);
        int id = find(adapter, "记账助手").id;
        AppRunner.waitFor("icon cached", () -> new File(cache, String.valueOf(id)).length() > 0);
    }

    @Test
    public void pointsGatedPluginsStayHiddenUntilCreditIsShown() {
        MainActivity main = (MainActivity) AppRunner.launch(); // this channel shows no credit, and no records yet
        List<String> names = names(openDrawer(main));
        assertTrue(names.toString(), names.containsAll(java.util.Arrays.asList("成员管理", "网络备份")));
        assertFalse(names.toString(), names.contains("随拍记") || names.contains("金山快盘") || names.contains("百度网盘"));
    }

    @Test
    public void installedPluginStartsAndItsResultOpensTheSpendingScreen() throws Exception {
        StubServer.addPlugin("记账论坛", "", "看看别人怎么记账", 0, null, "http://app-site.example/bbs");
        Utility.saveToSharedPrefrence(app, "addCount", 5);
        MainActivity main = (MainActivity) AppRunner.launch();
        AppRunner.idleFor(1500);
        AppRunner.waitFor("plug-in list loaded", () -> PluginHelper.mExtendPlugins != null);
        PluginAdapter adapter = openDrawer(main);

        // a plug-in that is a web page opens in the browser screen
        tap(main, adapter, "记账论坛");
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://app-site.example/bbs", web.getStringExtra("url"));

        // the capture plug-in is started for a result, which goes to a new spending
        tap(main, adapter, "随拍记");
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Utility.REQUEST_GET_PRODUCT_INFO, started.requestCode);
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        Activity capture = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the plug-in's own screen, run above
        }
        shadowOf(main).receiveResult(started.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        Activity spend = AppRunner.follow();
        assertTrue(String.valueOf(spend), spend instanceof AddSpendCreditActivity);
        assertEquals(String.valueOf(CaptureActivity.PRICE), SyncTest.text(spend, R.id.priceTextView));
        assertEquals(CaptureActivity.GOODS, SyncTest.text(spend, R.id.editTextGoods));
        assertEquals(CaptureActivity.MEMO, SyncTest.text(spend, R.id.editTextMemo));
        spend.findViewById(R.id.btnSave).performClick();
        AppRunner.idle();
        List<?> credits = DB.getInstance(app).query(Credit.class);
        assertEquals(1, credits.size());
        Credit credit = (Credit) credits.get(0);
        assertEquals(CaptureActivity.GOODS, credit.goods);
        assertEquals(CaptureActivity.PRICE, credit.price, 0.001);
        assertEquals(1, credit.type);
    }

    @Test
    public void pluginNotInstalledIsDownloadedAndThenListedAsInstalled() throws Exception {
        String description = "理财助手帮你把每一笔花销分好类，月底自动生成报表。".repeat(30); // over 1 KB
        byte[] apk = "PK\u0003\u0004 理财助手".getBytes("UTF-8");
        StubServer.addPlugin("理财助手", DOWNLOADED, description, 0, apk);
        // fetched on an earlier run: the list comes from the cache
        assertNotNull(PluginHelper.getPluginsFromServer(app));
        app.getSharedPreferences("setting", 0).edit().putLong("lastGetPluginsTime", System.currentTimeMillis()).commit();
        MainActivity main = (MainActivity) AppRunner.launch();
        AppRunner.idleFor(1500);
        PluginAdapter adapter = openDrawer(main);
        assertFalse(find(adapter, "理财助手").enabled);

        tap(main, adapter, "理财助手");
        confirmInstall(description);
        Intent install = waitForStarted(Intent.ACTION_VIEW);
        assertTrue(ShadowToast.showedToast("开始下载..."));
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));

        packageChanged(Intent.ACTION_PACKAGE_ADDED, DOWNLOADED);
        assertTrue(find(adapter, "理财助手").enabled);
    }

    @Test
    public void builtInPluginIsFoundOnTheCloudDiskOffTheUiThread() throws Exception {
        byte[] apk = "PK\u0003\u0004 capture".getBytes("UTF-8");
        StubServer.putVDiskFile("account@mail.example", "YOUR_PASSWORD", "/update/", CaptureActivity.PACKAGE + "_v7.apk", apk);
        Utility.saveToSharedPrefrence(app, "addCount", 5);
        MainActivity main = (MainActivity) AppRunner.launch();
        shadowOf(app.getPackageManager()).removePackage(CaptureActivity.PACKAGE); // not installed on this phone
        PluginAdapter adapter = openDrawer(main);
        assertFalse(find(adapter, "随拍记").enabled);

        tap(main, adapter, "随拍记");
        long held;
        synchronized (StubServer.start()) { // the cloud disk answers only after the click has returned
            held = confirmInstall(find(adapter, "随拍记").description);
        }
        assertTrue("UI thread held " + held + " ms", held < 2000);
        Intent install = waitForStarted(Intent.ACTION_VIEW);
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }

    @Test
    public void longPressUninstalls() {
        Utility.saveToSharedPrefrence(app, "addCount", 5);
        MainActivity main = (MainActivity) AppRunner.launch();
        PluginAdapter adapter = openDrawer(main);
        assertTrue(find(adapter, "随拍记").enabled);

        longPress(main, adapter, "随拍记");
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + CaptureActivity.PACKAGE, uninstall.getDataString());
        packageChanged(Intent.ACTION_PACKAGE_REMOVED, CaptureActivity.PACKAGE);
        assertFalse(find(adapter, "随拍记").enabled);

        // the app's own plug-ins are not offered for removal
        longPress(main, adapter, "成员管理");
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
