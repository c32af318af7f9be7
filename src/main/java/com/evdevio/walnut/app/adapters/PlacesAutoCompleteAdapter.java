/*
 * Offers place suggestions for a transaction's merchant from the Google Places web API. The
 * adapter starts with the merchant list given to it. Its Filter runs autocomplete in
 * performFiltering, which makes a blocking Retrofit call and turns the response into LocalMerchant
 * entries tagged with the transaction's point-of-sale name and, when the transaction has a
 * location, a distance. publishResults swaps in the new list only when it is non-empty, then tells
 * the callback that the search has finished. The Retrofit service is static and built by the first
 * instance, so every later instance shares it.
 */
package com.evdevio.walnut.app.adapters;

import android.content.Context;
import android.location.Location;
import android.widget.Filter;
import android.widget.Filterable;

import com.evdevio.walnut.app.components.GoogleApiInterface;
import com.evdevio.walnut.app.components.LocalMerchant;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.network.GooglePlacesSearch;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import com.evdevio.walnut.app.R;
public class PlacesAutoCompleteAdapter extends MerchantAdapter implements Filterable {
	private static final String TAG = PlacesAutoCompleteAdapter.class.getSimpleName();
	/**
	 * Starts as the caller's list and is replaced by each non-empty search result; getCount and
	 * getItem read whichever list is current.
	 */
	private ArrayList<LocalMerchant> resultList;

	private String mPosName;
	private Location loc;
	/**
	 * Selects the request that autocomplete builds: 2 is a nearby search by name, 3 a place
	 * autocomplete query.
	 */
	private int mode = 2;
	private String apiKey;

	private PlaceAutoCompleteCallbacks callbacks;

	private static GoogleApiInterface mApiService;

	public static interface PlaceAutoCompleteCallbacks {
		public void searchComplete();
	}
	
	public PlacesAutoCompleteAdapter(Context context, ArrayList<LocalMerchant> items, Transaction txn, PlaceAutoCompleteCallbacks callbacks) {	
		super(context, R.layout.places_autocomplete_row, items);

		this.resultList= items;
		loc = txn.getLocation();
		this.mPosName = txn.getPos();
		this.callbacks = callbacks;
		apiKey = context.getResources().getString(R.string.key_google_places);	

		// Built only when no service exists yet; every later instance reuses the same one.
		if(mApiService == null) {
			Retrofit retrofit = new Retrofit.Builder()
					.baseUrl("https://maps.googleapis.com/")
					.addConverterFactory(GsonConverterFactory.create())
					.build();

			mApiService = retrofit.create(GoogleApiInterface.class);
		}
	}

	@Override
	public int getCount() {
		return resultList.size();
	}

	@Override
	public LocalMerchant getItem(int position) {
		return resultList.get(position);
	}

	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				// A null constraint leaves the result with a count of 0, so publishResults keeps
				// the current list.
				if (constraint != null) {					
					// Retrieve the autocompleted results.
					ArrayList<LocalMerchant> merchantList = autocomplete(mode, constraint.toString(), loc);

					// Assign the data to the FilterResults
					filterResults.values = merchantList;
					filterResults.count = merchantList.size();
				}
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// An empty result keeps the current list, so the suggestions from the last
				// non-empty search stay on screen; the callback fires in either case.
				if (results.count != 0) {
					resultList = (ArrayList<LocalMerchant>)results.values;
					notifyDataSetChanged();
				}
                if(callbacks != null)
                    callbacks.searchComplete();
			}
		};
		return filter;
	}

	private ArrayList<LocalMerchant> autocomplete(int mode, String query, Location location) {
		ArrayList<LocalMerchant> resultList = new ArrayList<LocalMerchant>();
		StringBuilder urlBuilder;
				
		Log.d(TAG, "Place nearby search for : " + query);
		// An empty query returns the empty list without any network call.
		if (query.isEmpty())
			return resultList;
		
		try {
			if (mode == 2) {
				/* Google NearBy Search Data Object */
				urlBuilder = new StringBuilder("https://maps.googleapis.com/maps/api/place/nearbysearch/json");
				urlBuilder.append("?key=" + apiKey);
				urlBuilder.append("&name=" + URLEncoder.encode(query,"utf8"));
				urlBuilder.append("&rankBy=distance");
				if (location != null)
					urlBuilder.append("&location=" + location.getLatitude() + "," + location.getLongitude());
				urlBuilder.append("&radius=1000");
				urlBuilder.append("&types=establishment");
				Log.d("AutoCompleteAdapter", "HTTP QUERY : \n" + urlBuilder.toString().replace("key=" + apiKey, "key=***"));

				// execute() blocks until the response arrives, so this has to run off the main
				// thread, as it does inside performFiltering.
				GooglePlacesSearch.GooglePlacesResults googlePlaces = mApiService.googlePlaces(urlBuilder.toString()).execute().body();
				if(googlePlaces.merchants != null)
				{
					for (LocalMerchant m : googlePlaces.merchants) {
						m.setPosName(mPosName);
						if(loc != null)
						{
							// distanceBetween writes the distance in meters to result[0], which
							// becomes the merchant's distance.
							float[] result = new float[3];
							Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), m.geometry.location.lat, m.geometry.location.lng, result);
							m.setDistance(result[0]);
						}

						// The generic "establishment" type is dropped so that only the more
						// specific categories reach translateCategories.
						if(m.categories != null)
							m.categories.remove("establishment");

						m.merchantId = 0L;
						m.online = false;
						m.source = "google_name";
						LocalMerchant.translateCategories(m);
						resultList.add(m);
					}
				}
			}else if (mode == 3) {
				/* Google Place Autocomplete query */
				urlBuilder = new StringBuilder("https://maps.googleapis.com/maps/api/place/autocomplete/json");
				urlBuilder.append("?key=" + apiKey);
				urlBuilder.append("&input=" + URLEncoder.encode(query,"utf8"));
				urlBuilder.append("&rankBy=distance");
				urlBuilder.append("&location=" + location.getLatitude() + "," + location.getLongitude());
				urlBuilder.append("&radius=1000");
				Log.d("AutoCompleteAdapter", "HTTP QUERY : \n" + urlBuilder.toString().replace("key=" + apiKey, "key=***"));

				GooglePlacesSearch.GooglePlacesResults googlePlaces = mApiService.googlePlaces(urlBuilder.toString()).execute().body();
				if(googlePlaces.merchants != null)
				{
					for (LocalMerchant m : googlePlaces.merchants) {
						m.setPosName(mPosName);

						if(m.categories != null)
							m.categories.remove("establishment");

						m.merchantId = 0L;
						m.online = false;
						m.source = "google_name";
						LocalMerchant.translateCategories(m);
						resultList.add(m);
					}
				}
			}

		} catch (IOException e) {
			// On a network error the entries gathered so far are returned, so the caller gets a
			// list in every case and never an exception.
			Log.e(TAG, "" + e, e);
		}
		return resultList;
	}

}
