/*
 * Robolectric tests for the bills screens: the by-date, by-month and by-category tabs, the
 * by-contact view, the bill detail and the message-center link into a loan. Each test resets the
 * app, writes bills straight into the database through the static helpers, opens a screen, and
 * compares the list it renders, flattened by shown(), with an expected string. Screens started for
 * a result are captured with started(), and their results are replayed with back() or
 * receiveResult. Taking them this way keeps AppRunner.follow() from opening them a second time.
 */
package org.soltador.accountrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.soltador.accountrecorder.data.BorrowReturn;
import org.soltador.accountrecorder.data.Credit;
import org.soltador.accountrecorder.data.GoodsCategory;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.ui.AddIncomeCreditActivity;
import org.soltador.accountrecorder.ui.AddSpendCreditActivity;
import org.soltador.accountrecorder.ui.BillsActivity;
import org.soltador.accountrecorder.ui.BillsByContactsActivity;
import org.soltador.accountrecorder.ui.BillsDetailActivity;
import org.soltador.accountrecorder.ui.MembersActivity;
import org.soltador.accountrecorder.ui.MyExpandableListAdapter;
import org.soltador.accountrecorder.ui.statistics.AdvanceSearchActivity;
import org.soltador.accountrecorder.ui.statistics.GoodsCategoryStatistisActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/** The bills views (by date, month, category, contact) and the bill detail. */
@RunWith(RobolectricTestRunner.class)
public class BillsTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts from an empty app state, so the row counts it asserts come only from
        // the bills that test adds.
        AppRunner.resetApp();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static DB db() {
        return DB.getInstance(app());
    }

    /**
     * Takes a 1-based month and converts it to Calendar's 0-based month. For example, day(2024, 3,
     * 5) becomes Calendar month 2 (March) at 12:00:00. The time is noon so the timestamp falls
     * well inside the day, but the milliseconds keep the current value because they are not reset.
     */
    static Calendar day(int year, int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.set(year, month - 1, dayOfMonth, 12, 0, 0);
        return c;
    }

    /**
     * Every bill gets the same address and an empty memo, which the detail and share assertions
     * depend on. The account argument selects how the account is shown: in these tests 1 shows as
     * cash and 2 as bank card.
     */
    static Credit addCredit(int type, double price, String goods, String category, Calendar day, int account) {
        Credit c = AppRunner.newBill(type, price, goods, category, day.getTimeInMillis());
        c.address = "人民路1号";
        c.memo = "";
        c.ac_type = account;
        return AppRunner.addBill(c);
    }

    static Credit addLoan(int type, double price, String contact, Calendar day) {
        // Type 3 bills use one goods/category label and other types use the second. The bill
        // always goes on account 1.
        Credit c = addCredit(type, price, type == 3 ? "借入/借款" : "借出/还款", type == 3 ? "借入/借款" : "借出/还款", day, 1);
        BorrowReturn br = new BorrowReturn();
        br.price = price;
        br.contact = contact;
        br.type = type;
        // Links the loan row to the bill just saved, through the bill's id and timestamp. The
        // detail screen and the reminder check read the loan row through this link.
        br.credit_id = c._id;
        br.timestamp = c.timestamp;
        br.return_date = day.getTimeInMillis();
        db().addBorrowReturn(br);
        return c;
    }

    static String spendCategory(int i) {
        // Reads the i-th category of type 1, the type these tests use for spending bills. The
        // expected by-category strings are built from it, so they match whatever categories the
        // reset app holds.
        return ((GoodsCategory) db().getGoodsCategories(1).get(i)).name;
    }

    /** main screen -> 账目清单 (first page, third item) -> the bills screen with its three tabs */
    static BillsActivity openBills() {
        return (BillsActivity) AppRunner.clickPage(AppRunner.launch(), 0, 2);
    }

    static ExpandableListView listOf(Activity screen) {
        View v = screen.findViewById(R.id.billsListView);
        // Some screens use billsListView and others use the generic list id, so the lookup falls
        // back to the second one when the first is absent.
        return (ExpandableListView) (v != null ? v : screen.findViewById(R.id.list));
    }

    /** What the list shows: [group: goods=price ...] per group, loading groups as the list does. */
    static String shown(Activity screen) {
        // Lets queued loads finish before reading the adapter, so the string reflects the data
        // after the last change.
        AppRunner.idle();
        ExpandableListAdapter a = listOf(screen).getExpandableListAdapter();
        StringBuilder sb = new StringBuilder();
        // Example output: "[2024-3-5: 午餐=10.0 晚餐=20.0]". Prices are doubles, so 10 prints as 10.0.
        // A group with no children prints as "[name:]", and an empty adapter gives "".
        for (int g = 0; g < a.getGroupCount(); g++) {
            sb.append("[").append(((MyExpandableListAdapter.Entry) a.getGroup(g)).display).append(":");
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                Credit credit = (Credit) a.getChild(g, c);
                sb.append(" ").append(credit.goods).append("=").append(credit.price);
            }
            sb.append("]");
        }
        return sb.toString();
    }

    static boolean hintShown(Activity screen) {
        return screen.findViewById(R.id.textViewNoBills).getVisibility() == View.VISIBLE;
    }

    /** Taps a bill of the list; returns the request that opened the detail. */
    static ShadowActivity.IntentForResult tapBill(Activity screen, int group, int child) {
        ExpandableListView list = listOf(screen);
        // The group must be expanded first, because a collapsed group's children have no flat list
        // position and no row view.
        list.expandGroup(group);
        AppRunner.idle();
        // With group 0 collapsed, child 1 of group 1 has flat position 3: group 0, group 1, then
        // its children at 2 and 3. getChildAt counts only visible rows, so the first visible
        // position is subtracted to find the row's index.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
        return started(screen);
    }

    /** The activity `from` started for a result (taken from the app's list so follow() won't open it again). */
    static ShadowActivity.IntentForResult started(Activity from) {
        AppRunner.idle();
        // The request comes from the activity's own record of startActivityForResult calls. The
        // assertion fails the test if the tap started nothing.
        ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing started for a result", r);
        // Removes the same start from the application's queue; without this step a later
        // AppRunner.follow() would open it again.
        shadowOf(app()).getNextStartedActivity();
        return r;
    }

    /** Hands the finished screen's result back to the screen that started it. */
    static void back(Activity from, ShadowActivity.IntentForResult request, Activity finished) {
        // The result is only meaningful once the screen has called finish, so the test fails early
        // if it has not.
        assertTrue(finished.isFinishing());
        shadowOf(from).receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        AppRunner.idle();
    }

    static void pressBack(Activity screen) {
        // Sends both key-down and key-up because Android treats back as pressed on the key-up that
        // follows a tracked key-down.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppRunner.idle();
    }

    /** Taps a group's "more" button, then the item with this id in the popup menu. */
    static void groupMenu(Activity screen, int group, int itemId) {
        ExpandableListView list = listOf(screen);
        // Uses the group's header row, which holds the btnMore button. As in tapBill, the flat
        // position is turned into a visible-row index before getChildAt.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        list.getChildAt(flat - list.getFirstVisiblePosition()).findViewById(R.id.btnMore).performClick();
        AppRunner.clickPopupMenu(itemId);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void byDateListsBillsAndAGroupsMoreMenuWorks() throws Exception {
        addCredit(1, 10, "午餐", "食品", day(2024, 3, 5), 1);
        addCredit(1, 20, "晚餐", "食品", day(2024, 3, 5), 1);
        addCredit(0, 100, "工资", "工资", day(2024, 4, 1), 2);
        // Groups are listed newest date first, and bills keep the order they were added within a
        // day.
        Activity byDate = AppRunner.openTab(openBills(), 0);
        assertEquals("[2024-4-1: 工资=100.0][2024-3-5: 午餐=10.0 晚餐=20.0]", shown(byDate));
        assertTrue(!hintShown(byDate));

        // more -> 支出一笔 on 2024-3-5: the spend screen gets that date, and the list refreshes after it
        groupMenu(byDate, 1, R.id.menuAddSpend);
        ShadowActivity.IntentForResult add = started(byDate);
        assertEquals(AddSpendCreditActivity.class.getName(), add.intent.getComponent().getClassName());
        assertEquals("2024-3-5", add.intent.getStringExtra("date"));
        // Stands in for what the spend screen would save. The screen itself is never run.
        addCredit(1, 5, "水果", "食品", day(2024, 3, 5), 1);       // what the spend screen records
        // The result is cancelled, yet the list still shows the new bill, so the tab reloads
        // whenever the add screen returns.
        shadowOf(byDate).receiveResult(add.intent, Activity.RESULT_CANCELED, null);
        assertEquals("[2024-4-1: 工资=100.0][2024-3-5: 午餐=10.0 晚餐=20.0 水果=5.0]", shown(byDate));

        // more -> 支出饼图 for that day
        groupMenu(byDate, 1, R.id.menuSpendGraphic);
        Intent pie = shadowOf(app()).getNextStartedActivity();
        assertEquals(GoodsCategoryStatistisActivity.class.getName(), pie.getComponent().getClassName());
        assertEquals(1, pie.getIntExtra("type", -1));
        assertEquals(2024, pie.getIntExtra("year", 0));
        assertEquals(3, pie.getIntExtra("month", 0));
        assertEquals(5, pie.getIntExtra("day", 0));
        assertEquals(1, pie.getIntExtra("incomeOrSpend", -1));

        // more -> 导出CSV
        File csv = new File("/sdcard/AccountRecorder/exports/我的账本-2024-3-5.csv");
        csv.delete();
        groupMenu(byDate, 1, R.id.menuExportCSV);
        assertTrue(csv.exists());
        csv.delete();

        // more -> 删除 the day: its bills leave the database and the list
        groupMenu(byDate, 1, R.id.menuDelete);
        // The delete only runs after the confirmation dialog is accepted. After it, only the April
        // bill remains in the database.
        AppRunner.confirmDialog();
        assertEquals("[2024-4-1: 工资=100.0]", shown(byDate));
        assertEquals(1, db().query(Credit.class).size());
        groupMenu(byDate, 0, R.id.menuDelete);
        AppRunner.confirmDialog();
        assertEquals("", shown(byDate));
        // Once the last group is gone, the list is empty and the "no bills" hint becomes visible.
        assertTrue(hintShown(byDate));
    }

    @Test
    public void billDetailShowsTheBillAndDeleteRemovesItFromEachView() throws Exception {
        addCredit(1, 10, "午餐", "食品", day(2024, 3, 5), 1);
        addCredit(1, 20, "晚餐", spendCategory(0), day(2024, 3, 5), 2);
        addCredit(1, 30, "早餐", spendCategory(0), day(2024, 3, 6), 1);
        BillsActivity bills = openBills();

        // by date: tap 晚餐 -> the detail shows it; delete it there (result 5)
        Activity byDate = AppRunner.openTab(bills, 0);
        assertEquals("[2024-3-6: 早餐=30.0][2024-3-5: 午餐=10.0 晚餐=20.0]", shown(byDate));
        // Taps group 1 (2024-3-5) child 1, which is the 20.0 bill on account 2.
        ShadowActivity.IntentForResult open = tapBill(byDate, 1, 1);
        Activity detail = AppRunner.start(open.intent);
        assertTrue(detail instanceof BillsDetailActivity);
        // Spending is shown with a minus sign, and account 2 is shown with the bank card label.
        assertEquals("-20.0", text(detail, R.id.priceTextView));
        assertEquals("晚餐", text(detail, R.id.goodsTextView));
        assertEquals("人民路1号", text(detail, R.id.addressTextView));
        assertEquals(app().getString(R.string.bankCard), text(detail, R.id.textViewAccount));
        detail.findViewById(R.id.btnDelete).performClick();
        AppRunner.confirmDialog();
        // After a delete, the detail finishes with result code 5, and each list reloads when that
        // result comes back.
        assertEquals(5, shadowOf(detail).getResultCode());
        back(byDate, open, detail);
        assertEquals("[2024-3-6: 早餐=30.0][2024-3-5: 午餐=10.0]", shown(byDate));
        // The id extra the list put in the request is the bill's database id, and the row is now
        // gone.
        assertNull(db().query(Credit.class, open.intent.getIntExtra("id", -1)));

        // by month: delete 午餐 from its detail
        Activity byMonth = AppRunner.openTab(bills, 1);
        // The by-month tab shares the database with the other tabs, so the bill deleted through
        // the by-date tab is already missing here.
        assertEquals("[2024年3月: 午餐=10.0 早餐=30.0]", shown(byMonth));
        open = tapBill(byMonth, 0, 0);
        detail = AppRunner.start(open.intent);
        detail.findViewById(R.id.btnDelete).performClick();
        AppRunner.confirmDialog();
        back(byMonth, open, detail);
        assertEquals("[2024年3月: 早餐=30.0]", shown(byMonth));

        // by category: delete 早餐 from its detail
        Activity byCategory = AppRunner.openTab(bills, 2);
        assertEquals("[" + spendCategory(0) + ": 早餐=30.0]", shown(byCategory));
        open = tapBill(byCategory, 0, 0);
        detail = AppRunner.start(open.intent);
        detail.findViewById(R.id.btnDelete).performClick();
        AppRunner.confirmDialog();
        back(byCategory, open, detail);
        // The category group stays in the list with no children after its last bill is deleted,
        // which shows as "[name:]".
        assertEquals("[" + spendCategory(0) + ":]", shown(byCategory));
        assertEquals(0, db().query(Credit.class).size());
    }

    @Test
    public void byMonthAddsFromAGroupAndFixesData() throws Exception {
        addCredit(1, 10, "午餐", "食品", day(2024, 3, 5), 1);
        addCredit(0, 100, "工资", "工资", day(2024, 4, 1), 1);
        Activity byMonth = AppRunner.openTab(openBills(), 1);
        assertEquals("[2024年4月: 工资=100.0][2024年3月: 午餐=10.0]", shown(byMonth));

        // more -> 收入一笔 in March: the income screen starts for a result, and the month refreshes after it
        groupMenu(byMonth, 1, R.id.menuAddIncome);
        ShadowActivity.IntentForResult add = started(byMonth);
        assertEquals(AddIncomeCreditActivity.class.getName(), add.intent.getComponent().getClassName());
        // The add request from a month group carries the date as "2024-3", without a day.
        assertEquals("2024-3", add.intent.getStringExtra("date"));
        addCredit(0, 50, "奖金", "奖金", day(2024, 3, 1), 1);    // what the income screen records
        shadowOf(byMonth).receiveResult(add.intent, Activity.RESULT_CANCELED, null);
        String listed = "[2024年4月: 工资=100.0][2024年3月: 午餐=10.0 奖金=50.0]";
        assertEquals(listed, shown(byMonth));

        // fix data: backs up, resets and restores the database, then reloads the list
        byMonth.findViewById(R.id.fixData).performClick();
        // Fix data works in the background, so the test polls until the list matches again. The
        // count of 3 then shows the bills survived the backup, reset and restore.
        AppRunner.waitFor("the list reloaded", () -> shown(byMonth).equals(listed));
        assertEquals(3, db().query(Credit.class).size());
    }

    @Test
    public void byCategoryGroupsLoansByContact() throws Exception {
        addCredit(1, 10, "午餐", spendCategory(0), day(2024, 3, 5), 1);
        // Two type 3 loans share a contact, so the borrow view should put both in one group.
        addLoan(3, 100, "张三", day(2024, 3, 5));
        addLoan(3, 200, "李四", day(2024, 3, 6));
        addLoan(3, 300, "张三", day(2024, 3, 7));
        Activity byCategory = AppRunner.openTab(openBills(), 2);
        assertEquals("[" + spendCategory(0) + ": 午餐=10.0]", shown(byCategory));

        // more -> 查看饼图 for the category
        groupMenu(byCategory, 0, R.id.menuSpendGraphic);
        Intent pie = shadowOf(app()).getNextStartedActivity();
        assertEquals(GoodsCategoryStatistisActivity.class.getName(), pie.getComponent().getClassName());
        // The category pie request uses type 2 and passes the category name instead of a date.
        assertEquals(2, pie.getIntExtra("type", -1));
        assertEquals(spendCategory(0), pie.getStringExtra("category"));

        // type menu -> 借入: one group per contact
        byCategory.findViewById(R.id.menu).performClick();
        AppRunner.clickPopupMenu(R.id.menuCreditBorrow);
        // In loan mode, each group is a contact, and each child is a loan bill with that contact.
        assertEquals("[张三: 借入/借款=100.0 借入/借款=300.0][李四: 借入/借款=200.0]", shown(byCategory));
        assertTrue(!hintShown(byCategory));

        // type menu -> 借出: nothing lent, so the "no bills" hint shows
        byCategory.findViewById(R.id.menu).performClick();
        AppRunner.clickPopupMenu(R.id.menuCreditReturn);
        assertEquals("", shown(byCategory));
        assertTrue(hintShown(byCategory));
    }

    @Test
    public void optionsMenuOpensBillsByContactAndAdvanceSearch() throws Exception {
        // A type 2 bill with two members: the by-contact view lists it under each member.
        Credit group = addCredit(2, 90, "聚餐", spendCategory(0), day(2024, 3, 5), 1);
        AppRunner.addGroupMember(group, "王五", "", 30);
        AppRunner.addGroupMember(group, "张三", "", 30);
        addLoan(3, 100, "张三", day(2024, 3, 6));
        BillsActivity bills = openBills();

        // Options items are picked by id: 0 opens the by-contact view and 1 opens advanced search.
        bills.onOptionsItemSelected(new RoboMenuItem(0));
        Activity byContact = AppRunner.follow();
        assertTrue(byContact instanceof BillsByContactsActivity);
        // The contact with both the group bill and a loan gets both bills in one group.
        assertEquals("[王五: 聚餐=90.0][张三: 聚餐=90.0 借入/借款=100.0]", shown(byContact));

        bills.onOptionsItemSelected(new RoboMenuItem(1));
        assertTrue(AppRunner.follow() instanceof AdvanceSearchActivity);
    }

    @Test
    public void billDetailEditsSharesAndShowsGroupMembers() throws Exception {
        Credit wage = addCredit(0, 100, "工资", "工资", day(2024, 3, 5), 1);
        Credit group = addCredit(2, 90, "聚餐", spendCategory(0), day(2024, 3, 6), 1);
        AppRunner.addGroupMember(group, "王五", "", 45);
        AppRunner.addGroupMember(group, "张三", "", 45);
        Activity byDate = AppRunner.openTab(openBills(), 0);

        // the income: edit (mode 3, request 8) -> the income screen; new amount and account show at once
        ShadowActivity.IntentForResult open = tapBill(byDate, 1, 0);
        Activity detail = AppRunner.start(open.intent);
        // Income is shown with a plus sign and account 1 with the cash label.
        assertEquals("+100.0", text(detail, R.id.priceTextView));
        assertEquals(app().getString(R.string.cash), text(detail, R.id.textViewAccount));
        detail.findViewById(R.id.btnModify).performClick();
        ShadowActivity.IntentForResult edit = started(detail);
        // Editing starts the income screen with request code 8 and mode 3. The test then writes
        // the changed bill itself, as that screen would.
        assertEquals(8, edit.requestCode);
        assertEquals(3, edit.intent.getIntExtra("mode", -1));
        assertEquals(AddIncomeCreditActivity.class.getName(), edit.intent.getComponent().getClassName());
        Credit changed = (Credit) db().query(Credit.class, wage._id);   // what the income screen saves
        changed.price = 120;
        changed.ac_type = 2;
        db().updateCredit(changed);
        shadowOf(detail).receiveResult(edit.intent, Activity.RESULT_OK, null);
        AppRunner.idle();
        // After RESULT_OK the detail reloads the bill: the new amount shows without a sign, the
        // account label changes, and accountTextView is left empty.
        assertEquals("120.0", text(detail, R.id.priceTextView));
        assertEquals(app().getString(R.string.bankCard), text(detail, R.id.textViewAccount));
        assertEquals("", text(detail, R.id.accountTextView));
        // share
        detail.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        // The share is sent through a chooser, and the actual ACTION_SEND intent is carried in the
        // chooser's EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text shows the amount with two decimals, along with the bill's date, address
        // and category.
        assertEquals("#我的账本#我2024-3-5在人民路1号收入了120.00在工资上", share.getStringExtra(Intent.EXTRA_TEXT));
        // back: the by-date list shows the new amount
        pressBack(detail);
        // Back after an edit is reported to the by-date list, which reloads and shows the new
        // amount.
        back(byDate, open, detail);
        assertEquals("[2024-3-6: 聚餐=90.0][2024-3-5: 工资=120.0]", shown(byDate));

        // the group spending: its members
        open = tapBill(byDate, 0, 0);
        detail = AppRunner.start(open.intent);
        // For a group bill, the summary shows the first member, an ellipsis and the member count.
        assertEquals("王五,... 共2人", text(detail, R.id.membersTextView));
        detail.findViewById(R.id.groupMembersLayout).performClick();
        Intent members = shadowOf(app()).getNextStartedActivity();
        assertEquals(MembersActivity.class.getName(), members.getComponent().getClassName());
        assertEquals(group._id, members.getIntExtra("credit_id", -1));

        // a loan with no loan row, as imported data has: the share leaves the contact empty
        Credit loan = addCredit(3, 50, "借入/借款", "借入/借款", day(2024, 3, 7), 1);
        // Opens the detail directly with the bill id and type 3, for a bill that has no loan row.
        detail = AppRunner.start(new Intent(app(), BillsDetailActivity.class).putExtra("id", loan._id).putExtra("type", 3));
        detail.findViewById(R.id.btnShare).performClick();
        share = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // With no loan row there is no contact, so the share text has nothing after the @.
        assertEquals("#我的账本#我2024-3-7跟@借了50.00", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void messageCenterEntryOfALoanOpensItsDetail() throws Exception {
        addCredit(1, 10, "午餐", "食品", day(2024, 3, 5), 1);
        Credit loan = addLoan(4, 300, "张三", day(2024, 3, 6));
        // the loan's reminder: a notification and a message-center entry linking to the bill
        Utility.checkBorrowReturnEvents(app(), db().getBorrowReturnItemByCreditId(loan._id)._id);

        Activity main = AppRunner.launch();
        main.findViewById(R.id.btnOpenMsgCenter).performClick();
        Activity center = AppRunner.follow();
        center.findViewById(R.id.tab2).performClick();
        AppRunner.idle();
        // the system tab's list holds the loan's reminder entry: tap it
        ArrayList<View> found = new ArrayList<>();
        // Finds the reminder entry by its visible text, since the rows have no ids to look them up
        // by.
        center.getWindow().getDecorView().findViewsWithText(found, "还款提醒", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(found.size() > 0);
        View row = found.get(0);
        // Walks up from the matched text view to the row that is a direct child of the ListView,
        // because performItemClick needs that row and its position.
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView system = (ListView) row.getParent();
        system.performItemClick(row, system.getPositionForView(row), 0);
        Activity detail = AppRunner.follow();
        assertTrue(detail instanceof BillsDetailActivity);
        // The type 4 loan is shown as spending. The contact comes from its loan row, and the
        // reminder section is visible.
        assertEquals("-300.0", text(detail, R.id.priceTextView));
        assertEquals("张三", text(detail, R.id.contactTextView));
        assertEquals("人民路1号", text(detail, R.id.addressTextView));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.setRemindLayout).getVisibility());
    }
}
