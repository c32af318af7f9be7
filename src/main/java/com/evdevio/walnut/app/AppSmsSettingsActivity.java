/*
 * Hosts AppPrefSMSNotificationFragment inside content_frame under a toolbar whose title
 * onSectionAttached sets. On first creation the fragment is built with the launching intent's
 * action; after recreation the framework restores it, and the activity recovers its reference
 * through the fragment id saved in onSaveInstanceState. Back handling matches the parent settings
 * screen, and finish turns sendUpdateResult into the result code that AppSettingsActivity checks
 * for request 4561.
 */
package com.evdevio.walnut.app;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdevio.walnut.app.components.Log;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AppSmsSettingsActivity extends AppCompatActivity {

    private static final String TAG = AppSmsSettingsActivity.class.getSimpleName();
    private LinearLayout mToolbarLL;
    public interface OnBackPressedListener {
        void onBackPressed();
    }

    private OnBackPressedListener mOnBackPressedListener;

    private AppPrefSMSNotificationFragment mFragment;

    private boolean sendUpdateResult = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, " ------ onCreate ---------");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appsmssettings);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        mToolbarLL = (LinearLayout)findViewById(R.id.toolbar_container) ;
        mToolbarLL.setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_gradient_drawable));

        ImageView mBackIV = (ImageView) findViewById(R.id.toolbar_back);
        // The back arrow goes through onBackPressed rather than finish, so a fragment back-stack
        // entry is popped before the activity closes.
        mBackIV.setOnClickListener(view -> AppSmsSettingsActivity.this.onBackPressed());

        if (savedInstanceState == null) {
            mFragment = AppPrefSMSNotificationFragment.newInstance(getIntent().getAction());
            // The fragment is added only on first creation; adding it again after recreation would
            // place a second copy over the one the framework restores.
            getFragmentManager().beginTransaction().add(R.id.content_frame, mFragment, null).commit();
        } else {
            // The restored fragment is found by the id saved in onSaveInstanceState; if no
            // matching AppPrefSMSNotificationFragment turns up, mFragment stays null and the next
            // save stores no id.
            Fragment f = getFragmentManager().findFragmentById(savedInstanceState.getInt("running_fragment_ID"));
            if(f != null && f instanceof AppPrefSMSNotificationFragment) {
                mFragment = (AppPrefSMSNotificationFragment) f;
            }
        }
        WalnutApp application = (WalnutApp) getApplication();
        Tracker t = application.getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Looks up the title TextView inside mToolbarLL on each call, so this works only after
     * onCreate has assigned the toolbar container.
     */
    public void onSectionAttached(String title) {
        TextView mTitle = ((TextView)mToolbarLL.findViewById(R.id.toolbar_title)) ;
        mTitle.setText(title);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mFragment != null) {
            Log.d(TAG, "Saving Instance : FragID : "+mFragment.getId());
            outState.putInt("running_fragment_ID", mFragment.getId());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if(mOnBackPressedListener != null)
            mOnBackPressedListener.onBackPressed();
        if(getIntent() != null && (TextUtils.equals(getIntent().getAction(), "ShowNotificationsSettings")
                || TextUtils.equals(getIntent().getAction(), "SuppressSmsNotifications"))) {
            if (!isFinishing()) {
                finish();
            }
        }
        else if(getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            if (!isFinishing()) {
                finish();
            }
        }
    }

    @Override
    public void finish() {
        // RESULT_OK is sent only when sendUpdateResult is set, and AppSettingsActivity broadcasts
        // an update for request 4561 only on RESULT_OK.
        if(sendUpdateResult)
            setResult(RESULT_OK);
        else
            setResult(RESULT_CANCELED);
        super.finish();
    }
}
