/*
 * Hosts the expense preference fragment under a custom toolbar and can swap in an accounts
 * preference fragment on the back stack. It reports RESULT_OK to its caller once reloadData has
 * raised sendUpdateResult, and RESULT_CANCELED otherwise. The flag and the id of the first
 * fragment are saved in onSaveInstanceState and read back in onCreate. onBackPressed notifies an
 * optional listener and then pops the back stack or finishes. Because of this, going back from the
 * accounts fragment returns to the expense preferences instead of closing the screen.
 */
package com.evdevio.walnut.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdevio.walnut.app.components.Log;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AppExpenseSettingsActivity extends AppCompatActivity
{
    private static final String TAG = AppExpenseSettingsActivity.class.getSimpleName();

    /**
     * Set by reloadData and restored from the "send_update_result" key after re-creation; only
     * finish reads it.
     */
    private boolean sendUpdateResult = false;
    private LinearLayout mToolbarLL;
    private AppPrefExpenseFragment mFragment;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.i(TAG, " ------ onCreate ---------");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_settings_activity);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.walnut_title_maroon));
        }

        mToolbarLL = ((LinearLayout) findViewById(R.id.toolbar_ll));
        mToolbarLL.setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_toolbar));

        ImageView closeIV = (ImageView) findViewById(R.id.app_bar_close);
        closeIV.setOnClickListener((view) -> onBackPressed());

        // On a fresh start the fragment is added here. After re-creation the FragmentManager has
        // already restored it, so it is only looked up again.
        if(savedInstanceState == null)
        {
            mFragment = AppPrefExpenseFragment.newInstance(getIntent().getAction());
            getFragmentManager().beginTransaction().add(R.id.fragment_holder, mFragment, null).commit();
        }
        else
        {
            sendUpdateResult = savedInstanceState.getBoolean("send_update_result", false);
            // If no id was stored, getInt yields 0. When the lookup fails or finds another type,
            // mFragment stays null.
            Fragment runningFragment = getFragmentManager().findFragmentById(savedInstanceState.getInt("running_fragment_ID"));
            if (runningFragment != null && runningFragment instanceof AppPrefExpenseFragment)
            {
                mFragment = (AppPrefExpenseFragment) runningFragment;
            }
        }

        Tracker t = ((WalnutApp) getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Sets the toolbar title to the text the caller passes in.
     */
    public void onSectionAttached(String title)
    {
        TextView toolbarTextView = (TextView) mToolbarLL.findViewById(R.id.title);
        toolbarTextView.setText(title);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // The flag is written on every save, even when there is no fragment id to store.
        savedInstanceState.putBoolean("send_update_result", sendUpdateResult);
        if(mFragment != null)
        {
            Log.d(TAG, "Saving Instance : FragID : "+mFragment.getId());
            savedInstanceState.putInt("running_fragment_ID", mFragment.getId());
        }
    }

    public void reloadData()
    {
        Log.i(TAG, "**** Reloading data ***");

        // Only marks the outcome; finish then reports RESULT_OK to the caller.
        sendUpdateResult = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // The listener runs first and cannot cancel the back handling that follows.
        if(mOnBackPressedListener != null)
        {
            mOnBackPressedListener.onBackPressed();
        }

        // When launched with either of these actions, back finishes the activity straight away,
        // even with the accounts fragment on the back stack.
        if(getIntent() != null && (TextUtils.equals(getIntent().getAction(), "ShowNotificationsSettings")
                 || TextUtils.equals(getIntent().getAction(), "SuppressSmsNotifications")))
        {
            if(!isFinishing())
            {
                finish();
            }
        }
        else if (getFragmentManager().getBackStackEntryCount() > 0)
        {
            getFragmentManager().popBackStack();
        }
        else if(!isFinishing())
        {
            finish();
        }
    }

    private OnBackPressedListener mOnBackPressedListener;
    /**
     * Holds a single listener, so a new call replaces the old one; passing null clears it.
     */
    public void setOnBackPressedListener(OnBackPressedListener listener)
    {
        mOnBackPressedListener = listener;
    }

    @Override
    public void finish()
    {
        // The result must be set before super.finish so that it reaches the caller.
        if(sendUpdateResult)
        {
            setResult(RESULT_OK);
        }
        else
        {
            setResult(RESULT_CANCELED);
        }
        super.finish();
    }

    /**
     * Replaces the current fragment with the accounts fragment and records the swap on the back
     * stack, so the next back press pops it instead of finishing. commitAllowingStateLoss lets the
     * commit go ahead even after state has been saved, but the swap may then be lost if the
     * activity is re-created.
     */
    public void onAccountsSelected()
    {
        FragmentManager fm = getFragmentManager();
        AccountsPreferenceFragment frag = AccountsPreferenceFragment.newInstance();
        fm.beginTransaction()
                .replace(R.id.fragment_holder, frag)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request code 4448 is handled. Every code, handled or not, still reaches super
        // below.
        switch (requestCode)
        {
            // Accounts settings
            case 4448:
                // A successful result broadcasts an update through WalnutApp and marks this screen
                // to return RESULT_OK.
                if (resultCode == RESULT_OK)
                {
                    WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(this));
                    reloadData();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public interface OnBackPressedListener
    {
        public void onBackPressed();
    }
}
