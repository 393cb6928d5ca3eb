/*
 * Custom view that draws a light gray ring inside its padding, then a primary-colored arc over it
 * from the top, clockwise, in proportion to progress over maximum. Both setters redraw at once.
 */
package com.belmelia.soln.cnzmcq.other;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.belmelia.soln.cnzmcq.R;

/**
 * A ring filled clockwise from the top by progress / maximum.
 */
public class CircularProgressBar extends View {
    private float maximum = 100;
    private float progress = 0;
    private Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint frontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF oval = new RectF();

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is 4dp in pixels; at density 2 that is 8 pixels.
        float stroke = 4 * getResources().getDisplayMetrics().density;
        backPaint.setStyle(Paint.Style.STROKE);
        backPaint.setStrokeWidth(stroke);
        backPaint.setColor(Color.LTGRAY);
        frontPaint.setStyle(Paint.Style.STROKE);
        frontPaint.setStrokeWidth(stroke);
        frontPaint.setStrokeCap(Paint.Cap.ROUND);
        frontPaint.setColor(getResources().getColor(R.color.colorPrimary));
    }

    public void setMaximum(float maximum) {
        this.maximum = maximum;
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ring is inset by half the stroke width so the stroke is not clipped at the view's
        // edges.
        float half = backPaint.getStrokeWidth() / 2;
        oval.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        canvas.drawOval(oval, backPaint);
        // Progress is capped at maximum: 25 of 100 sweeps 90 degrees from -90, the top. A maximum
        // or progress of zero or less draws only the gray ring.
        if (maximum > 0 && progress > 0) {
            canvas.drawArc(oval, -90, 360 * Math.min(progress, maximum) / maximum, false, frontPaint);
        }
    }
}
