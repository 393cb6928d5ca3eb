// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting): a y axis (stored settings only).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
