/*
 * Hosts a preferences screen made of fragments and reports back to its caller whether anything
 * changed. On a fresh launch it adds an AppPrefFragment, built from the launching intent's action,
 * to the container. After recreation it finds that fragment again by the id saved in
 * onSaveInstanceState. The sendUpdateResult flag is set by reloadData and kept across recreation,
 * and finish turns it into RESULT_OK or RESULT_CANCELED. Back, from the hardware key or the
 * toolbar home button, first notifies an optional listener, then pops the fragment back stack, and
 * finishes only when the stack is empty.
 */
package com.evdevio.walnut.app;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.evdevio.walnut.app.components.Log;

public class AppPrefActivity extends WalnutActivity {

    private AppPrefFragment mFragment;
    private OnBackPressedListener mOnBackPressedListener;
    /**
     * Read only in finish to pick the result code, and saved in the instance state so recreating
     * the activity does not reset it.
     */
    private boolean sendUpdateResult = false;

    public interface OnBackPressedListener {
        void onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, " ------ onCreate ---------");
        // Set before super.onCreate so the analytics hit at the end of onCreate is tagged with
        // this class's simple name.
        TAG = AppPrefActivity.class.getSimpleName();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_pref_activity);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        getToolbar().setBackgroundColor(getResources().getColor(R.color.theme_color));
        // A fresh launch has no saved state, so it always starts with false.
        sendUpdateResult = savedInstanceState != null && savedInstanceState.getBoolean("send_update_result", false);
        // Only a fresh launch adds the fragment, because after recreation the fragment manager has
        // already restored it and adding it again would put a second copy in the container.
        if (savedInstanceState == null) {
            mFragment = AppPrefFragment.newInstance(getIntent().getAction());
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().add(R.id.app_pref_container, mFragment, null).commit();
        } else {
            // For a fragment added to a container, getId returns the container's id. If the lookup
            // finds nothing or a different type, mFragment stays null, and results for requests
            // 4501 to 4505 are then not forwarded.
            Fragment fragment = getFragmentManager().findFragmentById(savedInstanceState.getInt("running_fragment_ID"));
            if (fragment != null && fragment instanceof AppPrefFragment) {
                mFragment = (AppPrefFragment) fragment;
            }
        }

        gaActivityHit(TAG);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("send_update_result", sendUpdateResult);
        if (null != mFragment) {
            Log.d(TAG, "Saving Instance : FragID : " + mFragment.getId());
            outState.putInt("running_fragment_ID", mFragment.getId());
        }
    }

    public void onAccountsSelected() {

        FragmentManager fragmentManager = getFragmentManager();
        Fragment accountsPrefFrag = AccountsPreferenceFragment.newInstance();
        // addToBackStack makes the next back press return to the main preference fragment instead
        // of finishing. commitAllowingStateLoss lets this commit even after state was saved, but
        // the change can then be lost on restore.
        fragmentManager
                .beginTransaction()
                .replace(R.id.app_pref_container, accountsPrefFrag)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    @Override
    public void reloadData() {
        Log.i(TAG, "**** Reloading data ***");
        // Only records the change; the caller sees it when finish sets the result.
        sendUpdateResult = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv = true;
        int id = item.getItemId();
        switch(id) {
            case android.R.id.home:
                // Goes through the same path as hardware back, so the up button also pops
                // sub-screens before it closes the activity.
                onBackPressed();
                break;
            default:
                rv = super.onOptionsItemSelected(item);
                break;
        }
        return rv;
    }

    @Override
    public void onBackPressed() {

        // The listener runs on every back press, before the pop or the finish, and cannot stop
        // either one.
        if (mOnBackPressedListener != null)
            mOnBackPressedListener.onBackPressed();

        // Example: after onAccountsSelected the count is 1, so the first back press pops to the
        // main fragment and the second one finishes.
        if (getFragmentManager().getBackStackEntryCount() > 0)
            getFragmentManager().popBackStack();
        else
            if (!isFinishing())
                finish();
    }

    public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
        this.mOnBackPressedListener = onBackPressedListener;
    }

    @Override
    public void finish() {
        // Setting the result inside finish covers every caller of finish, not only back
        // navigation.
        if (sendUpdateResult) {
            setResult(Activity.RESULT_OK);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // With RESULT_OK it broadcasts an update and marks the result as changed; any other
            // result code only reaches super. Both branches return early, so super is called
            // exactly once.
            case 4448:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(this));
                        reloadData();
                        super.onActivityResult(requestCode, resultCode, data);
                        return;
                }
                super.onActivityResult(requestCode, resultCode, data);
                return;

            case 4501:
            case 4502:
            case 4503:
            case 4504:
            case 4505:
                // Forwarded only while the fragment is attached. The break then falls through to
                // the single super call below.
                if (mFragment != null && mFragment.isAdded() && !mFragment.isDetached()) {
                    mFragment.onActivityResult(requestCode, resultCode, data);
                }
                break;
        }
        // Reached for requests 4501 to 4505 and for every request code not listed above.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
