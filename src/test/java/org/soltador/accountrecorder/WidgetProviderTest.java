package org.soltador.accountrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.soltador.accountrecorder.data.Account;
import org.soltador.accountrecorder.data.Credit;
import org.soltador.accountrecorder.provider.AccountRecorderContentProvider;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.provider.WidgetProvider;
import org.soltador.accountrecorder.sync.Sync;
import org.soltador.accountrecorder.sync.WDZBSyncSource;
import org.soltador.accountrecorder.ui.AddSpendCreditActivity;
import org.soltador.accountrecorder.ui.MainActivity;
import org.soltador.accountrecorder.ui.SetupSyncActivity;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.soltador.oauth.MD5Util;

import stubserver.StubServer;

/** Issue 15: the home-screen widget, the content provider, the boot and database receivers. */
@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Singletons and statics that may survive from an earlier test in this sandbox.
        for (Object[] s : new Object[][] {{DB.class, "mDbInstance"}, {Sync.class, "sInstance"},
                {Config.class, "sIntance"}, {HelpTipManager.class, "sHelpTipManager"},
                {org.soltador.accountrecorder.location.LocationHelper.class, "sInstance"}, {PluginHelper.class, "sPluginHelper"}}) {
            java.lang.reflect.Field f = ((Class<?>) s[0]).getDeclaredField((String) s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        Utility.WEEK_START_DATE = 1;
        Utility.MONTH_START_DATE = 1;
    }

    private void addCredit(int type, double price, long timestamp) {
        Credit credit = new Credit();
        credit.type = type;
        credit.price = price;
        credit.goods = "午餐";
        credit.category = "食品";
        credit.date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        credit.credit_timestamp = timestamp;
        credit.timestamp = timestamp;
        DB.getInstance(app).addCredit(credit);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetShowsTotalsAndRefreshesAfterDataChange() {
        long now = System.currentTimeMillis();
        addCredit(0, 100, now);
        addCredit(1, 12.5, now + 1);
        Activity screen = AppRunner.launch();
        assertTrue(screen instanceof MainActivity);

        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget_layout);
        View widget = shadowOf(manager).getViewFor(id);
        assertEquals("+87.50", text(widget, R.id.textViewDateTotal));
        assertEquals("+87.50", text(widget, R.id.textViewWeekTotal));
        assertEquals("+87.50", text(widget, R.id.textViewMonthTotal));

        // A bill recorded elsewhere: the main screen refreshes the widget when it comes back.
        addCredit(1, 7.5, now + 2);
        ActivityController<?> main = null;
        for (ActivityController<?> c : AppRunner.ACTIVITIES) {
            if (c.get() == screen) {
                main = c;
            }
        }
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        widget = shadowOf(manager).getViewFor(id);
        assertEquals("+80.00", text(widget, R.id.textViewDateTotal));
        assertEquals("+80.00", text(widget, R.id.textViewMonthTotal));

        // The add-spending button opens the spending screen, marked as coming from the widget.
        widget.findViewById(R.id.addSpend).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AddSpendCreditActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("fromWidget", false));
        assertEquals(1, started.getIntExtra("type", -1));
    }

    @Test
    public void syncButtonRunsSyncAndUpdatesWidget() {
        AppRunner.launch();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget_layout);
        View widget = shadowOf(manager).getViewFor(id);
        assertEquals("+0.00", text(widget, R.id.textViewDateTotal));
        addCredit(1, 30, System.currentTimeMillis());
        while (shadowOf(app).getNextStartedActivity() != null) {
        }

        // The click's broadcast reaches a new receiver instance, not the one that ran onUpdate.
        widget.findViewById(R.id.btnSync).performClick();
        Intent setup = null;
        for (int i = 0; i < 40 && (setup == null || text(widget, R.id.textViewDateTotal).startsWith("+")); i++) {
            AppRunner.idle();
            widget = shadowOf(manager).getViewFor(id);
            if (setup == null) {
                setup = shadowOf(app).getNextStartedActivity();
            }
        }
        // Sync is not set up, so the sync run opens its setup screen.
        assertNotNull(setup);
        assertEquals(SetupSyncActivity.class.getName(), setup.getComponent().getClassName());
        // The view was updated after the run: new totals, sync button back, progress hidden.
        assertEquals("-30.00", text(widget, R.id.textViewDateTotal));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.btnSync).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.progress_small_title).getVisibility());
    }

    @Test
    public void syncButtonWithSyncSetUpUploadsToServer() throws Exception {
        StubServer.start();
        String name = "w" + System.nanoTime() + "@mail.example";
        String pwd = MD5Util.MD5Encode(MD5Util.MD5Encode("secret"));
        DB db = DB.getInstance(app);
        db.addOrReplace(WDZBSyncSource.WDZB_NAME, name);
        db.addOrReplace(WDZBSyncSource.WDZB_PWD, pwd);
        db.addOrReplace(WDZBSyncSource.WDZB_UID, String.valueOf(StubServer.addUser(name, pwd)));
        db.updateSetting("sync_enabled", "1");
        db.updateSetting("sync_type", String.valueOf(Sync.TYPE_WDZB));
        AppRunner.launch();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget_layout);
        addCredit(1, 8, System.currentTimeMillis());
        while (shadowOf(app).getNextStartedActivity() != null) {
        }

        shadowOf(manager).getViewFor(id).findViewById(R.id.btnSync).performClick();
        for (int i = 0; i < 100 && TextUtils.isEmpty(db.getSetting("last_sync_time")); i++) {
            AppRunner.idle();
        }
        AppRunner.idle();
        // The sync ran against the server: the data is uploaded, and no setup screen opened.
        assertEquals(1, Sync.getInstance(app).getSyncItems().size());
        assertNull(shadowOf(app).getNextStartedActivity());
        View widget = shadowOf(manager).getViewFor(id);
        assertEquals("-8.00", text(widget, R.id.textViewDateTotal));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.btnSync).getVisibility());
    }

    @Test
    public void contentResolverInsertQueryUpdateDelete() {
        AppRunner.launch();
        ContentResolver resolver = app.getContentResolver();
        Uri credits = Uri.parse("content://" + AccountRecorderContentProvider.AUTHORITY + "/Credit");
        ContentValues values = new ContentValues();
        values.put("type", 1);
        values.put("price", 42.5);
        values.put("goods", "外卖");
        values.put("category", "食品");
        values.put("date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        values.put("timestamp", 12345L);
        values.put("credit_timestamp", System.currentTimeMillis());
        assertEquals(credits, resolver.insert(credits, values));

        Cursor c = resolver.query(credits, null, "goods=?", new String[]{"外卖"}, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(42.5, c.getDouble(c.getColumnIndex("price")), 0.001);
        c.close();
        // The app itself sees the row.
        assertTrue(DB.getInstance(app).hasCredit(12345L));

        ContentValues price = new ContentValues();
        price.put("price", 50.0);
        assertEquals(1, resolver.update(credits, price, "goods=?", new String[]{"外卖"}));
        Uri settings = Uri.parse("content://" + AccountRecorderContentProvider.AUTHORITY + "/Setting");
        ContentValues setting = new ContentValues();
        setting.put("value", "0");
        assertEquals(1, resolver.update(settings, setting, "name=?", new String[]{"alarm_backup_enabled"}));
        assertEquals("0", DB.getInstance(app).getSetting("alarm_backup_enabled"));

        assertEquals(1, resolver.delete(credits, "goods=?", new String[]{"外卖"}));
        assertFalse(DB.getInstance(app).hasCredit(12345L));
    }

    @Test
    public void bootStartsServiceWhichSchedulesAlarmsAndRegistersDbReceiver() {
        DB db = DB.getInstance(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppRunner.idle();
        Intent service = shadowOf(app).peekNextStartedService();
        assertNotNull(service);
        assertEquals(AccountService.class.getName(), service.getComponent().getClassName());
        AppRunner.follow();
        // The service sets itself up a second after it starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        boolean daily = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            daily |= alarm.getIntervalMs() == AlarmManager.INTERVAL_DAY;
        }
        assertTrue(daily);

        // DBReceiver puts the default accounts back when the table is empty.
        db.removeAll(Account.class);
        app.sendBroadcast(new Intent(AccountService.ACTION_DB_NEED_CHANGE));
        AppRunner.idle();
        assertEquals(5, db.query(Account.class).size());

        // With boot_start_service 0, boot starts nothing.
        db.updateSetting("boot_start_service", "0");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppRunner.idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
