package com.evdevio.walnut.app.prioritysms.views;

import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.evdevio.walnut.app.components.Util;

import com.evdevio.walnut.app.R;
class SmsSenderActivity$11
implements Runnable {
    final SmsSenderActivity this$0;

    SmsSenderActivity$11(SmsSenderActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public void run() {
        // The list scrolls to the saved position first, then waits 300 ms so the row is laid out
        // before its view is looked up.
        this.this$0.mList.scrollToPosition(this.this$0.pos);
        this.this$0.mList.postDelayed(new Runnable(){

            @Override
            public void run() {
                LinearLayoutManager layoutManager = (LinearLayoutManager)SmsSenderActivity$11.this.this$0.mList.getLayoutManager();
                View view = layoutManager.findViewByPosition(SmsSenderActivity$11.this.this$0.pos);
                if (view != null && !SmsSenderActivity$11.this.this$0.isFinishing()) {
                    // briefly highlight the item that was scrolled to
                    Util.crossfadeBackground(SmsSenderActivity$11.this.this$0, view, R.color.sms_scroll_highlight, R.color.transparent, 2000);
                }
                // pos is reset to -1 even when the row had no view or the activity was finishing.
                SmsSenderActivity$11.this.this$0.pos = -1;
            }
        }, 300);
    }
}
