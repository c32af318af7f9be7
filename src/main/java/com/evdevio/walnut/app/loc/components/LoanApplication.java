/*
 * Holds one line-of-credit application on the device and converts it to and from the backend model
 * WalnutMLineOfCredit. newInstance builds it from the server object, and toWalnutLoanApplication
 * builds a server object back from it. Statuses are kept as small ints and turned into the
 * server's strings by paired methods, and every from-server method maps an unknown or null string
 * to 0. Each Document and Address field has a JSON text twin that its setters keep in step through
 * Gson, so the object can be stored as text and rebuilt. Timestamps are divided by 1000 when read
 * from the server and multiplied by 1000 when sent back.
 */
package com.evdevio.walnut.app.loc.components;

import android.content.Context;
import android.text.TextUtils;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMAddress;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMLineOfCredit;
import com.evdevio.walnut.app.components.StorageManager;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Locale;

public class LoanApplication {
    private static final String TAG = "LoanApplication";

    /**
     * Static, so one value is shared by every instance, and resetAadhaarData on any instance
     * clears it for all of them. Neither server conversion nor toString reads or writes it.
     */
    public static String mAadharLastDigits;
    /**
     * Public, but also has accessors. It is sent as optedOut and is overwritten by newInstance
     * only when the server value is non-null.
     */
    public boolean mOptedOut;

    /**
     * Neither server conversion touches this field; only its accessors and toString use it.
     */
    private int _id;
    private String mUUID;
    private String mIncredLoanApplicationUUID;
    private long mInitiationTime;
    private long mCompletionTime;
    private long mUpdateTime;
    private int mModifyCnt;
    private String mName;
    private String mAadharRawData;
    private String mPhoneNo;
    private boolean mPhoneNoVerified;
    private String mAltPhoneNo;
    /**
     * Boxed, so that null can mean "not known". The formatters then return null, and
     * toWalnutLoanApplication leaves the birth date unset.
     */
    private Long mDOB = null, mYOB = null;
    private String mGender;
    /**
     * This JSON string and the Document below always describe the same photo, provided they are
     * only changed through setUserPhoto or setUserPhotoJson. The same pairing holds for every
     * other *Json field with its object.
     */
    private String mUserPhotoJson;
    private Document mUserPhoto;
    private String mPermanentAddressJson;
    private Address mPermanentAddress;
    private String mCurrentAddressJson;
    private Address mCurrentAddress;
    private String mPanCardJson;
    private Document mPanCard;
    private String mPanCardNo;
    private String mPanCardName;
    /**
     * Codes 0 to 3, translated to "not_taken", "taken", "verified" and "invalid" by
     * getPanNoServerStatus.
     */
    private int mPanStatus;
    /**
     * 0 means unset, 1 is sent as "card" and 2 as "full". See getAadharServerType.
     */
    private int mAadharType = 0;
    private String mAadharNo;
    private String mAadharFrontJson;
    private Document mAadharFront;
    private String mAadharBackJson;
    private Document mAadharBack;
    private long mAmount;
    private long mMinDrawDownAmount;
    private long mDrawDownAmountLimit;
    private long mAvailableAmount;
    private boolean mIsDrawDownAllowed;
    private String mDrawDownNotAllowedMessage;
    private String mBankAccNo;
    private String mBankName;
    private String mBankAccIFSC;
    private String mBankLastDigits;
    /**
     * Codes 0 to 4, translated to the server's bank-details strings by getBankServerStatus.
     */
    private int mBankStatus;
    private String mAppointmentAddressJson;
    private Address mAppointmentAddress;
    private long mAppointmentDate;
    private String mAppointmentSlot;
    /**
     * Codes 0 to 6, translated by getAppointmentServerStatus. 0 and any unknown code become
     * "not_taken".
     */
    private int mAppointmentStatus;
    /**
     * Application stage, 1 to 10. 0 means no stage, and getServerStatus sends it as an empty
     * string.
     */
    private int mStatus;
    private String mStatusMsg;
    private long mMaxEMI;
    private long mExpiry;
    private String mInterestRate;
    private long mFlags;
    private boolean mPanVerificationRequired;
    private String mNBFCName;
    private String mLogisticPartner;
    /**
     * Codes 1 to 7, translated by getServerOfferStatus. 0 is sent as an empty string.
     */
    private int mOfferStatus;
    private String mNBFCLogoURL;
    /**
     * Only its getter and setter touch this field. It is not part of either server conversion or
     * of toString.
     */
    private String mEncryptedMPin;
    private String mCustomerCity;

    /**
     * Only the user photo and the two Aadhaar sides are checked; the PAN card Document is not. A
     * side that is null is skipped, so an application with no documents returns false.
     */
    public boolean isDocumentUploadRequired() {
        if (getUserPhoto() != null && getUserPhoto().uploadRequired())
            return true;

        if (getAadharFront() != null && getAadharFront().uploadRequired())
            return true;

        if (getAadharBack() != null && getAadharBack().uploadRequired())
            return true;

        return false;
    }

    /**
     * Checks the same three documents as isDocumentUploadRequired, in the same order, and returns
     * true as soon as one of them reports downloadRequired.
     */
    public boolean isDocumentDownloadRequired() {
        if (getUserPhoto() != null && getUserPhoto().downloadRequired())
            return true;

        if (getAadharFront() != null && getAadharFront().downloadRequired())
            return true;

        if (getAadharBack() != null && getAadharBack().downloadRequired())
            return true;

        return false;
    }

    /*
        Getters and setters
     */
    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getUUID() {
        return mUUID;
    }

    public void setUUID(String uuid) {
        this.mUUID = uuid;
    }

    public String getIncredLoanApplicationUUID() {
        return mIncredLoanApplicationUUID;
    }

    public void setIncredLoanApplicationUUID(String incredLoanApplicationUUID) {
        this.mIncredLoanApplicationUUID = incredLoanApplicationUUID;
    }

    public long getInitiationTime() {
        return mInitiationTime;
    }

    public void setInitiationTime(long initiationTime) {
        this.mInitiationTime = initiationTime;
    }

    public long getCompletionTime() {
        return mCompletionTime;
    }

    public void setCompletionTime(long completionTime) {
        this.mCompletionTime = completionTime;
    }

    public long getUpdateTime() {
        return mUpdateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.mUpdateTime = updateTime;
    }

    public int getModifyCnt() {
        return mModifyCnt;
    }

    public void setModifyCnt(int modifyCnt) {
        this.mModifyCnt = modifyCnt;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getGender() {
        return mGender;
    }

    public void setGender(String gender) {
        this.mGender = gender;
    }

    public String getAadharRawData() {
        return mAadharRawData;
    }

    public void setAadharRawData(String aadharRawData) {
        this.mAadharRawData = aadharRawData;
    }

    public String getPhoneNo() {
        return mPhoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.mPhoneNo = phoneNo;
    }

    public boolean isPhoneNoVerified() {
        return mPhoneNoVerified;
    }

    public void setPhoneNoVerified(boolean phoneNoVerified) {
        mPhoneNoVerified = phoneNoVerified;
    }

    public String getAltPhoneNo() {
        return mAltPhoneNo;
    }

    public void setAltPhoneNo(String altPhoneNo) {
        this.mAltPhoneNo = altPhoneNo;
    }

    public Long getDOB() {
        return mDOB;
    }

    public void setDOB(Long DOB) {
        this.mDOB = DOB;
    }

    public Long getYOB() {
        return mYOB;
    }

    public void setYOB(Long YOB) {
        this.mYOB = YOB;
    }

    public Document getUserPhoto() {
        return mUserPhoto;
    }

    /**
     * The JSON twin is serialised at this moment. If the Document is changed afterwards, for
     * example through its setStatus, the JSON keeps the old state until this setter is called
     * again.
     */
    public void setUserPhoto(Document userPhoto) {
        this.mUserPhoto = userPhoto;

        if (userPhoto != null)
            mUserPhotoJson = new Gson().toJson(mUserPhoto);
        else
            mUserPhotoJson = null;
    }

    public String getUserPhotoJson() {
        return mUserPhotoJson;
    }

    /**
     * Rebuilds the object from text. Because Document.mType is transient, Gson neither writes nor
     * reads it, so a Document rebuilt here always has mType 0.
     */
    public void setUserPhotoJson(String userPhotoJson) {
        this.mUserPhotoJson = userPhotoJson;

        if (userPhotoJson != null)
            this.mUserPhoto = new Gson().fromJson(userPhotoJson, Document.class);
        else
            mUserPhoto = null;
    }

    public Address getPermanentAddress() {
        return mPermanentAddress;
    }

    /**
     * Serialises the address at call time, so later edits to the same Address object are not
     * reflected in mPermanentAddressJson until it is set again.
     */
    public void setPermanentAddress(Address permanentAddress) {
        this.mPermanentAddress = permanentAddress;

        if (permanentAddress != null)
            mPermanentAddressJson = new Gson().toJson(mPermanentAddress);
        else
            mPermanentAddressJson = null;
    }

    public String getPermanentAddressJson() {
        return mPermanentAddressJson;
    }

    /**
     * Parses the stored text back into a new Address instance. Passing null clears both the text
     * and the object.
     */
    public void setPermanentAddressJson(String addressJson) {
        this.mPermanentAddressJson = addressJson;

        if (addressJson != null)
            this.mPermanentAddress = new Gson().fromJson(addressJson, Address.class);
        else
            mPermanentAddress = null;
    }

    public Address getCurrentAddress() {
        return mCurrentAddress;
    }

    /**
     * Same pairing as the permanent address: the object and its JSON twin are set together, and
     * null clears both.
     */
    public void setCurrentAddress(Address currentAddress) {
        this.mCurrentAddress = currentAddress;

        if (currentAddress != null)
            mCurrentAddressJson = new Gson().toJson(mCurrentAddress);
        else
            this.mCurrentAddressJson = null;
    }

    public String getCurrentAddressJson() {
        return mCurrentAddressJson;
    }

    public void setCurrentAddressJson(String addressJson) {
        this.mCurrentAddressJson = addressJson;

        if (addressJson != null)
            this.mCurrentAddress = new Gson().fromJson(addressJson, Address.class);
        else
            mCurrentAddress = null;
    }

    public String getPanCardNo() {
        return mPanCardNo;
    }

    public void setPanCardNo(String panCardNo) {
        this.mPanCardNo = panCardNo;
    }

    /**
     * Keeps mPanCardJson in step with the PAN card Document. This object is what
     * toWalnutLoanApplication reads for the PAN image fields.
     */
    public void setPanCard(Document pancard) {
        this.mPanCard = pancard;

        if (pancard != null)
            this.mPanCardJson = new Gson().toJson(pancard);
        else
            this.mPanCardJson = null;
    }

    public String getPanCardJson() {
        return mPanCardJson;
    }

    public void setPanCardJson(String PanCardJson) {
        this.mPanCardJson = PanCardJson;

        if (PanCardJson != null)
            this.mPanCard = new Gson().fromJson(PanCardJson, Document.class);
        else
            this.mPanCard = null;
    }

    public String getPanCardName() {
        return mPanCardName;
    }

    public void setPanCardName(String panCardName) {
        this.mPanCardName = panCardName;
    }

    public int getPanStatus() {
        return mPanStatus;
    }

    public void setPanStatus(int panStatus) {
        this.mPanStatus = panStatus;
    }

    // pan status "not_taken", "taken", "verified", "invalid"
    public String getPanNoServerStatus() {
        // Inverse of getPanNoStatusFromServerStatus. For example, status 2 gives "verified", which
        // maps back to 2. Any code outside 0 to 3 falls to the default and is sent as "not_taken",
        // so it returns as 0.
        switch(mPanStatus) {
            case 1:
                return "taken";

            case 2:
                return "verified";

            case 3:
                return "invalid";

            case 0:
            default:
                return "not_taken";

        }
    }

    /**
     * TextUtils.equals compares null safely, so a null or unrecognised string falls through every
     * branch and yields 0, the same code as "not_taken".
     */
    public static int getPanNoStatusFromServerStatus(String serverStatus) {
        if (TextUtils.equals(serverStatus, "not_taken"))
            return 0;
        else if (TextUtils.equals(serverStatus, "taken"))
            return 1;
        else if (TextUtils.equals(serverStatus, "verified"))
            return 2;
        else if (TextUtils.equals(serverStatus, "invalid"))
            return 3;

        return 0;
    }

    public String getAadharNo() {
        return mAadharNo;
    }

    public void setAadharNo(String aadharNo) {
        this.mAadharNo = aadharNo;
    }

    public int getAadharType() {
        return mAadharType;
    }

    public void setAadharType(int aadharType) {
        this.mAadharType = aadharType;
    }

    /**
     * Type 0 or any other unexpected value gives an empty string. That empty string is what
     * toWalnutLoanApplication sends, and it maps back to 0 through getAadharTypeFromServerType.
     */
    public String getAadharServerType() {
        if (mAadharType == 1)
            return "card";
        else if (mAadharType == 2)
            return "full";
        else
            return "";
    }

    /**
     * "card" gives 1 and "full" gives 2. Anything else, including null and the empty string, gives
     * 0.
     */
    public static int getAadharTypeFromServerType(String serverAadharType) {
        if (TextUtils.equals(serverAadharType, "card"))
            return 1;
        else if (TextUtils.equals(serverAadharType, "full"))
            return 2;
        else
            return 0;
    }

    public Document getAadharFront() {
        return mAadharFront;
    }

    public void setAadharFront(Document aadharFront) {
        this.mAadharFront = aadharFront;

        if (aadharFront != null)
            this.mAadharFrontJson = new Gson().toJson(aadharFront);
        else
            this.mAadharFrontJson = null;
    }

    public String getAadharFrontJson() {
        return mAadharFrontJson;
    }

    public void setAadharFrontJson(String aadharFrontJson) {
        this.mAadharFrontJson = aadharFrontJson;

        if (aadharFrontJson != null)
            this.mAadharFront = new Gson().fromJson(aadharFrontJson, Document.class);
        else
            this.mAadharFront = null;
    }

    public Document getAadharBack() {
        return mAadharBack;
    }

    public void setAadharBack(Document aadharBack) {
        this.mAadharBack = aadharBack;

        if (aadharBack != null)
            this.mAadharBackJson = new Gson().toJson(aadharBack);
        else
            this.mAadharBackJson = null;
    }

    public String getAadharBackJson() {
        return mAadharBackJson;
    }

    public void setAadharBackJson(String aadharBackJson) {
        this.mAadharBackJson = aadharBackJson;

        if (aadharBackJson != null)
            this.mAadharBack = new Gson().fromJson(aadharBackJson, Document.class);
        else
            this.mAadharBack = null;
    }

    public boolean isOptedOut() {
        return mOptedOut;
    }

    public void setOptedOut(boolean optedOut) {
        this.mOptedOut = optedOut;
    }

    /**
     * Clears the identity data taken from Aadhaar. Because it goes through the setters, the JSON
     * twins of the permanent address and both Aadhaar sides become null as well. Calling
     * setNoDOB(false) clears only bit 1 of mFlags. Current address, phone, PAN, bank and status
     * fields are left as they are.
     */
    public void resetAadhaarData() {
        setName(null);
        setGender(null);
        setDOB(null);
        setYOB(null);
        setAadharRawData(null);
        setPermanentAddress(null);
        setAadharBack(null);
        setAadharFront(null);
        setAadharNo(null);
        setNoDOB(false);
        mAadharLastDigits = null;
    }

    public long getAmount() {
        return mAmount;
    }

    public void setAmount(long amount) {
        this.mAmount = amount;
    }

    public long getMinDrawDownAmount() {
        return mMinDrawDownAmount;
    }

    public void setMinDrawDownAmount(long minDrawDownAmount) {
        mMinDrawDownAmount = minDrawDownAmount;
    }

    public long getDrawDownAmountLimit() {
        return mDrawDownAmountLimit;
    }

    public void setDrawDownAmountLimit(long drawDownAmountLimit) {
        mDrawDownAmountLimit = drawDownAmountLimit;
    }

    public long getAvailableAmount() {
        return mAvailableAmount;
    }

    public void setAvailableAmount(long availableAmount) {
        mAvailableAmount = availableAmount;
    }

    public boolean isDrawDownAllowed() {
        return mIsDrawDownAllowed;
    }

    public void setIsDrawDownAllowed(boolean isDrawDownAllowed) {
        mIsDrawDownAllowed = isDrawDownAllowed;
    }

    public String getDrawDownNotAllowedMessage() {
        return mDrawDownNotAllowedMessage;
    }

    public void setDrawDownNotAllowedMessage(String drawDownNotAllowedMessage) {
        mDrawDownNotAllowedMessage = drawDownNotAllowedMessage;
    }

    public String getBankAccNo() {
        return mBankAccNo;
    }

    public void setBankAccNo(String bankAccNo) {
        this.mBankAccNo = bankAccNo;
    }

    public String getBankName() {
        return mBankName;
    }

    public void setBankName(String bankName) {
        this.mBankName = bankName;
    }

    public String getBankAccIFSC() {
        return mBankAccIFSC;
    }

    public void setBankAccIFSC(String bankAccIFSC) {
        this.mBankAccIFSC = bankAccIFSC;
    }

    public String getBankLastDigits() {
        return mBankLastDigits;
    }

    public void setBankLastDigits(String BankLastDigits) {
        mBankLastDigits = BankLastDigits;
    }

    public int getBankStatus() {
        return mBankStatus;
    }

    public void setBankStatus(int bankStatus) {
        this.mBankStatus = bankStatus;
    }

    public String getBankServerStatus() {
        // Inverse of getBankStatusFromServerStatus. For example, 4 is sent as "ifsc_invalid". Any
        // code outside 1 to 4 is sent as "not_taken".
        switch(mBankStatus) {
            case 1:
                return "taken";

            case 2:
                return "valid";

            case 3:
                return "account_no_invalid";

            case 4:
                return "ifsc_invalid";

            case 0:
            default:
                return "not_taken";
        }
    }

    /**
     * Unrecognised or null strings give 0, so a status string the server adds later reads as
     * "not_taken" locally.
     */
    public static int getBankStatusFromServerStatus(String serverBankStatus) {
        if (TextUtils.equals(serverBankStatus, "not_taken"))
            return 0;
        else if (TextUtils.equals(serverBankStatus, "taken"))
            return 1;
        else if (TextUtils.equals(serverBankStatus, "valid"))
            return 2;
        else if (TextUtils.equals(serverBankStatus, "account_no_invalid"))
            return 3;
        else if (TextUtils.equals(serverBankStatus, "ifsc_invalid"))
            return 4;

        return 0;
    }

    public Address getAppointmentAddress() {
        return mAppointmentAddress;
    }

    public void setAppointmentAddress(Address appointmentAddress) {
        this.mAppointmentAddress = appointmentAddress;

        if (appointmentAddress != null)
            mAppointmentAddressJson = new Gson().toJson(appointmentAddress);
        else
            mAppointmentAddressJson = null;
    }

    public String getAppointmentAddressJson() {
        return mAppointmentAddressJson;
    }

    public void setAppointmentAddressJson(String appointmentAddressJson) {
        this.mAppointmentAddressJson = appointmentAddressJson;

        if (appointmentAddressJson != null)
            this.mAppointmentAddress = new Gson().fromJson(appointmentAddressJson, Address.class);
        else
            mAppointmentAddress = null;
    }

    public long getAppointmentDate() {
        return mAppointmentDate;
    }

    public void setAppointmentDate(long appointmentDate) {
        this.mAppointmentDate = appointmentDate;
    }

    public String getAppointmentSlot() {
        return mAppointmentSlot;
    }

    public void setAppointmentSlot(String appointmentSlot) {
        this.mAppointmentSlot = appointmentSlot;
    }

    public int getAppointmentStatus() {
        return mAppointmentStatus;
    }

    public void setAppointmentStatus(int appointmentStatus) {
        this.mAppointmentStatus = appointmentStatus;
    }

    public String getAppointmentServerStatus() {
        // Inverse of getAppointmentStatusFromServerStatus. For example, 5 gives "reschedule" and
        // back gives 5. Codes above 6 collapse to "not_taken".
        switch(mAppointmentStatus) {
            case 1:
                return "taken";

            case 2:
                return "pending";

            case 3:
                return "confirmed";

            case 4:
                return "cancelled";

            case 5:
                return "reschedule";

            case 6:
                return "reschedule_error";

            case 0:
            default:
                return "not_taken";
        }
    }

    /**
     * Each string maps to its position in getAppointmentServerStatus. Null or unknown input gives
     * 0.
     */
    public static int getAppointmentStatusFromServerStatus(String serverAppointmentStatus) {
        if (TextUtils.equals(serverAppointmentStatus, "not_taken"))
            return 0;
        else if (TextUtils.equals(serverAppointmentStatus, "taken"))
            return 1;
        else if (TextUtils.equals(serverAppointmentStatus, "pending"))
            return 2;
        else if (TextUtils.equals(serverAppointmentStatus, "confirmed"))
            return 3;
        else if (TextUtils.equals(serverAppointmentStatus, "cancelled"))
            return 4;
        else if (TextUtils.equals(serverAppointmentStatus, "reschedule"))
            return 5;
        else if (TextUtils.equals(serverAppointmentStatus, "reschedule_error"))
            return 6;

        return 0;
    }

    public String getEncryptedMPin() {
        return mEncryptedMPin;
    }

    public void setEncryptedMPin(String encryptedMPin) {
        mEncryptedMPin = encryptedMPin;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }

    /**
     * Uses the same 1 to 10 codes as getServerStatus but returns CamelCase labels. Stage 0, or any
     * code outside 1 to 10, has no case and returns an empty string.
     */
    public String getGAStatus() {
        switch (mStatus) {
            case 1:
                return "AppOffer";
            case 2:
                return "AppInterested";
            case 3:
                return "AppInProcess";
            case 4:
                return "AppRegistrationComplete";
            case 5:
                return "KycReady";
            case 6:
                return "KycPending";
            case 7:
                return "KycComplete";
            case 8:
                return "LocApproved";
            case 9:
                return "LocRejected";
            case 10:
                return "AppReset";
        }

        return "";
    }

    // "app_offer", "app_interested", "app_in_process", "app_registration_complete","kyc_ready",
    // "kyc_pending","kyc_complete","loc_approved","loc_rejected","app_reset"
    public String getServerStatus() {
        // Status 0 and out-of-range codes fall out of the switch and give an empty string, which
        // getStatusFromServerStatus turns back into 0.
        switch(mStatus) {
            case 1:
                return "app_offer";
            case 2:
                return "app_interested";
            case 3:
                return "app_in_process";
            case 4:
                return "app_registration_complete";
            case 5:
                return "kyc_ready";
            case 6:
                return "kyc_pending";
            case 7:
                return "kyc_complete";
            case 8:
                return "loc_approved";
            case 9:
                return "loc_rejected";
            case 10:
                return "app_reset";
        }

        return "";
    }

    /**
     * For example, "kyc_pending" gives 6. The explicit empty-string branch returns the same 0 as
     * the final fall-through, so null and unknown strings also give 0.
     */
    public static int getStatusFromServerStatus(String serverStatus) {
        if (TextUtils.equals(serverStatus, "app_offer"))
            return 1;
        else if (TextUtils.equals(serverStatus, "app_interested"))
            return 2;
        else if (TextUtils.equals(serverStatus, "app_in_process"))
            return 3;
        else if (TextUtils.equals(serverStatus, "app_registration_complete"))
            return 4;
        else if (TextUtils.equals(serverStatus, "kyc_ready"))
            return 5;
        else if (TextUtils.equals(serverStatus, "kyc_pending"))
            return 6;
        else if (TextUtils.equals(serverStatus, "kyc_complete"))
            return 7;
        else if (TextUtils.equals(serverStatus, "loc_approved"))
            return 8;
        else if (TextUtils.equals(serverStatus, "loc_rejected"))
            return 9;
        else if (TextUtils.equals(serverStatus, "app_reset"))
            return 10;
        else if (TextUtils.equals(serverStatus, ""))
            return 0;

        return 0;
    }

    public String getStatusMsg() {
        return mStatusMsg;
    }

    public void setStatusMsg(String statusMsg) {
        this.mStatusMsg = statusMsg;
    }

    public long getMaxEMI() {
        return mMaxEMI;
    }

    public void setMaxEMI(long maxEMI) {
        this.mMaxEMI = maxEMI;
    }

    public long getExpiry() {
        return mExpiry;
    }

    public void setExpiry(long expiry) {
        this.mExpiry = expiry;
    }

    public String getInterestRate() {
        return mInterestRate;
    }

    public void setInterestRate(String interestRate) {
        this.mInterestRate = interestRate;
    }

    public boolean isPanVerificationRequired() {
        return mPanVerificationRequired;
    }

    public void setPanVerificationRequired(boolean panVerificationRequired) {
        mPanVerificationRequired = panVerificationRequired;
    }

    /**
     * Formats mDOB through Calendar.setTimeInMillis as the day without a leading zero, the English
     * short month name and the year, as in "5 Mar 1990". Calendar.getInstance uses the device's
     * default time zone.
     */
    public String getFormattedDOB() {
        if (mDOB == null)
            return null;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mDOB);

        String DOB = String.valueOf(cal.get(Calendar.DAY_OF_MONTH)) + " " +
            cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH) + " " +
            String.valueOf(cal.get(Calendar.YEAR));

        return DOB;
    }

    public String getFormattedYOB() {
        if (mYOB == null)
            return null;

        // Only the year is known, so the day and month are shown as dash placeholders. A year of
        // 1990 gives "-- / --- / 1990".
        String YOB = "-- / --- / " + String.valueOf(mYOB);

        return YOB;
    }

    public long getFlags() {
        return mFlags;
    }

    public void setFlags(long flags) {
        mFlags = flags;
    }

    // flag bits: 1 = no DOB, 2 = no phone number, 4 = no Aadhaar QR scanned, 8 = LOC state changed
    public void setNoDOB(boolean val) {
        // Sets or clears only bit 1, leaving the others alone. For example, with mFlags 6 (no
        // phone, no QR), setNoDOB(true) gives 7 and setNoDOB(false) gives back 6.
        if (val)
            mFlags |= 1L;
        else
            mFlags &= ~1L;
    }

    public boolean hasDOB() {
        // Returns true when the bit is clear. With the default mFlags of 0, every has* method
        // returns true.
        return ((mFlags & 1L) != 1L);
    }

    public void setNoPhoneNumber(boolean val) {
        // Same pattern on bit 2: OR sets it, AND with its complement clears it.
        if (val)
            mFlags |= 2L;
        else
            mFlags &= ~2L;
    }

    public boolean hasPhoneNumber() {
        // True when bit 2 is clear. For example, mFlags 3 gives false and mFlags 1 gives true.
        return ((mFlags & 2L)
                != 2L);
    }

    public void setNoAadhaarQRScanned(boolean val) {
        // Same pattern on bit 4.
        if (val)
            mFlags |= 4L;
        else
            mFlags &= ~4L;
    }

    public boolean hasAadhaarQRData() {
        // True when bit 4 is clear, meaning the no-QR flag was never set.
        return ((mFlags & 4L)
                != 4L);
    }

    public void setLOCStateChanged(boolean val) {
        // Same pattern on bit 8.
        if (val)
            mFlags |= 8L;
        else
            mFlags &= ~8L;
    }

    public boolean isLOCStateChanged() {
        // Opposite sense to the has* methods: returns true when the bit is set. For example,
        // mFlags 9 gives true.
        return ((mFlags & 8L) ==
                8L);
    }

    public int getOfferStatus() {
        return mOfferStatus;
    }

    public void setOfferStatus(int offerStatus) {
        mOfferStatus = offerStatus;
    }

    public String getServerOfferStatus() {
        // Offer status 0, or any code above 7, gives an empty string, and the reverse mapping
        // turns that back into 0.
        switch(mOfferStatus) {
            case 1:
                return "request";
            case 2:
                return "in_process";
            case 3:
                return "continue";
            case 4:
                return "revised";
            case 5:
                return "revoked";
            case 6:
                return "revoked_seen";
            case 7:
                return "request_other_city";
        }

        return "";
    }

    public static int getOfferStatusFromServerOfferStatus(String serverOfferStatus) {
        // "continue" is tested first, but every test is an exact match, so the order does not
        // change the result. Null and unknown strings give 0.
        if (TextUtils.equals(serverOfferStatus, "continue"))
            return 3;
        else if (TextUtils.equals(serverOfferStatus, "request"))
            return 1;
        else if (TextUtils.equals(serverOfferStatus, "in_process"))
            return 2;
        else if (TextUtils.equals(serverOfferStatus, "revised"))
            return 4;
        else if (TextUtils.equals(serverOfferStatus, "revoked"))
            return 5;
        else if (TextUtils.equals(serverOfferStatus, "revoked_seen"))
            return 6;
        else if (TextUtils.equals(serverOfferStatus, "request_other_city"))
            return 7;

        return 0;
    }


    /**
     * Builds a fresh server object from every field the server model shares with this class.
     * Statuses go out through the get*ServerStatus methods, and local times are multiplied by
     * 1000.
     */
    public WalnutMLineOfCredit toWalnutLoanApplication() {
        WalnutMLineOfCredit loanApplication = new WalnutMLineOfCredit();

        loanApplication.setUuid(mUUID);
        loanApplication.setIncredAppId(mIncredLoanApplicationUUID);
        // The creation time is always sent, so 0 goes out as 0, and for example 1500 becomes
        // 1500000. The completion and update times are sent only when positive, leaving those
        // server fields unset otherwise.
        loanApplication.setCreatedAt(mInitiationTime * 1000L);
        if (mCompletionTime > 0)
            loanApplication.setCompletedOn(mCompletionTime * 1000L);
        if (mUpdateTime > 0)
            loanApplication.setUpdatedAt(mUpdateTime * 1000L);
        loanApplication.setModifyCount((long)mModifyCnt);
        loanApplication.setCustomerName(mName);
        loanApplication.setMobileNumber(mPhoneNo);
        loanApplication.setAltMobileNumber(mAltPhoneNo);
        loanApplication.setOtpValidated(mPhoneNoVerified);
        loanApplication.setGender(mGender);

        if (mDOB != null)
            loanApplication.setBirthDate(mDOB * 1000L);   // Date in server are epoch milliseconds

        // Each document sends its local URL and its status string whenever it exists. The server
        // URL is sent only when non-null, so a document not yet uploaded leaves that server field
        // untouched.
        if (mUserPhoto != null) {
            loanApplication.setCustomerPhotoAppUrl(mUserPhoto.getLocalUrl());
            loanApplication.setCustomerPhotoStatus(mUserPhoto.getServerStatus());
            if (mUserPhoto.getServerUrl() != null)
                loanApplication.setCustomerPhotoUrl(mUserPhoto.getServerUrl());
        }

        if (mPermanentAddress != null)
            loanApplication.setPermanentAddress(mPermanentAddress.toWalnutMAddress());

        if (mCurrentAddress != null)
            loanApplication.setCurrentAddress(mCurrentAddress.toWalnutMAddress());

        // The PAN number, name and verification status are always sent, even when null or
        // "not_taken". The PAN image fields follow below only when a PAN card Document is set.
        loanApplication.setPan(mPanCardNo);
        loanApplication.setPanCustomerName(mPanCardName);
        loanApplication.setPanVerificationStatus(getPanNoServerStatus());

        if (mPanCard != null) {
            loanApplication.setPanAppUrl(mPanCard.getLocalUrl());
            loanApplication.setPanStatus(mPanCard.getServerStatus());
            if (mPanCard.getServerUrl() != null)
                loanApplication.setPanUrl(mPanCard.getServerUrl());
        }

        loanApplication.setRawAadharData(mAadharRawData);
        loanApplication.setAadharNumber(mAadharNo);
        loanApplication.setAadharType(getAadharServerType());

        if (mAadharFront != null) {
            loanApplication.setAadharFrontAppUrl(mAadharFront.getLocalUrl());
            loanApplication.setAadharFrontStatus(mAadharFront.getServerStatus());
            if (mAadharFront.getServerUrl() != null)
                loanApplication.setAadharFrontUrl(mAadharFront.getServerUrl());
        }

        if (mAadharBack != null) {
            loanApplication.setAadharBackAppUrl(mAadharBack.getLocalUrl());
            loanApplication.setAadharBackStatus(mAadharBack.getServerStatus());
            if (mAadharBack.getServerUrl() != null)
                loanApplication.setAadharBackUrl(mAadharBack.getServerUrl());
        }

        // Amounts are sent even when 0, because the primitive fields cannot tell "unset" apart
        // from zero.
        loanApplication.setAmount(mAmount);
        loanApplication.setMinDrawdownAmount(mMinDrawDownAmount);
        loanApplication.setDrawdownLimit(mDrawDownAmountLimit);
        loanApplication.setAvailableAmount(mAvailableAmount);
        loanApplication.setIsDrawdownAllowed(mIsDrawDownAllowed);
        loanApplication.setDrawdownNotAllowedMessage(mDrawDownNotAllowedMessage);

        loanApplication.setPrimaryBank(mBankName);
        loanApplication.setAccountNumber(mBankAccNo);
        loanApplication.setIfscCode(mBankAccIFSC);
        loanApplication.setPrimaryAccountSuffix(mBankLastDigits);
        loanApplication.setBankDetailsStatus(getBankServerStatus());

        if (mAppointmentAddress != null)
            loanApplication.setKycAddress(mAppointmentAddress.toWalnutMAddress());

        // As with the other optional times, 0 means no appointment date and nothing is sent.
        if (mAppointmentDate > 0)
            loanApplication.setKycAppointmentDate(mAppointmentDate * 1000L);

        loanApplication.setKycAppointmentTime(mAppointmentSlot);
        loanApplication.setKycAppointmentStatus(getAppointmentServerStatus());

        loanApplication.setStatus(getServerStatus());
        loanApplication.setStatusMessage(mStatusMsg);

        loanApplication.setOfferStatus(getServerOfferStatus());
        loanApplication.setMaxEmi(mMaxEMI);

        if (mExpiry > 0)
            loanApplication.setLocExpiry(mExpiry * 1000L);

        loanApplication.setInterestRate(mInterestRate);

        // The whole bit set goes out as one number, so the server receives all four flag bits
        // together.
        loanApplication.setFlags(mFlags);
        loanApplication.setPanVerificationRequired(mPanVerificationRequired);
        loanApplication.setOptedOut(mOptedOut);

        // mNBFCName, mNBFCLogoURL, mLogisticPartner and mEncryptedMPin are not copied here. The
        // first three are filled only by newInstance from the server.
        loanApplication.setCustomerCity(mCustomerCity);

        return loanApplication;
    }

    /**
     * Returns null for null input. Otherwise every field starts at its Java default and is filled
     * from the server object.
     */
    public static LoanApplication newInstance(WalnutMLineOfCredit loanApplication) {
        LoanApplication application = null;
        if (loanApplication != null) {
            application = new LoanApplication();

            application.setUUID(loanApplication.getUuid());
            application.setIncredLoanApplicationUUID(loanApplication.getIncredAppId());
            // Integer division drops the millisecond remainder, so 1500999 becomes 1500, and
            // multiplying by 1000 in toWalnutLoanApplication gives 1500000.
            if (loanApplication.getCreatedAt() != null)
                application.setInitiationTime(loanApplication.getCreatedAt()/1000);
            if (loanApplication.getCompletedOn() != null)
                application.setCompletionTime(loanApplication.getCompletedOn()/1000);
            if (loanApplication.getUpdatedAt() != null)
                application.setUpdateTime(loanApplication.getUpdatedAt()/1000);
            // Unguarded String copies overwrite with whatever the server sent, including null.
            application.setName(loanApplication.getCustomerName());
            application.setGender(loanApplication.getGender());
            // The OTP flag is read only when a mobile number is present, so a verified flag
            // without a number is ignored and stays false.
            if (loanApplication.getMobileNumber() != null) {
                application.setPhoneNo(loanApplication.getMobileNumber());
                if (loanApplication.getOtpValidated() != null)
                    application.setPhoneNoVerified(loanApplication.getOtpValidated());
            }
            if (loanApplication.getAltMobileNumber() != null)
                application.setAltPhoneNo(loanApplication.getAltMobileNumber());
            if (loanApplication.getBirthDate() != null)
                application.setDOB(loanApplication.getBirthDate()/1000);

            // A Document is built only when the app URL is present. If the server sends only a
            // photo URL and status, no Document is created. The status string is converted through
            // Document.getFromServerStatus, so "uploaded" becomes 2.
            if (loanApplication.getCustomerPhotoAppUrl() != null) {
                Document walnutDocument = new Document();
                walnutDocument.setLocalUrl(loanApplication.getCustomerPhotoAppUrl());
                walnutDocument.setServerUrl(loanApplication.getCustomerPhotoUrl());
                walnutDocument.setStatus(Document.getFromServerStatus(
                        loanApplication.getCustomerPhotoStatus()));

                // Going through the setter also fills mUserPhotoJson, so the object can be stored
                // as text right away.
                application.setUserPhoto(walnutDocument);
            }

            // Address.newInstance converts the line, city, state and pincode fields and both
            // pincode status strings. The setter then stores its JSON twin.
            if (loanApplication.getPermanentAddress() != null)
                application.setPermanentAddress(
                        Address.newInstance(loanApplication.getPermanentAddress()));

            if (loanApplication.getCurrentAddress() != null)
                application.setCurrentAddress(
                        Address.newInstance(loanApplication.getCurrentAddress()));

            // The PAN number and name are copied even when null. A missing verification status
            // becomes 0 through getPanNoStatusFromServerStatus.
            application.setPanCardNo(loanApplication.getPan());
            application.setPanCardName(loanApplication.getPanCustomerName());
            application.setPanStatus(getPanNoStatusFromServerStatus(
                    loanApplication.getPanVerificationStatus()));

            if (loanApplication.getPanAppUrl() != null) {
                Document panCard = new Document();
                panCard.setLocalUrl(loanApplication.getPanAppUrl());
                panCard.setServerUrl(loanApplication.getPanUrl());
                panCard.setStatus(Document.getFromServerStatus(loanApplication.getPanStatus()));

                application.setPanCard(panCard);
            }

            if (loanApplication.getRawAadharData() != null)
                application.setAadharRawData(loanApplication.getRawAadharData());

            application.setAadharNo(loanApplication.getAadharNumber());

            // Guarded, so a missing type keeps the default 0 rather than being recomputed.
            if (loanApplication.getAadharType() != null)
                application.setAadharType(getAadharTypeFromServerType(
                        loanApplication.getAadharType()));

            if (loanApplication.getAadharFrontAppUrl() != null) {
                Document aadharFront = new Document();
                aadharFront.setLocalUrl(loanApplication.getAadharFrontAppUrl());
                aadharFront.setServerUrl(loanApplication.getAadharFrontUrl());
                aadharFront.setStatus(Document.getFromServerStatus(loanApplication.getAadharFrontStatus()));

                application.setAadharFront(aadharFront);
            }

            if (loanApplication.getAadharBackAppUrl() != null) {
                Document aadharBack = new Document();
                aadharBack.setLocalUrl(loanApplication.getAadharBackAppUrl());
                aadharBack.setServerUrl(loanApplication.getAadharBackUrl());
                aadharBack.setStatus(Document.getFromServerStatus(loanApplication.getAadharBackStatus()));

                application.setAadharBack(aadharBack);
            }

            // These setters take primitive long or boolean. Passing a null Long or Boolean would
            // throw a NullPointerException on unboxing, so a null value keeps the field's default.
            if (loanApplication.getAmount() != null)
                application.setAmount(loanApplication.getAmount());

            if (loanApplication.getMinDrawdownAmount() != null)
                application.setMinDrawDownAmount(loanApplication.getMinDrawdownAmount());

            if (loanApplication.getDrawdownLimit() != null)
                application.setDrawDownAmountLimit(loanApplication.getDrawdownLimit());

            if (loanApplication.getAvailableAmount()  != null)
                application.setAvailableAmount(loanApplication.getAvailableAmount());

            if (loanApplication.getIsDrawdownAllowed() != null)
                application.setIsDrawDownAllowed(loanApplication.getIsDrawdownAllowed());

            // A String, so it is copied without a check and may become null.
            application.setDrawDownNotAllowedMessage(loanApplication.getDrawdownNotAllowedMessage());

            application.setBankName(loanApplication.getPrimaryBank());
            application.setBankAccNo(loanApplication.getAccountNumber());
            application.setBankAccIFSC(loanApplication.getIfscCode());
            application.setBankLastDigits(loanApplication.getPrimaryAccountSuffix());
            application.setBankStatus(getBankStatusFromServerStatus(
                    loanApplication.getBankDetailsStatus()));

            if (loanApplication.getKycAddress() != null)
                application.setAppointmentAddress(
                        Address.newInstance(loanApplication.getKycAddress()));

            // Divided by 1000 like the other server times. It is absent when no appointment was
            // taken, leaving 0.
            if (loanApplication.getKycAppointmentDate() != null)
                application.setAppointmentDate(loanApplication.getKycAppointmentDate()/1000);

            // The slot and appointment status are copied without a null check. A null status
            // string maps to 0, "not_taken".
            application.setAppointmentSlot(loanApplication.getKycAppointmentTime());
            application.setAppointmentStatus(
                    getAppointmentStatusFromServerStatus(loanApplication.getKycAppointmentStatus()));

            // The stage is always recomputed, so a null or unknown server status gives 0.
            application.setStatus(getStatusFromServerStatus(loanApplication.getStatus()));
            application.setStatusMsg(loanApplication.getStatusMessage());

            if (loanApplication.getMaxEmi() != null)
                application.setMaxEMI(loanApplication.getMaxEmi());

            if (loanApplication.getInterestRate() != null)
                application.setInterestRate(loanApplication.getInterestRate());

            if (loanApplication.getLocExpiry() != null)
                application.setExpiry(loanApplication.getLocExpiry()/1000);

            // Replaces the whole local bit set with the server's value, so every flag bit comes
            // from the server when it sends flags.
            if (loanApplication.getFlags() != null)
                application.setFlags(loanApplication.getFlags());

            if (loanApplication.getPanVerificationRequired() != null)
                application.setPanVerificationRequired(loanApplication.getPanVerificationRequired());

            if (loanApplication.getNbfc() != null)
                application.setNBFCName(loanApplication.getNbfc());

            if (loanApplication.getNbfcLogo() != null)
                application.setNBFCLogoURL(loanApplication.getNbfcLogo());

            if (loanApplication.getLogisticsPartner() != null)
                application.setLogisticPartner(loanApplication.getLogisticsPartner());

            // When the server sends no offer status, the field keeps its default of 0.
            if (loanApplication.getOfferStatus() != null)
                application.setOfferStatus(getOfferStatusFromServerOfferStatus(
                        loanApplication.getOfferStatus()));

            if (loanApplication.getOptedOut() != null)
                application.setOptedOut(loanApplication.getOptedOut());

            if (loanApplication.getCustomerCity() != null)
                application.setCustomerCity(loanApplication.getCustomerCity());
        }

        return application;
    }

    /**
     * A document image known by a local file URL and a server URL, plus a status code. It is
     * serialised to JSON by the outer class's setters.
     */
    public static class Document {
        /**
         * Transient, so Gson skips it: it is absent from the stored JSON, from toString and from
         * server conversions.
         */
        public transient int mType;
        private String mLocalUrl;
        private String mServerUrl;
        /**
         * Codes 0 to 5: "not_present", "saved", "uploaded", "pending", "valid" and "invalid". See
         * getServerStatus.
         */
        private int mStatus;

        /**
         * Maps the codes 0, 1 and 2 to the server's names for the photo, Aadhaar front and Aadhaar
         * back images. Any other code returns null.
         */
        public static String getServerDocumentType(int documentType) {
            if (documentType == 0)
                return "customer_photo_image";
            else if (documentType == 1)
                return "aadhar_front_image";
            else if (documentType == 2)
                return "aadhar_back_image";

            return null;
        }

        public String getLocalUrl() {
            return mLocalUrl;
        }

        public void setLocalUrl(String localUrl) {
            this.mLocalUrl = localUrl;
        }

        public String getServerUrl() {
            return mServerUrl;
        }

        public void setServerUrl(String serverUrl) {
            this.mServerUrl = serverUrl;
        }

        public int getStatus() {
            return mStatus;
        }

        public void setStatus(int status) {
            this.mStatus = status;
        }

        // "not_present", "saved", "uploaded", "pending", "valid", "invalid"
        public String getServerStatus() {
            // Any code outside 1 to 5 is sent as "not_present", which getFromServerStatus maps
            // back to 0.
            switch(mStatus) {
                case 1:
                    return "saved";
                case 2:
                    return "uploaded";
                case 3:
                    return "pending";
                case 4:
                    return "valid";
                case 5:
                    return "invalid";
                case 0:
                default:
                    return "not_present";
            }
        }

        /**
         * For example, "valid" gives 4. Null or unknown strings give 0, "not_present".
         */
        public static int getFromServerStatus(String serverStatus) {
            if (TextUtils.equals(serverStatus, "not_present"))
                return 0;
            else if (TextUtils.equals(serverStatus, "saved"))
                return 1;
            else if (TextUtils.equals(serverStatus, "uploaded"))
                return 2;
            else if (TextUtils.equals(serverStatus, "pending"))
                return 3;
            else if (TextUtils.equals(serverStatus, "valid"))
                return 4;
            else if (TextUtils.equals(serverStatus, "invalid"))
                return 5;

            return 0;
        }

        /**
         * True only for status 1 ("saved") with a non-empty local URL. This method does not change
         * the status, so the caller must move it on, for example to 2, or the document keeps
         * reporting that it needs uploading.
         */
        public boolean uploadRequired() {
            if (!TextUtils.isEmpty(getLocalUrl()) && (getStatus() == 1))
                return true;

            return false;
        }

        /**
         * True when StorageManager does not report the local file as existing and a server URL is
         * known. A document with neither gives false.
         */
        public boolean downloadRequired() {
            if (!StorageManager.exists(getLocalUrl()) && !TextUtils.isEmpty(getServerUrl()))
                return true;

            return false;
        }

        @Override
        public String toString() {
            // Lists the two URLs and the status code. mType is left out.
            return "Document{" +
                    "mLocalUrl='" + mLocalUrl + '\'' +
                    ", mServerUrl='" + mServerUrl + '\'' +
                    ", mStatus=" + mStatus +
                    '}';
        }
    }

    /**
     * Null-safe: a null document returns false without calling StorageManager.
     */
    public static boolean existsLocally(LoanApplication.Document document) {
        if ((document != null) && StorageManager.exists(document.getLocalUrl()))
            return true;

        return false;
    }

    /**
     * True if the file is on the device or can be fetched from a non-empty server URL. A null
     * document gives false.
     */
    public static boolean exists(LoanApplication.Document document) {
        if (document != null &&
                (StorageManager.exists(document.getLocalUrl()) ||
                        !TextUtils.isEmpty(document.getServerUrl()) )) {
            return true;
        }

        return false;
    }

    /**
     * Code 5 is "invalid" in Document.getServerStatus. A null document counts as not invalid.
     */
    public static boolean isInvalidDocument(LoanApplication.Document document) {
        if (document != null && document.getStatus() == 5)
            return true;

        return false;
    }

    public static boolean isSameAddress(Address address1, Address address2) {
        if ((address1 != null) && (address2 != null))
            if (TextUtils.equals(address1.getAddressLine1(), address2.getAddressLine1()) &&
                TextUtils.equals(address1.getAddressLine2(), address2.getAddressLine2()) &&
                TextUtils.equals(address1.getCity(), address2.getCity()) &&
                TextUtils.equals(address1.getPincode(), address2.getPincode()))
                return true;

        return false;
    }

    /**
     * Pincode status codes of an address, the numbers Address.getServerPincodeStatus sends as
     * "taken", "verified" and "invalid".
     */
    public static class ICPINCODE_STATUS {
        public static final int NEED_TO_VERIFY = 1;
        public static final int AVAILABLE = 2;
        public static final int NOT_AVAILABLE = 3;
    }

    /**
     * One postal address with two pincode status codes. It converts to and from WalnutMAddress and
     * is stored as JSON by the outer class.
     */
    public static class Address {
        private String mAddressLine1;
        private String mAddressLine2;
        private String mAddressLine3;
        private String mCity;
        private String mState;
        private String mPincode;
        /**
         * Both pincode statuses use 0 to 3, sent as "not_taken", "taken", "verified" and "invalid"
         * by getServerPincodeStatus.
         */
        private int mXBPincodeStatus;
        private int mICPincodeStatus;

        public String getAddressLine1() {
            return mAddressLine1;
        }

        public void setAddressLine1(String addressLine1) {
            this.mAddressLine1 = addressLine1;
        }

        public String getAddressLine2() {
            return mAddressLine2;
        }

        public void setAddressLine2(String addressLine2) {
            this.mAddressLine2 = addressLine2;
        }

        public String getAddressLine3() {
            return mAddressLine3;
        }

        public void setAddressLine3(String addressLine3) {
            this.mAddressLine3 = addressLine3;
        }

        public String getCity() {
            return mCity;
        }

        public void setCity(String mCity) {
            this.mCity = mCity;
        }

        public void setState(String state) {
            this.mState = state;
        }

        public String getPincode() {
            return mPincode;
        }

        public void setPincode(String pincode) {
            this.mPincode = pincode;
        }

        public int getXBPincodeStatus() {
            return mXBPincodeStatus;
        }

        public void setXBPincodeStatus(int pincodeStatus) {
            this.mXBPincodeStatus = pincodeStatus;
        }

        public int getICPincodeStatus() {
            return mICPincodeStatus;
        }

        public void setICPincodeStatus(int pincodeStatus) {
            this.mICPincodeStatus = pincodeStatus;
        }

        /**
         * Joins the non-empty address lines with newlines, then puts city, state and pincode on
         * one further line separated by ", ". For example, line1 "12 Main St", line3 "Near Park",
         * city "Pune" and pincode "411001" give "12 Main St\nNear Park\nPune, 411001". All fields
         * empty gives "".
         */
        public String getCompleteAddress() {
            StringBuilder builder = new StringBuilder();
            // add records whether something has already been written on the current line, so that
            // a separator is written only between two parts.
            boolean add = false;
            if (!TextUtils.isEmpty(mAddressLine1)) {
                builder.append(mAddressLine1);
                add = true;
            }
            if (!TextUtils.isEmpty(mAddressLine2)) {
                if (add)
                    builder.append("\n");

                add = true;
                builder.append(mAddressLine2);
            }
            if (!TextUtils.isEmpty(mAddressLine3)) {
                if (add)
                    builder.append("\n");

                add = true;
                builder.append(mAddressLine3);
            }
            // city, state and pincode go on a new line after the address lines
            boolean newLine = add;
            // From here, add is reset to track the city line, while newLine says whether the first
            // part of that line still needs a line break in front of it.
            add = false;
            if (!TextUtils.isEmpty(mCity)) {
                if (newLine)
                    builder.append("\n");

                builder.append(mCity);
                add = true;
                newLine = false;
            }
            // The ", " and the newline cannot both be added here: whenever add is set, newLine has
            // already been cleared. With address lines but no city, the state starts the new line;
            // with no address lines and only a state "MH", the result is just "MH".
            if (!TextUtils.isEmpty(mState)) {
                if (add)
                    builder.append(", ");

                if (newLine)
                    builder.append("\n");

                builder.append(mState);
                add = true;
                newLine = false;
            }
            // Same rule as for the state: the pincode follows ", " if something is on the line,
            // starts a new line if it comes right after the address lines, and otherwise stands
            // alone.
            if (!TextUtils.isEmpty(mPincode)) {
                if (add)
                    builder.append(", ");

                if (newLine)
                    builder.append("\n");

                builder.append(mPincode);
            }

            return builder.toString();
        }

        /**
         * Private, but the outer class can still call it because it is a nested class. A pincode
         * status outside 0 to 3 is sent as null.
         */
        private WalnutMAddress toWalnutMAddress() {
            WalnutMAddress walnutMAddress = new WalnutMAddress();

            walnutMAddress.setAddressLine1(mAddressLine1);
            walnutMAddress.setAddressLine2(mAddressLine2);
            walnutMAddress.setAddressLine3(mAddressLine3);
            walnutMAddress.setCity(mCity);
            walnutMAddress.setState(mState);
            walnutMAddress.setPincode(mPincode);
            walnutMAddress.setIcPincodeStatus(getServerPincodeStatus(mICPincodeStatus));
            walnutMAddress.setXbPincodeStatus(getServerPincodeStatus(mXBPincodeStatus));

            return walnutMAddress;
        }

        /**
         * Returns null for null input. Unknown or null status strings become 0 through
         * getFromServerPincodeStatus.
         */
        private static Address newInstance(WalnutMAddress walnutAddress) {
            Address address = null;

            if (walnutAddress != null) {
                address = new Address();

                address.setAddressLine1(walnutAddress.getAddressLine1());
                address.setAddressLine2(walnutAddress.getAddressLine2());
                address.setAddressLine3(walnutAddress.getAddressLine3());
                address.setCity(walnutAddress.getCity());
                address.setPincode(walnutAddress.getPincode());
                address.setState(walnutAddress.getState());
                address.setICPincodeStatus(getFromServerPincodeStatus(walnutAddress.getIcPincodeStatus()));
                address.setXBPincodeStatus(getFromServerPincodeStatus(walnutAddress.getXbPincodeStatus()));
            }

            return address;
        }

        /**
         * For example, "verified" gives 2. Null or unrecognised strings give 0, the same as
         * "not_taken".
         */
        public static int getFromServerPincodeStatus(String serverPincodeStatus) {
            if (TextUtils.equals(serverPincodeStatus, "not_taken")) {
                return 0;
            } else if (TextUtils.equals(serverPincodeStatus, "taken")) {
                return 1;
            } else if (TextUtils.equals(serverPincodeStatus, "verified")) {
                return 2;
            } else if (TextUtils.equals(serverPincodeStatus, "invalid")) {
                return 3;
            }

            return 0;
        }

        /**
         * Unlike the other server-status mappers, this one has no default: any code outside 0 to 3
         * returns null rather than "not_taken".
         */
        public static String getServerPincodeStatus(int pincodeStatus) {
            String serverPincodeStatus = null;

            if (pincodeStatus == 0)
                serverPincodeStatus = "not_taken";
            else if (pincodeStatus == 1)
                serverPincodeStatus = "taken";
            else if (pincodeStatus == 2)
                serverPincodeStatus = "verified";
            else if (pincodeStatus == 3)
                serverPincodeStatus = "invalid";

            return serverPincodeStatus;
        }
    }

    public void setNBFCName(String mNBFCName) {
        this.mNBFCName = mNBFCName;
    }

    public String getNBFCName() {
        return mNBFCName;
    }

    public void setNBFCLogoURL(String NBFCLogoURL) {
        mNBFCLogoURL = NBFCLogoURL;
    }

    public String getNBFCLogoURL() {
        return mNBFCLogoURL;
    }

    public void setLogisticPartner(String mLogisticsPartner) {
        this.mLogisticPartner = mLogisticsPartner;
    }

    public String getLogisticPartner() {
        return mLogisticPartner;
    }

    /**
     * True for stages 4 to 8: registration complete, KYC ready, pending or complete, and credit
     * line approved. Stages 0 to 3, 9 (rejected) and 10 (reset) give false.
     */
    public boolean isPrimeSingedUp() {
        return ((getStatus() == 4) ||
                (getStatus() == 6) ||
                (getStatus() == 5) ||
                (getStatus() == 7) ||
                (getStatus() == 8)
        );
    }

    /**
     * Chooses between the after-signup and before-signup bill card text using isPrimeSingedUp. It
     * prefers the text loaded by LOCStrings and falls back to the built-in sentence when
     * LOCStrings is null or the string is empty.
     */
    public String getPrimeBillMessage(Context context) {
        LOCStrings locStrings = LOCStrings.getInstance(context);

        if (isPrimeSingedUp()) {
            if ((locStrings != null) && !TextUtils.isEmpty(locStrings.mLOCBillCardMsgPostSignup))
                return locStrings.mLOCBillCardMsgPostSignup;

            return "Finance this @ low interest with Prime";
        } else {
            if ((locStrings != null) && !TextUtils.isEmpty(locStrings.mLOCBillCardMsgPreSignup))
                return locStrings.mLOCBillCardMsgPreSignup;

            return "Finance this @ low interest with Prime, signup now";
        }
    }

    /**
     * Same choice as getPrimeBillMessage, but for the transaction card. Each branch has its own
     * built-in fallback sentence.
     */
    public String getPrimeTxnMessage(Context context) {
        LOCStrings locStrings = LOCStrings.getInstance(context);

        if (isPrimeSingedUp()) {
            if ((locStrings != null) && !TextUtils.isEmpty(locStrings.mLOCTxnCardMsgPostSignup))
                return locStrings.mLOCTxnCardMsgPostSignup;

            return "Prime is active - Get instant cash at your fingertips";
        } else {
            if ((locStrings != null) && !TextUtils.isEmpty(locStrings.mLOCTxnCardMsgPreSignup))
                return locStrings.mLOCTxnCardMsgPreSignup;

            return "Khushiyon ka ATM - Signup for FREE and stay secured";
        }
    }

    public void setCustomerCity(String customerCity) {
        this.mCustomerCity = customerCity;
    }

    public String getCustomerCity() {
        return mCustomerCity;
    }

    @Override
    public String toString() {
        // Builds a debug string that skips most null or zero fields and breaks it into lines with
        // "\n". Documents and addresses are printed through their JSON twins rather than the
        // objects, and fields from _id up to mStatus and mBankStatus are always printed.
        StringBuffer sb = new StringBuffer();

        sb.append("LoanApplication{");
        sb.append( "_id=" ).append( _id );
        sb.append( ", mUUID='" ).append( mUUID ).append('\'');
        if (mIncredLoanApplicationUUID != null)
            sb.append( ", mIncredLoanApplicationUUID='" )
                .append( mIncredLoanApplicationUUID ).append('\'');
        if (mInitiationTime != 0)
            sb.append( ", mInitiationTime=" ).append( mInitiationTime );
        if (mCompletionTime != 0)
            sb.append( ", mCompletionTime=" ).append( mCompletionTime );
        if (mUpdateTime != 0)
            sb.append( ", mUpdateTime=" ).append( mUpdateTime );
        if (mModifyCnt != 0)
            sb.append( "\n" ).append( ", mModifyCnt=" ).append( mModifyCnt );

        if (mName != null)
            sb.append( "\n" ).append(", mName='" ).append( mName ).append( '\'');

        if (mPhoneNo != null)
            sb.append( ", mPhoneNo='" ).append( mPhoneNo ).append( '\'');

        if (mAltPhoneNo != null)
            sb.append( ", mAltPhoneNo='" ).append( mAltPhoneNo ).append( '\'');

        if (mGender != null)
            sb.append( ", mGender='" ).append( mGender ).append( '\'');
        sb.append( ", mDOB=" ).append( mDOB );
        sb.append( ", mYOB=" ).append( mYOB );

        // Shows the JSON text, which can lag behind the Document if that object was changed after
        // its setter ran.
        if (mUserPhotoJson != null)
            sb.append( "\n" ).append( ", mUserPhotoJson='" )
                .append( mUserPhotoJson ).append( '\'');

        if (mPermanentAddressJson != null)
            sb.append( "\n" ).append( ", mPermanentAddressJson='" )
                .append( mPermanentAddressJson ).append( '\'');

        if (mCurrentAddressJson != null)
            sb.append( "\n" ).append( ", mCurrentAddressJson='" )
                .append( mCurrentAddressJson ).append( '\'');

        if (mPanCardNo != null)
            sb.append( "\n" ).append( ", mPanCardNo='" )
                .append( mPanCardNo ).append( '\'');

        if (mPanCardJson != null)
            sb.append( ", mPanCardJson='" )
                .append( mPanCardJson ).append( '\'');

        if (mPanCardName != null)
            sb.append( ", mPanCardName='" )
                .append( mPanCardName ).append( '\'');

        sb.append(", mPanStatus=").append( mPanStatus );

        if (mAadharNo != null)
            sb.append( "\n" ).append( ", mAadharNo='" )
                .append( mAadharNo ).append( '\'');

        sb.append( ", mAadharType=" ).append( mAadharType );

        if (mAadharFrontJson != null)
            sb.append( "\n" ).append( ", mAadharFrontJson='" )
                .append( mAadharFrontJson ).append( '\'');

        if (mAadharBackJson != null)
            sb.append( "\n" ).append( ", mAadharBackJson='" )
                .append( mAadharBackJson ).append( '\'');

        if (mAmount != 0)
            sb.append( "\n" ).append( ", mAmount=" ).append( mAmount );

        if (mBankAccNo != null)
            sb.append( ", mBankAccNo='" ).append( mBankAccNo ).append( '\'');

        if (mBankName != null)
            sb.append( ", mBankName='" ).append( mBankName ).append( '\'');

        if (mBankAccIFSC != null)
            sb.append( ", mBankAccIFSC='" ).append( mBankAccIFSC ).append( '\'');
        // The bank status is always printed, and its int code is wrapped in quotes unlike the
        // other numeric fields.
        sb.append( ", mBankStatus='" ).append( mBankStatus ).append( '\'');

        if (mAppointmentAddressJson != null)
            sb.append( "\n" ).append( ", mAppointmentAddressJson='" )
                .append( mAppointmentAddressJson ).append( '\'');

        if (mAppointmentDate != 0)
            sb.append( ", mAppointmentDate=" ).append( mAppointmentDate );

        if (mAppointmentSlot != null)
            sb.append( ", mAppointmentSlot='" ).append( mAppointmentSlot ).append( '\'');
        sb.append( ", mAppointmentStatus=" ).append( mAppointmentStatus );

        // The status always starts a new line, even when it is 0. The fields from
        // mPanVerificationRequired onward are appended without any null check, so null values
        // print as "null".
        sb.append( "\n" ).append( ", mStatus=" ).append( mStatus );
        if (mStatusMsg != null)
            sb.append( ", mStatusMsg='" ).append( mStatusMsg ).append( '\'');
        if (mMaxEMI != 0)
            sb.append( ", mMaxEMI=" ).append( mMaxEMI );
        if (mExpiry != 0)
            sb.append( ", mExpiry=" ).append( mExpiry );
        if (mInterestRate != null)
            sb.append( ", mInterestRate=" ).append( mInterestRate );

        sb.append(", mPanVerificationRequired=").append(mPanVerificationRequired);

        sb.append(", mIsDrawDownAllowed=").append(mIsDrawDownAllowed);

        sb.append(", mNBFCName=").append(mNBFCName);

        sb.append(", mLogisticPartner=").append(mLogisticPartner);

        sb.append(", mNBFCLogoURL=").append(mNBFCLogoURL);

        sb.append(", mOfferStatus=").append(mOfferStatus);

        sb.append(", mFlags=").append(mFlags);

        sb.append(", mOptedOut=").append(mOptedOut);

        sb.append(", mCustomerCity=").append(mCustomerCity);

        sb.append(", mDrawDownAmountLimit=").append(mDrawDownAmountLimit);

        sb.append('}');

        return sb.toString();
    }
}
