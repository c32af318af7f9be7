/*
 * Declares the Retrofit contract for a UPI backend: each method maps to one form-encoded POST
 * under /Walnut_UPI/upi/, and every response body is converted to UPIResponse. Retrofit builds the
 * implementation from the annotations, so the @Field key strings decide what the server receives,
 * not the Java parameter names. Methods returning Observable need an RxJava 2 call adapter on the
 * Retrofit instance and send their request on subscription. Methods returning Call send nothing
 * until execute or enqueue. All methods except getKeysRx and transactionStatus send device-id,
 * mobile, seq-no and channel-code first, and onboardMerchant puts the mobile value under mid.
 */
package com.evdevio.walnut.app.upi;

import com.evdevio.walnut.app.upi.Components.UPIResponse;

import io.reactivex.Observable;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface UPIApiInterface {

    /**
     * Only the four shared fields are posted, so any key the server uses to find the profile must
     * come from device-id, mobile, seq-no or channel-code. listVirtualAddressRx sends the same
     * body to a different path.
     */
    @FormUrlEncoded
    @POST("/Walnut_UPI/upi/get-profile-details")
    Observable<UPIResponse> getProfileDetailsRx(@Field("device-id") String device_id,
                                                                         @Field("mobile") String mobile,
                                                                         @Field("seq-no") String sequenceNumber,
                                                                         @Field("channel-code") String channelCode);

    /**
     * Uses the keys account-no and ifsc-code, unlike balanceInquiry and the payment calls, which
     * use account-number and ifsc. Copying an argument between methods therefore needs the exact
     * key of the target endpoint. default-debit and default-credit are sent as two independent
     * strings.
     */
    @FormUrlEncoded
    @POST("/Walnut_UPI/upi/set-default-account")
    Observable<UPIResponse> setDefaultAccountRx(@Field("device-id") String device_id,
                                              @Field("mobile") String mobile,
                                              @Field("seq-no") String sequenceNumber,
                                              @Field("channel-code") String channelCode,
                                              @Field("account-no") String accountNumber,
                                              @Field("ifsc-code") String ifscCode,
                                              @Field("default-debit") String defaultDebit,
                                              @Field("default-credit") String defaultCredit);

    /**
     * Posts to the same register-mobile path as setMPIN, with the same fourteen keys in the same
     * order. The two methods therefore produce identical bodies for identical arguments. The PIN,
     * card digits and expiry date travel in the form body, not in the URL.
     */
    @FormUrlEncoded
    @POST("/Walnut_UPI/upi/register-mobile")
    Observable<UPIResponse> registerMobileRx(@Field("device-id") String device_id,
                                              @Field("mobile") String mobile,
                                              @Field("seq-no") String sequenceNumber,
                                              @Field("channel-code") String channelCode,
                                              @Field("otp") String otp,
                                              @Field("account-number") String accountNumber,
                                              @Field("mpin") String mpin,
                                              @Field("atmpin") String atmpin,
                                              @Field("card-digits") String cardDigits,
                                              @Field("expiry-date") String expiryDate,
                                              @Field("virtual-address") String virtualAddress,
                                              @Field("ifsc") String ifsc,
                                              @Field("account-type") String accountType,
                                              @Field("payer-name") String payerName);


    /**
     * Shares the add-bank-account path with addBankAccountWithVaRx but leaves out virtual-address.
     * Because null fields are dropped, calling addBankAccountWithVaRx with a null virtualAddress
     * gives exactly this body: ten keys, from device-id through default-credit.
     */
    @FormUrlEncoded
    @POST("/Walnut_UPI/upi/add-bank-account")
    Observable<UPIResponse> addBankAccountRx(@Field("device-id") String device_id,
                                              @Field("mobile") String mobile,
                                              @Field("seq-no") String sequenceNumber,
                                              @Field("channel-code") String channelCode,
                                              @Field("account-no") String accountNumber,
                                              @Field("ifsc-code") String ifscCode,
                                              @Field("cred-block") String credBlock,
                                              @Field("account-type") String accountType,
                                              @Field("default-debit") String defaultDebit,
                                              @Field("default-credit") String defaultCredit);

    /**
     * Same as addBankAccountRx plus virtual-address, which is placed between cred-block and
     * account-type. cred-block is passed through untouched as whatever string the caller built.
     */
    @FormUrlEncoded
    @POST("/Walnut_UPI/upi/add-bank-account")
    Observable<UPIResponse> addBankAccountWithVaRx(@Field("device-id") String device_id,
                                             @Field("mobile") String mobile,
                                             @Field("seq-no") String sequenceNumber,
                                             @Field("channel-code") String channelCode,
                                             @Field("account-no") String accountNumber,
                                             @Field("ifsc-code") String ifscCode,
                                             @Field("cred-block") String credBlock,
                                             @Field("virtual-address") String virtualAddress,
                                             @Field("account-type") String accountType,
                                             @Field("default-debit") String defaultDebit,
                                             @Field("default-credit") String defaultCredit);

    /**
     * Uses customer-prefixed keys (customer-name, customer-vpa, customer-code, customer-type)
     * instead of the payer-va or virtual-address keys used elsewhere. An address passed here goes
     * out as customer-vpa.
     */
    @FormUrlEncoded
    @POST("/Walnut_UPI/upi/add-vpa")
    Observable<UPIResponse> addVpaRx(@Field("device-id") String device_id,
                              @Field("mobile") String mobile,
                              @Field("seq-no") String sequenceNumber,
                              @Field("channel-code") String channelCode,
                              @Field("customer-name") String customerName,
                              @Field("customer-vpa") String customerVpa,
                              @Field("customer-code") String customerCode,
                              @Field("customer-type") String customerType);

    /**
     * Returns an Observable although it lacks the Rx suffix. The suffix does not tell the return
     * type in this interface (changePrimaryAccount and getKeys return Call), so check the
     * signature before subscribing or enqueuing. The mpin is sent in the form body.
     */
    @FormUrlEncoded
    @POST("/Walnut_UPI/upi/bal-inq")
    Observable<UPIResponse> balanceInquiry(@Field("device-id") String device_id,
                                    @Field("mobile") String mobile,
                                    @Field("seq-no") String sequenceNumber,
                                    @Field("channel-code") String channelCode,
                                    @Field("ifsc") String ifsc,
                                    @Field("account-number") String accountNumber,
                                    @Field("virtual-address") String vpa,
                                    @Field("mpin") String mpin);

    /**
     * Pairs with unblockVpa, but the keys differ: the address to block goes under block-payee-va
     * here, while unblockVpa uses unblock-vpa. Both name the acting address payer-va.
     */
    @FormUrlEncoded
    @POST("/Walnut_UPI/upi/block-payee-va-collect")
    Observable<UPIResponse> blockVpa(@Field("device-id") String device_id,
                                     @Field("mobile") String mobile,
                                     @Field("seq-no") String sequenceNumber,
                                     @Field("channel-code") String channelCode,
                                     @Field("payer-va") String payerVa,
                                     @Field("block-payee-va") String blockPayeeVa);

    /**
     * Sends old-mpin and new-mpin in the same request. account-provider, ifsc, account-number,
     * virtual-address and account-type go with them, and new-mpin is the last key in the body.
     */
    @FormUrlEncoded
    @POST("/Walnut_UPI/upi/change-mpin")
    Observable<UPIResponse> changeMPIN(@Field("device-id") String device_id,
                                        @Field("mobile") String mobile,
                                        @Field("seq-no") String sequenceNumber,
                                        @Field("channel-code") String channelCode,
                                        @Field("account-provider") String accountProvider,
                                        @Field("ifsc") String ifsc,
                                        @Field("account-number") String accountNumber,
                                        @Field("old-mpin") String oldMpin,
                                        @Field("virtual-address") String vpa,
                                        @Field("account-type") String accountType,
                                        @Field("new-mpin") String newMpin);

    /**
     * Returns a Call, so the caller runs it either with execute off the main thread or with
     * enqueue and a callback. A Call can run only once; use clone to get a fresh one for a retry.
     */
    @FormUrlEncoded
    @POST("/Walnut_UPI/upi/change-primary-account")
    Call<UPIResponse> changePrimaryAccount(@Field("device-id") String device_id,
                                        @Field("mobile") String mobile,
                                        @Field("seq-no") String sequenceNumber,
                                        @Field("channel-code") String channelCode,
                                        @Field("ifsc") String ifsc,
                                        @Field("account-number") String accountNumber,
                                        @Field("virtual-address") String vpa,
                                        @Field("profile-id") String profileId,
                                        @Field("default-debit") String defaultDebit,
                                        @Field("default-credit") String defaultCredit);

    /**
     * payee-va and payer-va carry the two addresses. amount and expire-after are plain strings
     * whose format the caller fixes, and note is free text that Retrofit URL-encodes in the body.
     * merchantCollectRequest posts these same fourteen keys in this order and then adds four
     * merchant fields.
     */
    @FormUrlEncoded
    @POST("/Walnut_UPI/upi/collect-request")
    Observable<UPIResponse> collect(@Field("device-id") String device_id,
                                          @Field("mobile") String mobile,
                                          @Field("seq-no") String sequenceNumber,
                                          @Field("channel-code") String channelCode,
                                          @Field("account-provider") String accountProvider,
                                          @Field("ifsc") String ifsc,
                                          @Field("account-number") String accountNumber,
                                          @Field("payee-va") String payee,
                                          @Field("payer-va") String payer,
                                          @Field("profile-id") String profileId,
                                          @Field("amount") String amount,
                                          @Field("note") String note,
                                          @Field("expire-after") String expireAfter,
                                          @Field("payer-name") String payer_name);

    /**
     * Sends requested-amount and approved-amount as two independent strings. The txnId parameter
     * goes out under upi-tranlog-id, and action carries whatever decision string the caller
     * passes. pre-approved and mpin are also sent in the form body.
     */
    @FormUrlEncoded
    @POST("/Walnut_UPI/upi/collect-auth")
    Observable<UPIResponse> collectPay(@Field("device-id") String device_id,
                                      @Field("mobile") String mobile,
                                      @Field("seq-no") String sequenceNumber,
                                      @Field("channel-code") String channelCode,
                                      @Field("ifsc") String ifsc,
                                      @Field("account-number") String accountNumber,
                                      @Field("mpin") String mpin,
                                      @Field("payee-va") String payeeVa,
                                      @Field("payer-va") String payerVa,
                                      @Field("requested-amount") String requestedAmount,
                                      @Field("note") String note,
                                      @Field("approved-amount") String approvedAmount,
                                      @Field("upi-tranlog-id") String txnId,
                                      @Field("action") String action,
                                      @Field("pre-approved") String preApproved);

    /**
     * Identifies the account only by account-no and ifsc-code, the same key pair addBankAccountRx
     * uses. It does not use the account-number and ifsc keys of the payment calls.
     */
    @FormUrlEncoded
    @POST("/Walnut_UPI/upi/delete-bank-account")
    Observable<UPIResponse> deleteBankAccount(@Field("device-id") String device_id,
                                    @Field("mobile") String mobile,
                                    @Field("seq-no") String sequenceNumber,
                                    @Field("channel-code") String channelCode,
                                    @Field("account-no") String accountNo,
                                    @Field("ifsc-code") String ifscCode);

    /**
     * Beyond the shared fields it sends only virtual-address. disableVpa posts these same five
     * keys to a different path, so picking the wrong method still produces a well-formed request
     * to the other endpoint.
     */
    @FormUrlEncoded
    @POST("/Walnut_UPI/upi/delete-vpa")
    Observable<UPIResponse> deleteVpa(@Field("device-id") String device_id,
                           @Field("mobile") String mobile,
                           @Field("seq-no") String sequenceNumber,
                           @Field("channel-code") String channelCode,
                           @Field("virtual-address") String vpa);

    /**
     * delete-va-flag is a string, so the caller decides its text form. Passing null drops the key
     * entirely rather than sending any default value.
     */
    @FormUrlEncoded
    @POST("/Walnut_UPI/upi/deregister-profile")
    Observable<UPIResponse> deregisterProfile(@Field("device-id") String device_id,
                                      @Field("mobile") String mobile,
                                      @Field("seq-no") String sequenceNumber,
                                      @Field("channel-code") String channelCode,
                                      @Field("profile-id") String profileId,
                                      @Field("reason") String reason,
                                      @Field("virtual-address") String vpa,
                                      @Field("delete-va-flag") String deleteVaFlag);

    /**
     * Same five-key body as deleteVpa; only the path differs.
     */
    @FormUrlEncoded
    @POST("/Walnut_UPI/upi/disable-vpa")
    Observable<UPIResponse> disableVpa(@Field("device-id") String device_id,
                               @Field("mobile") String mobile,
                               @Field("seq-no") String sequenceNumber,
                               @Field("channel-code") String channelCode,
                               @Field("virtual-address") String virtualAddress);

    /**
     * Identifies the account by ifsc and account-number, together with payer-name and payer-va. No
     * otp key is sent here; registerMobileRx and setMPIN are the methods in this interface that
     * carry one.
     */
    @FormUrlEncoded
    @POST("/Walnut_UPI/upi/gotp")
    Observable<UPIResponse> generateOTP(@Field("device-id") String device_id,
                                      @Field("mobile") String mobile,
                                      @Field("seq-no") String sequenceNumber,
                                      @Field("channel-code") String channelCode,
                                      @Field("ifsc") String ifsc,
                                      @Field("account-number") String accountNumber,
                                      @Field("payer-name") String payerName,
                                      @Field("payer-va") String payerVa);


    /**
     * Call form of list-keys. Unlike getKeysRx it includes device-id, so the two methods do not
     * send identical bodies even for the same mobile and seq-no.
     */
    @FormUrlEncoded
    @POST("/Walnut_UPI/upi/list-keys")
    Call<UPIResponse> getKeys(@Field("device-id") String device_id,
                                                @Field("mobile") String mobile,
                                                @Field("seq-no") String sequenceNumber,
                                                @Field("channel-code") String channelCode);

    /**
     * One of only two methods without device-id (transactionStatus is the other). The body holds
     * just mobile, seq-no and channel-code.
     */
    @FormUrlEncoded
    @POST("/Walnut_UPI/upi/list-keys")
    Observable<UPIResponse> getKeysRx(@Field("mobile") String mobile,
                                    @Field("seq-no") String sequenceNumber,
                                    @Field("channel-code") String channelCode);

    /**
     * Narrows the request by virtual-address and profile-id. It returns a Call, so each poll needs
     * a new Call or a clone of the previous one.
     */
    @FormUrlEncoded
    @POST("/Walnut_UPI/upi/get-pending-request")
    Call<UPIResponse> getPendingRequests(@Field("device-id") String device_id,
                                        @Field("mobile") String mobile,
                                        @Field("seq-no") String sequenceNumber,
                                        @Field("channel-code") String channelCode,
                                        @Field("virtual-address") String vpa,
                                        @Field("profile-id") String profileId);

    /**
     * Same path and the same seven keys as getTokenRx; only the return type differs. challenge is
     * passed through unchanged as a string.
     */
    @FormUrlEncoded
    @POST("/Walnut_UPI/upi/get-token")
    Call<UPIResponse> getToken(@Field("device-id") String device_id,
                                        @Field("mobile") String mobile,
                                        @Field("seq-no") String sequenceNumber,
                                        @Field("channel-code") String channelCode,
                                        @Field("app-id") String appId,
                                        @Field("sub-type") String subType,
                               @Field("challenge") String challenge);

    /**
     * Observable twin of getToken; no request is made until something subscribes.
     */
    @FormUrlEncoded
    @POST("/Walnut_UPI/upi/get-token")
    Observable<UPIResponse> getTokenRx(@Field("device-id") String device_id,
                               @Field("mobile") String mobile,
                               @Field("seq-no") String sequenceNumber,
                               @Field("channel-code") String channelCode,
                               @Field("app-id") String appId,
                               @Field("sub-type") String subType,
                               @Field("challenge") String challenge);


    /**
     * Posts fifteen keys to store-merchant-acc-details. The display name goes under name here,
     * where other methods use payer-name or merchant-name. mmid, mcc and merchant-type are sent as
     * the caller supplies them.
     */
    @FormUrlEncoded
    @POST("/Walnut_UPI/upi/store-merchant-acc-details")
    Observable<UPIResponse> linkVpaToMerchantAccount(@Field("device-id") String device_id,
                                          @Field("mobile") String mobile,
                                          @Field("seq-no") String sequenceNumber,
                                          @Field("channel-code") String channelCode,
                                          @Field("account-provider") String accountProvider,
                                          @Field("ifsc") String ifscCode,
                                          @Field("account-number") String accountNumber,
                                          @Field("mmid") String mMID,
                                          @Field("virtual-address") String virtualAddress,
                                          @Field("account-type") String accountType,
                                          @Field("name") String name,
                                          @Field("default-debit") String defaultDebit,
                                          @Field("default-credit") String defaultCredit,
                                          @Field("mcc") String mcc,
                                          @Field("merchant-type") String merchantType);

    /**
     * Posts only the four shared fields to the short path lap and returns a Call.
     */
    @FormUrlEncoded
    @POST("/Walnut_UPI/upi/lap")
    Call<UPIResponse> listAccountProviders(@Field("device-id") String device_id,
                                       @Field("mobile") String mobile,
                                       @Field("seq-no") String sequenceNumber,
                                       @Field("channel-code") String channelCode);

    /**
     * Posts to the short path la. The vpaName parameter goes out under payer-name and vpa under
     * payer-va, and check-repeat-flag is a caller-formatted string.
     */
    @FormUrlEncoded
    @POST("/Walnut_UPI/upi/la")
    Observable<UPIResponse> listAccountRx(@Field("device-id") String device_id,
                                    @Field("mobile") String mobile,
                                    @Field("seq-no") String sequenceNumber,
                                    @Field("channel-code") String channelCode,
                                    @Field("ifsc") String ifsc,
                                    @Field("payer-name") String vpaName,
                                    @Field("payer-va") String vpa,
                                    @Field("check-repeat-flag") String checkRepeatFlag);

    /**
     * Same body as getProfileDetailsRx; only the path differs.
     */
    @FormUrlEncoded
    @POST("/Walnut_UPI/upi/list-virtual-address")
    Observable<UPIResponse> listVirtualAddressRx(@Field("device-id") String device_id,
                                          @Field("mobile") String mobile,
                                          @Field("seq-no") String sequenceNumber,
                                          @Field("channel-code") String channelCode);

    /**
     * Extends the collect body with mcc, merchant-type, ref-id and min-amount, eighteen keys in
     * all. minAmt goes under min-amount, next to the plain amount field.
     */
    @FormUrlEncoded
    @POST("/Walnut_UPI/upi/collect-merchant-request")
    Observable<UPIResponse> merchantCollectRequest(@Field("device-id") String device_id,
                                                 @Field("mobile") String mobile,
                                                 @Field("seq-no") String sequenceNumber,
                                                 @Field("channel-code") String channelCode,
                                                 @Field("account-provider") String accountProvider,
                                                 @Field("ifsc") String ifsc,
                                                 @Field("account-number") String accountNumber,
                                                 @Field("payee-va") String payee,
                                                 @Field("payer-va") String payer,
                                                 @Field("profile-id") String profileId,
                                                 @Field("amount") String amount,
                                                 @Field("note") String note,
                                                 @Field("expire-after") String expireAfter,
                                                 @Field("payer-name") String payer_name,
                                                 @Field("mcc") String mcc,
                                                 @Field("merchant-type") String merchantType,
                                                 @Field("ref-id") String refId,
                                                 @Field("min-amount") String minAmt);

    /**
     * The mobile parameter is sent under the key mid, not mobile, so this body contains no mobile
     * key. Account and IFSC use the account-no and ifsc-code keys, and cred-block is passed
     * through as given.
     */
    @FormUrlEncoded
    @POST("/Walnut_UPI/upi/onboard-merchant")
    Observable<UPIResponse> onboardMerchant(@Field("device-id") String device_id,
                                                   @Field("mid") String mobile,
                                                   @Field("seq-no") String sequenceNumber,
                                                   @Field("channel-code") String channelCode,
                                                   @Field("ifsc-code") String ifscCode,
                                                   @Field("account-no") String accountNumber,
                                                   @Field("cred-block") String credBlock,
                                                   @Field("virtual-address") String virtualAddress,
                                                   @Field("merchant-name") String merchantName,
                                                   @Field("mcc") String mcc);



    /**
     * Nineteen keys. Any argument passed as null, such as ref-url or ref-id, is left out of the
     * body. The mpin travels in the form body, and merchant data uses payee-mcc and payee-type
     * here.
     */
    @FormUrlEncoded
    @POST("/Walnut_UPI/upi/common-pay-request")
    Observable<UPIResponse> pay(@Field("device-id") String device_id,
                                                 @Field("mobile") String mobile,
                                                 @Field("seq-no") String sequenceNumber,
                                                 @Field("channel-code") String channelCode,
                                                 @Field("ifsc") String ifscCode,
                                                 @Field("account-number") String accountNumber,
                                                 @Field("mpin") String mPin,
                                                 @Field("payee-va") String payeeVa,
                                                 @Field("payer-va") String payerVa,
                                                 @Field("amount") String amount,
                                                 @Field("note") String note,
                                                 @Field("pre-approved") String preApproved,
                                                 @Field("payee-name") String payeeName,
                                                 @Field("payee-mcc") String payeeMcc,
                                                 @Field("payee-type") String payeeType,
                                                 @Field("ref-id") String refId,
                                                 @Field("global-address-type") String globalAddressType,
                                                 @Field("txn-type") String txnType,
                                                 @Field("ref-url") String refUrl);


    /**
     * Posts to pay-request-global and returns a Call. The payee is given by payee-account,
     * payee-ifsc and payee-name rather than a payee-va. Merchant codes use mcc and merchant-type
     * here, not the payee-mcc and payee-type keys of pay.
     */
    @FormUrlEncoded
    @POST("/Walnut_UPI/upi/pay-request-global")
    Call<UPIResponse> payToBank(@Field("device-id") String device_id,
                                        @Field("mobile") String mobile,
                                        @Field("seq-no") String sequenceNumber,
                                        @Field("channel-code") String channelCode,
                                        @Field("account-provider") String accountProvider,
                                        @Field("ifsc") String ifsc,
                                        @Field("account-number") String accountNumber,
                                        @Field("mpin") String mpin,
                                        @Field("payer-va") String payerVa,
                                        @Field("profile-id") String profileId,
                                        @Field("amount") String amount,
                                        @Field("note") String note,
                                        @Field("pre-approved") String preApproved,
                                        @Field("use-default-acc") String useDefaultAcc,
                                        @Field("default-debit") String defaultDebit,
                                        @Field("default-credit") String defaultCredit,
                                        @Field("global-address-type") String globalAddressType,
                                        @Field("payee-account") String payeeAccount,
                                        @Field("payee-ifsc") String payeeIfsc,
                                        @Field("payee-name") String payeeName,
                                        @Field("mcc") String mcc,
                                        @Field("merchant-type") String merchantType);

    /**
     * Sends the same request as registerMobileRx to the same path. The only difference is the Java
     * parameter name atmn, which still goes out under atmpin.
     */
    @FormUrlEncoded
    @POST("/Walnut_UPI/upi/register-mobile")
    Observable<UPIResponse> setMPIN(@Field("device-id") String device_id,
                                     @Field("mobile") String mobile,
                                     @Field("seq-no") String sequenceNumber,
                                     @Field("channel-code") String channelCode,
                                     @Field("otp") String otp,
                                     @Field("account-number") String accountNumber,
                                     @Field("mpin") String mpin,
                                     @Field("atmpin") String atmn,
                                     @Field("card-digits") String cardDigits,
                                     @Field("expiry-date") String expiryDate,
                                     @Field("virtual-address") String vpa,
                                     @Field("ifsc") String ifsc,
                                     @Field("account-type") String accountType,
                                    @Field("payer-name") String payerName);

    /**
     * Has no device-id. Besides its own seq-no, it sends a second sequence number under
     * ori-seq-no, so the two arguments must not be swapped.
     */
    @FormUrlEncoded
    @POST("/Walnut_UPI/upi/transaction-status")
    Call<UPIResponse> transactionStatus(@Field("mobile") String mobile,
                                      @Field("seq-no") String sequenceNumber,
                                      @Field("channel-code") String channelCode,
                                      @Field("ori-seq-no") String oriSeqNum);

    /**
     * The address to unblock goes under unblock-vpa, which does not mirror the block-payee-va key
     * of blockVpa.
     */
    @FormUrlEncoded
    @POST("/Walnut_UPI/upi/unblock-payee-va-collect")
    Observable<UPIResponse> unblockVpa(@Field("device-id") String device_id,
                             @Field("mobile") String mobile,
                             @Field("seq-no") String sequenceNumber,
                             @Field("channel-code") String channelCode,
                             @Field("payer-va") String payerVa,
                             @Field("unblock-vpa") String unblockVpa);

    /**
     * Adds only profile-id to the four shared fields and returns a Call, which must be executed or
     * enqueued to send anything.
     */
    @FormUrlEncoded
    @POST("/Walnut_UPI/upi/update-device")
    Call<UPIResponse> updateDevice(@Field("device-id") String device_id,
                                        @Field("mobile") String mobile,
                                        @Field("seq-no") String sequenceNumber,
                                        @Field("channel-code") String channelCode,
                                        @Field("profile-id") String profileId);

    /**
     * Sends the address under virtual-address together with payee-name. Both are plain strings,
     * and nothing here checks their format before the request.
     */
    @FormUrlEncoded
    @POST("/Walnut_UPI/upi/validate-address")
    Observable<UPIResponse> validateVPA(@Field("device-id") String device_id,
                                        @Field("mobile") String mobile,
                                        @Field("seq-no") String sequenceNumber,
                                        @Field("channel-code") String channelCode,
                                        @Field("virtual-address") String vpa,
                                        @Field("payee-name") String payeeName);

}
