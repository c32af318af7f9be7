// Stand-in for MPAndroidChart's (v2.0.x) components.Legend: the legend options of a chart.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class Legend {

    public enum LegendPosition {
        RIGHT_OF_CHART_CENTER
    }

    public enum LegendForm {
        CIRCLE
    }

    private boolean mEnabled = true;
    private LegendPosition mPosition = LegendPosition.RIGHT_OF_CHART_CENTER;
    private LegendForm mForm = LegendForm.CIRCLE;
    private List<Integer> mColors = new ArrayList<>();
    private List<String> mLabels = new ArrayList<>();
    private int mTextColor = Color.BLACK;
    private float mTextSize = 10f;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setPosition(LegendPosition position) {
        mPosition = position;
    }

    public void setForm(LegendForm form) {
        mForm = form;
    }

    /**
     * Ignored here; in MPAndroidChart it sets the size of the legend's colour forms.
     */
    public void setFormSize(float size) {
    }

    /** The legend shows these colours and labels instead of the data sets'. */
    public void setCustom(List<Integer> colors, List<String> labels) {
        mColors = colors;
        mLabels = labels;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public void setTextSize(float size) {
        mTextSize = size;
    }

    /**
     * The spacing and offset setters here all do nothing, unlike MPAndroidChart's.
     */
    public void setXEntrySpace(float space) {
    }

    public void setYEntrySpace(float space) {
    }

    public void setXOffset(float offset) {
    }

    public void setYOffset(float offset) {
    }

    public void setHeightMargin(float margin) {
    }
}
