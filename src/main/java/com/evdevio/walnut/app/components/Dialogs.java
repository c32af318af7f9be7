/*
 * Shows a dialog asking the user to exempt the app from battery optimisation, with a short demo
 * animation built from a touch image, a ripple view and a knob image. Enable opens a system
 * settings screen, and Ignore shows a hint. Each button and a cancel send an analytics hit, and
 * closing the dialog sets Pref-BatteryOptimizeCardCancelled. Once the dialog is shown,
 * animateTouch reveals the touch image and then chains into animateRipple, which reveals the
 * ripple and swaps the knob to its finished image.
 */
package com.evdevio.walnut.app.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;

public class Dialogs {
    private static final String TAG = "Dialogs";

    // Ask user to stop battery optimising for our process
    public static void showBatteryOptimisationDialog(Activity activity) {
        final Activity mActivity = activity;
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        final LinearLayout mBatteryOptView = (LinearLayout) inflater.inflate(R.layout.dialog_battery_optimisation, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.ActivityThemeTransparent);
        builder.setView(mBatteryOptView);

        ImageView demoKnob = (ImageView) mBatteryOptView.findViewById(R.id.demo_knob);
        builder.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The activity may be finishing by the time the button is pressed, and the handler
                // then returns before launching anything or sending the stats hit.
                if (mActivity==null || mActivity.isFinishing())
                    return;
                Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                // A null from resolveActivity means no activity handles the intent, and
                // startActivityForResult would then throw ActivityNotFoundException. The result
                // comes back to the activity's onActivityResult under request code 4520.
                if (mActivity.getPackageManager().resolveActivity(intent, 0) != null) {
                    mActivity.startActivityForResult(intent, 4520);
                }
                else {
                    // Fall back to the vendor's background optimisation screen
                    intent.setAction("com.android.settings.action.BACKGROUND_OPTIMIZE");
                    intent.setClassName("com.android.settings",
                            "com.android.settings.Settings.BgOptimizeAppListActivity");
                    // If neither intent resolves, nothing is launched, yet the Enable hit below is
                    // still sent.
                    if (mActivity.getPackageManager().resolveActivity(intent, 0) != null)
                        mActivity.startActivityForResult(intent, 4520);
                }

                WalnutApp.getInstance().sendAppStatsHit("BatteryOptimisation",
                        "Enable", 0);
            }
        });
        builder.setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WalnutApp.getInstance().sendAppStatsHit("BatteryOptimisation",
                        "Ignore", 0);
                Toast.makeText(mActivity,
                        "You can provide background access under notification settings in the app",
                        Toast.LENGTH_SHORT).show();
            }
        });
        // Cancelling, for example with the back key, closes the dialog without a button press, so
        // it is counted as Ignore too, though without the toast.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                WalnutApp.getInstance().sendAppStatsHit("BatteryOptimisation",
                        "Ignore", 0);
            }
        });
        // AlertDialog dismisses itself after either button and after a cancel, so this flag is set
        // however the dialog closes, Enable included.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                PreferenceManager.getDefaultSharedPreferences(mActivity).edit()
                        .putBoolean("Pref-BatteryOptimizeCardCancelled", true).apply();
            }
        });
        final AlertDialog dialog = builder.create();
        // The demo starts on show rather than straight after create because a circular reveal
        // needs its view attached to a window.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                // Animate here
                animateTouch(mActivity, mBatteryOptView);
                return;
            }
        });
        dialog.show();
    }

    /**
     * createCircularReveal throws on a view that is not attached to a window, so the animation is
     * skipped when the view is detached or the activity is finishing.
     */
    private static void animateTouch(final Activity activity, final View parent) {
        final ImageView demoTouch = (ImageView) parent.findViewById(R.id.demo_touch);

        if (activity.isFinishing() || !demoTouch.isAttachedToWindow())
            return;

        // The reveal grows from radius 0 to half the width around the point (height / 2, width /
        // 2); for a 100 by 100 view that is the centre (50, 50) with a final radius of 50.
        Animator anim = android.view.ViewAnimationUtils.createCircularReveal(demoTouch,
                demoTouch.getHeight() / 2, demoTouch.getWidth() / 2, 0f, demoTouch.getWidth() / 2);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                demoTouch.setVisibility(View.VISIBLE);
            }
            @Override public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The ripple is chained from the end of the touch reveal. With the 1500 ms delay,
                // the 500 ms reveal and the 300 ms ripple, the knob changes about 2.3 s after the
                // dialog appears.
                animateRipple(activity, parent);
                demoTouch.setVisibility(View.GONE);
            }
        });
        // INVISIBLE keeps the view in the layout but hidden during the start delay, and
        // onAnimationStart then makes it visible.
        demoTouch.setVisibility(View.INVISIBLE);
        anim.setStartDelay(1500);
        anim.setDuration(500);
        anim.start();
    }

    private static void animateRipple(final Activity activity, final View view) {
        final ImageView touchImage = (ImageView) view.findViewById(R.id.demo_touch);
        final View demoRipple = view.findViewById(R.id.demo_ripple);
        final ImageView demoImage = (ImageView) view.findViewById(R.id.demo_knob);

        // The check runs again here because this starts after the 1500 ms delay and 500 ms reveal,
        // and the dialog may have closed in the meantime.
        if (activity.isFinishing() || !demoRipple.isAttachedToWindow())
            return;

        // The ripple is centred at the touch image's x position (its left edge plus translation)
        // and at mid-height of the ripple view. It grows to the ripple view's full width, so it
        // still covers the view when it starts near an edge.
        Animator anim = android.view.ViewAnimationUtils.createCircularReveal(demoRipple,
                (int) touchImage.getX(), demoRipple.getHeight() / 2, 0f, demoRipple.getWidth());
        anim.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                demoRipple.setVisibility(View.VISIBLE);
            }
            @Override public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                demoRipple.setVisibility(View.GONE);
                // The knob keeps its done image afterwards, because nothing restarts the sequence.
                demoImage.setImageResource(R.drawable.demo_battery_optimization_knob_done);
            }
        });
        demoRipple.setVisibility(View.INVISIBLE);
        anim.setDuration(300);
        anim.start();
    }
}
