/*
 * Handles clicks on reminder rows by inspecting the clicked view's tag. A statement holder opens
 * its bill details, and an event holder opens an event dialog kept in homeLayout.mEventDialog; any
 * other tag, or none, is ignored.
 */
package com.evdevio.walnut.app;

import android.view.View;

import com.evdevio.walnut.app.adapters.ReminderAdapterRecycler;
import com.evdevio.walnut.app.components.Event;

class HomeLayoutReminderClickListener implements View.OnClickListener {
    HomeLayoutReminderClickListener(HomeLayout homeLayout) {
        this.homeLayout = homeLayout;
    }

    private final HomeLayout homeLayout;

    @Override
    public void onClick(View v) {
        if (v.getTag() == null) return;

        if (v.getTag() instanceof ReminderAdapterRecycler.StmtHolder) {
            ReminderAdapterRecycler.StmtHolder stmtHolder = (ReminderAdapterRecycler.StmtHolder) v.getTag();
            homeLayout.showBillDetails(stmtHolder.stmt);
        } else if (v.getTag() instanceof ReminderAdapterRecycler.EventHolder) {
            ReminderAdapterRecycler.EventHolder eventHolder = (ReminderAdapterRecycler.EventHolder) v.getTag();
            // Allows one event dialog at a time. A new one opens only when none is stored, and its
            // dismiss listener clears the field so a later click can open another. Holders without
            // an event do nothing.
            if (homeLayout.mEventDialog == null && eventHolder.event != null) {
                homeLayout.mEventDialog = Event.showEventDialog(homeLayout.mContext,
                        eventHolder.event, homeLayout.mCopyToClipBoard);
                homeLayout.mEventDialog.setOnDismissListener((dialog) -> homeLayout.mEventDialog = null);
            }
        }
    }
}
