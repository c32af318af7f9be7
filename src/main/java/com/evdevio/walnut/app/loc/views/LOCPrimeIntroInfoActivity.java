/*
 * Collects a PAN number, has the server check it once ten characters are typed, and only then lets
 * the user submit interest in a line of credit. The text watcher calls verifyPAN, whose callback
 * sets the message, the submit button state and mPanFetchFailed. The submit listener reads that
 * flag to either re-run verification or send the PAN. A successful submit sends an analytics hit,
 * marks the PAN as shared in default preferences, returns RESULT_OK and finishes. The launch
 * action string is kept across recreation and picks which analytics event is sent.
 */
package com.evdevio.walnut.app.loc.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMStatus;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.loc.components.LOCApi;
import com.evdevio.walnut.app.loc.components.LOCStrings;
import com.evdevio.walnut.app.loc.components.LOCUtil;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;

import com.evdevio.walnut.app.R;
public class LOCPrimeIntroInfoActivity extends AppCompatActivity
{
  private final static String TAG = LOCPrimeIntroInfoActivity.class.getSimpleName();

  private ImageButton mHome;
  private InputMethodManager mInputMethodManager;

  private ImageView mBannerIV;
  private TextView mTitle;

  private EditText mPanNoET;

  private TextView mMessage;
  private ProgressBar mPancardProgress;

  private FrameLayout mActionContainer;
  private TextView mAction;
  private ProgressBar mActionProgress;

  /**
   * Action the screen was launched with; the value "LOCNoOfferCard" lets a successful submit send
   * the days-left analytics event.
   */
  private String mActionStr;

  /**
   * True only after the last verification call failed outright (nonzero code or null result), not
   * when the PAN was judged invalid; while set, the button reads RETRY and a tap re-runs verifyPAN
   * instead of submitting.
   */
  private boolean mPanFetchFailed = false;

  private SharedPreferences mSp;

  private View.OnClickListener mHomeClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v)
    {
      onBackPressed();
    }
  };

  private TextWatcher mPancardNoTextWatcher = new TextWatcher()
  {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
      // Any edit clears the previous verdict and disables submit, so a PAN verified earlier cannot
      // be submitted after it is changed.
      mPanNoET.setError(null);
      mMessage.setText(null);
      enableActionText(false);

      mPanFetchFailed = false;
      mAction.setText("SUBMIT");

      // Verification runs each time the trimmed text becomes exactly ten characters, for example
      // when the tenth character is typed; shorter or longer text leaves the button disabled.
      if (s.toString().trim().length() == 10)
      {
        verifyPAN(s.toString().trim());
      }
      else
      {
        mMessage.setText(null);
      }
    }
    @Override
    public void afterTextChanged(Editable s) {}
  };

  private View.OnClickListener mSubmitClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view)
    {
      String pancardNo = mPanNoET.getText().toString();

      // Uses the untrimmed length, so this only catches input shorter than ten characters.
      if (pancardNo.length() < 10)
      {
        mPanNoET.requestFocus();
        mPanNoET.setError("Enter valid PAN Number");
        return;
      }

      // After a failed verification call the button acts as RETRY and checks the same PAN again
      // rather than submitting it.
      if(mPanFetchFailed)
      {
        mAction.setText("SUBMIT");
        verifyPAN(pancardNo);
        return;
      }

      // The field and button stay locked while the request runs, so the PAN cannot be changed or
      // sent twice.
      mActionProgress.setVisibility(View.VISIBLE);
      mPanNoET.setEnabled(false);
      mActionContainer.setEnabled(false);

      LOCApi.showLOCInterest(LOCPrimeIntroInfoActivity.this, pancardNo, new LOCApi.OnCompleteListenerHelper()
      {
        @Override
        public void OnComplete(int resultCode, Object result)
        {
          mActionProgress.setVisibility(View.GONE);
          mActionContainer.setEnabled(true);

          // A result code of 0 counts as success; any other code unlocks the field and asks the
          // user to try later.
          if (resultCode == 0)
          {
            long showNoOfferCardTillDate = mSp.getLong("Pref-ShowNoOfferCardTillDate", -1);

            // The days-left event needs the no-offer-card launch, LOCUtil agreeing the card is
            // shown, and a stored till-date above zero. Example: daysLeft 3 and days 7 sends
            // NewUserPANEntered with 3, while daysLeft 9 and days 7, or either value not positive,
            // sends LOCInterestedPanSubmitted.
            if (TextUtils.equals(mActionStr, "LOCNoOfferCard") && LOCUtil.isShowNoOfferCard(LOCPrimeIntroInfoActivity.this)
              && showNoOfferCardTillDate > 0)
            {
              Calendar calTillDate = Calendar.getInstance();
              calTillDate.setTimeInMillis(showNoOfferCardTillDate);

              int daysLeft = Util.DateTimeUtil.daysBetween(Calendar.getInstance(), calTillDate);
              int days = mSp.getInt("Pref-ShowNoOfferCardForDays", 0);

              Log.e(TAG, "LoanSpendsLayout daysLeft " + daysLeft + " totalDays " + days);
              if(daysLeft > 0 && days > 0 && daysLeft <= days)
                WalnutApp.getInstance().sendAppStatsHit("NewUserPANEntered", "DaysLeft", daysLeft);
              else
                WalnutApp.getInstance().sendAppStatsHit("LOCInterestedPanSubmitted");
            }
            else
              WalnutApp.getInstance().sendAppStatsHit("LOCInterestedPanSubmitted");

            //set SharedPref
            PreferenceManager.getDefaultSharedPreferences(LOCPrimeIntroInfoActivity.this).edit().putBoolean("Pref-LoanPANShared", true).apply();

            // The caller receives RESULT_OK, and the keyboard is hidden before the activity
            // finishes.
            setResult(RESULT_OK, new Intent());
            mInputMethodManager.hideSoftInputFromWindow(mPanNoET.getApplicationWindowToken(), 0);
            finish();
          }
          else
          {
            mPanNoET.setEnabled(true);
            Toast.makeText(LOCPrimeIntroInfoActivity.this, "Please try again later", Toast.LENGTH_SHORT).show();
          }
        }
      });
    }
  };

  /**
   * The action travels as the intent action and is read back into mActionStr in onCreate.
   */
  public static Intent launchIntent(Context context, String action)
  {
    Intent intent = new Intent(context, LOCPrimeIntroInfoActivity.class);
    intent.setAction(action);

    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_loc_prime_intro_info);

    mSp = PreferenceManager.getDefaultSharedPreferences(LOCPrimeIntroInfoActivity.this);

    // On recreation the action comes from the bundle written in onSaveInstanceState rather than
    // from the intent.
    if(savedInstanceState == null)
      mActionStr = getIntent().getAction();
    else
      mActionStr = savedInstanceState.getString("action");

    FrameLayout mActionFL = (FrameLayout) findViewById(R.id.prime_info_action_fl);
    LinearLayout mActionLL = (LinearLayout) findViewById(R.id.prime_info_action_ll);
    Util.adjustCutoutDisplayFromParent(mActionLL, mActionFL);

    View bannerView = findViewById(R.id.prime_info_banner);
    bannerView.setVisibility(View.GONE);
    mHome = (ImageButton) findViewById(R.id.prime_info_home);
    mHome.setOnClickListener(mHomeClickListener);

    mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

    mBannerIV = (ImageView) findViewById(R.id.prime_info_banner);
    mBannerIV.setVisibility(View.GONE);

    mAction = (TextView) findViewById(R.id.prime_info_action);
    mActionProgress = (ProgressBar) findViewById(R.id.prime_info_action_progress);
    mActionProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(LOCPrimeIntroInfoActivity.this, R.color.white), PorterDuff.Mode.SRC_ATOP);
    mActionContainer = (FrameLayout) findViewById(R.id.prime_info_action_container);
    mActionContainer.setOnClickListener(mSubmitClickListener);

    mPancardProgress = (ProgressBar) findViewById(R.id.prime_info_pancard_progress);
    mPancardProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(LOCPrimeIntroInfoActivity.this, R.color.loc_selected), PorterDuff.Mode.SRC_ATOP);
    mPanNoET = (EditText) findViewById(R.id.prime_info_pan_et);
    mPanNoET.addTextChangedListener(mPancardNoTextWatcher);
    mMessage = (TextView) findViewById(R.id.prime_info_message);

    mTitle = (TextView) findViewById(R.id.prime_info_title);
    // When the LOCStrings header is non-empty it is rendered as HTML with clickable links;
    // otherwise the layout's own title stays.
    if(!TextUtils.isEmpty(LOCStrings.getInstance(LOCPrimeIntroInfoActivity.this).mOfferInterestedHeader)) {
      mTitle.setMovementMethod(LinkMovementMethod.getInstance());
      mTitle.setText(Html.fromHtml(LOCStrings.getInstance(LOCPrimeIntroInfoActivity.this).mOfferInterestedHeader), TextView.BufferType.SPANNABLE);
    }

    // Submit starts disabled and is enabled only by a verifyPAN outcome.
    enableActionText(false);

    //track screen
    Tracker t = ((WalnutApp)getApplication()).getTracker();
    t.setScreenName(TAG);
    t.send(new HitBuilders.AppViewBuilder().build());
  }

  /**
   * Disabled means 40% opacity with clicks off; enabled restores full opacity and clicks.
   */
  private void enableActionText(boolean enable)
  {
    if(enable) {
      mActionContainer.setAlpha(1.0f);
      mActionContainer.setEnabled(true);
    } else {
      mActionContainer.setAlpha(0.4f);
      mActionContainer.setEnabled(false);
    }
  }

  /**
   * Locks the field and button and shows the PAN progress indicator while the server checks the
   * number. The callback always hides the indicator, clears the failure flag and unlocks the
   * field.
   */
  private void verifyPAN(String pancardNo)
  {
    mPancardProgress.setVisibility(View.VISIBLE);
    mPanNoET.setEnabled(false);
    enableActionText(false);
    mMessage.setText(null);

    LOCApi.validatePANNumber(LOCPrimeIntroInfoActivity.this, pancardNo, new LOCApi.OnCompleteListenerHelper() {
      @Override
      public void OnComplete(int resultCode, Object result)
      {
        super.OnComplete(resultCode, result);
        // INVISIBLE hides the indicator but keeps its space in the layout.
        mPancardProgress.setVisibility(View.INVISIBLE);
        mPanFetchFailed = false;

        if (resultCode == 0 && result != null)
        {
          // The success path assumes the API hands back a WalnutMStatus.
          WalnutMStatus status = (WalnutMStatus) result;

          // Status 1 accepts the PAN: it shows the server message, or "Welcome" when that is
          // empty, and enables submit. Any other status shows the message, or "Invalid PAN
          // number", and submit stays disabled.
          if (status.getStatus() == 1)
          {
            if (TextUtils.isEmpty(status.getMessage()))
              mMessage.setText("Welcome");
            else
              mMessage.setText(status.getMessage());

            enableActionText(true);
          }
          else
          {
            if (TextUtils.isEmpty(status.getMessage()))
              mMessage.setText("Invalid PAN number");
            else
              mMessage.setText(status.getMessage());
          }
        }
        else {
          // A failed call, unlike a rejected PAN, enables the button as RETRY.
          mPanFetchFailed = true;
          enableActionText(true);
          mAction.setText("RETRY");
          mMessage.setText("Verification failed. Try again later");
        }

        mPanNoET.setEnabled(true);
      }
    });
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    Log.d(TAG, "------ onSaveInstanceState -------");

    // Saves the launch action so onCreate can restore it after recreation.
    outState.putString("action", mActionStr);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }
}
