/*
 * Keeps the app's own unlock state in a process-wide singleton, layered on the device keyguard. A
 * verified state of 2 lapses back to 0 once the app has spent more than 15 seconds in the
 * background. That lapse is measured from the time passed to setAppBackgroundTime and is checked
 * lazily in getLockVerified. Changes are announced through a LocalBroadcastManager. The static
 * helpers report whether the device has a secure keyguard, which needs Lollipop or later, and
 * build the system confirm-credential intent that doVerifyLock launches.
 */
package com.evdevio.walnut.app.components;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;

public class Lock {
    private static final String TAG = Lock.class.getSimpleName();
    /**
     * Created on first getInstance. Its broadcast manager is bound from the first Context passed
     * in, and later contexts are ignored.
     */
    private static Lock sLock;
    private long mAppBackgroundTime = 0;
    /**
     * Lock-out window in milliseconds, here 15000.
     */
    private long mLockOutTime = 15*1000;
    private int mLockVerified = 0; // use getLockVerified to get the valid status considering the time elapsed

    private LocalBroadcastManager mLocalBroadcastManager;

    public static Lock getInstance(Context context)
    {
        if(sLock == null) {
            sLock = new Lock();
            sLock.mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
        }

        return sLock;
    }

    /**
     * Expiry is checked only when this getter is called. Example: backgrounded at time T and
     * checked at T+16000 ms; 16000 > 15000, so the state resets to 0 and a change is broadcast. A
     * background time of 0 means none was recorded, and the state never expires.
     */
    public int getLockVerified() {
        if(mLockVerified == 2)
        {
            if (mAppBackgroundTime != 0 && System.currentTimeMillis() - mAppBackgroundTime > mLockOutTime)
            {
                mLockVerified = 0;
                WalnutApp.broadcastSecurityChanged(mLocalBroadcastManager, false);
            }

        }

        return mLockVerified;
    }

    /**
     * Broadcasts on every call, even when the value is unchanged.
     */
    public void setLockVerified(int lockVerified) {
        this.mLockVerified = lockVerified;
        WalnutApp.broadcastSecurityChanged(mLocalBroadcastManager, false);
    }

    /**
     * Unlike setLockVerified, this sends no broadcast.
     */
    public void reset()
    {
        mLockVerified = 0;
    }

    public void setAppBackgroundTime(long appBackgroundTime) {
        this.mAppBackgroundTime = appBackgroundTime;
    }

    public static boolean doesDeviceSupportDetectingSecuritySetup()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            return true;
        }
        else
            return false;
    }

    public static boolean doesDeviceHaveSecuritySetup(Context context)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
            return keyguardManager.isKeyguardSecure();
        }
        else
            return false;
    }
    /**
     * Returns 0 whenever the device has no secure keyguard, whatever is stored. Otherwise it
     * returns the saved unlock type, which defaults to 0.
     */
    public static int getLockType(Context context, SharedPreferences prefs)
    {
        int lockType = 0;
        if(doesDeviceHaveSecuritySetup(context)) {
            lockType = prefs.getInt(context.getResources().getString(R.string.key_security_unlock_type), 0);
        }
        return lockType;
    }

    /**
     * Told whether the device lock was confirmed, with the request code of the ask.
     */
    public interface OnLockVerifiedListener {
        void onLockVerified(int requestCode, boolean secureLockVerified);
    }

    /**
     * The listener hears at once when no confirmation is asked for: true when the lock was
     * confirmed within the lock-out time, false when the device has no secure lock to confirm.
     * Otherwise the confirm screen opens, and its result reaches the activity under requestCode.
     */
    public void doVerifyLock(Activity activity, OnLockVerifiedListener listener, int requestCode) {
        if (getLockVerified() == 2) {
            listener.onLockVerified(requestCode, true);
            return;
        }
        // With no secure keyguard, no intent is built and the caller is told false at once.
        Intent intent = doesDeviceHaveSecuritySetup(activity)
                ? getVerifySecuritySetupIntent(activity, activity.getString(R.string.verify_to_update_balance)) : null;
        if (intent == null) {
            listener.onLockVerified(requestCode, false);
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Below Lollipop this returns null. The description argument is empty, so only the title shows
     * on the confirm screen.
     */
    public static Intent getVerifySecuritySetupIntent(Context context, String title) {

        Intent intent = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
            intent = km.createConfirmDeviceCredentialIntent(title, "");

        }
        return intent;
    }
}
