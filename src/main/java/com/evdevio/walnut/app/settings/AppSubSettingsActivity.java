/*
 * Hosts a single settings screen chosen by the launching intent's action. onCreate maps the action
 * to one of five fragment kinds, adds it to the container and keeps it in the matching field. The
 * same fields drive onActivityResult, which forwards results to the first live fragment, and
 * onSaveInstanceState, which stores that fragment's container id so onCreate can link the field
 * again after recreation. Any RESULT_OK result sets reloadData, which survives recreation and
 * makes finish report RESULT_OK to the caller.
 */
package com.evdevio.walnut.app.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evdevio.walnut.app.AppSettingsActivity;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.utility.AppLogger;

import com.evdevio.walnut.app.analytics.AnalyticsTracker;

import com.evdevio.walnut.app.analytics.EventsManager;

public class AppSubSettingsActivity extends AppCompatActivity {
    public interface BackPressHandler {
    }

    /**
     * Anything assigned here must be a PhotoBackupFragment, because onBackPressed casts it to that
     * type before using it.
     */
    public BackPressHandler backPressHandler;
    /**
     * Same value as Activity.RESULT_CANCELED, reported by finish when no forwarded result
     * succeeded.
     */
    public static final int resultCanceled = 0;

    public EventsManager settingsHelper;
    public BackupFragment backupFragment;
    public SecurityFragment securityFragment;
    public AccountFragment accountFragment;
    public NotificationFragment notificationFragment;
    public TransactionFragment transactionFragment;
    /**
     * Becomes true after any RESULT_OK in onActivityResult and is never cleared in this class; it
     * is saved and restored with the instance state.
     */
    public boolean reloadData = false;

    public LinearLayout toolbar;


    /**
     * SINGLE_TOP with CLEAR_TOP reuses an existing instance of this activity in the task, clearing
     * anything above it, instead of stacking a second copy.
     */
    public static Intent createIntent(AppSettingsActivity appSettingsActivity, String action) {
        Intent intent = new Intent(appSettingsActivity, AppSubSettingsActivity.class);
        intent.setAction(action);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }

    /**
     * Needs toolbar, which is only assigned in onCreate, so this must not be called before
     * onCreate has run.
     */
    public final void setToolbarTitle(String title) {
        TextView titleView = toolbar.findViewById(R.id.AAPToolbarTitle);
        titleView.setText(title);
    }


    @Override
    public final void finish() {
        // Tells the caller whether something changed here, so it can decide to reload its own
        // data.
        if (reloadData) {
            setResult(RESULT_OK);
        } else {
            setResult(resultCanceled);
        }
        super.finish();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.debug("AppSubSettingsAct", " onActivityResult: requestCode: "+requestCode + " resultCode: " + resultCode);
        // Only the first fragment in this order that is added and not being removed receives the result. The
        // others are skipped even if they started the request.
        if(backupFragment != null && backupFragment.isAdded() && !backupFragment.isRemoving()) {
            backupFragment.onActivityResult(requestCode, resultCode, data);
        } else if(securityFragment != null && securityFragment.isAdded() && !securityFragment.isRemoving()) {
            securityFragment.onActivityResult(requestCode, resultCode, data);
        } else if(accountFragment != null && accountFragment.isAdded() && !accountFragment.isRemoving()) {
            accountFragment.onActivityResult(requestCode, resultCode, data);
        } else if(notificationFragment != null && notificationFragment.isAdded() && !notificationFragment.isRemoving()) {
            notificationFragment.onActivityResult(requestCode, resultCode, data);
        } else if(transactionFragment != null && transactionFragment.isAdded() && !transactionFragment.isRemoving()) {
            transactionFragment.onActivityResult(requestCode, resultCode, data);
        }
        // Checked after forwarding and whether or not any fragment received the result, so any
        // successful result marks the data for reload.
        if(resultCode == RESULT_OK){
            AppLogger.debug("AppSubSettingsAct", "**** Reloading data ***");
            reloadData = true;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onBackPressed() {
        // A registered photo backup fragment that asked for it broadcasts an update first; this
        // happens even when the back press then only pops the back stack.
        if(backPressHandler != null) {
            PhotoBackupFragment photoBackupFragment = (PhotoBackupFragment) backPressHandler;
            if(photoBackupFragment.notifyOnExit && photoBackupFragment.isAdded() && !photoBackupFragment.isRemoving()) {
                android.support.v4.content.LocalBroadcastManager broadcastManager =
                        android.support.v4.content.LocalBroadcastManager.getInstance(photoBackupFragment.requireContext());

                WalnutApp.broadcastUpdate(broadcastManager);
            }
        }

        // Opened straight into notification settings: close instead of popping the back stack
        if (getIntent() != null && (TextUtils.equals(getIntent().getAction(), "ShowNotificationSettings") || TextUtils.equals(getIntent().getAction(), "HideDuplicateSMSNotification"))) {
            // The isFinishing check keeps finish from running twice when back is pressed again
            // during the close.
            if (!isFinishing())
                finish();
            return;
        }

        // With entries on the back stack, the back press pops the top one and the activity stays
        // open.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count > 0) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.popBackStack();
        } else if (!isFinishing())
            finish();
    }
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        AppLogger.debug("AppSubSettingsAct", " ------ onCreate ---------");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_sub_settings);

        settingsHelper = AnalyticsTracker.getEventsManager(this);

        toolbar = findViewById(R.id.toolbar);

        // This frame is the toolbar's back button and behaves exactly like a system back press.
        final FrameLayout frameLayout = findViewById(R.id.flBack);
        frameLayout.setOnClickListener(v -> onBackPressed());

        String intentAction = getIntent().getAction();
        // The package-prefixed form, for example the package name followed by .EnableAppLock, is
        // routed to the security screen like the plain EnableAppLock action.
        String enableAppLockAction = getApplicationContext().getPackageName() + ".EnableAppLock";

        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();

            // With no action, no fragment is added, so the screen stays empty and every fragment
            // field stays null.
            if (null == intentAction) {
                AppLogger.error("AppSubSettingsAct", "Error launching activity, intentAction parameter is not provided.");
                return;
            } else if ("EnablePhotoBackup".equals(intentAction) || "ShowBackupSettings".equals(intentAction)) {
                backupFragment = new BackupFragment();
                backupFragment.action = intentAction;
            } else if ("HideShowIncomeNoDialog".equals(intentAction) || "HideShowIncome".equals(intentAction) ||
                    "EnableAppLock".equals(intentAction) || "ShowSecuritySettings".equals(intentAction) || enableAppLockAction.equals(intentAction)) {
                securityFragment = new SecurityFragment();
                securityFragment.action = intentAction;
            } else if ("ShowAccountSettings".equals(intentAction) || "DetectMissedCreditTxnSettings".equals(intentAction)) {
                accountFragment = new AccountFragment();
                accountFragment.action = intentAction;
            } else if ("HideDuplicateSMSNotification".equals(intentAction) || "ShowNotificationSettings".equals(intentAction)) {
                notificationFragment = new NotificationFragment();
                notificationFragment.action = intentAction;
            } else if ("ShowTransactionSettings".equals(intentAction)) {
                transactionFragment = new TransactionFragment();
                transactionFragment.action = intentAction;
            }

            // Only one branch above assigns a field, so only one of these adds runs and the
            // container always holds a single settings fragment on this path.
            if(transactionFragment != null) {
                fragmentManager.beginTransaction().add(R.id.prefContainer, transactionFragment).commit();
            }
            if(notificationFragment != null) {
                fragmentManager.beginTransaction().add(R.id.prefContainer, notificationFragment).commit();
            }
            if(accountFragment != null) {
                fragmentManager.beginTransaction().add(R.id.prefContainer, accountFragment).commit();
            }
            if(securityFragment != null) {
                fragmentManager.beginTransaction().add(R.id.prefContainer, securityFragment).commit();
            }
            if(backupFragment != null) {
                fragmentManager.beginTransaction().add(R.id.prefContainer, backupFragment).commit();
            }

        } else {
            // Restore the fragment that was showing before the activity was recreated
            int running_fragment_ID = savedInstanceState.getInt("running_fragment_ID");
            reloadData = savedInstanceState.getBoolean("reloadData", false);
            // The fragment manager has already re-created the fragment; this only links the field
            // again so onActivityResult and the next save can find it.
            Fragment fragment = getSupportFragmentManager().findFragmentById(running_fragment_ID);

            if (fragment instanceof BackupFragment) {
                backupFragment = (BackupFragment) fragment;
            } else if (fragment instanceof SecurityFragment) {
                securityFragment = (SecurityFragment) fragment;
            } else if (fragment instanceof AccountFragment) {
                accountFragment = (AccountFragment) fragment;
            } else if (fragment instanceof NotificationFragment) {
                notificationFragment = (NotificationFragment) fragment;
            } else if (fragment instanceof TransactionFragment) {
                transactionFragment = (TransactionFragment) fragment;
            }

        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up button closes or pops exactly like the back key.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stays -1 when no field is set, for example after a launch with no action or an unmatched
        // one.
        int fragmentId = -1;
        if(backupFragment != null) {
            fragmentId = backupFragment.getId();
        } else if(securityFragment != null) {
            fragmentId = securityFragment.getId();
        } else if(accountFragment != null) {
            fragmentId = accountFragment.getId();
        } else if(notificationFragment != null) {
            fragmentId = notificationFragment.getId();
        } else if(transactionFragment != null) {
            fragmentId = transactionFragment.getId();
        }

        AppLogger.info("AppSubSettingsAct", "Saving Instance : FragID : "+fragmentId);

        // Read back in onCreate to find the restored fragment through its container id.
        outState.putInt("running_fragment_ID", fragmentId);
        outState.putBoolean("reloadData", reloadData);
    }
}
