/*
 * Robolectric tests that drive the account recorder app through its screens with AppRunner and
 * then check the app's DB. They cover the account list and account detail, adding and editing
 * accounts, members picked from contacts or managed in the member plug-in, budgets, and
 * over-budget notifications. Before each test, setUp clears the app's static state and takes a new
 * DB, and the test then seeds its data with addCredit or db.add* before it launches a screen.
 * Small helpers build list rows from adapters, read text views, answer the number keypad, read the
 * default account from the "setting" preferences and count members.
 */
package org.soltador.accountrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.soltador.accountrecorder.data.Account;
import org.soltador.accountrecorder.data.Budget;
import org.soltador.accountrecorder.data.Member;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.ui.AccountDetailActivity;
import org.soltador.accountrecorder.ui.AccountListActivity;
import org.soltador.accountrecorder.ui.AddAccountActivity;
import org.soltador.accountrecorder.ui.AddSpendCreditActivity;
import org.soltador.accountrecorder.ui.NumberKeybordActivity;

import java.util.ArrayList;

/** Accounts, members and budgets. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    private Application app;
    private DB db;

    @Before
    public void setUp() throws Exception {
        // resetApp sets DB's stored instance to null, so it has to run before DB.getInstance is
        // asked for one.
        AppRunner.resetApp();
        app = RuntimeEnvironment.getApplication();
        db = DB.getInstance(app);
    }

    /**
     * Records a bill dated now with fixed goods. Type 0 is income and type 1 is spending, as the
     * list's +50.50 and -20.00 show. account is the account's _id.
     */
    private void addCredit(int type, double price, String category, int account) {
        AppRunner.addBill(type, price, "物品", category, System.currentTimeMillis(), account);
    }

    /** Opens the account list from the spending screen's account popup footer. */
    private Activity openAccountList() {
        // Page 0, item 1 of the main screen's grid opens the spending screen.
        Activity spend = AppRunner.clickPage(AppRunner.launch(), 0, 1);
        assertTrue(spend instanceof AddSpendCreditActivity);
        // The account selector shows a popup whose list ends with an entry that leads to the
        // account list.
        spend.findViewById(R.id.selectAccountLayout).performClick();
        AppRunner.idle();
        ListView list = (ListView) popupList();
        ListAdapter adapter = list.getAdapter();
        // The last adapter row is that entry. Building its view and clicking it starts the account
        // list, which follow() then opens and returns.
        adapter.getView(adapter.getCount() - 1, null, list).performClick();
        return AppRunner.follow();
    }

    private static AbsListView popupList() {
        // The popup the app shadow recorded last, which must still be showing.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return (AbsListView) popup.getContentView().findViewById(R.id.list);
    }

    private static View row(AdapterView<?> list, int position) {
        // getView builds a new row from the adapter, so rows can be read whether or not the list
        // is laid out.
        return list.getAdapter().getView(position, null, (android.view.ViewGroup) list);
    }

    private static String text(Activity activity, int id) {
        // Searches the activity's whole window from its decor view.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Answers the number keypad the activity just opened with the given amount. */
    private static void keypad(Activity activity, double value) {
        // The keypad returns its amount as the double extra "data". answerForResult checks that
        // NumberKeybordActivity was started and delivers RESULT_OK.
        AppRunner.answerForResult(activity, NumberKeybordActivity.class, new Intent().putExtra("data", value));
    }

    private static int defaultAccount() {
        // Falls back to 1, the cash account, when no default is stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE)
                .getInt("defaultAccount", 1);
    }

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private int members() {
        // Counts every Member row in the database.
        return db.query(Member.class).size();
    }

    /** The phone's contacts, as the picker's answer is read: one contact with a mobile number. */
    public static class Contacts extends android.content.ContentProvider {
        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            // Phone data queries get number, type and name columns. Only contact 7, given as the
            // first selection argument, has rows: a home number and then a mobile one. The test
            // expects the mobile number, 13900000000.
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                android.database.MatrixCursor c = new android.database.MatrixCursor(new String[]{
                        ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME});
                if ("7".equals(selectionArgs[0])) {
                    c.addRow(new Object[]{"010-1234", ContactsContract.CommonDataKinds.Phone.TYPE_HOME, "李四"});
                    c.addRow(new Object[]{"13900000000", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, "李四"});
                }
                return c;
            }
            // Any other query, such as the picked contact's URI, returns one row whose _ID is the
            // URI's last segment, so .../contacts/7 yields 7.
            android.database.MatrixCursor c = new android.database.MatrixCursor(new String[]{ContactsContract.Contacts._ID});
            c.addRow(new Object[]{uri.getLastPathSegment()});
            return c;
        }

        /**
         * The remaining provider operations do nothing and return empty values.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) { return null; }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void accountListFromSpendingPopupShowsBalances() {
        Account wallet = new Account();
        wallet.name = "钱包";
        wallet.type = Account.TYPE_OTHER;
        // max is the opening amount. The list shows it plus income minus spending: 100 + 50.5 − 20
        // = 130.50.
        wallet.max = 100;
        int id = (int) db.addAccount(wallet);
        addCredit(0, 50.5, "工资", id);
        addCredit(1, 20, "食品", id);

        Activity list = openAccountList();
        assertTrue(list instanceof AccountListActivity);
        ListView listView = (ListView) list.findViewById(R.id.list);
        // The count also includes the accounts that a new database already holds besides the
        // wallet.
        assertEquals(6, listView.getAdapter().getCount());
        View found = null;
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            View v = row(listView, i);
            // Scans every row and keeps the one whose name label matches.
            if (text(v, R.id.name).equals("钱包")) {
                found = v;
            }
        }
        assertEquals("130.50", text(found, R.id.max));
        assertEquals("+50.50", text(found, R.id.income));
        assertEquals("-20.00", text(found, R.id.spend));
    }

    @Test
    public void addAccountWithTypeBankOpeningAmountAndDefault() {
        // The bank card account (2) is the default: a new account starts with its type.
        app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putInt("defaultAccount", 2).commit();
        Activity list = openAccountList();
        list.findViewById(R.id.btnAdd).performClick();
        Activity add = AppRunner.follow();
        assertTrue(add instanceof AddAccountActivity);
        assertEquals("银行卡", text(add, R.id.textViewType));
        assertEquals(View.VISIBLE, add.findViewById(R.id.btnSelectName).getVisibility());

        add.findViewById(R.id.btnSelectType).performClick();
        // Item 2 of the type dialog is the credit card type.
        AppRunner.pickInDialog(2);
        assertEquals("信用卡", text(add, R.id.textViewType));
        add.findViewById(R.id.btnSelectName).performClick();
        // Item 3 of the bank name list is 农业银行, and saved.icon below is 3, the same index.
        AppRunner.pickInDialog(3);
        assertEquals("农业银行", text(add, R.id.editTextName));
        add.findViewById(R.id.textViewMax).performClick();
        // The keypad answer becomes the opening amount, 200.
        keypad(add, 200);
        ((EditText) add.findViewById(R.id.editTextCardNumber)).setText("6222");
        add.findViewById(R.id.btnAsDefault).performClick();
        add.findViewById(R.id.btnSave).performClick();
        AppRunner.idle();

        assertTrue(add.isFinishing());
        assertEquals("增加账户成功", ShadowToast.getTextOfLatestToast());
        Account saved = (Account) db.query(Account.class, "name=?", new String[]{"农业银行"});
        assertEquals(Account.TYPE_CREDIT_CARD, saved.type);
        assertEquals(3, saved.icon);
        assertEquals(200, saved.max, 0.001);
        assertEquals("6222", saved.number);
        // btnAsDefault made the new account the default, replacing the 2 written at the start.
        assertEquals(saved._id, defaultAccount());
    }

    @Test
    public void accountDetailShowsBillsAndItsMenuModifiesDeletesAndAddsSpending() {
        Account card = new Account();
        card.name = "旅行卡";
        card.type = Account.TYPE_BANK_CARD;
        card.max = 500;
        // The card opens with 500 and then gets 35 of spending and 80 of income.
        int cardId = (int) db.addAccount(card);
        Account old = new Account();
        old.name = "旧卡";
        old.type = Account.TYPE_OTHER;
        // The old card has no bills and is not the default, so deleting it is allowed.
        int oldId = (int) db.addAccount(old);
        addCredit(1, 35, "食品", cardId);
        addCredit(0, 80, "工资", cardId);

        Activity list = openAccountList();
        ListView listView = (ListView) list.findViewById(R.id.list);
        Activity detail = null;
        // One pass over the list handles both rows, each recognised by its name label.
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            String name = text(row(listView, i), R.id.name);
            if (name.equals("旧卡")) {
                // Delete asks first, then removes the account.
                listView.performItemClick(null, i, 0);
                Activity oldDetail = AppRunner.follow();
                oldDetail.findViewById(R.id.btnMore).performClick();
                AppRunner.clickPopupMenu(R.id.menuDelete);
                // confirmDialog presses the dialog's left button, which confirms the delete.
                AppRunner.confirmDialog();
                assertTrue(oldDetail.isFinishing());
                assertNull(db.query(Account.class, oldId));
            }
            if (name.equals("旅行卡")) {
                listView.performItemClick(null, i, 0);
                detail = AppRunner.follow();
                assertTrue(detail instanceof AccountDetailActivity);
            }
        }
        assertNull(db.query(Account.class, oldId));
        assertEquals("旅行卡", text(detail, R.id.textViewName));
        // The header shows raw doubles: max 500.0, income 80.0 and spending 35.0 from the two
        // bills.
        assertEquals("总金额：500.0 收入:80.0 支出:35.0", text(detail, R.id.textViewMax));
        assertEquals(View.GONE, detail.findViewById(R.id.textViewNoBills).getVisibility());
        // The two bills make up a single group in the detail list.
        assertEquals(1, ((android.widget.ExpandableListView) detail.findViewById(R.id.list)).getExpandableListAdapter().getGroupCount());

        // Modify: rename and make it the default account.
        detail.findViewById(R.id.btnMore).performClick();
        AppRunner.clickPopupMenu(R.id.menuModify);
        Activity edit = AppRunner.follow();
        assertTrue(edit instanceof AddAccountActivity);
        assertEquals("旅行卡", text(edit, R.id.editTextName));
        ((EditText) edit.findViewById(R.id.editTextName)).setText("常用卡");
        edit.findViewById(R.id.btnAsDefault).performClick();
        edit.findViewById(R.id.btnSave).performClick();
        AppRunner.idle();
        assertTrue(edit.isFinishing());
        assertEquals("常用卡", ((Account) db.query(Account.class, cardId)).name);
        // Saving with btnAsDefault stored this card's id as the default account.
        assertEquals(cardId, defaultAccount());

        // The default account cannot be deleted.
        detail.findViewById(R.id.btnMore).performClick();
        AppRunner.clickPopupMenu(R.id.menuDelete);
        // The delete is refused with only a toast, and no dialog is shown.
        assertEquals("默认账户不能删除", ShadowToast.getTextOfLatestToast());
        assertNotNull(db.query(Account.class, cardId));

        // Add spending for this account.
        detail.findViewById(R.id.btnMore).performClick();
        AppRunner.clickPopupMenu(R.id.menuAddSpend);
        // Add spending starts AddSpendCreditActivity without asking for a result, so its intent is
        // taken from the app's queue and is not opened.
        Intent spend = shadowOf(app).getNextStartedActivity();
        assertEquals(AddSpendCreditActivity.class.getName(), spend.getComponent().getClassName());
        assertEquals(cardId, spend.getIntExtra("account", -1));
        // Type 1 marks spending, the same type the spending bills use.
        assertEquals(1, spend.getIntExtra("type", -1));
    }

    @Test
    public void loanScreenPicksMemberAddedFromContacts() {
        // Registers the Contacts provider above under the contacts authority, so the app's contact
        // queries reach it.
        org.robolectric.Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Page 1, item 1 opens the loan screen.
        Activity loan = AppRunner.clickPage(AppRunner.launch(), 1, 1);
        loan.findViewById(R.id.btnSelectContact).performClick();
        Activity manager = AppRunner.openForResult(loan);
        // The member manager starts with no members, so its empty notice is visible.
        assertEquals(View.VISIBLE, manager.findViewById(R.id.noMembers).getVisibility());

        manager.findViewById(R.id.btnAdd).performClick();
        Activity add = AppRunner.openForResult(manager);
        add.findViewById(R.id.btnSelectContact).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(add).getNextStartedActivityForResult();
        // The picker was also queued as a plain started activity. Taking it off keeps a later
        // follow() from opening it.
        shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        // The add screen asks the picker with request code 9, and the result below goes back with
        // the same request.
        assertEquals(9, picker.requestCode);
        // Answers with contact URI .../7, which Contacts resolves to id 7 and its phone rows.
        shadowOf(add).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        assertEquals("李四", text(add, R.id.contactEditText));
        assertEquals("13900000000", text(add, R.id.phoneNumberTextView));
        type(add, R.id.qqText, "10001");
        add.findViewById(R.id.btnSure).performClick();
        // Hands the add screen's result to the manager, resumes the manager and idles.
        AppRunner.deliverResult(add);
        Member saved = (Member) db.query(Member.class, "name=?", new String[]{"李四"});
        assertEquals("13900000000", saved.phone);
        assertEquals("10001", saved.qq);

        // Select mode: a tap hands the name back to the loan screen.
        AdapterView<?> grid = (AdapterView<?>) manager.findViewById(R.id.grid);
        assertEquals(1, grid.getAdapter().getCount());
        // The manager was opened from the loan screen, so a tap returns the member's name as its
        // result.
        grid.performItemClick(null, 0, 0);
        AppRunner.deliverResult(manager);
        assertEquals("李四", text(loan, R.id.contactEditText));
    }

    @Test
    public void memberPluginEditsRenamesRefusesDuplicateAndDeletes() {
        Member wang = new Member();
        wang.name = "王五";
        db.addEntity(wang);
        Member zhao = new Member();
        zhao.name = "赵六";
        db.addEntity(zhao);

        // Opens the member plug-in from the main screen's drawer as an activity started for a
        // result.
        Activity manager = AppRunner.openPlugin(AppRunner.launch(), "成员管理");
        AdapterView<?> grid = (AdapterView<?>) manager.findViewById(R.id.grid);
        assertEquals(2, grid.getAdapter().getCount());
        // Without a phone there is no SMS button, and the contact lines still stand below the name.
        View cell = grid.getAdapter().getView(0, null, grid);
        // Measures at exactly 480 px wide with an unspecified height (spec 0) and then lays out
        // the cell, so tops and heights are real.
        cell.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
        cell.layout(0, 0, 480, cell.getMeasuredHeight());
        assertEquals(View.GONE, cell.findViewById(R.id.btnSendSms).getVisibility());
        assertTrue(cell.findViewById(R.id.content).getTop() >= cell.findViewById(R.id.title).getBottom());
        assertTrue(cell.findViewById(R.id.title).getHeight() > 0);

        // A tap edits the member: renaming keeps one row.
        grid.performItemClick(null, 0, 0);
        Activity edit = AppRunner.openForResult(manager);
        assertEquals("王五", text(edit, R.id.contactEditText));
        type(edit, R.id.contactEditText, "王小五");
        edit.findViewById(R.id.btnSure).performClick();
        AppRunner.deliverResult(edit);
        // Still two members: the edit renamed 王五 in place and added no new row.
        assertEquals(2, members());
        assertNotNull(db.query(Member.class, "name=?", new String[]{"王小五"}));
        assertNull(db.query(Member.class, "name=?", new String[]{"王五"}));

        // Adding a name that exists saves nothing and says so.
        manager.findViewById(R.id.btnAdd).performClick();
        Activity add = AppRunner.openForResult(manager);
        type(add, R.id.contactEditText, "赵六");
        add.findViewById(R.id.btnSure).performClick();
        AppRunner.idle();
        // The duplicate 赵六 was refused, so the add screen stays open.
        assertFalse(add.isFinishing());
        assertEquals("该成员已存在", ShadowToast.getTextOfLatestToast());
        assertEquals(2, members());

        // A long press offers deletion.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 0);
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(1, members());
        // The grid's adapter shows the deletion at once.
        assertEquals(1, grid.getAdapter().getCount());
    }

    /**
     * Returns the first row whose category label matches, building each row from the adapter.
     * Throws AssertionError when no row matches.
     */
    private int budgetRow(ListView list, String category) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text(row(list, i), R.id.categoryName).equals(category)) {
                return i;
            }
        }
        throw new AssertionError("no budget row " + category);
    }

    private static int progress(View root, int id) {
        return ((android.widget.ProgressBar) root.findViewById(id)).getProgress();
    }

    @Test
    public void budgetRowsSetByKeypadShowThisMonthsSpendingAndClear() {
        // 40 of spending on 餐饮 this month, on account 1 (cash).
        addCredit(1, 40, "餐饮", 1);
        Activity budget = AppRunner.clickPage(AppRunner.launch(), 2, 1);
        assertTrue(budget instanceof org.soltador.accountrecorder.ui.BudgetManagerActivity);
        // 未设置 shows that no total budget exists yet.
        assertEquals("未设置", text(budget, R.id.totalAmountText));
        ListView list = (ListView) budget.findViewById(R.id.list);
        // One row per category that getGoodsCategories(1) returns.
        assertEquals(db.getGoodsCategories(1).size(), list.getAdapter().getCount());

        // A category's amount by the keypad; with no total yet, it becomes the total too.
        list.performItemClick(null, budgetRow(list, "餐饮"), 0);
        keypad(budget, 100);
        int categoryId = db.getCategoryId("餐饮");
        // Budget rows are keyed by category id, and the keypad's 100 is stored under that id.
        assertEquals(100, ((Budget) db.query(Budget.class, "category=?", new String[]{String.valueOf(categoryId)})).amount, 0.001);
        View row = row(list, budgetRow(list, "餐饮"));
        assertEquals("金额:100.0", text(row, R.id.amountText));
        // Left is 100 − 40 = 60.00, and the bar shows 40, the share spent in percent.
        assertEquals("余额:60.00", text(row, R.id.leftText));
        assertEquals(40, progress(row, R.id.percentBar));
        // Setting a category budget with no total stored also sets the total to 100, shown here
        // with two decimals.
        assertEquals("金额:100.00", text(budget, R.id.totalAmountText));
        assertEquals("余额:60.00", text(budget, R.id.totalLeftText));

        // The total cannot be set below the categories' sum.
        budget.findViewById(R.id.totalBudget).performClick();
        keypad(budget, 50);
        // 50 is below the categories' sum of 100, so it is refused and only this toast appears.
        assertEquals("总预算不能小于各分类的预算总和!", ShadowToast.getTextOfLatestToast());
        budget.findViewById(R.id.totalBudget).performClick();
        keypad(budget, 200);
        // The total budget is stored under category -1, and 200 is accepted because it exceeds
        // 100.
        assertEquals(200, ((Budget) db.query(Budget.class, "category=?", new String[]{"-1"})).amount, 0.001);
        // 40 spent of 200 gives 20 percent.
        assertEquals(20, progress(budget.getWindow().getDecorView(), R.id.totalPercentBar));

        // Clear all.
        budget.findViewById(R.id.clear).performClick();
        AppRunner.confirmDialog();
        // Clearing removes the category budget, and both labels return to 未设置.
        assertNull(db.query(Budget.class, "category=?", new String[]{String.valueOf(categoryId)}));
        assertEquals("未设置", text(budget, R.id.totalAmountText));
        assertEquals("未设置", text(row(list, budgetRow(list, "餐饮")), R.id.amountText));
    }

    @Test
    public void savingSpendingOverBudgetNotifies() {
        Budget food = new Budget();
        // A 餐饮 budget of 10, plus a total budget of 20 under category -1.
        food.category = db.getCategoryId("餐饮");
        food.amount = 10;
        db.addEntity(food);
        Budget total = new Budget();
        total.category = -1;
        total.amount = 20;
        db.addEntity(total);
        // 15 is already spent on 餐饮 this month before the screen saves 10 more.
        addCredit(1, 15, "餐饮", 1);

        Activity main = AppRunner.launch();
        AppRunner.idleFor(2000); // AccountService sets up its receivers a second after it starts
        Activity spend = AppRunner.clickPage(main, 0, 1);
        spend.findViewById(R.id.btnSelectGoodsCategory).performClick();
        ListView categories = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        for (int i = 0; i < categories.getAdapter().getCount(); i++) {
            // Finds 餐饮 by its label in the category dialog and taps it.
            if ("餐饮".equals(categories.getAdapter().getItem(i))) {
                AppRunner.pickInDialog(i);
            }
        }
        spend.findViewById(R.id.priceTextView).performClick();
        // Saving 10 brings 餐饮 to 25, which is 15 over its 10. The month's total also reaches 25,
        // which is 5 over the 20 budget.
        keypad(spend, 10);
        spend.findViewById(R.id.btnSave).performClick();
        AppRunner.idle();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ArrayList<String> texts = new ArrayList<>();
        // Collects every notification's content text, and the list goes into the assertion message
        // if a check fails.
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
            texts.add(String.valueOf(shadowOf(n).getContentText()));
        }
        assertTrue(texts.toString(), texts.contains("您这个月 餐饮 已经超支 15.00 了！"));
        assertTrue(texts.toString(), texts.contains("您这个月总预算已经超支 5.00 了！"));
    }
}
