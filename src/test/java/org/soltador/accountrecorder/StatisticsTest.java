/*
 * Drives the statistics screens from the launcher, the way a user would, over bills the tests
 * write straight to the database. Each test resets the app and records bills through bill(), which
 * pins each bill to a fixed local day. It then opens the statistics overview through statistics()
 * and follows clicks into the month, goods, category, yearly chart, search and contacts screens.
 * Helpers read results back from views and chart data: slices() and map() turn pie entries and
 * expected pairs into label-to-value maps that can be compared, pickPopup() picks from the latest
 * popup, and awaitSearch() waits out the search's background work.
 */
package org.soltador.accountrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.PieDataSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.soltador.accountrecorder.data.BorrowReturn;
import org.soltador.accountrecorder.data.Credit;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.ui.BillsByContactsActivity;
import org.soltador.accountrecorder.ui.BillsByDateActivity;
import org.soltador.accountrecorder.ui.BillsDetailActivity;
import org.soltador.accountrecorder.ui.statistics.AdvanceSearchActivity;
import org.soltador.accountrecorder.ui.statistics.CategoryStatisticsActivity;
import org.soltador.accountrecorder.ui.statistics.GoodsStatisticsActivity;
import org.soltador.accountrecorder.ui.statistics.IncomeSpendBarChartActivity;
import org.soltador.accountrecorder.ui.statistics.MonthBillStatisticsActivity;
import org.soltador.accountrecorder.ui.statistics.StatisticsActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/** Statistics overview, month bills, category pies, the yearly bar chart and advance search. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    /**
     * Month and day are not zero-padded, matching the dates the search screen shows by default.
     * Parsing with this format also accepts padded input such as "03", which the yearly-chart test
     * relies on.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-M-d");
    /**
     * Database of the freshly reset application, fetched again in setUp after each reset. Tests
     * use it to delete a bill while a screen is open and to add a loan record.
     */
    private DB db;

    @Before
    public void setUp() throws Exception {
        AppRunner.resetApp();
        db = DB.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Records a bill dated date (yyyy-M-d, as the app writes it), one minute after midnight. */
    private Credit bill(int type, double price, String goods, String category, String date, String address, String memo)
            throws Exception {
        // The bill's time is midnight of the parsed local day plus 60000 ms, so it falls inside
        // that day rather than on its first instant.
        Credit c = AppRunner.newBill(type, price, goods, category, DAY.parse(date).getTime() + 60000);
        // Address and memo are set before the insert so the stored row carries them; the advance
        // search filters on both.
        c.address = address;
        c.memo = memo;
        return AppRunner.addBill(c);
    }

    private Credit bill(int type, double price, String goods, String category, String date) throws Exception {
        // The short form stores empty address and memo rather than null.
        return bill(type, price, goods, category, date, "", "");
    }

    /** From the launcher to the main screen, then its first page's "数据统计". */
    private static Activity statistics() {
        // Fails here, before any test reads views, if the tapped item opens anything other than
        // StatisticsActivity.
        Activity screen = AppRunner.clickPage(AppRunner.launch(), 0, 3);
        assertTrue(screen instanceof StatisticsActivity);
        return screen;
    }

    private static Activity click(Activity screen, int id) {
        // Clicks the view and returns what AppRunner.follow yields for the screen the click
        // opened. Callers that stay on the same screen ignore the result.
        screen.findViewById(id).performClick();
        return AppRunner.follow();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Picks item position of the app's popup menu shown last. */
    private static void pickPopup(int position) {
        // The latest popup window the shadow application recorded; the list with the android list
        // id inside its content holds the menu items.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.list);
        // A null view is enough for the item click listener the screen set; idle() then runs the
        // work the pick posted.
        list.performItemClick(null, position, 0);
        AppRunner.idle();
    }

    private static Map<String, Float> slices(PieChart chart) {
        // TreeMap keeps the labels sorted, so assertion messages list slices the same way on each
        // run. A repeated label would keep only its last value.
        Map<String, Float> map = new TreeMap<>();
        PieDataSet set = chart.getData().getDataSet();
        for (int i = 0; i < set.getEntryCount(); i++) {
            map.put(set.getEntryForIndex(i).getLabel(), set.getEntryForIndex(i).getValue());
        }
        return map;
    }

    private static Map<String, Float> map(Object... pairs) {
        Map<String, Float> map = new TreeMap<>();
        // Pairs alternate a label and a number: map("食品", 30, "交通", 10) gives {交通=10.0, 食品=30.0}.
        // Number.floatValue lets int literals compare equal to the chart's float values.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], ((Number) pairs[i + 1]).floatValue());
        }
        return map;
    }

    private static boolean visible(Activity screen, int id) {
        // INVISIBLE and GONE both count as not visible.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void overviewTotalsAndWeekAndMonthBills() throws Exception {
        // Today in the bill date format; four of the bills fall on it and one lies in an earlier
        // month.
        String today = DAY.format(new Date());
        bill(0, 30, "", "工资", today);
        bill(1, 100, "午餐", "食品", today);
        bill(3, 50, "", "借入", today);
        bill(4, 20, "", "借出", today);
        bill(1, 7, "书", "文化", "2025-1-15");

        Activity s = statistics();
        // borrowing counts as income and lending as spending in the day/week/month blocks
        for (int[] ids : new int[][] {{R.id.dayTotalTextView, R.id.dayTotalLeftTextView, R.id.dayTotalRightTextView},
                {R.id.weekTotalTextView, R.id.weekTotalLeftTextView, R.id.weekTotalRightTextView},
                {R.id.monthTotalTextView, R.id.monthTotalLeftTextView, R.id.monthTotalRightTextView}}) {
            // Worked from today's bills: income 30 plus borrowed 50 gives +80, spending 100 plus
            // lent 20 gives -120, and the surplus is 80 - 120 = -40. All three blocks show the
            // same, since the earlier bill lies outside them.
            assertEquals("盈余:-40.00", text(s, ids[0]));
            assertEquals("+80.00", text(s, ids[1]));
            assertEquals("-120.00", text(s, ids[2]));
        }
        // The all-time totals leave loans out. Income is only the 30 wage, spending is 100 + 7 =
        // 107, and the loans appear separately on the next two lines.
        assertEquals("+30.00", text(s, R.id.totalLeftTextView));
        assertEquals("-107.00", text(s, R.id.totalRightTextView));
        assertEquals("借入:+50.00", text(s, R.id.totalBorrowTextView));
        assertEquals("借出:-20.00", text(s, R.id.totalReturnTextView));
        TextView net = (TextView) s.findViewById(R.id.totalIncomeSpendTextView);
        // The net is all-time income minus spending, 30 - 107 = -77, and being negative it is
        // drawn in the red colour.
        assertEquals("-77.00", net.getText().toString());
        assertEquals(s.getResources().getColor(R.color.red), net.getCurrentTextColor());

        // the week is seven days: from its first day to six days later
        Calendar c = Calendar.getInstance();
        // Steps back to the week's first day. For example, with DAY_OF_WEEK 4 and a start of 2 it
        // goes back (4 - 2 + 7) % 7 = 2 days. The + 7 keeps the remainder non-negative when
        // today's number is below the start, because Java's % keeps the sign of the dividend.
        c.add(Calendar.DAY_OF_YEAR, -((c.get(Calendar.DAY_OF_WEEK) - Utility.WEEK_START_DATE + 7) % 7));
        SimpleDateFormat label = new SimpleDateFormat("MM月dd日");
        String first = label.format(c.getTime());
        c.add(Calendar.DAY_OF_YEAR, 6);
        assertEquals(first + "~" + label.format(c.getTime()), text(s, R.id.txtViewCurrentWeek));

        // Both layouts open BillsByDateActivity on today's single day group, which holds the four
        // bills including both loans; only the title tells which layout was tapped.
        for (int id : new int[] {R.id.weekLayout, R.id.monthLayout}) {
            Activity bills = click(s, id);
            assertTrue(bills instanceof BillsByDateActivity);
            ExpandableListAdapter adapter = ((ExpandableListView) bills.findViewById(R.id.billsListView))
                    .getExpandableListAdapter();
            assertEquals(1, adapter.getGroupCount());
            assertEquals(4, adapter.getChildrenCount(0));
            assertEquals(id == R.id.weekLayout ? "本周账目" : "本月账目", text(bills, R.id.textViewTitle));
        }
    }

    @Test
    public void monthBillsPieArrowsTypeMenuListAndShare() throws Exception {
        // Spending falls in two months, plus income in the earlier one; the screen opens on the
        // later month.
        bill(1, 30, "米", "食品", "2025-11-3");
        bill(1, 10, "车票", "交通", "2025-11-20");
        bill(0, 500, "", "工资", "2025-11-10");
        bill(1, 50, "面", "食品", "2025-12-5");

        Activity m = click(statistics(), R.id.billsEveryMonth);
        assertTrue(m instanceof MonthBillStatisticsActivity);
        ViewGroup pie = (ViewGroup) m.findViewById(R.id.pieContent);
        assertEquals("2025年12月", text(m, R.id.dateTitle));
        // By default only spending is pictured, so the later month has one slice of 50.
        assertEquals(map("食品", 50), slices((PieChart) pie.getChildAt(0)));
        assertTrue(visible(m, R.id.preBtn));
        assertTrue(!visible(m, R.id.nextBtn));

        // Stepping back to the earlier month shows both spending categories, 30 and 10, while the
        // 500 income stays out of the pie.
        click(m, R.id.preBtn);
        assertEquals("2025年11月", text(m, R.id.dateTitle));
        assertEquals(map("食品", 30, "交通", 10), slices((PieChart) pie.getChildAt(0)));
        assertTrue(((PieChart) pie.getChildAt(0)).isUsePercentValuesEnabled());
        // two months: the way forward shows again
        assertTrue(visible(m, R.id.nextBtn));
        assertTrue(!visible(m, R.id.preBtn));

        // The type menu's second item switches the pie to income, which leaves only the wage
        // slice.
        click(m, R.id.menu);
        pickPopup(1);
        assertEquals("收入", text(m, R.id.text));
        assertEquals(map("工资", 500), slices((PieChart) pie.getChildAt(0)));

        // The list shows the month's sums per category, income and spending together;
        // idleFor(1000) gives it time to fill before its rows are read.
        click(m, R.id.showList);
        AppRunner.idleFor(1000);
        ListView list = (ListView) m.findViewById(R.id.billsListView);
        Map<String, String> rows = new HashMap<>();
        // Each row is built fresh from the adapter and keyed by its left text. A HashMap would
        // merge rows with the same label, so a size of 3 also shows that no label repeats.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.put(((TextView) row.findViewById(R.id.childItemTextViewLeft)).getText().toString(),
                    ((TextView) row.findViewById(R.id.childItemTextViewRight)).getText().toString());
        }
        assertEquals(3, rows.size());
        assertEquals("+500.00", rows.get("工资"));
        assertEquals("-30.00", rows.get("食品"));
        assertEquals("-10.00", rows.get("交通"));

        // Share starts a chooser whose wrapped intent is ACTION_SEND with an EXTRA_STREAM
        // attached.
        m.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(m).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void goodsPiePerMonthWithArrowsAndEmptyMonth() throws Exception {
        // The two apple bills sum to 20 under one slice. The wage is income and is left out of
        // this spending pie.
        bill(1, 12, "苹果", "食品", "2025-11-3");
        bill(1, 8, "苹果", "食品", "2025-11-4");
        bill(1, 5, "牛奶", "食品", "2025-11-4");
        bill(0, 900, "", "工资", "2025-11-4");
        // Kept so its id can be deleted after the screen has opened.
        Credit december = bill(1, 40, "衬衫", "服饰", "2025-12-1");

        Activity g = click(statistics(), R.id.goodsPricesTextView);
        assertTrue(g instanceof GoodsStatisticsActivity);
        ViewGroup content = (ViewGroup) g.findViewById(R.id.content);
        // oldest month first (the current month has no bills)
        assertEquals("2025年11月", text(g, R.id.dateTitle));
        PieChart chart = (PieChart) content.getChildAt(0);
        // Each slice label joins the goods name and its sum with two decimals: 12 + 8 gives "苹果
        // 20.00", with a value of 20.
        assertEquals(map("苹果 20.00", 20, "牛奶 5.00", 5), slices(chart));
        // the values go through a PercentFormatter
        assertTrue(chart.isUsePercentValuesEnabled());
        assertTrue(!visible(g, R.id.preBtn));
        assertTrue(visible(g, R.id.nextBtn));

        // December's bill is deleted meanwhile: its month is empty
        db.removeCredit(december._id);
        click(g, R.id.nextBtn);
        assertEquals("2025年12月", text(g, R.id.dateTitle));
        assertTrue(visible(g, R.id.nodataLayout));
        assertTrue(!visible(g, R.id.content));
        // two months: the way back shows
        assertTrue(visible(g, R.id.preBtn));

        // Going back redraws the earlier month. The first child of content is read again rather
        // than reusing chart, and the sums come out the same.
        click(g, R.id.preBtn);
        assertEquals("2025年11月", text(g, R.id.dateTitle));
        assertTrue(visible(g, R.id.content));
        assertTrue(!visible(g, R.id.nodataLayout));
        assertEquals(map("苹果 20.00", 20, "牛奶 5.00", 5), slices((PieChart) content.getChildAt(0)));
    }

    @Test
    public void categoryShareOfAllSpending() throws Exception {
        // 食品 spending spans two years and both spending types, 1 and 2: 30 + 20 = 50. The wage is
        // income and gets no slice.
        bill(1, 30, "米", "食品", "2025-11-3");
        bill(2, 20, "聚餐", "食品", "2025-12-3");
        bill(1, 10, "车票", "交通", "2026-1-20");
        bill(0, 500, "", "工资", "2025-11-10");

        Activity c = click(statistics(), R.id.categoryPercentTextView);
        assertTrue(c instanceof CategoryStatisticsActivity);
        PieChart chart = (PieChart) c.findViewById(R.id.chart);
        assertEquals(map("食品", 50, "交通", 10), slices(chart));
        assertTrue(chart.isUsePercentValuesEnabled());
    }

    @Test
    public void incomeAndSpendingPerMonthOfAYear() throws Exception {
        // The current year, so the chart opens on it; the zero-padded months still parse with the
        // non-padded DAY format.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        bill(0, 100, "", "工资", year + "-03-05");
        bill(1, 40, "米", "食品", year + "-03-06");
        bill(2, 25, "聚餐", "食品", year + "-11-02");
        bill(1, 60, "面", "食品", (year - 1) + "-12-01");

        Activity b = click(statistics(), R.id.incomeSpendTextView);
        assertTrue(b instanceof IncomeSpendBarChartActivity);
        BarChart chart = (BarChart) b.findViewById(R.id.chart);
        assertEquals(year + "年", text(b, R.id.yearTitle));
        BarDataSet income = chart.getData().getDataSetByIndex(0);
        BarDataSet spend = chart.getData().getDataSetByIndex(1);
        // The dataset labels carry the year's sums: income 100 and spending 40 + 25 = 65, with the
        // previous year's 60 left out.
        assertEquals("收入100.00", income.getLabel());
        assertEquals("支出65.00", spend.getLabel());
        // The chart has one entry per month at index month - 1: March is index 2, November 10 and
        // December 11.
        assertEquals(12, income.getEntryCount());
        assertEquals(100f, income.getEntryForIndex(2).getY(), 0.001);
        assertEquals(40f, spend.getEntryForIndex(2).getY(), 0.001);
        assertEquals(25f, spend.getEntryForIndex(10).getY(), 0.001);
        assertEquals(0f, spend.getEntryForIndex(11).getY(), 0.001);

        // The previous year holds only the December 60. It is the earliest year with bills, so the
        // back arrow hides and the forward arrow shows.
        click(b, R.id.preBtn);
        assertEquals((year - 1) + "年", text(b, R.id.yearTitle));
        // The spending dataset is read again after the year change rather than reusing the old
        // reference.
        spend = chart.getData().getDataSetByIndex(1);
        assertEquals(60f, spend.getEntryForIndex(11).getY(), 0.001);
        assertEquals(0f, spend.getEntryForIndex(2).getY(), 0.001);
        assertTrue(visible(b, R.id.nextBtn));
        assertTrue(!visible(b, R.id.preBtn));
    }

    /** Waits for the search thread's results and the summary line. */
    private static void awaitSearch(Activity a) {
        // Advances the main looper 200 ms before polling, then waits until the loading view is no
        // longer VISIBLE, which is how the screen shows that the search ended.
        AppRunner.idleFor(200);
        AppRunner.waitFor("search done", () -> a.findViewById(R.id.loading).getVisibility() != View.VISIBLE);
    }

    private static String totals(Activity a) {
        // Joins the total, income and spending texts, e.g. "总合计:311.00 +500.00 -189.00".
        return text(a, R.id.total) + " " + text(a, R.id.totalAdd) + " " + text(a, R.id.totalSub);
    }

    @Test
    public void advanceSearchFiltersGroupsTotalsAndDetail() throws Exception {
        // Five bills over three months and two years: three share an address containing 北京, and
        // one has the memo 周末.
        bill(1, 30, "米", "食品", "2025-11-3", "北京路", "周末");
        bill(1, 10, "车票", "交通", "2025-11-20", "火车站", "");
        bill(0, 500, "", "工资", "2025-12-5", "", "年终");
        bill(1, 50, "面", "食品", "2025-12-6", "北京路", "");
        bill(1, 99, "书", "文化", "2024-6-1", "北京路", "");

        Activity a = click(statistics(), R.id.advanceSearchTextView);
        assertTrue(a instanceof AdvanceSearchActivity);
        // The range opens on the earliest and the latest bill day, shown without padding.
        assertEquals("2024-6-1", text(a, R.id.startDate));
        assertEquals("2025-12-6", text(a, R.id.endDate));
        awaitSearch(a);
        // Over all bills, income is 500 and spending is 30 + 10 + 50 + 99 = 189, so the net is 500
        // - 189 = 311.
        assertEquals("总合计:311.00 +500.00 -189.00", totals(a));

        // The more button reveals the address and memo fields; typing into them reruns the search
        // with no further click.
        a.findViewById(R.id.more).performClick();
        ((EditText) a.findViewById(R.id.addressEdit)).setText("北京");
        awaitSearch(a);
        // The address matches by substring, so the three 北京路 bills count: 30 + 50 + 99 = 179, all
        // of it spending.
        assertEquals("总合计:-179.00 +0.00 -179.00", totals(a));
        ((EditText) a.findViewById(R.id.memoEdit)).setText("周末");
        awaitSearch(a);
        // Both filters together leave only the 30 bill.
        assertEquals("总合计:-30.00 +0.00 -30.00", totals(a));
        ListView simple = (ListView) a.findViewById(R.id.simpleList);
        assertEquals(1, simple.getAdapter().getCount());
        // Tapping the single row opens the detail screen, with the bill's goods in the extras.
        simple.performItemClick(null, 0, 0);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(BillsDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("米", detail.getStringExtra("goods"));
        ((EditText) a.findViewById(R.id.addressEdit)).setText("");
        ((EditText) a.findViewById(R.id.memoEdit)).setText("");
        awaitSearch(a);

        // grouped: the totals cover every group, drawn or not
        int[] groupings = {R.id.groupDate, R.id.groupMonth, R.id.groupGoods, R.id.groupCategory, R.id.groupAccount};
        // Expected groups per grouping: five bill days, three months, five distinct goods (the
        // wage's empty goods among them), four categories, and one account holding all five bills.
        int[] groupCounts = {5, 3, 5, 4, 1};
        for (int i = 0; i < groupings.length; i++) {
            ((RadioButton) a.findViewById(groupings[i])).setChecked(true);
            awaitSearch(a);
            ExpandableListView list = (ExpandableListView) a.findViewById(R.id.expandList);
            assertTrue(list.getVisibility() == View.VISIBLE);
            assertEquals(groupCounts[i], list.getExpandableListAdapter().getGroupCount());
            assertEquals("总合计:311.00 +500.00 -189.00", totals(a));
        }
        ExpandableListView byAccount = (ExpandableListView) a.findViewById(R.id.expandList);
        // The sole account group is labelled with the app's cash string.
        assertEquals(a.getString(R.string.cash), byAccount.getExpandableListAdapter().getGroup(0));
    }

    @Test
    public void advanceSearchPresetsAndExport() throws Exception {
        // Two bills lie in past months and one is dated today; the presets below take in only
        // today's.
        bill(1, 30, "米", "食品", "2025-11-3");
        bill(0, 500, "", "工资", "2025-12-5");
        String today = DAY.format(new Date());
        bill(1, 12, "午餐", "食品", today);

        Activity a = click(statistics(), R.id.advanceSearchTextView);
        awaitSearch(a);
        a.findViewById(R.id.easySet).performClick();
        // The first preset gives a seven-day range, six days from start to end, that contains
        // today. Math.round absorbs an hour gained or lost at a daylight-saving change.
        pickPopup(0);
        awaitSearch(a);
        Date start = DAY.parse(text(a, R.id.startDate));
        Date end = DAY.parse(text(a, R.id.endDate));
        assertEquals(6, Math.round((end.getTime() - start.getTime()) / 86400000.0));
        assertTrue(!start.after(new Date()) && !DAY.parse(today).after(end));
        // Only today's 12 spending lies in that range.
        assertEquals("总合计:-12.00 +0.00 -12.00", totals(a));

        a.findViewById(R.id.easySet).performClick();
        // The second preset picks the current month, shown zero-padded from its first day to its
        // last.
        pickPopup(1);
        awaitSearch(a);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        SimpleDateFormat shown = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals(shown.format(c.getTime()), text(a, R.id.startDate));
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        assertEquals(shown.format(c.getTime()), text(a, R.id.endDate));

        // Export shows for the set range. Its first popup item plus the confirmation writes a CSV
        // named after the shown start and end.
        View export = a.findViewById(R.id.export);
        assertTrue(export.getVisibility() == View.VISIBLE);
        export.performClick();
        pickPopup(0);
        AppRunner.confirmDialog();
        File csv = new File("/sdcard/AccountRecorder/exports/" + text(a, R.id.startDate) + "~" + text(a, R.id.endDate) + "账单.csv");
        try {
            assertTrue(csv.exists());
            String written = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
            // The file holds today's bill and not the wage, which lies outside the current month.
            assertTrue(written, written.contains("午餐") && !written.contains("工资"));
            assertEquals("文件己导出到" + csv.getPath(), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        } finally {
            // The file is deleted whatever the assertions do, so a later run cannot pass on an old
            // file.
            csv.delete();
        }
    }

    @Test
    public void billsByContactsListsGroupAndLoanBills() throws Exception {
        // A group bill of 60 with one member, and below it a loan of 200 tied to a contact through
        // a BorrowReturn record.
        Credit group = bill(2, 60, "聚餐", "食品", "2025-11-3");
        AppRunner.addGroupMember(group, "张三", "13800000000", 20);
        Credit loan = bill(3, 200, "", "借入", "2025-11-5");
        BorrowReturn borrow = new BorrowReturn();
        borrow.contact = "李四";
        borrow.price = 200;
        borrow.type = 3;
        // The record takes the loan bill's timestamp; the test expects the 200 bill to be listed
        // under this record's contact.
        borrow.timestamp = loan.timestamp;
        db.addBorrowReturn(borrow);

        Activity b = click(statistics(), R.id.lookupTextView);
        assertTrue(b instanceof BillsByContactsActivity);
        ExpandableListAdapter adapter = ((ExpandableListView) b.findViewById(R.id.billsListView))
                .getExpandableListAdapter();
        Map<String, Double> byContact = new TreeMap<>();
        // Each contact group has exactly one child bill. The group bill is listed at its full 60,
        // not at the member's 20 share.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            assertEquals(1, adapter.getChildrenCount(i));
            byContact.put(((org.soltador.accountrecorder.ui.MyExpandableListAdapter.Entry) adapter.getGroup(i)).display, ((Credit) adapter.getChild(i, 0)).price);
        }
        assertEquals("{张三=60.0, 李四=200.0}", byContact.toString());
    }
}
