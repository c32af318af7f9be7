/*
 * Holds one detected ATM withdrawal as a mutable record, keeps at most one such record as JSON in
 * SharedPreferences, and converts it to the backend WalnutMATM model. Unknown values are marked by
 * sentinels so that toWalnutMATM and StoreAndGet can skip them: -1 for times and accuracy, 360 for
 * coordinates, and null for text. StoreAndGet merges a record into the stored one when their
 * transaction UUIDs match and replaces it otherwise. Get returns the stored record only for a
 * matching UUID.
 */
package com.evdevio.walnut.app.components;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMATM;
import com.google.gson.Gson;

import java.util.ArrayList;

/*
 * The class holding the details about a newly detected ATM.
 */

public class AtmInfo {

    public String mTxnUUID;
    public long mTxnId = -1;
    public String mSender;
    public String mPosname;
    public long mLocationTime = -1;
    public long mTxnTime = -1;
    public boolean mIsTxnTimeAccurate = false;
    /**
     * 360 lies outside every valid latitude and longitude, so it marks a coordinate not yet known;
     * toWalnutMATM and StoreAndGet both test for it.
     */
    public double mLat = 360;
    public double mLong = 360;
    public double mAccuracy = -1;
    public String mQueueStatus;
    public String mATMUUID;
    public String mBank;
    public double mAmount = 0;
    public ArrayList<String> mNotes;

    // 0 : Initial state. Newly detected
    // 1 : Send or retry in progress
    // 2 : Sending finished (sent or given up)
    public int mState = 0;
    /**
     * Unlike the other fields, a merge in StoreAndGet copies this flag whatever its value, so the
     * flag of the latest record passed in wins.
     */
    public boolean mLocationMissing = false;

    public AtmInfo() {
    }

    /**
     * Copies only known fields into a new request model, so unset sentinels leave the model's
     * fields unset rather than sending -1 or 360; the accurate-date and no-location flags are set
     * every time.
     */
    public WalnutMATM toWalnutMATM() {
        WalnutMATM withdrawal = new WalnutMATM();
        withdrawal.setTxnUuid(mTxnUUID);

        if (mLocationTime != -1) withdrawal.setLocationDate(mLocationTime);
        if (mTxnTime != -1) withdrawal.setTxnDate(mTxnTime);
        withdrawal.setHasAccurateDate(mIsTxnTimeAccurate);

        if (!TextUtils.isEmpty(mATMUUID))
            withdrawal.setUuid(mATMUUID);
        if (!TextUtils.isEmpty(mQueueStatus))
            withdrawal.setQueue(mQueueStatus);
        if (mLat != 360) withdrawal.setLat(mLat);
        if (mLong != 360) withdrawal.setLon(mLong);
        if (mAccuracy != -1) withdrawal.setAccuracy(mAccuracy);
        if (mAmount != -1) withdrawal.setAmount(mAmount);
        if (!TextUtils.isEmpty(mBank))
            withdrawal.setBankName(mBank);
        if (!TextUtils.isEmpty(mSender))
            withdrawal.setSender(mSender);
        if (!TextUtils.isEmpty(mPosname))
            withdrawal.setPosname(mPosname);
        if (mNotes != null)
            withdrawal.setNotes(mNotes);

        withdrawal.setNoLocation(mLocationMissing);
        withdrawal.setAppVersion("5.2.8v417");

        return withdrawal;
    }

    // Stores newly detected ATM. Now, we store only one atm.
    public static AtmInfo StoreAndGet(SharedPreferences sp, AtmInfo atminfo) {
        // A single slot under this key holds the JSON of the last stored record; when the slot is
        // empty, the incoming record is written as is at the end of the method.
        String path = sp.getString("Pref-NewlyDetectedAtm", null);
        if (path != null) {
            Gson gson = new Gson();
            AtmInfo storedAtmInfo = gson.fromJson(path, AtmInfo.class);
            // Same transaction: merge field by field, taking an incoming value only when it is
            // known (non-empty text, positive time, id, accuracy or amount, coordinate other than
            // 360), so a partial update never blanks stored data; for example, stored mLat 12.9
            // with incoming mLat 360 keeps 12.9.
            if (TextUtils.equals(atminfo.mTxnUUID, storedAtmInfo.mTxnUUID)) {
                if (!TextUtils.isEmpty(atminfo.mATMUUID))
                    storedAtmInfo.mATMUUID = atminfo.mATMUUID;
                if (atminfo.mTxnId > 0)
                    storedAtmInfo.mTxnId = atminfo.mTxnId;
                if (atminfo.mLocationTime > 0)
                    storedAtmInfo.mLocationTime = atminfo.mLocationTime;
                if (atminfo.mTxnTime > 0)
                    storedAtmInfo.mTxnTime = atminfo.mTxnTime;
                // OR keeps the flag true once any update has set it.
                storedAtmInfo.mIsTxnTimeAccurate |= atminfo.mIsTxnTimeAccurate;
                if (!TextUtils.isEmpty(atminfo.mQueueStatus))
                    storedAtmInfo.mQueueStatus = atminfo.mQueueStatus;
                if (atminfo.mLat != 360)
                    storedAtmInfo.mLat = atminfo.mLat;
                if (atminfo.mLong != 360)
                    storedAtmInfo.mLong = atminfo.mLong;
                if (atminfo.mAccuracy > 0)
                    storedAtmInfo.mAccuracy = atminfo.mAccuracy;
                if (!TextUtils.isEmpty(atminfo.mSender))
                    storedAtmInfo.mSender = atminfo.mSender;
                if (!TextUtils.isEmpty(atminfo.mPosname))
                    storedAtmInfo.mPosname = atminfo.mPosname;
                if (!TextUtils.isEmpty(atminfo.mBank))
                    storedAtmInfo.mBank = atminfo.mBank;
                if (atminfo.mAmount > 0)
                    storedAtmInfo.mAmount = atminfo.mAmount;
                if (atminfo.mNotes != null)
                    storedAtmInfo.mNotes = atminfo.mNotes;

                // The state only moves forward: stored 2 with incoming 1 stays 2.
                if (atminfo.mState > storedAtmInfo.mState)
                    storedAtmInfo.mState = atminfo.mState;

                storedAtmInfo.mLocationMissing = atminfo.mLocationMissing;

                gson = new Gson();
                path = gson.toJson(storedAtmInfo);
                // commit writes to disk before returning, unlike apply.
                sp.edit().putString("Pref-NewlyDetectedAtm", path).commit();

                return storedAtmInfo;
            } else { // New UUID, override ATM.
                // A different transaction UUID replaces the stored record entirely, dropping the
                // old one.
                gson = new Gson();
                path = gson.toJson(atminfo);
                sp.edit().putString("Pref-NewlyDetectedAtm", path).commit();
                return atminfo;
            }
        }
        Gson gson = new Gson();
        String path1 = gson.toJson(atminfo);
        sp.edit().putString("Pref-NewlyDetectedAtm", path1).commit();
        return atminfo;
    }

    /**
     * Returns the stored record only when its transaction UUID equals txnUUID (TextUtils.equals,
     * so two nulls match), and null otherwise or when nothing is stored; each call parses a new
     * object, so edits to it reach preferences only through StoreAndGet.
     */
    public static AtmInfo Get(SharedPreferences sp, String txnUUID) {
        String path = sp.getString("Pref-NewlyDetectedAtm", null);
        AtmInfo atminfo = null;
        if (path != null) {
            Gson gson = new Gson();
            atminfo = gson.fromJson(path, AtmInfo.class);
            if (!TextUtils.equals(txnUUID, atminfo.mTxnUUID))
                atminfo = null;
        }
        return atminfo;
    }

    @Override
    public String toString() {
        return "TxnUUID " + mTxnUUID +" ATMUUID " + mATMUUID +" mTxnId " + mTxnId + " mSender " + mSender +
                " mPosname " + mPosname + " mQueueStatus " + mQueueStatus +" mLat " + mLat +" mLong " + mLong +
                " mBank " + mBank + " Status " + mState;
    }
}
