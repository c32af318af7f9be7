/*
 * Hosts the shared appointment view in reschedule mode for one loan application, found by uuid or
 * as the most recent one. The action button forwards to that view. As its parent, the activity
 * receives OnActionDone, which disables the button, shows progress and blocks touches. A local
 * broadcast about loan application or draw-down updates then undoes that and picks the outcome
 * from the broadcast status and the reloaded application. Subscriptions handed in by the view are
 * collected and disposed when the screen is destroyed.
 */
package com.evdevio.walnut.app.loc.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.loc.components.LOCService;
import com.evdevio.walnut.app.loc.components.LOCStrings;
import com.evdevio.walnut.app.loc.components.LoanApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import com.evdevio.walnut.app.R;
public class LOCRescheduleAppointmentActivity extends AppCompatActivity implements LOCRegistrationParentInterface
{
  private final static String TAG = LOCRescheduleAppointmentActivity.class.getSimpleName();

  private ImageButton mHome;
  private FrameLayout mContainerView;
  private View mActionContainer;
  private TextView mAction;

  /**
   * Application being rescheduled; replaced by the database's most recent application when an
   * update broadcast arrives.
   */
  private LoanApplication mLoanApplication;
  private DBHelper mDBHelper;
  private String mUUID;

  /**
   * Stays null when no application is found, in which case onCreate finishes the screen.
   */
  private LOCAppointmentView mLOCAppointmentView = null;
  /**
   * Holds subscriptions passed in through AddToDisposable until onDestroy disposes them.
   */
  private CompositeDisposable mDisposable;

  private View.OnClickListener mHomeClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v)
    {
      finish();
    }
  };

  private View.OnClickListener mActionClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      // This listener is attached only when the appointment view was created, so
      // mLOCAppointmentView is set here.
      mLOCAppointmentView.OnAction();
    }
  };

  private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Broadcasts arriving after finish() has been called are ignored.
      if(isFinishing())
        return;

      if (TextUtils.equals(intent.getAction(), "walnut.app.WALNUT_UPDATE_LOAN_APPLICATION") || TextUtils.equals(intent.getAction(), "walnut.app.WALNUT_UPDATE_LOAN_DRAW_DOWN"))
      {
        // Undoes what OnActionDone set up: the button state, the progress and the window touch
        // block.
        EnableActionText(true);
        mLOCAppointmentView.showProgress(false);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // Keeps the application shown before the update so it can be put back when the broadcast
        // reports status 1.
        LoanApplication oldLoanApplication = mLoanApplication;
        mLoanApplication = mDBHelper.getMostRecentLoanApplication();

        // With no application, or application status 10, the screen stays open with its controls
        // re-enabled.
        if(mLoanApplication == null || mLoanApplication.getStatus() == 10)
          return;

        // A missing Status extra counts as 1, which writes the old appointment back to the
        // database and refreshes the view with it instead of closing.
        int status = intent.getIntExtra("Status", 1);
        if(status == 1)
        {
          mLoanApplication = oldLoanApplication;
          mDBHelper.updateAppointmentSchedule(oldLoanApplication);
          mLOCAppointmentView.OnRefresh(mLoanApplication, intent);
        }
        else if(mLoanApplication.getAppointmentStatus() == 6)
        {
          String dialogMsg = LOCStrings.getInstance(LOCRescheduleAppointmentActivity.this).mAppointmentRescheduleError;
          Toast.makeText(LOCRescheduleAppointmentActivity.this, dialogMsg, Toast.LENGTH_LONG).show();
          try
          {
            LOCService.startServiceToSyncLoanApplicationWithStatus(LOCRescheduleAppointmentActivity.this,
              TAG, TAG);
          }
          catch(IllegalStateException e)
          {
            Log.i(TAG, e.getMessage());
          }
          finish();
        }
        else if(mLoanApplication.getAppointmentStatus() == 5)
        {
          Toast.makeText(LOCRescheduleAppointmentActivity.this, "Visit Rescheduled", Toast.LENGTH_SHORT).show();
          finish();
        }
        else
          finish();
      }
      else
        finish();
    }
  };


  /**
   * The uuid selects the application; when it is null or empty, onCreate uses the most recent one.
   */
  public static Intent launchIntent(Context context, String uuid)
  {
    Intent intent = new Intent(context, LOCRescheduleAppointmentActivity.class);
    intent.putExtra("uuid", uuid);

    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_loc_reschedule_appointment);

    // On recreation the uuid comes from the bundle written in onSaveInstanceState.
    if(savedInstanceState == null)
      mUUID = getIntent().getStringExtra("uuid");
    else
      mUUID = savedInstanceState.getString("uuid");

    mDisposable = new CompositeDisposable();
    FrameLayout mActionFL = (FrameLayout) findViewById(R.id.reschedule_action_fl);
    Util.adjustCutoutDisplay((LinearLayout) findViewById(R.id.reschedule_top_ll));
    Util.adjustCutoutDisplay((LinearLayout) findViewById(R.id.reschedule_toolbar_ll));
    Util.adjustCutoutDisplay((ImageView) findViewById(R.id.reschedule_logo));

    mHome = (ImageButton) findViewById(R.id.reschedule_home);
    mHome.setOnClickListener(mHomeClickListener);

    mActionContainer = findViewById(R.id.reschedule_action_container);
    mAction = (TextView) findViewById(R.id.reschedule_action);
    mContainerView = (FrameLayout) findViewById(R.id.reschedule_container);

    mDBHelper = WalnutApp.getInstance().getDbHelper();

    if(!TextUtils.isEmpty(mUUID))
    {
      mLoanApplication = mDBHelper.getLoanApplicationByUUID(mUUID);
    }
    else
      mLoanApplication = mDBHelper.getMostRecentLoanApplication();

    // The appointment view, the action listener and the update receiver are set up only when an
    // application exists.
    if(null != mLoanApplication)
    {
      mLOCAppointmentView = new LOCAppointmentView(this, mLoanApplication, this);
      mLOCAppointmentView.setRescheduleAppointment(true);
      mContainerView.addView(mLOCAppointmentView.GetView());
      mActionContainer.setOnClickListener(mActionClickListener);
      mLOCAppointmentView.OnShow();

      //listen for loan application and draw down updates
      IntentFilter filter = new IntentFilter();
      filter.addAction("walnut.app.WALNUT_UPDATE_LOAN_APPLICATION");
      filter.addAction("walnut.app.WALNUT_UPDATE_LOAN_DRAW_DOWN");
      LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateReceiver, filter);
    }
    else
    {
      Toast.makeText(LOCRescheduleAppointmentActivity.this, "Could not find loan application", Toast.LENGTH_SHORT).show();
      finish();
    }

    //track screen
    Tracker t = ((WalnutApp)getApplication()).getTracker();
    t.setScreenName(TAG);
    t.send(new HitBuilders.AppViewBuilder().build());
  }

  /**
   * Called by the hosted view through the parent interface. Touches on the whole window stay
   * blocked until an update broadcast clears the flag.
   */
  @Override
  public void OnActionDone()
  {
    EnableActionText(false);
    mLOCAppointmentView.showProgress(true);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
  }

  @Override
  public void ShowActionText(boolean show, String text)
  {
    mAction.setText(text);
  }

  @Override
  public void EnableActionText(boolean enable)
  {
    if(enable)
    {
      mActionContainer.setAlpha(1.0f);
      mActionContainer.setEnabled(true);
    }
    else
    {
      mActionContainer.setAlpha(0.4f);
      mActionContainer.setEnabled(false);
    }
  }

  @Override
  public void AddToDisposable(Disposable disposable)
  {
    mDisposable.add(disposable);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    Log.d(TAG, "------ onSaveInstanceState -------");

    // Saving the application's own uuid means recreation reloads the same application, even when
    // it was first picked as the most recent.
    if(mLoanApplication != null)
      outState.putString("uuid", mLoanApplication.getUUID());
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateReceiver);
    if(mDisposable != null)
      mDisposable.dispose();
  }
}
