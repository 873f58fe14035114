/*
 * Shows a pie chart of per-item totals for one month at a time, for either income or spending as
 * picked by the "type" intent extra. onCreate gathers each distinct year-month from the matching
 * DB date list, orders them with DateComparetor2, and opens on the current calendar month if
 * present, otherwise on index 0. The previous and next buttons move mCurrent through mDates,
 * retitle the screen and call initByMonth. initByMonth queries DB for that month and either
 * installs a chart from createGraphicalView or shows the no-data layout.
 */
package org.soltador.accountrecorder.ui.statistics;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.soltador.accountrecorder.DateComparetor2;
import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.ui.BaseActivity;

public class GoodsStatisticsActivity extends BaseActivity {

    TextView mTitleTextView;
    LinearLayout mContentLayout;
    ImageView mPre, mNext;
    /**
     * Distinct "year-month" keys, made unique and ordered in onCreate; both click listeners and
     * the title read from it, so it must be filled before the user can press a button.
     */
    ArrayList<String> mDates;
    int mType;
    /**
     * Index into mDates of the month on screen; the click handlers keep it within 0 to size-1.
     */
    int mCurrent = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pie_chart_activity);

        // 0: income, 1: spend
        mType = getIntent().getIntExtra("type", 1);
        mTitleTextView = findViewById(R.id.dateTitle);
        mContentLayout = findViewById(R.id.content);
        mPre = findViewById(R.id.preBtn);
        mNext = findViewById(R.id.nextBtn);

        mPre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Step first, then undo if it fell below zero, so a click at index 0 leaves the
                // month unchanged and reloads nothing.
                --mCurrent;
                if(mCurrent < 0) {
                    mCurrent = 0;
                    return;
                }
                // Stepping back means a later month exists, so next is shown when there is more
                // than one month, and previous is hidden on reaching 0. For three months at index
                // 1, a click goes to 0: next shown, previous hidden.
                mPre.setVisibility(View.VISIBLE);
                if(mDates.size() > 1) {
                    mNext.setVisibility(View.VISIBLE);
                }
                if(mCurrent == 0) {
                    mPre.setVisibility(View.INVISIBLE);
                }
                // The title uses the month text exactly as stored, while parseInt turns it into
                // the number passed to the query.
                String[] date = mDates.get(mCurrent).split("-");
                int year = Integer.parseInt(date[0]);
                int month = Integer.parseInt(date[1]);
                mTitleTextView.setText(String.format("%s年%s月", date[0], date[1]));
                initByMonth(year, month);
            }
        });

        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirror of the previous button: an index past the end is pulled back to size-1
                // and the click does nothing.
                ++mCurrent;
                if(mCurrent >= mDates.size()) {
                    mCurrent = mDates.size()-1;
                    return;
                }
                mNext.setVisibility(View.VISIBLE);

                if(mDates.size() > 1) {
                    mPre.setVisibility(View.VISIBLE);
                }
                // For three months at index 1, a click goes to 2: previous shown, next hidden.
                if(mCurrent == mDates.size()-1) {
                    mNext.setVisibility(View.INVISIBLE);
                }
                String[] date = mDates.get(mCurrent).split("-");
                int year = Integer.parseInt(date[0]);
                int month = Integer.parseInt(date[1]);
                mTitleTextView.setText(String.format("%s年%s月", date[0], date[1]));
                initByMonth(year, month);
            }
        });

        DB db = DB.getInstance(this);
        mDates = new ArrayList<String>();
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, so one is added to compare with the stored month
        // numbers.
        int currentMonth = calendar.get(Calendar.MONTH)+1;
        // Stays empty when mType is neither 0 nor 1, which leaves mDates empty too.
        ArrayList<String> dates = new ArrayList<String>();
        if(mType == 0) {
            dates = db.getAllIncomeDatesList();
        } else if(mType == 1) {
            dates = db.getAllSpendDatesList();
        }
        // Each entry is cut to its first two dash-separated fields, so entries from the same month
        // collapse into one key; contains keeps the list unique at the cost of a linear scan per
        // entry.
        for(int i = dates.size() - 1; i >= 0; --i) {
            String[] date = dates.get(i).split("-");
            String temp = date[0] + "-" + date[1];
            if (!mDates.contains(temp)) {
                mDates.add(temp);
            }
        }
        // Copied to an array, sorted with DateComparetor2 and copied back, so mDates ends up in
        // the comparator's order.
        String[] tempObjects = mDates.toArray(new String[]{});
        mDates.clear();
        Arrays.sort(tempObjects, new DateComparetor2());
        for(int i = 0; i < tempObjects.length; ++i) {
            mDates.add(tempObjects[i]);
        }
        // Selects the current month if it has data; otherwise mCurrent keeps its initial 0 and the
        // first sorted month is shown.
        for(int i = 0; i < mDates.size(); ++i) {
            String dateStr = mDates.get(i);
            String[] date = dateStr.split("-");
            int year = Integer.parseInt(date[0]);
            int month = Integer.parseInt(date[1]);

            if(year == currentYear && month == currentMonth) {
                mCurrent = i;
                break;
            }
        }
        // With no months nothing is loaded; the checks below then hide both buttons, since 0 <= 0
        // and 0 >= -1.
        if(mDates.size() > 0) {
            String[] date = mDates.get(mCurrent).split("-");
            int year = Integer.parseInt(date[0]);
            int month = Integer.parseInt(date[1]);
            initByMonth(year, month);
            mTitleTextView.setText(String.format("%s年%s月", date[0], date[1]));
        }
        if(mCurrent <= 0) {
            mPre.setVisibility(View.INVISIBLE);
        }
        if(mCurrent >= mDates.size() - 1) {
            mNext.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Builds one slice per map entry, in HashMap iteration order. Each label joins the name and
     * the amount to two decimals, so "Food" with 12.5 becomes "Food 12.50", and the amount is cast
     * to float for the slice value.
     */
    private PieChart createGraphicalView(HashMap<String, Double> result) {
        String [] dataSetTitles = new String[result.size()];
        double[] dataSetValues = new double[result.size()];

        int i = 0;
        for (Map.Entry<String, Double> entry : result.entrySet()) {
            String name = entry.getKey();
            double value = entry.getValue().doubleValue();
            dataSetValues[i] = value;
            dataSetTitles[i] = String.format("%s %.2f", name, value);
            i++;
        }
        ArrayList<PieEntry> entries = new ArrayList<PieEntry>();
        for(int index = 0; index < dataSetTitles.length; ++index) {
            entries.add(new PieEntry((float)dataSetValues[index], dataSetTitles[index]));
        }
        PieDataSet dataSet = new PieDataSet(entries, "分类类别");

        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);

        // Thirteen colors; the chart library reuses them by index modulo the count, so a
        // fourteenth slice gets the first color again.
        int[] color_defined = {getResources().getColor(R.color.red1), Color.parseColor("#FFFF99"), getResources().getColor(R.color.green2),
                Color.parseColor("#FFCCCC"), getResources().getColor(R.color.yellow2), getResources().getColor(R.color.blue3), Color.parseColor("#FF99CC"), Color.parseColor("#FFCC33"),
                Color.parseColor("#CCFFFF"), Color.parseColor("#CCFF99"), Color.parseColor("#99CCFF"), getResources().getColor(R.color.gray1), Color.parseColor("#CCFFCC")
        };

        dataSet.setColors(color_defined);

        // Places the value labels outside the slices, joined to them by two-segment connector
        // lines.
        dataSet.setValueLinePart1OffsetPercentage(80.f);
        dataSet.setValueLinePart1Length(0.2f);
        dataSet.setValueLinePart2Length(0.4f);
        dataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);

        PieData data = new PieData(dataSet);
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(11f);
        data.setValueTextColor(Color.BLACK);

        PieChart view = new PieChart(this);
        // With percent values on, each slice shows its share of the total through
        // PercentFormatter; amounts 30 and 10 show as 75% and 25%.
        view.setUsePercentValues(true);
        view.setData(data);

        // Clears any highlighted slice and forces a redraw of the new chart.
        view.highlightValues(null);
        view.invalidate();

        return view;
    }

    /**
     * Shared by onCreate and both buttons; it loads one month for mType and decides which of the
     * two panels is visible.
     */
    private void initByMonth(int year, int month) {
        DB db = DB.getInstance(this);
        HashMap<String, Double> result = db.getGoodsStatisticsByMonth(mType, year, month);
        if(result.size() == 0) {
            View noDataLayout = findViewById(R.id.nodataLayout);
            TextView noDataText = findViewById(R.id.nodata);
            noDataText.setText("没有数据可显示");
            noDataLayout.setVisibility(View.VISIBLE);
            mContentLayout.setVisibility(View.GONE);
        } else {
            PieChart view = createGraphicalView(result);
            findViewById(R.id.nodataLayout).setVisibility(View.GONE);
            mContentLayout.setVisibility(View.VISIBLE);
            // Dropping the previous month's chart first keeps exactly one chart in the content
            // layout.
            mContentLayout.removeAllViews();
            mContentLayout.addView(view);
        }
    }


}
