/*
 * Same month-by-month pie chart of per-item income or spending totals as the first activity, using
 * the goods_statistics_layout screen and a color list from Utility.getColors. onCreate collects
 * the distinct year-months for the chosen type, orders them with DateComparetor2 and opens on the
 * current month when present. When no months exist it shows a toast and closes the screen instead
 * of leaving it empty. The arrow buttons move mCurrent and call initByMonth, which either shows a
 * fresh chart or the no-data layout.
 */
package org.soltador.accountrecorder.ui.statistics;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.ui.BaseActivity;

public class GoodsStatisticsActivity2 extends BaseActivity {


    TextView mTitleTextView;
    LinearLayout mContentLayout;
    ImageView mPre, mNext;
    /**
     * Unique "year-month" keys in comparator order; mCurrent indexes into it and both listeners
     * depend on it being filled later in onCreate.
     */
    ArrayList<String> mDates;
    int mType;
    /**
     * Index of the month on screen, held between 0 and size-1 by the click handlers.
     */
    int mCurrent = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goods_statistics_layout);

        // 0: income, 1: spend
        mType = getIntent().getIntExtra("type", 1);
        mTitleTextView = findViewById(R.id.dateTitle);
        mContentLayout = findViewById(R.id.content);
        mPre = findViewById(R.id.preBtn);
        mNext = findViewById(R.id.nextBtn);

        mPre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Decrement, then undo and return if below zero, so pressing previous at the first
                // month reloads nothing.
                --mCurrent;
                if(mCurrent < 0) {
                    mCurrent = 0;
                    return;
                }
                // After stepping back, next is shown whenever there are at least two months, and
                // previous is hidden once index 0 is reached.
                mPre.setVisibility(View.VISIBLE);
                if(mDates.size() > 1) {
                    mNext.setVisibility(View.VISIBLE);
                }
                if(mCurrent == 0) {
                    mPre.setVisibility(View.INVISIBLE);
                }
                // The stored month text goes into the title as is, and its parsed number goes to
                // the query.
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
                // Forward counterpart: stepping past the end restores size-1 and returns without
                // reloading.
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
        // Calendar.MONTH is zero-based, hence the added one.
        int currentMonth = calendar.get(Calendar.MONTH)+1;
        ArrayList<String> dates = new ArrayList<String>();
        if(mType == 0) {
            dates = db.getAllIncomeDatesList();
        } else if(mType == 1) {
            dates = db.getAllSpendDatesList();
        }
        // Keeps only the first two dash-separated fields of each entry, so all entries from one
        // month give a single key; contains filters repeats with a linear scan.
        for(int i = dates.size() - 1; i >= 0; --i) {
            String[] date = dates.get(i).split("-");
            String temp = date[0] + "-" + date[1];
            if (!mDates.contains(temp)) {
                mDates.add(temp);
            }
        }
        // Sorted through an array and copied back, leaving mDates in DateComparetor2 order.
        String[] tempObjects = mDates.toArray(new String[]{});
        mDates.clear();
        Arrays.sort(tempObjects, new DateComparetor2());
        for(int i = 0; i < tempObjects.length; ++i) {
            mDates.add(tempObjects[i]);
        }
        // Picks the current month's position; if it has no data, index 0 stays selected.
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
        if(mDates.size() > 0) {
            String[] date = mDates.get(mCurrent).split("-");
            int year = Integer.parseInt(date[0]);
            int month = Integer.parseInt(date[1]);
            initByMonth(year, month);
            mTitleTextView.setText(String.format("%s年%s月", date[0], date[1]));
        } else {
            // finish() does not end onCreate, so the button checks below still run; with an empty
            // list both buttons are hidden.
            Toast.makeText(this, "没有数据可显示", Toast.LENGTH_LONG).show();
            finish();
        }
        if(mCurrent <= 0) {
            mPre.setVisibility(View.INVISIBLE);
        }
        if(mCurrent >= mDates.size() - 1) {
            mNext.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * One slice per map entry in HashMap iteration order, labeled with name and amount to two
     * decimals, e.g. "Rent" and 800.0 give "Rent 800.00".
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

        // The chart library cycles through the returned colors by index modulo their count when
        // there are more slices than colors.
        int[] color_defined = Utility.getColors(this);

        dataSet.setColors(color_defined);

        // Puts value labels outside the slices with two-segment connector lines.
        dataSet.setValueLinePart1OffsetPercentage(80.f);
        dataSet.setValueLinePart1Length(0.2f);
        dataSet.setValueLinePart2Length(0.4f);
        dataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);

        PieData data = new PieData(dataSet);
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(11f);
        data.setValueTextColor(Color.BLACK);

        PieChart view = new PieChart(this);
        // Percent mode shows each slice as a share of the total; amounts 30 and 10 display as 75%
        // and 25%.
        view.setUsePercentValues(true);
        view.setData(data);

        // Clears any highlight and forces a redraw.
        view.highlightValues(null);
        view.invalidate();

        return view;
    }

    /**
     * Called from onCreate and both buttons; it queries one month for mType and switches between
     * the chart and the no-data panel.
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
            // Removing old children first keeps just the newly built chart in the content layout.
            mContentLayout.removeAllViews();
            mContentLayout.addView(view);
        }
    }


}
