package org.soltador.accountrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SlidingDrawer;

import com.umeng.update.UmengUpdateAgent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.soltador.accountrecorder.data.Credit;
import org.soltador.accountrecorder.data.GroupCredit;
import org.soltador.accountrecorder.location.LocationHelper;
import org.soltador.accountrecorder.plugin.Plugin;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.sync.Sync;
import org.soltador.accountrecorder.sync.WDZBSyncSource;
import org.soltador.oauth.MD5Util;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the app the way Android does under Robolectric: starts the launcher activity of the manifest,
 * then every activity and service the app starts, until nothing more is started.
 */
public final class AppRunner {

    public static final List<ActivityController<? extends Activity>> ACTIVITIES = new ArrayList<>();

    private AppRunner() {
    }

    /** Starts the manifest's launcher activity and follows what it starts; returns the screen reached. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        installPlugins();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /** The host's part for the plug-in apps the app talks to: installs their packages and answers their bindings. */
    public static void installPlugins() {
        installSyncPlugins();
        installCapturePlugin();
    }

    /**
     * The capture plug-in app 随拍记: installs its package with stubplugin.CaptureActivity as its
     * launcher activity, which the drawer starts for a result.
     */
    public static void installCapturePlugin() {
        Application app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(app.getPackageManager());
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = stubplugin.CaptureActivity.PACKAGE;
        info.versionCode = 7;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "随拍记";
        pm.installPackage(info);
        ComponentName activity = new ComponentName(info.packageName, stubplugin.CaptureActivity.class.getName());
        pm.addActivityIfNotPresent(activity);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(activity, filter);
    }

    /**
     * The Kuaipan and Baidu sync plug-in apps: installs their packages with their bound service
     * (action <package>.BIND_SERVICE), and answers bindService with stubplugin.SyncPluginService.
     */
    private static void installSyncPlugins() {
        Application app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(app.getPackageManager());
        for (String pkg : new String[] {"org.soltador.api.kuaipan", "org.soltador.api.baidupcs"}) {
            android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            pm.installPackage(info);
            ComponentName service = new ComponentName(pkg, pkg + ".SyncService");
            pm.addServiceIfNotPresent(service);
            pm.addIntentFilterForService(service, new android.content.IntentFilter(pkg + ".BIND_SERVICE"));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(pkg + ".BIND_SERVICE").setPackage(pkg), service,
                    new stubplugin.SyncPluginService("user@" + pkg.substring(pkg.lastIndexOf('.') + 1)));
        }
    }

    /**
     * Taps tab `index` of a TabActivity and opens the activity that tab shows. Robolectric shadows
     * TabHost without a LocalActivityManager, so a tab's content intent is opened as its own screen.
     */
    public static Activity openTab(Activity tabActivity, int index) {
        android.widget.TabHost host = ((android.app.TabActivity) tabActivity).getTabHost();
        host.setCurrentTab(index);
        return start(shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent());
    }

    /** Starts an activity from an intent and follows what it starts. */
    public static Activity start(Intent intent) {
        Activity first = open(intent);
        Activity next = follow();
        return next != null ? next : first;
    }

    /** Opens every activity and service started so far; returns the last activity opened, or null. */
    public static Activity follow() {
        Application app = RuntimeEnvironment.getApplication();
        Activity last = null;
        for (int round = 0; round < 20; round++) {
            idle();
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                startService(service);
                continue;
            }
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent == null) {
                break;
            }
            last = open(intent);
        }
        idle();
        return last;
    }

    /** Delivers what the main looper holds, and what the app's worker threads post to it. */
    public static void idle() {
        for (int i = 0; i < 5; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) {
        try {
            ComponentName component = intent.getComponent();
            if (component == null) {
                component = RuntimeEnvironment.getApplication().getPackageManager()
                        .resolveActivity(intent, 0).getComponentInfo().getComponentName();
            }
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            ACTIVITIES.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void savePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Clears what survives from an earlier test in the same sandbox: each test gets a fresh app and
     * database, but the app's singletons and statics stay, and a fresh install has none. Each test
     * class calls it in @Before.
     */
    public static void resetApp() {
        ACTIVITIES.clear();
        CALLERS.clear();
        for (Object[] field : new Object[][] {{DB.class, "mDbInstance"}, {Sync.class, "sInstance"},
                {Config.class, "sIntance"}, {HelpTipManager.class, "sHelpTipManager"},
                {LocationHelper.class, "sInstance"}, {PluginHelper.class, "sPluginHelper"},
                {PluginHelper.class, "mBuildInPlugins"}, {PluginHelper.class, "mExtendPlugins"},
                {UmengUpdateAgent.class, "sListener"}}) {
            try {
                Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // DB copies the stored week and month start into these when it opens
        Utility.WEEK_START_DATE = Calendar.SUNDAY;
        Utility.MONTH_START_DATE = 1;
    }

    private static long sStamp = System.currentTimeMillis();

    /**
     * A bill as the add screens make it, not saved yet: dated (yyyy-M-d) and timed at `time`, and
     * recorded with a timestamp no other bill of the run has (DB.addCredit drops a bill whose
     * timestamp it already holds).
     */
    public static Credit newBill(int type, double price, String goods, String category, long time) {
        Credit bill = new Credit();
        bill.type = type;
        bill.price = price;
        bill.goods = goods;
        bill.category = category;
        bill.date = new SimpleDateFormat("yyyy-M-d").format(new Date(time));
        bill.credit_timestamp = time;
        bill.timestamp = ++sStamp;
        return bill;
    }

    /** Records a bill through the app's DB; returns it with its _id. */
    public static Credit addBill(Credit bill) {
        bill._id = (int) DB.getInstance(RuntimeEnvironment.getApplication()).addCredit(bill);
        return bill;
    }

    /** Records a bill (see newBill) on account `account` (1 is cash); returns it with its _id. */
    public static Credit addBill(int type, double price, String goods, String category, long time, int account) {
        Credit bill = newBill(type, price, goods, category, time);
        bill.ac_type = account;
        return addBill(bill);
    }

    /** Records a member's share of a group spending (type 2) through the app's DB. */
    public static void addGroupMember(Credit group, String contact, String phone, double price) {
        GroupCredit member = new GroupCredit();
        member.contact = contact;
        member.phone = phone;
        member.price = price;
        member.credit_id = group._id;
        DB.getInstance(RuntimeEnvironment.getApplication()).addGroupCredit(member);
    }

    /**
     * The state a sign-in to the app's own server on an earlier run leaves: the account (kept by
     * stubserver.StubServer) stored, sync on with the own-server type.
     */
    public static void signedInEarlier(String name, String password) {
        Application app = RuntimeEnvironment.getApplication();
        String pwd = MD5Util.MD5Encode(MD5Util.MD5Encode(password));
        DB db = DB.getInstance(app);
        db.addOrReplace(WDZBSyncSource.WDZB_NAME, name);
        db.addOrReplace(WDZBSyncSource.WDZB_PWD, pwd);
        db.addOrReplace(WDZBSyncSource.WDZB_UID, String.valueOf(StubServer.addUser(name, pwd)));
        db.updateSetting("sync_enabled", "1");
        db.updateSetting("sync_type", String.valueOf(Sync.TYPE_WDZB));
        Utility.saveToSharedPrefrence(app, "sync_accout", name);
    }

    /** Swipes the main screen's pager to `page`, taps item `position` of its grid and opens what it starts. */
    public static Activity clickPage(Activity main, int page, int position) {
        ((ViewPager) main.findViewById(R.id.hScroll)).setCurrentItem(page);
        idle();
        Fragment fragment = ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.hScroll + ":" + page);
        GridView grid = (GridView) fragment.getView().findViewById(R.id.gridView);
        grid.performItemClick(grid.getChildAt(position), position, 0);
        return follow();
    }

    /** Opens the main screen's plug-in drawer, taps the plug-in named `name` and opens what it starts for a result. */
    public static Activity openPlugin(Activity main, String name) {
        idleFor(400); // the main screen sets up its drawer shortly after it shows
        ((SlidingDrawer) main.findViewById(R.id.slidingdrawer)).open();
        idleFor(100);
        GridView apps = (GridView) main.findViewById(R.id.apps);
        waitFor("plug-ins listed", () -> apps.getAdapter() != null);
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            if (name.equals(((Plugin) apps.getAdapter().getItem(i)).name)) {
                apps.performItemClick(apps.getChildAt(i), i, 0);
                return openForResult(main);
            }
        }
        throw new AssertionError("no plug-in " + name);
    }

    private static final Map<Activity, Activity> CALLERS = new HashMap<>();

    /**
     * Opens the activity `from` started for a result (waiting for worker threads to start it); `from`
     * is paused meanwhile, as on a device.
     */
    public static Activity openForResult(Activity from) {
        waitFor("an activity started for a result", () -> shadowOf(from).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // so that follow() won't open it again
        ActivityController<? extends Activity> caller = controllerOf(from);
        if (caller != null) {
            caller.pause();
        }
        Activity child = open(intent);
        CALLERS.put(child, from);
        idle();
        return child;
    }

    /** Hands the result of a finished activity opened by openForResult back to its caller, which then resumes; returns the caller. */
    public static Activity deliverResult(Activity child) {
        if (!child.isFinishing()) {
            throw new AssertionError(child + " not finished");
        }
        Activity from = CALLERS.get(child);
        shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        ActivityController<? extends Activity> caller = controllerOf(from);
        if (caller != null) {
            caller.resume();
        }
        idle();
        return from;
    }

    /** Answers what `from` just started for a result, an activity of class `expected`, with RESULT_OK and `data`, as that screen would. */
    public static void answerForResult(Activity from, Class<?> expected, Intent data) {
        idle();
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        if (request == null || !expected.getName().equals(request.intent.getComponent().getClassName())) {
            throw new AssertionError(expected.getName() + " not started for a result");
        }
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // so that follow() won't open it
        shadowOf(from).receiveResult(request.intent, Activity.RESULT_OK, data);
        idle();
    }

    /** The controller of an activity this class opened, or null. */
    public static ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : ACTIVITIES) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        return null;
    }

    /** Taps the item with this id in the app's popup menu that is showing. */
    public static void clickPopupMenu(int itemId) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup == null || !popup.isShowing()) {
            throw new AssertionError("no popup menu showing");
        }
        ListView items = (ListView) popup.getContentView().findViewById(R.id.list);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(items.getChildAt(i), i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    /** Taps item `position` of the list in the app's dialog shown last (its own widget.AlertDialog lists). */
    public static void pickInDialog(int position) {
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        list.performItemClick(list.getChildAt(position), position, 0);
        idle();
    }

    /** Sets the date picker shown last to year, month (0-based) and day, and presses its OK button. */
    public static void pickDate(int year, int month, int dayOfMonth) {
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, dayOfMonth);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Presses the left (positive) button of the app's own AlertDialog shown last. */
    public static void confirmDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btnLeft).performClick();
        idle();
    }

    /** Runs the main looper (and what worker threads post to it) until the condition holds, at most about 25 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 100; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("not reached: " + what);
    }

    /** Runs what the main looper holds for the next ms milliseconds (postDelayed work), then idle(). */
    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        idle();
    }

    /** The alarm the app has scheduled for a broadcast of this action, or null. */
    public static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }
}
