package com.appspot.walnut_backend_2014.walnut.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/**
 * Model definition for WalnutMLineOfCredit.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Walnut API.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class WalnutMLineOfCredit extends GenericJson {

  @Key("aadhar_back_app_url")
  private String aadharBackAppUrl;

  /**
   * Status, URL and type fields are plain strings. No set of allowed values is checked here, so
   * any text the server sends is accepted unchanged.
   */
  @Key("aadhar_back_status")
  private String aadharBackStatus;

  @Key("aadhar_back_url")
  private String aadharBackUrl;

  @Key("aadhar_front_app_url")
  private String aadharFrontAppUrl;

  @Key("aadhar_front_status")
  private String aadharFrontStatus;

  @Key("aadhar_front_url")
  private String aadharFrontUrl;

  @Key("aadhar_number")
  private String aadharNumber;

  @Key("aadhar_type")
  private String aadharType;

  @Key("account_number")
  private String accountNumber;

  @Key("alt_mobile_number")
  private String altMobileNumber;

  @JsonString
  @Key
  private Long amount;

  /**
   * String encoding keeps 64-bit values exact. A JavaScript client holds numbers as doubles, which
   * are exact only up to 9007199254740992 (2^53), so 9007199254740993 would come back one off.
   */
  @JsonString
  @Key("available_amount")
  private Long availableAmount;

  @Key("bank_details_status")
  private String bankDetailsStatus;

  /**
   * This is a Long, not date text, and it uses the same string encoding as the timestamp fields.
   * The unit is not fixed by this class.
   */
  @JsonString
  @Key("birth_date")
  private Long birthDate;

  @JsonString
  @Key("completed_on")
  private Long completedOn;

  @JsonString
  @Key("created_at")
  private Long createdAt;

  /**
   * This is a nested JSON object parsed into WalnutMAddress. It is null when the key is absent, so
   * callers must check it before reading address parts. The same holds for kycAddress and
   * permanentAddress.
   */
  @Key("current_address")
  private WalnutMAddress currentAddress;

  @Key("customer_city")
  private String customerCity;

  @Key("customer_name")
  private String customerName;

  @Key("customer_photo_app_url")
  private String customerPhotoAppUrl;

  @Key("customer_photo_status")
  private String customerPhotoStatus;

  @Key("customer_photo_url")
  private String customerPhotoUrl;

  @Key("device_uuid")
  private String deviceUuid;

  /**
   * Like the other limit and amount fields, this is a whole-number Long with no fraction. It is
   * null, not 0, when the server leaves it out.
   */
  @JsonString
  @Key("drawdown_limit")
  private Long drawdownLimit;

  @Key("drawdown_not_allowed_message")
  private String drawdownNotAllowedMessage;

  /**
   * A 64-bit value sent as a string. No bit meanings are defined in this class.
   */
  @JsonString
  @Key
  private Long flags;

  @Key
  private String gender;

  @Key("ifsc_code")
  private String ifscCode;

  @Key("incred_app_id")
  private String incredAppId;

  /**
   * Kept as a String, so the rate is never parsed here. Any numeric comparison must parse it first
   * and deal with text that is not a number.
   */
  @Key("interest_rate")
  private String interestRate;

  /**
   * A boxed Boolean with three states: true, false, and null when the key was absent. Unboxing
   * null into a boolean throws NullPointerException. The same applies to every Boolean field in
   * this class.
   */
  @Key("is_active")
  private Boolean isActive;

  @Key("is_drawdown_allowed")
  private Boolean isDrawdownAllowed;

  @Key("kyc_address")
  private WalnutMAddress kycAddress;

  @JsonString
  @Key("kyc_appointment_date")
  private Long kycAppointmentDate;

  @Key("kyc_appointment_status")
  private String kycAppointmentStatus;

  @Key("kyc_appointment_time")
  private String kycAppointmentTime;

  @JsonString
  @Key("loc_expiry")
  private Long locExpiry;

  @Key("logistics_partner")
  private String logisticsPartner;

  @JsonString
  @Key("max_emi")
  private Long maxEmi;

  @JsonString
  @Key("min_drawdown_amount")
  private Long minDrawdownAmount;

  @Key("mobile_number")
  private String mobileNumber;

  /**
   * Sent as a string like the other Long fields. A missing key gives null, not 0.
   */
  @JsonString
  @Key("modify_count")
  private Long modifyCount;

  @Key
  private String nbfc;

  @Key("nbfc_logo")
  private String nbfcLogo;

  @Key("offer_status")
  private String offerStatus;

  @Key("opted_out")
  private Boolean optedOut;

  @Key("otp_validated")
  private Boolean otpValidated;

  @Key
  private String pan;

  @Key("pan_app_url")
  private String panAppUrl;

  @Key("pan_customer_name")
  private String panCustomerName;

  @Key("pan_status")
  private String panStatus;

  @Key("pan_url")
  private String panUrl;

  @Key("pan_verification_required")
  private Boolean panVerificationRequired;

  @Key("pan_verification_status")
  private String panVerificationStatus;

  @Key("permanent_address")
  private WalnutMAddress permanentAddress;

  @Key("primary_account_suffix")
  private String primaryAccountSuffix;

  @Key("primary_bank")
  private String primaryBank;

  /**
   * Stored as opaque text. This class does not parse or check its contents.
   */
  @Key("raw_aadhar_data")
  private String rawAadharData;

  @Key
  private String status;

  @Key("status_message")
  private String statusMessage;

  @JsonString
  @Key("updated_at")
  private Long updatedAt;

  @Key
  private String uuid;

  /**
   * @return value or {@code null} for none
   */
  public String getAadharBackAppUrl() {
    return aadharBackAppUrl;
  }

  /**
   * @param aadharBackAppUrl aadharBackAppUrl or {@code null} for none
   */
  public WalnutMLineOfCredit setAadharBackAppUrl(String aadharBackAppUrl) {
    // Every setter returns this so that calls can be chained. Passing null clears the field, and
    // the serializer then leaves the key out of the JSON entirely instead of writing null.
    this.aadharBackAppUrl = aadharBackAppUrl;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getAadharBackStatus() {
    return aadharBackStatus;
  }

  /**
   * @param aadharBackStatus aadharBackStatus or {@code null} for none
   */
  public WalnutMLineOfCredit setAadharBackStatus(String aadharBackStatus) {
    this.aadharBackStatus = aadharBackStatus;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getAadharBackUrl() {
    return aadharBackUrl;
  }

  /**
   * @param aadharBackUrl aadharBackUrl or {@code null} for none
   */
  public WalnutMLineOfCredit setAadharBackUrl(String aadharBackUrl) {
    this.aadharBackUrl = aadharBackUrl;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getAadharFrontAppUrl() {
    return aadharFrontAppUrl;
  }

  /**
   * @param aadharFrontAppUrl aadharFrontAppUrl or {@code null} for none
   */
  public WalnutMLineOfCredit setAadharFrontAppUrl(String aadharFrontAppUrl) {
    this.aadharFrontAppUrl = aadharFrontAppUrl;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getAadharFrontStatus() {
    return aadharFrontStatus;
  }

  /**
   * @param aadharFrontStatus aadharFrontStatus or {@code null} for none
   */
  public WalnutMLineOfCredit setAadharFrontStatus(String aadharFrontStatus) {
    this.aadharFrontStatus = aadharFrontStatus;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getAadharFrontUrl() {
    return aadharFrontUrl;
  }

  /**
   * @param aadharFrontUrl aadharFrontUrl or {@code null} for none
   */
  public WalnutMLineOfCredit setAadharFrontUrl(String aadharFrontUrl) {
    this.aadharFrontUrl = aadharFrontUrl;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getAadharNumber() {
    return aadharNumber;
  }

  /**
   * @param aadharNumber aadharNumber or {@code null} for none
   */
  public WalnutMLineOfCredit setAadharNumber(String aadharNumber) {
    this.aadharNumber = aadharNumber;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getAadharType() {
    return aadharType;
  }

  /**
   * @param aadharType aadharType or {@code null} for none
   */
  public WalnutMLineOfCredit setAadharType(String aadharType) {
    this.aadharType = aadharType;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getAccountNumber() {
    return accountNumber;
  }

  /**
   * @param accountNumber accountNumber or {@code null} for none
   */
  public WalnutMLineOfCredit setAccountNumber(String accountNumber) {
    this.accountNumber = accountNumber;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getAltMobileNumber() {
    return altMobileNumber;
  }

  /**
   * @param altMobileNumber altMobileNumber or {@code null} for none
   */
  public WalnutMLineOfCredit setAltMobileNumber(String altMobileNumber) {
    this.altMobileNumber = altMobileNumber;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getAmount() {
    return amount;
  }

  /**
   * @param amount amount or {@code null} for none
   */
  public WalnutMLineOfCredit setAmount(Long amount) {
    this.amount = amount;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getAvailableAmount() {
    return availableAmount;
  }

  /**
   * @param availableAmount availableAmount or {@code null} for none
   */
  public WalnutMLineOfCredit setAvailableAmount(Long availableAmount) {
    this.availableAmount = availableAmount;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getBankDetailsStatus() {
    return bankDetailsStatus;
  }

  /**
   * @param bankDetailsStatus bankDetailsStatus or {@code null} for none
   */
  public WalnutMLineOfCredit setBankDetailsStatus(String bankDetailsStatus) {
    this.bankDetailsStatus = bankDetailsStatus;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getBirthDate() {
    return birthDate;
  }

  /**
   * @param birthDate birthDate or {@code null} for none
   */
  public WalnutMLineOfCredit setBirthDate(Long birthDate) {
    this.birthDate = birthDate;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getCompletedOn() {
    return completedOn;
  }

  /**
   * @param completedOn completedOn or {@code null} for none
   */
  public WalnutMLineOfCredit setCompletedOn(Long completedOn) {
    this.completedOn = completedOn;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getCreatedAt() {
    return createdAt;
  }

  /**
   * @param createdAt createdAt or {@code null} for none
   */
  public WalnutMLineOfCredit setCreatedAt(Long createdAt) {
    this.createdAt = createdAt;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public WalnutMAddress getCurrentAddress() {
    return currentAddress;
  }

  /**
   * @param currentAddress currentAddress or {@code null} for none
   */
  public WalnutMLineOfCredit setCurrentAddress(WalnutMAddress currentAddress) {
    this.currentAddress = currentAddress;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getCustomerCity() {
    return customerCity;
  }

  /**
   * @param customerCity customerCity or {@code null} for none
   */
  public WalnutMLineOfCredit setCustomerCity(String customerCity) {
    this.customerCity = customerCity;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getCustomerName() {
    return customerName;
  }

  /**
   * @param customerName customerName or {@code null} for none
   */
  public WalnutMLineOfCredit setCustomerName(String customerName) {
    this.customerName = customerName;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getCustomerPhotoAppUrl() {
    return customerPhotoAppUrl;
  }

  /**
   * @param customerPhotoAppUrl customerPhotoAppUrl or {@code null} for none
   */
  public WalnutMLineOfCredit setCustomerPhotoAppUrl(String customerPhotoAppUrl) {
    this.customerPhotoAppUrl = customerPhotoAppUrl;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getCustomerPhotoStatus() {
    return customerPhotoStatus;
  }

  /**
   * @param customerPhotoStatus customerPhotoStatus or {@code null} for none
   */
  public WalnutMLineOfCredit setCustomerPhotoStatus(String customerPhotoStatus) {
    this.customerPhotoStatus = customerPhotoStatus;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getCustomerPhotoUrl() {
    return customerPhotoUrl;
  }

  /**
   * @param customerPhotoUrl customerPhotoUrl or {@code null} for none
   */
  public WalnutMLineOfCredit setCustomerPhotoUrl(String customerPhotoUrl) {
    this.customerPhotoUrl = customerPhotoUrl;
    return this;
  }

  /**
   * @param deviceUuid deviceUuid or {@code null} for none
   */
  public WalnutMLineOfCredit setDeviceUuid(String deviceUuid) {
    this.deviceUuid = deviceUuid;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getDrawdownLimit() {
    return drawdownLimit;
  }

  /**
   * @param drawdownLimit drawdownLimit or {@code null} for none
   */
  public WalnutMLineOfCredit setDrawdownLimit(Long drawdownLimit) {
    this.drawdownLimit = drawdownLimit;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getDrawdownNotAllowedMessage() {
    return drawdownNotAllowedMessage;
  }

  /**
   * @param drawdownNotAllowedMessage drawdownNotAllowedMessage or {@code null} for none
   */
  public WalnutMLineOfCredit setDrawdownNotAllowedMessage(String drawdownNotAllowedMessage) {
    this.drawdownNotAllowedMessage = drawdownNotAllowedMessage;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getFlags() {
    return flags;
  }

  /**
   * @param flags flags or {@code null} for none
   */
  public WalnutMLineOfCredit setFlags(Long flags) {
    this.flags = flags;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getGender() {
    return gender;
  }

  /**
   * @param gender gender or {@code null} for none
   */
  public WalnutMLineOfCredit setGender(String gender) {
    this.gender = gender;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getIfscCode() {
    return ifscCode;
  }

  /**
   * @param ifscCode ifscCode or {@code null} for none
   */
  public WalnutMLineOfCredit setIfscCode(String ifscCode) {
    this.ifscCode = ifscCode;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getIncredAppId() {
    return incredAppId;
  }

  /**
   * @param incredAppId incredAppId or {@code null} for none
   */
  public WalnutMLineOfCredit setIncredAppId(String incredAppId) {
    this.incredAppId = incredAppId;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getInterestRate() {
    return interestRate;
  }

  /**
   * @param interestRate interestRate or {@code null} for none
   */
  public WalnutMLineOfCredit setInterestRate(String interestRate) {
    this.interestRate = interestRate;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getIsActive() {
    return isActive;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getIsDrawdownAllowed() {
    return isDrawdownAllowed;
  }

  /**
   * @param isDrawdownAllowed isDrawdownAllowed or {@code null} for none
   */
  public WalnutMLineOfCredit setIsDrawdownAllowed(java.lang.Boolean isDrawdownAllowed) {
    this.isDrawdownAllowed = isDrawdownAllowed;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public WalnutMAddress getKycAddress() {
    return kycAddress;
  }

  /**
   * @param kycAddress kycAddress or {@code null} for none
   */
  public WalnutMLineOfCredit setKycAddress(WalnutMAddress kycAddress) {
    this.kycAddress = kycAddress;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getKycAppointmentDate() {
    return kycAppointmentDate;
  }

  /**
   * @param kycAppointmentDate kycAppointmentDate or {@code null} for none
   */
  public WalnutMLineOfCredit setKycAppointmentDate(Long kycAppointmentDate) {
    this.kycAppointmentDate = kycAppointmentDate;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getKycAppointmentStatus() {
    return kycAppointmentStatus;
  }

  /**
   * @param kycAppointmentStatus kycAppointmentStatus or {@code null} for none
   */
  public WalnutMLineOfCredit setKycAppointmentStatus(String kycAppointmentStatus) {
    this.kycAppointmentStatus = kycAppointmentStatus;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getKycAppointmentTime() {
    return kycAppointmentTime;
  }

  /**
   * @param kycAppointmentTime kycAppointmentTime or {@code null} for none
   */
  public WalnutMLineOfCredit setKycAppointmentTime(String kycAppointmentTime) {
    this.kycAppointmentTime = kycAppointmentTime;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getLocExpiry() {
    return locExpiry;
  }

  /**
   * @param locExpiry locExpiry or {@code null} for none
   */
  public WalnutMLineOfCredit setLocExpiry(Long locExpiry) {
    this.locExpiry = locExpiry;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getLogisticsPartner() {
    return logisticsPartner;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getMaxEmi() {
    return maxEmi;
  }

  /**
   * @param maxEmi maxEmi or {@code null} for none
   */
  public WalnutMLineOfCredit setMaxEmi(Long maxEmi) {
    this.maxEmi = maxEmi;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getMinDrawdownAmount() {
    return minDrawdownAmount;
  }

  /**
   * @param minDrawdownAmount minDrawdownAmount or {@code null} for none
   */
  public WalnutMLineOfCredit setMinDrawdownAmount(Long minDrawdownAmount) {
    this.minDrawdownAmount = minDrawdownAmount;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getMobileNumber() {
    return mobileNumber;
  }

  /**
   * @param mobileNumber mobileNumber or {@code null} for none
   */
  public WalnutMLineOfCredit setMobileNumber(String mobileNumber) {
    this.mobileNumber = mobileNumber;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getModifyCount() {
    return modifyCount;
  }

  /**
   * @param modifyCount modifyCount or {@code null} for none
   */
  public WalnutMLineOfCredit setModifyCount(Long modifyCount) {
    this.modifyCount = modifyCount;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getNbfc() {
    return nbfc;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getNbfcLogo() {
    return nbfcLogo;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getOfferStatus() {
    return offerStatus;
  }

  /**
   * @param offerStatus offerStatus or {@code null} for none
   */
  public WalnutMLineOfCredit setOfferStatus(String offerStatus) {
    this.offerStatus = offerStatus;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getOptedOut() {
    return optedOut;
  }

  /**
   * @param optedOut optedOut or {@code null} for none
   */
  public WalnutMLineOfCredit setOptedOut(java.lang.Boolean optedOut) {
    this.optedOut = optedOut;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getOtpValidated() {
    return otpValidated;
  }

  /**
   * @param otpValidated otpValidated or {@code null} for none
   */
  public WalnutMLineOfCredit setOtpValidated(java.lang.Boolean otpValidated) {
    this.otpValidated = otpValidated;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getPan() {
    return pan;
  }

  /**
   * @param pan pan or {@code null} for none
   */
  public WalnutMLineOfCredit setPan(String pan) {
    this.pan = pan;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getPanAppUrl() {
    return panAppUrl;
  }

  /**
   * @param panAppUrl panAppUrl or {@code null} for none
   */
  public WalnutMLineOfCredit setPanAppUrl(String panAppUrl) {
    this.panAppUrl = panAppUrl;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getPanCustomerName() {
    return panCustomerName;
  }

  /**
   * @param panCustomerName panCustomerName or {@code null} for none
   */
  public WalnutMLineOfCredit setPanCustomerName(String panCustomerName) {
    this.panCustomerName = panCustomerName;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getPanStatus() {
    return panStatus;
  }

  /**
   * @param panStatus panStatus or {@code null} for none
   */
  public WalnutMLineOfCredit setPanStatus(String panStatus) {
    this.panStatus = panStatus;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getPanUrl() {
    return panUrl;
  }

  /**
   * @param panUrl panUrl or {@code null} for none
   */
  public WalnutMLineOfCredit setPanUrl(String panUrl) {
    this.panUrl = panUrl;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getPanVerificationRequired() {
    return panVerificationRequired;
  }

  /**
   * @param panVerificationRequired panVerificationRequired or {@code null} for none
   */
  public WalnutMLineOfCredit setPanVerificationRequired(java.lang.Boolean panVerificationRequired) {
    this.panVerificationRequired = panVerificationRequired;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getPanVerificationStatus() {
    return panVerificationStatus;
  }

  /**
   * @param panVerificationStatus panVerificationStatus or {@code null} for none
   */
  public WalnutMLineOfCredit setPanVerificationStatus(String panVerificationStatus) {
    this.panVerificationStatus = panVerificationStatus;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public WalnutMAddress getPermanentAddress() {
    return permanentAddress;
  }

  /**
   * @param permanentAddress permanentAddress or {@code null} for none
   */
  public WalnutMLineOfCredit setPermanentAddress(WalnutMAddress permanentAddress) {
    this.permanentAddress = permanentAddress;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getPrimaryAccountSuffix() {
    return primaryAccountSuffix;
  }

  /**
   * @param primaryAccountSuffix primaryAccountSuffix or {@code null} for none
   */
  public WalnutMLineOfCredit setPrimaryAccountSuffix(String primaryAccountSuffix) {
    this.primaryAccountSuffix = primaryAccountSuffix;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getPrimaryBank() {
    return primaryBank;
  }

  /**
   * @param primaryBank primaryBank or {@code null} for none
   */
  public WalnutMLineOfCredit setPrimaryBank(String primaryBank) {
    this.primaryBank = primaryBank;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getRawAadharData() {
    return rawAadharData;
  }

  /**
   * @param rawAadharData rawAadharData or {@code null} for none
   */
  public WalnutMLineOfCredit setRawAadharData(String rawAadharData) {
    this.rawAadharData = rawAadharData;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getStatus() {
    return status;
  }

  /**
   * @param status status or {@code null} for none
   */
  public WalnutMLineOfCredit setStatus(String status) {
    this.status = status;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getStatusMessage() {
    return statusMessage;
  }

  /**
   * @param statusMessage statusMessage or {@code null} for none
   */
  public WalnutMLineOfCredit setStatusMessage(String statusMessage) {
    this.statusMessage = statusMessage;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getUpdatedAt() {
    return updatedAt;
  }

  /**
   * @param updatedAt updatedAt or {@code null} for none
   */
  public WalnutMLineOfCredit setUpdatedAt(Long updatedAt) {
    this.updatedAt = updatedAt;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getUuid() {
    return uuid;
  }

  /**
   * @param uuid uuid or {@code null} for none
   */
  public WalnutMLineOfCredit setUuid(String uuid) {
    this.uuid = uuid;
    return this;
  }

  /**
   * The narrowed return type keeps chaining on this class. fieldName is the JSON key, such as
   * "available_amount", not the Java name. A key with no matching field goes into the generic map.
   */
  @Override
  public WalnutMLineOfCredit set(String fieldName, Object value) {
    return (WalnutMLineOfCredit) super.set(fieldName, value);
  }

  /**
   * The cast holds because GenericJson.clone returns an instance of the runtime class.
   */
  @Override
  public WalnutMLineOfCredit clone() {
    return (WalnutMLineOfCredit) super.clone();
  }

}
