package com.evdevio.walnut.app.views;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.components.Util;

/**
 * A touch that begins in the visible top padding is refused. The parent then handles the whole
 * gesture instead of this view scrolling.
 */
public class CustomNestedScrollView extends NestedScrollView {

	private boolean topZone = false;
	private float parallexContainerHeight = 0;
	private boolean mFirstOnTouchEvent = false;

	private float mStartX;
	private float mStartY;
	/**
	 * A Custom NestedScrollView. For usage in parallex effect.
	 */
	public CustomNestedScrollView(Context context) {
		super(context);
		parallexContainerHeight = Util.dp2px(context.getResources(), context.getResources().getDimension(R.dimen.parallax_container_height));
	}

	public CustomNestedScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		parallexContainerHeight = Util.dp2px(context.getResources(), context.getResources().getDimension(R.dimen.parallax_container_height));
	}

	public CustomNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		parallexContainerHeight = Util.dp2px(context.getResources(), context.getResources().getDimension(R.dimen.parallax_container_height));

	}

	public void setParallexContainerHeight(float parallexContainerHeight){
		this.parallexContainerHeight = parallexContainerHeight;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		/**
		 * For the case, when user has scrolled the view a little before touching on the list
		 * Initially  we return false so parent view can handle touch event, then in onInterceptTouchEvent we make sure that onTouchEvent is again called with DOWN
		 * event for scrollview to handle scrolling
         */
		if(mFirstOnTouchEvent){
			ev.setAction(MotionEvent.ACTION_DOWN);
			ev.setLocation(mStartX, mStartY);
			mFirstOnTouchEvent = false;
		}
        if(ev.getAction() == MotionEvent.ACTION_DOWN) {
            // The top zone is the padding still on screen. For example, padding 300 with scrollY
            // 100 refuses touches with y below 200.
            topZone = getPaddingTop() - this.getScrollY() > ev.getY();
        }

		if(topZone){
			if(ev.getAction() == MotionEvent.ACTION_UP){
				topZone = false;
			}
			return false;
		}else{
			return super.onTouchEvent(ev);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(ev.getAction() == MotionEvent.ACTION_DOWN){
		    // The DOWN position is kept so onTouchEvent can replay it as a DOWN at the same point.
		    mFirstOnTouchEvent = true;
			mStartX = ev.getX();
			mStartY = ev.getY();
        }
        return super.onInterceptTouchEvent(ev);
	}
}
