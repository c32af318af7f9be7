/*
 * Holds one line-of-credit record that Gson reads from or writes to JSON. Each field maps to one
 * JSON key: through @SerializedName where present, or through the field's own name otherwise. Gson
 * writes the fields directly by reflection, so a parsed instance never passes through the setters.
 * The chained setters serve code that builds or edits a record by hand, and the getters return
 * what is stored with no defaulting. No field has an initializer and none is primitive, so any key
 * that is absent from the JSON, or sent as null, reads back as null. toString joins every field
 * into one line.
 */
package com.evdevio.walnut.app.apimodels;

import com.google.gson.annotations.SerializedName;

/**
 * The class is final, so it can't be subclassed. It has only Java's implicit no-argument
 * constructor, which Gson calls before it writes fields. Every field therefore starts as null and
 * stays null until a JSON key or a setter supplies a value.
 */
public final class ApiPrimeMLineOfCredit {
    /**
     * This field has no annotation, so under Gson's default naming its JSON key is the field name,
     * "status". A FieldNamingPolicy set on the Gson instance would rename it, while annotated
     * fields keep their fixed keys. Renaming this Java field also changes the key it reads and
     * writes.
     */
    private String status;

    /**
     * The annotation, not the Java name, fixes the JSON key. The field can be renamed in Java
     * while the key stays customer_name. Changing the annotation string stops it matching existing
     * payloads, and the field then stays null after parsing, with no error.
     */
    @SerializedName("customer_name")
    private String customerName;

    /**
     * Kept as a String, so leading zeros or a plus sign survive unchanged. Neither this field nor
     * its setter checks the format, and it is independent of mobileNumber below.
     */
    @SerializedName("alt_mobile_number")
    private String altMobileNumber;

    /**
     * Kept as text, so a value such as "09876" keeps its leading zero. A long type would drop it.
     * Nothing here checks length or format.
     */
    @SerializedName("mobile_number")
    private String mobileNumber;

    /**
     * Stored exactly as the JSON string arrives. This class ties it to no other field, including
     * uuid.
     */
    @SerializedName("incred_app_id")
    private String incredAppId;

    /**
     * The key is the field name, "uuid". The type is String rather than java.util.UUID, so Gson
     * accepts any JSON string here, including an empty or malformed one.
     */
    private String uuid;

    /**
     * Gson reads a Long with JsonReader.nextLong. A JSON 1.0 is accepted as 1, a quoted "1700" is
     * accepted as 1700, but 1.5 fails the whole parse with JsonSyntaxException. A missing key
     * leaves null. This class sets no time unit.
     */
    @SerializedName("created_at")
    private Long createdAt;

    /**
     * Read under the same Long rules as created_at. Nothing here checks that it is not earlier
     * than createdAt.
     */
    @SerializedName("updated_at")
    private Long updatedAt;

    /**
     * Null until the key is present. A caller that writes long t = getCompletedOn() throws
     * NullPointerException on unboxing when the key was absent.
     */
    @SerializedName("completed_on")
    private Long completedOn;

    /**
     * The key is the field name, "flags". The value is held as one Long, and this class does no
     * bit tests on it.
     */
    private Long flags;

    /**
     * Only stored. Nothing in this class increments it, and setModifyCount overwrites it.
     */
    @SerializedName("modify_count")
    private Long modifyCount;

    /**
     * Gson's Boolean adapter also accepts a JSON string and applies Boolean.parseBoolean to it. So
     * "TRUE" in any letter case gives true, and any other string, such as "yes" or "1", gives
     * false, without error.
     */
    @SerializedName("is_active")
    private Boolean isActive;

    @SerializedName("sanction_id")
    private String sanctionId;

    /**
     * This field has three states: true, false, or null when the key is missing. Code that wants
     * null treated as false must say so, e.g. Boolean.TRUE.equals(getIsDrawdownAllowed()).
     */
    @SerializedName("is_drawdown_allowed")
    private Boolean isDrawdownAllowed;

    @SerializedName("customer_photo_url")
    private String customerPhotoUrl;

    @SerializedName("pan_url")
    private String panUrl;

    private String pan;

    @SerializedName("pan_customer_name")
    private String panCustomerName;

    /**
     * Whole-number Long. A fractional JSON value fails the parse. No relation to minDrawdownAmount
     * or availableAmount is enforced here, so a record may hold a minimum above this limit.
     */
    @SerializedName("drawdown_limit")
    private Long drawdownLimit;

    /**
     * Stored as received. No check against drawdownLimit runs in this class or its setter.
     */
    @SerializedName("min_drawdown_amount")
    private Long minDrawdownAmount;

    /**
     * A Boolean flag, separate from the autoDebitStatus text below. The two are never reconciled
     * here.
     */
    @SerializedName("setup_auto_debit")
    private Boolean setupAutoDebit;

    @SerializedName("auto_debit_status")
    private String autoDebitStatus;

    @SerializedName("drawdown_not_allowed_message")
    private String drawdownNotAllowedMessage;

    @SerializedName("disbursal_suspended")
    private Boolean disbursalSuspended;

    @SerializedName("status_message")
    private String statusMessage;

    @SerializedName("customer_city")
    private String customerCity;

    /**
     * A whole-number Long, read like the other amounts. A JSON value of 2500.0 becomes 2500, while
     * 2500.5 makes the whole record fail to parse.
     */
    @SerializedName("requested_amount")
    private Long requestedAmount;

    private String category;

    /**
     * The key is the field name, "amount". No arithmetic involving it, or any other amount field,
     * happens in this class.
     */
    private Long amount;

    @SerializedName("otp_validated")
    private Boolean otpValidated;

    @SerializedName("max_emi")
    private Long maxEmi;

    /**
     * Gson builds this nested ApiPrimeMAddress from a JSON object, applying that type's own
     * mappings. A missing key or JSON null leaves the reference null, so callers must check before
     * use.
     */
    @SerializedName("sec_current_address")
    private ApiPrimeMAddress secCurrentAddress;

    @SerializedName("primary_account_suffix")
    private String primaryAccountSuffix;

    /**
     * Only carried as a number. Nothing here compares it with the current time.
     */
    @SerializedName("loc_expiry")
    private Long locExpiry;

    /**
     * Kept as a JSON string value. If the text inside holds JSON, Gson does not parse it further.
     * If the payload sends an object or array here instead of a string, Gson throws and the whole
     * record fails to parse.
     */
    @SerializedName("raw_aadhar_data")
    private String rawAadharData;

    /**
     * Whole-number Long, independent of drawdownLimit. It is not computed here from any other
     * amount.
     */
    @SerializedName("available_amount")
    private Long availableAmount;

    @SerializedName("employment_type")
    private String employmentType;

    @SerializedName("employment_sub_type")
    private String employmentSubType;

    @SerializedName("employer_name")
    private String employerName;

    /**
     * Three-state Boolean like the other flags. A missing key gives null, not false.
     */
    @SerializedName("document_submitted")
    private Boolean documentSubmitted;

    @SerializedName("product_type")
    private String productType;

    @SerializedName("kyc_mode")
    private String kycMode;

    @SerializedName("ifsc_code")
    private String ifscCode;

    @SerializedName("account_number")
    private String accountNumber;

    /**
     * Typed as String rather than Boolean. So a JSON true is stored as the text "true", and any
     * text is accepted.
     */
    @SerializedName("reuse_nach_bank_acc")
    private String reuseNachBankAcc;

    @SerializedName("bank_statement_status")
    private String bankStatementStatus;

    @SerializedName("income_range")
    private String incomeRange;

    @SerializedName("turnover_range")
    private String turnoverRange;

    /**
     * Read by the same Boolean adapter. A quoted "false" and a bare false both give false, and an
     * absent key gives null.
     */
    @SerializedName("vkyc_allowed")
    private Boolean vkycAllowed;

    /**
     * Status text kept verbatim. This class has no enum or allowed set, so any value is stored.
     */
    @SerializedName("vkyc_status")
    private String vkycStatus;

    @SerializedName("logistics_partner")
    private String logisticsPartner;

    @SerializedName("kyc_appointment_status")
    private String kycAppointmentStatus;

    @SerializedName("reuse_kyc_type")
    private String reuseKycType;

    @SerializedName("bank_details_status")
    private String bankDetailsStatus;

    /**
     * The key is the field name, "nbfc". It is stored separately from nbfcLogo below, with no link
     * checked between them.
     */
    private String nbfc;

    @SerializedName("nbfc_logo")
    private String nbfcLogo;

    @SerializedName("offer_status")
    private String offerStatus;

    @SerializedName("customer_photo_status")
    private String customerPhotoStatus;

    @SerializedName("customer_photo_app_url")
    private String customerPhotoAppUrl;

    @SerializedName("aadhaar_zip_app_url")
    private String aadhaarZipAppUrl;

    @SerializedName("pan_app_url")
    private String panAppUrl;

    @SerializedName("pan_status")
    private String panStatus;

    /**
     * Paired by name with panVerificationStatus. The class never checks that the two agree.
     */
    @SerializedName("pan_verification_required")
    private Boolean panVerificationRequired;

    @SerializedName("pan_verification_status")
    private String panVerificationStatus;

    /**
     * Plain text, unrelated in this class to primaryAccountSuffix or accountNumber.
     */
    @SerializedName("primary_bank")
    private String primaryBank;

    /**
     * The key is the field name, "gender". The value is stored as any text.
     */
    private String gender;

    @SerializedName("father_name")
    private String fatherName;

    @SerializedName("mother_name")
    private String motherName;

    /**
     * The key is the field name, "religion". The value is stored as any text.
     */
    private String religion;

    /**
     * One of five address fields of the same type: secCurrentAddress, permanentAddress,
     * kycAddress, currentAddress and workAddress. Each is parsed independently from its own key,
     * and none is copied from another.
     */
    @SerializedName("permanent_address")
    private ApiPrimeMAddress permanentAddress;

    /**
     * Read from customer_birth_date. It is separate from birthDate, which reads birth_date. Both
     * can be filled, one, or neither, and neither is derived from the other.
     */
    @SerializedName("customer_birth_date")
    private Long customerBirthDate;

    /**
     * A String, so leading zeros stay. No length or digit check runs here.
     */
    @SerializedName("aadhar_number")
    private String aadharNumber;

    @SerializedName("poi_type")
    private String poiType;

    @SerializedName("poi_front_url")
    private String poiFrontUrl;

    @SerializedName("poi_front_app_url")
    private String poiFrontAppUrl;

    @SerializedName("poi_front_status")
    private String poiFrontStatus;

    @SerializedName("poi_back_url")
    private String poiBackUrl;

    @SerializedName("poi_back_app_url")
    private String poiBackAppUrl;

    @SerializedName("poi_back_status")
    private String poiBackStatus;

    @SerializedName("poa_type")
    private String poaType;

    @SerializedName("poa_number")
    private String poaNumber;

    @SerializedName("aadhar_type")
    private String aadharType;

    @SerializedName("aadhar_front_url")
    private String aadharFrontUrl;

    @SerializedName("aadhar_front_app_url")
    private String aadharFrontAppUrl;

    @SerializedName("aadhar_front_status")
    private String aadharFrontStatus;

    @SerializedName("aadhar_back_url")
    private String aadharBackUrl;

    @SerializedName("aadhar_back_app_url")
    private String aadharBackAppUrl;

    @SerializedName("aadhar_back_status")
    private String aadharBackStatus;

    /**
     * The slot id, date and time below are three separate keys: two Longs and one String. This
     * class never combines them.
     */
    @SerializedName("kyc_appointment_slot_id")
    private Long kycAppointmentSlotId;

    @SerializedName("kyc_appointment_date")
    private Long kycAppointmentDate;

    /**
     * Held as text, while kyc_appointment_date is numeric, so formatting a full appointment is
     * left to callers.
     */
    @SerializedName("kyc_appointment_time")
    private String kycAppointmentTime;

    @SerializedName("employee_email_verified")
    private Boolean employeeEmailVerified;

    @SerializedName("verify_sec_current_address")
    private Boolean verifySecCurrentAddress;

    @SerializedName("employee_email")
    private String employeeEmail;

    /**
     * Same ApiPrimeMAddress type as the other addresses. Null when the key is missing.
     */
    @SerializedName("kyc_address")
    private ApiPrimeMAddress kycAddress;

    @SerializedName("kyc_offline_status")
    private String kycOfflineStatus;

    @SerializedName("current_address")
    private ApiPrimeMAddress currentAddress;

    /**
     * Independent of currentAddress and permanentAddress. Equal addresses still arrive as separate
     * objects from separate keys.
     */
    @SerializedName("work_address")
    private ApiPrimeMAddress workAddress;

    @SerializedName("employment_description")
    private String employmentDescription;

    /**
     * A String, so a JSON number is also accepted. Gson's String adapter returns the literal text,
     * turning 12.5 into "12.5". Callers must parse it before doing arithmetic.
     */
    @SerializedName("interest_rate")
    private String interestRate;

    /**
     * Long read by nextLong. Null when the key is missing.
     */
    @SerializedName("tnc_accepted_on")
    private Long tncAcceptedOn;

    /**
     * Three-state Boolean. Only a JSON true, or a string equal to "true" ignoring case, gives
     * true.
     */
    @SerializedName("opted_out")
    private Boolean optedOut;

    /**
     * Each getter returns the stored value or reference as is, so any of them may return null.
     * Gson ignores getters when it serializes.
     */
    public String getAadhaarZipAppUrl() {
        return aadhaarZipAppUrl;
    }

    public String getAadharBackAppUrl() {
        return aadharBackAppUrl;
    }

    public String getAadharBackStatus() {
        return aadharBackStatus;
    }

    public String getAadharBackUrl() {
        return aadharBackUrl;
    }

    public String getAadharFrontAppUrl() {
        return aadharFrontAppUrl;
    }

    public String getAadharFrontStatus() {
        return aadharFrontStatus;
    }

    public String getAadharFrontUrl() {
        return aadharFrontUrl;
    }

    /**
     * Returns the stored text, which Gson writes back out unchanged when the object is serialized.
     */
    public String getAadharNumber() {
        return aadharNumber;
    }

    public String getAadharType() {
        return aadharType;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getAltMobileNumber() {
        return altMobileNumber;
    }

    /**
     * Returns a boxed Long. Arithmetic such as getAmount() + 100 throws NullPointerException when
     * the key was absent.
     */
    public Long getAmount() {
        return amount;
    }

    public String getAutoDebitStatus() {
        return autoDebitStatus;
    }

    public Long getAvailableAmount() {
        return availableAmount;
    }

    public String getBankDetailsStatus() {
        return bankDetailsStatus;
    }

    public String getBankStatementStatus() {
        return bankStatementStatus;
    }

    /**
     * Reads birthDate, the birth_date field declared at the end of the class, not
     * customerBirthDate.
     */
    public Long getBirthDate() {
        return birthDate;
    }

    public String getCategory() {
        return category;
    }

    public Long getCompletedOn() {
        return completedOn;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    /**
     * Returns the same ApiPrimeMAddress object held here, not a copy.
     */
    public ApiPrimeMAddress getCurrentAddress() {
        return currentAddress;
    }

    /**
     * Reads the customer_birth_date value. It is unrelated to getBirthDate.
     */
    public Long getCustomerBirthDate() {
        return customerBirthDate;
    }

    public String getCustomerCity() {
        return customerCity;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getCustomerPhotoAppUrl() {
        return customerPhotoAppUrl;
    }

    public String getCustomerPhotoStatus() {
        return customerPhotoStatus;
    }

    public String getCustomerPhotoUrl() {
        return customerPhotoUrl;
    }

    public Boolean getDisbursalSuspended() {
        return disbursalSuspended;
    }

    public Boolean getDocumentSubmitted() {
        return documentSubmitted;
    }

    public Long getDrawdownLimit() {
        return drawdownLimit;
    }

    public String getDrawdownNotAllowedMessage() {
        return drawdownNotAllowedMessage;
    }

    public String getEmployeeEmail() {
        return employeeEmail;
    }

    public Boolean getEmployeeEmailVerified() {
        return employeeEmailVerified;
    }

    public String getEmployerName() {
        return employerName;
    }

    public String getEmploymentDescription() {
        return employmentDescription;
    }

    public String getEmploymentSubType() {
        return employmentSubType;
    }

    public String getEmploymentType() {
        return employmentType;
    }

    public String getFatherName() {
        return fatherName;
    }

    public Long getFlags() {
        return flags;
    }

    public String getGender() {
        return gender;
    }

    public String getIfscCode() {
        return ifscCode;
    }

    public String getIncomeRange() {
        return incomeRange;
    }

    public String getIncredAppId() {
        return incredAppId;
    }

    public String getInterestRate() {
        return interestRate;
    }

    /**
     * Returns the boxed Boolean. Writing if (getIsActive()) throws NullPointerException when
     * is_active was missing.
     */
    public Boolean getIsActive() {
        return isActive;
    }

    public Boolean getIsDrawdownAllowed() {
        return isDrawdownAllowed;
    }

    public ApiPrimeMAddress getKycAddress() {
        return kycAddress;
    }

    public Long getKycAppointmentDate() {
        return kycAppointmentDate;
    }

    public Long getKycAppointmentSlotId() {
        return kycAppointmentSlotId;
    }

    public String getKycAppointmentStatus() {
        return kycAppointmentStatus;
    }

    public String getKycAppointmentTime() {
        return kycAppointmentTime;
    }

    public String getKycMode() {
        return kycMode;
    }

    public String getKycOfflineStatus() {
        return kycOfflineStatus;
    }

    public Long getLocExpiry() {
        return locExpiry;
    }

    public String getLogisticsPartner() {
        return logisticsPartner;
    }

    /**
     * Returns null rather than 0 when max_emi was absent. Code that needs 0 must substitute it.
     */
    public Long getMaxEmi() {
        return maxEmi;
    }

    public Long getMinDrawdownAmount() {
        return minDrawdownAmount;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public Long getModifyCount() {
        return modifyCount;
    }

    public String getMotherName() {
        return motherName;
    }

    public String getNbfc() {
        return nbfc;
    }

    public String getNbfcLogo() {
        return nbfcLogo;
    }

    public String getOfferStatus() {
        return offerStatus;
    }

    public Boolean getOptedOut() {
        return optedOut;
    }

    public Boolean getOtpValidated() {
        return otpValidated;
    }

    public String getPan() {
        return pan;
    }

    public String getPanAppUrl() {
        return panAppUrl;
    }

    public String getPanCustomerName() {
        return panCustomerName;
    }

    public String getPanStatus() {
        return panStatus;
    }

    public String getPanUrl() {
        return panUrl;
    }

    public Boolean getPanVerificationRequired() {
        return panVerificationRequired;
    }

    public String getPanVerificationStatus() {
        return panVerificationStatus;
    }

    public ApiPrimeMAddress getPermanentAddress() {
        return permanentAddress;
    }

    public String getPoaNumber() {
        return poaNumber;
    }

    public String getPoaType() {
        return poaType;
    }

    public String getPoiBackAppUrl() {
        return poiBackAppUrl;
    }

    public String getPoiBackStatus() {
        return poiBackStatus;
    }

    public String getPoiBackUrl() {
        return poiBackUrl;
    }

    public String getPoiFrontAppUrl() {
        return poiFrontAppUrl;
    }

    public String getPoiFrontStatus() {
        return poiFrontStatus;
    }

    public String getPoiFrontUrl() {
        return poiFrontUrl;
    }

    public String getPoiType() {
        return poiType;
    }

    public String getPrimaryAccountSuffix() {
        return primaryAccountSuffix;
    }

    public String getPrimaryBank() {
        return primaryBank;
    }

    public String getProductType() {
        return productType;
    }

    public String getRawAadharData() {
        return rawAadharData;
    }

    public String getReligion() {
        return religion;
    }

    public Long getRequestedAmount() {
        return requestedAmount;
    }

    public String getReuseKycType() {
        return reuseKycType;
    }

    public String getReuseNachBankAcc() {
        return reuseNachBankAcc;
    }

    public String getSanctionId() {
        return sanctionId;
    }

    public ApiPrimeMAddress getSecCurrentAddress() {
        return secCurrentAddress;
    }

    public Boolean getSetupAutoDebit() {
        return setupAutoDebit;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public Long getTncAcceptedOn() {
        return tncAcceptedOn;
    }

    public String getTurnoverRange() {
        return turnoverRange;
    }

    public Long getUpdatedAt() {
        return updatedAt;
    }

    public String getUuid() {
        return uuid;
    }

    public Boolean getVerifySecCurrentAddress() {
        return verifySecCurrentAddress;
    }

    public Boolean getVkycAllowed() {
        return vkycAllowed;
    }

    public String getVkycStatus() {
        return vkycStatus;
    }

    public ApiPrimeMAddress getWorkAddress() {
        return workAddress;
    }

    /**
     * Each setter assigns its field and returns this, so calls chain, e.g. new
     * ApiPrimeMLineOfCredit().setStatus(s).setAmount(5000L). None validates or rejects null. Gson
     * bypasses setters when parsing, so logic added to a setter won't run on parsed records.
     */
    public ApiPrimeMLineOfCredit setAadhaarZipAppUrl(String aadhaarZipAppUrl) {
        this.aadhaarZipAppUrl = aadhaarZipAppUrl;
        return this;
    }

    public ApiPrimeMLineOfCredit setAadharBackAppUrl(String aadharBackAppUrl) {
        this.aadharBackAppUrl = aadharBackAppUrl;
        return this;
    }

    public ApiPrimeMLineOfCredit setAadharBackStatus(String aadharBackStatus) {
        this.aadharBackStatus = aadharBackStatus;
        return this;
    }

    public ApiPrimeMLineOfCredit setAadharBackUrl(String aadharBackUrl) {
        this.aadharBackUrl = aadharBackUrl;
        return this;
    }

    public ApiPrimeMLineOfCredit setAadharFrontAppUrl(String aadharFrontAppUrl) {
        this.aadharFrontAppUrl = aadharFrontAppUrl;
        return this;
    }

    public ApiPrimeMLineOfCredit setAadharFrontStatus(String aadharFrontStatus) {
        this.aadharFrontStatus = aadharFrontStatus;
        return this;
    }

    public ApiPrimeMLineOfCredit setAadharFrontUrl(String aadharFrontUrl) {
        this.aadharFrontUrl = aadharFrontUrl;
        return this;
    }

    public ApiPrimeMLineOfCredit setAadharNumber(String aadharNumber) {
        this.aadharNumber = aadharNumber;
        return this;
    }

    public ApiPrimeMLineOfCredit setAadharType(String aadharType) {
        this.aadharType = aadharType;
        return this;
    }

    public ApiPrimeMLineOfCredit setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
        return this;
    }

    public ApiPrimeMLineOfCredit setAltMobileNumber(String altMobileNumber) {
        this.altMobileNumber = altMobileNumber;
        return this;
    }

    /**
     * Passing null clears the amount. toString then shows amount=null, and Gson by default leaves
     * the key out when serializing.
     */
    public ApiPrimeMLineOfCredit setAmount(Long amount) {
        this.amount = amount;
        return this;
    }

    public ApiPrimeMLineOfCredit setAutoDebitStatus(String autoDebitStatus) {
        this.autoDebitStatus = autoDebitStatus;
        return this;
    }

    public ApiPrimeMLineOfCredit setAvailableAmount(Long availableAmount) {
        this.availableAmount = availableAmount;
        return this;
    }

    public ApiPrimeMLineOfCredit setBankDetailsStatus(String bankDetailsStatus) {
        this.bankDetailsStatus = bankDetailsStatus;
        return this;
    }

    public ApiPrimeMLineOfCredit setBankStatementStatus(String bankStatementStatus) {
        this.bankStatementStatus = bankStatementStatus;
        return this;
    }

    /**
     * Writes birthDate, the birth_date key. customerBirthDate is left untouched.
     */
    public ApiPrimeMLineOfCredit setBirthDate(Long birthDate) {
        this.birthDate = birthDate;
        return this;
    }

    public ApiPrimeMLineOfCredit setCategory(String category) {
        this.category = category;
        return this;
    }

    public ApiPrimeMLineOfCredit setCompletedOn(Long completedOn) {
        this.completedOn = completedOn;
        return this;
    }

    public ApiPrimeMLineOfCredit setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    /**
     * Stores the reference given, without copying. Changes made later to that address object show
     * through this record.
     */
    public ApiPrimeMLineOfCredit setCurrentAddress(ApiPrimeMAddress currentAddress) {
        this.currentAddress = currentAddress;
        return this;
    }

    public ApiPrimeMLineOfCredit setCustomerBirthDate(Long customerBirthDate) {
        this.customerBirthDate = customerBirthDate;
        return this;
    }

    public ApiPrimeMLineOfCredit setCustomerCity(String customerCity) {
        this.customerCity = customerCity;
        return this;
    }

    public ApiPrimeMLineOfCredit setCustomerName(String customerName) {
        this.customerName = customerName;
        return this;
    }

    public ApiPrimeMLineOfCredit setCustomerPhotoAppUrl(String customerPhotoAppUrl) {
        this.customerPhotoAppUrl = customerPhotoAppUrl;
        return this;
    }

    public ApiPrimeMLineOfCredit setCustomerPhotoStatus(String customerPhotoStatus) {
        this.customerPhotoStatus = customerPhotoStatus;
        return this;
    }

    public ApiPrimeMLineOfCredit setCustomerPhotoUrl(String customerPhotoUrl) {
        this.customerPhotoUrl = customerPhotoUrl;
        return this;
    }

    public ApiPrimeMLineOfCredit setDisbursalSuspended(Boolean disbursalSuspended) {
        this.disbursalSuspended = disbursalSuspended;
        return this;
    }

    public ApiPrimeMLineOfCredit setDocumentSubmitted(Boolean documentSubmitted) {
        this.documentSubmitted = documentSubmitted;
        return this;
    }

    public ApiPrimeMLineOfCredit setDrawdownLimit(Long drawdownLimit) {
        this.drawdownLimit = drawdownLimit;
        return this;
    }

    public ApiPrimeMLineOfCredit setDrawdownNotAllowedMessage(String drawdownNotAllowedMessage) {
        this.drawdownNotAllowedMessage = drawdownNotAllowedMessage;
        return this;
    }

    public ApiPrimeMLineOfCredit setEmployeeEmail(String employeeEmail) {
        this.employeeEmail = employeeEmail;
        return this;
    }

    public ApiPrimeMLineOfCredit setEmployeeEmailVerified(Boolean employeeEmailVerified) {
        this.employeeEmailVerified = employeeEmailVerified;
        return this;
    }

    public ApiPrimeMLineOfCredit setEmployerName(String employerName) {
        this.employerName = employerName;
        return this;
    }

    public ApiPrimeMLineOfCredit setEmploymentDescription(String employmentDescription) {
        this.employmentDescription = employmentDescription;
        return this;
    }

    public ApiPrimeMLineOfCredit setEmploymentSubType(String employmentSubType) {
        this.employmentSubType = employmentSubType;
        return this;
    }

    public ApiPrimeMLineOfCredit setEmploymentType(String employmentType) {
        this.employmentType = employmentType;
        return this;
    }

    public ApiPrimeMLineOfCredit setFatherName(String fatherName) {
        this.fatherName = fatherName;
        return this;
    }

    public ApiPrimeMLineOfCredit setFlags(Long flags) {
        this.flags = flags;
        return this;
    }

    public ApiPrimeMLineOfCredit setGender(String gender) {
        this.gender = gender;
        return this;
    }

    public ApiPrimeMLineOfCredit setIfscCode(String ifscCode) {
        this.ifscCode = ifscCode;
        return this;
    }

    public ApiPrimeMLineOfCredit setIncomeRange(String incomeRange) {
        this.incomeRange = incomeRange;
        return this;
    }

    public ApiPrimeMLineOfCredit setIncredAppId(String incredAppId) {
        this.incredAppId = incredAppId;
        return this;
    }

    public ApiPrimeMLineOfCredit setInterestRate(String interestRate) {
        this.interestRate = interestRate;
        return this;
    }

    /**
     * Accepts null as well as true and false, and null restores the same state as a missing key.
     */
    public ApiPrimeMLineOfCredit setIsActive(Boolean isActive) {
        this.isActive = isActive;
        return this;
    }

    public ApiPrimeMLineOfCredit setIsDrawdownAllowed(Boolean isDrawdownAllowed) {
        this.isDrawdownAllowed = isDrawdownAllowed;
        return this;
    }

    public ApiPrimeMLineOfCredit setKycAddress(ApiPrimeMAddress kycAddress) {
        this.kycAddress = kycAddress;
        return this;
    }

    public ApiPrimeMLineOfCredit setKycAppointmentDate(Long kycAppointmentDate) {
        this.kycAppointmentDate = kycAppointmentDate;
        return this;
    }

    public ApiPrimeMLineOfCredit setKycAppointmentSlotId(Long kycAppointmentSlotId) {
        this.kycAppointmentSlotId = kycAppointmentSlotId;
        return this;
    }

    public ApiPrimeMLineOfCredit setKycAppointmentStatus(String kycAppointmentStatus) {
        this.kycAppointmentStatus = kycAppointmentStatus;
        return this;
    }

    public ApiPrimeMLineOfCredit setKycAppointmentTime(String kycAppointmentTime) {
        this.kycAppointmentTime = kycAppointmentTime;
        return this;
    }

    public ApiPrimeMLineOfCredit setKycMode(String kycMode) {
        this.kycMode = kycMode;
        return this;
    }

    public ApiPrimeMLineOfCredit setKycOfflineStatus(String kycOfflineStatus) {
        this.kycOfflineStatus = kycOfflineStatus;
        return this;
    }

    public ApiPrimeMLineOfCredit setLocExpiry(Long locExpiry) {
        this.locExpiry = locExpiry;
        return this;
    }

    public ApiPrimeMLineOfCredit setLogisticsPartner(String logisticsPartner) {
        this.logisticsPartner = logisticsPartner;
        return this;
    }

    public ApiPrimeMLineOfCredit setMaxEmi(Long maxEmi) {
        this.maxEmi = maxEmi;
        return this;
    }

    public ApiPrimeMLineOfCredit setMinDrawdownAmount(Long minDrawdownAmount) {
        this.minDrawdownAmount = minDrawdownAmount;
        return this;
    }

    public ApiPrimeMLineOfCredit setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
        return this;
    }

    /**
     * Replaces the count with the value given. Nothing is added to the previous value.
     */
    public ApiPrimeMLineOfCredit setModifyCount(Long modifyCount) {
        this.modifyCount = modifyCount;
        return this;
    }

    public ApiPrimeMLineOfCredit setMotherName(String motherName) {
        this.motherName = motherName;
        return this;
    }

    public ApiPrimeMLineOfCredit setNbfc(String nbfc) {
        this.nbfc = nbfc;
        return this;
    }

    public ApiPrimeMLineOfCredit setNbfcLogo(String nbfcLogo) {
        this.nbfcLogo = nbfcLogo;
        return this;
    }

    public ApiPrimeMLineOfCredit setOfferStatus(String offerStatus) {
        this.offerStatus = offerStatus;
        return this;
    }

    public ApiPrimeMLineOfCredit setOptedOut(Boolean optedOut) {
        this.optedOut = optedOut;
        return this;
    }

    public ApiPrimeMLineOfCredit setOtpValidated(Boolean otpValidated) {
        this.otpValidated = otpValidated;
        return this;
    }

    public ApiPrimeMLineOfCredit setPan(String pan) {
        this.pan = pan;
        return this;
    }

    public ApiPrimeMLineOfCredit setPanAppUrl(String panAppUrl) {
        this.panAppUrl = panAppUrl;
        return this;
    }

    public ApiPrimeMLineOfCredit setPanCustomerName(String panCustomerName) {
        this.panCustomerName = panCustomerName;
        return this;
    }

    public ApiPrimeMLineOfCredit setPanStatus(String panStatus) {
        this.panStatus = panStatus;
        return this;
    }

    public ApiPrimeMLineOfCredit setPanUrl(String panUrl) {
        this.panUrl = panUrl;
        return this;
    }

    public ApiPrimeMLineOfCredit setPanVerificationRequired(Boolean panVerificationRequired) {
        this.panVerificationRequired = panVerificationRequired;
        return this;
    }

    public ApiPrimeMLineOfCredit setPanVerificationStatus(String panVerificationStatus) {
        this.panVerificationStatus = panVerificationStatus;
        return this;
    }

    /**
     * Stores the reference passed. Passing the object already held by another address field makes
     * both fields share one instance.
     */
    public ApiPrimeMLineOfCredit setPermanentAddress(ApiPrimeMAddress permanentAddress) {
        this.permanentAddress = permanentAddress;
        return this;
    }

    public ApiPrimeMLineOfCredit setPoaNumber(String poaNumber) {
        this.poaNumber = poaNumber;
        return this;
    }

    public ApiPrimeMLineOfCredit setPoaType(String poaType) {
        this.poaType = poaType;
        return this;
    }

    public ApiPrimeMLineOfCredit setPoiBackAppUrl(String poiBackAppUrl) {
        this.poiBackAppUrl = poiBackAppUrl;
        return this;
    }

    public ApiPrimeMLineOfCredit setPoiBackStatus(String poiBackStatus) {
        this.poiBackStatus = poiBackStatus;
        return this;
    }

    public ApiPrimeMLineOfCredit setPoiBackUrl(String poiBackUrl) {
        this.poiBackUrl = poiBackUrl;
        return this;
    }

    public ApiPrimeMLineOfCredit setPoiFrontAppUrl(String poiFrontAppUrl) {
        this.poiFrontAppUrl = poiFrontAppUrl;
        return this;
    }

    public ApiPrimeMLineOfCredit setPoiFrontStatus(String poiFrontStatus) {
        this.poiFrontStatus = poiFrontStatus;
        return this;
    }

    public ApiPrimeMLineOfCredit setPoiFrontUrl(String poiFrontUrl) {
        this.poiFrontUrl = poiFrontUrl;
        return this;
    }

    public ApiPrimeMLineOfCredit setPoiType(String poiType) {
        this.poiType = poiType;
        return this;
    }

    public ApiPrimeMLineOfCredit setPrimaryAccountSuffix(String primaryAccountSuffix) {
        this.primaryAccountSuffix = primaryAccountSuffix;
        return this;
    }

    public ApiPrimeMLineOfCredit setPrimaryBank(String primaryBank) {
        this.primaryBank = primaryBank;
        return this;
    }

    public ApiPrimeMLineOfCredit setProductType(String productType) {
        this.productType = productType;
        return this;
    }

    public ApiPrimeMLineOfCredit setRawAadharData(String rawAadharData) {
        this.rawAadharData = rawAadharData;
        return this;
    }

    public ApiPrimeMLineOfCredit setReligion(String religion) {
        this.religion = religion;
        return this;
    }

    public ApiPrimeMLineOfCredit setRequestedAmount(Long requestedAmount) {
        this.requestedAmount = requestedAmount;
        return this;
    }

    public ApiPrimeMLineOfCredit setReuseKycType(String reuseKycType) {
        this.reuseKycType = reuseKycType;
        return this;
    }

    public ApiPrimeMLineOfCredit setReuseNachBankAcc(String reuseNachBankAcc) {
        this.reuseNachBankAcc = reuseNachBankAcc;
        return this;
    }

    public ApiPrimeMLineOfCredit setSanctionId(String sanctionId) {
        this.sanctionId = sanctionId;
        return this;
    }

    public ApiPrimeMLineOfCredit setSecCurrentAddress(ApiPrimeMAddress secCurrentAddress) {
        this.secCurrentAddress = secCurrentAddress;
        return this;
    }

    public ApiPrimeMLineOfCredit setSetupAutoDebit(Boolean setupAutoDebit) {
        this.setupAutoDebit = setupAutoDebit;
        return this;
    }

    /**
     * Overwrites status without touching statusMessage, so callers keep the two in step
     * themselves.
     */
    public ApiPrimeMLineOfCredit setStatus(String status) {
        this.status = status;
        return this;
    }

    public ApiPrimeMLineOfCredit setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
        return this;
    }

    public ApiPrimeMLineOfCredit setTncAcceptedOn(Long tncAcceptedOn) {
        this.tncAcceptedOn = tncAcceptedOn;
        return this;
    }

    public ApiPrimeMLineOfCredit setTurnoverRange(String turnoverRange) {
        this.turnoverRange = turnoverRange;
        return this;
    }

    public ApiPrimeMLineOfCredit setUpdatedAt(Long updatedAt) {
        this.updatedAt = updatedAt;
        return this;
    }

    public ApiPrimeMLineOfCredit setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public ApiPrimeMLineOfCredit setVerifySecCurrentAddress(Boolean verifySecCurrentAddress) {
        this.verifySecCurrentAddress = verifySecCurrentAddress;
        return this;
    }

    public ApiPrimeMLineOfCredit setVkycAllowed(Boolean vkycAllowed) {
        this.vkycAllowed = vkycAllowed;
        return this;
    }

    public ApiPrimeMLineOfCredit setVkycStatus(String vkycStatus) {
        this.vkycStatus = vkycStatus;
        return this;
    }

    public ApiPrimeMLineOfCredit setWorkAddress(ApiPrimeMAddress workAddress) {
        this.workAddress = workAddress;
        return this;
    }

    /**
     * Lists every field in alphabetical order by Java name, including birthDate.
     */
    @Override
    public String toString() {
        // String fields are wrapped in single quotes, while numbers, Booleans and addresses are
        // not. A null String prints as status='null', which looks the same as the text "null". A
        // null Long prints as amount=null. Addresses appear through ApiPrimeMAddress's own
        // toString. A new field shows up here only if it is added to this chain by hand.
        return "ApiPrimeMLineOfCredit{" +
                "aadhaarZipAppUrl='" + aadhaarZipAppUrl + '\'' +
                ", aadharBackAppUrl='" + aadharBackAppUrl + '\'' +
                ", aadharBackStatus='" + aadharBackStatus + '\'' +
                ", aadharBackUrl='" + aadharBackUrl + '\'' +
                ", aadharFrontAppUrl='" + aadharFrontAppUrl + '\'' +
                ", aadharFrontStatus='" + aadharFrontStatus + '\'' +
                ", aadharFrontUrl='" + aadharFrontUrl + '\'' +
                ", aadharNumber='" + aadharNumber + '\'' +
                ", aadharType='" + aadharType + '\'' +
                ", accountNumber='" + accountNumber + '\'' +
                ", altMobileNumber='" + altMobileNumber + '\'' +
                ", amount=" + amount +
                ", autoDebitStatus='" + autoDebitStatus + '\'' +
                ", availableAmount=" + availableAmount +
                ", bankDetailsStatus='" + bankDetailsStatus + '\'' +
                ", bankStatementStatus='" + bankStatementStatus + '\'' +
                ", birthDate=" + birthDate +
                ", category='" + category + '\'' +
                ", completedOn=" + completedOn +
                ", createdAt=" + createdAt +
                ", currentAddress=" + currentAddress +
                ", customerBirthDate=" + customerBirthDate +
                ", customerCity='" + customerCity + '\'' +
                ", customerName='" + customerName + '\'' +
                ", customerPhotoAppUrl='" + customerPhotoAppUrl + '\'' +
                ", customerPhotoStatus='" + customerPhotoStatus + '\'' +
                ", customerPhotoUrl='" + customerPhotoUrl + '\'' +
                ", disbursalSuspended=" + disbursalSuspended +
                ", documentSubmitted=" + documentSubmitted +
                ", drawdownLimit=" + drawdownLimit +
                ", drawdownNotAllowedMessage='" + drawdownNotAllowedMessage + '\'' +
                ", employeeEmail='" + employeeEmail + '\'' +
                ", employeeEmailVerified=" + employeeEmailVerified +
                ", employerName='" + employerName + '\'' +
                ", employmentDescription='" + employmentDescription + '\'' +
                ", employmentSubType='" + employmentSubType + '\'' +
                ", employmentType='" + employmentType + '\'' +
                ", fatherName='" + fatherName + '\'' +
                ", flags=" + flags +
                ", gender='" + gender + '\'' +
                ", ifscCode='" + ifscCode + '\'' +
                ", incomeRange='" + incomeRange + '\'' +
                ", incredAppId='" + incredAppId + '\'' +
                ", interestRate='" + interestRate + '\'' +
                ", isActive=" + isActive +
                ", isDrawdownAllowed=" + isDrawdownAllowed +
                ", kycAddress=" + kycAddress +
                ", kycAppointmentDate=" + kycAppointmentDate +
                ", kycAppointmentSlotId=" + kycAppointmentSlotId +
                ", kycAppointmentStatus='" + kycAppointmentStatus + '\'' +
                ", kycAppointmentTime='" + kycAppointmentTime + '\'' +
                ", kycMode='" + kycMode + '\'' +
                ", kycOfflineStatus='" + kycOfflineStatus + '\'' +
                ", locExpiry=" + locExpiry +
                ", logisticsPartner='" + logisticsPartner + '\'' +
                ", maxEmi=" + maxEmi +
                ", minDrawdownAmount=" + minDrawdownAmount +
                ", mobileNumber='" + mobileNumber + '\'' +
                ", modifyCount=" + modifyCount +
                ", motherName='" + motherName + '\'' +
                ", nbfc='" + nbfc + '\'' +
                ", nbfcLogo='" + nbfcLogo + '\'' +
                ", offerStatus='" + offerStatus + '\'' +
                ", optedOut=" + optedOut +
                ", otpValidated=" + otpValidated +
                ", pan='" + pan + '\'' +
                ", panAppUrl='" + panAppUrl + '\'' +
                ", panCustomerName='" + panCustomerName + '\'' +
                ", panStatus='" + panStatus + '\'' +
                ", panUrl='" + panUrl + '\'' +
                ", panVerificationRequired=" + panVerificationRequired +
                ", panVerificationStatus='" + panVerificationStatus + '\'' +
                ", permanentAddress=" + permanentAddress +
                ", poaNumber='" + poaNumber + '\'' +
                ", poaType='" + poaType + '\'' +
                ", poiBackAppUrl='" + poiBackAppUrl + '\'' +
                ", poiBackStatus='" + poiBackStatus + '\'' +
                ", poiBackUrl='" + poiBackUrl + '\'' +
                ", poiFrontAppUrl='" + poiFrontAppUrl + '\'' +
                ", poiFrontStatus='" + poiFrontStatus + '\'' +
                ", poiFrontUrl='" + poiFrontUrl + '\'' +
                ", poiType='" + poiType + '\'' +
                ", primaryAccountSuffix='" + primaryAccountSuffix + '\'' +
                ", primaryBank='" + primaryBank + '\'' +
                ", productType='" + productType + '\'' +
                ", rawAadharData='" + rawAadharData + '\'' +
                ", religion='" + religion + '\'' +
                ", requestedAmount=" + requestedAmount +
                ", reuseKycType='" + reuseKycType + '\'' +
                ", reuseNachBankAcc='" + reuseNachBankAcc + '\'' +
                ", sanctionId='" + sanctionId + '\'' +
                ", secCurrentAddress=" + secCurrentAddress +
                ", setupAutoDebit=" + setupAutoDebit +
                ", status='" + status + '\'' +
                ", statusMessage='" + statusMessage + '\'' +
                ", tncAcceptedOn=" + tncAcceptedOn +
                ", turnoverRange='" + turnoverRange + '\'' +
                ", updatedAt=" + updatedAt +
                ", uuid='" + uuid + '\'' +
                ", verifySecCurrentAddress=" + verifySecCurrentAddress +
                ", vkycAllowed=" + vkycAllowed +
                ", vkycStatus='" + vkycStatus + '\'' +
                ", workAddress=" + workAddress +
                '}';
    }

    /**
     * Declared after the methods, which Java allows. Gson maps it to birth_date like any other
     * field, and it has a getter, a setter and a place in toString. If another field is given the
     * same serialized name, Gson throws IllegalArgumentException when it builds the adapter for
     * this class.
     */
    @SerializedName("birth_date")
    private Long birthDate;
}
