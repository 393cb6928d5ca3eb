// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting): the settings shared by the axes.
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
    protected boolean drawGridLines = true;
    protected boolean drawLabels = true;
    protected boolean drawAxisLine = true;

    /**
     * Grid lines and axis lines are never drawn by the charts in this stub, so drawGridLines and
     * drawAxisLine have no effect, unlike MPAndroidChart.
     */
    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public void setDrawLabels(boolean enabled) {
        this.drawLabels = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        this.drawAxisLine = enabled;
    }
}
