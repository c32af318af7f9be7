/*
 * One entry in a consumer's alias list. All four strings default to empty, and only the alias id
 * can be set, which the payment builder does on the first entry.
 */
package com.evdevio.walnut.app.payments.components;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ConsumerAlias {
  @Expose
  @SerializedName("custAlias")
  private String custAlias = "";

  @Expose
  @SerializedName("custAliasId")
  private String custAliasId = "";

  @Expose
  @SerializedName("custAliasType")
  private String custAliasType = "";

  @Expose
  @SerializedName("custAliasSource")
  private String custAliasSource = "";

  public void setCustAliasId(String custAliasId) {
    this.custAliasId = custAliasId;
  }
}
