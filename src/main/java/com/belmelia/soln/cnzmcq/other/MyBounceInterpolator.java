/*
 * Maps animation progress t to 1 - e^(-t/amplitude)·cos(frequency·t), a damped oscillation that
 * starts at 0 for t=0 and settles toward 1.
 */
package com.belmelia.soln.cnzmcq.other;

import android.view.animation.Interpolator;

public class MyBounceInterpolator implements Interpolator {
    private double mAmplitude = 1;
    private double mFrequency = 10;

    public MyBounceInterpolator(double amplitude, double frequency) {
        mAmplitude = amplitude;
        mFrequency = frequency;
    }

    public float getInterpolation(float time) {
        return (float) (-1 * Math.pow(Math.E, -time / mAmplitude) *
                Math.cos(mFrequency * time) + 1);
    }
}
