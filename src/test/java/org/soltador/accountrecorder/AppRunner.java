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
