// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting): the chart legend (stored settings only).
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
