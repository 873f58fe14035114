/*
 * Robolectric tests of loans, either borrowed or lent. They cover recording a loan through
 * AddBorrowReturnActivity, its reminder event and wake-up alarm, and the notification and detail
 * screen when that alarm fires. They also cover editing a loan, moving its reminder, and deleting
 * it. Each test resets the app and adds one spending, then either fills the form through the UI or
 * seeds a loan with addLoan. addLoan writes the credit, its BorrowReturn row and an Event whose
 * start time is the return date minus a lead. Alarms are matched to events by a PendingIntent
 * request code equal to the event id and an action starting with the app's ACTION_EVENT prefix.
 */
package org.soltador.accountrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.soltador.accountrecorder.data.BorrowReturn;
import org.soltador.accountrecorder.data.Credit;
import org.soltador.accountrecorder.data.Event;
import org.soltador.accountrecorder.messagecenter.Message;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.ui.AddBorrowReturnActivity;
import org.soltador.accountrecorder.ui.BillsDetailActivity;
import org.soltador.accountrecorder.ui.MemberManagerActivity;
import org.soltador.accountrecorder.ui.NumberKeybordActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Loans (borrowed / lent) with a return date and a reminder, the alarm and its notification. */
@RunWith(RobolectricTestRunner.class)
public class LoanTest {

    /**
     * The L suffix makes the product a long, so multiples such as 4 * DAY stay exact.
     */
    static final long DAY = 24L * 3600 * 1000;

    @Before
    public void setUp() throws Exception {
        AppRunner.resetApp();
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

    static void pickReturnDate(Activity screen, Calendar day) {
        screen.findViewById(R.id.returnDateLayout).performClick();
        // Calendar.MONTH is 0-based and is passed to pickDate unchanged.
        AppRunner.pickDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Returns 23:59:59.000 of the given day, the value the form stores as a loan's return date.
     */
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
        // Keeps the current time of day, and rolls into the next month or year as needed.
        c.add(Calendar.DAY_OF_MONTH, days);
        return c;
    }

    /** A spending, so that credit ids and loan ids differ. */
    static void addSpend() {
        AppRunner.addBill(1, 9, "早餐", "食品", System.currentTimeMillis() - 1000, 1);
    }

    /** A loan recorded earlier: its credit, its BorrowReturn and its reminder event. */
    static BorrowReturn addLoan(int type, double price, String contact, long returnDate, int wakeuptime, long lead) {
        // Type 3 gets one label and every other type the other. The same text is passed to newBill
        // twice.
        String goods = type == 3 ? "借入/借款" : "借出/还款";
        Credit c = AppRunner.newBill(type, price, goods, goods, System.currentTimeMillis());
        c.address = "人民路1号";
        // A fixed account and address, so the detail screen and an edit can be checked to keep
        // them.
        c.ac_type = 2;
        AppRunner.addBill(c);
        BorrowReturn br = new BorrowReturn();
        br.price = price;
        br.contact = contact;
        br.type = type;
        br.wakeuptime = wakeuptime;
        br.return_date = returnDate;
        // The credit's id and timestamp are read after addBill has stored it.
        br.credit_id = c._id;
        br.timestamp = c.timestamp;
        br._id = (int) db().addBorrowReturn(br);
        Event e = new Event();
        // Type 0 is the kind that getEvent(0, loanId) looks up.
        e.type = 0;
        e.end_time = returnDate;
        // With lead DAY and a return at 23:59:59 today, the start is 23:59:59 yesterday, so the
        // reminder window is already open.
        e.start_time = returnDate - lead;
        e.ref_id = br._id;
        // A 12-hour repeat, later seen as the alarm's interval and as its "interval" extra.
        e.interval = 12 * 3600 * 1000;
        db().addEntity(e);
        return br;
    }

    static List<Event> events() {
        // The double cast turns the query's list into List<Event> without copying. The cast is
        // unchecked.
        return (List<Event>) (List<?>) db().query(Event.class);
    }

    static ShadowAlarmManager.ScheduledAlarm alarmFor(Event event) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // The action prefix filters out other alarms, such as the daily backup, that could
            // share the request code.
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
        // Page 1, item 1 of the main screen opens the add-loan form.
        Activity add = AppRunner.clickPage(main, 1, 1);
        assertTrue(add instanceof AddBorrowReturnActivity);

        add.findViewById(R.id.priceTextView).performClick();
        // Answers the keypad with 500.0 in the "data" extra, the same extra the keypad itself
        // returns.
        AppRunner.answerForResult(add, NumberKeybordActivity.class, new Intent().putExtra("data", 500.0));
        add.findViewById(R.id.btnSelectType).performClick();
        AppRunner.pickInDialog(1); // 借出 (lent)
        add.findViewById(R.id.btnSelectContact).performClick();
        AppRunner.answerForResult(add, MemberManagerActivity.class, new Intent().putExtra("name", "李四"));
        ((EditText) add.findViewById(R.id.editTextMemo)).setText("装修");
        Calendar returnDay = daysFromNow(10);
        pickReturnDate(add, returnDay);
        add.findViewById(R.id.btnSetRemind).performClick();
        add.findViewById(R.id.remindLayout).performClick();
        AppRunner.pickInDialog(0); // 还款当天提醒 (reminder on the due day)

        // "next" saves and clears the form for another loan
        add.findViewById(R.id.btnNext).performClick();
        AppRunner.idle();
        assertEquals("0.0", ((TextView) add.findViewById(R.id.priceTextView)).getText().toString());
        assertEquals("", ((TextView) add.findViewById(R.id.contactEditText)).getText().toString());
        assertEquals("无需提醒", ((TextView) add.findViewById(R.id.remindTimeTextView)).getText().toString());

        // The lent type picked in the dialog is stored as credit type 4.
        ArrayList<Credit> credits = db().query(Credit.class, null, "type=?", new String[] {"4"}, null);
        assertEquals(1, credits.size());
        assertEquals(500.0, credits.get(0).price, 0);
        assertEquals("装修", credits.get(0).memo);
        BorrowReturn br = db().getBorrowReturnItemByCreditId(credits.get(0)._id);
        assertEquals("李四", br.contact);
        assertEquals(4, br.type);
        assertEquals(500.0, br.price, 0);
        // The reminder on the due day is stored as wakeuptime 2.
        assertEquals(2, br.wakeuptime);
        assertEquals(endOfDay(returnDay), br.return_date);

        Event event = db().getEvent(0, br._id);
        assertNotNull("the reminder event is stored under the loan", event);
        assertEquals(br.return_date, event.end_time);
        // A due-day reminder starts one DAY before the 23:59:59 return date.
        assertEquals(br.return_date - DAY, event.start_time);
        assertEquals(1, events().size());
        // Loading the event by its id gives the same start time that getEvent returned.
        Event queried = (Event) db().query(Event.class, event._id);
        assertEquals(event.start_time, queried.start_time);

        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(event);
        assertNotNull("the wake-up alarm carries the event's id as request code", alarm);
        // The alarm first fires at the event's start time.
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
        AppRunner.idleFor(1500); // the service starts its work a second after it is created: it arms the reminder's repeat
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(event);
        assertNotNull(alarm);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears notifications and messages, so the counts below see only what this alarm
        // produces.
        nm.cancelAll();
        db().removeAll(Message.class);

        // the alarm goes off
        app().sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        AppRunner.idle();

        assertEquals(1, shadowOf(nm).size());
        // The notification is posted under the loan's id.
        android.app.Notification n = shadowOf(nm).getNotification(br._id);
        assertNotNull("the repayment notification", n);
        assertEquals("还款提醒", shadowOf(n).getContentTitle().toString());
        // The text holds the contact followed by the amount as Double.toString prints it: 张三 then
        // 300.0.
        assertTrue(shadowOf(n).getContentText().toString(), shadowOf(n).getContentText().toString().contains("张三300.0"));
        ArrayList<Message> messages = db().query(Message.class);
        assertEquals(1, messages.size());
        assertEquals("还款提醒", messages.get(0).title);
        assertTrue(messages.get(0).url, messages.get(0).url.startsWith("wdzb://" + BillsDetailActivity.class.getName() + "?"));

        // tapping the notification opens the loan's detail
        Activity detail = AppRunner.start(shadowOf(n.contentIntent).getSavedIntent());
        assertTrue(detail instanceof BillsDetailActivity);
        // A borrowed amount is shown with a plus sign.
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
        // After cancellation, no event alarm with this request code remains.
        assertNull(alarmFor(event));
    }

    @Test
    public void editLoanKeepsItsAmountAndReminder() {
        addSpend();
        Calendar returnDay = daysFromNow(20);
        // wakeuptime 1 with a 4-day lead, the option shown as 还款前三天提醒.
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
        // The detail screen starts the editor for a result with request code 8.
        assertEquals(8, edit.requestCode);
        Activity editor = AppRunner.start(edit.intent);
        assertTrue(editor instanceof AddBorrowReturnActivity);
        assertEquals("300.0", ((TextView) editor.findViewById(R.id.priceTextView)).getText().toString());
        assertEquals("还款前三天提醒", ((TextView) editor.findViewById(R.id.remindTimeTextView)).getText().toString());
        ((EditText) editor.findViewById(R.id.editTextMemo)).setText("周末还");
        editor.findViewById(R.id.btnSave).performClick();
        AppRunner.idle();
        // Hands the editor's result back to the detail screen, which refreshes its view.
        BillsTest.back(detail, edit, editor);

        BorrowReturn saved = db().getBorrowReturnItemByCreditId(credit._id);
        assertEquals(300.0, saved.price, 0);
        assertEquals(1, saved.wakeuptime);
        assertEquals(endOfDay(returnDay), saved.return_date);
        Credit edited = (Credit) db().query(Credit.class, credit._id);
        assertEquals("周末还", edited.memo);
        // A memo-only edit keeps the time, price, type and account of the credit.
        assertEquals(credit.credit_timestamp, edited.credit_timestamp);
        assertEquals(300.0, edited.price, 0);
        assertEquals(3, edited.type);
        assertEquals(2, edited.ac_type);
        assertEquals("+300.0", ((TextView) detail.findViewById(R.id.priceTextView)).getText().toString());
        // The edit rewrites the single event instead of adding a second one, and only one event
        // alarm remains.
        assertEquals(1, events().size());
        Event event = db().getEvent(0, br._id);
        assertEquals(saved.return_date - 4 * DAY, event.start_time);
        assertNotNull(alarmFor(event));
        assertEquals(1, eventAlarms());

        // change the reminder in the detail: on the due day, none, then three days before
        detail.findViewById(R.id.btnSetRemind).performClick();
        detail.findViewById(R.id.remindLayout).performClick();
        // Option 0, on the due day: the start moves to one DAY before the return date and
        // wakeuptime becomes 2.
        AppRunner.pickInDialog(0);
        assertEquals(1, events().size());
        Event moved = db().getEvent(0, br._id);
        assertEquals(saved.return_date - DAY, moved.start_time);
        assertEquals(moved.start_time, alarmFor(moved).triggerAtTime);
        assertEquals(2, db().getBorrowReturnItemByCreditId(credit._id).wakeuptime);

        detail.findViewById(R.id.remindLayout).performClick();
        // Option 2, no reminder: the event and its alarm are removed and wakeuptime becomes 0.
        AppRunner.pickInDialog(2);
        assertEquals(0, events().size());
        assertEquals(0, eventAlarms());
        assertEquals(0, db().getBorrowReturnItemByCreditId(credit._id).wakeuptime);
        assertEquals("无需提醒", ((TextView) detail.findViewById(R.id.remindTimeTextView)).getText().toString());

        detail.findViewById(R.id.remindLayout).performClick();
        // Option 1 creates the event again with the 4-day lead.
        AppRunner.pickInDialog(1);
        Event added = db().getEvent(0, br._id);
        assertEquals(saved.return_date - 4 * DAY, added.start_time);
        assertEquals(added.start_time, alarmFor(added).triggerAtTime);

        // deleting the loan removes its credit, its loan row and its reminder
        detail.findViewById(R.id.btnDelete).performClick();
        AppRunner.confirmDialog();
        // query by id returns null once the credit is gone.
        assertNull(db().query(Credit.class, credit._id));
        assertNull(db().getBorrowReturnItemByCreditId(credit._id));
        assertEquals(0, events().size());
    }

    /**
     * Counts every alarm whose action has the app's ACTION_EVENT prefix, whatever its request
     * code.
     */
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
