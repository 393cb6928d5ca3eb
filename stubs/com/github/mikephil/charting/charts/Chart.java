// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting): the base of the charts, a ViewGroup
// that holds its data and draws it, its description and, without data, a notice.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

public abstract class Chart<T extends ChartData<?>> extends ViewGroup {
    protected T mData;
    protected String description = "";
    protected Legend legend = new Legend();
    protected ViewPortHandler viewPortHandler = new ViewPortHandler();
    protected boolean touchEnabled = true;
    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DecimalFormat defaultFormat = new DecimalFormat("###,###,##0.#");

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        valuePaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
        valuePaint.setColor(Color.DKGRAY);
    }

    public void setData(T data) {
        mData = data;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    public void setDescription(String description) {
        this.description = description;
        invalidate();
    }

    /**
     * The legend's settings are only kept and no legend is ever drawn here, unlike MPAndroidChart,
     * which draws it beside the chart.
     */
    public Legend getLegend() {
        return legend;
    }

    /**
     * Only stored in this stub and never read, whereas in MPAndroidChart it turns all touch
     * gestures on the chart on or off.
     */
    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    /**
     * Children are not laid out in this stub, whereas MPAndroidChart's Chart lays every child out
     * over the chart's full bounds.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewPortHandler.setChartDimens(w, h, 8 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        if (mData == null) {
            valuePaint.setColor(Color.DKGRAY);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, valuePaint);
            return;
        }
        valuePaint.setTypeface(mData.getValueTypeface());
        drawData(canvas);
        if (description.length() > 0) {
            valuePaint.setColor(Color.DKGRAY);
            valuePaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, viewPortHandler.getContentRect().right, viewPortHandler.getContentRect().bottom, valuePaint);
        }
    }

    protected abstract void drawData(Canvas canvas);

    protected String formatValue(float value, Entry entry) {
        ValueFormatter formatter = mData.getValueFormatter();
        return formatter != null ? formatter.getFormattedValue(value, entry, 0, viewPortHandler) : defaultFormat.format(value);
    }
}
