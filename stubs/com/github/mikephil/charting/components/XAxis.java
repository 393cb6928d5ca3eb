// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting): the x axis; when enabled with labels, the bar charts write the x values under their bars.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition {TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE}

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }
}
