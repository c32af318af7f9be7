package com.evdevio.walnut.app.summary;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Takes every marker tap, null included, so tapping the placeholder marker does nothing.
 */
public final class AcceptAllFilter implements GoogleMap.OnMarkerClickListener {
    @Override
    public final boolean onMarkerClick(Marker entry) {
        return true;
    }
}
