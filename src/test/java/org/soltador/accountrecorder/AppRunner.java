package org.soltador.accountrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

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
}
