/*
 * Holds one split group as the app keeps it: its name, type, owner, members, bit flags, spending
 * totals and pairwise balances. It moves the group between three forms: JSON strings for members,
 * owner and balances, the endpoints client's WalnutMGroup, and a Contact for display. Members are
 * GroupMember values that compare equal by phone number ignoring case, so addMember, removeMember,
 * the self checks against Otp.getSelf() and doesContainSameMembers all match on number alone. The
 * name-formatting methods look up missing names in the phone's contacts and write the result back
 * into the member, so later calls reuse it. setOwner also adds the owner to members, so a later
 * setMembers call replaces that list, owner included.
 */
package com.evdevio.walnut.app.components;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMBalance;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMGroup;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMSplitUser;
import com.evdevio.walnut.app.apimodels.ApiSplitgroupsMGroup;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.gson.GsonBuilder;
import com.google.gson.LongSerializationPolicy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.evdevio.walnut.app.R;
public class Group implements Serializable {

    /**
     * Server-side identifier; toWalnutMGroup copies it only when it is not null, so a group
     * without one is sent with no uuid.
     */
    private String UUID;
    /**
     * Row id in the local database; getGrpId returns the same value.
     */
    private long _id;
    private String name;
    private GroupMember owner;
    private ArrayList<GroupMember> members;
    /**
     * Kept and returned as the raw string; nothing in this class parses it.
     */
    private String memberContributionJson;
    private int type;
    /**
     * Bit set read through the Flag masks: for example 6 means both PRIVATE_GROUP (2) and
     * GROUP_UNFETCHED (4) are on.
     */
    private int flags;
    private long lastSyncTime;
    /**
     * The money totals are boxed Doubles, so they can stay null, which is distinct from 0.0;
     * callers unboxing them must check for null first.
     */
    private Double totalSpends = null;
    private Double yourShare = null;
    private Double yourContribution = null;
    private Double youSettled = null;
    private Double youReceived = null;
    private Double youOwe = null;
    private String message;
    private int colorIndex;

    public long updatedTime = 0;
    public boolean fetching = false;
    public ArrayList<Contact> mySettlements;
    /**
     * Transient: a Group passed through Java serialization comes back with null balances, as it
     * does with the three image fields below.
     */
    private transient List<WalnutMBalance> memberBalances;
    // The group image as the Axio API names it: the server's default picture, the uploaded one and
    // the local copy of the uploaded one. They are not stored in the database.
    private transient String defaultImageUrl;
    private transient String uploadedImageName;
    private transient String uploadedImageLocalPath;

    /**
     * Projection for the second contacts query in getThumbnail, which reads only the photo blob.
     */
    private static final String[] FRIEND_PHOTO_PROJECTION = {
            ContactsContract.CommonDataKinds.Photo.PHOTO,
    };
    private static final String TAG = Group.class.getSimpleName();

    /**
     * The type decides naming: SELF groups are shown by their other members' names, MULTI_USER
     * groups by their own name.
     */
    public static interface Type {
        public static final int SELF = 1; // or single user group
        public static final int MULTI_USER = 2;
    }

    /**
     * Single-bit masks into flags; bit 0 is used by neither.
     */
    public static interface Flag {
        public static final int PRIVATE_GROUP = 1 << 1;
        public static final int GROUP_UNFETCHED = 1 << 2;
    }

    /**
     * Members and owner start null and flags at 0; setOwner or addMember creates the member list.
     */
    public Group(String name, int type) {
        super();
        this.name = name;
        this.type = type;
    }

    public long get_id() {
        return _id;
    }

    /**
     * @param _id the _id to set
     */
    public void set_id(long _id) {
        this._id = _id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * @return the uUID
     */
    public String getUUID() {
        return UUID;
    }

    /**
     * @param uuid the uUID to set
     */
    public void setUUID(String uuid) {
        UUID = uuid;
    }

    public boolean isSingleUserGroup(){
        return type == Type.SELF;
    }

    public boolean isSelfOwnedGroup(){
        // Compares by phone number through GroupMember.equals; owner must already be set.
        return owner.equals(Otp.getSelf());
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public Double getTotalSpends() {
        return totalSpends;
    }

    public void setTotalSpends(Double totalSpends) {
        this.totalSpends = totalSpends;
    }

    public Double getYourShare() {
        return yourShare;
    }

    public void setYourShare(Double yourShare) {
        this.yourShare = yourShare;
    }

    public Double getYourContribution() {
        return yourContribution;
    }

    public void setYourContribution(Double yourContribution) {
        this.yourContribution = yourContribution;
    }

    public Double getYouSettled() {
        return youSettled;
    }

    public void setYouSettled(Double youSettled) {
        this.youSettled = youSettled;
    }

    public Double getYouOwe() {
        return youOwe;
    }

    public void setYouOwe(Double youOwe) {
        this.youOwe = youOwe;
    }

    public Double getYouReceived() {
        return youReceived;
    }

    public void setYouReceived(Double youReceived) {
        this.youReceived = youReceived;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public void setColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isPrivateGroup(){
        // With a one-bit mask the masked value is either 0 or the mask itself, so > 0 tests
        // whether the bit is set.
        return ((flags & Flag.PRIVATE_GROUP) > 0);
    }

    public void setPrivateGroup(boolean on){
        if(on) {
            // The literal shift equals Flag.PRIVATE_GROUP; clearing with the inverted mask leaves
            // every other bit untouched.
            flags |= (1 << 1);
        } else {
            flags &= ~(1 << 1);
        }
    }

    public boolean isGroupUnfetched(){
        return ((flags & Flag.GROUP_UNFETCHED) > 0);
    }

    public void setGroupUnfetched(boolean on){
        if(on) {
            // Same pattern for Flag.GROUP_UNFETCHED (value 4).
            flags |= (1 << 2);
        } else {
            flags &= ~(1 << 2);
        }
    }

    /**
     * Missing keys give empty strings from optString rather than null.
     */
    private static WalnutMSplitUser toWalnutMSplitUser(JSONObject jsonObject) {
        WalnutMSplitUser walnutMSplitUser = new WalnutMSplitUser();
        walnutMSplitUser.setMobileNumber(jsonObject.optString("mobile_number"));
        walnutMSplitUser.setName(jsonObject.optString("name"));
        return walnutMSplitUser;
    }

    /**
     * When each balance has its JSON factory set, as setMemberBalancesJson does, it prints as a
     * JSON object, so the list's bracketed, comma-separated toString gives an array that
     * setMemberBalancesJson can parse back; null stays null, not an empty array.
     */
    public String getMemberBalancesJson(){
        if(memberBalances == null){
            return null;
        }
        return memberBalances.toString();
    }

    public List<WalnutMBalance> getMemberBalances() {
        return memberBalances;
    }

    public void setMemberBalances(List<WalnutMBalance> memberBalances) {
        this.memberBalances = memberBalances;
    }

    /**
     * Always replaces the list first, so a null argument leaves an empty list rather than null.
     * Each element needs m_from and m_to objects and a numeric amount; a JSONException ends the
     * loop and keeps the balances parsed before the bad element.
     */
    public void setMemberBalancesJson(String jsonMemberBalances){
        memberBalances = new ArrayList<>();
        if(jsonMemberBalances == null){
            return;
        }

        // One factory is shared by all parsed balances; it is what lets getMemberBalancesJson
        // print them as JSON.
        AndroidJsonFactory factory = new AndroidJsonFactory();
        try {
            JSONArray jsonArray = new JSONArray(jsonMemberBalances);
            for (int i=0; i<jsonArray.length(); i++){
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                WalnutMBalance walnutMBalance = new WalnutMBalance();
                walnutMBalance.setFactory(factory);
                walnutMBalance
                        .setMFrom(toWalnutMSplitUser(jsonObject.getJSONObject("m_from")))
                        .setMTo(toWalnutMSplitUser(jsonObject.getJSONObject("m_to")))
                        .setAmount(jsonObject.getDouble("amount"));
                memberBalances.add(walnutMBalance);
            }
        } catch (JSONException e) {
            // do nothing
        }
    }

    public String getMemberContributionJson() {
        return memberContributionJson;
    }

    public void setMemberContributionJson(String memberContributionJson) {
        this.memberContributionJson = memberContributionJson;
    }

    /**
     * Produces the array form that setMembers(String) reads back; members must not be null.
     */
    public String getJsonMembers() {
        JSONArray membersArray = new JSONArray();

        for(GroupMember member : members) {
            membersArray.put(member.getJsonObject());
        }

        return membersArray.toString();
    }

    /**
     * A maxNos of -1 lists every member except self; any other value lists at most that many and
     * appends a count of the rest, so four others with maxNos 2 give "Ann, Bob, +2". A member
     * without a name gets one from the contacts lookup; if that is still empty, the number is
     * shown.
     */
    public String getFormattedMemberNamesWithoutSelf(Context context, int maxNos) {
        StringBuilder stringBuilder = new StringBuilder();
        boolean firstName = true;
        boolean selfMember;

        if(maxNos==-1){
            for(GroupMember member : members) {
                selfMember = member.equals(Otp.getSelf());
                if (selfMember) {
                    continue;
                }

                if(!firstName) {
                    stringBuilder.append(", ");
                }
                if(!TextUtils.isEmpty(member.name)) {
                    stringBuilder.append(member.name);
                } else {
                    // The looked-up name is stored on the member, so the next call skips the
                    // contacts query.
                    member.name = ContactsUtil.contactNameLookup(context, member.number);
                    if (!TextUtils.isEmpty(member.name))
                        stringBuilder.append(member.name);
                    else
                        stringBuilder.append(member.number);
                }

                firstName = false;
            }
        } else {
            int nextMembers = 0;

            for (GroupMember member : members) {
                selfMember = member.equals(Otp.getSelf());
                if (selfMember)
                    continue;

                // While budget is left, list this member and spend one; once it reaches 0, the
                // remaining members are only counted.
                if (maxNos>0) {
                    maxNos--;
                    if (!firstName)
                        stringBuilder.append(", ");

                    if(!TextUtils.isEmpty(member.name)) {
                        stringBuilder.append(member.name);
                    } else {
                        member.name = ContactsUtil.contactNameLookup(context, member.number);
                        if (!TextUtils.isEmpty(member.name))
                            stringBuilder.append(member.name);
                        else
                            stringBuilder.append(member.number);
                    }

                    firstName = false;
                } else {
                    nextMembers++;
                }
            }
            if(nextMembers>0) {
                stringBuilder.append(", +" + nextMembers);
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Unlike the method above, self is included and shown as "You", and the owner gets "(owner)"
     * in italics. maxNos drops by one for each member shown; once it falls to nextMembers (still
     * 0), the rest are counted, so maxNos 2 with four members gives "A, B, +2". A negative maxNos
     * fails the maxNos >= 0 test every time, so all members are listed.
     */
    public SpannableStringBuilder getSpannableMemberNames(Context context, int maxNos){
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();

        boolean firstName = true;
        int nextMembers = 0;
        for(GroupMember member : members) {
            if(nextMembers >= maxNos && maxNos >= 0){
                nextMembers++;
                continue;
            } else {
                maxNos--;
            }

            if(!firstName)
                stringBuilder.append(", ");

            if(member.equals(Otp.getSelf())) {
                if(member.equals(owner)){
                    int start = stringBuilder.length();
                    stringBuilder.append("You(owner)");
                    // The span covers only the text just appended: the length is recorded before
                    // appending and read again after.
                    stringBuilder.setSpan(new StyleSpan(Typeface.ITALIC), start, stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    stringBuilder.append("You");
                }
            } else if(member.equals(owner)) {
                int start = stringBuilder.length();
                if(!TextUtils.isEmpty(member.name)) {
                    stringBuilder.append(member.name);
                } else {
                    member.name = ContactsUtil.contactNameLookup(context, member.number);
                    if (!TextUtils.isEmpty(member.name))
                        stringBuilder.append(member.name);
                    else
                        stringBuilder.append(member.number);
                }
                stringBuilder.append("(owner)");
                stringBuilder.setSpan(new StyleSpan(Typeface.ITALIC), start, stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if(!TextUtils.isEmpty(member.name)) {
                stringBuilder.append(member.name);
            } else {
                member.name = ContactsUtil.contactNameLookup(context, member.number);
                if(!TextUtils.isEmpty(member.name)) {
                    stringBuilder.append(member.name);
                } else {
                    stringBuilder.append(member.number);
                }
            }

            firstName = false;
        }

        if(nextMembers > 0) {
            stringBuilder.append(", +" + nextMembers);
        }

        return stringBuilder;
    }

    /**
     * Returns a new list; the group's own list is not changed.
     */
    public ArrayList<GroupMember> getMembersWithoutSelf() {
        ArrayList<GroupMember> tmpList = new ArrayList<>();

        for(GroupMember member : members) {
            if(member.equals(Otp.getSelf()))
                continue;
            tmpList.add(member);
        }

        return tmpList;
    }

    /**
     * An empty array leaves the current members untouched. An entry without a number throws from
     * GroupMember.newInstance; the exception is printed and members keeps the entries read before
     * it.
     */
    public void setMembers(String jsonMembers) {
        try {
            JSONArray membersArray = new JSONArray(jsonMembers);
            if(membersArray.length() > 0) {
                members = new ArrayList<>();
                for (int k=0; k < membersArray.length(); k++) {
                    GroupMember groupMember = GroupMember.newInstance(membersArray.getJSONObject(k));
                    if(groupMember != null)
                        members.add(groupMember);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the given list itself, so later addMember or removeMember calls also change the
     * caller's list.
     */
    public void setMembers(ArrayList<GroupMember> members) {
        this.members = members;
    }

    public ArrayList<GroupMember> getMembers() {
        return members;
    }

    /**
     * Matches the number exactly with TextUtils.equals, which is case-sensitive, unlike
     * GroupMember.equals; returns null when there are no members or no match.
     */
    public GroupMember getMemberBy(String number) {
        if(members != null) {
            for(GroupMember member : members) {
                if(TextUtils.equals(member.number, number)) {
                    return member;
                }
            }
        }
        return null;
    }

    public String getJsonOwner() {
        return owner.getJsonObject().toString();
    }

    /**
     * The owner is also added to members unless a member with the same number is already there.
     */
    public void setOwner(String jsonOwner) {
        try {
            owner = GroupMember.newInstance(new JSONObject(jsonOwner));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.addMember(owner);
    }

    public void setOwner(GroupMember owner) {
        this.owner = owner;
        this.addMember(this.owner);
    }

    /**
     * Sorts both groups' member lists in place by number, so both groups keep the new order
     * afterwards. It then compares them position by position with GroupMember.equals; lists of
     * different sizes return false at once.
     */
    public static boolean doesContainSameMembers(Group group1, Group group2) {
        Collections.sort(group1.members, new Comparator<GroupMember>() {
            @Override
            public int compare(GroupMember groupMember1, GroupMember groupMember2) {
                return groupMember1.number.compareTo(groupMember2.number);
            }
        });

        Collections.sort(group2.members, new Comparator<GroupMember>() {
            @Override
            public int compare(GroupMember groupMember1, GroupMember groupMember2) {
                return groupMember1.number.compareTo(groupMember2.number);
            }
        });

        if(group1.members.size() == group2.members.size()) {
            for (int i=0, n=group1.members.size(); i<n; ++i) {
                if(!group1.members.get(i).equals(group2.members.get(i))) {
                    return false;
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * The duplicate check uses GroupMember.equals, that is, phone number ignoring case. With no
     * list yet, one is created holding just this member.
     */
    public void addMember(GroupMember member) {
        boolean add = true;
        if(members != null) {
            for (GroupMember tmpMember : members) {
                if (tmpMember.equals(member)) {
                    add = false;
                    break;
                }
            }
            if(add) {
                members.add(member);
            }
        } else {
            members = new ArrayList<>();
            members.add(member);
        }

    }

    /**
     * Removes only the first member whose number matches; nothing happens if members is null or
     * nothing matches.
     */
    public void removeMember(GroupMember member) {
        GroupMember deleteMember = null;
        if(members != null) {
            for (GroupMember tmpMember : members) {
                if (tmpMember.equals(member)) {
                    deleteMember = tmpMember;
                    break;
                }
            }

            if(deleteMember != null)
                members.remove(deleteMember);
        }
    }

    /**
     * For a SELF group the contact is the last member that is not self, because the loop does not
     * stop at the first, with its name and contact photo. If every member is self, it falls back
     * to self's number, the group name and a group icon in the group's color. For other types the
     * contact's number field holds the other members' names joined by commas, e.g. "Ann, Bob".
     * Both branches copy the private flag to the contact.
     */
    public Contact convertToContact(Context context) {
        Contact contact = null;

        if(type == Type.SELF) {
            for (GroupMember member : members) {
                if (!member.equals(Otp.getSelf())) {
                    contact = new Contact(member.number);
                    contact.setDisplayName(member.name);
                    contact.setThumbnail(getThumbnail(context, contact.getPhoneNo(), member.name, true));
                }
            }

            if(contact == null) {
                contact = new Contact(Otp.getSelf().number);
                contact.setDisplayName(name);
                contact.setThumbnail(WalnutResourceFactory.getFilledDrawable(context,
                            R.drawable.ic_group_thumb,
                            WalnutResourceFactory.getGroupColor(context,this)));
            }
        } else {
            contact = new Contact(getFormattedMemberNamesWithoutSelf(context,-1));
            contact.setDisplayName(name);
            contact.setThumbnail(WalnutResourceFactory.getFilledDrawable(context,
                    R.drawable.ic_group_thumb,
                    WalnutResourceFactory.getGroupColor(context,this)));
        }

        if(contact != null && isPrivateGroup())
            contact.isPrivateGroup = true;

        return contact;
    }

    /**
     * Returns a drawable for the contact matching userHandle, or null when there is no contacts
     * permission, no matching contact or no photo blob. A null name skips the query and gives a
     * person icon colored from the length of userHandle. A contact whose photo id is 0 or less
     * gets an emoji-style drawable from the first code point of name, in the group's color.
     */
    private Drawable getThumbnail(Context context, String userHandle, String name, boolean circular) {
        Drawable thumbnail = null;
        float cornerRadius=15;

        //dp -> px
        cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cornerRadius, context.getResources().getDisplayMetrics());

        if (name == null) {
            thumbnail = WalnutResourceFactory.getFilledDrawable(context, R.drawable.ic_person_white_24dp, WalnutResourceFactory.getRandomColor(context, userHandle.length()));
        } else {
            // The number is URI-encoded so characters such as '+' survive as a path segment.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(userHandle));
            if(!ContactsUtil.hasContactPermission(context))
                return thumbnail;

            Cursor friendCursor = null, userCursor = null;
            try {
                // A SecurityException is logged and leaves the cursor null, so the lookup simply
                // yields no thumbnail.
                friendCursor = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.PHOTO_ID}, null, null, null);
            } catch (SecurityException se) {
                Log.d(TAG, " Security Exception while reading contacts");
            }

            if (friendCursor != null && friendCursor.getCount() > 0) {
                if (friendCursor.moveToFirst()) {
                    int friendPhotoIDIndex = friendCursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_ID);
                    int userPhotoID = friendCursor.getInt(friendPhotoIDIndex);
                    if (userPhotoID > 0) {
                        // The photo id names a row in the Data table; its PHOTO column holds the
                        // thumbnail bytes.
                        Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, userPhotoID);
                        try {
                            userCursor = context.getContentResolver().query(photoUri, FRIEND_PHOTO_PROJECTION, null, null, null);
                        } catch (SecurityException se) {
                            Log.d(TAG, " Security Exception while reading contacts : " + se);
                        }
                        if (userCursor != null && userCursor.getCount() > 0) {
                            if (userCursor.moveToFirst()) {
                                try {
                                    int columnIndex = userCursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO);
                                    byte[] thumbBlob = userCursor.getBlob(columnIndex);
                                    if (thumbBlob != null) {
                                        ByteArrayInputStream thumbStream = new ByteArrayInputStream(thumbBlob);
                                        // Decodes straight from the blob bytes; circular rounding
                                        // ignores cornerRadius.
                                        RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), thumbStream);
                                        if (circular)
                                            roundDrawable.setCircular(true);
                                        else
                                            roundDrawable.setCornerRadius(cornerRadius);
                                        thumbnail = roundDrawable;
                                    }
                                } finally {
                                    userCursor.close();
                                }
                            }
                        }
                    } else {
                        thumbnail = WalnutResourceFactory.getFilledEmojiDrawable(context, WalnutResourceFactory.getGroupColor(context, this), name.codePointAt(0));
                    }
                }

                friendCursor.close();
            }

            if(friendCursor != null){
                friendCursor.close();
            }

        }

        return thumbnail;
    }

    @Override
    public String toString() {
        // Calls getJsonOwner, so the owner must be set before this is used.
        return "\nGroup Name " + name
                + "\nOwner " + getJsonOwner()
                + "\nMembers " + getJsonMembers()
                + "\nUUID:" + getUUID()
                + "\nLast Sync Time:" + getLastSyncTime()
                + "\nMember Balances" + getMemberBalances()
                + "\nTotalSpends" + getTotalSpends();
    }

    /**
     * A member identified by phone number, with an optional name. Equality is by number ignoring
     * case and also accepts a WalnutMSplitUser with the same mobile number, so members can be
     * checked against server users directly.
     */
    public static class GroupMember implements Serializable {
        public String name;
        public String number;

        /**
         * Leaves out the name key when name is empty, so newInstance(JSONObject) reads it back as
         * null; returns null only if a put throws.
         */
        public JSONObject getJsonObject() {
            try {
                JSONObject jsonObject = new JSONObject();
                if(!TextUtils.isEmpty(name))
                    jsonObject.put("name", name);

                jsonObject.put("number", number);
                return jsonObject;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        public String getFormattedName(){
            if(!TextUtils.isEmpty(name))
                return name;
            else
                return number;
        }

        /**
         * Parses "name#number", splitting at the last '#' so a '#' inside the name is kept:
         * "A#B#123" gives name "A#B" and number "123". With no '#' (index -1) or a leading '#'
         * (index 0) there is no name, and the number is what follows the index: "123" stays "123"
         * and "#123" gives "123".
         */
        @Deprecated
        public static GroupMember newInstanceOldFormat(String currentmember){
            int hashIndex = currentmember.lastIndexOf("#");
            GroupMember groupMember;
            if(hashIndex > 0) {
                groupMember = new GroupMember();
                groupMember.name = currentmember.substring(0, hashIndex);
                groupMember.number = currentmember.substring(hashIndex + 1);
            } else {
                groupMember = new GroupMember();
                groupMember.number = currentmember.substring(hashIndex + 1);
            }
            return groupMember;
        }

        /**
         * name is null when the key is absent; a missing number throws JSONException.
         */
        public static GroupMember newInstance(JSONObject jsonObject) throws JSONException {
            GroupMember groupMember = new GroupMember();
            groupMember.name = jsonObject.optString("name", null);
            groupMember.number = jsonObject.getString("number");
            return groupMember;
        }

        public static GroupMember newInstance(WalnutMSplitUser walnutMSplitUser){
            GroupMember groupMember = new GroupMember();
            groupMember.name = walnutMSplitUser.getName();
            groupMember.number = walnutMSplitUser.getMobileNumber();
            return groupMember;
        }

        public GroupMember(){
            super();
        }
        public GroupMember(String name, String number) {
            super();
            this.name = name;
            this.number = number;
        }

        public GroupMember(Contact contact){
            super();
            this.name = contact.getDisplayName();
            this.number = contact.getPhoneNo();
        }

        /**
         * This side's number must not be null; a null number in the argument compares unequal.
         */
        @Override
        public boolean equals(Object obj) {
            if(obj instanceof GroupMember) {
                return number.equalsIgnoreCase(((GroupMember) obj).number);
            } else if (obj instanceof WalnutMSplitUser) {
                return number.equalsIgnoreCase(((WalnutMSplitUser) obj).getMobileNumber());
            }
            return false;
        }

        public WalnutMSplitUser toWalnutSplitUser() {
            WalnutMSplitUser walnutMSplitUser = new WalnutMSplitUser();
            walnutMSplitUser.setName(name);
            walnutMSplitUser.setMobileNumber(number);
            return walnutMSplitUser;
        }
    }

    /**
     * Owner and members must be non-null. The owner is sent both as owner and, when it is in the
     * list, among the members.
     */
    public WalnutMGroup toWalnutMGroup(String deviceUUID) {
        WalnutMGroup walnutMGroup = new WalnutMGroup();

        walnutMGroup.setName(name);
        walnutMGroup.setOwner(owner.toWalnutSplitUser());

        ArrayList<WalnutMSplitUser> walnutMSplitUsers = new ArrayList<>(members.size());

        for (GroupMember groupMember : members) {
            walnutMSplitUsers.add(groupMember.toWalnutSplitUser());
        }
        walnutMGroup.setMembers(walnutMSplitUsers);

        if(getUUID() != null) {
            walnutMGroup.setUuid(getUUID());
        }

        walnutMGroup.setDeviceUuid(deviceUUID);
        walnutMGroup.setPrivate(isPrivateGroup());

        return walnutMGroup;
    }

    /** The group's id in the database, as the group screens name it. */
    public long getGrpId() {
        return _id;
    }

    public GroupMember getOwner() {
        return owner;
    }

    public String getDefaultImageUrl() {
        return defaultImageUrl;
    }

    public void setDefaultImageUrl(String defaultImageUrl) {
        this.defaultImageUrl = defaultImageUrl;
    }

    public String getUploadedImageName() {
        return uploadedImageName;
    }

    public void setUploadedImageName(String uploadedImageName) {
        this.uploadedImageName = uploadedImageName;
    }

    public String getUploadedImageLocalPath() {
        return uploadedImageLocalPath;
    }

    public void setUploadedImageLocalPath(String uploadedImageLocalPath) {
        this.uploadedImageLocalPath = uploadedImageLocalPath;
    }

    /**
     * An object of the Axio API read as the endpoints client's object of the same JSON (the same
     * keys; the client's longs are JSON strings).
     */
    public static <T> T fromApiModel(Object apiModel, Class<T> type) throws IOException {
        // Round trip through JSON text: Gson writes the API object, then the endpoints factory
        // parses that text as type; a parse failure surfaces as IOException.
        String json = new GsonBuilder().setLongSerializationPolicy(LongSerializationPolicy.STRING).create().toJson(apiModel);
        return new AndroidJsonFactory().fromString(json, type);
    }

    /** A group the Axio API sent, with its image; self is whoever is signed in. */
    public static Group newInstanceFromWalnutGroup(Context context, ApiSplitgroupsMGroup apiGroup, GroupMember self) throws IOException {
        Group group = newInstanceFromWalnutGroup(context, fromApiModel(apiGroup, WalnutMGroup.class));
        // The image fields come from the API object itself, after the conversion.
        group.setDefaultImageUrl(apiGroup.getDefaultImageUrl());
        group.setUploadedImageName(apiGroup.getUploadedImageName());
        return group;
    }

    public static Group newInstanceFromWalnutGroup (Context context, WalnutMGroup walnutMGroup){
        // Two or fewer members make a SELF group, e.g. self plus one friend; three or more give
        // MULTI_USER.
        int type = (walnutMGroup.getMembers().size()<=2)?Type.SELF:Type.MULTI_USER;

        Group group = new Group(walnutMGroup.getName(), type);
        group.setUUID(walnutMGroup.getUuid());
        String number;

        // Owner name: self's own name if the owner is self, else the contacts name when one is
        // found, otherwise whatever name the server sent.
        GroupMember groupMember = GroupMember.newInstance(walnutMGroup.getOwner());
        if(groupMember.equals(Otp.getSelf())) {
            groupMember.name = Otp.getSelf().name;
        } else {
            number = ContactsUtil.contactNameLookup(context, groupMember.number);
            if(!TextUtils.isEmpty(number)) {
                groupMember.name = number;
            }
        }

        // setOwner also puts the owner into a new member list, but setMembers below replaces that
        // list with the server's members.
        group.setOwner(groupMember);

        ArrayList<GroupMember> groupMembers = new ArrayList<>();

        for (WalnutMSplitUser splitUser : walnutMGroup.getMembers()) {
            groupMember = GroupMember.newInstance(splitUser);

            if(groupMember.equals(Otp.getSelf())) {
                groupMember.name = Otp.getSelf().name;
            } else {
                number = ContactsUtil.contactNameLookup(context, groupMember.number);
                if(!TextUtils.isEmpty(number)) {
                    groupMember.name = number;
                }
            }
            groupMembers.add(groupMember);
        }

        group.setMembers(groupMembers);

        // getPrivate is a boxed Boolean that may be null; only an explicit true sets the flag.
        if(walnutMGroup.getPrivate() != null && walnutMGroup.getPrivate()){
            group.setPrivateGroup(true);
        }

        return group;
    }

    public String getGroupName(Context context){
        // SELF groups are named by all their other members (-1 means no limit); other groups by
        // their own name.
        if(getType() == Type.SELF)
            return getFormattedMemberNamesWithoutSelf(context, -1);
        else
            return getName();
    }

    public String getFormattedGroupName(Context context){
        // Same choice, but a multi-user group's name gets " group" appended, e.g. "Trip" becomes
        // "Trip group".
        if(getType() == Type.SELF)
            return getFormattedMemberNamesWithoutSelf(context, -1);
        else
            return getName() + " group";
    }

}
