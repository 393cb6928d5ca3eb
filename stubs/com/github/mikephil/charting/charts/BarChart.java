// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting): a bar chart drawing one bar per entry, scaled to
// the largest value, with the values above and, when the x axis shows labels, the x values below.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public class BarChart extends Chart<BarData> {
    protected XAxis xAxis = new XAxis();
    protected YAxis axisLeft = new YAxis();
    protected YAxis axisRight = new YAxis();
    /**
     * This flag and the five below are only stored and drawData reads none of them, whereas
     * MPAndroidChart applies each one, for example zooming on double tap or drawing a shadow
     * behind each bar.
     */
    protected boolean doubleTapToZoomEnabled = true;
    protected boolean dragEnabled = true;
    protected boolean drawGridBackground = true;
    protected boolean drawBorders = false;
    protected boolean autoScaleMinMaxEnabled = false;
    protected boolean drawBarShadow = false;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    /**
     * This stub never draws either y axis, so settings on the left and right axes change nothing,
     * unlike MPAndroidChart, which draws their lines, labels and grid lines.
     */
    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        this.doubleTapToZoomEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        this.drawBorders = enabled;
    }

    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        this.autoScaleMinMaxEnabled = enabled;
    }

    public void setDrawBarShadow(boolean enabled) {
        this.drawBarShadow = enabled;
    }

    protected boolean isHorizontal() {
        return false;
    }

    @Override
    protected void drawData(Canvas canvas) {
        BarDataSet set = mData.getDataSet();
        List<String> xVals = mData.getXVals();
        int count = Math.max(xVals.size(), set.getYVals().size());
        if (count == 0)
            return;
        boolean horizontal = isHorizontal();
        float max = set.getYMax() > 0 ? set.getYMax() : 1;
        float text = valuePaint.getTextSize();
        boolean labels = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled();
        RectF area = new RectF(viewPortHandler.getContentRect());
        if (labels) {
            if (horizontal) {
                float width = 0;
                for (String x : xVals)
                    width = Math.max(width, valuePaint.measureText(x));
                area.left += width + text / 2;
            } else {
                area.bottom -= text * 1.5f;
            }
        }
        if (set.isDrawValuesEnabled()) {
            if (horizontal)
                area.right -= text * 3;
            else
                area.top += text * 1.5f;
        }
        float slot = (horizontal ? area.height() : area.width()) / count;
        RectF bar = new RectF();
        for (int i = 0; i < set.getYVals().size(); i++) {
            BarEntry e = set.getYVals().get(i);
            // Negative values are clamped to a zero-height bar here, while MPAndroidChart draws
            // them as bars reaching below the zero line.
            float frac = Math.max(0, e.getVal()) / max;
            float start = (horizontal ? area.top : area.left) + e.getXIndex() * slot + slot * 0.15f;
            if (horizontal)
                bar.set(area.left, start, area.left + frac * area.width(), start + slot * 0.7f);
            else
                bar.set(start, area.bottom - frac * area.height(), start + slot * 0.7f, area.bottom);
            paint.setColor(set.getColor(i));
            canvas.drawRect(bar, paint);
            if (set.isDrawValuesEnabled()) {
                valuePaint.setColor(Color.DKGRAY);
                valuePaint.setTextAlign(horizontal ? Paint.Align.LEFT : Paint.Align.CENTER);
                String value = formatValue(e.getVal(), e);
                if (horizontal)
                    canvas.drawText(value, bar.right + text / 3, bar.centerY() + text / 3, valuePaint);
                else
                    canvas.drawText(value, bar.centerX(), bar.top - text / 3, valuePaint);
            }
        }
        if (labels) {
            valuePaint.setColor(Color.DKGRAY);
            valuePaint.setTextAlign(horizontal ? Paint.Align.RIGHT : Paint.Align.CENTER);
            for (int i = 0; i < xVals.size(); i++) {
                float center = (horizontal ? area.top : area.left) + i * slot + slot / 2;
                if (horizontal)
                    canvas.drawText(xVals.get(i), area.left - text / 3, center + text / 3, valuePaint);
                else
                    canvas.drawText(xVals.get(i), center, area.bottom + text * 1.2f, valuePaint);
            }
        }
    }
}
