/*
 * Reads the device's SIM subscriptions through the Android telephony APIs and turns them into
 * parcelable SIM records. Each lookup branches on API level: from Lollipop MR1 it uses
 * SubscriptionManager's active subscription list, and below that it builds a single record from
 * TelephonyManager. getSimSelectedForNumber chains two lookups: it finds the slot that received
 * SMS from a sender by querying the SMS inbox provider, then picks the SIM in that slot from
 * getSimInfo. The other helpers report SIM count and presence, pick a carrier logo drawable from
 * an operator name, and Base64-encode a string.
 */
package com.evdevio.walnut.app.components;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.upi.Components.UPIUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class SimUtil {

    private static final String TAG = "SimUtil";

    /**
     * A flat snapshot of one SIM that can be written to and rebuilt from a Parcel.
     */
    public static class SIM implements Parcelable {

        /**
         * Slot index from SubscriptionInfo; the pre-Lollipop-MR1 path stores
         * TelephonyManager.getSimState() here instead.
         */
        public int mSlotId;
        /**
         * Subscription id; the pre-Lollipop-MR1 path sets 0 because it has no subscriptions.
         */
        public int mSubscriptionId;
        public String mCarrierName;
        /**
         * On the older path this holds getNetworkOperator(), the numeric MCC+MNC code, rather than
         * a display name.
         */
        public String mDisplayName;
        /**
         * Number as reported by the subscription, possibly null or empty; the older path leaves it
         * unset.
         */
        public String mNumber;
        /**
         * ICCID from SubscriptionInfo, or the SIM serial number on the older path.
         */
        public String mSimId;

        public SIM() {
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; changing one side without
         * the other shifts values into the wrong fields.
         */
        protected SIM(Parcel in) {
            mSlotId = in.readInt();
            mSubscriptionId = in.readInt();
            mCarrierName = in.readString();
            mDisplayName = in.readString();
            mNumber = in.readString();
            mSimId = in.readString();
        }

        /**
         * Parcelable requires this so Android can recreate SIM objects and arrays from a Parcel.
         */
        public static final Creator<SIM> CREATOR = new Creator<SIM>() {
            @Override
            public SIM createFromParcel(Parcel in) {
                return new SIM(in);
            }

            @Override
            public SIM[] newArray(int size) {
                return new SIM[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mSlotId);
            dest.writeInt(mSubscriptionId);
            dest.writeString(mCarrierName);
            dest.writeString(mDisplayName);
            dest.writeString(mNumber);
            dest.writeString(mSimId);
        }

        @Override
        public String toString() {
            return "SIM{" +
                    "mSlotId=" + mSlotId +
                    ", mSubscriptionId=" + mSubscriptionId +
                    ", mCarrierName='" + mCarrierName + '\'' +
                    ", mDisplayName='" + mDisplayName + '\'' +
                    ", mNumber='" + mNumber + '\'' +
                    ", mSimId='" + mSimId + '\'' +
                    '}';
        }
    }

    private SubscriptionManager.OnSubscriptionsChangedListener mListener = null;

    /**
     * True only on Lollipop MR1 or later, with READ_PHONE_STATE granted, and with more than one
     * active subscription; a dual-slot phone holding one SIM gives false because active
     * subscriptions are counted, not slots.
     */
    public static boolean doesSupportMultipleSIM(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionManager subscriptionManager = null;
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                subscriptionManager = SubscriptionManager.from(context);
                int activeSubscriptionInfoCount = subscriptionManager.getActiveSubscriptionInfoCount();
                if (activeSubscriptionInfoCount > 1)
                    return true;
            }
        }

        return false;
    }

    /**
     * Returns the Base64 text of the UTF-8 bytes; Base64.DEFAULT wraps long output and ends it
     * with a newline, so "ab" becomes "YWI=\n". Returns null if UTF-8 is reported unsupported; a
     * null str throws.
     */
    public static String getHash(String str) {
        String hash = null;
        try {
            byte[] data = str.getBytes("UTF-8");
            hash = Base64.encodeToString(data, Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return hash;
    }

    /**
     * Builds one SIM per active subscription on Lollipop MR1 or later, or a single SIM from
     * TelephonyManager below that. Returns an empty list when the subscription list is null, and
     * null if anything throws, such as a SecurityException without READ_PHONE_STATE, so callers
     * must check both.
     */
    public static ArrayList<SIM> getSimInfo(Context context) {
        try {
            ArrayList<SimUtil.SIM> simArrayList = new ArrayList<>();
            Log.d(TAG, "Build.VERSION.SDK_INT " + Build.VERSION.SDK_INT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
                List<SubscriptionInfo> subscriptionInfos = subscriptionManager.getActiveSubscriptionInfoList();
                if (subscriptionInfos != null) {
                    for (SubscriptionInfo subscriptionInfo : subscriptionInfos) {
                        SIM sim = new SIM();
                        sim.mSlotId = subscriptionInfo.getSimSlotIndex();
                        sim.mSubscriptionId = subscriptionInfo.getSubscriptionId();
                        sim.mDisplayName = subscriptionInfo.getDisplayName().toString();
                        sim.mCarrierName = subscriptionInfo.getCarrierName().toString();
                        sim.mNumber = subscriptionInfo.getNumber();
                        sim.mSimId = subscriptionInfo.getIccId();
                        Log.d(TAG, "sim " + sim);
                        simArrayList.add(sim);
                    }
                }
            } else {
                // Only one SIM is visible here, so one record is added with subscription id 0 and
                // the SIM state in the slot field.
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    SIM sim = new SIM();
                    sim.mSlotId = telephonyManager.getSimState();
                    sim.mSubscriptionId = 0;
                    sim.mDisplayName = telephonyManager.getNetworkOperator();
                    sim.mCarrierName = telephonyManager.getNetworkOperatorName();
                    sim.mSimId = telephonyManager.getSimSerialNumber();
                    simArrayList.add(sim);
                }
            }

            return simArrayList;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the SIM whose subscription id matches, else the first active one, so a stale id
     * still yields a SIM while any is active. Returns null when none is active or anything throws;
     * the older path ignores subscriptionId.
     */
    public static SIM getSimInfoForSubscriptionId(Context context, int subscriptionId){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
                List<SubscriptionInfo> activeSubscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                Log.d(TAG, "activeSubscriptionInfoList " + activeSubscriptionInfoList.size());
                if (activeSubscriptionInfoList != null && activeSubscriptionInfoList.size() > 0) {
                    SubscriptionInfo subscriptionInfo = null;
                    for (SubscriptionInfo tmpSubscriptionInfo : activeSubscriptionInfoList) {
                        if (tmpSubscriptionInfo.getSubscriptionId() == subscriptionId) {
                            subscriptionInfo = tmpSubscriptionInfo;
                            break;
                        }
                    }

                    // Fall back to the first active subscription
                    if (subscriptionInfo == null)
                        subscriptionInfo = activeSubscriptionInfoList.get(0);

                    SIM sim = new SIM();
                    sim.mSlotId = subscriptionInfo.getSimSlotIndex();
                    sim.mSubscriptionId = subscriptionInfo.getSubscriptionId();
                    sim.mDisplayName = subscriptionInfo.getDisplayName().toString();
                    sim.mCarrierName = subscriptionInfo.getCarrierName().toString();
                    sim.mNumber = subscriptionInfo.getNumber();
                    sim.mSimId = subscriptionInfo.getIccId();
                    return sim;
                }
            } else {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    SIM sim = new SIM();
                    sim.mSlotId = telephonyManager.getSimState();
                    sim.mSubscriptionId = 0;
                    sim.mDisplayName = telephonyManager.getNetworkOperator();
                    sim.mCarrierName = telephonyManager.getNetworkOperatorName();
                    sim.mSimId = telephonyManager.getSimSerialNumber();
                    return sim;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps an operator name to a logo drawable by case-insensitive substring tests in fixed order,
     * the first match winning; "Airtel 4G" lowercases to "airtel 4g", matches "airtel" and returns
     * btw_migrate_airtel. An unmatched name is logged and gets inr_logo; a null name throws.
     */
    public static int getTelecomOperatorEasy(String networkOperatorName) {
        String networkOperatorNameLower = networkOperatorName.toLowerCase();

        if (networkOperatorNameLower.contains("aircel"))
            return R.drawable.btw_migrate_aircel;
        else if (networkOperatorNameLower.contains("airtel"))
            return R.drawable.btw_migrate_airtel;
        else if (networkOperatorNameLower.contains("vodafone"))
            return R.drawable.btw_migrate_vodafone;
        else if (networkOperatorNameLower.contains("vodafone in"))
            return R.drawable.btw_migrate_vodafone;
        else if (networkOperatorNameLower.contains("telenor"))
            return R.drawable.btw_migrate_telenor;
        else if (networkOperatorNameLower.contains("bsnl"))
            return R.drawable.btw_migrate_bsnl;
        else if (networkOperatorNameLower.contains("!dea"))
            return R.drawable.btw_migrate_idea;
        else if (networkOperatorNameLower.contains("idea"))
            return R.drawable.btw_migrate_idea;
        else if (networkOperatorNameLower.contains("reliance"))
            return R.drawable.btw_migrate_reliance;
        else if (networkOperatorNameLower.contains("mtnl"))
            return R.drawable.btw_migrate_mtnl;
        else if (networkOperatorNameLower.contains("mts"))
            return R.drawable.btw_migrate_mts;
        else if (networkOperatorNameLower.contains("jio"))
            return R.drawable.btw_migrate_jio;
        else if (networkOperatorNameLower.contains("jio 4g"))
            return R.drawable.btw_migrate_jio;
        else if (networkOperatorNameLower.contains("tata docomo"))
            return R.drawable.btw_migrate_tatadocomo;
        else
            Log.e(TAG, "Unknown Telecom Operator name " + networkOperatorName);

        return R.drawable.inr_logo;
    }

    /**
     * Asks the SMS inbox provider for the sub_id of messages whose uppercased address contains the
     * trimmed, uppercased senderID, so " ax-pay " becomes the pattern "%AX-PAY%"; rows with sub_id
     * -1 are filtered out by the query. Returns -1 when the query is denied or fails, finds
     * nothing, or no row maps to an active subscription with a known slot.
     */
    public static int getSimSlotFromSmsSender(String senderID, Context context) {
        Uri message = Uri.parse("content://sms/inbox");
        Cursor cur = null;
        // Security and SQL failures are only printed, leaving cur null so the method falls through
        // to -1.
        try {
            cur = context.getContentResolver().query(message,
                    new String[]{
                            "sub_id"
                    },
                    "upper(address) LIKE ? AND sub_id != -1",
                    new String[]{
                            "%" + senderID.trim().toUpperCase() + "%"
                    },
                    null);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        int slotID = -1;
        if (cur != null && cur.getCount() > 0) {
            cur.moveToFirst();
            // Rows come in the provider's default order since no sort order is passed; the first
            // sub_id that still resolves to an active subscription with a slot decides the result,
            // skipping subscriptions that are no longer active.
            while (!cur.isAfterLast()) {
                int subid = cur.getInt(cur.getColumnIndexOrThrow("sub_id"));
                SubscriptionInfo subscriptionInfo = SubscriptionManager.from(context).getActiveSubscriptionInfo(subid);
                if(subscriptionInfo != null && subscriptionInfo.getSimSlotIndex() != -1) {
                    slotID = subscriptionInfo.getSimSlotIndex();
                    break;
                }
                cur.moveToNext();
            }
        }
        if (cur != null)
            cur.close();

        return slotID;
    }

    /**
     * The SIM in the slot that last received an SMS from this number, or null when that slot is
     * unknown or holds no active SIM. A reply then goes out on the same SIM.
     */
    public static SIM getSimSelectedForNumber(Context context, String number) {
        // Either lookup can fail on its own: a -1 slot or a null list returns null without
        // scanning.
        int slotId = getSimSlotFromSmsSender(number, context);
        ArrayList<SIM> simList = getSimInfo(context);
        if (slotId != -1 && simList != null) {
            for (SIM sim : simList) {
                if (sim.mSlotId == slotId) {
                    return sim;
                }
            }
        }
        return null;
    }

    /**
     * From Lollipop MR1 this checks that the SIM chosen for UPI is still active: true only when
     * UPIUtil's stored subscription id, other than -1, is among the active subscriptions, so a
     * phone with SIMs but no UPI choice gives false, as does a SecurityException. Below that
     * level, any SIM state except ABSENT counts as present.
     */
    public static boolean isSimPresent(Context context) {
        boolean isSimInserted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
            List<SubscriptionInfo> subscriptionInfos = null;
            try {
                subscriptionInfos = subscriptionManager.getActiveSubscriptionInfoList();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            int selectedSimSubscriptionId = UPIUtil.getUPISelectedSimSubscriptionId(context);
            if (selectedSimSubscriptionId != -1 && subscriptionInfos != null) {
                for (SubscriptionInfo subscriptionInfo : subscriptionInfos) {
                    if (subscriptionInfo != null && selectedSimSubscriptionId == subscriptionInfo.getSubscriptionId()) {
                        isSimInserted = true;
                        break;
                    }
                }
            }
        } else {
            TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT)
                isSimInserted = true;
        }
        return isSimInserted;
    }
}
