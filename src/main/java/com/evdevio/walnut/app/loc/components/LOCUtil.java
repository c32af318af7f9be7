/*
 * Static helpers for the LOC screens: cached feature switches kept in default SharedPreferences,
 * support email and help routing, navigation into registration or drawdown, a feedback dialog and
 * EMI label formatting. The suspension and drawdown flags and the upload bucket each have a setter
 * that writes the preference and updates a static cache, and a getter that reads the preference
 * only while that cache is still null. Text and thresholds come from LOCStrings, which
 * setLOCStrings feeds after storing the raw string. Both email launchers build one mailto intent
 * and one diagnostic body, then choose by status or action string between a confirm dialog, a
 * subject-choice dialog and the help screen. triggerPrime picks the next screen from application
 * status, the cached drawdown switch and the application's verification state.
 */
package com.evdevio.walnut.app.loc.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.loc.views.LOCDrawDownActivity;
import com.evdevio.walnut.app.loc.views.LOCNeedHelpActivity;
import com.evdevio.walnut.app.loc.views.LOCReactivateTopupActivity;
import com.evdevio.walnut.app.loc.views.LOCRegistrationActivity;

import java.util.ArrayList;

public class LOCUtil {
    /**
     * Process-wide caches, where null means "not read from preferences yet". Only the matching
     * setter in this class refreshes a cache once it is loaded, so writing the same preference key
     * any other way is not seen by the getters while the process lives.
     */
    private static Boolean isOfferSuspended              = null;
    private static Boolean isShowNoOfferCard             = null;
    private static Boolean isApplicationSuspended        = null;
    private static Boolean isDrawDownSuspended           = null;
    private static String mUploadBucket                  = null;
    private static Boolean mIsDrawDownAllowed            = null;

    /**
     * Writes through: apply() stores the value asynchronously, and the cache is updated at once so
     * later reads in this process see the new value without waiting for the disk write.
     */
    public static void setOfferSuspended(Context context, boolean enable) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        sharedPreferences.edit().putBoolean("Pref-LoanOfferSuspended", enable).apply();
        isOfferSuspended = enable;
    }

    /**
     * Reads preferences at most once per process; a key that was never stored gives false and
     * caches it, so the first call needs a usable context but later calls ignore it.
     */
    public static boolean isOfferSuspended(Context context) {
        if (isOfferSuspended == null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            isOfferSuspended = sharedPreferences.getBoolean("Pref-LoanOfferSuspended", false);
        }
        return isOfferSuspended;
    }

    public static void setShowNoOfferCard(Context context, boolean show) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        sharedPreferences.edit().putBoolean("Pref-ShowNoOfferPrimeCard", show).apply();
        isShowNoOfferCard = show;
    }

    public static boolean isShowNoOfferCard(Context context) {
        if (isShowNoOfferCard == null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            isShowNoOfferCard = sharedPreferences.getBoolean("Pref-ShowNoOfferPrimeCard", false);
        }
        return isShowNoOfferCard;
    }

    public static void setApplicationSuspended(Context context, boolean enable) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        sharedPreferences.edit().putBoolean("Pref-LoanApplicationSuspended", enable).apply();
        isApplicationSuspended = enable;
    }

    public static boolean isApplicationSuspended(Context context) {
        if (isApplicationSuspended == null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            isApplicationSuspended = sharedPreferences.getBoolean("Pref-LoanApplicationSuspended", false);
        }
        return isApplicationSuspended;
    }

    /**
     * True only when application, drawdown and offer are all suspended; if any one of the three is
     * false the result is false, and evaluation stops at the first false flag, so later
     * preferences may not be loaded.
     */
    public static boolean isLOCSuspended(Context context) {
        return (isApplicationSuspended(context) && isDrawDownSuspended(context) && isOfferSuspended(context));
    }

    public static void setDrawDownSuspended(Context context, boolean enable) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        sharedPreferences.edit().putBoolean("Pref-LoanDrawDownSuspended", enable).apply();
        isDrawDownSuspended = enable;
    }

    public static boolean isDrawDownSuspended(Context context) {
        if (isDrawDownSuspended == null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            isDrawDownSuspended = sharedPreferences.getBoolean("Pref-LoanDrawDownSuspended", false);
        }
        return isDrawDownSuspended;
    }

    /**
     * Keeps the raw string for later launches and also hands it to LOCStrings so the parsed values
     * change right away.
     */
    public static void setLOCStrings(Context context, String locStrings) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        sharedPreferences.edit().putString("Pref-LoanStrings", locStrings).apply();
        LOCStrings.set(context, locStrings);
    }

    /**
     * Returns the stored raw string, or null if setLOCStrings was never called; unlike the flags
     * above this value is not cached and every call reads preferences.
     */
    public static String getLOCStrings(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return sharedPreferences.getString("Pref-LoanStrings", null);
    }

    public static void setMinAppVersion(Context context, long appVersion) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        sharedPreferences.edit().putLong("Pref-LoanApplicationMinAppVersion", appVersion).apply();
    }

    /**
     * Returns -1 when no minimum has been stored.
     */
    public static long getMinAppVersion(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return sharedPreferences.getLong("Pref-LoanApplicationMinAppVersion", -1);
    }

    public static void setUploadBucket(Context context, String uploadBucketUrl) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        sharedPreferences.edit().putString("Pref-LoanUploadBucket", uploadBucketUrl).apply();
        mUploadBucket = uploadBucketUrl;
    }

    /**
     * A stored null leaves the cache null, so every call reads preferences again until a non-null
     * value has been set.
     */
    public static String getUploadBucket(Context context) {
        if(mUploadBucket == null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            mUploadBucket = sharedPreferences.getString("Pref-LoanUploadBucket", null);
        }
        return mUploadBucket;
    }

    public static void setIsDrawDownAllowed(Context context, boolean enable) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        sharedPreferences.edit().putBoolean("Pref-LoanDrawDownAllowed", enable).apply();
        mIsDrawDownAllowed = enable;
    }

    /**
     * Defaults to false, so triggerPrime blocks drawdown until a true value has been stored.
     */
    public static boolean isDrawDownAllowed(Context context) {
        if(mIsDrawDownAllowed == null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            mIsDrawDownAllowed =  sharedPreferences.getBoolean("Pref-LoanDrawDownAllowed", false);
        }
        return mIsDrawDownAllowed;
    }

    /**
     * The seen, interested and join flags are not cached; each get and set goes straight to
     * preferences, and all default to false.
     */
    public static boolean getOfferSeenFlag(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return sharedPreferences.getBoolean("Pref-PrimeOfferSeen", false);
    }

    public static void setOfferSeenFlag(Context context, boolean isOfferSeen) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        sharedPreferences.edit().putBoolean("Pref-PrimeOfferSeen", isOfferSeen).apply();
    }

    public static boolean getOfferInterestFlag(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return sharedPreferences.getBoolean("Pref-PrimeInterested", false);
    }

    public static void setOfferInterestFlag(Context context, boolean isInterested) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        sharedPreferences.edit().putBoolean("Pref-PrimeInterested", isInterested).apply();
    }

    public static boolean getOfferJoinFlag(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return sharedPreferences.getBoolean("Pref-PrimeJoin", false);
    }

    public static void setOfferJoinFlag(Context context, boolean join) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        sharedPreferences.edit().putBoolean("Pref-PrimeJoin", join).apply();
    }

    /**
     * Falls back to 1 when LOCStrings has no instance or the threshold is unset; the field is a
     * boxed number, so the null check has to come before unboxing.
     */
    public static long getPrimeTxnEmiAmount(Context context) {
        LOCStrings locStrings = LOCStrings.getInstance(context);

        if (locStrings != null && locStrings.mConvertToEmiTxnMinAmount != null) {
            return  locStrings.mConvertToEmiTxnMinAmount;
        }

        return 1L;
    }

    public static long getPostPrimeMinTxnAmount(Context context) {
        LOCStrings locStrings = LOCStrings.getInstance(context);

        if (locStrings != null && locStrings.mPostLocMinTxnAmount != null) {
            return locStrings.mPostLocMinTxnAmount;
        }

        return 1L;
    }

    public static long getPrimeStmtEmiAmount(Context context) {
        LOCStrings locStrings = LOCStrings.getInstance(context);

        if (locStrings != null && locStrings.mConvertToEmiStmtMinAmount != null) {
            return  locStrings.mConvertToEmiStmtMinAmount;
        }

        return 1L;
    }

    /**
     * Builds a mailto intent addressed to the support address with a diagnostic body, then decides
     * by drawdown status whether to offer email directly or open the help screen.
     */
    public static void launchLOCDrawdownEmailIntent(Context context, LoanDrawDown drawDown) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.email_walnut_sup)});
        String userEmail = WalnutApp.getInstance().getCredentials().getSelectedAccountName();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Diagnostic build tag: the fixed prefix, then "v417", then "r" plus the stored rules
        // version (-1 if none), then "d" plus the database version, e.g. rules 12 and database 30
        // end in "r12d30".
        String version = "5.2.8"
                + "v" + 417
                + "r" + sharedPreferences.getInt("Pref-RulesVersion", -1)
                + "d" + DBHelper.getDatabaseVersion();
        String androidVersion = android.os.Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")";
        String device = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
        // Null when no device id was stored; the value goes into the body template as is.
        String uniqueDeviceId = sharedPreferences.getString("Pref-Device-Uuid", null);

        String emailBody = context.getString(R.string.email_body_template, userEmail, version,
                androidVersion, device, uniqueDeviceId,
                drawDown.getUUID());

        emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);

        // Statuses 2, 6 and 7 get the email dialog with a fixed subject; every other status falls
        // through to the help screen.
        if ((drawDown.getStatus() == 2)
                || (drawDown.getStatus() == 6)
                || (drawDown.getStatus() == 7)) {
            String subject = "Walnut Prime Query - Drawdown Process";
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

            showDialog(emailIntent, context);
            return;
        }

        //else open the need help screen with issue options
        ArrayList<String> options = new ArrayList<>();
        // The help screen receives these four labels in this order plus the email body, so it can
        // compose its own message.
        options.add(context.getString(R.string.loc_need_help_other_issue));
        options.add(context.getString(R.string.loc_need_help_drawdown_pending));
        options.add(context.getString(R.string.loc_need_help_charges_issue));
        options.add("Other");

        Intent launchIntent = LOCNeedHelpActivity.launchIntent(context, options, emailBody);
        context.startActivity(launchIntent);
    }

    /**
     * Same body as the drawdown variant but built from a different template with the application's
     * UUID; intentAction picks the subject or the follow-up screen.
     */
    public static void launchLOCEmailIntent(Context context, LoanApplication application,
                                               String intentAction) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { context.getResources().getString(R.string.email_walnut_sup) });
        String userEmail = WalnutApp.getInstance().getCredentials().getSelectedAccountName();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String version = "5.2.8"
                + "v" + 417
                + "r" + sharedPreferences.getInt("Pref-RulesVersion", -1)
                + "d" + DBHelper.getDatabaseVersion();
        String androidVersion = android.os.Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")";
        String device = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
        String uniqueDeviceId = sharedPreferences.getString("Pref-Device-Uuid", null);

        String emailBody = context.getString(R.string.email_body_template_client_uuid,
                userEmail, version, androidVersion, device, uniqueDeviceId, application.getUUID());

        emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);

        // Comparing from the literal side means a null intentAction matches no branch and ends in
        // the generic subject.
        if ("pre_appointment".equals(intentAction)) {
            String subject = "Walnut Prime Query - Sign-up Process";
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

            showDialog(emailIntent, context);
        }
        else if ("pre_appointment_bank_account".equals(intentAction)) {
            String subject = "Walnut Prime Query - Bank A/c Issue";
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

            showDialog(emailIntent, context);
        }
        else if ("post_appointment".equals(intentAction)) {
            ArrayList<String> options = new ArrayList<>();
            // Status 7 hides the "Appointment missed" choice, leaving two options instead of
            // three.
            if (application.getStatus() != 7) {
                options.add("Appointment missed");
            }
            options.add("Documents signed, Prime activation pending");
            options.add("Other");

            showMultiOptionEmailDialog(context, emailIntent, options);
        }
        else if ("pre_drawdown".equals(intentAction)) {
            String subject = "Walnut Prime Query - Drawdown Process";
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

            showDialog(emailIntent, context);
        }
        else if ("post_drawdown".equals(intentAction)) {
            ArrayList<String> options = new ArrayList<>();
            options.add(context.getString(R.string.loc_need_help_other_issue));
            options.add(context.getString(R.string.loc_need_help_drawdown_pending));
            options.add(context.getString(R.string.loc_need_help_charges_issue));
            options.add("Other");

            Intent launchIntent = LOCNeedHelpActivity.launchIntent(context, options, emailBody);
            context.startActivity(launchIntent);
        }
        else {
            // Any action not matched above, including null, gets this generic subject.
            String subject = "Walnut Prime Query";
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

            showDialog(emailIntent, context);
        }
    }

    /**
     * Shows nothing at all when no installed app can handle mailto. The context builds an
     * AlertDialog, so it has to be one that can show windows, such as an Activity.
     */
    private static void showDialog(Intent emailIntent, Context context) {
        if (emailIntent.resolveActivity(context.getPackageManager()) != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.PrimaryDialogStyle);
            builder.setMessage(context.getResources().getString(R.string.email_walnut_dialog));
            // The intent is started only on the positive button; Cancel passes a null listener, so
            // it just closes the dialog.
            builder.setPositiveButton("Email Us", (dialog, which) -> {
                context.startActivity(emailIntent);
                Toast.makeText(context, "Email Walnut Support", Toast.LENGTH_SHORT).show();
            })
                    .setNegativeButton("Cancel", null)
                    .show();
        }
    }

    /**
     * Routes the user by application state; a null application does nothing. Drawdown screens are
     * started with request code 4519 and the reactivation screen with 4516, so the calling
     * activity's onActivityResult has to expect those codes.
     */
    public static void triggerPrime(Activity activity, LoanApplication application,
                                       String txnUUID, String stmtUUID, String triggerSrc) {
        if(application == null) {
            return;
        }

        // Any status other than 8 leaves the drawdown logic: status 3 opens the intro screen and
        // every other status opens registration, in both cases without checking the drawdown
        // switch.
        if(application.getStatus() != 8) {
            if (application.getStatus() == 3) {
                //Send intro screen
                Intent launchIntent = LOCRegistrationActivity.launchIntentForLOCIntro(activity, application.getUUID());
                activity.startActivity(launchIntent);
            }
            else {
                //Go to registration page
                Intent launchIntent = LOCRegistrationActivity.launchIntent(activity, application.getUUID());
                activity.startActivity(launchIntent);
            }
            return;
        }

        // The cached switch decides between a drawdown path and the not-allowed message.
        if(isDrawDownAllowed(activity)) {
            // Drawdown opens directly only when the phone is verified and no PAN check is pending;
            // otherwise the reactivation screen runs first and gets the same transaction or
            // statement ids.
            if(application.isPhoneNoVerified() && !application.isPanVerificationRequired()) {
                // A transaction id takes precedence over a statement id; with neither, the general
                // drawdown screen opens.
                if(!TextUtils.isEmpty(txnUUID)) {
                    Intent launchIntent = LOCDrawDownActivity.launchTxnDrawdownIntent(activity, application.getUUID(), txnUUID);
                    activity.startActivityForResult(launchIntent, 4519);
                }
                else if(!TextUtils.isEmpty(stmtUUID)) {
                    Intent launchIntent = LOCDrawDownActivity.launchBillDrawdownIntent(activity, application.getUUID(), stmtUUID);
                    activity.startActivityForResult(launchIntent, 4519);
                }
                else {
                    //Go to drawdown activity
                    Intent launchIntent = LOCDrawDownActivity.launchIntent(activity, application.getUUID());
                    activity.startActivityForResult(launchIntent, 4519);
                }
            }
            else {
                // Null or empty ids are passed on unchanged under these keys, so the receiving
                // screen has to cope with missing values.
                Bundle extras = new Bundle();
                extras.putString("TxnUUID", txnUUID);
                extras.putString("StmtUUID", stmtUUID);
                Intent launchIntent = LOCReactivateTopupActivity.launchIntent(activity, application.getUUID(), extras);
                activity.startActivityForResult(launchIntent, 4516);
            }
        }
        else {
            // With drawdown not allowed and no message configured, the call does nothing the user
            // can see.
            if(!TextUtils.isEmpty(LOCStrings.getInstance(activity).mDrawdownNotAllowedMsg)) {
                Toast.makeText(activity, LOCStrings.getInstance(activity).mDrawdownNotAllowedMsg,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns false when the offer status is 5 or 6, or when the application's status group is
     * suspended: 1 or 2 with offers, 3 or 10 with applications, 8 with drawdown. For example,
     * status 8 with drawdown not suspended and offer status 0 gives true. A suspension preference
     * is read only when the status matches its group.
     */
    public static boolean showPrimeEmi(Context context, LoanApplication application) {
        if ((application.getOfferStatus() == 5)
                || (application.getOfferStatus() == 6)
                || (((application.getStatus() == 1)
                        || (application.getStatus() == 2))
                        && (isOfferSuspended(context) == true))
                || (((application.getStatus() == 3)
                        || (application.getStatus() == 10))
                        && (isApplicationSuspended(context) == true))
                || ((application.getStatus() == 8) && (isDrawDownSuspended(context) == true))){
            return false;
        }

        return true;
    }

    /**
     * Shows the feedback form, sends the chosen option, comment and screen name through LOCApi,
     * then either closes the host activity or swaps the form for a reply message. Several buttons
     * finish the passed activity, so it has to be the screen being left.
     */
    public static void showLOCFeedbackDialog(Activity activity, String screen, boolean showDontNeedOption) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.PrimaryDialogStyle);
        final View promptsView = LayoutInflater.from(activity).inflate(R.layout.dialog_loc_feedback, null);
        builder.setView(promptsView);

        // The dialog is shown before the listeners are attached; this works because the inflated
        // views already exist and are only looked up afterwards.
        final AlertDialog feedbackDialog = builder.show();

        final LinearLayout feedbackLL = (LinearLayout)promptsView.findViewById(R.id.dialog_feedback_llfeedback);
        final RadioButton option1 = (RadioButton)promptsView.findViewById(R.id.dialog_feedback_option1);
        final RadioButton option2 = (RadioButton)promptsView.findViewById(R.id.dialog_feedback_option2);
        final RadioButton option3 = (RadioButton)promptsView.findViewById(R.id.dialog_feedback_option3);
        final RadioButton optionOther = (RadioButton)promptsView.findViewById(R.id.dialog_feedback_other_option);
        final EditText commentET = (EditText)promptsView.findViewById(R.id.dialog_feedback_comment);
        final TextView closeText = (TextView)promptsView.findViewById(R.id.dialog_feedback_close);
        final View submitView = promptsView.findViewById(R.id.dialog_feedback_submit);
        final LinearLayout feedbackMsgLL = (LinearLayout)promptsView.findViewById(R.id.dialog_feedback_llfeedback_msg);
        final TextView mMessage = (TextView)promptsView.findViewById(R.id.dialog_feedback_message);
        final Button dismissButton = (Button)promptsView.findViewById(R.id.dialog_feedback_dismiss);
        final Button finishButton = (Button)promptsView.findViewById(R.id.dialog_feedback_finish);

        // The flag controls only the second option's visibility; a hidden option cannot be
        // checked, so its submit branch is never reached.
        if (showDontNeedOption == true) {
            option2.setVisibility(View.VISIBLE);
        }
        else {
            option2.setVisibility(View.GONE);
        }

        // Close and Finish dismiss and finish the activity, while Dismiss below leaves the
        // activity open.
        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                feedbackDialog.dismiss();
                activity.finish();
            }
        });

        // Clears the comment every time the Other option is toggled, so text typed for Other is
        // dropped when another option is picked.
        optionOther.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                commentET.setText(null);
                commentET.setVisibility((isChecked ? View.VISIBLE : View.GONE));
            }
        });

        // Slides the form out and hides it when the animation ends, so the form stays in the
        // layout until then.
        final Animation animConfig = AnimationUtils.loadAnimation(activity, R.anim.loc_feedback_config_out_rest);
        animConfig.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                feedbackLL.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Makes the message panel visible at the start of its entry animation, so it never shows
        // before it moves.
        final Animation animOtp = AnimationUtils.loadAnimation(activity, R.anim.loc_feedback_otp_config);
        animOtp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                feedbackMsgLL.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                feedbackDialog.dismiss();
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                feedbackDialog.dismiss();
                activity.finish();
            }
        });

        final ProgressBar submitProgress = (ProgressBar)promptsView.findViewById(R.id.dialog_feedback_progress);
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The lookup runs on each tap, so a LOCStrings update made while the dialog is
                // open is picked up.
                LOCStrings locStrings = LOCStrings.getInstance(activity);

                String msg = null;
                String option = null;

                // Checks run in order 1, 2, 3, Other, with a toast and early return when nothing
                // is selected.
                if(option1.isChecked()) {
                    option = option1.getText().toString();
                    msg = locStrings.mLOCFeedbackDontNeedMoney;

                    // Configured text wins; the resource string is used only when the configured
                    // value is null or empty.
                    if (TextUtils.isEmpty(msg)) {
                        msg = activity.getString(R.string.loc_feedback_want_to_repay);
                    }
                }
                else if(option2.isChecked()) {
                    option = option2.getText().toString();
                    msg = locStrings.mLOCFeedbackOInterestHighMsg;

                    if(TextUtils.isEmpty(msg)) {
                        msg = activity.getString(R.string.loc_feedback_high_interest);
                    }
                }
                else if(option3.isChecked()) {
                    option = option3.getText().toString();
                    msg = locStrings.mLOCFeedbackLowAmountMsg;

                    if(TextUtils.isEmpty(msg)) {
                        msg = activity.getString(R.string.loc_feedback_low_amount);
                    }
                }
                else if(optionOther.isChecked()) {
                    // Other has no reply message, so msg stays null and the message view is
                    // cleared; this path closes the activity after sending anyway.
                    option = optionOther.getText().toString();
                }
                else {
                    Toast.makeText(activity, "Please select option", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The reply text is set before sending, so it is ready when the panel animates in.
                mMessage.setText(msg);
                // Disabling submit and the comment stops a second request while this one is in
                // flight; the failure path turns them back on.
                submitView.setEnabled(false);
                commentET.setEnabled(false);
                submitProgress.setVisibility(View.VISIBLE);
                // The comment is sent whatever option is chosen, even when the field is hidden.
                LOCApi.sendFeedback(activity, commentET.getText().toString(), option, screen, new LOCApi.OnCompleteListener() {
                    @Override
                    public void OnComplete(int result, Object object) {
                        // The callback can arrive after the activity started finishing, and
                        // touching the dialog then would work on a closing window.
                        if (activity.isFinishing()){
                            return;
                        }

                        // 1 means the request failed
                        if (result == 1) {
                            submitView.setEnabled(true);
                            commentET.setEnabled(true);
                            submitProgress.setVisibility(View.INVISIBLE);
                            // On failure the result object is cast to String and shown, so LOCApi
                            // has to pass the error text there.
                            Toast.makeText(activity, (String)object, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        //Check if other option selected
                        if(optionOther.isChecked()) {
                            // The Other option skips the reply panel and ends the screen with a
                            // thank-you toast.
                            feedbackDialog.dismiss();
                            activity.finish();
                            Toast.makeText(activity, "Thanks for your feedback!", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // clearAnimation stops any earlier run so the animations start from the
                        // beginning.
                        feedbackLL.clearAnimation();
                        feedbackLL.startAnimation(animConfig);

                        feedbackMsgLL.clearAnimation();
                        // Starting the message panel 150 ms later lets the form's exit animation
                        // begin first instead of both running at once.
                        feedbackMsgLL.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                feedbackMsgLL.startAnimation(animOtp);
                            }
                        }, 150);
                    }
                });
            }
        });
    }

    /**
     * Returns the first set flag in the fixed order seen, interested, join, or null when none is
     * set. Example: with seen and join true, the first call gives "OfferSeen"; after passing that
     * to updateOfferFlag, the next call gives "JoinPrime".
     */
    public static String getOfferFlagString(Context context) {
        if(getOfferSeenFlag(context)) {
            return "OfferSeen";
        }
        else if(getOfferInterestFlag(context)) {
            return "Interested";
        }
        else if(getOfferJoinFlag(context)) {
            return "JoinPrime";
        }

        return null;
    }

    /**
     * Clears only the flag named by the string; null or an unknown string changes nothing.
     */
    public static void updateOfferFlag(Context context, String string) {
        if(TextUtils.equals(string, "OfferSeen")) {
           setOfferSeenFlag(context, false);
        }
        else if(TextUtils.equals(string, "Interested")) {
            setOfferInterestFlag(context, false);
        }
        else if (TextUtils.equals(string, "JoinPrime")) {
            setOfferJoinFlag(context, false);
        }
    }

    /**
     * Builds a radio list of subject choices and sends the email with the chosen label appended to
     * the subject; the send button stays disabled until a choice is made.
     */
    private static void showMultiOptionEmailDialog(final Context context,
                                                   final Intent emailIntent, ArrayList<String> options) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.PrimaryDialogStyle);
        View view = LayoutInflater.from(context).inflate(R.layout.item_rate_app_options, null);
        builder.setView(view);
        RadioGroup optionGroup = (RadioGroup)view.findViewById(R.id.rate_alert_opt_rg);
        for (int i = 0; i < options.size(); i++) {
            String option = options.get(i);
            RadioButton optionRB = (RadioButton) LayoutInflater.from(context).inflate(R.layout.simple_radio_bt, null);
            optionRB.setText(option);
            // Each button's id is its list index, so ids run from 0 and never equal -1, the value
            // RadioGroup returns when nothing is checked.
            optionRB.setId(i);
            optionGroup.addView(optionRB);
        }

        builder.setNegativeButton("CANCEL", (dialog, which) -> {
            dialog.dismiss();
        });

        builder.setPositiveButton("EMAIL US", (dialog, which) -> {
            // The button is enabled only after a check, and a user cannot uncheck a radio group,
            // so a button is always found here.
            int id = optionGroup.getCheckedRadioButtonId();
            RadioButton button = (RadioButton) optionGroup.findViewById(id);
            String option = button.getText().toString();

            String subject = "Walnut Prime Query - " + option;
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            context.startActivity(emailIntent);
        });

        final AlertDialog dialog = builder.create();

        // Runs on every check change and enables the send button once any option is checked.
        optionGroup.setOnCheckedChangeListener((radioGroup, i) -> {
            if(optionGroup.getCheckedRadioButtonId() == -1){
                // no radio buttons are checked
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            } else {
                // one of the radio buttons is checked
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
        });

        // getButton returns null until the dialog is shown, so the initial disable has to wait for
        // the show callback.
        dialog.setOnShowListener(dialogInterface -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false));

        dialog.show();
    }

    /**
     * Builds an ordinal label from the last digit, with 11 to 13 always taking "th": 1 gives "1st
     * EMI", 12 gives "12th EMI", 22 gives "22nd EMI".
     */
    public static String getEMINumberWithSuffix(int emiNumber) {
        if (emiNumber >= 11 && emiNumber <= 13) {
            return emiNumber + "th" + " EMI";
        }

        // The remainder keeps the sign, so negative numbers land in the default "th" case, as does
        // 0, which gives "0th EMI".
        switch (emiNumber % 10) {
            case 1:
                return emiNumber + "st" + " EMI";
            case 2:
                return emiNumber + "nd" + " EMI";
            case 3:
                return emiNumber + "rd" + " EMI";
            default:
                return emiNumber + "th" + " EMI";
        }
    }
}
