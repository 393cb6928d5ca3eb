// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting): the area of the view the chart draws in.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    private final RectF contentRect = new RectF();

    public void setChartDimens(float width, float height, float padding) {
        contentRect.set(padding, padding, width - padding, height - padding);
    }

    public RectF getContentRect() {
        return contentRect;
    }
}
