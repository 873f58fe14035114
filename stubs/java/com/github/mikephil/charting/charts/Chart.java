/*
 * A stand-in for MPAndroidChart (com.github.mikephil.charting, v3 API), which no registry here
 * serves. Only what the statistics screens call is here.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A plain chart view: keeps its data, leaves room for the legend, lets the subclass draw the
 * chart, then draws the legend and the description.
 */
public abstract class Chart<T extends ChartData<?>> extends View {
    protected T mData;
    protected final Legend mLegend = new Legend();
    protected Description mDescription = new Description();

    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat mDefaultFormat = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));

    private final RectF mContent = new RectF();
    // 图例: 每项的文字, 颜色和左上角位置
    private final List<String> mLegendLabels = new ArrayList<String>();
    private final List<Integer> mLegendColors = new ArrayList<Integer>();
    private float[] mLegendX = new float[0];
    private float[] mLegendY = new float[0];
    private float mLegendLineHeight;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        mData = data;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setDescription(Description description) {
        mDescription = description == null ? new Description() : description;
        invalidate();
    }

    /** The labels and colours the legend lists. */
    protected abstract void collectLegendEntries(List<String> labels, List<Integer> colors);

    /** Draws the chart itself inside content. */
    protected abstract void drawChart(Canvas canvas, RectF content);

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /** The text of a value: from the data's formatter, or the number itself. */
    protected String formatValue(float value, Entry entry, int dataSetIndex) {
        IValueFormatter formatter = mData.getValueFormatter();
        if (formatter != null) {
            return formatter.getFormattedValue(value, entry, dataSetIndex);
        }
        return mDefaultFormat.format(value);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mContent.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        if (mData == null || mData.getEntryCount() == 0) {
            mTextPaint.setColor(Color.GRAY);
            mTextPaint.setTextSize(dp(12f));
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("暂无数据", mContent.centerX(), mContent.centerY(), mTextPaint);
            return;
        }
        layoutLegend(mContent);
        drawChart(canvas, mContent);
        drawLegend(canvas);
        drawDescription(canvas);
    }

    /** Places the legend items; unless drawn inside, takes their room from area. */
    private void layoutLegend(RectF area) {
        mLegendLabels.clear();
        mLegendColors.clear();
        if (mLegend.isEnabled()) {
            collectLegendEntries(mLegendLabels, mLegendColors);
        }
        int n = mLegendLabels.size();
        mLegendX = new float[n];
        mLegendY = new float[n];
        if (n == 0) {
            return;
        }
        mTextPaint.setTextSize(dp(mLegend.getTextSize()));
        float formSize = dp(8f);
        float formSpace = dp(5f);
        float xSpace = dp(6f);
        float ySpace = dp(mLegend.getYEntrySpace());
        float xOffset = dp(mLegend.getXOffset());
        float yOffset = dp(mLegend.getYOffset());
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        mLegendLineHeight = Math.max(formSize, fm.descent - fm.ascent);

        float boxWidth = 0;
        float boxHeight;
        if (mLegend.getOrientation() == Legend.LegendOrientation.VERTICAL) {
            for (int i = 0; i < n; i++) {
                mLegendX[i] = 0;
                mLegendY[i] = i * (mLegendLineHeight + ySpace);
                boxWidth = Math.max(boxWidth, formSize + formSpace + mTextPaint.measureText(label(i)));
            }
            boxHeight = n * mLegendLineHeight + (n - 1) * ySpace;
        } else {
            // 一行放不下时换行
            float maxWidth = area.width() - 2 * xOffset;
            float x = 0;
            int line = 0;
            for (int i = 0; i < n; i++) {
                float width = formSize + formSpace + mTextPaint.measureText(label(i));
                if (x > 0 && x + width > maxWidth) {
                    line++;
                    x = 0;
                }
                mLegendX[i] = x;
                mLegendY[i] = line * (mLegendLineHeight + ySpace);
                x += width;
                boxWidth = Math.max(boxWidth, x);
                x += xSpace;
            }
            boxHeight = (line + 1) * mLegendLineHeight + line * ySpace;
        }

        float left;
        switch (mLegend.getHorizontalAlignment()) {
            case RIGHT:
                left = area.right - xOffset - boxWidth;
                break;
            case CENTER:
                left = area.centerX() - boxWidth / 2;
                break;
            default:
                left = area.left + xOffset;
                break;
        }
        float top;
        switch (mLegend.getVerticalAlignment()) {
            case TOP:
                top = area.top + yOffset;
                break;
            case CENTER:
                top = area.centerY() - boxHeight / 2;
                break;
            default:
                top = area.bottom - yOffset - boxHeight;
                break;
        }
        for (int i = 0; i < n; i++) {
            mLegendX[i] += left;
            mLegendY[i] += top;
        }

        if (!mLegend.isDrawInsideEnabled()) {
            boolean vertical = mLegend.getOrientation() == Legend.LegendOrientation.VERTICAL;
            Legend.LegendHorizontalAlignment h = mLegend.getHorizontalAlignment();
            if (!vertical || h == Legend.LegendHorizontalAlignment.CENTER) {
                if (mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) {
                    area.top += boxHeight + 2 * yOffset;
                } else if (mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.BOTTOM) {
                    area.bottom -= boxHeight + 2 * yOffset;
                }
            } else if (h == Legend.LegendHorizontalAlignment.LEFT) {
                area.left += boxWidth + 2 * xOffset;
            } else {
                area.right -= boxWidth + 2 * xOffset;
            }
        }
    }

    private String label(int index) {
        String label = mLegendLabels.get(index);
        return label == null ? "" : label;
    }

    private void drawLegend(Canvas canvas) {
        int n = mLegendLabels.size();
        if (n == 0) {
            return;
        }
        float formSize = dp(8f);
        float formSpace = dp(5f);
        mTextPaint.setTextSize(dp(mLegend.getTextSize()));
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setColor(Color.BLACK);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < n; i++) {
            float x = mLegendX[i];
            float y = mLegendY[i];
            float formTop = y + (mLegendLineHeight - formSize) / 2;
            mPaint.setColor(mLegendColors.get(i));
            if (mLegend.getForm() == Legend.LegendForm.CIRCLE) {
                canvas.drawCircle(x + formSize / 2, formTop + formSize / 2, formSize / 2, mPaint);
            } else {
                canvas.drawRect(x, formTop, x + formSize, formTop + formSize, mPaint);
            }
            float baseline = y + mLegendLineHeight / 2 - (fm.ascent + fm.descent) / 2;
            canvas.drawText(label(i), x + formSize + formSpace, baseline, mTextPaint);
        }
    }

    private void drawDescription(Canvas canvas) {
        String text = mDescription.getText();
        if (!mDescription.isEnabled() || text == null || text.length() == 0) {
            return;
        }
        mTextPaint.setTextSize(dp(mDescription.getTextSize()));
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        mTextPaint.setColor(Color.BLACK);
        canvas.drawText(text, getWidth() - getPaddingRight() - dp(mDescription.getXOffset()),
                getHeight() - getPaddingBottom() - dp(mDescription.getYOffset()), mTextPaint);
    }
}
