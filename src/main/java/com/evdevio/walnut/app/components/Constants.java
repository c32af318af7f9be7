/*
 * Shared defaults for the app's charts and UI: the easing curve and animation length in
 * milliseconds for each chart type from the charting library, plus assorted thresholds and a
 * payment status string. Every field is public, static and not final, so any code may change it at
 * runtime.
 */
package com.evdevio.walnut.app.components;

import com.github.mikephil.charting.animation.Easing;

public class Constants {


    public static boolean DISCOUNT_ENABLED_DEFAULT = false;
    public static Easing.EasingOption EasingOptionBar = Easing.EasingOption.EaseOutCubic;
    public static Easing.EasingOption EasingOptionPie = Easing.EasingOption.EaseOutCubic;
    public static Easing.EasingOption EasingOptionLine = Easing.EasingOption.EaseOutCubic;

    public static int PIE_CHART_ANIM_DURATION = 800;

    public static int BAR_GRAPH_ANIM_DURATION = 500;
    public static int HORIZONTAL_BAR_CHART_ANIM_DURATION = 500;
    public static int LINE_CHART_ANIM_DURATION = 500;

    /**
     * 5 * 60 = 300 seconds, that is, five minutes.
     */
    public static int REMINDER_DIFFERENCE_IN_SECONDS = 5 * 60;

    public static float DRAG_DISMISS_THRESHOLD = 0.75f;

    public static int assumedWidth = 1000;
    public static int assumedHeight = 563;


    public static String POST_PAYMENT_RESPONSE_STATUS = "0300";

    public enum ViewType {
        NONE,
        MONTH_GRAPH,
        CATEGORY_CHART,
        MERCHANT_GRAPH,
        WEEK_GRAPH,
        ACCOUNT_INFO,
        ACCOUNT_TOTAL
    }

    /**
     * Values are listed in the order the tap target moves through: not shown, due to show, then
     * shown.
     */
    public enum SearchTapTargetStates {
        DONT_SHOW,
        SHOW,
        SHOWN,
    }
}
