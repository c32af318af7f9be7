// Stand-in for the YPP SDK's LoadingOverlay (com.pritavan.ypp.sdk): a dialog over the screen that plays the given
// raw Lottie animation until dismissed.
package com.pritavan.ypp.sdk;

import android.app.Activity;
import android.app.Dialog;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

public class LoadingOverlay {

    /** The one overlay every SendOutwardSMSActivity shares. */
    public static LoadingOverlay instance;

    private final int style;
    private Dialog dialog;

    public LoadingOverlay(int style) {
        this.style = style;
    }

    public void show(int animationRes, Activity activity) {
        dismiss();
        LottieAnimationView animation = new LottieAnimationView(activity);
        animation.setAnimation(animationRes);
        animation.setRepeatCount(LottieDrawable.INFINITE);
        animation.playAnimation();
        dialog = new Dialog(activity);
        dialog.setCancelable(false);
        dialog.setContentView(animation);
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
