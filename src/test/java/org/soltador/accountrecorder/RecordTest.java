/*
 * Robolectric tests that drive the spending, income, group-spend, template, category, goods and
 * address screens through their real views and then check the rows the app stored. Each test
 * starts from AppRunner.resetApp, seeds data through the shared `db` handle, launches the main
 * screen and reaches a form with AppRunner.clickPage. Child screens are opened with
 * AppRunner.openForResult and their answers passed back with AppRunner.deliverResult, so each step
 * runs in the order a user would tap. The private helpers press keypad keys, find dialogs and
 * rows, and attach tab activities that the Robolectric TabHost never starts by itself.
 */
package org.soltador.accountrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.soltador.accountrecorder.data.Credit;
import org.soltador.accountrecorder.data.Goods;
import org.soltador.accountrecorder.data.GoodsCategory;
import org.soltador.accountrecorder.data.GroupCredit;
import org.soltador.accountrecorder.data.Member;
import org.soltador.accountrecorder.data.Template;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.ui.AddIncomeCreditActivity;
import org.soltador.accountrecorder.ui.AddMemberActivity;
import org.soltador.accountrecorder.ui.AddSpendCreditActivity;
import org.soltador.accountrecorder.ui.AddressActivity;
import org.soltador.accountrecorder.ui.BillsDetailActivity;
import org.soltador.accountrecorder.ui.EditCategoryActivity;
import org.soltador.accountrecorder.ui.IncomeGoodsCategoryActivity;
import org.soltador.accountrecorder.ui.MembersActivity;
import org.soltador.accountrecorder.ui.ModifyGoodsCategoryActivity;
import org.soltador.accountrecorder.ui.NumberKeybordActivity;
import org.soltador.accountrecorder.ui.RecentGoodsActivity;
import org.soltador.accountrecorder.ui.SelectGoodsActivity;
import org.soltador.accountrecorder.ui.SlidingSpendGoodsCategoryActivity;
import org.soltador.accountrecorder.ui.SpendGoodsCategoryActivity;
import org.soltador.accountrecorder.ui.TemplateActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

/** Recording spending and income: keypad, goods and category, date, account, address, templates, group spend. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    /**
     * Fetched again in each setUp, after the reset; tests seed rows through it and read the saved
     * Credit, Template, Goods and Address rows back from it.
     */
    private DB db;

    @Before
    public void setUp() throws Exception {
        // The reset comes first, so the DB handle below is fetched from this test's application.
        AppRunner.resetApp();
        db = DB.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Types on the keypad (digits, '.', and the operators + - × ÷ after opening them with "more") then confirms. */
    private static void keypad(Activity keypad, String keys) {
        // Each character presses one button, e.g. "12.5=" presses btn1, btn2, btnDot, btn5 and
        // then btnSure. Digits are looked up by the resource name "btn" plus the digit, so every
        // digit typed needs an id of that name in the keypad layout.
        for (char ch : keys.toCharArray()) {
            int id;
            switch (ch) {
                case '+': id = R.id.add; break;
                case '-': id = R.id.sub; break;
                case '×': id = R.id.multip; break;
                case '÷': id = R.id.divider; break;
                case '.': id = R.id.btnDot; break;
                case 'm': id = R.id.more; break;
                case '=': id = R.id.btnSure; break;
                default: id = keypad.getResources().getIdentifier("btn" + ch, "id", keypad.getPackageName());
            }
            keypad.findViewById(id).performClick();
        }
    }

    private static Dialog latestDialog() {
        // Idling first lets a dialog that the last click posted be shown before the latest one is
        // read.
        AppRunner.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        return d;
    }

    /** The first text field of a dialog. */
    private static EditText editIn(Dialog d) {
        // Breadth-first from the decor view, so the EditText closest to the root wins; among views
        // at the same depth, child order decides.
        java.util.ArrayDeque<View> queue = new java.util.ArrayDeque<>();
        queue.add(d.getWindow().getDecorView());
        while (!queue.isEmpty()) {
            View v = queue.poll();
            if (v instanceof EditText) {
                return (EditText) v;
            }
            if (v instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                    queue.add(((android.view.ViewGroup) v).getChildAt(i));
                }
            }
        }
        // Reached only when the whole view tree holds no EditText.
        throw new AssertionError("no text field in " + d);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        // Idling after the click runs any work the click posted before the test asserts on its
        // effects.
        a.findViewById(id).performClick();
        AppRunner.idle();
    }

    /** The name of the i-th category of a type (0 income, 1 spend), in the order the category dialogs list them. */
    private String categoryName(int type, int i) {
        // Relies on the DB returning categories in the order the dialogs show them, so index i
        // here matches the index a test passes to AppRunner.pickInDialog.
        return ((GoodsCategory) db.getGoodsCategories(type).get(i)).name;
    }

    private Credit onlyCredit() {
        // Stops the test unless exactly one credit exists, so a save that wrote nothing or wrote
        // twice is caught here.
        ArrayList<Credit> credits = db.query(Credit.class);
        assertEquals(1, credits.size());
        return credits.get(0);
    }

    /**
     * Fills every field of the spending form through its own picker and checks that each one
     * reaches the saved credit.
     */
    @Test
    public void addSpendingFromFirstPage() throws Exception {
        // One stored address gives the address screen a row to pick at position 0 further down.
        db.addAddress("人民路1号", 31250000L, 121450000L);
        Activity spend = AppRunner.clickPage(AppRunner.launch(), 0, 1);
        assertTrue(spend instanceof AddSpendCreditActivity);

        // amount from the keypad
        click(spend, R.id.priceTextView);
        Activity keys = AppRunner.openForResult(spend);
        assertTrue(keys instanceof NumberKeybordActivity);
        keypad(keys, "12.5=");
        AppRunner.deliverResult(keys);
        // "12.5=" on the keypad comes back as the price text "12.5".
        assertEquals("12.5", text(spend, R.id.priceTextView));

        // goods from the goods picker: first category, then its first goods
        click(spend, R.id.btnSelectGoods);
        Activity picker = AppRunner.openForResult(spend);
        assertTrue(picker instanceof SlidingSpendGoodsCategoryActivity);
        ListView categories = (ListView) picker.findViewById(R.id.leftView).findViewById(R.id.list);
        // The names are read from the picker's own adapters, the category before its click and the
        // goods after, so the expected values match whatever the DB holds.
        String category = ((GoodsCategory) categories.getAdapter().getItem(1)).name;
        categories.performItemClick(null, 1, 0);
        ListView goods = (ListView) picker.findViewById(R.id.rightView).findViewById(R.id.list);
        String goodsName = ((Goods) goods.getAdapter().getItem(0)).name;
        goods.performItemClick(null, 0, 0);
        AppRunner.deliverResult(picker);
        assertEquals(goodsName, text(spend, R.id.editTextGoods));
        assertEquals(category, text(spend, R.id.textViewGoodsCategory));

        // date picker
        click(spend, R.id.btnSelectDate);
        AppRunner.pickDate(2024, 2, 5);
        // Months are zero-based as in Calendar, so month 2 is March and the date reads "2024-3-5".
        assertEquals("2024-3-5", text(spend, R.id.dateTimeTextView));

        // account popup: the second account
        click(spend, R.id.selectAccountLayout);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView accounts = (ListView) popup.getContentView().findViewById(R.id.list);
        accounts.performItemClick(null, 1, 0);
        // Row 1 of the account popup shows "银行卡" and is saved as ac_type 2 at the end of the test.
        assertEquals("银行卡", text(spend, R.id.textViewAccount));

        // address from the address list
        click(spend, R.id.btnLocat);
        Activity address = AppRunner.openForResult(spend);
        assertTrue(address instanceof AddressActivity);
        ListView addresses = (ListView) address.findViewById(R.id.addressListView);
        addresses.performItemClick(null, 0, 0);
        // The row click fills the chosen address; btnSure then returns it as the result delivered
        // on the next line.
        click(address, R.id.btnSure);
        AppRunner.deliverResult(address);
        assertEquals("人民路1号", text(spend, R.id.editTextAddress));

        ((EditText) spend.findViewById(R.id.editTextMemo)).setText("和同事");
        click(spend, R.id.btnSave);
        // Neither "next" nor "share" is ticked, so a plain save closes the screen.
        assertTrue(spend.isFinishing());

        Credit c = onlyCredit();
        assertEquals(1, c.type);
        assertEquals(12.5, c.price, 0.001);
        assertEquals(goodsName, c.goods);
        assertEquals(category, c.category);
        assertEquals("2024-3-5", c.date);
        assertEquals(2, c.ac_type);
        assertEquals("人民路1号", c.address);
        assertEquals("和同事", c.memo);
        // The timestamp is checked apart from the date text: its day of month must also be the
        // picked 5.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(c.credit_timestamp);
        assertEquals(5, cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Checks the empty-category refusal, then the "next", "share" and "save as template" boxes
     * over three saves.
     */
    @Test
    public void emptyCategoryIsRefusedAndSaveBoxesActAsWritten() throws Exception {
        Activity spend = AppRunner.clickPage(AppRunner.launch(), 0, 1);
        click(spend, R.id.priceTextView);
        Activity keys = AppRunner.openForResult(spend);
        keypad(keys, "8=");
        AppRunner.deliverResult(keys);

        // an empty category is refused with its toast
        ((TextView) spend.findViewById(R.id.textViewGoodsCategory)).setText("");
        click(spend, R.id.btnSave);
        assertEquals("类别不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.query(Credit.class).size());
        // The refusal shows its toast, writes no credit and leaves the screen open.
        assertFalse(spend.isFinishing());

        // the category dialog lists the spend categories
        click(spend, R.id.btnSelectGoodsCategory);
        // Spend categories are type 1, so dialog row 0 is categoryName(1, 0).
        AppRunner.pickInDialog(0);
        String category = categoryName(1, 0);
        assertEquals(category, text(spend, R.id.textViewGoodsCategory));

        // "next" and "share": saved, shared, the form is reset for the next entry and stays open
        click(spend, R.id.checkBoxNext);
        click(spend, R.id.checkBoxShare);
        click(spend, R.id.btnSave);
        assertEquals(category, onlyCredit().category);
        Intent chooser = shadowOf(spend).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertFalse(spend.isFinishing());
        // With "next" ticked the form is cleared for another entry; the price reads "0.0" again.
        assertEquals("0.0", text(spend, R.id.priceTextView));

        // "save as template": cancelling unticks the box; the next save shows one name dialog only
        click(spend, R.id.checkBoxNext);
        click(spend, R.id.checkBoxShare);
        click(spend, R.id.priceTextView);
        keys = AppRunner.openForResult(spend);
        keypad(keys, "20=");
        AppRunner.deliverResult(keys);
        org.soltador.accountrecorder.widget.CheckBox template =
                (org.soltador.accountrecorder.widget.CheckBox) spend.findViewById(R.id.checkBoxSaveTemplate);
        click(spend, R.id.checkBoxSaveTemplate);
        click(spend, R.id.btnSave);
        // btnRight cancels the name dialog and unticks the template box, yet the credit is still
        // stored: 1 credit after the first save, 2 after this one and 3 after the named save, as
        // asserted below.
        latestDialog().findViewById(R.id.btnRight).performClick();
        assertFalse(template.isChecked());
        click(spend, R.id.checkBoxSaveTemplate);
        click(spend, R.id.btnSave);
        // Dialogs are collected by identity, so one dialog listed more than once counts once; only
        // the app's AlertDialog type that is still showing counts, and exactly one means the
        // second save did not stack a second name dialog.
        java.util.Set<Dialog> showing = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Dialog, Boolean>());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof org.soltador.accountrecorder.widget.AlertDialog) {
                showing.add(d);
            }
        }
        assertEquals(1, showing.size());
        editIn(latestDialog()).setText("午饭");
        // Confirming stores the template "午饭" with the price 20, and with "next" unticked the
        // screen then finishes.
        AppRunner.confirmDialog();
        ArrayList<Template> templates = db.query(Template.class);
        assertEquals(1, templates.size());
        assertEquals("午饭", templates.get(0).name);
        assertEquals(20, templates.get(0).price, 0.001);
        assertEquals(3, db.query(Credit.class).size());
        assertTrue(spend.isFinishing());
    }

    @Test
    public void wizardModeAsksGoodsAndCategoryThenTheKeypad() throws Exception {
        // This setting switches the spend screen to wizard mode, which reaches it as the "mode"
        // extra 1.
        db.addOrReplace("add_credit_widzard", "1");
        Activity spend = AppRunner.clickPage(AppRunner.launch(), 0, 1);
        assertEquals(1, spend.getIntent().getIntExtra("mode", 0));
        // The wizard dialog shows a little after the screen starts, so the test idles before
        // fetching it.
        AppRunner.idleFor(100);
        Dialog wizard = latestDialog();
        ((EditText) wizard.findViewById(R.id.editTextGoods)).setText("打车");
        wizard.findViewById(R.id.btnSelectGoodsCategory).performClick();
        AppRunner.idle();
        // Picking category 1 closes the wizard, and the keypad then opens as a result screen of
        // the spend form.
        AppRunner.pickInDialog(1);
        assertFalse(wizard.isShowing());
        Activity keys = AppRunner.openForResult(spend);
        assertTrue(keys instanceof NumberKeybordActivity);
        keypad(keys, "30=");
        AppRunner.deliverResult(keys);
        assertEquals("打车", text(spend, R.id.editTextGoods));
        click(spend, R.id.btnSave);
        Credit c = onlyCredit();
        assertEquals("打车", c.goods);
        assertEquals(categoryName(1, 1), c.category);
        assertEquals(30, c.price, 0.001);
        assertTrue(spend.isFinishing());
    }

    @Test
    public void addIncomeFromFirstPage() throws Exception {
        // Page 0, item 0 opens the income form; its credits are saved with type 0.
        Activity income = AppRunner.clickPage(AppRunner.launch(), 0, 0);
        assertTrue(income instanceof AddIncomeCreditActivity);
        click(income, R.id.priceTextView);
        Activity keys = AppRunner.openForResult(income);
        keypad(keys, "500=");
        AppRunner.deliverResult(keys);
        click(income, R.id.btnSelectGoodsCategory);
        // Read before the pick so the label and the saved credit can be compared with it.
        String second = categoryName(0, 1);
        AppRunner.pickInDialog(1);
        assertEquals(second, text(income, R.id.textViewGoodsCategory));
        click(income, R.id.btnSelectDate);
        // Month 0 is January, so the date text becomes "2024-1-31".
        AppRunner.pickDate(2024, 0, 31);
        ((EditText) income.findViewById(R.id.editTextMemo)).setText("奖金");
        click(income, R.id.btnSave);
        Credit c = onlyCredit();
        assertEquals(0, c.type);
        assertEquals(500, c.price, 0.001);
        assertEquals(second, c.category);
        assertEquals("2024-1-31", c.date);
        assertEquals("奖金", c.memo);
        // Saving also keeps the chosen category in the "lastIncomeCategory" preference.
        assertEquals(second, Utility.getSharedPrefrenceStringValue(income, "lastIncomeCategory", ""));
        assertTrue(income.isFinishing());
    }

    @Test
    public void leftMenuTemplateFillsTheIncomeScreen() throws Exception {
        // Type 0 makes this an income template, so clicking it on the main screen opens the income
        // form.
        Template t = new Template();
        t.type = 0;
        t.name = "月薪";
        t.price = 8000;
        t.category = categoryName(0, 0);
        t.memo = "十二月";
        db.addTemplate(t);
        Activity main = AppRunner.launch();
        GridView templates = (GridView) main.findViewById(R.id.templateGridView);
        templates.performItemClick(templates.getAdapter().getView(0, null, templates), 0, 0);
        Activity income = AppRunner.follow();
        assertTrue(income instanceof AddIncomeCreditActivity);
        // The price is a double, so 8000 shows as "8000.0".
        assertEquals("8000.0", text(income, R.id.priceTextView));
        assertEquals(t.category, text(income, R.id.textViewGoodsCategory));
        assertEquals("十二月", text(income, R.id.editTextMemo));
    }

    @Test
    public void groupSpendWithMembers() throws Exception {
        // Stored first so the members grid lists 李四 next to the member added during the test.
        Member known = new Member();
        known.name = "李四";
        known.phone = "13900000000";
        db.addEntity(known);
        // Page 1, item 0 opens the spend form with its members area shown; its credit is saved
        // with type 2.
        Activity group = AppRunner.clickPage(AppRunner.launch(), 1, 0);
        assertTrue(group instanceof AddSpendCreditActivity);
        assertEquals(View.VISIBLE, group.findViewById(R.id.membersLinearLayout).getVisibility());

        click(group, R.id.btnAddMember);
        Activity members = AppRunner.openForResult(group);
        assertTrue(members instanceof MembersActivity);
        // a new member: name and phone, then the amount on the keypad
        click(members, R.id.btnAdd);
        Activity add = AppRunner.openForResult(members);
        assertTrue(add instanceof AddMemberActivity);
        ((EditText) add.findViewById(R.id.contactEditText)).setText("张三");
        ((EditText) add.findViewById(R.id.phoneNumberTextView)).setText("13800000000");
        // Confirming the new member opens the keypad for that member's share, 40 here; the
        // keypad's result goes back to the add screen and the add screen's to the members screen.
        click(add, R.id.btnSure);
        Activity keys = AppRunner.openForResult(add);
        keypad(keys, "40=");
        AppRunner.deliverResult(keys);
        AppRunner.deliverResult(add);
        // a known member from the grid, then the amount
        GridView grid = (GridView) members.findViewById(R.id.membersList);
        // The loop has no upper bound; it relies on 李四 being in the grid and fails past the end
        // otherwise.
        int pos = 0;
        while (!"李四".equals(((Member) grid.getAdapter().getItem(pos)).name)) {
            pos++;
        }
        grid.performItemClick(null, pos, 0);
        keys = AppRunner.openForResult(members);
        keypad(keys, "25=");
        AppRunner.deliverResult(keys);
        assertEquals(2, ((ListView) members.findViewById(R.id.membersListView)).getAdapter().getCount());
        // Two rows in the list and two stored members: 张三 is stored, and picking 李四 adds no
        // duplicate.
        assertEquals(2, db.query(Member.class).size());
        click(members, R.id.btnFinish);
        AppRunner.deliverResult(members);

        // The shares add up to the price, 40 + 25 = 65, shown as "65.0"; the label shows the first
        // name and the count.
        assertEquals("65.0", text(group, R.id.priceTextView));
        assertEquals("张三,... 共2人", text(group, R.id.membersTextView));
        click(group, R.id.btnSave);
        Credit c = onlyCredit();
        assertEquals(2, c.type);
        assertEquals(65, c.price, 0.001);
        ArrayList<GroupCredit> shares = db.getMembersByCreditId(c._id);
        assertEquals(2, shares.size());
        // Each GroupCredit holds one member's share, and the shares together must equal the
        // credit's price of 65.
        double sum = 0;
        for (GroupCredit g : shares) {
            sum += g.price;
        }
        assertEquals(65, sum, 0.001);
        assertTrue(group.isFinishing());
    }

    /** From the bills by date: opens the bill of group `group` and presses 修改 on its detail screen. */
    private Activity openBillEditor(Activity byDate, int group) throws Exception {
        // Expands the group, clicks its first bill, follows to the detail screen and presses 修改,
        // which opens the editor for a result in mode 3.
        ExpandableListView list = (ExpandableListView) byDate.findViewById(R.id.billsListView);
        list.expandGroup(group);
        AppRunner.idle();
        // Flat positions count group headers as rows: with group 0 expanded, its first child is at
        // flat position 1.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0));
        // getChildAt counts from the first visible row, so the flat position names the right view
        // only while the list shows its top.
        list.performItemClick(list.getChildAt(flat), flat, 0);
        Activity detail = AppRunner.follow();
        assertTrue(detail instanceof BillsDetailActivity);
        click(detail, R.id.btnModify);
        Activity edit = AppRunner.openForResult(detail);
        assertEquals(3, edit.getIntent().getIntExtra("mode", -1));
        return edit;
    }

    @Test
    public void editABillKeepsItsTimeAndAccount() throws Exception {
        // Calendar months are zero-based: the spend is on 6 May at 13:45 and the income on 10
        // April at 9:30, times that would change if the editor reset the time.
        Calendar lunch = Calendar.getInstance();
        lunch.set(2024, 4, 6, 13, 45, 0);
        Calendar payday = Calendar.getInstance();
        payday.set(2024, 3, 10, 9, 30, 0);
        // The two bills differ in type, day, time and last argument; what addBill stores is read
        // back through the returned Credit objects.
        Credit spend = AppRunner.addBill(1, 30, null, categoryName(1, 0), lunch.getTimeInMillis(), 3);
        Credit income = AppRunner.addBill(0, 30, null, categoryName(0, 0), payday.getTimeInMillis(), 4);

        Activity byDate = AppRunner.openTab(AppRunner.clickPage(AppRunner.launch(), 0, 2), 0);
        // each bill gets a new amount; its time of day and its account stay
        for (Credit bill : new Credit[] {spend, income}) {
            // The test expects the May spend under group 0 and the April income under group 1.
            Activity edit = openBillEditor(byDate, bill == spend ? 0 : 1);
            assertTrue(bill == spend ? edit instanceof AddSpendCreditActivity : edit instanceof AddIncomeCreditActivity);
            assertEquals("30.0", text(edit, R.id.priceTextView));
            click(edit, R.id.priceTextView);
            Activity keys = AppRunner.openForResult(edit);
            keypad(keys, "35=");
            AppRunner.deliverResult(keys);
            click(edit, R.id.btnSave);
            assertTrue(edit.isFinishing());
            Credit c = (Credit) db.query(Credit.class, bill._id);
            assertEquals(35, c.price, 0.001);
            // Only the price changes, from 30 to 35; the date text, the timestamp and the account
            // must come back unchanged.
            assertEquals(bill.date, c.date);
            assertEquals(bill.credit_timestamp, c.credit_timestamp);
            assertEquals(bill.ac_type, c.ac_type);
        }

        // a date picked while editing is kept when the keypad is used afterwards
        Activity edit = openBillEditor(byDate, 0);
        click(edit, R.id.btnSelectDate);
        AppRunner.pickDate(2024, 4, 8);
        click(edit, R.id.priceTextView);
        Activity keys = AppRunner.openForResult(edit);
        keypad(keys, "36=");
        AppRunner.deliverResult(keys);
        // The date picked before opening the keypad is still shown after it: "2024-5-8", and the
        // stored timestamp falls on day 8.
        assertEquals("2024-5-8", text(edit, R.id.dateTimeTextView));
        click(edit, R.id.btnSave);
        Credit c = (Credit) db.query(Credit.class, spend._id);
        assertEquals("2024-5-8", c.date);
        Calendar picked = Calendar.getInstance();
        picked.setTimeInMillis(c.credit_timestamp);
        assertEquals(8, picked.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void templatesAddEditRenameAndDelete() throws Exception {
        // Page 1, item 3 opens the template screen, which shows its empty hint while no template
        // exists.
        Activity templates = AppRunner.clickPage(AppRunner.launch(), 1, 3);
        assertTrue(templates instanceof TemplateActivity);
        assertEquals(View.VISIBLE, templates.findViewById(R.id.noTemplateHint).getVisibility());

        // add a spend template (mode 2) from the add button's menu
        click(templates, R.id.menu);
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.list);
        // Row 0 of the add button's popup opens the spend form in mode 2.
        menu.performItemClick(null, 0, 0);
        Activity add = AppRunner.follow();
        assertTrue(add instanceof AddSpendCreditActivity);
        assertEquals(2, add.getIntent().getIntExtra("mode", -1));
        click(add, R.id.priceTextView);
        Activity keys = AppRunner.openForResult(add);
        keypad(keys, "15=");
        AppRunner.deliverResult(keys);
        ((EditText) add.findViewById(R.id.editTextGoods)).setText("早餐");
        click(add, R.id.selectAccountLayout);
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.list)).performItemClick(null, 2, 0);
        click(add, R.id.btnSave);
        // Saving in this mode asks for a template name and stores no credit, as the count of 0
        // below confirms.
        editIn(latestDialog()).setText("早餐模板");
        AppRunner.confirmDialog();
        assertTrue(add.isFinishing());
        Template t = (Template) db.query(Template.class, "name=?", new String[] {"早餐模板"});
        assertEquals(15, t.price, 0.001);
        assertEquals("早餐", t.goods);
        assertEquals(3, t.ac_type);
        assertEquals(0, db.query(Credit.class).size());

        // edit it (mode 0): a new price, and it stays on its own account
        AppRunner.controllerOf(templates).pause().resume();
        AppRunner.idle();
        GridView grid = (GridView) templates.findViewById(R.id.grid);
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        Activity edit = AppRunner.follow();
        assertEquals(0, edit.getIntent().getIntExtra("mode", -1));
        assertEquals("15.0", text(edit, R.id.priceTextView));
        click(edit, R.id.priceTextView);
        keys = AppRunner.openForResult(edit);
        keypad(keys, "18=");
        AppRunner.deliverResult(keys);
        click(edit, R.id.btnSave);
        assertTrue(edit.isFinishing());
        // Read again by id: the price moved from 15 to 18 and ac_type is still 3.
        t = (Template) db.query(Template.class, t._id);
        assertEquals(18, t.price, 0.001);
        assertEquals(3, t.ac_type);

        // an income template opens in the income screen (mode 0) and also keeps its account
        Template salary = new Template();
        salary.type = 0;
        salary.name = "工资";
        salary.price = 9000;
        salary.category = categoryName(0, 0);
        salary.ac_type = 4;
        // addTemplate returns the new row id; it is kept in _id so the template can be read back
        // and deleted by id.
        salary._id = (int) db.addTemplate(salary);
        AppRunner.controllerOf(templates).pause().resume();
        AppRunner.idle();
        // With two templates, the one named 工资 is found by name rather than by a fixed position.
        grid.performItemClick(null, positionOfTemplate(grid, "工资"), 0);
        edit = AppRunner.follow();
        assertTrue(edit instanceof AddIncomeCreditActivity);
        assertEquals("9000.0", text(edit, R.id.priceTextView));
        ((EditText) edit.findViewById(R.id.editTextMemo)).setText("税后");
        click(edit, R.id.btnSave);
        assertTrue(edit.isFinishing());
        salary = (Template) db.query(Template.class, salary._id);
        assertEquals("税后", salary.memo);
        assertEquals(4, salary.ac_type);
        // Deleting it leaves 早餐模板 alone, so position 0 below is that template.
        db.delete(Template.class, salary._id);

        // rename, then delete, from the context menu of a long press
        AppRunner.controllerOf(templates).pause().resume();
        AppRunner.idle();
        // The long-press listener is called directly; context item 0 then renames and item 1
        // deletes, as the asserts show.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        templates.onContextItemSelected(new RoboMenuItem(0));
        EditText name = editIn(latestDialog());
        assertEquals("早餐模板", name.getText().toString());
        name.setText("早饭");
        AppRunner.confirmDialog();
        assertEquals("早饭", ((Template) db.query(Template.class, t._id)).name);
        // Still position 0, as the rename kept the single template in place.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        templates.onContextItemSelected(new RoboMenuItem(1));
        AppRunner.confirmDialog();
        assertEquals(0, db.query(Template.class).size());
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void useATemplateAndTheLeftPanelOnTheSpendScreen() throws Exception {
        Template t = new Template();
        t.type = 1;
        t.name = "地铁";
        t.price = 4;
        t.goods = "地铁票";
        t.category = categoryName(1, 1);
        t.address = "人民广场";
        t.memo = "上班";
        db.addTemplate(t);
        Activity spend = AppRunner.clickPage(AppRunner.launch(), 0, 1);

        // the template list (request 7) fills price, goods, category, address and memo
        click(spend, R.id.btnUseTemplate);
        Activity pick = AppRunner.openForResult(spend);
        assertTrue(pick instanceof TemplateActivity);
        GridView grid = (GridView) pick.findViewById(R.id.grid);
        grid.performItemClick(null, 0, 0);
        AppRunner.deliverResult(pick);
        assertEquals("4.0", text(spend, R.id.priceTextView));
        assertEquals("地铁票", text(spend, R.id.editTextGoods));
        assertEquals(t.category, text(spend, R.id.textViewGoodsCategory));
        assertEquals("人民广场", text(spend, R.id.editTextAddress));
        assertEquals("上班", text(spend, R.id.editTextMemo));

        // the left panel: a category, then one of its goods
        GridView categories = (GridView) spend.findViewById(R.id.categoryGridView);
        GoodsCategory category = (GoodsCategory) categories.getAdapter().getItem(0);
        categories.performItemClick(null, 0, 0);
        GridView goods = (GridView) spend.findViewById(R.id.goodsGridView);
        assertEquals(View.VISIBLE, goods.getVisibility());
        Goods first = (Goods) goods.getAdapter().getItem(0);
        goods.performItemClick(null, 0, 0);
        assertEquals(first.name, text(spend, R.id.editTextGoods));
        assertEquals(category.name, text(spend, R.id.textViewGoodsCategory));

        // the left panel's template grid fills the form too
        ((TextView) spend.findViewById(R.id.editTextMemo)).setText("");
        GridView panelTemplates = (GridView) spend.findViewById(R.id.templateGridView);
        panelTemplates.performItemClick(null, 0, 0);
        assertEquals("地铁票", text(spend, R.id.editTextGoods));
        assertEquals("上班", text(spend, R.id.editTextMemo));
        click(spend, R.id.btnSave);
        Credit c = onlyCredit();
        assertEquals("地铁票", c.goods);
        assertEquals(4, c.price, 0.001);
    }

    /**
     * Opens tab `index` of a tab screen as a device does: its activity is created with the tab screen
     * as parent and becomes the current activity of the screen's LocalActivityManager (Robolectric's
     * TabHost starts no tab activities by itself).
     */
    @SuppressWarnings("unchecked")
    private static Activity tabChild(TabActivity host, int index) throws Exception {
        // Selecting the tab makes its spec current, and the spec's intent names the activity class
        // to build.
        TabHost tabs = host.getTabHost();
        tabs.setCurrentTab(index);
        TabHost.TabSpec spec = shadowOf(tabs).getCurrentTabSpec();
        Intent intent = shadowOf(spec).getContentAsIntent();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        // The parent is set before setup, so the child already has its parent while it is created.
        shadowOf(c.get()).setParent(host);
        c.setup();
        AppRunner.ACTIVITIES.add(c);
        // Private framework types are reached by reflection: the child is wrapped in a
        // LocalActivityRecord that is stored as the manager's resumed record, which the manager
        // reports as its current activity. A rename of these private members in the Android
        // runtime breaks this helper with a reflection exception.
        Class<?> record = Class.forName("android.app.LocalActivityManager$LocalActivityRecord");
        java.lang.reflect.Constructor<?> ctor = record.getDeclaredConstructor(String.class, Intent.class);
        ctor.setAccessible(true);
        Object r = ctor.newInstance(spec.getTag(), intent);
        Field activity = record.getDeclaredField("activity");
        activity.setAccessible(true);
        activity.set(r, c.get());
        Field resumed = android.app.LocalActivityManager.class.getDeclaredField("mResumed");
        resumed.setAccessible(true);
        resumed.set(host.getLocalActivityManager(), r);
        AppRunner.idle();
        return c.get();
    }

    @Test
    public void editCategoryTabsAddCategories() throws Exception {
        Activity edit = AppRunner.clickPage(AppRunner.launch(), 1, 2);
        assertTrue(edit instanceof EditCategoryActivity);
        // With the income tab current, the host's add-category menu item creates an income
        // category.
        Activity income = tabChild((TabActivity) edit, 0);
        assertTrue(income instanceof IncomeGoodsCategoryActivity);
        shadowOf(edit).clickMenuItem(R.id.menu_add_category);
        editIn(latestDialog()).setText("理财收益");
        AppRunner.confirmDialog();
        assertTrue(db.existItem(GoodsCategory.class, "理财收益"));
        ListView incomeList = (ListView) income.findViewById(R.id.income_category_list);
        boolean listed = false;
        for (int i = 0; i < incomeList.getAdapter().getCount(); i++) {
            // This list's items are plain strings, unlike the goods picker's GoodsCategory items.
            listed |= "理财收益".equals(incomeList.getAdapter().getItem(i));
        }
        assertTrue(listed);

        Activity spend = tabChild((TabActivity) edit, 1);
        assertTrue(spend instanceof SpendGoodsCategoryActivity);
        // The same menu item with the spend tab current stores "宠物" as type 1, while "理财收益" keeps
        // type 0.
        shadowOf(edit).clickMenuItem(R.id.menu_add_category);
        editIn(latestDialog()).setText("宠物");
        AppRunner.confirmDialog();
        int spendId = db.getCategoryId("宠物");
        assertEquals(1, ((GoodsCategory) db.query(GoodsCategory.class, spendId)).type);
        assertEquals(0, ((GoodsCategory) db.query(GoodsCategory.class, db.getCategoryId("理财收益"))).type);
    }

    /** The n-th row of a list counting headers and footers, as the list would show it. */
    private static View row(ListView list, int position) {
        // The row is built by the adapter with no convertView, so it can be clicked even when the
        // list has laid out no child views.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Fails the test when no template has that name.
     */
    private static int positionOfTemplate(GridView grid, String name) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (name.equals(((Template) grid.getAdapter().getItem(i)).name)) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static int positionOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Rows that are neither a category nor goods give null and never match.
            String n = item instanceof GoodsCategory ? ((GoodsCategory) item).name
                    : item instanceof Goods ? ((Goods) item).name : null;
            if (name.equals(n)) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /**
     * Adds a category and goods from the picker's footers, renames the category and then the
     * goods, checking the bill that uses them each time.
     */
    @Test
    public void goodsPickerAddsRenamesAndModifies() throws Exception {
        Activity spend = AppRunner.clickPage(AppRunner.launch(), 0, 1);
        click(spend, R.id.btnSelectGoods);
        Activity picker = AppRunner.openForResult(spend);
        ListView categories = (ListView) picker.findViewById(R.id.leftView).findViewById(R.id.list);
        ListView goods = (ListView) picker.findViewById(R.id.rightView).findViewById(R.id.list);

        // a new category from the footer of the category list
        row(categories, categories.getAdapter().getCount() - 1).performClick();
        editIn(latestDialog()).setText("宠物");
        AppRunner.confirmDialog();
        int petsId = db.getCategoryId("宠物");
        // A category added from the spend picker is stored as type 1.
        assertEquals(1, ((GoodsCategory) db.query(GoodsCategory.class, petsId)).type);

        // a goods in it from the footer of the goods list
        int p = positionOf(categories, "宠物");
        categories.performItemClick(null, p, 0);
        row(goods, goods.getAdapter().getCount() - 1).performClick();
        editIn(latestDialog()).setText("猫粮");
        AppRunner.confirmDialog();
        assertTrue(db.isExistInCategory("猫粮", "宠物"));

        // rename the category on a long press: bills follow, and it stays the chosen category
        AppRunner.addBill(1, 50, "猫粮", "宠物", System.currentTimeMillis(), 1);
        categories.getOnItemLongClickListener().onItemLongClick(categories, null, p, 0);
        EditText name = editIn(latestDialog());
        assertEquals("宠物", name.getText().toString());
        name.setText("宠物用品");
        AppRunner.confirmDialog();
        assertEquals("宠物用品", ((GoodsCategory) db.query(GoodsCategory.class, petsId)).name);
        assertEquals("宠物用品", onlyCredit().category);
        // The renamed category keeps position p, so the goods footer below still adds to it.
        assertEquals(p, positionOf(categories, "宠物用品"));
        row(goods, goods.getAdapter().getCount() - 1).performClick();
        editIn(latestDialog()).setText("猫砂");
        AppRunner.confirmDialog();
        Goods litter = (Goods) db.query(Goods.class, "name=?", new String[] {"猫砂"});
        // The new goods records both the category id and the category's new name.
        assertEquals(petsId, litter.category);
        assertEquals("宠物用品", litter.category_name);

        // long press on a goods: ModifyGoodsCategoryActivity renames it in its renamed category
        goods.getOnItemLongClickListener().onItemLongClick(goods, null, positionOf(goods, "猫粮"), 0);
        // A long press on a goods opens ModifyGoodsCategoryActivity for a result of the picker.
        Activity modify = AppRunner.openForResult(picker);
        assertTrue(modify instanceof ModifyGoodsCategoryActivity);
        assertEquals("猫粮", text(modify, R.id.modify_goods_name));
        assertEquals("宠物用品", ((android.widget.Spinner) modify.findViewById(R.id.modify_goods_category)).getSelectedItem());
        ((EditText) modify.findViewById(R.id.modify_goods_name)).setText("进口猫粮");
        click(modify, R.id.modify_goods_save);
        AppRunner.deliverResult(modify);
        Goods food = (Goods) db.query(Goods.class, "name=?", new String[] {"进口猫粮"});
        assertEquals("宠物用品", food.category_name);
        assertEquals(petsId, food.category);
        assertEquals("进口猫粮", onlyCredit().goods);
        // The goods rows minus the footer are 猫砂 and 进口猫粮, 2 in all, so the rename added no row.
        assertEquals(2, goods.getAdapter().getCount() - 1);
    }

    @Test
    public void selectGoodsTabsReturnTheChosenGoods() throws Exception {
        GoodsCategory food = (GoodsCategory) db.getGoodsCategories(1).get(0);
        // A goods stored in the first spend category gives the recent tab one row to pick.
        db.addGoods("咖啡", food._id, food.name, 5);
        AppRunner.launch();
        // no screen opens this picker; it is started here as a caller would
        Activity select = AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), SelectGoodsActivity.class));
        Activity recent = tabChild((TabActivity) select, 0);
        assertTrue(recent instanceof RecentGoodsActivity);
        ListView list = (ListView) recent.findViewById(R.id.goodsList);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // Picking finishes the tab's activity; the result is read from the host, with code 2 for
        // this tab.
        assertTrue(recent.isFinishing());
        assertEquals(2, shadowOf(select).getResultCode());
        assertEquals("咖啡", shadowOf(select).getResultIntent().getStringExtra("name"));
        assertEquals(food.name, shadowOf(select).getResultIntent().getStringExtra("category_name"));

        // A new host is started, as the first one's tab has already finished.
        select = AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), SelectGoodsActivity.class));
        Activity all = tabChild((TabActivity) select, 1);
        assertTrue(all instanceof SpendGoodsCategoryActivity);
        ListView categories = (ListView) all.findViewById(R.id.leftView).findViewById(R.id.list);
        categories.performItemClick(null, positionOf(categories, food.name), 0);
        ListView goods = (ListView) all.findViewById(R.id.rightView).findViewById(R.id.list);
        goods.performItemClick(null, positionOf(goods, "咖啡"), 0);
        assertTrue(all.isFinishing());
        // The all-goods tab returns RESULT_OK instead of 2, with the same extras.
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertEquals("咖啡", shadowOf(select).getResultIntent().getStringExtra("name"));
        assertEquals(food.name, shadowOf(select).getResultIntent().getStringExtra("category_name"));
    }

    /** A geocoder that finds one address for any place. */
    @Implements(android.location.Geocoder.class)
    public static class FixedGeocoder {
        @Implementation
        protected static boolean isPresent() {
            // Reporting a geocoder as present lets the app's geocoding run under Robolectric.
            return true;
        }

        @Implementation
        protected java.util.List<android.location.Address> getFromLocation(double lat, double lng, int max) {
            android.location.Address a = new android.location.Address(java.util.Locale.CHINA);
            a.setAddressLine(0, "南京东路100号");
            return java.util.Collections.singletonList(a);
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = FixedGeocoder.class)
    public void addressesLocatePickAndDelete() throws Exception {
        android.location.LocationManager lm = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(31.2397);
        here.setLongitude(121.4846);
        here.setTime(System.currentTimeMillis());
        // An enabled GPS provider with a last known location gives the app a position to geocode.
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, here);
        // These two stored addresses plus the located one make the three rows counted below.
        db.addAddress("人民路1号", 31250000L, 121450000L);
        db.addAddress("中山公园", 31220000L, 121420000L);

        // the spend screen locates by itself and fills the address
        Activity spend = AppRunner.clickPage(AppRunner.launch(), 0, 1);
        // Locating completes after the screen opens, so the test waits until the address field is
        // filled.
        AppRunner.waitFor("located", () -> !text(spend, R.id.editTextAddress).isEmpty());
        assertEquals("南京东路100号", text(spend, R.id.editTextAddress));

        // the address screen lists past addresses, including the located one
        click(spend, R.id.btnLocat);
        Activity address = AppRunner.openForResult(spend);
        ListView list = (ListView) address.findViewById(R.id.addressListView);
        assertEquals(3, list.getAdapter().getCount());
        // long press deletes
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        AppRunner.pickInDialog(0);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, db.query(org.soltador.accountrecorder.data.Address.class).size());
        assertFalse(db.has(org.soltador.accountrecorder.data.Address.class, "address=?", new String[] {"中山公园"}));
        // locate again
        TextView chosen = (TextView) address.findViewById(R.id.addressTextView);
        // Cleared first so the wait below can pass only on newly located text.
        chosen.setText("");
        click(address, R.id.btnLocat);
        AppRunner.waitFor("located again", () -> chosen.getText().length() > 0);
        assertEquals("南京东路100号", chosen.getText().toString());
        // pick a past one and return it
        list.performItemClick(null, 0, 0);
        // Row 0 is 人民路1号, which replaces the located text and is returned to the spend form.
        assertEquals("人民路1号", chosen.getText().toString());
        click(address, R.id.btnSure);
        AppRunner.deliverResult(address);
        assertEquals("人民路1号", text(spend, R.id.editTextAddress));
    }
}
