/*
 * Consumer section of the payment request, holding identity, contact and registration strings plus
 * a list of aliases, all serialized by Gson under the annotated keys. Every string starts empty
 * and the alias list starts as an empty ArrayList, so unset values still appear in the output.
 * Setters cover only name, mobile number, email, identifier, registration id and the alias list;
 * the remaining fields keep their defaults unless filled by deserialization.
 */
package com.evdevio.walnut.app.payments.components;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Consumer {

  @Expose
  @SerializedName("name")
  private String name = "";
  @Expose
  @SerializedName("mobileNumber")
  private String mobileNumber = "";
  @Expose
  @SerializedName("emailID")
  private String emailID = "";
  @Expose
  @SerializedName("identifier")
  private String identifier = "";
  @Expose
  @SerializedName("accouontNo")
  private String accouontNo = "";
  @Expose
  @SerializedName("paynimoCustRegId")
  private String paynimoCustRegId = "";
  @Expose
  @SerializedName("hashURL")
  private String hashURL = "";
  @Expose
  @SerializedName("invitationCode")
  private String invitationCode = "";
  @Expose
  @SerializedName("custSecurityQuestID")
  private String custSecurityQuestID = "";
  @Expose
  @SerializedName("custSecurityAns")
  private String custSecurityAns = "";
  @Expose
  @SerializedName("custSecretKey")
  private String custSecretKey = "";
  @Expose
  @SerializedName("custRegStatus")
  private String custRegStatus = "";
  @Expose
  @SerializedName("custType")
  private String custType = "";
  @Expose
  @SerializedName("roleId")
  private String roleId = "";
  /**
   * The JSON key is singular while the field holds a list; the payment builder expects an entry at
   * index 0 here before it sets an alias id.
   */
  @Expose
  @SerializedName("consumerAlias")
  private List<ConsumerAlias> consumerAliases = new ArrayList<>();

  public void setName(String name) {
    this.name = name;
  }

  public void setMobileNumber(String mobileNumber) {
    this.mobileNumber = mobileNumber;
  }

  public void setEmailID(String emailID) {
    this.emailID = emailID;
  }

  public void setIdentifier(String identifier) {
    this.identifier = identifier;
  }

  public void setPaynimoCustRegId(String paynimoCustRegId) {
    this.paynimoCustRegId = paynimoCustRegId;
  }

  /**
   * Returns the live list, so additions made through it change what gets serialized.
   */
  public List<ConsumerAlias> getConsumerAliases() {
    return consumerAliases;
  }

  public void setConsumerAliases(List<ConsumerAlias> consumerAliases) {
    this.consumerAliases = consumerAliases;
  }
}
