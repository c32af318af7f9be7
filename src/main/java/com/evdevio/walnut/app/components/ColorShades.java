/*
 * Blends two ARGB colours channel by channel. The fluent setters store the two ends and the shade,
 * and generate() interpolates alpha, red, green and blue separately before packing them again.
 * Fields left unset are 0, which is transparent black.
 */
package com.evdevio.walnut.app.components;

import android.graphics.Color;

/**
 * A colour part way between two colours: shade 0 gives the first, 1 the second, each channel
 * blended linearly.
 */
public class ColorShades {
    private int mFromColor;
    private int mToColor;
    private float mShade;

    public ColorShades setFromColor(int fromColor) {
        mFromColor = fromColor;
        return this;
    }

    public ColorShades setToColor(int toColor) {
        mToColor = toColor;
        return this;
    }

    public ColorShades setShade(float shade) {
        mShade = shade;
        return this;
    }

    public int generate() {
        return Color.argb(blend(Color.alpha(mFromColor), Color.alpha(mToColor)),
                blend(Color.red(mFromColor), Color.red(mToColor)),
                blend(Color.green(mFromColor), Color.green(mToColor)),
                blend(Color.blue(mFromColor), Color.blue(mToColor)));
    }

    private int blend(int from, int to) {
        // Linear step, rounded to the nearest int. For example, from 0 to 255 at shade 0.5 gives
        // 127.5, which rounds to 128. The shade must stay within 0..1 for every channel to stay
        // within 0..255.
        return Math.round(from + (to - from) * mShade);
    }
}
