/*
 * Holds server-provided display text, links and numeric thresholds for the line-of-credit screens
 * as one process-wide instance parsed from JSON with Gson. getInstance creates the instance lazily
 * and fills it at once from the string that LOCUtil.getLOCStrings returns. set parses new JSON and
 * swaps in the new instance. Malformed JSON clears the stored "Pref-LoanStrings" preference, and a
 * null parse result falls back to an empty instance, so callers never get null but must expect any
 * field to be null.
 */
package com.evdevio.walnut.app.loc.components;

import android.content.Context;
import android.preference.PreferenceManager;

import com.evdevio.walnut.app.components.Log;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class LOCStrings {

    /**
     * The shared instance. set replaces it with a new object rather than updating its fields, so a
     * reference a caller keeps goes stale after the next set.
     */
    private static LOCStrings sInstance;

    /**
     * Each field is bound by its SerializedName key. Because set uses a plain new Gson(), the
     * Expose marks do not limit which fields are read. A key missing from the JSON leaves its
     * field null.
     */
    @Expose
    @SerializedName("offer_text")
    public String mOfferText;

    @Expose
    @SerializedName("offer_text_post_signup")
    public String mOfferTextPostSignUp;

    @Expose
    @SerializedName("offer_text_post_kyc")
    public String mOfferTextPostKYC;

    @Expose
    @SerializedName("offer_intro_header")
    public String mOfferIntroHeader;

    @Expose
    @SerializedName("offer_text_post_approved")
    public String mOfferTextPostApproved;

    @Expose
    @SerializedName("offer_drawdown_header")
    public String mOfferDrawDownViewHeader;

    /**
     * Amounts are boxed Long, so a missing key stays null, and unboxing an omitted amount throws
     * NullPointerException.
     */
    @Expose
    @SerializedName("convert_to_emi_txn_min_amount")
    public Long mConvertToEmiTxnMinAmount;

    @Expose
    @SerializedName("convert_to_emi_txn_min_amount_signed_up")
    public Long mPostLocMinTxnAmount;

    @Expose
    @SerializedName("convert_to_emi_stmt_min_amount")
    public Long mConvertToEmiStmtMinAmount;

    @Expose
    @SerializedName("offer_subtext1")
    public String mOfferSubText1;

    @Expose
    @SerializedName("offer_subtext2")
    public String mOfferSubText2;

    /**
     * Lists come straight from a JSON array; a missing key gives null, not an empty list.
     */
    @Expose
    @SerializedName("offer_subtext_list")
    public ArrayList<String> mOfferSubTextList;

    @Expose
    @SerializedName("offer_subtext3")
    public String mOfferSubText3;

    @Expose
    @SerializedName("offer_intro_sub_text")
    public String mOfferIntroSubText;

    @Expose
    @SerializedName("offer_countdown_header")
    public String mOfferCountdownHeader;

    @Expose
    @SerializedName("offer_countdown_footer")
    public String mOfferCountdownFooter;

    @Expose
    @SerializedName("offer_countdown_title")
    public String mOfferCountdownTitle;

    @Expose
    @SerializedName("offer_countdown_message")
    public String mOfferCountdownMessage;

    @Expose
    @SerializedName("offer_interested")
    public String mOfferInterested;

    @Expose
    @SerializedName("offer_suspended")
    public String mOfferSuspendedText;

    @Expose
    @SerializedName("offer_interested_header")
    public String mOfferInterestedHeader;

    @Expose
    @SerializedName("interested_intro_title")
    public String mLOCInterestedTitle;

    @Expose
    @SerializedName("loc_processing_fee")
    public Long mLOCProcessingFee;

    @Expose
    @SerializedName("loc_prepayment_fee")
    public Long mLOCPrepaymentFee;

    @Expose
    @SerializedName("loc_emi_tenure")
    public String mLOCEmiTenure;

    /**
     * Boxed like the amounts, so it is null when the key is absent.
     */
    @Expose
    @SerializedName("rescoring_polling_time")
    public Integer mPollingTime;

    @Expose
    @SerializedName("offer_intro_promotion")
    public String mLOCPromotion;

    @Expose
    @SerializedName("offer_preview_subtext_list")
    public ArrayList<String> mOfferPreviewSubTextList;

    @Expose
    @SerializedName("application_accepted_view_footer")
    public String mApplicationAcceptedFooter;

    @Expose
    @SerializedName("pan_phone_details_header")
    public String mPanPhoneDetailsHeader;

    @Expose
    @SerializedName("pan_details_header")
    public String mPANDetailsHeader;

    @Expose
    @SerializedName("application_suspended")
    public String mApplicationSuspendedText;

    @Expose
    @SerializedName("bank_view_header")
    public String mBankViewHeader;

    @Expose
    @SerializedName("bank_view_footer")
    public String mBankViewFooter;

    @Expose
    @SerializedName("scan_card_header")
    public String mScanCardHeader;

    @Expose
    @SerializedName("tnc_link")
    public String mTNCLink;

    @Expose
    @SerializedName("faq_link")
    public String mFAQLink;

    @Expose
    @SerializedName("nbfc_tnc_link")
    public String mNBFCTncLink;

    @Expose
    @SerializedName("loc_max_amount")
    public Long mLOCMaxAmount;

    @Expose
    @SerializedName("terms_view_header")
    public String mTermsViewHeader;

    @Expose
    @SerializedName("terms_view_footer")
    public String mTermsViewFooter;

    @Expose
    @SerializedName("aadhar_consent_message")
    public String mAadharConsentMessage;

    @Expose
    @SerializedName("disbursal_suspended")
    public String mDisbursalSuspendedText;

    @Expose
    @SerializedName("loc_feedback_low_amount_msg")
    public String mLOCFeedbackLowAmountMsg;

    @Expose
    @SerializedName("loc_feedback_dont_need_money_msg")
    public String mLOCFeedbackDontNeedMoney;

    @Expose
    @SerializedName("loc_feedback_interest_high_msg")
    public String mLOCFeedbackOInterestHighMsg;

    @Expose
    @SerializedName("drawdown_limit_message")
    public String mDrawDownLimitMessage;

    @Expose
    @SerializedName("drawdown_view_title")
    public String mDrawDownViewTitle;

    @Expose
    @SerializedName("drawdown_not_allowed_message")
    public String mDrawdownNotAllowedMsg;

    @Expose
    @SerializedName("pay_emi_beneficiary_title")
    public String mPayEmiBeneficiaryTitle;

    @Expose
    @SerializedName("prepay_beneficiary_title")
    public String mPrepayBeneficiaryTitle;

    @Expose
    @SerializedName("loc_revoked_header")
    public String mRevokeHeader;

    @Expose
    @SerializedName("loc_revoked_footer")
    public String mRevokeFooter;

    @Expose
    @SerializedName("customer_cities")
    public ArrayList<String> mCustomerCities;

    @Expose
    @SerializedName("loc_bill_card_msg_pre_signup")
    public String mLOCBillCardMsgPreSignup;

    @Expose
    @SerializedName("loc_bill_card_msg_post_signup")
    public String mLOCBillCardMsgPostSignup;

    @Expose
    @SerializedName("loc_txn_card_msg_pre_signup")
    public String mLOCTxnCardMsgPreSignup;

    @Expose
    @SerializedName("loc_txn_card_msg_post_signup")
    public String mLOCTxnCardMsgPostSignup;

    @Expose
    @SerializedName("other_city_message")
    public String mOtherCityMsg;

    @Expose
    @SerializedName("how_to_pay_emi_msg")
    public String mLOCHowToPayEmiMessage;

    @Expose
    @SerializedName("appointment_reschedule_error")
    public String mAppointmentRescheduleError;

    @Expose
    @SerializedName("appointment_view_header")
    public String mAppointmentViewHeader;

    @Expose
    @SerializedName("emi_marking_pending_msg")
    public String mLOCEmiMarkingPendingMessage;

    @Expose
    @SerializedName("prepay_marking_pending_msg")
    public String mLOCPrePayMarkingPendingMessage;

    private static final String TAG = "LOCStrings";

    /**
     * Produces an instance with every field null. It serves both as the placeholder before parsing
     * and as the fallback when parsing yields nothing.
     */
    private LOCStrings(Context context) {

    }

    /**
     * On the first call the placeholder is assigned before set runs, so the getInstance call
     * inside set sees a non-null instance and returns without recursing.
     */
    public static LOCStrings getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LOCStrings(context);
            set(context, LOCUtil.getLOCStrings(context));
        }
        return sInstance;
    }

    public static void set(Context context, String json) {
        // Makes sure an instance exists. If set is the very first call, this first parses the
        // stored JSON through getInstance, and the json argument then overwrites that result
        // below.
        getInstance(context);
        Log.d(TAG, "json " + json);
        // On JsonSyntaxException the assignment never happens, so the previous instance stays in
        // use while the stored preference copy is wiped.
        try{
            // Replaces the whole instance, so nothing from the previous instance carries over,
            // even for keys missing from the new JSON.
            sInstance = new Gson().fromJson(json, LOCStrings.class);
        } catch (JsonSyntaxException ex) {
           // loan strings are not parseable, invalidate the stored copy
            PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putString("Pref-LoanStrings", null).apply();
        }

        // fromJson can return null, for example when json is null. This fallback keeps sInstance
        // non-null for callers of getInstance.
        if(sInstance == null) {
            sInstance = new LOCStrings(context);
        }
        Log.d(TAG, " and this " + sInstance.toString());
    }

    /**
     * Shows only the two offer text fields, which is all the log line in set reports about the
     * parsed result.
     */
    @Override
    public String toString() {
        return "LOCStrings{ " + mOfferText + " " + mOfferSubText1 + "}";
    }
}
