/*
 * Runs the follow-up once the rating card's fade ends: it detaches itself from the card's
 * animator, records in the activity's preferences that the card should stay hidden, removes the
 * card from layout and opens the app's store listing. Only the end callback does any work.
 */
package com.evdevio.walnut.app.summary;

import android.animation.Animator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

// Hides the rating card, then opens the app's store page
public final class RateAppAnimatorListener implements Animator.AnimatorListener {
    public final DismissRateClickListener dismissListener;

    public RateAppAnimatorListener(DismissRateClickListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // A view's animate() returns the same animator each time, and its listener persists, so
        // clearing it stops later animations on the card from rerunning this handler.
        dismissListener.activity.rateAppCard.animate().setListener(null);
        dismissListener.activity.prefs.edit().putBoolean("Pref-DontShowRateDialog", true).apply();
        dismissListener.activity.rateAppCard.setVisibility(View.GONE);

        try {
            // The market: scheme opens the store app, and the flags start it in its own task.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + dismissListener.activity.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            dismissListener.activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app handles market: links, the same listing is opened by its web address.
            dismissListener.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + dismissListener.activity.getPackageName())));
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
