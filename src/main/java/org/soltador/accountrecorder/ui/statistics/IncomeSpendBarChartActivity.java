/*
 * Shows a bar chart that compares income and spending for each month of one year, with arrow
 * buttons that step through the years that have records. onCreate collects the distinct years from
 * all credit dates and sorts them into mYears. It sets mCurrent to the index of the calendar year,
 * or to -1 when that year has no records, and then draws the calendar year. Each arrow click moves
 * mCurrent, updates the title and the arrows, and calls updateBarChart. updateBarChart sums the
 * income and spend credit prices of that year into twelve monthly slots and rebuilds the chart's
 * legend, axes and grouped data.
 */
package org.soltador.accountrecorder.ui.statistics;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.LargeValueFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.soltador.accountrecorder.DateComparetor;
import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.data.Credit;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.ui.BaseActivity;

public class IncomeSpendBarChartActivity extends BaseActivity {


    TextView mTitleTextView;
    BarChart mBarChart;
    ImageView mPre,mNext;
    /**
     * Distinct years taken from the credit dates, sorted ascending so that index order matches
     * time order for both arrows.
     */
    int[] mYears;
    /**
     * Index of the shown year in mYears; -1 means the shown year has no records and is not in the
     * array.
     */
    int mCurrent = -1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
        setContentView(R.layout.income_spend_barchart_activity);
        mTitleTextView = (TextView) findViewById(R.id.yearTitle);
        mBarChart = (BarChart) findViewById(R.id.chart);
        mPre = (ImageView) findViewById(R.id.preBtn);
        mNext = (ImageView) findViewById(R.id.nextBtn);
        mPre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From -1 the previous arrow jumps to the last, latest recorded year; with three
                // years, -1 becomes index 2.
                if (mCurrent < 0) {
                    mCurrent = mYears.length - 1;
                } else {
                    --mCurrent;
                }
                mPre.setVisibility(View.VISIBLE);
                mNext.setVisibility(View.VISIBLE);
                // Both arrows are shown first and then hidden at the ends, so the last index hides
                // next and index 0 hides previous.
                if (mCurrent >= mYears.length - 1) {
                    mNext.setVisibility(View.INVISIBLE);
                }
                if (mCurrent == 0) {
                    mPre.setVisibility(View.INVISIBLE);
                }
                // The year and "年" are concatenated before String.valueOf, which receives a String
                // that is already finished.
                mTitleTextView.setText(String.valueOf(mYears[mCurrent] + "年"));
                updateBarChart(mYears[mCurrent]);
            }
        });

        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From -1 this lands on index 0, the earliest year; past the last index mCurrent
                // is clamped back and nothing is redrawn.
                ++mCurrent;
                if (mCurrent >= mYears.length) {
                    mCurrent = mYears.length - 1;
                } else {
                    mPre.setVisibility(View.VISIBLE);
                    mNext.setVisibility(View.VISIBLE);
                    if (mCurrent >= mYears.length - 1) {
                        mNext.setVisibility(View.INVISIBLE);
                    }
                    if (mCurrent == 0) {
                        mPre.setVisibility(View.INVISIBLE);
                    }
                    mTitleTextView.setText(String.valueOf(mYears[mCurrent] + "年"));
                    updateBarChart(mYears[mCurrent]);
                }
            }
        });

        Calendar calendar = Calendar.getInstance();
        int curYear = calendar.get(Calendar.YEAR);
        mTitleTextView.setText(String.valueOf(curYear + "年"));
        DB db = DB.getInstance(this);
        // Each date's year is the text before its first "-"; a non-numeric part makes
        // Integer.parseInt throw NumberFormatException.
        ArrayList<String> dates = db.getAllCreditDatesList();
        ArrayList<Integer> years = new ArrayList<>();
        for (int i = 0; i < dates.size(); ++i) {
            String date = dates.get(i);
            String[] ymd = date.split("-");
            int year = Integer.parseInt(ymd[0]);
            // The contains check keeps each year once even when many dates share it.
            if (years.contains(year)) {
            } else {
                years.add(year);
            }
        }
        mYears = new int[years.size()];
        for (int i = 0; i < years.size(); ++i) {
            mYears[i] = years.get(i);
        }
        Arrays.sort(mYears);
        for (int i = 0 ; i < mYears.length; ++i) {
            if (curYear == mYears[i]) {
                mCurrent = i;
            }
        }
        // Draws the calendar year even when it has no records, which gives a chart of zero-height
        // bars.
        updateBarChart(curYear);
        // If the calendar year is missing but other years exist, previous stays visible so that
        // they can be reached; at index 0, or with no years, it is hidden.
        if (mYears.length > 0 && mCurrent == -1) {
            mPre.setVisibility(View.VISIBLE);
        } else {
            if (mCurrent <= 0) {
                mPre.setVisibility(View.INVISIBLE);
            }
        }
        // With an empty mYears, -1 >= -1 holds, so both arrows end up hidden and no click can
        // index the empty array.
        if (mCurrent >= mYears.length - 1) {
            mNext.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reads every income date and every spend date from DB on each call and keeps only those whose
     * year equals the argument.
     */
    private void updateBarChart(int year) {
        int start = 0;
        int end = 11;
        double maxPrice = 0;
        DB db = DB.getInstance(this);
        ArrayList<String> dates = db.getAllIncomeDatesList();
        String[] incomeDates = dates.toArray(new String[]{});
        Arrays.sort(incomeDates, new DateComparetor());
        double[] incomePriceByMonth = new double[12];
        for (int i = 0; i < incomeDates.length; ++i) {
            String date = incomeDates[i];
            String[] ymd = date.split("-");
            int y = Integer.parseInt(ymd[0]);
            if (y == year) {
            } else {
                continue;
            }
            // The month is 1-based and is used as month - 1, so a month outside 1..12 throws
            // ArrayIndexOutOfBoundsException.
            int month = Integer.parseInt(ymd[1]);
            Integer.parseInt(ymd[2]);
            {
                double price = 0;
                // All credits for the date are summed; a date that appears twice in the list is
                // added twice to its month.
                ArrayList<Credit> credits = db.getIncomeCreditsByDate(date);
                for (Credit credit : credits) {
                    price += credit.price;
                }
                incomePriceByMonth[month - 1] += price;
            }
            if (i == 0) {
                start = month;
            }
            if (i == incomeDates.length - 1) {
                end = month;
            }
        }
        double totalIncome = 0;
        for (int i = 0 ; i < incomePriceByMonth.length; ++i) {
            // Totals are taken before rounding, so the legend can differ slightly from the sum of
            // the rounded bars.
            totalIncome += incomePriceByMonth[i];
            // Rounds each month to two decimals; 10.126 becomes 1012.6, rounds to 1013, and gives
            // 10.13.
            incomePriceByMonth[i] = (Math.round(incomePriceByMonth[i] * 100) / 100.0);
            if (incomePriceByMonth[i] > maxPrice) {
                maxPrice = incomePriceByMonth[i];
            }
        }

        dates = db.getAllSpendDatesList();
        String[] spendDates = dates.toArray(new String[]{});
        Arrays.sort(spendDates, new DateComparetor());
        double[] outcomePriceByMonth = new double[12];
        for (int i = 0; i < spendDates.length; ++i) {
            String date = spendDates[i];
            String[] ymd = date.split("-");
            int y = Integer.parseInt(ymd[0]);
            if (y == year) {

            } else {
                continue;
            }
            int month = Integer.parseInt(ymd[1]);
            Integer.parseInt(ymd[2]);
            {
                double price = 0;
                ArrayList<Credit> credits = db.getSpendCreditsByDate(date);
                for (Credit credit : credits) {
                    price += credit.price;
                }
                outcomePriceByMonth[month - 1] += price;
            }
            // && binds tighter than ||, so start == 0 alone is enough to take this month.
            if (i == 0 && start > month || start == 0) {
                start = month;
            }
            if (i == spendDates.length - 1 && end < month || end == 0) {
                end = month;
            }
        }
        double totalSpend = 0;
        for (int i = 0 ; i < outcomePriceByMonth.length; ++i) {
            totalSpend += outcomePriceByMonth[i];
            // Rounded after the total is taken, the same as the income months.
            outcomePriceByMonth[i] = (Math.round(outcomePriceByMonth[i] * 100) / 100.0);
            if (outcomePriceByMonth[i] > maxPrice) {
                maxPrice = outcomePriceByMonth[i];
            }
        }

        // The legend labels carry the yearly totals with two decimals.
        String title0 = String.format("收入%.2f", totalIncome);
        String title1 = String.format("支出%.2f", totalSpend);
        String[] months = new String[]{title0, title1};

        Legend l = mBarChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setYOffset(20f);
        l.setXOffset(10f);
        l.setYEntrySpace(0f);
        l.setTextSize(8f);

        Description description = new Description();
        description.setText("");
        mBarChart.setDescription(description);

        XAxis xAxis = mBarChart.getXAxis();
        // A granularity of 1 keeps the x labels at one per month and stops fractional steps.
        xAxis.setGranularity(1f);
        xAxis.setCenterAxisLabels(true);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(true);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Centered labels fall at group midpoints k + 0.5 for k from 0 to 11; (int)(0.5 +
                // 1) gives 1, so the first group is labelled month 1.
                return String.valueOf((int)(value + 1));
            }
        });
        xAxis.setTextSize(10f);
        YAxis leftAxis = mBarChart.getAxisLeft();
        leftAxis.setValueFormatter(new LargeValueFormatter());
        leftAxis.setDrawGridLines(true);
        // A fixed zero floor makes the bar heights comparable between years.
        leftAxis.setAxisMinimum(0f);

        YAxis rightAxis = mBarChart.getAxisRight();
        // Only the left axis shows values.
        rightAxis.setEnabled(false);

        //data
        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
        ArrayList<BarEntry> yVals2 = new ArrayList<>();

        for (int i = 0; i < incomePriceByMonth.length; i++) {
            // The x values i + 1 are placeholders; groupBars below moves the bars into groups that
            // start at x 0.
            yVals1.add(new BarEntry(i + 1, (float) (incomePriceByMonth[i])));
            yVals2.add(new BarEntry(i + 1, (float) (outcomePriceByMonth[i])));
        }


        BarDataSet set1, set2;

        set1 = new BarDataSet(yVals1, months[0]);
        set1.setColor(getResources().getColor(R.color.blue));

        set2 = new BarDataSet(yVals2, months[1]);
        set2.setColor(getResources().getColor(R.color.yellow2));
        BarData data = new BarData(set1, set2);
        data.setValueFormatter(new LargeValueFormatter());
        data.setValueTextSize(10f);
        // (barWidth + barSpace) * 2 + groupSpace = 1, so each month's pair fills one x unit.
        data.setBarWidth(0.4f);

        mBarChart.setData(data);
        // The groups start at x 0, so month k takes up the unit span from k - 1 to k.
        mBarChart.groupBars(0f, 0.1f, 0.05f);

        // An axis range of 0 to 12 fits the twelve unit-wide groups exactly.
        mBarChart.getXAxis().setAxisMinimum(0);
        mBarChart.getXAxis().setAxisMaximum(12);
        // Redraws the chart with the new data and settings.
        mBarChart.invalidate();
    }
}
