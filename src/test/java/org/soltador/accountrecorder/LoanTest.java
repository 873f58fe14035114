package org.soltador.accountrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.soltador.accountrecorder.data.BorrowReturn;
import org.soltador.accountrecorder.data.Credit;
import org.soltador.accountrecorder.data.Event;
import org.soltador.accountrecorder.location.LocationHelper;
import org.soltador.accountrecorder.messagecenter.Message;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.ui.AddBorrowReturnActivity;
import org.soltador.accountrecorder.ui.BillsDetailActivity;
import org.soltador.accountrecorder.ui.MemberManagerActivity;
import org.soltador.accountrecorder.ui.NumberKeybordActivity;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Issue 5: loans (borrowed / lent) with a return date and a reminder, the alarm and its notification. */
@RunWith(RobolectricTestRunner.class)
public class LoanTest {

    static final long DAY = 24L * 3600 * 1000;

    @Before
    public void setUp() throws Exception {
        // singletons that may survive from an earlier test in this sandbox: the database and the last address
        resetStatic(DB.class, "mDbInstance");
        resetStatic(LocationHelper.class, "sInstance");
    }

    static void resetStatic(Class<?> cls, String name) throws Exception {
        java.lang.reflect.Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static DB db() {
        return DB.getInstance(app());
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** Clicks an item of the main screen's grid page and opens what it starts. */
    static Activity clickPage(Activity main, int page, int position) {
        Fragment f = ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.hScroll + ":" + page);
        GridView grid = (GridView) f.getView().findViewById(R.id.gridView);
        grid.performItemClick(grid.getChildAt(position), position, 0);
        return AppRunner.follow();
    }

    /** Taps item `which` of the app's latest list dialog. */
    static void chooseInDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.list);
        list.performItemClick(null, which, 0);
        AppRunner.idle();
    }

    /** Answers the screen's last startActivityForResult, checking what was started. */
    static void answer(Activity activity, Class<?> expected, Intent data) {
        ShadowActivity.IntentForResult started = BillsTest.started(activity);
        assertEquals(expected.getName(), started.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        AppRunner.idle();
    }

    static void pickReturnDate(Activity screen, Calendar day) {
        screen.findViewById(R.id.returnDateLayout).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
    }

    static long endOfDay(Calendar day) {
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static Calendar daysFromNow(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return c;
    }

    /** A spending, so that credit ids and loan ids differ. */
    static void addSpend() {
        Credit c = new Credit();
        c.type = 1;
        c.price = 9;
        c.goods = "早餐";
        c.category = "食品";
        c.date = new SimpleDateFormat("yyyy-M-d").format(new Date());
        c.credit_timestamp = c.timestamp = System.currentTimeMillis() - 1000;
        db().addCredit(c);
    }

    /** A loan recorded earlier: its credit, its BorrowReturn and its reminder event. */
    static BorrowReturn addLoan(int type, double price, String contact, long returnDate, int wakeuptime, long lead) {
        Credit c = new Credit();
        c.type = type;
        c.price = price;
        c.goods = c.category = type == 3 ? "借入/借款" : "借出/还款";
        c.address = "人民路1号";
        c.date = new SimpleDateFormat("yyyy-M-d").format(new Date());
        c.credit_timestamp = c.timestamp = System.currentTimeMillis();
        c.ac_type = 2;
        long creditId = db().addCredit(c);
        BorrowReturn br = new BorrowReturn();
        br.price = price;
        br.contact = contact;
        br.type = type;
        br.wakeuptime = wakeuptime;
        br.return_date = returnDate;
        br.credit_id = creditId;
        br.timestamp = c.timestamp;
        br._id = (int) db().addBorrowReturn(br);
        Event e = new Event();
        e.type = 0;
        e.end_time = returnDate;
        e.start_time = returnDate - lead;
        e.ref_id = br._id;
        e.interval = 12 * 3600 * 1000;
        db().addEntity(e);
        return br;
    }

    static List<Event> events() {
        return (List<Event>) (List<?>) db().query(Event.class);
    }

    static ShadowAlarmManager.ScheduledAlarm alarmFor(Event event) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).getRequestCode() == event._id
                    && shadowOf(alarm.operation).getSavedIntent().getAction().startsWith("org.soltador.accountrecorder.ACTION_EVENT")) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void recordLoanWithReminderSchedulesTheAlarm() {
        addSpend();
        Activity main = AppRunner.launch();
        Activity add = clickPage(main, 1, 1);
        assertTrue(add instanceof AddBorrowReturnActivity);

        add.findViewById(R.id.priceTextView).performClick();
        answer(add, NumberKeybordActivity.class, new Intent().putExtra("data", 500.0));
        add.findViewById(R.id.btnSelectType).performClick();
        chooseInDialog(1);                       // 借出 (lent)
        add.findViewById(R.id.btnSelectContact).performClick();
        answer(add, MemberManagerActivity.class, new Intent().putExtra("name", "李四"));
        ((EditText) add.findViewById(R.id.editTextMemo)).setText("装修");
        Calendar returnDay = daysFromNow(10);
        pickReturnDate(add, returnDay);
        add.findViewById(R.id.btnSetRemind).performClick();
        add.findViewById(R.id.remindLayout).performClick();
        chooseInDialog(0);                       // 还款当天提醒 (reminder on the due day)

        // "next" saves and clears the form for another loan
        add.findViewById(R.id.btnNext).performClick();
        AppRunner.idle();
        assertEquals("0.0", ((TextView) add.findViewById(R.id.priceTextView)).getText().toString());
        assertEquals("", ((TextView) add.findViewById(R.id.contactEditText)).getText().toString());
        assertEquals("无需提醒", ((TextView) add.findViewById(R.id.remindTimeTextView)).getText().toString());

        ArrayList<Credit> credits = db().query(Credit.class, null, "type=?", new String[] {"4"}, null);
        assertEquals(1, credits.size());
        assertEquals(500.0, credits.get(0).price, 0);
        assertEquals("装修", credits.get(0).memo);
        BorrowReturn br = db().getBorrowReturnItemByCreditId(credits.get(0)._id);
        assertEquals("李四", br.contact);
        assertEquals(4, br.type);
        assertEquals(500.0, br.price, 0);
        assertEquals(2, br.wakeuptime);
        assertEquals(endOfDay(returnDay), br.return_date);

        Event event = db().getEvent(0, br._id);
        assertNotNull("the reminder event is stored under the loan", event);
        assertEquals(br.return_date, event.end_time);
        assertEquals(br.return_date - DAY, event.start_time);
        assertEquals(1, events().size());
        Event queried = (Event) db().query(Event.class, event._id);
        assertEquals(event.start_time, queried.start_time);

        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(event);
        assertNotNull("the wake-up alarm carries the event's id as request code", alarm);
        assertEquals(event.start_time, alarm.triggerAtTime);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AccountService.ACTION_EVENT_WAKEUP, fired.getAction());
        assertEquals(event._id, fired.getIntExtra("_id", -1));
        assertEquals(12 * 3600 * 1000L, fired.getLongExtra("interval", 0));
    }

    @Test
    public void reminderAlarmShowsTheNotificationAndCanBeCancelled() {
        addSpend();
        // a loan due today with a reminder on the due day: its reminder window is open now
        BorrowReturn br = addLoan(3, 300, "张三", endOfDay(Calendar.getInstance()), 2, DAY);
        Event event = db().getEvent(0, br._id);

        AppRunner.launch();
        // the service starts its work a second after it is created: it arms the reminder's repeat
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        AppRunner.idle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(event);
        assertNotNull(alarm);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        db().removeAll(Message.class);

        // the alarm goes off
        app().sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        AppRunner.idle();

        assertEquals(1, shadowOf(nm).size());
        android.app.Notification n = shadowOf(nm).getNotification(br._id);
        assertNotNull("the repayment notification", n);
        assertEquals("还款提醒", shadowOf(n).getContentTitle().toString());
        assertTrue(shadowOf(n).getContentText().toString(), shadowOf(n).getContentText().toString().contains("张三300.0"));
        ArrayList<Message> messages = db().query(Message.class);
        assertEquals(1, messages.size());
        assertEquals("还款提醒", messages.get(0).title);
        assertTrue(messages.get(0).url, messages.get(0).url.startsWith("wdzb://" + BillsDetailActivity.class.getName() + "?"));

        // tapping the notification opens the loan's detail
        Activity detail = AppRunner.start(shadowOf(n.contentIntent).getSavedIntent());
        assertTrue(detail instanceof BillsDetailActivity);
        assertEquals("+300.0", ((TextView) detail.findViewById(R.id.priceTextView)).getText().toString());
        assertEquals("张三", ((TextView) detail.findViewById(R.id.contactTextView)).getText().toString());
        assertEquals("人民路1号", ((TextView) detail.findViewById(R.id.addressTextView)).getText().toString());

        // the receiver re-arms the repeat under the event's request code, every 12 hours from now on
        ShadowAlarmManager.ScheduledAlarm again = alarmFor(event);
        assertNotNull(again);
        assertEquals(12 * 3600 * 1000L, again.interval);
        assertTrue(again.triggerAtTime > System.currentTimeMillis());

        // cancelling the reminder (what the bill detail does) cancels that alarm
        Utility.cancelEvent(app(), event);
        assertNull(alarmFor(event));
    }

    @Test
    public void editLoanKeepsItsAmountAndReminder() {
        addSpend();
        Calendar returnDay = daysFromNow(20);
        BorrowReturn br = addLoan(3, 300, "张三", endOfDay(returnDay), 1, 4 * DAY);
        Credit credit = (Credit) db().query(Credit.class, (int) br.credit_id);

        // bills -> by date -> the loan -> its detail
        Activity byDate = AppRunner.openTab(BillsTest.openBills(), 0);
        ShadowActivity.IntentForResult open = BillsTest.tapBill(byDate, 0, 1);
        Activity detail = AppRunner.start(open.intent);
        assertTrue(detail instanceof BillsDetailActivity);
        assertEquals("张三", ((TextView) detail.findViewById(R.id.contactTextView)).getText().toString());

        // edit (mode 3): change the memo only
        detail.findViewById(R.id.btnModify).performClick();
        ShadowActivity.IntentForResult edit = BillsTest.started(detail);
        assertEquals(8, edit.requestCode);
        Activity editor = AppRunner.start(edit.intent);
        assertTrue(editor instanceof AddBorrowReturnActivity);
        assertEquals("300.0", ((TextView) editor.findViewById(R.id.priceTextView)).getText().toString());
        assertEquals("还款前三天提醒", ((TextView) editor.findViewById(R.id.remindTimeTextView)).getText().toString());
        ((EditText) editor.findViewById(R.id.editTextMemo)).setText("周末还");
        editor.findViewById(R.id.btnSave).performClick();
        AppRunner.idle();
        BillsTest.back(detail, edit, editor);

        BorrowReturn saved = db().getBorrowReturnItemByCreditId(credit._id);
        assertEquals(300.0, saved.price, 0);
        assertEquals(1, saved.wakeuptime);
        assertEquals(endOfDay(returnDay), saved.return_date);
        Credit edited = (Credit) db().query(Credit.class, credit._id);
        assertEquals("周末还", edited.memo);
        assertEquals(300.0, edited.price, 0);
        assertEquals(3, edited.type);
        assertEquals(2, edited.ac_type);
        assertEquals("+300.0", ((TextView) detail.findViewById(R.id.priceTextView)).getText().toString());
        assertEquals(1, events().size());
        Event event = db().getEvent(0, br._id);
        assertEquals(saved.return_date - 4 * DAY, event.start_time);
        assertNotNull(alarmFor(event));
        assertEquals(1, eventAlarms());

        // change the reminder in the detail: on the due day, none, then three days before
        detail.findViewById(R.id.btnSetRemind).performClick();
        detail.findViewById(R.id.remindLayout).performClick();
        chooseInDialog(0);
        assertEquals(1, events().size());
        Event moved = db().getEvent(0, br._id);
        assertEquals(saved.return_date - DAY, moved.start_time);
        assertEquals(moved.start_time, alarmFor(moved).triggerAtTime);
        assertEquals(2, db().getBorrowReturnItemByCreditId(credit._id).wakeuptime);

        detail.findViewById(R.id.remindLayout).performClick();
        chooseInDialog(2);
        assertEquals(0, events().size());
        assertEquals(0, eventAlarms());
        assertEquals(0, db().getBorrowReturnItemByCreditId(credit._id).wakeuptime);
        assertEquals("无需提醒", ((TextView) detail.findViewById(R.id.remindTimeTextView)).getText().toString());

        detail.findViewById(R.id.remindLayout).performClick();
        chooseInDialog(1);
        Event added = db().getEvent(0, br._id);
        assertEquals(saved.return_date - 4 * DAY, added.start_time);
        assertEquals(added.start_time, alarmFor(added).triggerAtTime);

        // deleting the loan removes its credit, its loan row and its reminder
        detail.findViewById(R.id.btnDelete).performClick();
        BillsTest.confirm();
        assertNull(db().query(Credit.class, credit._id));
        assertNull(db().getBorrowReturnItemByCreditId(credit._id));
        assertEquals(0, events().size());
    }

    static int eventAlarms() {
        int n = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).getSavedIntent().getAction().startsWith("org.soltador.accountrecorder.ACTION_EVENT")) {
                n++;
            }
        }
        return n;
    }
}
