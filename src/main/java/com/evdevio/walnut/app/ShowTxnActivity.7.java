package com.evdevio.walnut.app;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMMerchant;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.GoogleApiInterface;
import com.evdevio.walnut.app.components.LocalMerchant;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Tag;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.loc.components.LoanSpendsLayout;
import com.evdevio.walnut.app.network.GooglePlacesSearch;
import com.evdevio.walnut.app.network.HybridMerchantSearch;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.wefika.flowlayout.FlowLayout;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ShowTxnActivity extends AppCompatActivity
        implements DialogInterface.OnCancelListener,
        WalnutApp.WalnutConnectionCallbacks,
        HybridMerchantSearch.WalnutSearchCallbacks, OnMapReadyCallback {

	private static final String TAG = ShowTxnActivity.class.getSimpleName();

    public CompositeDisposable mDisposable;
    private LoanSpendsLayout mLoanSpendsLayout = null;

	private DBHelper mDBHelper = null;
    private SharedPreferences sp;

    // View Elements
    private LayoutInflater mInflater;
    private MapView mMapView;

	private ImageView mASTVPhotoRemove;

    private LinearLayout mCategorySuperContainer;
	private FlowLayout mTagOptionsContainer;

    private ProgressBar mCatPB;
    private LocalBroadcastManager localBroadcastManager = null;

	private ArrayList<Tag> mSelectedTag;
	private TextView mAddPhotoTV, mDownloadPhotoTV;
	private ImageView mPhoto;
	private Spinner mGallerySpinner;

    private HybridMerchantSearch merchantSearch;
    private WalnutCheckin walnutCheckin;
	Transaction txn = null;
    private boolean saveTxn = false;

    // for google places Api
    private String mVicinity = null;
    private String mPhonenumber;
    private Location mLocation;
    private String mName;

    LinearLayout mRootView;
    private boolean isTxnOnline = false;

    private void showPhoto(Transaction imagetxn) {
		String txnPhoto = imagetxn.getTxnPhoto();
		boolean fileExists = new File(txnPhoto).exists();
		if (fileExists) { // Exists in local storage
			mPhoto.setVisibility(View.VISIBLE);
			View pictureLayout = findViewById(R.id.txn_header_container);
			int requiredHeight = pictureLayout.getWidth();

			// Stays -1 when the EXIF data can't be read, and then no rotation is applied below.
			int orientation = -1;
			try {
				ExifInterface exif = new ExifInterface(txnPhoto);
				int tempOri =
						exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				orientation = tempOri;
			} catch (IOException e) {
				e.printStackTrace();
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first pass reads only the image dimensions and allocates no pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(txnPhoto, options);

			int rotationAngle = 0;
			// Only feeds the swap test below and is never applied to the bitmap.
			if (options.outHeight > options.outWidth)
				rotationAngle = 90;

			if (options.outHeight != 0) {
				// Keeps the photo's aspect ratio against the header width. The outHeight check
				// above matters because a failed bounds decode leaves 0 there, and dividing by it
				// would throw.
				int requiredWidth = requiredHeight * options.outWidth / options.outHeight;
				// InSampleSize rings only to powers of 2, so this shirinks it to just that much
				if (rotationAngle != 90 && orientation != ExifInterface.ORIENTATION_ROTATE_90 && orientation != ExifInterface.ORIENTATION_ROTATE_270) {
					int t = requiredWidth;
					requiredWidth = requiredHeight;
					requiredHeight = t;
				}
				int i = 0;
				// Finds the smallest power-of-two shift at which both decoded sides fit the
				// target. For example, a 4000x3000 photo in a 1080 px wide header gives
				// requiredWidth 1440, and after the swap the target is 1080 wide by 1440 high.
				// Shift 2 gives 1000x750, which fits, so inSampleSize is 4.
				while (options.outHeight >> i > requiredHeight || options.outWidth >> i > requiredWidth)
					i++;
				options.inSampleSize = 1 << i; // The actual sample size
			} else
				options.inSampleSize = 1;

			// Must be reset before the real decode, or decodeFile returns no bitmap.
			options.inJustDecodeBounds = false;
			Bitmap src = BitmapFactory.decodeFile(txnPhoto, options);
			Bitmap photo = src;

			// Only the quarter-turn EXIF orientations cause a rotation. Every other value shows
			// the image as decoded.
			if(orientation ==  ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270)
				photo = rotateBitmap(src, 90);

			mPhoto.setImageBitmap(photo);
			mASTVPhotoRemove.setVisibility(View.VISIBLE);

			// Adds the file to the media store so other apps can list it.
			MediaScannerConnection.scanFile(getApplicationContext(), new String[] {txnPhoto}, null, new MediaScannerConnection.OnScanCompletedListener() {
				public void onScanCompleted(String path, Uri uri) {
					Log.i(TAG, "Scanned " + path);
				}
			});
		} else { // Does not exist in local storage
			// A missing local file with a server copy offers a download, but only while autosync
			// is on (default true). Otherwise the photo reference is dropped.
			if (imagetxn.getTxnPhotoServerPath() != null && sp.getBoolean(getResources().getString(R.string.prefs_com_walnut_autosync),true)) {
				mDownloadPhotoTV.setVisibility(View.VISIBLE);
				mAddPhotoTV.setVisibility(View.GONE);
				mGallerySpinner.setVisibility(View.GONE);
			} else {
				// This clears the photo on the field txn, not on the imagetxn argument.
				txn.setTxnPhoto(null);
				mPhoto.setVisibility(View.GONE);
				mAddPhotoTV.setVisibility(View.VISIBLE);
				mGallerySpinner.setVisibility(View.GONE);
				mASTVPhotoRemove.setVisibility(View.GONE);
                // Marks the transaction as changed after its photo was cleared.
                saveTxn = true;
			}
		}
	}

    private static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Filtering smooths the rotated pixels. A new bitmap is returned and the source is left as
        // it is.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    private boolean isStopped;
    private boolean mShowCheckinDialog = true;

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, " ------ onStart ---------");

        // Registered here and unregistered in onStop. The two calls must stay paired.
        localBroadcastManager.registerReceiver(mWalnutReceiver, makeWalnutUpdatesIntentFilter());
        isStopped = false;
    }

    private static IntentFilter makeWalnutUpdatesIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("walnut.app.WALNUT_UPDATE");
        intentFilter.addAction("walnut.app.WALNUT_UPDATE_LOAN_APPLICATION");
        intentFilter.addAction("walnut.app.WALNUT_UPDATE_LOAN_DRAW_DOWN");
        return intentFilter;
    }

    private void doTxnCheckin(Transaction transaction, boolean isAutoCheckin) {

        // Only POS transactions that are not payments, or merchant transactions, get a check-in
        // search.
        if ((transaction.hasPos() && !transaction.isTxnPayment()) || transaction.isMerchantTxn()) {

            // Need to check if we already have a UI for this one
            if (mShowCheckinDialog) {

                // The search starts only when the returned id equals this transaction's id.
                long showing = WalnutApp.checkAndSetCheckinLock(transaction.get_id());
                if (showing == transaction.get_id()) {

                    String apiKey = getResources().getString(R.string.key_google_places);
                    mCatPB.setVisibility(View.VISIBLE);
                    merchantSearch = new HybridMerchantSearch(transaction, this);
                    merchantSearch.setApiKey(apiKey);
                    merchantSearch.setAutoCheckin(isAutoCheckin);
                    merchantSearch.start();
                    // The lock is released as soon as the search starts, not when its results
                    // arrive.
                    WalnutApp.releaseCheckinlock();
                    // After one search starts, later calls from this activity only hide the
                    // progress bar.
                    mShowCheckinDialog = false;
                }else{
                    mCatPB.setVisibility(View.GONE);
                }
            } else {
                mCatPB.setVisibility(View.GONE);
            }
        }else {
            mCatPB.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (txn.isNotCategorised())
            mCategorySuperContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResults(HybridMerchantSearch merchantSearch, Transaction txn, ArrayList<LocalMerchant> merchants) {
        Log.d(TAG, "onResults");
        mCatPB.setVisibility(View.GONE);
        // Results that arrive after onStop are dropped. Only the progress bar is hidden.
        if(!isStopped) {
            walnutCheckin = new WalnutCheckin(this, txn, merchantSearch.isAutoCheckin(), this);
            boolean showSms = false;
            boolean hasPlace = hasPLace(merchants);
            Log.d(TAG, " hasPlace : "+hasPlace);
            Log.d(TAG,"above alt : "+txn.getPlaceAlternateName() +" place : "+ txn.getPlaceName() +" pos : "+txn.getPos());
            // hasPLace and addSmsMerchantEntry read the field txn, not the txn parameter of this
            // callback.
            if (merchants != null) {
                // With search results present, the SMS merchant is added only when no result
                // matches and the place name differs from the POS text, ignoring case.
                if (!hasPlace && !TextUtils.isEmpty(txn.getPlaceName())
                        && !TextUtils.equals(txn.getPos().toLowerCase(), txn.getPlaceName().toLowerCase())) {
                    showSms = addSmsMerchantEntry(merchants);
                }
            } else {
                // A null result list never matches a place, so the SMS merchant entry is always
                // attempted here.
                if (!hasPlace) {
                    if(merchants==null){
                        merchants = new ArrayList<>();
                    }
                    showSms = addSmsMerchantEntry(merchants);
                }
            }
            if(merchants != null)
                Log.d("sdfsff", " merchants size : " + merchants.size());

            // An empty error string marks a successful search.
            walnutCheckin.handle(merchants, "", showSms, this);
        }
    }

    private boolean addSmsMerchantEntry(ArrayList<LocalMerchant> merchants) {
        WalnutMMerchant m = new WalnutMMerchant();

        // Picks the name from the SMS data. When POS equals the place name, the alternate name is
        // used only if it is non-empty and differs from the place name. Otherwise the POS text is
        // used.
        if (isPlacePosEquals()) {
            if (!isPlaceAltPlaceEquals() && !TextUtils.isEmpty(txn.getPlaceAlternateName())) {
                m.setName(txn.getPlaceAlternateName().toUpperCase());
            }
        } else if (!isPlacePosEquals()) {
            m.setName(txn.getPos().toUpperCase());
        } else if (!isPlaceAltPlaceEquals()) {
            m.setName(txn.getPlaceAlternateName().toUpperCase());
        }
        Log.d(TAG," alt : "+txn.getPlaceAlternateName() +" place : "+ txn.getPlaceName() +" pos : "+txn.getPos() + " name : "+m.getName());

        boolean showSms =false;
        // With no usable name nothing is added, and false tells the caller not to show the SMS
        // entry.
        if (!TextUtils.isEmpty(m.getName())) {
            m.setOnline(isTxnOnline);
            m.setPosname(txn.getPos());
            m.setSource("walnutdb");
            m.setCategories(new ArrayList<>());
            LocalMerchant lm1 = new LocalMerchant(m);
            lm1.setDistance(0);
            lm1.setTransaction(txn);
            // Inserting at index 1 keeps the first search result on top. An empty list just gets
            // this entry.
            if (merchants.size() > 0) {
                merchants.add(1, lm1);
            } else {
                merchants.add(lm1);
            }

            showSms = true;
        }
        return showSms;
    }

    private boolean isPlacePosEquals() {
        // Comparison ignores case. An empty value on either side counts as not equal.
        if (!TextUtils.isEmpty(txn.getPos()) && !TextUtils.isEmpty(txn.getPlaceName()) && TextUtils
                .equals(txn.getPos().toLowerCase(),
                        txn.getPlaceName().toLowerCase())) {
            return true;
        }
        return false;
    }

    private boolean isPlaceAltPlaceEquals() {
        // Like isPlacePosEquals, but also trims both names before comparing.
        if (!TextUtils.isEmpty(txn.getPlaceName()) && !TextUtils.isEmpty(txn.getPlaceAlternateName()) && TextUtils
                .equals(txn.getPlaceName().trim().toLowerCase(), txn.getPlaceAlternateName().trim().toLowerCase())) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when a merchant name matches the place name and the place name equals the POS
     * text, or when it matches the alternate name. It returns false at once when the place and
     * alternate names are equal, and false for a null or empty list.
     */
    private boolean hasPLace(ArrayList<LocalMerchant> merchants) {
        if(merchants==null)
            return false;
        for(LocalMerchant m : merchants ){
            Log.d(TAG," name : "+m.name +" > "+getPlaceName());
            if (!TextUtils.isEmpty(txn.getPlaceName()) && !TextUtils.isEmpty((txn.getPlaceAlternateName()))
                    && TextUtils.equals(txn.getPlaceName().toLowerCase(),txn.getPlaceAlternateName().toLowerCase())){
                Log.d(TAG," has place 1 false");
                return false;
            }
            else if (!TextUtils.isEmpty(txn.getPlaceName()) &&
                    TextUtils.equals(txn.getPlaceName().toLowerCase(),m.name.toLowerCase()) ) {
                if (!TextUtils.equals(txn.getPlaceName().toLowerCase(),txn.getPos().toLowerCase())){
                    Log.d(TAG," has place 2 false");
                    return false;
                }

                Log.d(TAG," has place 2 true");
                return true;
            }else if (!TextUtils.isEmpty(txn.getPlaceAlternateName()) &&
                    TextUtils.equals(txn.getPlaceAlternateName().toLowerCase(),m.name.toLowerCase()) ){
                Log.d(TAG," has place 3 true");
                return true;
            }
        }

        Log.d(TAG," has place 4 false");
        return false;
    }

    @Override
    public void onError(HybridMerchantSearch merchantSearch, Transaction txn, String errorString) {
        Log.d(TAG, "onError");
        mCatPB.setVisibility(View.GONE);
        if(!isStopped) {
            walnutCheckin = new WalnutCheckin(this, txn, merchantSearch.isAutoCheckin(), this);

            // Starts empty, so the SMS merchant, if any, is the only option offered after an
            // error.
            ArrayList<LocalMerchant> merchants = new ArrayList<>();
            boolean showSms = addSmsMerchantEntry(merchants);
            walnutCheckin.handle(merchants, errorString, showSms, this);
            if (txn.isNotCategorised())
                mCategorySuperContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onNewDataAvailable(ArrayList<Account> updatedAccounts) {
        Log.i(TAG, "******** onNewDataAvailable -----------");
        // Reloads the transaction so the view is rebuilt from the stored data.
        txn = WalnutApp.getInstance().getDbHelper().getTransaction(txn.get_id());
        updateVisitCountAndDate();

        mCatPB.setVisibility(View.GONE);

        if(getSupportActionBar()!=null)
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_ab_back_holo_light_am);

        saveTxn = true;
        setupView();
    }

    @Override
    public void onResume(){
        super.onResume();

        Log.i(TAG,"---------- OnResume -----------");
        if(mMapView != null) {
            mMapView.onResume();
        }

    }
    @Override
    public void onPause(){
        Log.i(TAG,"------- onPause------- ");
        if(mMapView != null) {
            mMapView.onPause();
        }

        super.onPause();
    }

    @Override
    public void onStop() {
        Log.i(TAG,"------- onStop------- ");

        // Search callbacks check this flag so no dialog is shown once the activity is stopped.
        isStopped = true;
        if(merchantSearch != null){
            merchantSearch.cancel();
        }
        if(walnutCheckin != null)
            walnutCheckin.dismissDialogs();

        localBroadcastManager.unregisterReceiver(mWalnutReceiver);

        super.onStop();
    }

    @Override
    public void onNewIntent(Intent intent){
        Log.i(TAG," --------- onNewIntent --------- : "+intent);
        // -1 means the intent carries no transaction id, and then the current view is kept.
        long StaTxnId = intent.getLongExtra("StaTxnId",-1);
        if(StaTxnId != -1){
            txn = WalnutApp.getInstance().getDbHelper().getTransaction(StaTxnId);
            updateVisitCountAndDate();
            setupView();
        }

    }

    @Override
    public void onLowMemory(){
        if(mMapView!=null)
            mMapView.onLowMemory();
    }


    @Override
    public void onDestroy() {
        Log.i(TAG, "------- onDestroy------- ");
        if(mMapView != null)
            mMapView.onDestroy();

		if (mRootView != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// From API 16 the listener is removed with the renamed method. Older versions only
				// have the deprecated one.
				mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mViewTree);
			} else {
				mRootView.getViewTreeObserver().removeGlobalOnLayoutListener(mViewTree);
			}
		}

        if(mLoanSpendsLayout != null){
            mLoanSpendsLayout.OnDestroy();
        }

        // Disposing drops any place lookup still pending when the activity goes away.
        if(mDisposable != null)
            mDisposable.dispose();

        super.onDestroy();
    }

    public void expandAnimate(final ImageButton iButton) {

        // Half-turn around the button's centre. The selected state flips only when the animation
        // ends.
        RotateAnimation anim = new RotateAnimation(0.0f, 180.0f , Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(300);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                iButton.setSelected(!iButton.isSelected());
            }
            @Override
            public void onAnimationRepeat(Animation animation) {    }
            @Override
            public void onAnimationStart(Animation animation) {    }
        });
        iButton.startAnimation(anim);
    }

	private void addTagToView(FlowLayout layout, Tag tag, View.OnClickListener listener, View.OnLongClickListener onLongClickListener, boolean isNew) {
        TextView textToAdd = (TextView) mInflater.inflate(R.layout.tag_item,null);
        // Height is 33 dp converted to pixels for this display.
        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 33, getResources().getDisplayMetrics()));
        params.gravity = Gravity.CENTER_VERTICAL;
        params.setMargins(5,5,5,5);

        boolean matched = false;
        if(layout == mTagOptionsContainer){
            textToAdd.setText("#"+tag.getTag());
            textToAdd.setTag(tag);
            textToAdd.setTextColor(getResources().getColor(R.color.tag_normal_text_color));
            textToAdd.setTextSize(16);
            // Tags are matched to the selected ones by their text. An existing selected tag gets
            // the selected style at once.
            for(Tag t: mSelectedTag){
                if(TextUtils.equals(t.getTag(),tag.getTag())) {
                    if(!isNew){
                        textToAdd.setBackgroundResource(R.drawable.green_tag_shape);
                        textToAdd.setTextColor(getResources().getColor(R.color.tag_selected_text_color));
                    }
                    matched = true;
                }
            }
        }

        // A newly added selected tag goes first and turns to the selected style 600 ms later.
        if(matched && isNew) {
            layout.addView(textToAdd,0, params);
            textToAdd.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            textToAdd.setBackgroundResource(R.drawable.green_tag_shape);
                            textToAdd.setTextColor(getResources().getColor(R.color.tag_selected_text_color));
                        }
                    },600);
        }else {
            layout.addView(textToAdd, params);
        }

        if(listener != null)
            textToAdd.setOnClickListener(listener);

        if(onLongClickListener != null)
            textToAdd.setOnLongClickListener(onLongClickListener);
	}

	private Tag addNewUserTag(String tag) {
        WalnutApp.getInstance().sendAppStatsHit("TagAdded", TAG, 1);
		return mDBHelper.addTag(tag);
	}

    private String getPlaceId() {

        if(txn != null) {
            // The dummy place id is treated the same as having no place id.
            if(!TextUtils.equals(txn.getPlaceId(), "WalnutDummyPlaceId")) {
                return txn.getPlaceId();
            } else
                return null;
        }
        return null;
    }

    private void searchPlaces(String placeId) {

        String webUrl = "https://maps.googleapis.com/";

        // Bridges the Retrofit callback into an Observable. A response emits its body and
        // completes, and a failure goes to the error handler, which only logs it.
        mDisposable.add(Observable.create(e -> new Retrofit.Builder()
                        .baseUrl(webUrl)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                        .create(GoogleApiInterface.class)
                        .googlePlaces(placeId)
                        .enqueue(new Callback<GooglePlacesSearch.GooglePlacesResults>() {
                            public void onResponse(Call<GooglePlacesSearch.GooglePlacesResults> call, Response<GooglePlacesSearch.GooglePlacesResults> response) {
                                e.onNext(response.body());
                                e.onComplete();
                            }

                            public void onFailure(Call<GooglePlacesSearch.GooglePlacesResults> call, Throwable t) {
                                e.onError(t);
                            }
                        }))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.io())
                .subscribe(response -> {
                    if (response instanceof GooglePlacesSearch.GooglePlacesResults) {

                        GooglePlacesSearch.GooglePlacesResults results = (GooglePlacesSearch.GooglePlacesResults) response;
                        Log.d(TAG, ">>> Response " + results.toString());
                        // Only an "ok" status, in any case, updates the merchant fields. Any other
                        // status leaves them as they were.
                        if (results.status != null && TextUtils.equals(results.status.toLowerCase(), "ok")) {

                            mName = results.merchant.name;
                            mPhonenumber = results.merchant.internationlPhoneNumber;
                            mVicinity = results.merchant.vicinity;
                            mLocation = new Location("WalnutLocation");
                            if (results.merchant.geometry != null && results.merchant.geometry.location != null) {
                                mLocation.setLatitude(results.merchant.geometry.location.lat);
                                mLocation.setLongitude(results.merchant.geometry.location.lng);
                            } else {
                                mLocation.setLatitude(getLatitude());
                                mLocation.setLongitude(getLongitude());
                            }

                            // Rebuilds the options menu after the merchant fields change.
                            invalidateOptionsMenu();
                        }
                    }
                }, error -> {
                    error.printStackTrace();
                }));
    }

    private String getPlaceName() {

        if(txn != null) {
            // The place name is preferred, and the POS text is the fallback.
            if(txn.getPlaceName() != null) {
                return txn.getPlaceName();
            } else
                return txn.getPos();
        }
        return null;
    }
    private double getLatitude() {

        if(txn != null) {
            if(txn.getPlaceLocation() != null) {
                return txn.getPlaceLocation().getLatitude();
            } else if(txn.getLocation() != null){
                return txn.getLocation().getLatitude();
            }
        }
        // Returned when neither a place location nor a transaction location is set.
        return 90+270;
    }

}
