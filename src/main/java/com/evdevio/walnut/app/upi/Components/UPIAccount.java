/*
 * Models one UPI bank account and moves it between three forms: JSON through Gson, the backend
 * WalnutMUPIAccount model, and an Android Parcel. The allowed credentials live in a CredsAllowed
 * object and also as cached JSON text, and the credential setters rewrite both so they stay in
 * step. Timestamps are kept here as the backend values divided by 1000, and are multiplied back
 * when sent out. A static helper builds candidate accounts by matching stored accounts of types 1
 * and 2 against a list of UPI account providers.
 */
package com.evdevio.walnut.app.upi.Components;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIAccount;
import com.evdevio.walnut.app.WalnutApp;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class UPIAccount implements Parcelable {

    /**
     * The fields marked with Expose are the ones set up for JSON mapping, and the alternate names
     * let a field be filled from other keys as well; for example, name is also read from
     * "customer-name".
     */
    @Expose
    @SerializedName(value = "name",alternate = "customer-name")
    private String name;
    private long _id;
    /**
     * Bit field passed to and from the backend unchanged; bit 0 is the not-onboarded bit that
     * isNotOnboarded and setNotOnboarded read and write.
     */
    private long flags;
    private String UUID;
    private String walnutAccountUUID;
    private int accountColor;
    /**
     * This field, MPINLastSetTime and updatedTime are divided by 1000 on the way in from the
     * backend model and multiplied by 1000 on the way out.
     */
    private long NPCILastSyncTime;
    private long MPINLastSetTime;
    private boolean MPINSet;
    private long updatedTime;
    /**
     * Cached JSON text of credsAllowed.creds; null means not yet built, and getCredsAllowedJson
     * then fills it lazily.
     */
    private String credsAllowedInJson = null;
    private int modifiedCount;
    private boolean deleted;
    private boolean invalid;
    private String upiResponse;
    private String upiResponseCode;
    private String upiResponseMsg;
    @Expose
    @SerializedName(value = "accType",alternate = {"accountType","account-type"})
    private String type;
    @Expose
    @SerializedName(value = "CredAllowed",alternate = "CredsAllowed")
    private CredsAllowed credsAllowed;
    /**
     * Parcelled along with the other fields, but the credential getters and setters never read or
     * write it.
     */
    @Expose
    @SerializedName("credsAllowedJson")
    public String credsAllowedJsonFromProfile;
    @Expose
    @SerializedName("mmid")
    private String mmid;
    @Expose
    @SerializedName("mbeba")
    private String mbeba;
    @Expose
    @SerializedName("aeba")
    private String aeba;
    @Expose
    @SerializedName("account")
    private String account;
    @Expose
    @SerializedName("accRefNumber")
    private String accRefNumber;
    @Expose
    @SerializedName("ifsc")
    private String ifsc;
    @Expose
    @SerializedName("default-debit")
    private String defaultDebit;
    @Expose
    @SerializedName("default-credit")
    private String defaultCredit;
    @Expose
    @SerializedName("reg-mob-format")
    private String regMobFormat;
    /**
     * Filled from the JSON key "id"; it is separate from the local row id held in _id.
     */
    @Expose
    @SerializedName("id")
    private String accountProviderId;
    @Expose
    @SerializedName("iin")
    private String iin;
    @Expose
    @SerializedName(value = "account-provider",alternate = "bank")
    private String accountProvider;

    public String getRegMobFormat() {
        return regMobFormat;
    }

    public void setRegMobFormat(String regMobFormat) {
        this.regMobFormat = regMobFormat;
    }

    /**
     * The match is exact and case-sensitive, and a null format gives false.
     */
    public boolean isFormat2Supported() {
        return TextUtils.equals(regMobFormat,"FORMAT2");
    }

    public String getAccountProviderId() {
        return accountProviderId;
    }

    public void setAccountProviderId(String accountProviderId) {
        this.accountProviderId = accountProviderId;
    }

    public String getIin() {
        return iin;
    }

    public void setIin(String iin) {
        this.iin = iin;
    }

    public String getAccountProvider() {
        return accountProvider;
    }

    public void setAccountProvider(String accountProvider) {
        this.accountProvider = accountProvider;
    }

    public String getDefaultDebit() {
        return defaultDebit;
    }

    public void setDefaultDebit(String defaultDebit) {
        this.defaultDebit = defaultDebit;
    }

    public String getDefaultCredit() {
        return defaultCredit;
    }

    public void setDefaultCredit(String defaultCredit) {
        this.defaultCredit = defaultCredit;
    }

    public String getMmid() {
        return mmid;
    }

    public void setMmid(String mmid) {
        this.mmid = mmid;
    }

    public String getMbeba() {
        return mbeba;
    }

    public void setMbeba(String mbeba) {
        this.mbeba = mbeba;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAeba() {
        return aeba;
    }

    public void setAeba(String aeba) {
        this.aeba = aeba;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getAccRefNumber() {
        return accRefNumber;
    }

    public void setAccRefNumber(String accRefNumber) {
        this.accRefNumber = accRefNumber;
    }

    public String getIfsc() {
        return ifsc;
    }

    public void setIfsc(String ifsc) {
        this.ifsc = ifsc;
    }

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

    public String getWalnutAccountUUID() {
        return walnutAccountUUID;
    }

    public void setWalnutAccountUUID(String walnutAccountUUID) {
        this.walnutAccountUUID = walnutAccountUUID;
    }

    public boolean isNotOnboarded() {
        // Only the lowest bit is tested; for example flags 5 (binary 101) gives true and flags 4
        // gives false.
        return (flags & 1L) == 1L;
    }
    public void setNotOnboarded(boolean notOnboarded) {
        // Clearing uses a mask of every bit except bit 0, so flags 7 becomes 6 and the higher bits
        // are kept.
        if(notOnboarded)
            flags |= 0x01;
        else
            flags &= 0xFFFFFFFFFFFFFFFEL;
    }

    public long getFlags() {
        return flags;
    }

    public void setFlags(long flags) {
        this.flags = flags;
    }

    public int getAccountColor() {
        return accountColor;
    }

    public void setAccountColor(int accountColor) {
        this.accountColor = accountColor;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updateTime) {
        this.updatedTime = updateTime;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getNPCILastSyncTime() {
        return NPCILastSyncTime;
    }

    public void setNPCILastSyncTime(long NPCILastSyncTime) {
        this.NPCILastSyncTime = NPCILastSyncTime;
    }

    public long getMPINLastSetTime() {
        return MPINLastSetTime;
    }

    public void setMPINLastSetTime(long MPINLastSetTime) {
        this.MPINLastSetTime = MPINLastSetTime;
    }

    public boolean isMPINSet() {
        return MPINSet;
    }

    public void setMPINSet(boolean MPINSet) {
        this.MPINSet = MPINSet;
    }

    public int getModifiedCount() {

        return modifiedCount;
    }

    public void setModifiedCount(int modifiedCount) {
        this.modifiedCount = modifiedCount;
    }

    /**
     * Once built, the cached text is returned as is on later calls. Changes made to the list from
     * getCredsAllowed show up here only after a setter rewrites the cache. Returns null when there
     * are no credentials.
     */
    public String getCredsAllowedJson() {

        if(credsAllowedInJson == null && getCredsAllowed()!=null) {
            credsAllowedInJson = new Gson().toJson(getCredsAllowed());
        }
        return credsAllowedInJson;
    }

    /**
     * Parses the text into a list of Creds and keeps that same text as the cache, so the object
     * and its JSON agree. A CredsAllowed holder is created even when the text yields no list.
     */
    public void setCredsAllowedJson(String credsAllowedJson) {

        if(credsAllowed == null) {
            credsAllowed = new CredsAllowed();
        }

        credsAllowed.creds = new Gson().fromJson(credsAllowedJson,new TypeToken<ArrayList<CredsAllowed.Creds>>(){}.getType());
        this.credsAllowedInJson = credsAllowedJson;
    }


    /**
     * Returns the held list itself rather than a copy, or null when no holder has been created.
     */
    public ArrayList<CredsAllowed.Creds> getCredsAllowed() {
        return credsAllowed!=null ? credsAllowed.creds:null;
    }

    /**
     * Serializes the new list at once so the cached JSON matches what getCredsAllowed returns.
     */
    public void setCredsAllowed(ArrayList<CredsAllowed.Creds> listCredsAllowed) {
        if(credsAllowed == null) {
            credsAllowed = new CredsAllowed();
        }

        credsAllowed.creds = listCredsAllowed;
        credsAllowedInJson = new Gson().toJson(listCredsAllowed);
    }

    public boolean isInvalid() {
        return invalid;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    public String getUpiResponse() {
        return upiResponse;
    }

    public void setUpiResponse(String upiResponse) {
        this.upiResponse = upiResponse;
    }

    public String getUpiResponseCode() {
        return upiResponseCode;
    }

    public void setUpiResponseCode(String upiResponseCode) {
        this.upiResponseCode = upiResponseCode;
    }

    public String getUpiResponseMsg() {
        return upiResponseMsg;
    }

    public void setUpiResponseMsg(String upiResponseMsg) {
        this.upiResponseMsg = upiResponseMsg;
    }

    /**
     * The lastNDigits count sets the suffix length only when accRefNumber is long enough. For
     * example, "123456789" with 4 gives " 6789", while an empty or shorter value gives " XXXX".
     * Both results start with a space.
     */
    public String getLastNDigitsOfAccount(int lastNDigits) {
        String last4 = " XXXX";
        if(!TextUtils.isEmpty(accRefNumber)  && accRefNumber.length()>=lastNDigits)
            last4 = " "+accRefNumber.substring(accRefNumber.length()-lastNDigits);
        return last4;
    }

    @Override
    public String toString() {
        // Newline breaks split the text into groups; status is included although it is not a
        // backend field.
        return "UPIAccount{" +
                "_id=" + _id +
                ", UUID='" + UUID + '\'' +
                "\n, account='" + account + '\'' +
                ", accRefNumber='" + accRefNumber + '\'' +
                "\n, ifsc='" + ifsc + '\'' +
                ", accountProviderId='" + accountProviderId + '\'' +
                ", type='" + type + '\'' +
                "\n, defaultDebit='" + defaultDebit + '\'' +
                ", defaultCredit='" + defaultCredit + '\'' +
                ", walnutAccountUUID='" + walnutAccountUUID + '\'' +
                ", flags=" + flags +
                ", accountColor=" + accountColor +
                ", updatedTime=" + updatedTime +
                ", NPCILastSyncTime=" + NPCILastSyncTime +
                ", MPINLastSetTime=" + MPINLastSetTime +
                ", MPINSet=" + MPINSet +
                ", credsAllowedInJson='" + credsAllowedInJson + '\'' +
                ", status=" + status +
                ", mmid='" + mmid + '\'' +
                ", mbeba='" + mbeba + '\'' +
                ", name='" + name + '\'' +
                ", aeba='" + aeba + '\'' +
                ", regMobFormat='" + regMobFormat + '\'' +
                ", iin='" + iin + '\'' +
                ", accountProvider='" + accountProvider + '\'' +
                ", deleted='" + deleted + '\'' +
                "\n, modifyCnt='" + modifiedCount + '\'' +
                '}';
    }

    /**
     * Copies every backend field except _id, modifiedCount, status, resId, selected, drawable and
     * credsAllowedJsonFromProfile, none of which are sent. Times are multiplied by 1000, so an
     * updatedTime of 1500 goes out as 1500000.
     */
    public WalnutMUPIAccount toWalnutUPIAccount() {
        WalnutMUPIAccount jsonUPIAccount = new WalnutMUPIAccount();
        jsonUPIAccount.setAccountUuid(UUID);
        jsonUPIAccount.setWalnutAccountUuid(walnutAccountUUID);
        jsonUPIAccount.setFlags(flags);
        // Widened to long for the backend model; fromWalnutUPIAccount narrows it back to int.
        jsonUPIAccount.setAccountColor((long)accountColor);
        jsonUPIAccount.setMmid(mmid);
        jsonUPIAccount.setMbeba(mbeba);
        jsonUPIAccount.setName(name);
        jsonUPIAccount.setAeba(aeba);
        jsonUPIAccount.setAccountNumber(account);
        jsonUPIAccount.setAccountType(type);
        jsonUPIAccount.setAccountRefNumber(accRefNumber);
        jsonUPIAccount.setAccountIfsc(ifsc);
        jsonUPIAccount.setDefaultDebit(defaultDebit);
        jsonUPIAccount.setDefaultCredit(defaultCredit);
        jsonUPIAccount.setRegMobFormat(regMobFormat);
        jsonUPIAccount.setAccountProviderId(accountProviderId);
        jsonUPIAccount.setAccountProviderIin(iin);
        jsonUPIAccount.setAccountProvider(accountProvider);
        // May build and cache the credential JSON as a side effect when it has not been built yet.
        jsonUPIAccount.setCredsAllowed(getCredsAllowedJson());
        jsonUPIAccount.setMpinSet(MPINSet);
        jsonUPIAccount.setMpinLastSyncTime(MPINLastSetTime*1000);
        jsonUPIAccount.setNpciLastSyncTime(NPCILastSyncTime*1000);
        jsonUPIAccount.setUpdatedTime(updatedTime*1000);
        jsonUPIAccount.setDeleted(deleted);
        jsonUPIAccount.setInvalid(invalid);
        jsonUPIAccount.setUpiResponse(upiResponse);
        jsonUPIAccount.setUpiResponseCode(upiResponseCode);
        jsonUPIAccount.setUpiResponseMsg(upiResponseMsg);
        return jsonUPIAccount;
    }

    /**
     * Boxed values are checked for null before unboxing, so a missing flag, colour, MPIN or status
     * field keeps its default of 0 or false. String fields are copied as they come, nulls
     * included.
     */
    public static UPIAccount fromWalnutUPIAccount(WalnutMUPIAccount jsonUPIAccount) {
        UPIAccount account = new UPIAccount();
        account.setUUID(jsonUPIAccount.getAccountUuid());
        account.setWalnutAccountUUID(jsonUPIAccount.getWalnutAccountUuid());
        if(jsonUPIAccount.getFlags()!=null)
            account.setFlags(jsonUPIAccount.getFlags());
        if(jsonUPIAccount.getAccountColor()!=null)
            account.setAccountColor((int)jsonUPIAccount.getAccountColor().longValue());
        account.setMmid(jsonUPIAccount.getMmid());
        account.setMbeba(jsonUPIAccount.getMbeba());
        account.setName(jsonUPIAccount.getName());
        account.setAeba(jsonUPIAccount.getAeba());

        if(jsonUPIAccount.getMpinSet()!=null)
            account.setMPINSet(jsonUPIAccount.getMpinSet());
        if(jsonUPIAccount.getMpinLastSyncTime()!=null)
            account.setMPINLastSetTime(jsonUPIAccount.getMpinLastSyncTime()/1000);
        account.setAccount(jsonUPIAccount.getAccountNumber());
        account.setType(jsonUPIAccount.getAccountType());
        account.setAccRefNumber(jsonUPIAccount.getAccountRefNumber());
        account.setIfsc(jsonUPIAccount.getAccountIfsc());
        account.setDefaultDebit(jsonUPIAccount.getDefaultDebit());
        account.setDefaultCredit(jsonUPIAccount.getDefaultCredit());
        account.setRegMobFormat(jsonUPIAccount.getRegMobFormat());
        account.setAccountProviderId(jsonUPIAccount.getAccountProviderId());
        account.setIin(jsonUPIAccount.getAccountProviderIin());
        account.setAccountProvider(jsonUPIAccount.getAccountProvider());
        // Goes through setCredsAllowedJson so the credential list is parsed and the same text is
        // cached together.
        account.setCredsAllowedJson(jsonUPIAccount.getCredsAllowed());
        if(jsonUPIAccount.getNpciLastSyncTime()!=null)
            account.setNPCILastSyncTime(jsonUPIAccount.getNpciLastSyncTime()/1000);
        account.setUpdatedTime(jsonUPIAccount.getUpdatedTime()/1000);
        if(jsonUPIAccount.getDeleted()!=null)
            account.setDeleted(jsonUPIAccount.getDeleted());
        if(jsonUPIAccount.getInvalid()!=null)
            account.setInvalid(jsonUPIAccount.getInvalid());
        account.setUpiResponse(jsonUPIAccount.getUpiResponse());
        account.setUpiResponseCode(jsonUPIAccount.getUpiResponseCode());
        account.setUpiResponseMsg(jsonUPIAccount.getUpiResponseMsg());
        return account;
    }

    /**
     * Set to 2 for every entry built by getWalnutAccounts; it is parcelled and printed, but never
     * sent to the backend.
     */
    public int status = 0;
    /**
     * Transient, so Gson skips it, and writeToParcel does not write it either.
     */
    public transient Drawable drawable;
    /**
     * Icon resource id; it is parcelled as text and may be null.
     */
    public Integer resId;
    public boolean selected = false;

    public UPIAccount() {

    }

    /**
     * Both defaultDebit and defaultCredit must be exactly "D"; any other value, or null, gives
     * false.
     */
    public boolean isDefaultAccount() {
        if(TextUtils.equals(defaultDebit,"D") && TextUtils.equals(defaultCredit,"D"))
            return true;
        else
            return false;
    }

    /**
     * Returns the first credential whose type is TYPE_PIN and subtype is SUBTYPE_MPIN. It returns
     * null when there is no such entry or no list at all.
     */
    public CredsAllowed.Creds getMPINCreds() {
        CredsAllowed.Creds mPinCreds = null;
        if(getCredsAllowed()!=null)
        {
            for(CredsAllowed.Creds creds:getCredsAllowed())
            {
                if(TextUtils.equals(CredsAllowed.Creds.TYPE_PIN,creds.getType()) &&
                        TextUtils.equals(CredsAllowed.Creds.SUBTYPE_MPIN,creds.getSubtype())) {
                    mPinCreds = creds;
                    break;
                }
            }
        }

        return mPinCreds;
    }

    /**
     * Removes the first PIN/MPIN entry from the held list and appends newCreds at the end. Passing
     * null only removes the entry.
     */
    public void setMPINCreds(CredsAllowed.Creds newCreds) {

        ArrayList<CredsAllowed.Creds> listCreds;
        if(getCredsAllowed() == null)
            listCreds = new ArrayList<>();
        else
            listCreds = getCredsAllowed();

        CredsAllowed.Creds mPinCreds = null;
        // Only the first match is removed, so any later PIN/MPIN duplicates stay in the list.
        for(CredsAllowed.Creds creds:listCreds)
        {
            if(TextUtils.equals(CredsAllowed.Creds.TYPE_PIN,creds.getType()) &&
                    TextUtils.equals(CredsAllowed.Creds.SUBTYPE_MPIN,creds.getSubtype())) {
                mPinCreds = creds;
                break;
            }
        }

        if(mPinCreds!=null)
            listCreds.remove(mPinCreds);
        if(newCreds!=null)
            listCreds.add(newCreds);
        // Round-trips the list through JSON, so credsAllowed.creds becomes a freshly parsed list
        // and the cache is rewritten to match it.
        setCredsAllowedJson(new Gson().toJson(listCreds));


    }

    /**
     * The fields must be read in exactly the order writeToParcel writes them, since a Parcel
     * carries no field names. Only the credential JSON text is restored and the CredsAllowed
     * holder is not, so getCredsAllowed returns null here while getCredsAllowedJson returns the
     * text. modifiedCount is not carried and comes back as 0.
     */
    public UPIAccount(Parcel in) {
        _id = in.readLong();
        UUID = in.readString();
        walnutAccountUUID = in.readString();
        flags = in.readLong();
        accountColor = in.readInt();
        updatedTime = in.readLong();
        NPCILastSyncTime = in.readLong();
        MPINLastSetTime = in.readLong();
        MPINSet = in.readByte() != 0;
        credsAllowedInJson = in.readString();
        status = in.readInt();
        selected = in.readByte() != 0;
        try {
            // The writer stores String.valueOf(resId), so a null id arrives as the text "null".
            // Parsing that text fails, and either catch sets the id back to null.
            resId = Integer.parseInt(in.readString());
        } catch(NullPointerException exception){
            resId = null;
        }catch (NumberFormatException numExc){
            resId = null;
        }
        deleted = in.readByte() != 0;
        invalid = in.readByte() != 0;
        upiResponse = in.readString();
        upiResponseCode = in.readString();
        upiResponseMsg = in.readString();
        credsAllowedJsonFromProfile = in.readString();
        mmid = in.readString();
        mbeba = in.readString();
        name = in.readString();
        aeba = in.readString();
        account = in.readString();
        type = in.readString();
        accRefNumber = in.readString();
        ifsc = in.readString();
        defaultDebit = in.readString();
        defaultCredit = in.readString();
        regMobFormat = in.readString();
        accountProviderId = in.readString();
        iin = in.readString();
        accountProvider = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeString(UUID);
        dest.writeString(walnutAccountUUID);
        dest.writeLong(this.flags);
        dest.writeInt(accountColor);
        dest.writeLong(updatedTime);
        dest.writeLong(NPCILastSyncTime);
        dest.writeLong(MPINLastSetTime);
        dest.writeByte((byte) (MPINSet ? 1 : 0));
        dest.writeString(credsAllowedInJson);
        dest.writeInt(status);
        dest.writeByte((byte) (selected ? 1 : 0));
        // Written as text so that a null id can be sent; the constructor turns unparsable text
        // back into null.
        dest.writeString(String.valueOf(resId));
        dest.writeByte((byte) (deleted ? 1 : 0));
        dest.writeByte((byte) (invalid ? 1 : 0));
        dest.writeString(upiResponse);
        dest.writeString(upiResponseCode);
        dest.writeString(upiResponseMsg);
        dest.writeString(credsAllowedJsonFromProfile);
        dest.writeString(mmid);
        dest.writeString(mbeba);
        dest.writeString(name);
        dest.writeString(aeba);
        dest.writeString(account);
        dest.writeString(type);
        dest.writeString(accRefNumber);
        dest.writeString(ifsc);
        dest.writeString(defaultDebit);
        dest.writeString(defaultCredit);
        dest.writeString(regMobFormat);
        dest.writeString(accountProviderId);
        dest.writeString(iin);
        dest.writeString(accountProvider);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android needs this static CREATOR field to rebuild UPIAccount objects from a Parcel through
     * the Parcel constructor.
     */
    public static final Creator<UPIAccount> CREATOR = new Creator<UPIAccount>() {
        @Override
        public UPIAccount createFromParcel(Parcel in) {
            return new UPIAccount(in);
        }

        @Override
        public UPIAccount[] newArray(int size) {
            return new UPIAccount[size];
        }
    };

    /**
     * Loads the stored accounts of types 1 and 2 and skips any not updated in the last three
     * months. For each remaining account it derives a bank name and finds the first provider whose
     * walnut account name matches it. On a match it builds one UPIAccount with status 2, copying
     * the PAN, IFSC, provider, provider id and icon. The hm map records which bank names have
     * already been matched, and that drives the skip and duplicate rules below.
     */
    public static ArrayList<UPIAccount> getWalnutAccounts(ArrayList<UPIAccountProvider> upiAccountProvider) {
        ArrayList<com.evdevio.walnut.app.components.Account> accountList = WalnutApp.getInstance().getDbHelper().
                getAccountByTypes(new int[]{1, 2});
        HashMap<String,UPIAccountProvider> hm = new HashMap<>();
        Calendar threeMonthsBack = Calendar.getInstance();
        // The cutoff is computed once per call and goes back three calendar months rather than a
        // fixed number of days.
        threeMonthsBack.add(Calendar.MONTH,-3);
        ArrayList<UPIAccount> walnutAccounts = new ArrayList<UPIAccount>();


        for(com.evdevio.walnut.app.components.Account account:accountList) {
            // skip accounts not updated within the last three months
            Calendar updatedDate = Calendar.getInstance();
            updatedDate.setTimeInMillis(account.getUpdatedDate());
            if(updatedDate.before(threeMonthsBack))
                continue;

            // For type 1 every "debit" is removed from the name (case-sensitive) and the rest is
            // trimmed, so "hdfc debit" becomes "hdfc"; type 2 names are only trimmed.
            String bankName =  account.getType() == 1?
                    account.getName().replace("debit","").trim():account.getName().trim();
            // Only the first recent type 1 account is taken for each bank name.
            if(account.getType() == 1 && hm.containsKey(bankName))
                continue;

            for(UPIAccountProvider provider: upiAccountProvider) {
                if(TextUtils.equals(bankName,provider.getWalnutAccountName())) {
                    // A later account for a bank that is already matched is skipped when its PAN
                    // is "XXXX" in any case.
                    if(hm.containsKey(bankName) && TextUtils.equals(account.getPan().toUpperCase(),"XXXX"))
                        break;
                    hm.put(bankName,provider);
                    boolean exists = false;
                    // The duplicate scan runs only when the PAN is not four characters long or is
                    // "XXXX". Text equal to "XXXX" always has length 4, so the inner negation
                    // always holds, and any candidate already built for the same provider counts
                    // as existing.
                    if(account.getPan().length() != 4 || TextUtils.equals(account.getPan().toUpperCase(),"XXXX")) {
                        for (UPIAccount walnutUPIAccount : walnutAccounts) {
                            if (TextUtils.equals(walnutUPIAccount.getAccountProvider(), provider.getAccountProvider()) &&
                                    !(TextUtils.equals(walnutUPIAccount.getAccount().toUpperCase(), "XXXX") &&
                                    walnutUPIAccount.getAccount().length() != 4)) {
                                exists = true;
                                break;
                            }
                        }
                    }
                    if(exists)
                        break;

                    UPIAccount upiAccount;
                    upiAccount = new UPIAccount();
                    upiAccount.setAccountProvider(provider.getAccountProvider());

                    // Both branches store the PAN as the account value.
                    if (account.getType() == 2) {
                        upiAccount.setAccount(account.getPan());
                    } else {
                        upiAccount.setAccount(account.getPan());
                    }

                    upiAccount.setIfsc(provider.getIFSC());
                    upiAccount.status = 2;
                    upiAccount.setAccountProviderId(provider.getId());
                    upiAccount.resId = UPIUtil.getUPIBankIconFromName(provider);
                    walnutAccounts.add(upiAccount);
                    // Stops after the first matching provider, so each stored account yields at
                    // most one entry.
                    break;
                }

            }
        }


        return walnutAccounts;
    }
}
