/*
 * Scrolls the activity's message list to the saved position pos. About 300 ms later, it looks up
 * that row and, if the row is laid out and the activity is not finishing, cross-fades its
 * background as a brief highlight.
 */
package com.evdevio.walnut.app.prioritysms.views;

import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.evdevio.walnut.app.components.Util;

import com.evdevio.walnut.app.R;
class SmsSenderActivity$11
implements Runnable {
    final SmsSenderActivity activity;

    SmsSenderActivity$11(SmsSenderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.mList.scrollToPosition(this.activity.pos);
        this.activity.mList.postDelayed(new Runnable(){

            @Override
            public void run() {
                LinearLayoutManager layoutManager = (LinearLayoutManager)activity.mList.getLayoutManager();
                View view = layoutManager.findViewByPosition(activity.pos);
                if (view != null && !activity.isFinishing()) {
                    // briefly highlight the item that was scrolled to
                    Util.crossfadeBackground(activity, view, R.color.sms_scroll_highlight, R.color.transparent, 2000);
                }
                // pos is reset to -1 whether or not a row was found and highlighted, so the saved
                // position is used up by this one attempt.
                activity.pos = -1;
            }
        }, 300);
    }
}
