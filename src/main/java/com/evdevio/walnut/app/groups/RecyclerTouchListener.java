/*
 * An item touch listener that never intercepts, so every touch goes on to the list's rows; its
 * other two callbacks ignore their input.
 */
package com.evdevio.walnut.app.groups;

import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public final
class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    @Override
    public final boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        return false;
    }

    @Override
    public final void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public final void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
}
