/*
 * A RelativeLayout that plays a slide animation each time its visibility is set through
 * setVisibility.
 */
package com.evdevio.walnut.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.evdevio.walnut.app.R;

public class ButtonsBar extends RelativeLayout {

    /**
     * Kept from the constructor and used to load the slide animations.
     */
    private Context context;

    public ButtonsBar(Context context) {
        super(context);
        this.context = context;
    }

    public ButtonsBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public ButtonsBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * VISIBLE starts slide_up, while INVISIBLE and GONE both start slide_down; the animation
     * starts before the new visibility is applied.
     */
    @Override
    public void setVisibility(int visibility){
        if(visibility == View.VISIBLE)
            startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_up));
        else
            startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_down));
        super.setVisibility(visibility);
    }
}
