/*
 * Shows a pie chart of totals chosen by the "type" extra. Type 0 uses the per-category totals
 * between the "min" and "max" times, type 1 uses one day's totals, and type 2 uses the goods
 * within one category. Each path fills the title view and builds a label-to-total map. Month and
 * day query DB with mIncomeOrSpend, and a category sums its credits' prices per goods name. init
 * then creates a PieChart in code and adds it to the content layout. For an empty month or day
 * result, a "no data" panel is shown instead and the content layout is hidden. Any other type
 * value leaves the screen without a chart.
 */
package org.soltador.accountrecorder.ui.statistics;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.data.Credit;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.ui.BaseActivity;

public class GoodsCategoryStatistisActivity extends BaseActivity {

    PieChart mGraphicalView;
    LinearLayout mContentLayout;
    /**
     * Read from the "incomeOrSpend" extra, defaulting to 1, and passed only to the month and day
     * queries.
     */
    int mIncomeOrSpend = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goods_category_statistics);
        getWindow().setBackgroundDrawable( new ColorDrawable(getResources().getColor(R.color.white)));
        mContentLayout = (LinearLayout) findViewById(R.id.content);
        int year = getIntent().getIntExtra("year", -1);
        int month = getIntent().getIntExtra("month", -1);
        int day = getIntent().getIntExtra("day", -1);
        int type = getIntent().getIntExtra("type", -1);
        mIncomeOrSpend = getIntent().getIntExtra("incomeOrSpend", 1);
        // type: 0 = by month, 1 = by day, 2 = by category
        if(type == 0){
            Intent intent = getIntent();
            String title = intent.getStringExtra("title");
            // Missing bounds default to 0, and the same two values feed both the description text
            // and the query.
            long min = intent.getLongExtra("min", 0L);
            long max = intent.getLongExtra("max", 0L);
            String description = Utility.buildDateInterval(min, max);
            initByMonth(title, description, min, max);
        }else if(type == 1){
            // Only month and day are checked for -1, and an early return leaves just the bare
            // layout on screen.
            if(month == -1 || day == -1){
                return;
            }
            initByDay(year, month, day);
        }else if(type == 2){
            String category = getIntent().getStringExtra("category");
            // A null or empty category shows an error toast and closes the screen. The return is
            // needed because finish does not stop this method, and initByCategory would otherwise
            // still run.
            if(TextUtils.isEmpty(category)){
                Toast.makeText(this, "查看分类饼图失败！", Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            initByCategory(category);
        }
    }


    /**
     * Builds and attaches a new chart for the given map. The month and day paths call it only with
     * a non-empty map, while the category path calls it whatever its size.
     */
    private void init(HashMap<String, Double> map){
        String[] titles = new String[map.size()];
        double[] values = new double[map.size()];
        Iterator<Map.Entry<String, Double>> iterator = map.entrySet().iterator();
        int i = 0;
        while (iterator.hasNext()) {
            Map.Entry<String, Double> entry = iterator.next();
            String category = entry.getKey();
            double total = entry.getValue();
            values[i] = total;
            String title = String.format("%s", category);
            titles[i++] = title;
        }

        ArrayList<PieEntry> entries = new ArrayList<PieEntry>();

        for (int j = 0; j < titles.length; j++) {
            entries.add(new PieEntry((float) values[j], titles[j]));
        }

        PieDataSet dataSet = new PieDataSet(entries, "分类类别");

        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);

        // add a lot of colors

        int[] color_defined = Utility.getColors(this);

        dataSet.setColors(color_defined);
        dataSet.setValueLinePart1OffsetPercentage(80.f);
        dataSet.setValueLinePart1Length(0.2f);
        dataSet.setValueLinePart2Length(0.4f);
        dataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);

            PieData data = new PieData(dataSet);
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(15f);
        data.setValueTextColor(Color.BLACK);
        // The chart is created here, not taken from the layout, and only becomes visible once it
        // is added to mContentLayout at the end.
        mGraphicalView = new PieChart(this);

        mGraphicalView.setUsePercentValues(true);
        mGraphicalView.setData(data);
        mGraphicalView.setDragDecelerationFrictionCoef(0.95f);

        mGraphicalView.setExtraOffsets(20.f, 0.f, 20.f, 0.f);

        mGraphicalView.setDrawHoleEnabled(true);
        mGraphicalView.setHoleColor(Color.WHITE);

        mGraphicalView.setTransparentCircleColor(Color.WHITE);
        mGraphicalView.setTransparentCircleAlpha(110);

        mGraphicalView.setHoleRadius(58f);
        mGraphicalView.setTransparentCircleRadius(61f);

        mGraphicalView.setDrawCenterText(true);

        mGraphicalView.setCenterTextColor(Color.BLACK);

        mGraphicalView.setRotationAngle(0);
        // enable rotation of the chart by touch
        mGraphicalView.setRotationEnabled(true);
        mGraphicalView.setHighlightPerTapEnabled(true);

        mGraphicalView.setEntryLabelColor(Color.argb(128, 0, 0, 0));
        // The chart's description label is switched off.
        mGraphicalView.getDescription().setEnabled(false);


        Legend legend = mGraphicalView.getLegend();
        // The legend goes below the chart and to the left, outside the drawing area, as a vertical
        // list with square color keys.
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        legend.setOrientation(Legend.LegendOrientation.VERTICAL);
        legend.setDrawInside(false);
        legend.setForm(Legend.LegendForm.SQUARE);
        mGraphicalView.highlightValues(null);

        mGraphicalView.invalidate();

        // The chart fills the content layout in both directions.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mContentLayout.addView(mGraphicalView, layoutParams);

    }

    private void initByCategory(String cateogry){
        TextView titleTextView = (TextView) findViewById(R.id.titleText);
        titleTextView.setText(cateogry + "统计");
        DB db = DB.getInstance(this);
        // The chart title is the category name, and the slices are the goods names found in it.
        ArrayList<Credit> list = db.getCreditsByGoodsCategory(cateogry);
        HashMap<String, Double> map = new HashMap<>();
        for(Credit credit : list){
            // Credits with the same goods name are merged into one slice. For example, prices of
            // 3.5 and 2.0 under one name give a slice worth 5.5.
            if(map.containsKey(credit.goods)){
                double value = map.get(credit.goods);
                map.put(credit.goods, credit.price + value);
            }else{
                map.put(credit.goods, credit.price);
            }
        }
        init(map);
    }

    private void initByMonth(String title,String description, long min, long max){
        TextView titleTextView = (TextView) findViewById(R.id.titleText);
        titleTextView.setText(title);
        TextView descriptionTextView = (TextView) findViewById(R.id.description);
        descriptionTextView.setText(description);
        DB db = DB.getInstance(this);
        HashMap<String, Double> map = db.getCategoryStatisticsByMonth(mIncomeOrSpend, min, max);

        // For an empty result init is skipped, so no chart is created. The "no data" panel
        // replaces the hidden content area.
        if (map.size() == 0) {
            View view = findViewById(R.id.nodataLayout);
            TextView nodata = (TextView) findViewById(R.id.nodata);
            nodata.setText("没有数据可显示");
            view.setVisibility(View.VISIBLE);
            mContentLayout.setVisibility(View.GONE);
        }else{
            init(map);
        }
    }

    private void initByDay(int year, int month, int day) {
        TextView titleTextView = (TextView) findViewById(R.id.titleText);
        // The title joins the numbers exactly as passed in the extras, with no padding and no
        // change to the month.
        titleTextView.setText("" + year + "年" + month + "月" + day + "日");
        DB db = DB.getInstance(this);
        HashMap<String, Double> map = db.getCategoryStatisticsByDay(mIncomeOrSpend, year, month, day);

        // This follows the same empty-result handling as initByMonth.
        if (map.size() == 0) {
            View view = findViewById(R.id.nodataLayout);
            TextView nodata = (TextView) findViewById(R.id.nodata);
            nodata.setText("没有数据可显示");
            view.setVisibility(View.VISIBLE);
            mContentLayout.setVisibility(View.GONE);
        }else{
            init(map);
        }
    }


}
