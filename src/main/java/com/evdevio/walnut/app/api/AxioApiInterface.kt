/*
 * Describes, for Retrofit, the app's HTTP calls to the backend under walnut/v1 paths: accounts,
 * split-group transactions and settlements, backups, parsing rules, files, OTP and token login,
 * credit-line drawdowns, W369 merchants, pay-later, fixed deposits and personal loans. Retrofit
 * builds the implementation at runtime from these annotations. It resolves each relative path
 * against the base URL it was built with and converts bodies with its configured converters. Every
 * method except refreshToken is a suspend function that sends the request and returns the
 * converted body, throwing on a non-2xx status. Many methods also attach static API_TIMEOUT and
 * RETRY_COUNT headers, which this interface only adds as plain header strings.
 */
package com.evdevio.walnut.app.api

import com.evdevio.walnut.app.apimodels.upswing.FdCustomer
import com.evdevio.walnut.app.apimodels.upswing.FdLandingPageConfig
import com.evdevio.walnut.app.apimodels.upswing.UpswingFdDetails

import com.evdevio.walnut.app.apimodels.ApiCommonMMobileNumberV3
import com.evdevio.walnut.app.apimodels.ApiDynamicContentUrlsResponse
import com.evdevio.walnut.app.apimodels.ApiHomeScreenCardsResponse
import com.evdevio.walnut.app.apimodels.ApiPfmMAuthTokenWrapper
import com.evdevio.walnut.app.apimodels.ApiPfmMDataCursor
import com.evdevio.walnut.app.apimodels.ApiPfmMFile
import com.evdevio.walnut.app.apimodels.ApiPfmMForexRate
import com.evdevio.walnut.app.apimodels.ApiPfmMGetBackup
import com.evdevio.walnut.app.apimodels.ApiPfmMMerchant
import com.evdevio.walnut.app.apimodels.ApiPfmMMerchants
import com.evdevio.walnut.app.apimodels.ApiPfmMPingPong
import com.evdevio.walnut.app.apimodels.ApiPfmMRefundPosMappings
import com.evdevio.walnut.app.apimodels.ApiPfmMRemitterCategory
import com.evdevio.walnut.app.apimodels.ApiPfmMRemitters
import com.evdevio.walnut.app.apimodels.ApiPfmMReportMissedRefundLink
import com.evdevio.walnut.app.apimodels.ApiPfmMReportRefundLinkChanged
import com.evdevio.walnut.app.apimodels.ApiPfmMReportedSms
import com.evdevio.walnut.app.apimodels.ApiPfmMRuleCounter
import com.evdevio.walnut.app.apimodels.ApiPfmMRules
import com.evdevio.walnut.app.apimodels.ApiPfmMSetBackup
import com.evdevio.walnut.app.apimodels.ApiPfmMSyncSettings
import com.evdevio.walnut.app.apimodels.ApiPfmMUserAccounts
import com.evdevio.walnut.app.apimodels.ApiPfmMUserProfile
import com.evdevio.walnut.app.apimodels.ApiPrimeMAcknowledgementNumber
import com.evdevio.walnut.app.apimodels.ApiPrimeMDrawDownPrepayment
import com.evdevio.walnut.app.apimodels.ApiPrimeMDrawDowns
import com.evdevio.walnut.app.apimodels.ApiPrimeMLocConfig
import com.evdevio.walnut.app.apimodels.ApiPrimeMLocMessage
import com.evdevio.walnut.app.apimodels.ApiPrimeMLocRepaymentDetails
import com.evdevio.walnut.app.apimodels.ApiSplitGroupImageFile
import com.evdevio.walnut.app.apimodels.ApiSplitgroupsMBSGenericObject
import com.evdevio.walnut.app.apimodels.ApiSplitgroupsMGroup
import com.evdevio.walnut.app.apimodels.ApiSplitgroupsMGroupInfo
import com.evdevio.walnut.app.apimodels.ApiSplitgroupsMGroups
import com.evdevio.walnut.app.apimodels.ApiSplitgroupsMMultiSettle
import com.evdevio.walnut.app.apimodels.ApiSplitgroupsMSettle
import com.evdevio.walnut.app.apimodels.ApiSplitgroupsMSplitSettleReminder
import com.evdevio.walnut.app.apimodels.ApiSplitgroupsMTransaction
import com.evdevio.walnut.app.apimodels.ApiW369MPayLaterDayZeroSMSBackupRequest
import com.evdevio.walnut.app.apimodels.ApiW369MPayLaterDayZeroSMSBackupResponse
import com.evdevio.walnut.app.apimodels.ApiW369MW369LineRegistrationRequest
import com.evdevio.walnut.app.apimodels.ApiW369MW369LineRegistrationResponse
import com.evdevio.walnut.app.apimodels.ApiW369MWalnut369AmazonCardConfigResponse
import com.evdevio.walnut.app.apimodels.ApiW369MWalnut369ConfigResponse
import com.evdevio.walnut.app.apimodels.ApiW369MWalnut369GetPromotionsResponse
import com.evdevio.walnut.app.apimodels.ApiW369MWalnut369GetUserIDRequest
import com.evdevio.walnut.app.apimodels.ApiW369MWalnut369GetUserIDResponse
import com.evdevio.walnut.app.apimodels.ApiW369MWalnut369MerchantConfigResponse
import com.evdevio.walnut.app.apimodels.ApiW369MWalnut369SearchMerchantByTagsRequest
import com.evdevio.walnut.app.apimodels.ApiW369MWalnut369SearchMerchantRequest
import com.evdevio.walnut.app.apimodels.ApiW369MWalnut369SearchMerchantResponse
import com.evdevio.walnut.app.apimodels.AxioResponse
import com.evdevio.walnut.app.apimodels.BackupCheckResponse
import com.evdevio.walnut.app.apimodels.SyncProfileRequest
import com.evdevio.walnut.app.apimodels.SyncProfileResponse
import com.evdevio.walnut.app.apimodels.paylater.PayLaterBalancesAndBillResponse
import com.evdevio.walnut.app.apimodels.paylater.PayLaterTrancheDetailsResponse
import com.evdevio.walnut.app.apimodels.paylater.PayLaterTrancheSummaryListResponse
import com.evdevio.walnut.app.apimodels.personalLoan.PassBookBody
import com.evdevio.walnut.app.apimodels.personalLoan.PlConfigResponse
import com.evdevio.walnut.app.apimodels.personalLoan.PlDocumentDownloadLink
import com.evdevio.walnut.app.apimodels.personalLoan.PlPassBook
import com.evdevio.walnut.app.apimodels.personalLoan.PlRegistrationUrlRequest
import com.evdevio.walnut.app.apimodels.personalLoan.PlRegistrationUrls
import com.evdevio.walnut.app.apimodels.personalLoan.TrancheDetailsRequest
import com.evdevio.walnut.app.apimodels.personalLoan.database.PlAppDetails
import com.evdevio.walnut.app.apimodels.personalLoan.database.PlTrancheDetailsItem

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query
import retrofit2.http.Tag

/**
 * Holds no state, so calls are independent and may run concurrently. A nullable suspend return
 * type lets Retrofit return null when the reply has no body, as with 204 or 205. A non-null return
 * type makes the same empty reply raise an error instead.
 */
interface AxioApiInterface {
    /**
     * Both strings are added to the request verbatim as headers named API_TIMEOUT and RETRY_COUNT;
     * editing them affects only this method, since each method carries its own copy.
     */
    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @POST("walnut/v1/add_accounts")
    suspend fun addAccounts(@Body userAccounts: ApiPfmMUserAccounts)

    /**
     * Returns Unit, so Retrofit discards the response body and the caller learns only success, or
     * failure through a thrown exception.
     */
    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @POST("walnut/v1/transaction_update")
    suspend fun updateTransaction(@Body transaction: ApiSplitgroupsMTransaction)

    /**
     * The result is nullable, so an empty 204 or 205 reply resolves to null rather than failing;
     * callers must handle null as well as the object.
     */
    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @POST("walnut/v1/transaction_add")
    suspend fun addTransaction(@Body transaction: ApiSplitgroupsMTransaction): ApiSplitgroupsMBSGenericObject?

    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @POST("walnut/v1/comment_update")
    suspend fun updateComment(@Body transaction: ApiSplitgroupsMTransaction)

    /**
     * Sends the comment inside an ApiSplitgroupsMTransaction, the same body type as the
     * transaction calls, and follows the same nullable-result rule as addTransaction.
     */
    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @POST("walnut/v1/comment_add")
    suspend fun addComment(@Body transaction: ApiSplitgroupsMTransaction): ApiSplitgroupsMBSGenericObject?

    @Headers("API_TIMEOUT:60000", "RETRY_COUNT:2")
    @POST("walnut/v1/sync_profile")
    suspend fun syncProfile(@Body request: SyncProfileRequest): SyncProfileResponse

    /**
     * Carries 60000 as its timeout header value, three times the 20000 most endpoints carry, as do
     * sync_profile, remitter_change_category and the two refund reports. Request and response
     * share one type, so the caller sends a query object and gets a populated one back.
     */
    @Headers("API_TIMEOUT:60000", "RETRY_COUNT:2")
    @POST("walnut/v1/remitter_search")
    suspend fun searchRemitter(@Body remitters: ApiPfmMRemitters): ApiPfmMRemitters

    /**
     * Completes once the server answers with a 2xx status; any body is ignored.
     */
    @Headers("API_TIMEOUT:60000", "RETRY_COUNT:2")
    @POST("walnut/v1/remitter_change_category")
    suspend fun changeRemitter(@Body remitterCategory: ApiPfmMRemitterCategory)

    /**
     * Non-null result: an empty reply body makes Retrofit throw rather than return null, unlike
     * updateGroup, whose result is nullable.
     */
    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @POST("walnut/v1/group_create")
    suspend fun createGroup(@Body group: ApiSplitgroupsMGroup): ApiSplitgroupsMBSGenericObject

    /**
     * Same body type as createGroup, but the nullable result means an empty reply yields null
     * here.
     */
    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @POST("walnut/v1/group_update")
    suspend fun updateGroup(@Body group: ApiSplitgroupsMGroup): ApiSplitgroupsMBSGenericObject?

    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @POST("walnut/v1/split_settle")
    suspend fun settleSplit(@Body settle: ApiSplitgroupsMSettle): ApiSplitgroupsMSettle

    /**
     * Unlike settleSplit, which returns the settle object from the server, this returns nothing,
     * so callers get no server-side values back for the batch.
     */
    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @POST("walnut/v1/split_settle_multi")
    suspend fun settleMultiSplit(@Body settle: ApiSplitgroupsMMultiSettle)

    /**
     * No result type, so a reminder failure shows up only as a thrown exception.
     */
    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @POST("walnut/v1/split_settle_reminder")
    suspend fun settleReminder(@Body reminder: ApiSplitgroupsMSplitSettleReminder)

    /**
     * Upload uses ApiPfmMFile in both directions, as does downloadFile, so file content travels
     * inside the converted body rather than as a multipart part.
     */
    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @POST("walnut/v1/file_upload")
    suspend fun uploadFile(@Body file: ApiPfmMFile): ApiPfmMFile

    /**
     * Mirrors uploadFile for group images; downloadGroupImage fetches one back by file name and
     * group uuid.
     */
    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @POST("walnut/v1/group_image_upload")
    suspend fun uploadGroupImage(@Body image: ApiSplitGroupImageFile): ApiSplitGroupImageFile

    /**
     * Request and response are both ApiPfmMMerchants, so the search criteria and results share one
     * shape.
     */
    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @POST("walnut/v1/hybrid_search_merchant")
    suspend fun hybridSearchMerchant(@Body merchants: ApiPfmMMerchants): ApiPfmMMerchants

    /**
     * Returns the merchant object from the reply, which may differ from the one sent.
     */
    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @POST("walnut/v1/checkin_merchant")
    suspend fun checkinMerchant(@Body merchant: ApiPfmMMerchant): ApiPfmMMerchant

    /**
     * An explicit Unit return behaves the same as omitting it: the body is dropped.
     */
    @Headers("API_TIMEOUT:60000", "RETRY_COUNT:2")
    @POST("walnut/v1/report_refund_link_changed")
    suspend fun refundChanged(@Body refundLinkChanged: ApiPfmMReportRefundLinkChanged): Unit

    /**
     * Uses the 60000 timeout value like refundChanged; the reply body is discarded.
     */
    @Headers("API_TIMEOUT:60000", "RETRY_COUNT:2")
    @POST("walnut/v1/report_missed_refund_link")
    suspend fun missedRefundLink(@Body link: ApiPfmMReportMissedRefundLink): Unit

    /**
     * Only the status matters; the response body is ignored.
     */
    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @POST("walnut/v1/report_sms")
    suspend fun reportMessage(@Body reportedSms: ApiPfmMReportedSms)

    /**
     * GET with no parameters; a 204 or 205 reply yields null, which is distinct from a failed
     * call, since that throws.
     */
    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @GET("walnut/v1/backup_check")
    suspend fun backupCheck(): BackupCheckResponse?

    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @POST("walnut/v1/backup_get_v2")
    suspend fun getBackupV2(@Body cursor: ApiPfmMDataCursor): ApiPfmMGetBackup?

    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @POST("walnut/v1/backup_set_v2")
    suspend fun setBackupV2(@Body setBackup: ApiPfmMSetBackup)

    /**
     * Deletion is requested with a POST carrying the user profile as its body, not with HTTP
     * DELETE.
     */
    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @POST("walnut/v1/backup_delete")
    suspend fun deleteBackup(@Body userProfile: ApiPfmMUserProfile): Unit

    /**
     * Takes no input and uses the 60000 timeout value; the non-null result means an empty reply
     * throws.
     */
    @Headers("API_TIMEOUT:60000", "RETRY_COUNT:2")
    @GET("walnut/v1/refund_pos_mapping")
    suspend fun posMapping(): ApiPfmMRefundPosMappings

    /**
     * Nullable result, so an empty reply gives null settings rather than an error.
     */
    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @GET("walnut/v1/get_sync_settings")
    suspend fun getSyncSettings(): ApiPfmMSyncSettings?

    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @GET("walnut/v1/get_user_profile_v2")
    suspend fun getUserProfileV2(@Query("pfm_profile_id") pfmProfileId: String): ApiPfmMUserProfile

    @GET("walnut/v1/generate_report_v2")
    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    suspend fun generateReportV2(
        @Query("device_uuid") deviceUuid: String?,
        @Query("response_type") responseType: String?,
        @Query("account_uuid") accountUuid: String?,
        @Query("attach_receipts") attachReceipts: Boolean?,
        @Query("obj_type") objType: String?,
        @Query("obj_uuids") objUuids: String?,
        @Query("pan") pan: String?,
        @Query("start_date") startDate: String?,
        @Query("end_date") endDate: String?,
        @Query("merge_uuids") mergeUuids: String?,
        @Query("tag") tag: String?,
        @Query("type") type: String?,
        @Query("mode") mode: String?)

    /**
     * The only PUT in this interface; the body is the ping-pong object and the reply body is
     * discarded.
     */
    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @PUT("walnut/v1/pong_v2")
    suspend fun pongV2(@Body pingPong: ApiPfmMPingPong)

    /**
     * Posts a rule-hit counter; no result is returned.
     */
    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @POST("walnut/v1/rules_hit")
    suspend fun hitRules(@Body counter: ApiPfmMRuleCounter)

    /**
     * appVersion and rulesVersion are required and written as decimal numbers, while testing is
     * omitted when null. For example, getLatestRules(412, 7, null) requests
     * get_latest_version?app_version=412&rules_version=7.
     */
    @GET("walnut/v1/get_latest_version")
    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    suspend fun getLatestRules(@Query("app_version") appVersion: Long, @Query("rules_version") rulesVersion: Long, @Query("testing") testing: Boolean?): ApiPfmMRules?

    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @GET("walnut/v1/file_download")
    suspend fun downloadFile(@Query("file_name") fileName: String, @Query("id_") idStr: String): ApiPfmMFile

    /**
     * lastSyncTime is a required Long; getGroups takes the same value for all groups at once. Both
     * results are nullable, so an empty reply yields null.
     */
    @GET("walnut/v1/group_get")
    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    suspend fun getGroup(@Query("group_uuid") groupUuid: String, @Query("last_sync_time") lastSyncTime: Long): ApiSplitgroupsMGroupInfo?

    @GET("walnut/v1/groups_get")
    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    suspend fun getGroups(@Query("last_sync_time") lastSyncTime: Long): ApiSplitgroupsMGroups?

    @GET("walnut/v1/group_image_download")
    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    suspend fun downloadGroupImage(@Query("file_name") fileName: String, @Query("group_uuid") groupUuid: String): ApiSplitGroupImageFile

    @POST("walnut/v1/get_pl_app_registration_url")
    suspend fun getPlRegistrationUrls(@Body request: PlRegistrationUrlRequest): AxioResponse<PlRegistrationUrls>

    @Headers("API_TIMEOUT:30000", "RETRY_COUNT:0")
    @GET("walnut/v1/otp_get")
    suspend fun getOtp(
        @Query("mobile_number") mobileNumber: String?,
        @Query("name") name: String?,
        @Query("app_version") appVersion: Long,
        @Query("voice") voice: Boolean,
        @Tag tag: RequestTag?): Unit?

    @Headers("API_TIMEOUT:30000", "RETRY_COUNT:0")
    @POST("walnut/v1/otp_validate_v3")
    suspend fun validateOtpV3(
        @Query("mobile_number") mobileNumber: String?,
        @Query("otp") otp: String?,
        @Query("name") name: String?,
        @Query("client_secret") clientSecret: String?,
        @Query("app_version") appVersion: String?,
        @Tag tag: RequestTag?): ApiCommonMMobileNumberV3

    /**
     * The only non-suspend method. It returns a Call, and nothing is sent until the caller runs
     * execute(), which blocks the current thread, or enqueue(). Besides the timeout and retry
     * values it adds a third header, TokenRefresh:NotRequired.
     */
    @Headers("API_TIMEOUT:30000", "RETRY_COUNT:0", "TokenRefresh:NotRequired")
    @POST("walnut/v1/auth_refresh_token")
    fun refreshToken(
        @Query("mobile_number") mobileNumber: String?, @Query("refresh_token") refreshToken: String?,
        @Query("client_secret") clientSecret: String?, @Query("app_version") appVersion: Long?, @Tag tag: RequestTag?): Call<ApiPfmMAuthTokenWrapper?>?

    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @POST("walnut/v1/update_repayment")
    suspend fun updateRepayment(
        @Body repayment: ApiPrimeMLocRepaymentDetails?, @Tag tag: RequestTag?): ApiPrimeMAcknowledgementNumber?

    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:0")
    @POST("walnut/v1/loc_get_set")
    suspend fun getSet(@Body message: ApiPrimeMLocMessage, @Tag tag: RequestTag?): ApiPrimeMLocMessage?

    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:0")
    @POST("walnut/v1/get_drawdowns")
    suspend fun getDrawdowns(
        @Query("drawdown_name") drawdownName: String?,
        @Query("mobile_number") mobileNumber: String?,
        @Query("drawdown_status") drawdownStatus: String?,
        @Query("app_version") appVersion: String?,
        @Query("drawdown_uuid") drawdownUuid: String?,
        @Query("refresh") refresh: Boolean?,
        @Query("loan_uuid") loanUuid: String?,
        @Query("drawdown_category") drawdownCategory: String?,
        @Tag tag: RequestTag?): ApiPrimeMDrawDowns?

    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:0")
    @POST("walnut/v1/get_prepayment")
    suspend fun getPrepayment(
        @Query("drawdown_uuid") drawdownUuid: String?, @Query("app_version") appVersion: String?, @Tag tag: RequestTag?): ApiPrimeMDrawDownPrepayment?

    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @POST("walnut/v1/get_loc_config")
    suspend fun getConfig(@Body config: ApiPrimeMLocConfig, @Tag tag: RequestTag?): ApiPrimeMLocConfig

    /**
     * All values go in the query string of a POST with no body, and null ones are omitted. It
     * returns the same ApiCommonMMobileNumberV3 type as validateOtpV3, so both login paths give
     * the caller the same result shape.
     */
    @Headers("API_TIMEOUT:30000", "RETRY_COUNT:0")
    @POST("walnut/v1/validate_truecaller_identity")
    suspend fun validateTrueCallerIdentity(
        @Query("app_version") versionCode: Long?,
        @Query("client_secret") clientSecret: String?,
        @Query("mobile_number") mobileNumber: String?,
        @Query("payload") payload: String?,
        @Query("signature") signature: String?,
        @Query("signature_algo") signatureAlgo: String?, @Tag tag: RequestTag?): ApiCommonMMobileNumberV3

    /**
     * queryParams travels as one query_params value; Retrofit URL-encodes it, so any structure
     * inside it is carried as plain text.
     */
    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @GET("walnut/v1/get_content_url")
    suspend fun getDynamicContentUrls(@Query("query_params") queryParams: String, @Query("app_version") appVersion: Long, @Query("platform") platform: String): ApiDynamicContentUrlsResponse

    /**
     * The currency string is sent as is; the non-null result means an empty reply throws.
     */
    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @GET("walnut/v1/get_forex_rate")
    suspend fun getForexRate(@Query("currency") currency: String): ApiPfmMForexRate

    /**
     * Parameterless GET; the card list is returned in ApiHomeScreenCardsResponse.
     */
    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @GET("walnut/v1/get_homescreen_cards")
    suspend fun getHomescreenCards(): ApiHomeScreenCardsResponse

    /**
     * The W369 calls spell the key "appVersion" in camel case, unlike "app_version" elsewhere.
     * Here it is a Long, while the W369 config, merchant-config and promotions calls take it as a
     * String.
     */
    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @GET("walnut/v1/w369_amazon_card_config")
    suspend fun w369AmazonCardConfig(@Query("appVersion") appVersion: Long): ApiW369MWalnut369AmazonCardConfigResponse

    /**
     * Posts the request object and returns the user id response; a non-2xx status throws.
     */
    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @POST("walnut/v1/w369_get_user_id")
    suspend fun w369GetUserId(@Body request: ApiW369MWalnut369GetUserIDRequest): ApiW369MWalnut369GetUserIDResponse

    /**
     * Posts a line registration request; the response type is specific to this call.
     */
    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @POST("walnut/v1/w369_line_registration")
    suspend fun w369LineRegistration(@Body request : ApiW369MW369LineRegistrationRequest): ApiW369MW369LineRegistrationResponse

    /**
     * Shares ApiW369MWalnut369SearchMerchantResponse with w369SearchMerchant, so both searches can
     * feed the same result handling.
     */
    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @POST("walnut/v1/search_w369_merchant_by_tags")
    suspend fun w369SearchMerchantByTags(@Body request : ApiW369MWalnut369SearchMerchantByTagsRequest): ApiW369MWalnut369SearchMerchantResponse

    /**
     * Free search counterpart of the tag search above.
     */
    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @POST("walnut/v1/search_w369_merchant")
    suspend fun w369SearchMerchant(@Body request : ApiW369MWalnut369SearchMerchantRequest): ApiW369MWalnut369SearchMerchantResponse

    /**
     * appVersion is a String here, so the caller decides its formatting.
     */
    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @GET("walnut/v1/get_w369_config")
    suspend fun getW369Config(@Query("appVersion") appVersion: String): ApiW369MWalnut369ConfigResponse

    /**
     * lastSyncTime is also spelled in camel case on this and getW369Promotions, unlike
     * last_sync_time in the group calls.
     */
    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @GET("walnut/v1/get_w369_merchant_config")
    suspend fun getW369MerchantConfig(@Query("appVersion") appVersion: String, @Query("lastSyncTime") lastSyncTime: Long): ApiW369MWalnut369MerchantConfigResponse

    /**
     * Same query keys as getW369MerchantConfig.
     */
    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @GET("walnut/v1/get_w369_promotions")
    suspend fun getW369Promotions(@Query("appVersion") appVersion: String, @Query("lastSyncTime") lastSyncTime: Long): ApiW369MWalnut369GetPromotionsResponse

    /**
     * Posts the backup request and returns its typed response; the usual timeout and retry headers
     * apply.
     */
    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    @POST("walnut/v1/pay_later_day_zero_sms_backup")
    suspend fun payLaterDayZeroSmsBackup(@Body request : ApiW369MPayLaterDayZeroSMSBackupRequest) : ApiW369MPayLaterDayZeroSMSBackupResponse

    /**
     * A nested enum, referenced as AxioApiInterface.LoanType. Its constants are lowercase, so name
     * and toString give exactly "loan" and "topup".
     */
    enum class LoanType {
        loan,
        topup
    }

    /**
     * From here on, results come wrapped in AxioResponse, and only getUpswingFdConfig adds the
     * timeout and retry headers.
     */
    @GET("walnut/v1/get_balances_and_dues")
    suspend fun getPayLaterBalancesAndBill() : AxioResponse<PayLaterBalancesAndBillResponse>

    /**
     * offset is a String rather than a number, so the caller formats the paging position itself;
     * both keys are required.
     */
    @GET("walnut/v1/get_pay_later_tranche_list")
    suspend fun getPayLaterTrancheSummaryList(@Query("offset") offset: String, @Query("app_id") appId: String) : AxioResponse<PayLaterTrancheSummaryListResponse>

    /**
     * Uses the camel-case key trancheId, while the personal-loan calls use tranche_id.
     */
    @GET("walnut/v1/get_pay_later_tranche_details")
    suspend fun getPayLaterTrancheDetails(@Query("trancheId") trancheId: String) : AxioResponse<PayLaterTrancheDetailsResponse>

    /**
     * Parameterless GET returning the FD landing page config wrapped in AxioResponse.
     */
    @GET("walnut/v1/get_fd_landing_page_config")
    suspend fun getFdLandingPage() : AxioResponse<FdLandingPageConfig>

    /**
     * The only call in this wrapped group that sends API_TIMEOUT and RETRY_COUNT; its annotation
     * order has no effect.
     */
    @GET("walnut/v1/get_fd_config")
    @Headers("API_TIMEOUT:20000", "RETRY_COUNT:2")
    suspend fun getUpswingFdConfig() : AxioResponse<UpswingFdDetails>

    /**
     * A GET with no parameters; the customer record comes back inside AxioResponse.
     */
    @GET("walnut/v1/initiate_fd_customer")
    suspend fun initiateFdCustomer() : AxioResponse<FdCustomer>

    /**
     * Parameterless; returns the personal-loan config wrapped in AxioResponse.
     */
    @GET("walnut/v1/get_pl_config")
    suspend fun getPlConfig() : AxioResponse<PlConfigResponse>

    /**
     * Returns the app details model from the personalLoan.database package inside AxioResponse.
     */
    @GET("walnut/v1/get_pl_app_details")
    suspend fun getPlAppDetails() : AxioResponse<PlAppDetails>

    /**
     * All three query values are non-null and always sent, encoded by Retrofit.
     */
    @GET("walnut/v1/get_pl_doc_download_link")
    suspend fun getPlDocDownloadLink(@Query("app_id") appId: String, @Query("document_id") documentId: String, @Query("tranche_id") trancheId: String) : AxioResponse<PlDocumentDownloadLink>

    /**
     * Unlike the GET detail calls, this posts a TrancheDetailsRequest body and gets back one
     * PlTrancheDetailsItem.
     */
    @POST("walnut/v1/get_pl_tranche_details")
    suspend fun getPlTrancheDetails(@Body request: TrancheDetailsRequest): AxioResponse<PlTrancheDetailsItem>

    /**
     * Posts the PassBookBody and returns the passbook wrapped in AxioResponse; no timeout or retry
     * headers are added.
     */
    @POST("walnut/v1/get_pl_passbook")
    suspend fun getPassbook(@Body request: PassBookBody): AxioResponse<PlPassBook>
}
