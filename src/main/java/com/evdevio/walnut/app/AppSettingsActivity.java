/*
 * Shows the top-level settings screen, where each row opens a child settings activity for a
 * result, and can jump straight into one of those children when started with a known intent
 * action. Child results come back through onActivityResult: a RESULT_OK from the SMS, backup,
 * expense or misc screens sends an app-wide update broadcast and sets sendUpdateResult, which
 * finish then turns into this activity's own result. sendUpdateResult and mAction are written to
 * the saved-instance bundle, so they survive recreation. Tapping the version label five times also
 * reports a non-fatal exception and offers the device log file for sharing, and those logs are
 * deleted when the screen finishes.
 */
package com.evdevio.walnut.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.hyperlog.HyperLog;
import com.evdevio.walnut.app.upi.Components.UPIUtil;
import com.evdevio.walnut.app.upi.UPISettingsActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;

public class AppSettingsActivity extends AppCompatActivity {

    private static final String TAG = AppSettingsActivity.class.getSimpleName();
    private DBHelper mDBHelper;
    private LinearLayout mToolbarLL;
    public interface OnBackPressedListener {
        void onBackPressed();
    }

    private OnBackPressedListener mOnBackPressedListener;

    private LinearLayout mSMSSetting;
    private LinearLayout mExpenseSetting;
    private LinearLayout mBackupSecuritySettings;
    private LinearLayout mPaymentSettings;
    private LinearLayout mMiscSettings;
    private boolean sendUpdateResult = false;
    private SharedPreferences mSp;
    private TextView mVersionTV;
    /**
     * Counts taps on the version label; reaching 5 arms both the log report in the version click
     * handler and the log deletion in finish.
     */
    private int mSoftCrashCount = 0;
    private String mAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, " ------ onCreate ---------");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appsettings);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
        mSp = PreferenceManager.getDefaultSharedPreferences(this);
        mDBHelper = WalnutApp.getInstance().getDbHelper();

        mToolbarLL = (LinearLayout)findViewById(R.id.toolbar_container) ;
        mToolbarLL.setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_gradient_drawable));

        ImageView mBackIV = (ImageView)findViewById(R.id.toolbar_back);
        mBackIV.setOnClickListener(view -> finish());

        // On first creation the action comes from the launching intent; after recreation the copy
        // saved in onSaveInstanceState is used, along with the pending update flag.
        if (savedInstanceState == null) {
            mAction = getIntent().getAction();
        } else {
            mAction = savedInstanceState.getString("action");
            sendUpdateResult = savedInstanceState.getBoolean("send_update_result", false);
        }
        mSMSSetting = findViewById(R.id.prefs_layout_sms_background_processing_rl);
        // Each row click passes this activity's original intent action on to the child and uses
        // its own request code, which onActivityResult matches to decide whether to broadcast an
        // update.
        mSMSSetting.setOnClickListener(view -> {
            Intent intent = new Intent(AppSettingsActivity.this, AppSmsSettingsActivity.class);
            intent.setAction(getIntent().getAction());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 4561);
        });

        mExpenseSetting = findViewById(R.id.prefs_layout_expense_settings_rl);
        mExpenseSetting.setOnClickListener(view -> {
            Intent intent = new Intent(AppSettingsActivity.this, AppExpenseSettingsActivity.class);
            intent.setAction(getIntent().getAction());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 4563);
        });

        mBackupSecuritySettings = findViewById(R.id.prefs_layout_backup_security_settings_rl);
        mBackupSecuritySettings.setOnClickListener(view -> {
            Intent intent = new Intent(AppSettingsActivity.this, AppBackupSecuritySettingsActivity.class);
            intent.setAction(getIntent().getAction());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 4562);
        });

        mPaymentSettings = findViewById(R.id.prefs_layout_payment_settings_rl);
        // The payment row is hidden only when UPI registration is incomplete and getCards(3)
        // returns an empty list; the same check runs again when UPISettingsActivity returns.
        if (!UPIUtil.isUPIRegistrationComplete(this)
                && mDBHelper.getCards(3).size() == 0) {
            mPaymentSettings.setVisibility(View.GONE);
        }
        mPaymentSettings.setOnClickListener(view -> {
            // Without completed UPI registration the click starts AllPaynimoInstrumentsActivity
            // without a request code, so its return does not re-run the visibility check;
            // otherwise UPISettingsActivity is started for result 4566.
            if (!UPIUtil.isUPIRegistrationComplete(AppSettingsActivity.this)) {
                Intent intent = AllPaynimoInstrumentsActivity.launchIntent(this, null);
                startActivity(intent);
            } else {
                Intent intent = new Intent(AppSettingsActivity.this, UPISettingsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, 4566);
            }
        });

        mMiscSettings = findViewById(R.id.prefs_layout_misc_settings_rl);
        mMiscSettings.setOnClickListener(view -> {
            Intent intent = new Intent(AppSettingsActivity.this, AppMiscSettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 4564);
        });

        mVersionTV = (TextView)findViewById(R.id.app_version_tv);
        mVersionTV.setOnClickListener(view -> {
            // Taps one to four are only counted; the fifth and every later tap logs a "User
            // Triggered" exception, shows the toast and tries to share the logs, so a sixth tap
            // sends a second report.
            mSoftCrashCount++;
            if(mSoftCrashCount < 5) return;
            Crashlytics.logException(new Exception("User Triggered"));
            Toast.makeText(AppSettingsActivity.this, "Thank you for reporting.", Toast.LENGTH_SHORT).show();

            File filePath = HyperLog.getDeviceLogsInFile(AppSettingsActivity.this);
            Intent share = new Intent(Intent.ACTION_SEND);
            // The thank-you toast and the exception report happen even when no readable log file
            // exists; only the sharing step is skipped.
            if (filePath == null || (!filePath.exists()) || (!filePath.canRead())) {
                return ;
            }

            // The log file is exposed as a content URI under the app's FileProvider authority
            // (package name plus ".fileprovider"), and the read-permission flag lets the receiving
            // app open it; the send starts only if some activity can handle it.
            Uri uri = FileProvider.getUriForFile(AppSettingsActivity.this,
                    getApplicationContext().getPackageName() + ".fileprovider", filePath);

            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, "Error Logs");
            share.putExtra(Intent.EXTRA_STREAM, uri);

            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (share.resolveActivity(getPackageManager()) != null) {
                startActivity(share);
            }
        });

        int rulesVersion = mSp.getInt("Pref-RulesVersion", -1);
        // Builds the label from a fixed version prefix, the stored rules version and the database
        // version; with no stored "Pref-RulesVersion" the rules part reads "r-1", and rules 12
        // with database 40 gives "Version 5.2.8v417r12d40".
        mVersionTV.setText("Version 5.2.8v417r" + rulesVersion + "d" + DBHelper.getDatabaseVersion());
        // The action picks one child screen to open at once by simulating a row click: SMS
        // settings for "walnut.service.SmsSettings", expense settings for the tag, account and
        // notification actions, and backup and security settings for photo backup or app lock; any
        // other action just shows this screen.
        if (TextUtils.equals(mAction, "walnut.service.SmsSettings"))
            mSMSSetting.callOnClick();
        else if (TextUtils.equals(mAction, "SettingTags") || TextUtils.equals(mAction, "SettingAccounts") || TextUtils.equals(mAction, "ShowNotificationsSettings"))
            mExpenseSetting.callOnClick();
        else if (TextUtils.equals(mAction, "EnablePhotoBackup") || TextUtils.equals(mAction, "EnableAppLock"))
            mBackupSecuritySettings.callOnClick();

        WalnutApp application = (WalnutApp) getApplication();
        Tracker t = application.getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("action", mAction);
        bundle.putBoolean("send_update_result", sendUpdateResult);
    }

    /**
     * Marks that a child changed something, so finish reports RESULT_OK to whoever started this
     * screen.
     */
    public void reloadData() {
        Log.i(TAG, "**** Reloading data ***");
        sendUpdateResult = true;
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
        //Delete old Logs
        if(mSoftCrashCount >= 5)
            HyperLog.deleteLogs();

        // The result must be set before super.finish so the caller receives it; RESULT_CANCELED is
        // reported when no child returned RESULT_OK.
        if(sendUpdateResult)
            setResult(RESULT_OK);
        else
            setResult(RESULT_CANCELED);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 4561:
            case 4562:
            case 4563:
            case 4564:
                // For the four child settings screens, only RESULT_OK broadcasts the update
                // through LocalBroadcastManager and marks the result; cancelled returns change
                // nothing.
                if(resultCode == RESULT_OK) {
                    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(AppSettingsActivity.this);
                    WalnutApp.broadcastUpdate(broadcastManager);
                    reloadData();
                }
                break;

            case 4566:
                // Returning from UPI settings re-evaluates the payment row, and this branch can
                // only hide it.
                if (!UPIUtil.isUPIRegistrationComplete(AppSettingsActivity.this)
                        && mDBHelper.getCards(3).size() == 0) {
                    mPaymentSettings.setVisibility(View.GONE);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
