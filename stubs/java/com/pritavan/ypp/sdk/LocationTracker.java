// Stand-in for the YPP SDK's LocationTracker (com.pritavan.ypp.sdk): the device's last known location, when
// location is allowed and known.
package com.pritavan.ypp.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

public class LocationTracker {

    public boolean hasLocation;
    public Location location;
    public double latitude;
    public double longitude;

    @SuppressLint("MissingPermission")
    public LocationTracker(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location last = manager.getLastKnownLocation(provider);
            if (last != null) {
                location = last;
                hasLocation = true;
                return;
            }
        }
    }
}
