/*
 * Builds the JSON request for a card payment and parses payment JSON back into the same object
 * graph. The nested Builder creates the merchant, cart, payment, transaction and consumer sections
 * and fills them with fixed defaults and a gateway token from shared preferences. Callers then
 * overwrite values through chained setters, and build serializes everything with Gson. Several
 * setters write into objects made during construction, and some overwrite the same transaction
 * fields, so their call order shapes the final JSON.
 */
package com.evdevio.walnut.app.payments.components;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PaymentModel {

    @Expose
    @SerializedName("cart")
    private Cart cart;

    @Expose
    @SerializedName("consumer")
    private Consumer consumer;

    @Expose
    @SerializedName("merchant")
    private Merchant merchant;

    @Expose
    @SerializedName("payment")
    private Payment payment;

    @Expose
    @SerializedName("transaction")
    private Transaction transaction;

    public Payment getPayment() {
        return payment;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    /**
     * Parsing uses a default Gson, which returns null for null or empty input and throws
     * JsonSyntaxException on malformed JSON. Sections absent from the JSON stay null.
     */
    public static PaymentModel newInstance(String jsonString) {
        Gson gson = new Gson();
        PaymentModel paymentModel = gson.fromJson(jsonString, PaymentModel.class);
        return paymentModel;
    }

    /**
     * Owns one PaymentModel and mutates it through the chained setters. build does not reset it,
     * so calling build again after more setters returns JSON that reflects every change so far.
     */
    public static class Builder {

        private PaymentModel mPaymentModel = new PaymentModel();

        /**
         * Every section is created before the init chain runs, because each init step dereferences
         * them. The preference lookup returns null when no token is stored, and initPayment then
         * uses a fixed fallback.
         */
        public Builder(Context context) {

            mPaymentModel.merchant = new Merchant();

            mPaymentModel.cart = new Cart();
            mPaymentModel.cart.setItem(new ArrayList<Item>());

            mPaymentModel.payment = new Payment();

            mPaymentModel.transaction = new Transaction();

            mPaymentModel.consumer = new Consumer();

            String paymentGatewayToken = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("paymentGatewayToken", null);
            initMerchant()
                    .initCard()
                    .initPayment(paymentGatewayToken)
                    .initTransaction()
                    .initConsumer();
        }

        private Builder initMerchant() {

            mPaymentModel.merchant.setIdentifier("MERCHANT_ID_PLACEHOLDER");
            /*payment gateway master id*/
            mPaymentModel.merchant.setCardRegPGMID("PGMID_PLACEHOLDER");
            mPaymentModel.merchant.setTxnPGMID("PGMID_PLACEHOLDER");
            mPaymentModel.merchant.setAspMasterId("7");
            return this;
        }

        private Builder initCard() {

            // Keeps the list non-null before adding. The constructor has already set an empty
            // list, so the list holds exactly one item after this step.
            if(mPaymentModel.cart.getItem() == null) {
                mPaymentModel.cart.setItem(new ArrayList<Item>());
            }

            Item cardItem = new Item();
            cardItem.setIdentifier("test");
            cardItem.setReference("test");
            cardItem.setDescription("ExampleP2P");
            cardItem.setProviderIdentifier("payments.example");
            cardItem.setSurchargeOrDiscountAmount("0");

            // This item sits at index 0, which setAmount writes to; its amount stays empty until
            // setAmount is called.
            mPaymentModel.cart.getItem().add(cardItem);

            return this;
        }

        private Builder initPayment(String paymentGatewayToken) {

            if(mPaymentModel.payment.getMethod() == null) {
                Method method = new Method();
                // A stored gateway token wins. Without one, the method token falls back to a fixed
                // value, which setCardNumber or setTarCall may replace later.
                if(paymentGatewayToken != null) {
                    method.setToken(paymentGatewayToken);
                } else {
                    method.setToken("1530");
                }
                method.setType("C");

                mPaymentModel.payment.setMethod(method);
            }

            if(mPaymentModel.payment.getInstrument() == null) {
                // Creates empty expiry, holder-with-address, issuance and authentication objects
                // so that setCardExpiry and setCardHoldersName can dereference them without null
                // checks.
                Instrument instrument = new Instrument();

                instrument.setExpiry(new Expiry());
                Holder instHolder = new Holder();
                instHolder.setAddress(new Address());
                instrument.setHolder(instHolder);
                instrument.setIssuance(new Issuance());

                instrument.setAuthentication(new Authentication());

                mPaymentModel.payment.setInstrument(instrument);
            }

            if(mPaymentModel.payment.getInstruction() == null) {
                Instruction instruction = new Instruction();
                instruction.setAction("N");

                mPaymentModel.payment.setInstruction(instruction);
            }

            return this;
        }

        private Builder initTransaction() {

            // These values are the baseline that setCardNumber, setTarCall and
            // setCardPaymentExtendedLimit partly overwrite. Fields those setters don't touch
            // survive; for example, subType stays "001" after setCardNumber.
            mPaymentModel.transaction.setDeviceIdentifier("Web");
            mPaymentModel.transaction.setChannelType("Web");
            mPaymentModel.transaction.setChannelName("RIB");
            mPaymentModel.transaction.setSmsSending("N");
            mPaymentModel.transaction.setForced3DSCall("Y");
            mPaymentModel.transaction.setType("004");
            mPaymentModel.transaction.setDescription("Test");
            mPaymentModel.transaction.setCurrency("INR");
            mPaymentModel.transaction.setIsRegistration("N");
            mPaymentModel.transaction.setSubType("001");
            mPaymentModel.transaction.setRequestType("TCD");
            mPaymentModel.transaction.setAction("Create");

            // Builds a second Payment nested in the transaction. Its sender must exist because
            // setCardToken, setUserName and setCustomerAliasId write to it.
            if(mPaymentModel.transaction.getPayment() == null) {

                Payment txnPayment = new Payment();
                txnPayment.setMethod(new Method());
                txnPayment.setSender(new Sender());
                Receiver receiver = new Receiver();
                receiver.setPaynimoReceiverAliasToken("");
                receiver.setPaynimoSenderSourceOfFunds("Test");
                txnPayment.setReceiver(receiver);
                mPaymentModel.transaction.setPayment(txnPayment);
            }

            return this;
        }

        private Builder initConsumer() {

            // The Consumer field starts with an empty list, so this adds the single alias at index
            // 0 that setCustomerAliasId later updates.
            if(mPaymentModel.consumer.getConsumerAliases() == null) {
                mPaymentModel.consumer.setConsumerAliases(new ArrayList<ConsumerAlias>());
            }
            ConsumerAlias consumerAlias = new ConsumerAlias();
            mPaymentModel.consumer.getConsumerAliases().add(consumerAlias);

            return this;
        }

        public Builder setResponseEndPointURL(String responseEndPointURL) {
            mPaymentModel.merchant.setResponseEndpointURL(responseEndPointURL);
            return this;
        }

        /**
         * Writes the amount twice: as text on the first cart item and as a double on the
         * transaction. String.valueOf uses Java's double formatting, so 99 becomes "99.0" and
         * 12345678 becomes "1.2345678E7".
         */
        public Builder setAmount(double amount) {
            mPaymentModel.cart.getItem().get(0).setAmount(String.valueOf(amount));
            mPaymentModel.transaction.setAmount(amount);
            return this;
        }

        /**
         * Copies the card token to both the instrument and the transaction sender so the two
         * payment blocks carry the same value.
         */
        public Builder setCardToken(String cardToken) {

            mPaymentModel.payment.getInstrument().setToken(cardToken);
            mPaymentModel.transaction.getPayment().getSender().setPaynimoSenderInstrumentToken(cardToken);

            return this;
        }

        public Builder setCVV(String cvv) {

            mPaymentModel.payment.getInstrument().setVerificationCode(cvv);
            return this;
        }

        public Builder setUserName(String userName) {

            mPaymentModel.consumer.setName(userName);
            mPaymentModel.transaction.getPayment().getSender().setPaynimoSenderName(userName);

            return this;
        }

        public Builder setUserPhoneNo(String userPhoneNo) {

            mPaymentModel.consumer.setMobileNumber(userPhoneNo);

            return this;
        }

        public Builder setUserEmail(String email) {

            mPaymentModel.consumer.setEmailID(email);

            return this;
        }

        public Builder setCustomerRegId(String customerRegId) {
            mPaymentModel.consumer.setPaynimoCustRegId(customerRegId);
            return this;
        }

        /**
         * One id fills three places: the consumer identifier, the first alias entry and the sender
         * alias token.
         */
        public Builder setCustomerAliasId(String customerAliasId) {
            mPaymentModel.consumer.setIdentifier(customerAliasId);
            mPaymentModel.consumer.getConsumerAliases().get(0).setCustAliasId(customerAliasId);
            mPaymentModel.transaction.getPayment().getSender().setPaynimoSenderAliasToken(customerAliasId);
            return this;
        }

        public Builder setTxnId(String txnId) {
            mPaymentModel.transaction.setIdentifier(txnId);
            return this;
        }

        public Builder setTxnRef(String txnRef) {
            mPaymentModel.transaction.setReference(txnRef);
            return this;
        }

        /**
         * Only true changes anything; false keeps the current type and subType. A later
         * setCardNumber resets the type to "003" but keeps subType "009".
         */
        public Builder setCardPaymentExtendedLimit(boolean extend) {

            if(extend) {
                mPaymentModel.transaction.setType("004");
                mPaymentModel.transaction.setSubType("009");
            }
            return this;
        }

        public Builder setTxnDate(long dateMillis) {
            // SimpleDateFormat uses the device's default time zone, so the same millis can give a
            // different day in another zone. The time of day is dropped.
            String dateTime = new SimpleDateFormat("dd-MM-yyyy").format(new Date(dateMillis));

            mPaymentModel.transaction.setDateTime(dateTime);
            return this;
        }

        public Builder setCardTxnPGMID(String cardId, String txnId) {
                /*payment gateway master id*/
            mPaymentModel.merchant.setCardRegPGMID(cardId);
            mPaymentModel.merchant.setTxnPGMID(txnId);
            return this;
        }

        public Builder setMerchantId(String merchantId) {
            mPaymentModel.merchant.setIdentifier(merchantId);
            return this;
        }

        /**
         * Storing a card number also overwrites the instrument type, the method token and several
         * transaction fields. A later setTarCall replaces the request type and clears the method
         * token again.
         */
        public Builder setCardNumber(String cardNumber) {

            mPaymentModel.payment.getInstrument().setIdentifier(cardNumber);

            mPaymentModel.payment.getInstrument().setType("CARDS");
            mPaymentModel.payment.getMethod().setToken("1170");
            mPaymentModel.transaction.setForced3DSCall("");
            mPaymentModel.transaction.setIsRegistration("Y");
            mPaymentModel.transaction.setRequestType("TWD");
            mPaymentModel.transaction.setSmsSending("N");
            mPaymentModel.transaction.setType("003");

            return this;
        }

        public Builder setCardExpiry(String month, String year) {

            mPaymentModel.payment.getInstrument().getExpiry().setMonth(month);
            mPaymentModel.payment.getInstrument().getExpiry().setYear(year);

            return this;
        }

        public Builder setCardHoldersName(String holdersName) {

            mPaymentModel.payment.getInstrument().setAlias(holdersName);

            mPaymentModel.payment.getInstrument().getHolder().setName(holdersName);

            return this;
        }

        /**
         * The request text becomes the transaction description. The instruction action, method
         * token and method type are emptied, undoing what initPayment or an earlier setCardNumber
         * set.
         */
        public Builder setTarCall(String request) {

            mPaymentModel.transaction.setIsRegistration("Y");

            mPaymentModel.transaction.setRequestType("TAR");

            mPaymentModel.transaction.setDescription(request);

            mPaymentModel.payment.getInstruction().setAction("");

            mPaymentModel.payment.getMethod().setToken("");
            mPaymentModel.payment.getMethod().setType("");
            return this;
        }


        public String build() {

            Gson gson = new Gson();
            return gson.toJson(mPaymentModel);
        }
    }
}
