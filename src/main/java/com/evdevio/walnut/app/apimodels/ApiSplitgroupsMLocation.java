/*
 * Holds a latitude and longitude pair with chained setters and a toString that prints both values.
 */
package com.evdevio.walnut.app.apimodels;

public final class ApiSplitgroupsMLocation {

    /**
     * These are primitive doubles, so a missing key leaves 0.0 and the getters box the value.
     * Passing null to either setter throws NullPointerException when it is unboxed.
     */
    private double lat;
    private double lon;

    public Double getLat() {
        return lat;
    }

    public Double getLon() {
        return lon;
    }

    public ApiSplitgroupsMLocation setLat(Double lat) {
        this.lat = lat;
        return this;
    }

    public ApiSplitgroupsMLocation setLon(Double lon) {
        this.lon = lon;
        return this;
    }

    @Override
    public String toString() {
        return "ApiSplitgroupsMLocation{" +
                "lat=" + lat +
                ", lon=" + lon +
                '}';
    }
}
