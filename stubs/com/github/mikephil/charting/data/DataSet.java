// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting): the entries of one series with their colours.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> {
    protected List<T> yVals;
    protected String label;
    protected List<Integer> colors = new ArrayList<>();
    protected boolean drawValues = true;

    public DataSet(List<T> yVals, String label) {
        this.yVals = yVals;
        this.label = label;
        colors.add(Color.rgb(140, 234, 255));
    }

    public List<T> getYVals() {
        return yVals;
    }

    public void setColor(int color) {
        colors = new ArrayList<>();
        colors.add(color);
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public int getColor(int index) {
        return colors.get(index % colors.size());
    }

    public void setDrawValues(boolean enabled) {
        this.drawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    /**
     * The maximum starts at 0, so a set whose values are all negative gives 0 in this stub, unlike
     * MPAndroidChart, which returns the largest value even when it is negative.
     */
    public float getYMax() {
        float max = 0;
        for (T e : yVals) {
            max = Math.max(max, e.getVal());
        }
        return max;
    }

    public float getYValueSum() {
        float sum = 0;
        for (T e : yVals) {
            sum += e.getVal();
        }
        return sum;
    }
}
