/*
 * Subclasses the library's sliding-up panel without changing its behaviour, and exposes the three
 * standard view constructors so layouts can inflate it under this package.
 */
package com.belmelia.soln.cnzmcq.other;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The library's sliding-up panel (com.sothree.slidinguppanel 3.4.0) under the project's name.
 */
public class SlidingUpPanelLayout extends com.sothree.slidinguppanel.SlidingUpPanelLayout {

    public SlidingUpPanelLayout(Context context) {
        super(context);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
