// Stand-in for MPAndroidChart's (v2.0.x) animation.Easing: the easing options the app names.
package com.github.mikephil.charting.animation;

public class Easing {

    public enum EasingOption {
        EaseOutCubic
    }
}
