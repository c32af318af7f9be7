/*
 * Final step of the help flow. On show it labels the parent's action DONE and displays the
 * acknowledgement number from LOCNeedHelpActivity.userAcknowledgementNo when one is set. Its
 * action only calls the parent's OnActionDone, which finishes the activity when this step is
 * current.
 */
package com.evdevio.walnut.app.loc.views;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.loc.components.LOCNeedHelpInterface;

class LOCNeedHelpConfirmView implements LOCNeedHelpInterface {

    private Context mContext;
    private FrameLayout mRootView;

    private boolean isShowing;
    private LOCRegistrationParentInterface mParent;



    public LOCNeedHelpConfirmView(Activity context,LOCRegistrationParentInterface parent) {
        isShowing = false;
        mContext = context;
        mParent = parent;
        LayoutInflater mInflater = LayoutInflater.from(mContext);
        mRootView = (FrameLayout) mInflater.inflate(R.layout.fragment_loc_need_help_confirm, null);
        setupViews();
    }

    public View GetView() {
        return mRootView;
    }

    @Override
    public void OnShow() {
        // isShowing must be set first, because setupViews changes nothing unless the step is
        // showing.
        isShowing = true;
        mParent.ShowActionText(true,"DONE");
        setupViews();
    }

    @Override
    public void OnHide() {
        isShowing = false;
        // Leaves the parent's action button enabled for whichever step comes next.
        mParent.EnableActionText(true);
    }

    @Override
    public void OnDestroy() {

    }

    @Override
    public void OnAction() {
        mParent.OnActionDone();
    }

    private void setupViews() {
        TextView ackNumberText;

        if(isShowing) {
            ackNumberText = mRootView.findViewById(R.id.acknowledgemnt_no);

            // Hidden first, so an empty number leaves no stale text from an earlier show.
            ackNumberText.setVisibility(View.GONE);

            if(!TextUtils.isEmpty(LOCNeedHelpActivity.userAcknowledgementNo))
            {
                ackNumberText.setVisibility(View.VISIBLE);
                ackNumberText.setText("Your Ackn. No. : " + LOCNeedHelpActivity.userAcknowledgementNo);
            }
        }
    }
}
