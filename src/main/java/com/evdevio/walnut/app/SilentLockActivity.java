/*
 * Has no screen of its own: it launches the lock verification screen for a result and closes based
 * on the outcome. A cancelled check records lock-verified value 1. It then finishes either just
 * itself (for the permanent-lock prompt) or the whole task affinity. A successful check resets the
 * stored background time to 0 and records value 2. The started flag is saved with the instance
 * state so recreation does not launch the verify screen twice.
 */
package com.evdevio.walnut.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.evdevio.walnut.app.components.Lock;

public class SilentLockActivity extends AppCompatActivity {
    private static final String TAG = SilentLockActivity.class.getSimpleName();
    private String mDisplayString;
    private boolean mVerifyStarted;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this be started from a non-activity context. The utmSource
     * argument becomes the display string passed on to the verify screen.
     */
    public static Intent launchIntent(Context context, String utmSource) {
        Intent intent = new Intent(context, SilentLockActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("DisplayString", utmSource);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The verify screen is started once; after recreation it is started again only if it is
        // not already open. The display string then comes from the saved state, since the launch
        // intent is not read then.
        if (savedInstanceState == null) {
            mDisplayString = getIntent().getStringExtra("DisplayString");
            startActivityForResult(Lock.getVerifySecuritySetupIntent(this, mDisplayString), 4500);
            mVerifyStarted = true;
        } else {
            mDisplayString = savedInstanceState.getString("DisplayString");
            mVerifyStarted = savedInstanceState.getBoolean("VerifyStarted");
            if (!mVerifyStarted) {
                startActivityForResult(Lock.getVerifySecuritySetupIntent(this, mDisplayString), 4500);
                mVerifyStarted = true;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared so that, if this activity is recreated while still open, onCreate launches
        // verification again.
        mVerifyStarted = false;

        // These two steps run for every result code. Only RESULT_CANCELED and RESULT_OK finish the
        // activity; any other code leaves it open.
        WalnutApp.getInstance().mActivityLifecycleCallbacks.setLastActivityStopTime(System.currentTimeMillis());
        WalnutApp.broadcastHideBalance(LocalBroadcastManager.getInstance(this), false);

        if (resultCode == RESULT_CANCELED) {
            Lock.getInstance(this).setLockVerified(1);
            // The permanent-lock prompt closes only this activity. Any other prompt also closes
            // the activities below it in the task that share its affinity.
            if(mDisplayString.equals(getString(R.string.permanent_lock))){
                finish();
            } else {
                ActivityCompat.finishAffinity(this);
            }

        } else if (resultCode == RESULT_OK) {
            Lock.getInstance(this).setAppBackgroundTime(0);
            Lock.getInstance(this).setLockVerified(2);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("DisplayString", mDisplayString);
        outState.putBoolean("VerifyStarted", mVerifyStarted);
    }
}
