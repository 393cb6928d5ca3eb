// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting): a pie chart drawing one slice per entry, clockwise
// from the top, with each value (or its percentage of the total) and its x label written on its slice.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

public class PieChart extends Chart<PieData> {
    private boolean usePercentValues = false;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setUsePercentValues(boolean enabled) {
        this.usePercentValues = enabled;
    }

    @Override
    protected void drawData(Canvas canvas) {
        PieDataSet set = mData.getDataSet();
        float total = set.getYValueSum();
        if (total <= 0)
            return;
        RectF area = viewPortHandler.getContentRect();
        float radius = Math.min(area.width(), area.height()) / 2;
        RectF oval = new RectF(area.centerX() - radius, area.centerY() - radius, area.centerX() + radius, area.centerY() + radius);
        valuePaint.setColor(Color.WHITE);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        float angle = 270f;
        for (int i = 0; i < set.getYVals().size(); i++) {
            Entry e = set.getYVals().get(i);
            float sweep = e.getVal() / total * 360f;
            paint.setColor(set.getColor(i));
            // Each slice is drawn to the center, so the pie has no hole in its middle, unlike
            // MPAndroidChart, whose pie chart draws a center hole by default.
            canvas.drawArc(oval, angle, sweep, true, paint);
            double middle = Math.toRadians(angle + sweep / 2);
            float x = (float) (oval.centerX() + radius * 0.65 * Math.cos(middle)), y = (float) (oval.centerY() + radius * 0.65 * Math.sin(middle));
            if (set.isDrawValuesEnabled() && sweep > 0) {
                float value = usePercentValues ? e.getVal() / total * 100f : e.getVal();
                canvas.drawText(formatValue(value, e), x, y, valuePaint);
            }
            // the slice's x label, under its value
            if (sweep > 0 && e.getXIndex() >= 0 && e.getXIndex() < mData.getXVals().size())
                canvas.drawText(mData.getXVals().get(e.getXIndex()), x, y + valuePaint.getTextSize() * 1.2f, valuePaint);
            angle += sweep;
        }
    }
}
