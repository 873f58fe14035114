/*
 * Robolectric tests that drive the app from outside its screens: the home-screen widget's totals
 * and buttons, the sync button against a local stub server, insert, query, update and delete
 * through the content provider, and the boot broadcast that starts AccountService. setUp calls
 * AppRunner.resetApp before each test, and bills are added through AppRunner.addBill. The nested
 * shadow applies partial widget updates to the widget view already shown, so getViewFor returns
 * what a launcher would display. The sync test waits for the last_sync_time setting before it
 * reads the widget, and the boot test idles long enough for the service to finish its delayed
 * setup.
 */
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
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.soltador.accountrecorder.data.Account;
import org.soltador.accountrecorder.provider.AccountRecorderContentProvider;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.provider.WidgetProvider;
import org.soltador.accountrecorder.sync.Sync;
import org.soltador.accountrecorder.ui.AddSpendCreditActivity;
import org.soltador.accountrecorder.ui.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import stubserver.StubServer;

/** The home-screen widget, the content provider, the boot and database receivers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetProviderTest.PartialUpdateShadow.class)
public class WidgetProviderTest {

    /** Robolectric leaves partiallyUpdateAppWidget out; as a launcher does, it applies the views to the shown widget. */
    @Implements(AppWidgetManager.class)
    public static class PartialUpdateShadow extends ShadowAppWidgetManager {
        /**
         * reapply changes the widget view already shown rather than inflating a new one, so
         * anything a partial update does not touch, such as click handlers set by onUpdate, stays
         * on that view.
         */
        @Implementation
        protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
            for (int id : appWidgetIds) {
                views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
            }
        }
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        // The application is read only after the reset, so each test holds the instance AppRunner
        // left in place.
        AppRunner.resetApp();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The bill is stamped with the current time, so it counts in today's, this week's and this
     * month's totals; as the first test shows, type 0 adds to them and type 1 subtracts.
     */
    private void addCredit(int type, double price) {
        AppRunner.addBill(type, price, "午餐", "食品", System.currentTimeMillis(), 1);
    }

    /**
     * Throws if the id is missing from the view or is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetShowsTotalsAndRefreshesAfterDataChange() {
        addCredit(0, 100);
        addCredit(1, 12.5);
        Activity screen = AppRunner.launch();
        assertTrue(screen instanceof MainActivity);

        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // createWidget runs WidgetProvider's onUpdate for a new id and inflates widget_layout, so
        // the totals are already there.
        int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget_layout);
        View widget = shadowOf(manager).getViewFor(id);
        // Both bills are dated now, so the three periods agree: 100 minus 12.5 gives +87.50.
        assertEquals("+87.50", text(widget, R.id.textViewDateTotal));
        assertEquals("+87.50", text(widget, R.id.textViewWeekTotal));
        assertEquals("+87.50", text(widget, R.id.textViewMonthTotal));

        // A bill recorded elsewhere: the main screen refreshes the widget when it comes back.
        addCredit(1, 7.5);
        // The refresh happens only on resume, and idling 500 ms lets any delayed update run; 87.50
        // minus 7.50 gives +80.00.
        AppRunner.controllerOf(screen).pause().resume();
        AppRunner.idleFor(500);
        widget = shadowOf(manager).getViewFor(id);
        assertEquals("+80.00", text(widget, R.id.textViewDateTotal));
        assertEquals("+80.00", text(widget, R.id.textViewMonthTotal));

        // The refresh changed only the totals: the buttons still work when the launcher rebuilds the widget.
        shadowOf(manager).reconstructWidgetViewAsIfPhoneWasRotated(id);
        widget = shadowOf(manager).getViewFor(id);
        // The add-spending button opens the spending screen, marked as coming from the widget.
        widget.findViewById(R.id.addSpend).performClick();
        // getNextStartedActivity removes the intent from the queue it returns.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AddSpendCreditActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("fromWidget", false));
        assertEquals(1, started.getIntExtra("type", -1));
    }

    @Test
    public void syncButtonWithSyncSetUpUploadsToServer() throws Exception {
        StubServer.start();
        // The nanoTime part makes the address different on each run, so it does not collide with
        // an account made earlier on the stub server.
        AppRunner.signedInEarlier("w" + System.nanoTime() + "@mail.example", "secret");
        DB db = DB.getInstance(app);
        AppRunner.launch();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget_layout);
        addCredit(1, 8);
        // The empty loop drains activities started so far, so the assertNull after the sync checks
        // only what the click started.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }

        // The click's broadcast reaches a new receiver instance, not the one that ran onUpdate.
        shadowOf(manager).getViewFor(id).findViewById(R.id.btnSync).performClick();
        // The setting is set once a sync run completes, which makes it the signal to stop waiting.
        AppRunner.waitFor("synced", () -> !TextUtils.isEmpty(db.getSetting("last_sync_time")));
        AppRunner.idle();
        // The sync ran against the server: the data is uploaded, and no setup screen opened.
        assertEquals(1, Sync.getInstance(app).getSyncItems().size());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The view was updated after the run: new totals, sync button back, progress hidden.
        View widget = shadowOf(manager).getViewFor(id);
        // With no other bills, 0 minus 8 gives -8.00.
        assertEquals("-8.00", text(widget, R.id.textViewDateTotal));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.btnSync).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.progress_small_title).getVisibility());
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
        // The provider returns the table Uri itself on insert, not a Uri with a row id appended.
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
        // The Setting table is updated by name; exactly one row named alarm_backup_enabled must
        // exist for the count to be 1.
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
        // peek leaves the intent queued, unlike the get call at the end of the test.
        Intent service = shadowOf(app).peekNextStartedService();
        assertNotNull(service);
        assertEquals(AccountService.class.getName(), service.getComponent().getClassName());
        AppRunner.follow();
        AppRunner.idleFor(2000); // the service sets itself up a second after it starts
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        boolean daily = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The or-assignment makes one daily repeating alarm enough, whatever other alarms were
            // scheduled.
            daily |= alarm.getIntervalMs() == AlarmManager.INTERVAL_DAY;
        }
        assertTrue(daily);

        // DBReceiver puts the default accounts back when the table is empty.
        db.removeAll(Account.class);
        app.sendBroadcast(new Intent(AccountService.ACTION_DB_NEED_CHANGE));
        AppRunner.idle();
        // An empty Account table makes the receiver insert the defaults, five rows.
        assertEquals(5, db.query(Account.class).size());

        // With boot_start_service 0, boot starts nothing.
        db.updateSetting("boot_start_service", "0");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppRunner.idle();
        // With the setting at 0 no service may be queued; the service from the first boot must
        // already be out of the queue for this to pass.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
