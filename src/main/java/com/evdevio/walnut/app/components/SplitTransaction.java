/*
 * Models one entry in a group's shared feed (an expense split, a comment, a settlement or an
 * incomplete settlement, told apart by an int type) and converts it to and from the
 * WalnutMTransaction server model. The factory methods each fill a new object.
 * newInstanceFromTransaction and newInstanceFromComment take the owner from Otp.getSelf() and
 * stamp the current time. newInstanceFromWalnutMTransaction maps a server record and resolves
 * owner and receiver names from contacts, and toWalnutMTransaction maps back the other way. Splits
 * are held both as a WalnutMSplit list and as an "amount#number, ..." string, and setSplits and
 * setSplitString each rebuild the other from their input.
 */
package com.evdevio.walnut.app.components;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMLocation;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMSplit;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMTransaction;
import com.evdevio.walnut.app.apimodels.ApiSplitgroupsMTransaction;
import com.evdevio.walnut.app.payments.PaymentTransaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SplitTransaction {
    private static final String TAG = "SplitTransaction";

    /**
     * Local row id, returned by both get_id and getGrpTxnId.
     */
    private long _id;
    private String txnUUID;
    private String groupUUID;

    /**
     * Id of this feed object itself, sent as objUuid; txnUUID and groupUUID instead point at the
     * linked transaction and the owning group.
     */
    private String UUID;
    /**
     * App-side type code: 1 split, 2 comment, 3 and 4 settlements, 5 server comment, 6 incomplete
     * settlement, -1 for an unrecognised server type; see the two mapping methods at the end.
     */
    private int type;
    private double amount;
    /**
     * When read from the server this is creationDate seconds times 1000.
     */
    private Date date; // time when user (owner) creates this object
    private Group.GroupMember owner;
    private Group.GroupMember addedBy;

    private String pos;
    private String categories;
    /**
     * Epoch milliseconds on the server side, converted without scaling in both directions.
     */
    private Date txnDate;
    private String note;

    private String placeId;
    private String placeName;
    private Location placeLocation;

    /**
     * Comma-joined "amount#number" entries kept alongside mSplits; only setSplits and
     * setSplitString write it.
     */
    private String splitString;
    private List<WalnutMSplit> mSplits;

    /**
     * Bit value 4 is set when the server marks the record as a cross-group settlement.
     */
    private long flags;
    private Date updatedOnDate;

    public PaymentTransaction mLinkedPaymentTxn;
    public boolean pastGroupSettled;
    public boolean separatorGroupSettled;

    private String senderBank;
    private Group.GroupMember receiver;
    private String receiverBank;
    private boolean receiverFastFundEnabled;
    private boolean WPaySettled;

    /**
     * Set only as a side effect of the first getOwnerContact call, so it is 0 until that call has
     * been made.
     */
    public int ownerColor;
    /**
     * Cached by getOwnerContact and never cleared, so a later owner change is not reflected.
     */
    private ContactInfo ownerContact = null;
    @SuppressWarnings("unused") private ContactInfo receiverContact = null;

    public long get_id() { return _id; }

    public void set_id(long id) { this._id = id;}

    public String getTxnUUID() {
        return txnUUID;
    }

    public void setTxnUUID(String uuid) {
        this.txnUUID = uuid;
    }

    public String getGroupUUID() {
        return groupUUID;
    }

    public void setGroupUUID(String uuid) {
        this.groupUUID = uuid;
    }

    public Group.GroupMember getOwner() {
        return owner;
    }

    /**
     * A malformed JSON string only prints a stack trace and leaves the previous owner in place.
     */
    public void setJsonOwner(String owner) {
        try {
            this.owner = Group.GroupMember.newInstance(new JSONObject(owner));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike getJsonAddedBy this has no null check, so the owner must be set before it is called.
     */
    public String getJsonOwner() {
        return owner.getJsonObject().toString();
    }

    public String getJsonAddedBy() {
        return addedBy!=null ? addedBy.getJsonObject().toString() : null;
    }

    public void setJsonAddedBy(String addedBy) {
        // Null or empty input returns early and keeps any existing addedBy rather than clearing
        // it.
        if(TextUtils.isEmpty(addedBy)) return;
        try {
            this.addedBy = Group.GroupMember.newInstance(new JSONObject(addedBy));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Here formatting should be for displaying purposes, may need access to Android layer
    public String getFormattedOwnerName(Context context) {
        // A missing name is looked up from contacts and written back into the owner object, so
        // later calls skip the lookup; owner must be non-null.
        if(TextUtils.isEmpty(owner.name)) {
            owner.name = ContactsUtil.contactNameLookup(context, owner.number);
        }
        return owner.getFormattedName();
    }

    public ContactInfo getOwnerContact(Context context) {
        // The first call creates and caches the contact and picks ownerColor. The colour is seeded
        // by the length of the name, or of the number when the name is empty, so a ten-digit
        // number with no name passes 10. Later calls return the cached contact whatever Context
        // they pass.
        if(ownerContact == null) {
            ownerContact = ContactInfo.getInstance(context, owner.number, owner.name);
            String name = TextUtils.isEmpty(owner.name) ? owner.number : owner.name;
            ownerColor = WalnutResourceFactory.getRandomColor(context, name.length());
        }
        return ownerContact;
    }

    public void setOwner(Group.GroupMember owner) {
        this.owner = owner;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPos() {
        return pos;
    }

    public void setPos(String pos) {
        this.pos = pos;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public long getFlags() {
        return flags;
    }

    public void setFlags(long flags) {
        this.flags = flags;
    }

    public String getCategories() {
        return categories;
    }

    public void setCategories(String category) {
        this.categories = category;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public Date getTxnDate() {
        return txnDate;
    }

    public void setTxnDate(Date txnDate) {
        this.txnDate = txnDate;
    }

    public Date getUpdatedOnDate() {
        return updatedOnDate;
    }

    public void setUpdatedOnDate(Date updatedOnDate) {
        this.updatedOnDate = updatedOnDate;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public Location getPlaceLocation() {
        return placeLocation;
    }

    public void setPlaceLocation(Location placeLocation) {
        this.placeLocation = placeLocation;
    }

    public Group.GroupMember getAddedBy() {
        return addedBy;
    }

    public void setAddedBy(Group.GroupMember addedBy) {
        this.addedBy = addedBy;
    }

    public void setSplits(List<WalnutMSplit> splits) {
        this.mSplits = splits;

        // A null or empty list clears the string form too, so getSplitString returns null.
        if (this.mSplits == null || this.mSplits.size() <= 0) {
            splitString = null;
            return;
        }

        // Joins the entries with ", ". For example, splits of 12.5 for 111 and 7.5 for 222 become
        // "12.5#111, 7.5#222".
        StringBuilder ret = null;

        for (WalnutMSplit split : this.mSplits) {
            if(ret == null) {
                ret = new StringBuilder(Split.toFormattedString(split));
            } else {
                ret.append(", ");
                ret.append(Split.toFormattedString(split));
            }
        }

        splitString = ret.toString();
    }

    public String getSplitString() {
        return splitString;
    }

    public List<WalnutMSplit> getSplits() {
        return mSplits;
    }

    public void setSplitString(String splits) {
        this.splitString = splits;

        // A null string also nulls the list, and any non-null string replaces the previous list.
        if(this.splitString != null) {
            mSplits = null;
            // The string is split on commas and each piece is trimmed, which removes the space
            // that setSplits puts after each comma.
            String[] splitsArray = this.splitString.split(",");
            // An empty string still yields one empty piece, so the list ends up empty but not
            // null; getSelfContribution then returns 0 rather than null.
            if (splitsArray != null && splitsArray.length > 0) {
                mSplits = new ArrayList<>();
                for (String splitString : splitsArray) {
                    WalnutMSplit split = Split.newWalnutSplitInstance(splitString.trim());
                    // Pieces with no '#', or with '#' as the first character, parse to null and
                    // are skipped; a non-numeric amount throws NumberFormatException out of this
                    // setter.
                    if(split != null) mSplits.add(split);
                }
            }
        } else {
            mSplits = null;
        }
    }

    public boolean mSplitEqually;
    /**
     * Returns the amount of the first split whose mobile number matches the signed-in member. For
     * splits "12.5#111, 7.5#222" with self number 222, this returns 7.5. It returns 0 when the
     * list exists but has no match, or when Otp.getSelf() is null.
     */
    public Double getSelfContribution() {
        if(mSplits != null) {
            for (WalnutMSplit split : mSplits) {
                if(Otp.getSelf() != null) {
                    if (TextUtils.equals(Otp.getSelf().number, split.getMobileNumber())) {
                        return split.getAmount();
                    }
                }
            }
            // return 0 here as mSplits != null, so if self contri is not there, then have 0 contri
            return 0D;
        }
        // null here indicates mSplits is null, i.e., we dont know contributions of users in this txn
        return null;
    }

    public String getSenderBank() {
        return senderBank;
    }

    public void setSenderBank(String bankName) {
        this.senderBank = bankName;
    }

    public Group.GroupMember getReceiver() {
        return receiver;
    }

    /**
     * As with setJsonOwner, a parse failure keeps the previous receiver.
     */
    public void setJsonReceiver(String receiver) {
        try {
            this.receiver = Group.GroupMember.newInstance(new JSONObject(receiver));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no receiver was set, such as for plain splits or comments.
     */
    public String getJsonReceiver() {
        return receiver!=null ? receiver.getJsonObject().toString() : null;
    }

    public String getFormattedReceiverName(Context context) {
        // The receiver must be non-null; as for the owner, a looked-up name is written back into
        // the receiver object.
        if(TextUtils.isEmpty(receiver.name)) {
            receiver.name = ContactsUtil.contactNameLookup(context, receiver.number);
        }
        return receiver.getFormattedName();
    }

    public String getReceiverBank() {
        return receiverBank;
    }

    public void setReceiverBank(String receiverBank) {
        this.receiverBank = receiverBank;
    }

    public boolean isReceiverFastFundEnabled() {
        return receiverFastFundEnabled;
    }

    public void setReceiverFastFundEnabled(boolean fastFundEnabled) {
        this.receiverFastFundEnabled = fastFundEnabled;
    }

    public boolean isWPaySettled() {
        return WPaySettled;
    }

    public void setWPaySettled(boolean WPaySettled) {
        this.WPaySettled = WPaySettled;
    }

    public static class Split {
        // a split holds a mobile number and its share, formatted as "amount#number"

        public static WalnutMSplit newWalnutSplitInstance(double amount, String mobileNumber) {
            WalnutMSplit split = new WalnutMSplit();
            split.setAmount(amount);
            split.setMobileNumber(mobileNumber);

            return split;
        }

        public static WalnutMSplit newWalnutSplitInstance(String formattedString) {
            // The last '#' divides amount from number, so "12.5#111" gives index 4, amount 12.5
            // and number "111". Requiring an index above 0 rejects a missing amount part.
            int hashIndex = formattedString.lastIndexOf("#");
            WalnutMSplit split = null;
            if(hashIndex > 0) {
                split = new WalnutMSplit();
                double amount = Double.parseDouble(formattedString.substring(0, hashIndex));
                split.setAmount(amount);
                split.setMobileNumber(formattedString.substring(hashIndex + 1));
            }
            return split;
        }

        public static String toFormattedString(WalnutMSplit split) {
            // A double concatenates with a decimal point, so 100 becomes "100.0#111", which
            // parseDouble reads back to the same value.
            return (split.getAmount() + "#" + split.getMobileNumber());
        }
    }

    /**
     * Builds a type 1 split owned by the signed-in member and stamped now, copying the purchase
     * details from txn. Passing the splits through setSplits also fills splitString.
     */
    public static SplitTransaction newInstanceFromTransaction(Transaction txn, String UUID,
                                                              String txnUUID,
                                                              Group group, ArrayList<WalnutMSplit> splits) {
        SplitTransaction sTxn = new SplitTransaction();
        sTxn.setUUID(UUID);
        sTxn.setDate(Calendar.getInstance().getTime());
        sTxn.setTxnUUID(txnUUID);
        sTxn.setGroupUUID(group.getUUID());
        sTxn.setType(1);

        sTxn.owner = Otp.getSelf();

        sTxn.setPos(txn.getPos());
        sTxn.setAmount(txn.getAmount());
        sTxn.setTxnDate(txn.getTxnDate());
        sTxn.flags = 0;
        sTxn.setCategories(txn.getTxnCategories());
        sTxn.setNote(txn.getTxnNote());
        sTxn.setPlaceName(txn.getPlaceName());
        sTxn.setPlaceId(txn.getPlaceId());
        sTxn.setPlaceLocation(txn.getPlaceLocation());
        sTxn.setSplits(splits);

        return sTxn;
    }

    /**
     * Builds a type 2 comment with amount 0 and an empty pos; it has no txnUUID, transaction date
     * or splits.
     */
    public static SplitTransaction newInstanceFromComment(String UUID, String groupUUID, String comment) {
        SplitTransaction sTxn = new SplitTransaction();
        sTxn.setUUID(UUID);
        sTxn.setGroupUUID(groupUUID);
        sTxn.setType(2);

        sTxn.owner = Otp.getSelf();

        sTxn.setPos("");
        sTxn.setAmount(0);
        sTxn.setDate(Calendar.getInstance().getTime());
        sTxn.flags = 0;
        sTxn.setNote(comment);

        return sTxn;
    }

    /**
     * Whether the split stands in a staging group of its own (a group made for this one split, not
     * yet a group of the user's). This program makes no staging groups: a split always belongs to a
     * group of the database.
     */
    public boolean isGroupSplit() {
        return false;
    }

    /** The id of the split's staging group; -1: it has none. */
    public long getStagingSplitGroupTxnId() {
        return -1;
    }

    /** The split's id among its group's transactions. */
    public long getGrpTxnId() {
        // Returns the same value as get_id.
        return _id;
    }

    /** A split the Axio API sent; self is whoever is signed in. */
    public static SplitTransaction newInstanceFromApiSplitgroupsMTransaction(Context context, ApiSplitgroupsMTransaction txn,
                                                                             Group.GroupMember self) throws IOException {
        // Converts the API model into a WalnutMTransaction and reuses that mapper, so both inbound
        // paths set fields the same way.
        return newInstanceFromWalnutMTransaction(context, Group.fromApiModel(txn, WalnutMTransaction.class));
    }

    public static SplitTransaction newInstanceFromWalnutMTransaction(Context context, WalnutMTransaction txn) {
        SplitTransaction sTxn = new SplitTransaction();
        // Server flags are copied first and the cross-group bit is ORed in afterwards, so flags 1
        // with the settlement marker gives 5.
        if(txn.getFlags() != null) sTxn.setFlags(txn.getFlags());
        if (txn.getIsCrossGroupSettlement() != null && txn.getIsCrossGroupSettlement()) {
            sTxn.setFlags(sTxn.getFlags() | 4L);
        }
        // updatedAt is used directly as milliseconds, while creationDate below is in seconds.
        if (txn.getUpdatedAt() != null) sTxn.setUpdatedOnDate(new Date(txn.getUpdatedAt()));
        sTxn.setGroupUUID(txn.getGroupUuid());
        sTxn.setTxnUUID(txn.getTxnUuid());
        sTxn.setUUID(txn.getObjUuid());
        // Server types this app does not know become -1.
        sTxn.setType(getAppTypeFromWalnutType(txn.getObjType()));

        sTxn.owner = Group.GroupMember.newInstance(txn.getOwner());
        // An owner equal to the signed-in member takes that member's name; otherwise a contact
        // name replaces the server's name only when the lookup finds one.
        if(sTxn.owner.equals(Otp.getSelf())) {
            sTxn.owner.name = Otp.getSelf().name;
        } else {
            String name = ContactsUtil.contactNameLookup(context, sTxn.owner.number);
            if (!TextUtils.isEmpty(name)) {
                sTxn.owner.name = name;
            }
        }
        if (txn.getAddedBy() != null) sTxn.setAddedBy(Group.GroupMember.newInstance(txn.getAddedBy()));

        sTxn.setPos(txn.getPosname());
        // Wrapper values are null-checked before unboxing; a missing amount leaves 0.
        if (txn.getAmount() != null) sTxn.setAmount(txn.getAmount());
        if (txn.getTxnDate() != null) sTxn.setTxnDate(new Date(txn.getTxnDate()));
        // The 1000L multiplier keeps the arithmetic in long, so 1,500,000,000 seconds becomes
        // 1,500,000,000,000 milliseconds.
        sTxn.setDate(new Date(txn.getCreationDate() * 1000L));
        sTxn.setCategories(txn.getCategory());
        sTxn.setNote(txn.getNotes());
        sTxn.setPlaceId(txn.getPlaceId());
        sTxn.setPlaceName(txn.getPlaceName());
        // The location is rebuilt from latitude and longitude only; other Location fields stay at
        // their defaults.
        if (txn.getLocation() != null) {
            WalnutMLocation location = txn.getLocation();
            Location loc = new Location("Walnut");
            loc.setLatitude(location.getLat());
            loc.setLongitude(location.getLon());
            sTxn.setPlaceLocation(loc);
        }
        sTxn.setSplits(txn.getSplits());

        sTxn.setSenderBank(txn.getSenderBank());
        // The receiver is built only when the server sent a non-empty one, and its name is
        // resolved the same way as the owner's.
        if(txn.getReceiver() != null && !txn.getReceiver().isEmpty()) {
            sTxn.receiver = Group.GroupMember.newInstance(txn.getReceiver());
            if(sTxn.receiver.equals(Otp.getSelf())) {
                sTxn.receiver.name = Otp.getSelf().name;
            } else {
                String name = ContactsUtil.contactNameLookup(context, sTxn.receiver.number);
                if (!TextUtils.isEmpty(name)) {
                    sTxn.receiver.name = name;
                    Log.d(TAG, "receiver name fetched from db "+sTxn.receiver.name);
                }
            }
        }
        sTxn.setReceiverBank(txn.getReceiverBank());

        // Both flags default to false when the server omits them.
        if(txn.getReceiverBankFastFundEnabled() != null)
            sTxn.setReceiverFastFundEnabled(txn.getReceiverBankFastFundEnabled());
        if(txn.getIsWpaySettled() != null)
            sTxn.setWPaySettled(txn.getIsWpaySettled());

        return sTxn;
    }

    /**
     * Builds a type 6 incomplete settlement from owner to receiver. pos holds the receiver's name,
     * so the receiver must be non-null; the transaction UUID, transaction date and flags are left
     * unset.
     */
    public static SplitTransaction newIncompleteSettleInstance(String UUID, String groupUUID, double amount,
                                                                       Group.GroupMember owner, Group.GroupMember receiver,
                                                                       String senderBank, String receiverBank,
                                                                       boolean fastFundEnabled, boolean WPaySettled) {
        SplitTransaction sTxn = new SplitTransaction();
        sTxn.setGroupUUID(groupUUID);
        sTxn.setUUID(UUID);
        sTxn.setType(6);
        sTxn.owner = owner;
        sTxn.receiver = receiver;

        sTxn.setPos(receiver.name);
        sTxn.setAmount(amount);
        sTxn.setDate(Calendar.getInstance().getTime());
        sTxn.setSenderBank(senderBank);
        sTxn.setReceiverBank(receiverBank);
        sTxn.setReceiverFastFundEnabled(fastFundEnabled);
        sTxn.setWPaySettled(WPaySettled);

        return sTxn;
    }


    @Override
    public String toString() {
        // The owner must be non-null, since its JSON is included in the string.
        StringBuilder logString = new StringBuilder(100);
            logString.append(" Type " + type).
                      append(" TxnUUID " + txnUUID).
                      append(" Time " + date).
                      append(" owner " + owner.getJsonObject().toString()).
                      append(" amount " + amount).
                      append(" pos " + pos).
                      append(" placeName " + placeName).
                      append(" flags " + flags);
        return logString.toString();
    }

    /**
     * The caller supplies the device UUID. date, updatedOnDate, the receiver and the bank fields
     * are not copied onto the model; txnDate is sent as epoch milliseconds only when present.
     */
    public WalnutMTransaction toWalnutMTransaction(String deviceUUID) {
        WalnutMTransaction txn = new WalnutMTransaction();
        txn.setObjUuid(getUUID());
        txn.setTxnUuid(getTxnUUID());
        txn.setGroupUuid(getGroupUUID());
        // The owner must be set, because there is no null check here, unlike for addedBy.
        txn.setOwner(owner.toWalnutSplitUser());
        if (getAddedBy() != null) txn.setAddedBy(getAddedBy().toWalnutSplitUser());
        // The type goes through getWalnutTypeFromAppType, so types 3 and 4 both go out as a
        // settlement.
        txn.setObjType(getWalnutTypeFromAppType(getType()));
        txn.setPosname(getPos());
        txn.setAmount(getAmount());
        if (getTxnDate() != null) txn.setTxnDate(getTxnDate().getTime());
        txn.setCategory(getCategories());
        txn.setNotes(getNote());
        txn.setPlaceId(getPlaceId());
        txn.setPlaceName(getPlaceName());
        if (getPlaceLocation() != null) {
            WalnutMLocation location = new WalnutMLocation();
            location.setLat(getPlaceLocation().getLatitude());
            location.setLon(getPlaceLocation().getLongitude());
            txn.setLocation(location);
        }
        txn.setDeviceUuid(deviceUUID);
        txn.setSplits(getSplits());
        txn.setFlags(getFlags());

        return txn;
    }

    /**
     * TextUtils.equals accepts null, so a null or unknown server type falls through to -1.
     */
    public static int getAppTypeFromWalnutType(String WType) {
        if (TextUtils.equals(WType, "split_transaction")) return 1;
        if (TextUtils.equals(WType, "split_comment")) return 2;
        if (TextUtils.equals(WType, "server_comment")) return 5;
        if (TextUtils.equals(WType, "split_settlement")) return 3;
        if (TextUtils.equals(WType, "group_settled")) return 4;
        if (TextUtils.equals(WType, "split_settlement_incomplete")) return 6;
        return -1;
    }

    public static String getWalnutTypeFromAppType(int type) {
        // The mapping is not one-to-one. Types 3 and 4 both become "split_settlement", which reads
        // back as 3. Types 7, 8, 12 and 13 become "split_transaction" and 9 and 10 become
        // "split_comment", which read back as 1 and 2.
        switch(type) {
            case 1: return "split_transaction";
            case 2: return "split_comment";
            case 3: return "split_settlement";
            case 4: return "split_settlement";
            case 5: return "server_comment";
            case 6: return "split_settlement_incomplete";

            case 7:
            case 12: return "split_transaction";
            case 8:
            case 13: return "split_transaction";

            case 9: return "split_comment";
            case 10: return "split_comment";

            // Any other code, including -1, maps to null.
            default: return null;
        }
    }

}
