/*
 * Carries the display texts for the UPI screens and payment or request states as one JSON object
 * exchanged with the walnut backend through the Google HTTP client's JSON binding. Each private
 * String field is bound by its @Key annotation to a snake_case JSON key, and the class declares no
 * getters or setters, so code reads and writes these values through the map-style get and set
 * inherited from GenericJson, using the JSON key name.
 */
package com.appspot.walnut_backend_2014.walnut.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for WalnutMUPIMessageConfig.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut. For a detailed explanation see:
 * <a href="http://code.google.com/p/google-http-java-client/wiki/JSON">http://code.google.com/p/google-http-java-client/wiki/JSON</a>
 * </p>
 *
 */
public final class WalnutMUPIMessageConfig extends GenericJson {

  @Key("upi_app_update_req_message")
  private String upiAppUpdateReqMessage;

  @Key("upi_collect_pay_failure_message")
  private String upiCollectPayFailureMessage;

  @Key("upi_collect_pay_pending_message")
  private String upiCollectPayPendingMessage;

  @Key("upi_collect_pay_success_message")
  private String upiCollectPaySuccessMessage;

  @Key("upi_coming_soon_message")
  private String upiComingSoonMessage;

  @Key("upi_coming_soon_title")
  private String upiComingSoonTitle;

  @Key("upi_creating_profile_message")
  private String upiCreatingProfileMessage;

  @Key("upi_credit_card_payment_suspended_message")
  private String upiCreditCardPaymentSuspendedMessage;

  @Key("upi_fetching_banks_message")
  private String upiFetchingBanksMessage;

  /**
   * Declared as a single String, so the parser binds this key as a string value and not as a list.
   */
  @Key("upi_intro_text_list")
  private String upiIntroTextList;

  @Key("upi_intro_title")
  private String upiIntroTitle;

  @Key("upi_linking_your_banks_message")
  private String upiLinkingYourBanksMessage;

  @Key("upi_phone_verification_message")
  private String upiPhoneVerificationMessage;

  @Key("upi_receiver_payment_success_message")
  private String upiReceiverPaymentSuccessMessage;

  @Key("upi_receiver_request_failed_message")
  private String upiReceiverRequestFailedMessage;

  @Key("upi_receiver_request_payment_failed_message")
  private String upiReceiverRequestPaymentFailedMessage;

  @Key("upi_receiver_request_payment_pending_message")
  private String upiReceiverRequestPaymentPendingMessage;

  @Key("upi_receiver_request_pending_message")
  private String upiReceiverRequestPendingMessage;

  @Key("upi_receiver_request_rejected_message")
  private String upiReceiverRequestRejectedMessage;

  @Key("upi_receiver_request_success_message")
  private String upiReceiverRequestSuccessMessage;

  @Key("upi_sender_payment_failed_message")
  private String upiSenderPaymentFailedMessage;

  @Key("upi_sender_payment_initial_message")
  private String upiSenderPaymentInitialMessage;

  @Key("upi_sender_payment_pending_message")
  private String upiSenderPaymentPendingMessage;

  @Key("upi_sender_payment_pending_sub_message")
  private String upiSenderPaymentPendingSubMessage;

  @Key("upi_sender_payment_success_message")
  private String upiSenderPaymentSuccessMessage;

  @Key("upi_sender_request_failed_message")
  private String upiSenderRequestFailedMessage;

  @Key("upi_sender_request_initial_message")
  private String upiSenderRequestInitialMessage;

  @Key("upi_sender_request_pending_message")
  private String upiSenderRequestPendingMessage;

  @Key("upi_sender_request_pending_sub_message")
  private String upiSenderRequestPendingSubMessage;

  @Key("upi_sender_request_rejected_message")
  private String upiSenderRequestRejectedMessage;

  @Key("upi_sender_request_success_message")
  private String upiSenderRequestSuccessMessage;

  @Key("upi_sms_verification_message")
  private String upiSmsVerificationMessage;

  @Key("upi_update_app_title")
  private String upiUpdateAppTitle;

  @Key("upi_waiting_for_bank_response_message")
  private String upiWaitingForBankResponseMessage;

  @Override
  public WalnutMUPIMessageConfig set(String fieldName, Object value) {
    // The cast holds because the inherited set returns this same object.
    return (WalnutMUPIMessageConfig) super.set(fieldName, value);
  }

  /**
   * Returns the inherited clone under this class's type, so callers need no cast.
   */
  @Override
  public WalnutMUPIMessageConfig clone() {
    return (WalnutMUPIMessageConfig) super.clone();
  }

}
