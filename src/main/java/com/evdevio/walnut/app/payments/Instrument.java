/*
 * Holds one payment instrument, a card or a bank account, as public fields plus a bit set of
 * flags, and converts it to and from the backend model WalnutMPaymentInstrument.
 * newInstanceFromWalnutPaymentInstrument copies a server record. When the record has no last
 * digits, it fills them by matching the alias against a regex. It then merges the server flags
 * into the bits already set from the server booleans, and toWalnutMPaymentInstrument goes the
 * other way. Type checks such as isBankAccount and isCardDebit read the cardType and cardSubType
 * strings, and getCardColor picks a colour resource from a count.
 */
package com.evdevio.walnut.app.payments;

import android.text.TextUtils;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMPaymentInstrument;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.db.DBHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Instrument {
	private static final String TAG = "Instrument";

	public long 	_id;							//primary key
	public String 	UUID;
	/**
	 * Bit set shared by the flag accessors: 1 receive default, 2 send default, 4 receive enabled,
	 * 8 send enabled, 0x10 deleted, 32 read by is3rdPartyBank, 0x40 read by isPersonalBank;
	 * setFlags replaces every bit at once.
	 */
	public int flags = 0;
	public String 	cardBank;
	public String 	cardIssuer;						//VISA, MASTERCARD
	public String 	cardType;
	public String 	cardSubType;
	public String 	cardToken;
	public String 	cardAlias;
	public String 	cardHolderName;
	public String 	cardLastDigits;
	public String 	accountNumber;
	public String 	ifscCode;
	public boolean isFastFundsEnabled = false;
	public long 	expiryMonth;
	public long 	expiryYear;
	public int		modifyCount = 0;
	public String	walnutAccountUUID;		//owner of the payment instrument
	public String	serverResponse;					//may have info from paynimo
	public String label;
	public String mobileNumber;

	public String queryPostData;
	public String errorDescription;

	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	public String getUUID() {
		return UUID;
	}

	public void setUUID(String UUID) {
		this.UUID = UUID;
	}

	public String getCardAlias() {
		return cardAlias;
	}

	public void setCardAlias(String cardAlias) {
		this.cardAlias = cardAlias;
	}

	public String getCardHolderName() {
		return cardHolderName;
	}

	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}

	public String getCardToken() {
		return cardToken;
	}

	public void setCardToken(String cardToken) {
		this.cardToken = cardToken;
	}

	public String getCardLastDigits() {
		return cardLastDigits;
	}

	public void setCardLastDigits(String cardLastDigits) {
		this.cardLastDigits = cardLastDigits;
	}

	public String getCardBank() {
		return cardBank;
	}

	public void setCardBank(String cardBank) {
		this.cardBank = cardBank;
	}

	public String getCardIssuer() {
		return cardIssuer;
	}

	public void setCardIssuer(String cardIssuer) {
		this.cardIssuer = cardIssuer;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public String getCardSubType() {
		return cardSubType;
	}

	public void setCardSubType(String cardSubType) {
		this.cardSubType = cardSubType;
	}

	/**
	 * Sets or clears only bit 1 and leaves the other flags as they were; the other flag setters
	 * follow the same pattern with their own bit.
	 */
	public void setReceiveDefault(boolean def) {
		if (def == true) {
			flags = flags | 1;
		} else {
			flags = flags & ~(1);
		}
	}

	public boolean isReceiveDefault() {
		return ((flags & 1) == 1);
	}

	public void setSendDefault(boolean def) {
		if (def == true) {
			flags = flags | 2;
		} else {
			flags = flags & ~(2);
		}
	}

	public boolean isSendDefault() {
		return ((flags & 2) == 2);
	}

	public void setReceiveEnabled(boolean enabled) {
		if (enabled == true) {
			flags = flags | 4 ;
		} else {
			flags = flags & ~(4);
		}
	}

	public boolean isReceiveEnabled() {
		return ((flags & 4) == 4);
	}

	public void setSendEnabled(boolean enabled) {
		if (enabled == true) {
			flags |= 8 ;
		} else {
			flags = flags & ~(8);
		}
	}

	public boolean isSendEnabled() {
		return ((flags & 8) == 8);
	}


	/**
	 * Bit 32 and bit 0x40 have no setter of their own here; they are set through setFlags,
	 * including the server flags merged in newInstanceFromWalnutPaymentInstrument.
	 */
	public boolean is3rdPartyBank() {
		return ((flags & 32) == 32);
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public int getModifyCount() {
		return modifyCount;
	}

	public void setModifyCount(int modifyCount) {
		this.modifyCount = modifyCount;
	}

	public String getWalnutAccountUUID() {
		return walnutAccountUUID;
	}

	public void setWalnutAccountUUID(String walnutAccountUUID) {
		this.walnutAccountUUID = walnutAccountUUID;
	}

	public boolean isFastFundsEnabled() {
		return isFastFundsEnabled;
	}

	public void setFastFundsEnabled(boolean isFastFundsEnabled) {
		this.isFastFundsEnabled = isFastFundsEnabled;
	}

	public String getServerResponse() {
		return serverResponse;
	}

	public void setServerResponse(String serverResponse) {
		this.serverResponse = serverResponse;
	}

	public boolean isDeleted() {
		return ((flags & 0x10) == 0x10);
	}

	public void setDeleted(boolean deleted) {
		if (deleted) {
			flags |= 0x10;
		} else {
			flags &= ~0x10;
		}
	}

	public boolean isCardDebit() {
		// True when the lowercased subtype is "debit", or when the subtype is exactly "NA", where
		// case does matter; a null subtype is never debit.
		return (cardSubType != null && (TextUtils.equals(cardSubType.toLowerCase(),"debit") || TextUtils.equals(cardSubType,"NA")));
	}

	public boolean isCardCredit() {
		// Anything that is neither debit nor a bank account counts as credit, so a card whose
		// cardSubType is null or unknown returns true.
		return (!isCardDebit() && !isBankAccount());
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	public String getIfscCode() {
		return ifscCode;
	}

	public void setIfscCode(String ifscCode) {
		this.ifscCode = ifscCode;
	}

	public long getExpiryMonth() {
		return expiryMonth;
	}

	public void setExpiryMonth(long expiryMonth) {
		this.expiryMonth = expiryMonth;
	}

	public long getExpiryYear() {
		return expiryYear;
	}

	public void setExpiryYear(long expiryYear) {
		this.expiryYear = expiryYear;
	}

	public boolean isBankAccount() {
		// Compares the type exactly, so "Bank_Account" or a null type is not a bank account.
		return (TextUtils.equals(getCardType(), "bank_account"));
	}

	public String getQueryPostData() {
		return queryPostData;
	}

	public void setQueryPostData(String queryPostData) {
		this.queryPostData = queryPostData;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getMobileNumber() {
		return mobileNumber;
	}

	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}

	public boolean isPersonalBank() {
		return (flags & 0x40) == 0x40;
	}

	/**
	 * Builds the server model from the fields; the final active value is the inverse of the
	 * deleted bit, because the later setIsActive call decides it.
	 */
	public WalnutMPaymentInstrument toWalnutMPaymentInstrument() {
		WalnutMPaymentInstrument wmpi = new WalnutMPaymentInstrument();

		wmpi.setInstrumentUuid(getUUID());
		wmpi.setCardName(getCardHolderName());
		wmpi.setCardTokenNumber(getCardToken());

		// Default choices go into their own fields only when bit 4 or bit 8 is set; otherwise
		// those fields stay unset even with bit 1 or 2 on, though the bits still travel inside the
		// raw flags below.
		if (isSendReceiveEnabled()) {
			wmpi.setReceiveDefault(isReceiveDefault());
			wmpi.setSendDefault(isSendDefault());
		}

		wmpi.setIsActive(true);

		wmpi.setPaynimoAliasId(getCardAlias());
		wmpi.setType(getCardType());
		wmpi.setAcUuid(getWalnutAccountUUID());
		wmpi.setBank(getCardBank());
		wmpi.setFlags((long)getFlags());
		wmpi.setLast4Digits(getCardLastDigits());
		wmpi.setNetwork(getCardIssuer());
		wmpi.setSubtype(getCardSubType());
		wmpi.setFastFundEnabled(isFastFundsEnabled());
		wmpi.setPaynimoResponse(getServerResponse());

		wmpi.setBankAccountNumber(getAccountNumber());
		wmpi.setBankIfsc(getIfscCode());

		wmpi.setExpiryMonth(getExpiryMonth());
		wmpi.setExpiryYear(getExpiryYear());

		wmpi.setPaynimoError(getErrorDescription());
		wmpi.setPaynimoRequest(getQueryPostData());
		wmpi.setIsActive(!isDeleted());

		wmpi.setLabel(getLabel());
		wmpi.setOwnerMobileNumber(getMobileNumber());

		return wmpi;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		return sb.toString();
	}

	public void setCardLastDigitsAndBankFromAlias(String cardAlias) {
		// setupRules runs before the regex getter so that a rule-provided pattern is used when
		// there is one; a null or empty one falls back to the built-in pattern.
		WalnutApp.getInstance().setupRules();
		String aliasRegex = WalnutApp.getInstance().getCardAliasRegex();
		if ((aliasRegex == null) || (aliasRegex.length() == 0))
			aliasRegex = "(?i)(?:[a-z0-9]+)_([a-z0-9]+)_([a-z0-9]+)_(?:\\*){4}(\\d{4})_(?:[a-z0-9]+)_([a-z0-9\\ ]+)";

		if ((aliasRegex != null) && (cardAlias != null)) {
			Pattern mPattern = Pattern.compile(aliasRegex);
			Matcher matcher = mPattern.matcher(cardAlias);
			// find searches anywhere in the alias. With the built-in pattern, group 3 is the four
			// digits after four asterisks and group 4 is the final underscore segment, so
			// "x_a_b_****1234_y_Some Bank" gives last digits "1234" and bank "Some Bank". No match
			// leaves both fields unchanged.
			if (matcher.find()) {
					setCardLastDigits(matcher.group(3));
					setCardBank(matcher.group(4));
			}
		}
	}

	public void setBankLastDigitsFromAlias(String bankAlias) {
		WalnutApp.getInstance().setupRules();
		String aliasRegex = WalnutApp.getInstance().getBankAliasRegex();
		if ((aliasRegex == null) || (aliasRegex.length() == 0))
			aliasRegex = "(?i)(?:[a-z0-9]+)_([a-z0-9]+)_([a-z0-9]+)_(?:\\*){4}(\\d{4})_(?:[a-z0-9]+)_([a-z]+)";

		if ((aliasRegex != null) && (bankAlias != null)) {
			Pattern mPattern = Pattern.compile(aliasRegex);
			Matcher matcher = mPattern.matcher(bankAlias);
			// The built-in pattern has the same layout as the card one, but its last segment
			// allows only letters and no spaces. Only the four digits of group 3 are kept, and the
			// bank field is not touched.
			if (matcher.find()) {
					setCardLastDigits(matcher.group(3));
			}
		}
	}

	public static Instrument newInstanceFromWalnutPaymentInstrument(DBHelper dbHelper, WalnutMPaymentInstrument wmpi) {
		Instrument instrument = new Instrument();
		instrument.setUUID(wmpi.getInstrumentUuid());
		instrument.setCardAlias(wmpi.getPaynimoAliasId());
		instrument.setCardHolderName(wmpi.getCardName());
		instrument.setCardToken(wmpi.getCardTokenNumber());
		instrument.setCardType(wmpi.getType());
		instrument.setCardSubType(wmpi.getSubtype());
		instrument.setCardIssuer(wmpi.getNetwork());
		instrument.setCardLastDigits(wmpi.getLast4Digits());
		instrument.setCardBank(wmpi.getBank());
		instrument.setAccountNumber(wmpi.getBankAccountNumber());
		instrument.setIfscCode(wmpi.getBankIfsc());
		// Last digits come from the alias only when the server sent none, using the bank pattern
		// for type "bank_account" and the card pattern otherwise. A card-pattern match also
		// overwrites the bank taken from the server.
		if (instrument.getCardLastDigits() == null) {
			if (TextUtils.equals(instrument.getCardType(), "bank_account")) {
				instrument.setBankLastDigitsFromAlias(instrument.getCardAlias());
			} else {
				instrument.setCardLastDigitsAndBankFromAlias(instrument.getCardAlias());
			}
		}
		// Each boolean is applied only when present, so a missing one leaves its bit clear, the
		// starting state.
		if (wmpi.getReceiveDefault() != null) {
			instrument.setReceiveDefault(wmpi.getReceiveDefault());
		}
		if (wmpi.getSendDefault() != null) {
			instrument.setSendDefault(wmpi.getSendDefault());
		}

		if (wmpi.getEnabledForMoneyreceive() != null) {
			instrument.setReceiveEnabled(wmpi.getEnabledForMoneyreceive());
		}
		if (wmpi.getEnabledForMoneysend() != null) {
			instrument.setSendEnabled(wmpi.getEnabledForMoneysend());
		}

		if (!TextUtils.isEmpty(wmpi.getAcUuid())) {
			instrument.setWalnutAccountUUID(wmpi.getAcUuid());
		}
		if (wmpi.getFlags() != null) {
			// Server flags are ORed in, so they can add bits but never clear those set from the
			// booleans above: receiveDefault false with server flags 1 still ends with bit 1 set.
			instrument.setFlags(instrument.getFlags() | wmpi.getFlags().intValue());
		}
		instrument.setAccountNumber(wmpi.getBankAccountNumber());
		instrument.setIfscCode(wmpi.getBankIfsc());
		instrument.setFastFundsEnabled(wmpi.getFastFundEnabled());
		instrument.setServerResponse(wmpi.getPaynimoResponse());
		// Runs after the merge, so bit 0x10 always follows the active value, whatever the server
		// flags held.
		instrument.setDeleted(!wmpi.getIsActive());
		if (wmpi.getExpiryMonth() != null) {
			instrument.setExpiryMonth(wmpi.getExpiryMonth());
		}
		if (wmpi.getExpiryYear() != null) {
			instrument.setExpiryYear(wmpi.getExpiryYear());
		}

		instrument.setQueryPostData(wmpi.getPaynimoRequest());
		instrument.setErrorDescription(wmpi.getPaynimoError());
		instrument.setLabel(wmpi.getLabel());
		instrument.setMobileNumber(wmpi.getOwnerMobileNumber());

		return instrument;
	}

	private boolean isSendReceiveEnabled() {
		return isSendEnabled() || isReceiveEnabled();
	}

	public static int getCardColor(long cardTransactionCount) {
		int cardColor;

		// Cycles through six colours by count: 13 % 6 = 1 gives colour 1. A negative count gives a
		// negative remainder, such as -1, and falls through to the default colour.
		switch ((int)(cardTransactionCount%6)){
			case (0):
				cardColor = R.color.card_backgroundcolor_0;
				break;
			case (1):
				cardColor = R.color.card_backgroundcolor_1;
				break;
			case (2):
				cardColor = R.color.card_backgroundcolor_2;
				break;
			case (3):
				cardColor = R.color.card_backgroundcolor_3;
				break;
			case (4):
				cardColor = R.color.card_backgroundcolor_4;
				break;
			case (5):
				cardColor = R.color.card_backgroundcolor_5;
				break;
			default:
				cardColor = R.color.txnToolbarColor;
		}
		return cardColor;
	}

	public boolean isValidExpiry() {
		// Both fields start at 0, so an instrument whose expiry was never set to positive values
		// is reported invalid.
		return expiryMonth > 0 && expiryYear > 0;
	}
}
