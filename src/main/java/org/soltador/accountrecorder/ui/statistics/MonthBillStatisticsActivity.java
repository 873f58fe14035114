/*
 * Shows one month's bookkeeping at a time, as a pie chart of category totals for income or
 * spending or as a per-category list, depending on the launching intent. entrys holds the months
 * and mCurrent indexes the one shown: pie mode opens on the last entry, list mode on the first.
 * The arrow buttons move mCurrent and call initByMonth, which queries the database and rebuilds
 * the chart, and a popup menu flips mType and reloads the same month. A side panel slides out with
 * the month's category list and is slid back before navigation, type changes or chart touches.
 */
package org.soltador.accountrecorder.ui.statistics;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.data.Credit;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.provider.StatisticsItem;
import org.soltador.accountrecorder.ui.BaseActivity;
import org.soltador.accountrecorder.ui.MyExpandableListAdapter;
import org.soltador.accountrecorder.widget.PopupMenu;

/**
 * Handles clicks for the share, arrow, type-menu and show-list views itself, and onClick
 * dispatches them by view id.
 */
public class MonthBillStatisticsActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Month entries with display text and min/max timestamps; every lookup indexes it with
     * mCurrent, so mCurrent must stay within 0..size-1 whenever the list is non-empty.
     */
    ArrayList<MyExpandableListAdapter.Entry> entrys;
    /**
     * Created on the first type-menu click and reused on later clicks.
     */
    PopupMenu mPopupMenu;
    /**
     * Credits grouped by key, read only by the adapter's calculateTotal.
     */
    HashMap<String, ArrayList<Credit>> mCreditHashMap = new HashMap<String, ArrayList<Credit>>();
    /**
     * Rows of the category list; the adapter reads this field on every call, so reassigning it
     * changes what any existing adapter shows.
     */
    ArrayList<StatisticsItem> mStatisticsItems = new ArrayList<StatisticsItem>();
    HashMap<String, HashMap<String, Double>> mCategoryMap = new HashMap<String, HashMap<String, Double>>();
    /**
     * 当前显示的是第几个月
     */
    int mCurrent = 0;

    TextView mTypeTextView;
    View mButtonType;
    TextView mTitleTextView;
    TextView mTitleRangeTextView;
    ImageView mNext;
    ImageView mPre;
    Button mBtnList;
    Button mBtnPie;
    RelativeLayout mPieContent;
    LinearLayout mListContent;
    View mPieParent;
    FrameLayout mContentLayout;     // 整个布局

    /**
     * Values of the showType intent extra; anything other than SHOW_TYPE_PIE falls through to list
     * mode.
     */
    public static final int SHOW_TYPE_LIST = 0;
    public static final int SHOW_TYPE_PIE = 1;

    /**
     * 类型：支出、收入
     */
    int mType = 1;

    /**
     * 显示方式,列表或者饼状图
     */
    int showType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
        setContentView(R.layout.month_bill_statistics_layout);
        setTitle("逐月统计");
        setSubTitle("点击边缘的小箭头可以向前或向后");
        mContentLayout = (FrameLayout) findViewById(R.id.content);
        mListContent = (LinearLayout) findViewById(R.id.listContent);
        mPieContent = (RelativeLayout) findViewById(R.id.pieContent);
        mPieParent = findViewById(R.id.pieParent);
        TextView tv = (TextView) findViewById(R.id.showList);
        tv.setOnClickListener(this);

        mButtonType = findViewById(R.id.menu);
        mButtonType.setOnClickListener(this);
        mTypeTextView = (TextView) findViewById(R.id.text);
        View share = findViewById(R.id.btnShare);
        share.setOnClickListener(this);

        // The list may be empty, so initForList, initForPieChart and onShowList each check its
        // size before indexing.
        entrys = Utility.buildMonthEntrys(this, -1);
        mCurrent = 0;
        // Defaults to the pie view when the extra is absent.
        showType = getIntent().getIntExtra("showType", SHOW_TYPE_PIE);

        if(showType == SHOW_TYPE_PIE){
            mButtonType.setVisibility(View.VISIBLE);
            mListContent.setVisibility(View.GONE);
            mPieParent.setVisibility(View.VISIBLE);

            // 1 means spending and 0 income; any other value leaves the label unchanged but is
            // still passed to the category query.
            mType = getIntent().getIntExtra("type", 1);
            if (mType == 1) {
                mTypeTextView.setText("支出");
            } else if (mType == 0) {
                mTypeTextView.setText("收入");
            }
            // Pie mode moves mCurrent to the last month inside initForPieChart.
            initForPieChart();
        } else {
            mButtonType.setVisibility(View.INVISIBLE);
            mListContent.setVisibility(View.VISIBLE);
            mPieParent.setVisibility(View.GONE);
            // List mode keeps mCurrent at 0, so the first month entry is listed.
            initForList();
        }
    }

    /**
     * Toggles the slide-out category panel: when the list is hidden and months exist it loads the
     * current month's category totals and slides open, otherwise it slides closed. The list's
     * visibility changes only when the animation ends.
     */
    private void onShowList(final View button) {
        final View panel = findViewById(R.id.listPanel);
        final ListView lv = (ListView) findViewById(R.id.billsListView);
        if(lv.getVisibility() == View.GONE && entrys.size() > 0){
            DB db = DB.getInstance(MonthBillStatisticsActivity.this);
            if (mStatisticsItems == null) {
                mStatisticsItems = new ArrayList<StatisticsItem>();
            } else {
                mStatisticsItems.clear();
            }

            MyExpandableListAdapter.Entry monthEntry = entrys.get(mCurrent);
            // The query result replaces mStatisticsItems, and the adapter is created after this so
            // getCount and getItem read the new month's rows.
            mStatisticsItems = db.getMonthStaticsByCategory(monthEntry.minTimeStamp, monthEntry.maxTimeStamp);
            mAdapter = new MyExpandListAdapter2();
            lv.setAdapter(mAdapter);


            // Moves the panel left by 560 less the toggle button's width over 200 ms at constant
            // speed; a 60 px button, for example, gives a shift of -500.
            Animation a = new TranslateAnimation(0, -1 * 560 + button.getWidth(), 0, 0);
            a.setDuration(200);
            a.setInterpolator(new LinearInterpolator());
            panel.startAnimation(a);
            // On end, clearAnimation drops the transform so the panel returns to its laid-out
            // position, and only the list's visibility change remains.
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    panel.clearAnimation();
                    lv.setVisibility(View.VISIBLE);
                    mPieParent.invalidate();

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

        } else {
            // The closing slide moves the panel right by its own width less the button width; a
            // 560 px panel and a 60 px button give 500.
            Animation a = new TranslateAnimation(0, panel.getWidth() - button.getWidth(), 0, 0);
            a.setDuration(200);
            a.setInterpolator(new AccelerateInterpolator());

            panel.startAnimation(a);
            // fillAfter holds the panel at its end position until onAnimationEnd clears it and
            // hides the list.
            a.setFillAfter(true);
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    panel.clearAnimation();
                    lv.setVisibility(View.GONE);
                    mPieParent.invalidate();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    MyExpandListAdapter2 mAdapter;
    /**
     * Fills the list view for the month at mCurrent, or leaves it empty when there are no months.
     */
    private void initForList() {
        DB db = DB.getInstance(MonthBillStatisticsActivity.this);
        if (mStatisticsItems == null) {
            mStatisticsItems = new ArrayList<StatisticsItem>();
        } else {
            mStatisticsItems.clear();
        }

        // no months recorded yet: show an empty list
        if (entrys.size() > 0) {
            MyExpandableListAdapter.Entry monthEntry = entrys.get(mCurrent);
            mStatisticsItems = db.getMonthStaticsByCategory(monthEntry.minTimeStamp, monthEntry.maxTimeStamp);
        }
        mAdapter = new MyExpandListAdapter2();
        ListView lv = (ListView) findViewById(R.id.billsListView);
        lv.setAdapter(mAdapter);
    }

    /**
     * Flat adapter over the outer mStatisticsItems, one row per category with its amount signed
     * and coloured by type.
     */
    class MyExpandListAdapter2 extends BaseAdapter {

        /**
         * Income and spending sums from the last calculateTotal call; mSub holds spending as a
         * negative number.
         */
        double mAdd = 0;
        double mSub = 0;

        @Override
        public int getCount() {
            return mStatisticsItems.size();
        }

        @Override
        public StatisticsItem getItem(int position) {
            return mStatisticsItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated only when no recycled view is offered; both branches bind
            // the same fields, because a recycled row still shows another position's data.
            if (convertView == null) {
                View v = getLayoutInflater().inflate(R.layout.month_category_list_item, null);
                ImageView image = (ImageView) v.findViewById(R.id.image);
                if (image != null) {
                    // Hidden in both branches, so a recycled row never shows the image either.
                    image.setVisibility(View.INVISIBLE);
                }
                StatisticsItem c = getItem(position);
                TextView tvLeft = (TextView) v.findViewById(R.id.childItemTextViewLeft);
                TextView tvRight = (TextView) v.findViewById(R.id.childItemTextViewRight);
                tvLeft.setText(c.category);
                tvRight.setText(String.format("%+.2f", c.price));

                // Types 0 and 3 show as income in green with a plus, every other type as spending
                // in red with a minus prefixed to the stored price; price 12.5 with type 1 shows
                // -12.50, replacing the text set just above.
                if (c.type == 0 || c.type == 3) {
                    // 收入
                    tvRight.setTextColor(getResources().getColor(R.color.green));
                    tvRight.setText(String.format("+%.2f", c.price));
                } else {
                    // 支出
                    tvRight.setTextColor(getResources().getColor(R.color.red));
                    tvRight.setText(String.format("-%.2f", c.price));
                }
                convertView = v;
            } else {
                StatisticsItem c = getItem(position);
                ImageView image = (ImageView) convertView.findViewById(R.id.image);
                if (image != null) {
                    image.setVisibility(View.INVISIBLE);
                }
                TextView tvLeft = (TextView) convertView.findViewById(R.id.childItemTextViewLeft);
                TextView tvRight = (TextView) convertView.findViewById(R.id.childItemTextViewRight);
                tvLeft.setText(c.category);
                if (c.type == 0 || c.type == 3) {
                    // 收入
                    tvRight.setTextColor(getResources().getColor(R.color.green));
                    tvRight.setText(String.format("+%.2f", c.price));
                } else {
                    // 支出
                    tvRight.setTextColor(getResources().getColor(R.color.red));
                    tvRight.setText(String.format("-%.2f", c.price));
                }
            }
            return convertView;
        }

        /**
         * Sums the credit list stored under key: type 0 adds to the total and to mAdd, any other
         * type subtracts and accumulates into mSub. Credits of 10 (type 0) and 4 (type 1) return
         * 6, with mAdd 10 and mSub -4. The key must map to a list, since the loop iterates it
         * without a null check.
         */
        private double calculateTotal(String key) {
            ArrayList<Credit> list = mCreditHashMap.get(key);
            double total = 0;
            double add = 0;
            double sub = 0;
            for (Credit c : list) {
                if (c.type == 0) {
                    total += c.price;
                    add += c.price;
                } else {
                    total -= c.price;
                    sub -= c.price;
                }
            }
            // Written only after the loop, so the adapter fields always reflect one complete pass.
            mAdd = add;
            mSub = sub;

            return total;
        }
    }

    /**
     * Looks up the chart-mode views, wires the arrow buttons and shows the last month, or a
     * centred empty message when there are none.
     */
    private void initForPieChart() {
        mTitleTextView = (TextView) findViewById(R.id.dateTitle);
        mTitleRangeTextView = (TextView) findViewById(R.id.dateRange);
        mPieContent = (RelativeLayout) findViewById(R.id.pieContent);
        mPre = (ImageView) findViewById(R.id.preBtn);
        mNext = (ImageView) findViewById(R.id.nextBtn);

        // Clears whatever chart or message a previous call left in the container.
        mPieContent.removeAllViews();

        mPre.setVisibility(View.VISIBLE);
        mNext.setVisibility(View.VISIBLE);
        mPre.setOnClickListener(this);
        mNext.setOnClickListener(this);
        View panel = findViewById(R.id.listPanel);

        if (entrys.size() > 0) {
            // Starts on the last entry, so at first the next arrow is hidden and the previous
            // arrow shows only when there are at least two months.
            mCurrent = entrys.size() - 1;
            MyExpandableListAdapter.Entry monthEntry = entrys.get(entrys.size() - 1);
            initByMonth(monthEntry);
            mTitleTextView.setText(monthEntry.display);
        } else {
            // With no months the slide-out list panel is hidden, since there is nothing to list.
            panel.setVisibility(View.GONE);

            TextView tv = new TextView(this);
            tv.setTextSize(16);
            tv.setText("您这个月没有记账哦!");
            tv.setGravity(Gravity.CENTER);
            tv.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            mPieContent.removeAllViews();
            mPieContent.addView(tv, params);
            mPieContent.requestLayout();
        }

        // Arrow visibility follows mCurrent: with no months mCurrent is 0 and size-1 is -1, and
        // with one month both bounds are 0, so in either case both arrows are hidden.
        if (mCurrent <= 0) {
            mPre.setVisibility(View.INVISIBLE);
        }

        if (mCurrent >= entrys.size() - 1) {
            mNext.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Turns category-to-amount pairs into a styled donut PieChart whose labels show each slice's
     * share; slice order follows the HashMap's iteration order, which is unspecified.
     */
    private PieChart createGraphicalView(HashMap<String, Double> hashMap) {
        String[] categoryNames = new String[hashMap.size()];
        double[] values = new double[hashMap.size()];
        int i = 0;
        // Keys and values are copied into parallel arrays at matching indexes so each PieEntry
        // pairs an amount with its category name.
        for (Map.Entry<String, Double> entry : hashMap.entrySet()) {
            String title = entry.getKey();
            double percent = entry.getValue();
            values[i] = percent;
            categoryNames[i] = title;
            i++;
        }
        ArrayList<PieEntry> entries = new ArrayList<PieEntry>();
        for (i = 0; i < categoryNames.length; i++) {
            entries.add(new PieEntry((float) values[i], categoryNames[i]));
        }
        PieDataSet dataSet = new PieDataSet(entries, "分类类别");

        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);
        int colors[] = Utility.getColors(this);
        int[] c = new int[hashMap.size()];
        for (i = 0; i < c.length; i++) {
            c[i] = colors[i % colors.length];
        }

        // The full palette from Utility.getColors is applied, and the library reuses it by slice
        // index modulo its length.
        dataSet.setColors(colors);
        // Value labels are drawn outside the slices, joined to them by a two-part leader line.
        dataSet.setValueLinePart1OffsetPercentage(80.f);
        dataSet.setValueLinePart1Length(0.2f);
        dataSet.setValueLinePart2Length(.4f);
        dataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);

        PieData data = new PieData(dataSet);
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(15f);
        data.setValueTextColor(Color.BLACK);


        PieChart chart = new PieChart(this);

        // Percent values together with PercentFormatter make each label read as a share of the
        // total; amounts 30 and 70 show as 30.0 % and 70.0 %.
        chart.setUsePercentValues(true);
        chart.getDescription().setEnabled(false);
        chart.setExtraOffsets(5, 10, 5, 5);

        chart.setDragDecelerationFrictionCoef(0.95f);

        // This second call replaces the offsets set above, so only the 20 on the left and right
        // apply.
        chart.setExtraOffsets(20.f, 0.f, 20.f, 0.f);
        chart.setDrawHoleEnabled(true);
        chart.setHoleColor(Color.WHITE);

        chart.setTransparentCircleColor(Color.WHITE);
        chart.setTransparentCircleAlpha(110);

        // Hole and translucent ring radii are percentages of the chart radius, which leaves a 3%
        // ring between them.
        chart.setHoleRadius(58f);
        chart.setTransparentCircleRadius(61f);

        chart.setDrawCenterText(true);

        chart.setCenterTextColor(Color.BLACK);
        chart.setRotationAngle(0);
        // enable rotation of the chart by touch
        chart.setRotationEnabled(true);
        chart.setHighlightPerTapEnabled(true);

        chart.setData(data);
        chart.setEntryLabelColor(Color.argb(128, 0, 0, 0));

        // Clears any highlighted slice so a rebuilt chart starts unselected.
        chart.highlightValues(null);

        Legend l = chart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setForm(Legend.LegendForm.SQUARE);

        chart.invalidate();
        return chart;
    }

    /**
     * Queries category totals of type mType between the entry's timestamps and replaces the chart
     * container's content: an empty result shows a message and hides the list toggle and panel,
     * otherwise a new chart is built.
     */
    private void initByMonth(MyExpandableListAdapter.Entry entry) {
        DB db = DB.getInstance(MonthBillStatisticsActivity.this);
        HashMap<String, Double> hashMap = db.getCategoryStatisticsByMonth(mType, entry.minTimeStamp, entry.maxTimeStamp);

        String duration = Utility.buildDateInterval(entry.minTimeStamp, entry.maxTimeStamp);
        mTitleRangeTextView.setText(duration);
        View more = findViewById(R.id.showList);
        View panel = findViewById(R.id.listPanel);
        if (hashMap.size() == 0) {
            TextView tv = new TextView(this);
            tv.setTextSize(16);
            tv.setText("您这个月没有记账哦!");
            tv.setGravity(Gravity.CENTER);
            tv.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            mPieContent.removeAllViews();
            mPieContent.addView(tv, params);
            mPieContent.requestLayout();
            more.setVisibility(View.GONE);
            panel.setVisibility(View.GONE);
            return;
        } else {
            // Both views are shown again because an earlier empty month may have hidden them.
            panel.setVisibility(View.VISIBLE);
            more.setVisibility(View.VISIBLE);
        }

        PieChart graphicalView = createGraphicalView(hashMap);
        // A touch on the chart first slides an open list closed; returning false leaves the event
        // to the chart, so rotation and tap highlighting keep working.
        graphicalView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    checkShowList();
                }
                return false;
            }
        });
        mPieContent.removeAllViews();
        mPieContent.addView(graphicalView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Closes the category list if it is showing, by calling onShowList, whose branch for a visible
     * list slides it shut.
     */
    private void checkShowList() {
        View listView = findViewById(R.id.billsListView);
        if (listView.getVisibility() == View.VISIBLE) {
            View more = findViewById(R.id.showList);
            onShowList(more);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnShare:
                // The share carries a subject and text; the screenshot of mContentLayout is
                // attached only if saving gave a non-empty path, otherwise the text is sent alone.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/png");
                share.putExtra(Intent.EXTRA_SUBJECT, "分享");
                share.putExtra(Intent.EXTRA_TEXT, "#我的账本#看看我都花在哪");
                String path = Utility.saveShareScreenShot(this, mContentLayout);
                if (!TextUtils.isEmpty(path)) {
                    Uri uri = Uri.fromFile(new File(path));
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                }
                startActivity(Intent.createChooser(share, getTitle()));
                break;
            case R.id.nextBtn:
                // Any open list is closed before the month changes, since it holds the previous
                // month's rows.
                checkShowList();

                mCurrent++;
                // Past the last entry the index is put back and the click does nothing else.
                if (mCurrent >= entrys.size()) {
                    mCurrent = entrys.size() - 1;
                    break;
                }

                mNext.setVisibility(View.VISIBLE);
                if (entrys.size() > 1) {
                    mPre.setVisibility(View.VISIBLE);
                }

                // With 3 months, moving from index 1 to 2 first shows both arrows, then hides next
                // because 2 is the last index.
                if (mCurrent == entrys.size() - 1) {
                    mNext.setVisibility(View.INVISIBLE);
                }

                MyExpandableListAdapter.Entry monthEntry = entrys.get(mCurrent);
                mTitleTextView.setText(monthEntry.display);

                initByMonth(monthEntry);
                break;
            case R.id.preBtn:
                checkShowList();

                mCurrent--;
                // Below the first entry the index is restored to 0 and the click stops there.
                if (mCurrent < 0) {
                    mCurrent = 0;
                    break;
                }

                mPre.setVisibility(View.VISIBLE);
                if (entrys.size() > 1) {
                    mNext.setVisibility(View.VISIBLE);
                }

                if (mCurrent == 0) {
                    mPre.setVisibility(View.INVISIBLE);
                }

                // monthEntry was declared in the nextBtn case; switch cases share one scope, so
                // here it is only assigned.
                monthEntry = entrys.get(mCurrent);
                mTitleTextView.setText(monthEntry.display);
                initByMonth(monthEntry);
                break;
            case R.id.menu:

                checkShowList();
                // The popup and its listener are built on the first click and anchored to
                // mButtonType with a vertical offset of -5; later clicks just call show() again.
                if (mPopupMenu == null && entrys != null) {
                    mPopupMenu = new PopupMenu(this, R.menu.menu_incom_spend);
                    MenuItem.OnMenuItemClickListener menuListener = new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Rejects an index outside entrys, which also covers an empty list.
                            if (mCurrent < 0 || mCurrent >= entrys.size()) {
                                return false;
                            }
                            if (item.getItemId() == R.id.menuCreditIncome) {
                                // Switching type reloads the same month so the chart and the label
                                // match the new mType.
                                mType = 0;

                                MyExpandableListAdapter.Entry monthEntry = entrys.get(mCurrent);
                                initByMonth(monthEntry);
                                mTypeTextView.setText("收入");
                            } else if (item.getItemId() == R.id.menuCreditSpend) {
                                mType = 1;

                                MyExpandableListAdapter.Entry monthEntry = entrys.get(mCurrent);
                                initByMonth(monthEntry);
                                mTypeTextView.setText("支出");
                            }
                            return false;
                        }
                    };
                    mPopupMenu.setOnMenuItemClickListener(menuListener);

                    mPopupMenu.show(mButtonType, 0, -5);
                } else {
                    mPopupMenu.show();
                }

                break;
            case R.id.showList:
                // Toggles the category panel open or closed.
                onShowList(v);
                break;
        }
    }
}
