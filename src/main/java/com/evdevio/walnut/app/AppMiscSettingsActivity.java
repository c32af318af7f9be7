/*
 * Hosts the miscellaneous preference fragment under a custom toolbar, sharing the settings layout
 * used by the other settings screens. onCreate adds the fragment on first launch, or on
 * re-creation finds it again by the id saved in onSaveInstanceState. onBackPressed notifies an
 * optional listener and then either finishes at once for two special launch actions, pops the
 * fragment back stack, or finishes. finish sets RESULT_OK or RESULT_CANCELED from sendUpdateResult
 * before closing.
 */
package com.evdevio.walnut.app;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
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

public class AppMiscSettingsActivity extends AppCompatActivity
{
    private static final String TAG = AppMiscSettingsActivity.class.getSimpleName();

    /**
     * Unlike the similar settings screens, this flag is neither saved nor restored across
     * re-creation.
     */
    private boolean sendUpdateResult = false;
    private LinearLayout mToolbarLL;
    private AppPrefMiscFragment mFragment;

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

        mToolbarLL = (LinearLayout) findViewById(R.id.toolbar_ll);
        mToolbarLL.setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_toolbar));

        ImageView closeIV = (ImageView) findViewById(R.id.app_bar_close);
        // The close icon goes through onBackPressed, so it obeys the same back-stack and finish
        // rules as the system back button.
        closeIV.setOnClickListener((view) -> onBackPressed());

        // Adding the fragment only on a fresh start keeps a second copy from being stacked over
        // the one the FragmentManager restores.
        if(savedInstanceState == null)
        {
            // The launching intent's action, possibly null, is passed on to the fragment.
            mFragment = AppPrefMiscFragment.newInstance(getIntent().getAction());
            getFragmentManager().beginTransaction().add(R.id.fragment_holder, mFragment, null).commit();
        }
        else
        {
            // A missing id reads as 0. Failed lookups and fragments of another type leave
            // mFragment null, and onSaveInstanceState checks for that.
            Fragment runningFragment = getFragmentManager().findFragmentById(savedInstanceState.getInt("running_fragment_ID"));
            if (runningFragment != null && runningFragment instanceof AppPrefMiscFragment)
            {
                mFragment = (AppPrefMiscFragment) runningFragment;
            }
        }

        Tracker t = ((WalnutApp) getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Updates the toolbar title with the text supplied by the caller.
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
        if(mFragment != null)
        {
            Log.d(TAG, "Saving Instance : FragID : "+mFragment.getId());
            // Saved so that onCreate can find this same fragment again after re-creation.
            savedInstanceState.putInt("running_fragment_ID", mFragment.getId());
        }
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
        // The listener is called first, and the navigation below still runs afterwards.
        if(mOnBackPressedListener != null)
        {
            mOnBackPressedListener.onBackPressed();
        }

        // Either of these launch actions makes back close the screen directly, skipping the back
        // stack; the isFinishing checks stop a second finish call.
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

    @Override
    public void finish()
    {
        // The result is set before super.finish, which is the point where it is handed to the
        // caller.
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
     * Callback that onBackPressed calls before its own navigation.
     */
    public interface OnBackPressedListener
    {
        public void onBackPressed();
    }
}
