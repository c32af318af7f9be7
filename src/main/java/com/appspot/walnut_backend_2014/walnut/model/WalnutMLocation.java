package com.appspot.walnut_backend_2014.walnut.model;

/**
 * Model definition for WalnutMLocation.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut.
 * </p>
 */
@SuppressWarnings("javadoc")
public final class WalnutMLocation extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double lat;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double lon;

  /**
   * @return value or {@code null} for none
   */
  public Double getLat() {
    // lat and lon are independent nullable values; either may be null while the other is set.
    return lat;
  }

  /**
   * @param lat lat or {@code null} for none
   */
  public WalnutMLocation setLat(Double lat) {
    this.lat = lat;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getLon() {
    return lon;
  }

  /**
   * @param lon lon or {@code null} for none
   */
  public WalnutMLocation setLon(Double lon) {
    this.lon = lon;
    return this;
  }

  /**
   * Returns this class, so set can be chained with setLat and setLon. Names other than "lat" and
   * "lon" become extra JSON properties.
   */
  @Override
  public WalnutMLocation set(String fieldName, Object value) {
    return (WalnutMLocation) super.set(fieldName, value);
  }

  @Override
  public WalnutMLocation clone() {
    return (WalnutMLocation) super.clone();
  }

}
