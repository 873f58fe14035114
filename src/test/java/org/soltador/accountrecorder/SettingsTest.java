/*
 * Robolectric tests that start the app, open the settings screen from the main screen's left menu,
 * change its rows and then check the stored values, the toasts and the screens or services that
 * follow. AppRunner.resetApp runs before each test, and the application is fetched only after it.
 * The helpers depend on one another. openSettings and AppRunner.follow return the screen a click
 * started. pattern taps the lock cells. lastStartUp and returnToStartUp replay the lock screen's
 * result into the start-up screen, because the test drives that result by hand rather than leaving
 * it to the runner.
 */
package org.soltador.accountrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.soltador.accountrecorder.data.Credit;
import org.soltador.accountrecorder.lock.ChooseLockPattern;
import org.soltador.accountrecorder.lock.ConfirmLockPattern;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.sync.WDZBSyncSource;
import org.soltador.accountrecorder.ui.AboutActivity;
import org.soltador.accountrecorder.ui.AboutCreditActivity;
import org.soltador.accountrecorder.ui.LoginActivity;
import org.soltador.accountrecorder.ui.MainActivity;
import org.soltador.accountrecorder.ui.SettingActivity;
import org.soltador.accountrecorder.ui.StartUpActivity;
import org.soltador.accountrecorder.widget.SettingButton;
import org.soltador.oauth.MD5Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** The settings screen's switches and the pattern lock at start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Cell numbers 1 to 9 map to these ids in order, because pattern reads CELLS[c - 1]; a number
     * outside 1..9 throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] CELLS = { R.id.lockCell1, R.id.lockCell2, R.id.lockCell3, R.id.lockCell4,
            R.id.lockCell5, R.id.lockCell6, R.id.lockCell7, R.id.lockCell8, R.id.lockCell9 };

    /**
     * Fetched again in each setUp, after the reset, so no test reuses an earlier test's
     * application object.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The reset comes first, so that getApplication below returns the application as the reset
        // leaves it.
        AppRunner.resetApp();
        app = RuntimeEnvironment.getApplication();
    }

    /** The settings row of the left menu, from the main screen; waits for the screen's refresh. */
    private static SettingActivity openSettings(Activity main) {
        main.findViewById(R.id.btnSetting).performClick();
        // The cast throws ClassCastException if the tap started any screen other than
        // SettingActivity.
        SettingActivity settings = (SettingActivity) AppRunner.follow();
        AppRunner.idleFor(100);
        return settings;
    }

    private static SettingButton row(Activity a, int id) {
        return (SettingButton) a.findViewById(id);
    }

    private static String desc(SettingButton b) {
        // Relies on the row's layout: its first child is a ViewGroup whose second child is the
        // description TextView; a changed row layout breaks this with a cast error or a null.
        return ((TextView) ((android.view.ViewGroup) b.getChildAt(0)).getChildAt(1)).getText().toString();
    }

    /** Taps the cells (1-9) in order, then OK. */
    private static void pattern(Activity lock, int... cells) {
        // For example, pattern(lock, 1, 2, 3, 6) taps lockCell1, lockCell2, lockCell3 and
        // lockCell6 in that order.
        for (int c : cells) {
            lock.findViewById(CELLS[c - 1]).performClick();
        }
        lock.findViewById(R.id.lockBtnOk).performClick();
        // Runs the work posted by OK (toast, finish) before the caller checks the result.
        AppRunner.idle();
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<StartUpActivity> lastStartUp() {
        // Searches from the newest controller backwards, so when several start-up screens were
        // launched, the latest one is returned.
        for (int i = AppRunner.ACTIVITIES.size() - 1; i >= 0; i--) {
            if (AppRunner.ACTIVITIES.get(i).get() instanceof StartUpActivity) {
                return (ActivityController<StartUpActivity>) AppRunner.ACTIVITIES.get(i);
            }
        }
        throw new AssertionError("no start-up screen");
    }

    /** What Android does when the lock screen closes: the result goes to the (stopped) start-up screen, which then restarts unless finished. */
    private static Activity returnToStartUp(ActivityController<StartUpActivity> startUp,
            ShadowActivity.IntentForResult request, Activity lock) {
        // The start-up screen must be stopped before it takes the result, as it would be while the
        // lock covers it.
        startUp.pause().stop();
        // Passes the lock's own result code with no data Intent.
        shadowOf(startUp.get()).receiveResult(request.intent, shadowOf(lock).getResultCode(), null);
        if (!startUp.get().isFinishing()) {
            startUp.restart().resume();
        }
        // Returns the next screen started, or null when none was started; the back-out test
        // expects null.
        return AppRunner.follow();
    }

    @Test
    public void lockSetInSettingsGuardsTheNextStart() {
        SettingActivity settings = openSettings(AppRunner.launch());
        settings.findViewById(R.id.btnSetPwd).performClick();
        Activity choose = AppRunner.follow();
        assertTrue(String.valueOf(choose), choose instanceof ChooseLockPattern);
        // Drawn twice: the first entry and then the confirmation of the same cells.
        pattern(choose, 1, 2, 3, 6);
        pattern(choose, 1, 2, 3, 6);
        assertTrue(choose.isFinishing());
        assertEquals("密码已设置", ShadowToast.getTextOfLatestToast());

        // A second launch now opens ConfirmLockPattern, because the pattern chosen above is
        // stored.
        Activity lock = AppRunner.launch();
        assertTrue(String.valueOf(lock), lock instanceof ConfirmLockPattern);
        ActivityController<StartUpActivity> startUp = lastStartUp();
        // Taken before the lock finishes, so that returnToStartUp can hand the same request back.
        ShadowActivity.IntentForResult request = shadowOf(startUp.get()).getNextStartedActivityForResult();
        // Cells 1-2-3-4 differ from the stored 1-2-3-6, so the lock stays open and shows the retry
        // toast.
        pattern(lock, 1, 2, 3, 4);
        assertEquals("图案错误，请重试", ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isFinishing());
        pattern(lock, 1, 2, 3, 6);
        assertTrue(lock.isFinishing());
        assertTrue(returnToStartUp(startUp, request, lock) instanceof MainActivity);
    }

    @Test
    public void backingOutOfTheLockLeavesTheAppWithoutLooping() {
        // Turns the lock on by storing preferences directly, without going through the settings
        // screen.
        Utility.saveToSharedPrefrence(app, "lock_pattern", MD5Util.MD5Encode("1236"));
        Utility.saveToSharedPrefrence(app, "need_pwd", true);
        Utility.saveToSharedPrefrence(app, "need_fix_pwd", false);
        Activity lock = AppRunner.launch();
        assertTrue(String.valueOf(lock), lock instanceof ConfirmLockPattern);
        ActivityController<StartUpActivity> startUp = lastStartUp();
        ShadowActivity.IntentForResult request = shadowOf(startUp.get()).getNextStartedActivityForResult();
        // Backing out finishes the lock without a correct pattern.
        lock.onBackPressed();
        assertTrue(lock.isFinishing());
        // A null result means no screen was started, so the lock did not open again and the
        // start-up screen finished instead.
        assertNull("the lock opens again", returnToStartUp(startUp, request, lock));
        assertTrue(startUp.get().isFinishing());
    }

    @Test
    public void weekStartChangeMovesTheWeekTotal() {
        // a spending on a day inside the Sunday-to-Saturday week but outside the Monday-to-Sunday one, or the reverse on Sundays
        Calendar day = Calendar.getInstance();
        int dow = day.get(Calendar.DAY_OF_WEEK);
        // Moves back to the Sunday that starts the current Sunday week; on Wednesday (dow 4) it
        // goes back 3 days. On Sunday (dow 1) it goes back 1 day to Saturday, which lies in last
        // Sunday week but in the current Monday week.
        day.add(Calendar.DAY_OF_YEAR, dow == Calendar.SUNDAY ? -1 : -(dow - Calendar.SUNDAY));
        // Noon keeps the bill well inside its day.
        day.set(Calendar.HOUR_OF_DAY, 12);
        AppRunner.addBill(Utility.TYPE_SPEND, 40, "午餐", "食品", day.getTimeInMillis(), 1);

        Activity main = AppRunner.launch();
        TextView week = (TextView) main.findViewById(R.id.textViewWeekTotal);
        String before = week.getText().toString();

        SettingActivity settings = openSettings(main);
        settings.findViewById(R.id.weekStartConfig).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is Monday, stored as Calendar.MONDAY (2).
        shadowOf(dialog).clickOnItem(1); // 周一
        assertEquals("周一", desc(row(settings, R.id.weekStartConfig)));
        assertEquals(String.valueOf(Calendar.MONDAY), DB.getInstance(app).getSetting("week_start_date"));
        settings.finish();
        // Pausing and resuming the main screen makes it read the totals again with the new week
        // start.
        AppRunner.controllerOf(main).pause().resume();
        AppRunner.idleFor(500);
        String after = week.getText().toString();
        assertFalse(before + " / " + after, before.equals(after));
        // Except on Sundays, the bill counts only under the Sunday start (before); on Sundays it
        // counts only under the Monday start (after).
        assertTrue(before + " / " + after, (dow == Calendar.SUNDAY ? after : before).contains("40"));
    }

    @Test
    public void syncRowNamesWhatATapDoesAndTurningOffResets() {
        // A nanoTime suffix gives each run its own account name.
        AppRunner.signedInEarlier("me" + System.nanoTime() + "@mail.example", "pw123");
        DB db = DB.getInstance(app);
        SettingActivity settings = openSettings(AppRunner.launch());
        SettingButton sync = row(settings, R.id.btnSync);
        assertTrue(sync.isChecked());
        // The title names what a tap would do: while sync is checked it reads as turning sync off.
        assertEquals("关闭同步", sync.getTitle());

        // turning sync off resets it and clears the stored account
        sync.performClick();
        assertEquals("开启同步", sync.getTitle());
        assertFalse(db.getBooleanSetting("sync_enabled"));
        // After the reset the account preference holds an empty string, not null.
        assertEquals("", Utility.getSharedPrefrenceStringValue(app, "sync_accout", null));
        assertTrue(db.getSetting(WDZBSyncSource.WDZB_NAME).isEmpty());
        assertTrue(db.getSetting(WDZBSyncSource.WDZB_PWD).isEmpty());

        // turning it on asks for a sign-in
        sync.performClick();
        assertEquals("关闭同步", sync.getTitle());
        // The title switches at once, before any sign-in has happened.
        assertTrue(AppRunner.follow() instanceof LoginActivity);
    }

    @Test
    public void switchesKeepTheirStateAndAreReadWhereUsed() {
        Activity main = AppRunner.launch();
        // Stored directly, so the set-password row reads as checked when the screen is rebuilt.
        Utility.saveToSharedPrefrence(app, "need_pwd", true);
        SettingActivity settings = openSettings(main);
        settings.findViewById(R.id.btnBootStartService).performClick();
        // These rows ask for confirmation, and the confirmDialog call accepts it.
        AppRunner.confirmDialog();
        settings.findViewById(R.id.btnOpenWizard).performClick();
        settings.findViewById(R.id.btnAutoLocate).performClick();
        AppRunner.confirmDialog(); // 是: stop locating
        settings.findViewById(R.id.btnBudgetRemind).performClick();
        settings.findViewById(R.id.monthStartConfig).performClick();
        // Items start at index 0 for the 1st, so item 14 is the 15th.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(14); // 15号
        settings.findViewById(R.id.btnCheckUpdate).performClick();
        assertEquals("己是最新版本！", ShadowToast.getTextOfLatestToast());
        settings.findViewById(R.id.btnAbout).performClick();
        assertTrue(AppRunner.follow() instanceof AboutActivity);
        settings.findViewById(R.id.btnShareApp).performClick();
        // Sharing goes through a chooser that wraps an ACTION_SEND intent.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        settings.finish();

        // the screen started again shows the stored states as soon as it is built
        settings = (SettingActivity) AppRunner.start(new Intent(app, SettingActivity.class));
        assertTrue(row(settings, R.id.btnSetPwd).isChecked());
        assertEquals("己设置密码", desc(row(settings, R.id.btnSetPwd)));
        // The set-password row is already right when the screen is built; the other rows are
        // checked only after the screen's posted refresh has run.
        AppRunner.idleFor(100);
        assertFalse(row(settings, R.id.btnBootStartService).isChecked());
        assertTrue(row(settings, R.id.btnOpenWizard).isChecked());
        assertFalse(row(settings, R.id.btnAutoLocate).isChecked());
        assertFalse(row(settings, R.id.btnBudgetRemind).isChecked());
        assertEquals("15号", desc(row(settings, R.id.monthStartConfig)));
        // The chosen day is also written to the static field that other code reads.
        assertEquals(15, Utility.MONTH_START_DATE);
        // Passing true as the default means a false here can only come from the stored value.
        assertFalse(Utility.getSharedPrefrenceBooleanValue(app, "auto_locate", true));
        assertFalse(Utility.getSharedPrefrenceBooleanValue(app, "over_budget", true));

        // Cleared first, so that services started earlier in the test do not count.
        shadowOf(app).clearStartedServices();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With the boot-start row turned off, the boot broadcast starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void reminderChoiceIsWhatTheDailyCheckUses() throws Exception {
        // the last bill was recorded two days ago
        long twoDaysAgo = System.currentTimeMillis() - 2L * 24 * 3600 * 1000 - 60000;
        Credit credit = AppRunner.newBill(Utility.TYPE_SPEND, 3, "水", null, twoDaysAgo);
        credit.timestamp = twoDaysAgo;
        AppRunner.addBill(credit);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        Activity main = AppRunner.launch();
        AppRunner.idleFor(1500); // the service schedules the daily check a second after it starts
        // Found by its action; the test fails here if the service has not scheduled it.
        ShadowAlarmManager.ScheduledAlarm daily = AppRunner.alarm(AccountService.ACTION_REPEAT_ALARM_DAY);
        assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);
        SettingActivity settings = openSettings(main);
        SettingButton remind = row(settings, R.id.btnAutoRemind);
        assertTrue(remind.isChecked());
        assertEquals("一天", desc(remind));
        // Fires the pending intent as the daily alarm would.
        daily.operation.send();
        AppRunner.idle();
        assertEquals("您己经2天没记账了",
                String.valueOf(shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE)));

        nm.cancelAll();
        remind.performClick(); // off
        // Off shows "从不" (never), and the check then posts nothing.
        assertEquals("从不", desc(remind));
        daily.operation.send();
        AppRunner.idle();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        remind.performClick(); // on again: choose after how many days
        // Item 1 is three days; the bill is only two days old, so no notification is posted.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 三天未记账
        assertEquals("三天", desc(remind));
        daily.operation.send();
        AppRunner.idle();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        settings.finish();
        // A rebuilt screen confirms that the choice was stored and not only shown.
        settings = (SettingActivity) AppRunner.start(new Intent(app, SettingActivity.class));
        AppRunner.idleFor(100);
        assertTrue(row(settings, R.id.btnAutoRemind).isChecked());
        assertEquals("三天", desc(row(settings, R.id.btnAutoRemind)));
    }

    @Test
    public void dailySignInRecordsPointsWithTheStreakBonus() {
        // signed in the three days before today, and once earlier after a gap: a streak of three days
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        long dayMs = 24L * 3600 * 1000;
        long now = System.currentTimeMillis();
        String dates = "";
        // Builds a comma-led list of the dates 10, 3, 2 and 1 days ago; days 1 to 3 are
        // consecutive, and the gap before day 10 ends the streak at three.
        for (int d : new int[] { 10, 3, 2, 1 }) {
            dates += "," + df.format(new Date(now - d * dayMs));
        }
        Utility.saveToSharedPrefrence(app, "dates", dates);
        // 7 points to start with; signing in adds 5 (the toast), giving 12.
        Utility.saveToSharedPrefrence(app, "points", 7);

        SettingActivity settings = openSettings(AppRunner.launch());
        settings.findViewById(R.id.btnAboutCredit).performClick();
        Activity credit = AppRunner.follow();
        assertTrue(credit instanceof AboutCreditActivity);
        assertEquals("当前积分:7", ((TextView) credit.findViewById(R.id.creditPosints)).getText().toString());
        credit.findViewById(R.id.sign).performClick();
        AppRunner.idle();
        assertEquals("恭喜你获得5分", ShadowToast.getTextOfLatestToast());
        assertEquals("当前积分:12", ((TextView) credit.findViewById(R.id.creditPosints)).getText().toString());

        // A fresh screen shows the sign button disabled once today's sign-in is recorded, and
        // shows the stored 12 points.
        Activity again = AppRunner.start(new Intent(app, AboutCreditActivity.class));
        assertFalse(again.findViewById(R.id.sign).isEnabled());
        assertEquals("当前积分:12", ((TextView) again.findViewById(R.id.creditPosints)).getText().toString());
    }
}
