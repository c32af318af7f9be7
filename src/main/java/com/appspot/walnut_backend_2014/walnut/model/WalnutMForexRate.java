package com.appspot.walnut_backend_2014.walnut.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model definition for WalnutMForexRate.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Walnut backend.
 * </p>
 *
 */
public final class WalnutMForexRate extends GenericJson {

  @Key
  private String currency;

  /**
   * Plain JSON number, not quoted; null when absent, so unboxing to double without a check throws
   * NullPointerException.
   */
  @Key("inr_rate")
  private Double inrRate;

  /**
   * Elements parse as WalnutMConversionRate; the list itself is null, not empty, when the key is
   * missing.
   */
  @Key("top_inr_rates")
  private List<WalnutMConversionRate> topInrRates;

  /**
   * @return value or {@code null} for none
   */
  public String getCurrency() {
    return currency;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getInrRate() {
    return inrRate;
  }

  /**
   * @return value or {@code null} for none
   */
  public List<WalnutMConversionRate> getTopInrRates() {
    return topInrRates;
  }

  @Override
  public WalnutMForexRate set(String fieldName, Object value) {
    return (WalnutMForexRate) super.set(fieldName, value);
  }

  @Override
  public WalnutMForexRate clone() {
    return (WalnutMForexRate) super.clone();
  }

}
