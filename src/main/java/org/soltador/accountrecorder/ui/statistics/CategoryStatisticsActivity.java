/*
 * Shows a pie chart of the database's overall per-category totals. init reads a category-to-total
 * map from DB, copies it into parallel title and value arrays, and turns each pair into a
 * PieEntry. It then styles the data set and the PieChart from the layout, showing each slice as a
 * percentage of the whole. The slices follow HashMap iteration order, which is neither sorted nor
 * guaranteed stable.
 */
package org.soltador.accountrecorder.ui.statistics;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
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
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.ui.BaseActivity;

public class CategoryStatisticsActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_statistics_activity_layout);
        init(this);
    }

    /**
     * The context argument is used only for the database and the colors; the chart itself is
     * looked up on this activity.
     */
    public void init(Context context) {
        DB db = DB.getInstance(context);
        HashMap<String, Double> map = db.getCategoryStatistics();

        // With no categories the method returns before any data is set, so the chart view stays
        // empty.
        if (map.size() == 0) {
            return;
        }
        String[] titles = new String[map.size()];
        double[] values = new double[map.size()];
        // i is advanced only after the title is stored, so titles[k] and values[k] always describe
        // the same map entry.
        Iterator<Map.Entry<String, Double>> iterator = map.entrySet().iterator();
        int i = 0;
        while (iterator.hasNext()) {
            Map.Entry<String, Double> entry = iterator.next();
            String category = entry.getKey();
            Double va = entry.getValue();
            double total = va.doubleValue();
            values[i] = total;
            String title = String.format("%s", category);
            titles[i++] = title;
        }

        ArrayList<PieEntry> entries = new ArrayList<PieEntry>();

        for(int j =0; j < titles.length; j++){
            // The totals are narrowed to float for the chart, so very large amounts can lose
            // precision.
            entries.add(new PieEntry((float) values[j], titles[j]));
        }

        PieDataSet dataSet = new PieDataSet(entries, "分类类别");

        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);

        // add a lot of colors

        int[] color_defined = Utility.getColors(context);

        // The chart library reuses colors in a cycle when there are more slices than colors.
        dataSet.setColors(color_defined);
        // These settings draw each value outside its slice, joined to it by a two-part line.
        dataSet.setValueLinePart1OffsetPercentage(80.f);
        dataSet.setValueLinePart1Length(0.2f);
        dataSet.setValueLinePart2Length(0.4f);
        dataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);


        PieData data = new PieData(dataSet);
        // Together with setUsePercentValues, each value is shown as its share of the whole. For
        // example, totals of 30 and 70 are labeled as 30 % and 70 %.
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(11f);
        data.setValueTextColor(Color.BLACK);

        PieChart graphicalView = (PieChart) this.findViewById(R.id.chart);
        graphicalView.setData(data);
        graphicalView.setUsePercentValues(true);
        // Slice labels are drawn in half-transparent black.
        graphicalView.setEntryLabelColor(Color.argb(128, 0, 0, 0));
        graphicalView.setDragDecelerationFrictionCoef(0.95f);

        graphicalView.setExtraOffsets(20.f, 0.f, 20.f, 0.f);

        graphicalView.setDrawHoleEnabled(true);
        graphicalView.setHoleColor(Color.WHITE);

        graphicalView.setTransparentCircleColor(Color.WHITE);
        graphicalView.setTransparentCircleAlpha(110);

        graphicalView.setHoleRadius(58f);
        graphicalView.setTransparentCircleRadius(61f);

        graphicalView.setDrawCenterText(true);

        graphicalView.setCenterTextColor(Color.BLACK);

        graphicalView.setRotationAngle(0);
        // enable rotation of the chart by touch
        graphicalView.setRotationEnabled(true);
        graphicalView.setHighlightPerTapEnabled(true);

        Description description = new Description();
        description.setText("");
        graphicalView.setDescription(description);

        // Passing null clears any highlighted slice.
        graphicalView.highlightValues(null);

        Legend legend = graphicalView.getLegend();
        legend.setOrientation(Legend.LegendOrientation.VERTICAL);
        legend.setDrawInside(true);


        // The chart redraws so the newly set data appears.
        graphicalView.invalidate();


    }

}
