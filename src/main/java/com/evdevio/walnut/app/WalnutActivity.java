/*
 * Base activity that places a screen's own layout inside a shared toolbar frame and, while
 * started, reacts to three in-app local broadcasts by calling hook methods that only log here and
 * that subclasses may override. On each start, if setup is marked complete, it runs the
 * compulsory-permission flow first and then checks that the account saved in preferences is the
 * one selected in the app's credentials. If none is selected, a blocking dialog and the system
 * account picker repeat until the saved account is picked or the user exits. Permission results go
 * first to an optional public listener, then to the one returned by the permission flow.
 */
package com.evdevio.walnut.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.PermissionModel;
import com.evdevio.walnut.app.components.RequestPermissionResultListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class WalnutActivity extends AppCompatActivity {
  /**
   * Request code that onActivityResult uses to recognise the account picker's result.
   */
  private static final int REQUEST_ACCOUNT_PICKER = 2222;

  public String TAG;

  public WalnutApp walnutApp;
  private LocalBroadcastManager localBroadcastManager;
  private SharedPreferences sp;

  /**
   * Guard against stacking dialogs. It is set once the dialog shows, stays set after "Allow" until
   * the picker returns, and is cleared by "Exit" or by the picker result.
   */
  private boolean mShowingPreAccountChooserDialog = false;

  private Toolbar mToolbar;

  /**
   * Registered in onStart and unregistered in onStop, so broadcasts are only handled while the
   * activity is started.
   */
  private final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {

      if ("walnut.app.WALNUT_UPDATE_GROUP".equals(intent.getAction())) {
        reloadGroup();
      }
      else if ("walnut.app.REQUEST_FOR_READ_SMS_PERM".equals(intent.getAction())) {
        // The permission flow is re-run only if a compulsory permission is still missing.
        if (mPermissionModel.isAnyCompulsoryPermissionRequired(WalnutActivity.this)) {
          checkForPermissions();
        }
      }
      else if ("walnut.app.WALNUT_UPDATE_INSIGHTS".equals(intent.getAction())) {
        setupInsightsCarousal();
        setupPromotions();
      }
    }
  };

  /**
   * Gets the first chance at permission results; it is public so other code can install it.
   */
  public RequestPermissionResultListener mSpendsLayoutPermissionResultListener = null;
  private RequestPermissionResultListener mPermissionResultListener = null;
  public PermissionModel mPermissionModel;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    walnutApp = WalnutApp.getInstance();
    localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
    sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    // The flag is cleared at creation, so onStart reloads only if something sets it to true
    // afterwards.
    sp.edit().putBoolean("Pref-NeedsRefresh", false).apply();

    mPermissionModel = PermissionModel.getInstance();
  }

  @Override
  public void setContentView(int layoutResID) {
    setContentView(layoutResID, false);
  }

  /**
   * A root screen gets the collapsing frame and no up arrow. Other screens get the plain frame
   * with the up arrow shown.
   */
  public void setContentView(int layoutResID, boolean isRoot) {
    if (isRoot) {
      super.setContentView(R.layout.activity_walnut_collapsing);
    }
    else {
      super.setContentView(R.layout.activity_walnut);
    }

    FrameLayout container = findViewById(R.id.walnut_content);
    LayoutInflater inflater = LayoutInflater.from(this);
    // The child layout is attached inside walnut_content, and the toolbar is looked up in that
    // child, so each screen supplies its own toolbar view.
    View inflated = inflater.inflate(layoutResID, container, true);
    mToolbar = inflated.findViewById(R.id.toolbar);
    setSupportActionBar(mToolbar);

    if (getSupportActionBar() != null) {
      if (isRoot) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
      }
      else {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    // The flag is reset after reloading so the reload runs once per request.
    if (sp.getBoolean("Pref-NeedsRefresh", false)) {
      reloadData();
      sp.edit().putBoolean("Pref-NeedsRefresh", false).apply();
    }

    localBroadcastManager.registerReceiver(mWalnutReceiver, makeWalnutUpdatesIntentFilter());

    // Nothing is checked before setup completes. When permissions are missing, the account check
    // runs only from the grant callback.
    if (sp.getBoolean("Pref-SetupComplete", false)) {
      if (mPermissionModel.isAnyCompulsoryPermissionRequired(WalnutActivity.this)) {
        checkForPermissions();
      }
      else {
        checkForAccountPresent();
      }
    }
  }

  private void showPreAccountChooserDialog(final String accountName) {
    if (mShowingPreAccountChooserDialog) return;

    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.WalnutDialogCompatStyle);
    LayoutInflater inflater = LayoutInflater.from(this);
    final View preAccountChooserDialogLayout = inflater.inflate(R.layout.generic_dialog_layout,null);

    TextView message = preAccountChooserDialogLayout.findViewById(R.id.generic_message);
    message.setText("Please select " + accountName);
    message.setVisibility(View.VISIBLE);
    dialogBuilder.setView(preAccountChooserDialogLayout);
    // "Allow" opens the picker with the saved name preselected. "Exit" ends this activity with
    // RESULT_CANCELED. The dialog can't be dismissed any other way.
    dialogBuilder.setPositiveButton("Allow", (dialog, which) -> showAccountChooser(accountName))
            .setNegativeButton("Exit", (dialog, which) -> {
              mShowingPreAccountChooserDialog = false;
              setResult(RESULT_CANCELED);
              finish();
            }).setCancelable(false).show();
    mShowingPreAccountChooserDialog = true;
  }

  private void showAccountChooser(String accountName) {
    Intent intent = WalnutApp.getInstance().getCredentials().newChooseAccountIntent();
    intent.putExtra("overrideTheme", 1);
    if (!TextUtils.isEmpty(accountName)) {
      // The account is preselected with type "com.google". An empty name opens the picker with
      // nothing preselected.
      intent.putExtra("selectedAccount", new Account(accountName, "com.google"));
    }
    startActivityForResult(intent, REQUEST_ACCOUNT_PICKER);
  }

  public static IntentFilter makeWalnutUpdatesIntentFilter() {
    final IntentFilter filter = new IntentFilter();
    filter.addAction("walnut.app.WALNUT_UPDATE_GROUP");
    filter.addAction("walnut.app.REQUEST_FOR_READ_SMS_PERM");
    filter.addAction("walnut.app.WALNUT_UPDATE_INSIGHTS");
    return filter;
  }

  @Override
  public void onStop() {
    localBroadcastManager.unregisterReceiver(mWalnutReceiver);
    super.onStop();
  }

  public void reloadData() {
    Log.i(TAG, "**** Reloading data ***");
  }

  public void reloadInboxData() {
    Log.i(TAG, "**** Reloading Inbox data ***");
  }

  public void reloadGroup() {
    Log.i(TAG, "**** reloadGroup ***");
  }

  public void setupPromotions() {
    Log.i(TAG, "**** setupPromotions ***");
  }

  public void setupInsightsCarousal() {
    Log.i(TAG, "**** setupInsightsCarousal ***");
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The up arrow ends this screen with RESULT_OK.
    if (item.getItemId() == android.R.id.home) {
      setResult(RESULT_OK);
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  public Toolbar getToolbar() {
    return mToolbar;
  }

  /**
   * Sends a screen view hit named after the screen.
   */
  public void gaActivityHit(String screenName) {
    Tracker t = walnutApp.getTracker();
    t.setScreenName(screenName);
    t.send(new HitBuilders.AppViewBuilder().build());
  }

  private void checkForPermissions() {
    // The returned listener is kept so that onRequestPermissionsResult can forward results to it.
    mPermissionResultListener = mPermissionModel.exitOnDeny(true).checkForPermissions(this, false,
        new PermissionModel.PermissionsGrantedListenerHelper() {
          @Override
          public void OnPermissionsGranted() {
            checkForAccountPresent();
          }
        });
  }

  private void checkForAccountPresent() {
    String accountName = sp.getString("Pref-AccountName", null);
    // The prompt appears only when the credentials hold no selected account but a name was saved,
    // for example saved "A" with nothing selected.
    if (TextUtils.isEmpty(walnutApp.getCredentials().getSelectedAccountName()) && !TextUtils.isEmpty(accountName)) {
      showPreAccountChooserDialog(accountName);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // The listener is consulted first. If it is null or returns false, the result falls through to
    // the permission-flow listener, if any.
    if (mSpendsLayoutPermissionResultListener == null || !mSpendsLayoutPermissionResultListener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
      if (mPermissionResultListener != null) {
        mPermissionResultListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode) {
      case REQUEST_ACCOUNT_PICKER:
        mShowingPreAccountChooserDialog = false;
        String prefAccountName = sp.getString("Pref-AccountName", null);
        boolean accountFound = false;
        if (data != null && data.getExtras() != null) {
          String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
          // A pick counts only if it matches the saved name. Saved "A" with "B" picked leaves
          // accountFound false.
          if (accountName != null && TextUtils.equals(prefAccountName, accountName)) {
            walnutApp.setCredentials(accountName);
            accountFound = true;
          }
        }
        if (!accountFound) {
          // A missing or mismatched pick, including backing out of the picker with no data, shows
          // the dialog again. The loop ends only on a match or on "Exit".
          showPreAccountChooserDialog(prefAccountName);
        }
        break;
    }
  }
}
