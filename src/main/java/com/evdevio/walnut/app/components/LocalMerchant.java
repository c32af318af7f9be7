/*
 * Holds one merchant or place, either parsed from JSON through Gson annotations or copied from the
 * backend's WalnutMMerchant bean, and can convert itself back into that bean.
 * convertFromBackendResponse narrows backend categories to a single "walnut_" entry.
 * translateCategories maps raw place types onto one app category from string-array resources.
 * checkin pushes the merchant to the backend on a background task. Distance, tags and an attached
 * Transaction are local-only state that is never sent back.
 */
package com.evdevio.walnut.app.components;

import android.content.res.Resources;
import android.os.AsyncTask;

import com.appspot.walnut_backend_2014.walnut.Walnut;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMMerchant;
import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.WalnutApp;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.evdevio.walnut.app.R;
public class LocalMerchant {
    private static final String TAG = LocalMerchant.class.getSimpleName();

    /**
     * JSON may use either "categories" or "types", so place-type lists and backend category lists
     * both land here.
     */
    @Expose
    @SerializedName(value = "categories", alternate = "types")
    public ArrayList<String> categories;

    @Expose
    @SerializedName("confidence_flag")
    public Boolean confidenceFlag;
    @Expose
    @SerializedName(value = "name", alternate = "description")
    public String name;
    @Expose
    @SerializedName("merchant_id")
    public Long merchantId;
    @Expose
    @SerializedName("geometry")
    public Geometry geometry;
    @Expose
    @SerializedName("place_id")
    public String placeID;
    @Expose
    @SerializedName("vicinity")
    public String vicinity;
    @Expose
    @SerializedName("posname")
    public String posname;
    @Expose
    @SerializedName("source")
    public String source;
    @Expose
    @SerializedName("mark_expense")
    public String expense;
    @Expose
    @SerializedName("online")
    public Boolean online;

    /**
     * The backend's "is_upi_txn": the merchant was paid over UPI.
     */
    public boolean isUPITxn;

    @Expose
    @SerializedName("international_phone_number")
    public String internationlPhoneNumber;
    /**
     * Local association only; neither getWalnutMMerchant nor toString includes it.
     */
    private Transaction txn;

    /**
     * Metres as a whole number. The bean constructor sets it to -1, meaning unknown, which
     * toString checks for.
     */
    private int distance;

    private String tags;

    /**
     * Fields are copied only when the bean has categories. Otherwise every field stays null and
     * distance stays 0. convertFromBackendResponse relies on null categories to reject the
     * merchant.
     */
    public  LocalMerchant(WalnutMMerchant walnutMbeanMerchant){
        if (walnutMbeanMerchant.getCategories() != null) {
            this.categories = new ArrayList<String>(walnutMbeanMerchant.getCategories());
            this.confidenceFlag = walnutMbeanMerchant.getConfidenceFlag();
            this.merchantId = walnutMbeanMerchant.getMerchantId();
            this.name = walnutMbeanMerchant.getName();
            this.online = walnutMbeanMerchant.getOnline();
            this.placeID = walnutMbeanMerchant.getPlaceid();
            this.posname = walnutMbeanMerchant.getPosname();
            this.source = walnutMbeanMerchant.getSource();
            this.vicinity = walnutMbeanMerchant.getVicinity();
            this.expense = walnutMbeanMerchant.getMarkExpense();
            // The flag is read from the bean's generic key map. Anything other than Boolean TRUE,
            // including absence, gives false.
            this.isUPITxn = Boolean.TRUE.equals(walnutMbeanMerchant.get("is_upi_txn"));
            // Geometry is built only when latitude is present, so a null geometry means there is
            // no location.
            if(walnutMbeanMerchant.getLat()!=null) {
                this.geometry = new Geometry();
                this.geometry.location = new Location();
                this.geometry.location.lat = walnutMbeanMerchant.getLat();
                this.geometry.location.lng = walnutMbeanMerchant.getLon();
            }
            this.distance = -1;
        }
    }

    public class Geometry{
        @Expose
        @SerializedName("location")
        public Location location;

        @Override
        public String toString() {
            return "Geometry{" +
                    "location=" + location +
                    '}';
        }
    }

    /**
     * Returns null unless at least one "walnut_" category other than "walnut_online" remains.
     * Example: ["restaurant","walnut_food","walnut_online","walnut_bar"] filters to
     * ["walnut_food","walnut_bar"] and keeps only "walnut_food". The trimmed list is also written
     * back into the source bean.
     */
    public static LocalMerchant convertFromBackendResponse(WalnutMMerchant o) {
        LocalMerchant merchant = new LocalMerchant(o);

        // The Online tag is set before the category check, so it applies only to merchants that
        // are later returned.
        if(o.getOnline()){
            merchant.setTags("Online");
        }

        List<String> list = merchant.categories;
        if(list==null)
            return null;

        // The loop runs over a copy, because removing from the list being iterated would throw
        // ConcurrentModificationException.
        ArrayList templist = new ArrayList();
        templist.addAll(list);
        for(String element: (ArrayList<String>) templist){
            if (!element.contains("walnut_")) {
                list.remove(element);
            }
            if (element.contains("walnut_online")) {
                list.remove(element);
            }
        }

        // Only the first surviving category is kept. Order comes from the backend list.
        if(!list.isEmpty()) {
            String temp = list.get(0);
            list.clear();
            list.add(temp);
            o.setCategories(list);
            return merchant;
        }
        else{
            // Clearing the bean's categories on rejection means callers that keep the bean also
            // see no category.
            o.setCategories(null);
            return null;
        }
    }

    public class Location {
        @Expose
        @SerializedName("lat")
        public Double lat;
        @Expose
        @SerializedName("lng")
        public Double lng;

        @Override
        public String toString() {
            return "Location{" +
                    "lat=" + lat +
                    ", lng=" + lng +
                    '}';
        }
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setPosName(String name)
    {
        posname = name;
    }

    public boolean isSourceIsWalnut(){
        if(source.equals("walnutdb"))
            return true;
        else
            return false;
    }

    public void setTransaction(Transaction txn)
    {
        this.txn = txn;
    }

    public Transaction getTransaction ()
    {
        return txn;
    }

    /**
     * Rebuilds a backend bean from the mirrored fields. isUPITxn, the phone number, tags, distance
     * and the transaction are not carried over. Latitude and longitude are set only when a
     * location exists.
     */
    public WalnutMMerchant getWalnutMMerchant() {
        WalnutMMerchant walnutMbeanMerchant = new WalnutMMerchant();
        walnutMbeanMerchant.setCategories(categories);
        walnutMbeanMerchant.setConfidenceFlag(confidenceFlag);
        if(geometry!=null && geometry.location!=null){
            walnutMbeanMerchant.setLat(geometry.location.lat);
            walnutMbeanMerchant.setLon(geometry.location.lng);
        }
        walnutMbeanMerchant.setMerchantId(merchantId);
        walnutMbeanMerchant.setName(name);
        walnutMbeanMerchant.setOnline(online);
        walnutMbeanMerchant.setPosname(posname);
        walnutMbeanMerchant.setPlaceid(placeID);
        walnutMbeanMerchant.setSource(source);
        walnutMbeanMerchant.setVicinity(vicinity);
        walnutMbeanMerchant.setMarkExpense(expense);
        return walnutMbeanMerchant;
    }

    public int getDistance() {
        return distance;
    }

    /**
     * The cast truncates: 12.9 m is stored as 12.
     */
    public void setDistance(float distance)
    {
        this.distance = (int)distance;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        // The "(Nm)" prefix appears only when a distance was set. An instance built from a bean
        // without categories shows "(0m)", because its distance stays 0.
        if(distance != -1) {
            s.append("(");
            s.append(getDistance());
            s.append("m) ");
        }
        s.append("LocalMerchant{" +
                "mGeometry=" + geometry +
                ", mCategories=" + categories +
                ", mPlaceID='" + placeID + '\'' +
                ", mName='" + name + '\'' +
                ", mVicinity='" + vicinity + '\'' +
                ", expense='" + expense + '\'' +
                ", mInternationlPhoneNumber='" + internationlPhoneNumber + '\'' +
                '}');
        return s.toString();
    }
    /**
     * Fire-and-forget upload of this merchant's current state on the default serial AsyncTask
     * executor. Failures are only logged, and nothing is reported to the caller.
     */
    public void checkin(){

        AsyncTask<Void, Void, String> mFetch = new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params) {
                Walnut walnutApiService = WalnutApp.getInstance().getWalnutApiService();

                try {
                    // The bean is built on the background thread, so it reflects the fields as
                    // they are when the task runs, not when checkin was called.
                    Walnut.Merchant.Checkin checkin = walnutApiService.merchant().checkin(getWalnutMMerchant());
                    Log.i(TAG, "Storing Place to Walnut Backend : " + name+" : "+posname);
                    checkin.execute();
                } catch (SecurityException se) {
                    Log.e(TAG, "Could not Store Merchant to backend ", se);
                } catch (IllegalArgumentException ex) {
                    Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                    Crashlytics.logException(ex);
                    Log.e(TAG, "Could not Store Merchant to backend ", ex);
                } catch (IOException e) {
                    Log.e(TAG, "Could not Store Merchant to backend ", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String bucket) {
            }

        };
        mFetch.execute();

    }

    // Replaces the merchant's categories with the first app category whose list matches, or the fallback category
    public static void translateCategories(LocalMerchant mm) {

        // One fresh list is shared by every branch. At most one category is added before
        // returning, so the result always holds exactly one entry. mm.categories must be non-null.
        ArrayList<String> temp = new ArrayList<>();
        int k = 0;
        Resources res = WalnutApp.getInstance().getResources();

        // Groups are tried in a fixed priority order: food, groceries, shopping, entertainment,
        // travel, fuel, medical. A merchant whose types appear in several groups gets the first
        // one.
        for(String s : res.getStringArray(R.array.category_food_places)){
            if(mm.categories.contains(s)){
                Log.d(TAG,"Category matched : "+res.getString(R.string.category_food));
                temp.add(res.getString(R.string.category_food));
                mm.categories = temp;
                k++;
                break;
            }
        }
        // k is non-zero only after a match, so each check ends the method as soon as a category
        // has been chosen.
        if(k != 0) return;
        for(String s : res.getStringArray(R.array.category_groceries_places)){
            if(mm.categories.contains(s)){
                Log.d(TAG,"Category matched : "+res.getString(R.string.category_groceries));
                temp.add(res.getString(R.string.category_groceries));
                mm.categories = temp;
                k++;
                break;
            }
        }
        if(k != 0) return;
        for(String s : res.getStringArray(R.array.category_shopping_places)){
            if(mm.categories.contains(s)){
                Log.d(TAG,"Category matched : "+res.getString(R.string.category_shopping));
                temp.add(res.getString(R.string.category_shopping));
                mm.categories = temp;
                k++;
                break;
            }
        }
        if(k != 0) return;
        for(String s : res.getStringArray(R.array.category_entertainment_places)){
            if(mm.categories.contains(s)){
                Log.d(TAG,"Category matched : "+res.getString(R.string.category_entertainment));
                temp.add(res.getString(R.string.category_entertainment));
                mm.categories = temp;
                k++;
                break;
            }
        }
        if(k != 0) return;
        for(String s : res.getStringArray(R.array.category_travel_places)){
            if(mm.categories.contains(s)){
                Log.d(TAG,"Category matched : "+res.getString(R.string.category_travel));
                temp.add(res.getString(R.string.category_travel));
                mm.categories = temp;
                k++;
                break;
            }
        }
        if(k != 0) return;
        for(String s : res.getStringArray(R.array.category_fuel_places)){
            if(mm.categories.contains(s)){
                Log.d(TAG,"Category matched : "+res.getString(R.string.category_fuel));
                temp.add(res.getString(R.string.category_fuel));
                mm.categories = temp;
                k++;
                break;
            }
        }
        if(k != 0) return;
        for(String s : res.getStringArray(R.array.category_medical_places)){
            if(mm.categories.contains(s)){
                Log.d(TAG,"Category matched : "+res.getString(R.string.category_medical));
                temp.add(res.getString(R.string.category_medical));
                mm.categories = temp;
                k++;
                break;
            }
        }
        if(k != 0) return;

        // Reached only when no group matched, for example with an empty category list.
        temp.add(res.getString(R.string.category_others));
        mm.categories = temp;
    }
}
