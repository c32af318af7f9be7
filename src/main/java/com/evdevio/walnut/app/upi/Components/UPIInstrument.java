/*
 * Models a payee instrument, which can be a VPA, a phone number or a bank account number with
 * IFSC, together with an int bitmask of status flags. It converts both ways with the backend
 * WalnutMUPIInstrument. On the way out the bits become a state string and merchant booleans, and
 * on the way in they are rebuilt from them. toContactInfo turns an instrument into a display
 * record for contact-style lists. The Parcelable form carries only a subset of the fields.
 * isOwnVpa checks a VPA against the ones DBHelper returns.
 */
package com.evdevio.walnut.app.upi.Components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIInstrument;
import com.evdevio.walnut.app.components.ContactInfo;
import com.evdevio.walnut.app.components.ContactsPermissionModel;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;

public class UPIInstrument implements Parcelable {
    private long _id;
    private String UUID;
    private String name;
    private String number;
    private String vpa;
    private String vpaName;
    private String accountNumber;
    private String accountIFSC;
    private long updatedTime;
    private String branchAddress;
    private String bankName;
    private int usedCount;
    private long lastUsedTime;

    /**
     * Bit layout: 0x01 deleted, 0x02 merchant, 0x04 verified merchant, 0x08 blocked, 0x10
     * confirmed, 0x20 offline merchant. Each setter below changes only its own bit.
     */
    private int flags = 0;
    /**
     * Not parcelled and not sent by toWalnutUPIInstrument, so it survives only on this object.
     */
    private int modifiedCnt;

    /**
     * Not parcelled, so it is null after a Parcel round trip.
     */
    public Drawable thumbnail;

    public UPIInstrument(){}

    /**
     * Must read in the order writeToParcel writes. usedCount, lastUsedTime, modifiedCnt and
     * thumbnail are not carried, so they come back as 0 or null.
     */
    public UPIInstrument(Parcel in){
        _id = in.readLong();
        UUID = in.readString();
        name = in.readString();
        number = in.readString();
        vpa = in.readString();
        vpaName = in.readString();
        accountNumber = in.readString();
        accountIFSC = in.readString();
        updatedTime = in.readLong();
        flags = in.readInt();
        branchAddress = in.readString();
        bankName = in.readString();
    }

    /**
     * Note that bankName comes before branchAddress in the parameter list. _id, usedCount and
     * lastUsedTime stay at their defaults.
     */
    public UPIInstrument(String UUID, String name, String number, String vpa, String vpaName, String accountNumber, String accountIFSC,
                         long updatedTime, String bankName, String branchAddress,  int modifiedCount){
        setUUID(UUID);
        setName(name);
        setNumber(number);
        setVpa(vpa);
        setVpaName(vpaName);
        setAccountNumber(accountNumber);
        setAccountIFSC(accountIFSC);
        setUpdatedTime(updatedTime);
        setFlags(flags);
        setBranchAddress(branchAddress);
        setBankName(bankName);
        setModifiedCnt(modifiedCount);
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getVpa() {
        return vpa;
    }

    public void setVpa(String vpa) {
        this.vpa = vpa;
    }

    public String getVpaName() {
        return vpaName;
    }

    public void setVpaName(String vpaName) {
        this.vpaName = vpaName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAccountIFSC() {
        return accountIFSC;
    }

    public void setAccountIFSC(String accountIFSC) {
        this.accountIFSC = accountIFSC;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public boolean isDeleted() {
        return ((flags & 0x01) == 0x01);
    }

    /**
     * Sets or clears only bit 0x01. Example: with flags 0x0A (merchant and blocked), true gives
     * 0x0B and false gives 0x0A again.
     */
    public void setDeleted(boolean value) {
        if (value) {
            flags |= (0x01);
        } else {
            flags &= ~(0x01);
        }
    }

    public boolean isConfirmed() {
        return ((flags & 0x10) == 0x10);
    }

    public void setIsConfirmed(boolean isConfirmed) {
        if (isConfirmed) {
            flags |= (0x10);
        } else {
            flags &= ~(0x10);
        }
    }

    public boolean isBlocked() {
        return ((flags & 0x08) == 0x08);
    }

    public void setBlocked(boolean isBlocked) {
        if (isBlocked) {
            flags |= (0x08);
        } else {
            flags &= ~(0x08);
        }
    }

    public boolean isOfflineMerchant() {
        return ((flags & 0x20) == 0x20);
    }

    public void setIsOfflineMerchant(boolean isOFflineMerchant) {
        if (isOFflineMerchant) {
            flags |= (0x20);
        } else {
            flags &= ~(0x20);
        }
    }

    public boolean isMerchant() {
        return ((flags & 0x02) == 0x02);
    }

    public void setIsMerchant(boolean isMerchant) {
        if (isMerchant) {
            flags |= (0x02);
        } else {
            flags &= ~(0x02);
        }
    }

    public boolean isVerifiedMerchant() {
        return ((flags & 0x04) == 0x04);
    }

    public void setIsVerifiedMerchant(boolean isVerifiedMerchant) {
        if (isVerifiedMerchant) {
            flags |= (0x04);
        } else {
            flags &= ~(0x04);
        }
    }

    /**
     * Both the account number and the IFSC must be non-empty, so a VPA alone never counts as a
     * bank account.
     */
    public boolean isBankAccount(){
        return (!TextUtils.isEmpty(accountNumber) && !TextUtils.isEmpty(accountIFSC));
    }

    public int getModifiedCnt() {
        return modifiedCnt;
    }

    public void setModifiedCnt(int modifiedCnt) {
        this.modifiedCnt = modifiedCnt;
    }

    public long getLastUsedTime() {
        return lastUsedTime;
    }

    public void setLastUsedTime(long lastUsedTime) {
        this.lastUsedTime = lastUsedTime;
    }

    public int getUsedCount() {
        return usedCount;
    }

    public void setUsedCount(int usedCount) {
        this.usedCount = usedCount;
    }

    @Override
    public String toString() {
        return "UPIInstrument{" +
                "_id=" + _id +
                ", UUID='" + UUID + '\'' +
                ", name='" + name + '\'' +
                ", number='" + number + '\'' +
                ", vpa='" + vpa + '\'' +
                ", vpaName='" + vpaName + '\'' +
                ", accountNumber='" + accountNumber + '\'' +
                ", accountIFSC='" + accountIFSC + '\'' +
                ", updatedTime=" + updatedTime +
                ", branchAddress=" + branchAddress +
                ", bankName=" + bankName +
                ", usedCount=" + usedCount +
                ", flags=" + flags +
                ", lastUsedTime=" + lastUsedTime +
                '}';
    }

    /**
     * Sends the raw flags along with derived views of them. The merchant booleans repeat bits 0x02
     * and 0x04, and the state string puts deleted ahead of blocked, else "active". Example: flags
     * 0x09 (deleted and blocked) gives "deleted".
     */
    public WalnutMUPIInstrument toWalnutUPIInstrument(){
        WalnutMUPIInstrument walnutMUPIInstrument = new WalnutMUPIInstrument();
        walnutMUPIInstrument.setInstrumentUuid(getUUID());
        walnutMUPIInstrument.setName(getName());
        walnutMUPIInstrument.setNumber(getNumber());
        walnutMUPIInstrument.setVpa(getVpa());
        walnutMUPIInstrument.setVpaName(getVpaName());
        walnutMUPIInstrument.setBankAccountNumber(getAccountNumber());
        walnutMUPIInstrument.setAccountIfsc(getAccountIFSC());
        walnutMUPIInstrument.setUpdatedTime(getUpdatedTime());
        walnutMUPIInstrument.setBranchAddress(branchAddress);
        walnutMUPIInstrument.setBankName(bankName);
        walnutMUPIInstrument.setFlags((long) flags);
        walnutMUPIInstrument.setIsPayeeMerchant(isMerchant());
        walnutMUPIInstrument.setIsPayeeVerifiedMerchant(isVerifiedMerchant());
        String state = "active";
        if(isDeleted()){
            state = "deleted";
        } else if(isBlocked()){
            state = "blocked";
        }
        walnutMUPIInstrument.setState(state);
        walnutMUPIInstrument.setUsedCount((long)usedCount);
        walnutMUPIInstrument.setLastUsedTime(lastUsedTime);

        return walnutMUPIInstrument;
    }

    /**
     * The raw flags are applied first, and the merchant booleans and the state then set single
     * bits on top of them. Model fields that are null leave the defaults. The state only ever sets
     * a bit: "active" or any other value clears nothing. Example: flags 0x00 with state "blocked"
     * gives 0x08.
     */
    public static UPIInstrument fromWalnutUPIInstrument(WalnutMUPIInstrument walnutMUPIInstrument){
        UPIInstrument upiInstrument = new UPIInstrument();
        upiInstrument.setUUID(walnutMUPIInstrument.getInstrumentUuid());
        upiInstrument.setName(walnutMUPIInstrument.getName());
        upiInstrument.setNumber(walnutMUPIInstrument.getNumber());
        upiInstrument.setVpa(walnutMUPIInstrument.getVpa());
        upiInstrument.setVpaName(walnutMUPIInstrument.getVpaName());
        upiInstrument.setAccountNumber(walnutMUPIInstrument.getBankAccountNumber());
        upiInstrument.setAccountIFSC(walnutMUPIInstrument.getAccountIfsc());
        upiInstrument.setUpdatedTime(walnutMUPIInstrument.getUpdatedTime());
        if(walnutMUPIInstrument.getBranchAddress() != null)
            upiInstrument.setBranchAddress(walnutMUPIInstrument.getBranchAddress());
        if(walnutMUPIInstrument.getBankName() != null)
            upiInstrument.setBankName(walnutMUPIInstrument.getBankName());
        if(walnutMUPIInstrument.getFlags() != null)
            upiInstrument.setFlags(walnutMUPIInstrument.getFlags().intValue());
        if(walnutMUPIInstrument.getIsPayeeMerchant() != null)
            upiInstrument.setIsMerchant(walnutMUPIInstrument.getIsPayeeMerchant());
        if(walnutMUPIInstrument.getIsPayeeVerifiedMerchant() != null)
            upiInstrument.setIsVerifiedMerchant(walnutMUPIInstrument.getIsPayeeVerifiedMerchant());
        if(!TextUtils.isEmpty(walnutMUPIInstrument.getState())) {
            if (TextUtils.equals(walnutMUPIInstrument.getState(),"blocked")) {
                upiInstrument.setBlocked(true);
            } else if (TextUtils.equals(walnutMUPIInstrument.getState(), "deleted")) {
                upiInstrument.setDeleted(true);
            }
        }
        if(walnutMUPIInstrument.getUsedCount() != null)
            upiInstrument.setUsedCount(walnutMUPIInstrument.getUsedCount().intValue());
        if(walnutMUPIInstrument.getLastUsedTime() != null)
            upiInstrument.setLastUsedTime(walnutMUPIInstrument.getLastUsedTime());

        return upiInstrument;
    }

    /**
     * Chooses the display form by priority: bank account, then VPA name, then bare VPA, then plain
     * name. For anything but a bank account, a phone number found in the local contacts can then
     * replace the display name.
     */
    public ContactInfo toContactInfo(Context context, boolean loadThumbnail){
        ContactInfo info;
        if(isBankAccount()){
            info = new ContactInfo();
            if(!TextUtils.isEmpty(getName())) {
                info.displayName = getName();
                // For a named bank account, phoneNo holds a masked label rather than a number.
                // Example: bank "ABC" and account "123456789" give "ABC XX6789". An account of
                // three characters or fewer gives just "ABC XX".
                info.phoneNo = (TextUtils.isEmpty(getBankName()))? "" : getBankName();
                info.phoneNo += " XX";
                // A length above 3 guarantees at least four characters, so substring(length - 4)
                // cannot go negative.
                if(!TextUtils.isEmpty(getAccountNumber()) && getAccountNumber().length() > 3) {
                    info.phoneNo += getAccountNumber().substring(getAccountNumber().length() - 4);
                }
            } else {
                // For an unnamed bank account, the name shows as the upper-cased bank name and the
                // account as "XX" plus its last four characters, or "XXXX" when it is too short.
                info.displayName = (TextUtils.isEmpty(getBankName()))? "" : getBankName().toUpperCase();
                if(!TextUtils.isEmpty(getAccountNumber()) && getAccountNumber().length() > 3) {
                    info.phoneNo = "XX" + getAccountNumber().substring(getAccountNumber().length() - 4);
                } else {
                    info.phoneNo = "XXXX";
                }
            }

            // This contact photo lookup depends on the contacts permission, not on loadThumbnail.
            // It passes the instrument's number and the display name chosen above.
            if(ContactsPermissionModel.getInstance().hasContactsPermission(context)){
                ContactInfo contactInfo = ContactInfo.getInstance(context, getNumber(), info.displayName);
                info.thumbnail = contactInfo.thumbnail;
            }
            info.isBankAccount = true;
        } else if(!TextUtils.isEmpty(getVpaName())) {
            info = new ContactInfo();
            info.displayName = getVpaName();
            info.vpa = getVpa();
            if(loadThumbnail) {
                // The placeholder icon uses the first code point of the VPA name, with a colour
                // picked from the name's length.
                info.thumbnail = WalnutResourceFactory.getFilledEmojiDrawable(context,
                        WalnutResourceFactory.getRandomColor(context, getVpaName().length()),
                        getVpaName().codePointAt(0));
            }
            info.phoneNo = getNumber();
        } else if(!TextUtils.isEmpty(getVpa())){
            info = new ContactInfo();
            info.displayName = getVpa();
            info.vpa = getVpa();
            if(loadThumbnail) {
                info.thumbnail = WalnutResourceFactory.getFilledEmojiDrawable(context,
                        WalnutResourceFactory.getRandomColor(context, info.displayName.length()),
                        info.displayName.codePointAt(0));
            }
            info.phoneNo = getNumber();
        } else {
            info = new ContactInfo();
            info.displayName = getName();
            info.vpa = getVpa();
            // The empty check is needed because codePointAt(0) on an empty name would throw
            // StringIndexOutOfBoundsException.
            if(loadThumbnail && !TextUtils.isEmpty(info.displayName)) {
                info.thumbnail = WalnutResourceFactory.getFilledEmojiDrawable(context,
                        WalnutResourceFactory.getRandomColor(context, info.displayName.length()),
                        info.displayName.codePointAt(0));
            }
            info.phoneNo = getNumber();
        }

        info.instrumentUUID = getUUID();
        info._id = get_id();

        // Bank accounts are skipped because their phoneNo holds masked account text. The contact
        // name is used only if the contact exists locally and its name, with spaces removed, is
        // not just its phone number. Example: the name "98765 43210" for number "9876543210" is
        // ignored.
        if(!TextUtils.isEmpty(info.phoneNo) && !isBankAccount()){
            ContactInfo contactInfo = ContactInfo.getInstance(context, info.phoneNo);
            if(contactInfo != null && !TextUtils.isEmpty(contactInfo.displayName) && contactInfo.contactExistLocally){
                if(!TextUtils.equals(contactInfo.displayName.replace(" ", ""), contactInfo.phoneNo)){
                    info.displayName = contactInfo.displayName;
                }
            }
        }

        return info;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flags parameter shadows the field, so this.flags is needed to write the bitmask. The
     * order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeString(UUID);
        dest.writeString(name);
        dest.writeString(number);
        dest.writeString(vpa);
        dest.writeString(vpaName);
        dest.writeString(accountNumber);
        dest.writeString(accountIFSC);
        dest.writeLong(updatedTime);
        dest.writeInt(this.flags);
        dest.writeString(branchAddress);
        dest.writeString(bankName);
    }

    public String getBranchAddress() {
        return branchAddress;
    }

    public void setBranchAddress(String branchAddress) {
        this.branchAddress = branchAddress;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public static final Creator<UPIInstrument> CREATOR = new Creator<UPIInstrument>() {
        @Override
        public UPIInstrument createFromParcel(Parcel in) {
            return new UPIInstrument(in);
        }

        @Override
        public UPIInstrument[] newArray(int size) {
            return new UPIInstrument[size];
        }
    };

    /**
     * Scans every VPA from DBHelper for an exact, case-sensitive match and stops at the first one.
     * A null vpa always gives false.
     */
    public static boolean isOwnVpa(DBHelper dbHelper, String vpa) {
        boolean rslt = false;

        for(Vpa vpaObj : dbHelper.getAllUPIVPAs()) {
            if (vpa != null && vpa.equals(vpaObj.getVirtualAddress())) {
                rslt = true;
                break;
            }
        }

        return rslt;
    }
}
