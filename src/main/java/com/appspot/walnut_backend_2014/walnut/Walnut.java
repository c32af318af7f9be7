package com.appspot.walnut_backend_2014.walnut;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMATM;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMATMs;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMAccountProviders;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMAcknowledgementNumber;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMAppointmentSlots;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMBSGenericObject;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMDataCursor;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMDrawDown;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMDrawDownPrepayment;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMDrawDowns;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMEMICalculator;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMEditATM;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMFeedback;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMFile;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMForexRate;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMGetBackup;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMGroup;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMGroupInfo;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMGroups;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMIFSCSearchResults;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMIfscSearch;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMLocConfig;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMLocMessage;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMLocPincode;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMLocRepaymentDetails;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMMarkfavNotification;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMMerchant;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMMerchants;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMMobileNumber;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMMultiSettle;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPConfig;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPRegexList;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPReportedSMSList;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPWordProbabilities;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPaymentDiscounts;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPaymentInstrument;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPaymentInstruments;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPingPong;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMReportedSms;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMResolveVPA;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMRuleCounter;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMRules;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMSetBackup;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMSettle;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMSplitSettleReminder;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMStatus;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMSyncSettings;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMTransaction;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIAccounts;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIDetails;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIErrorCodeMaps;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIErrorLogs;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIInstruments;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIMessageConfig;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIMobileNumber;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIPaymentTransaction;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIPaymentTransactions;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIPaymentTransactionsPaging;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIProfile;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIVpas;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUserAccounts;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUserInfo;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUserNotifications;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUserProfile;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUserProfiles;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;

/**
 * Service definition for Walnut (v1).
 */
public class Walnut extends AbstractGoogleJsonClient {

  // require at least version 1.15 of the core client library
  static {
    // Runs once, when the class is first loaded. If google-api-client has a major version other
    // than 1, or is a 1.x release below 1.15, this throws IllegalStateException. The first use of
    // Walnut then fails with ExceptionInInitializerError, and every later use fails with
    // NoClassDefFoundError. For example, 1.14 fails, 1.15 and 1.25 pass, and 2.0 fails because the
    // major version must equal 1.
    com.google.api.client.util.Preconditions.checkState(
        com.google.api.client.googleapis.GoogleUtils.MAJOR_VERSION == 1 &&
        com.google.api.client.googleapis.GoogleUtils.MINOR_VERSION >= 15,
        "You are currently running with version %s of google-api-client. " +
        "You need at least version 1.15 of google-api-client to run version " +
        "1.25.0 of the walnut library.", com.google.api.client.googleapis.GoogleUtils.VERSION);
  }

  /**
   * The default encoded root URL of the service.
   */
  private static final String DEFAULT_ROOT_URL = "https://walnut-backend-2014.appspot.com/_ah/api/";

  /**
   * The default encoded service path of the service.
   */
  private static final String DEFAULT_SERVICE_PATH = "walnut/v1/";

  /**
   * @param builder builder
   */
  Walnut(Builder builder) {
    // Package-private, so instances come only from Builder.build(). The builder supplies the
    // transport, the JSON factory, the root URL and the service path.
    super(builder);
  }

  /**
   * Every factory method below passes its new request through here. The base call applies the
   * client's request initializer, if one was set. Dropping the super call would skip that
   * initializer for every request.
   */
  @Override
  protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest) throws java.io.IOException {
    super.initialize(httpClientRequest);
  }

  /**
   * An accessor for creating requests from the Accounts collection.
   *
   * @return the resource collection
   */
  public Accounts accounts() {
    // Each call returns a new collection object with no fields of its own, bound to this client.
    // Creating one per call costs nothing, and nothing is shared between calls.
    return new Accounts();
  }

  /**
   * The "accounts" collection of methods.
   */
  public class Accounts {

    /**
     * Create a request for the method "accounts.set".
     *
     * This request holds the parameters needed by the the walnut server.  After setting any optional
     * parameters, call the {@link Set#execute()} method to invoke the remote operation.
     *
     * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMUserAccounts}
     * @return the request
     */
    public Set set(WalnutMUserAccounts content) throws java.io.IOException {
      Set result = new Set(content);
      // This call resolves to Walnut.initialize on the enclosing client, because the collection
      // class declares no initialize of its own. It must run before the request is handed out,
      // because the constructor alone does not apply the client's request initializer.
      initialize(result);
      return result;
    }

    /**
     * Inside this collection, Set names this request class, not java.util.Set. The same shadowing
     * happens with File, Number and Report throughout Walnut, and with List inside Instrument.
     */
    public class Set extends WalnutRequest<Void> {

      /**
       * Must stay a compile-time constant, because a non-static inner class may only declare
       * static fields that are constants. The value is the path segment after the service path, so
       * changing it changes which server method is reached.
       */
      private static final String REST_PATH = "add_accounts";

      /**
       * Create a request for the method "accounts.set".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Set#execute()} method to invoke the remote operation. <p>
       * {@link
       * Set#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must
       * be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMUserAccounts}
       */
      protected Set(WalnutMUserAccounts content) {
        // The body is the WalnutMUserAccounts content, sent as JSON. The response type is Void, so
        // execute() parses no result.
        super(Walnut.this, "POST", REST_PATH, content, Void.class);
      }

      @Override
      public Set set(String parameterName, Object value) {
        // parameterName is the wire name from @Key (for example "device_uuid"), not the Java field
        // name. If no field has that name, the value is stored as an extra key and is still sent.
        // A value for a declared field must match that field's type. The override only narrows the
        // return type so chains keep the request type.
        return (Set) super.set(parameterName, value);
      }
    }

  }

  /**
   * An accessor for creating requests from the Atm collection.
   *
   * @return the resource collection
   */
  public Atm atm() {
    return new Atm();
  }

  /**
   * The "atm" collection of methods.
   */
  public class Atm {

    /**
     * Create a request for the method "atm.notifyMe".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link NotifyMe#execute()} method to invoke the remote operation.
     *
     * @return the request
     */
    public NotifyMe notifyMe() throws java.io.IOException {
      NotifyMe result = new NotifyMe();
      initialize(result);
      return result;
    }

    /**
     * POST with no body. All four keys are optional, and any left null is not sent.
     */
    public class NotifyMe extends WalnutRequest<Void> {

      private static final String REST_PATH = "atm_notify_me";

      /**
       * Create a request for the method "atm.notifyMe".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link NotifyMe#execute()} method to invoke the remote operation. <p>
       * {@link
       * NotifyMe#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       */
      protected NotifyMe() {
        // There is no body object. With null content the library sends a POST with an empty body,
        // and accuracy, device_uuid, lat and lon travel in the query string. A key left null is
        // omitted from the query.
        super(Walnut.this, "POST", REST_PATH, null, Void.class);
      }

      @com.google.api.client.util.Key
      private Double accuracy;

      public NotifyMe setAccuracy(Double accuracy) {
        this.accuracy = accuracy;
        return this;
      }

      @com.google.api.client.util.Key("device_uuid")
      private String deviceUuid;

      public NotifyMe setDeviceUuid(String deviceUuid) {
        this.deviceUuid = deviceUuid;
        return this;
      }

      @com.google.api.client.util.Key
      private Double lat;

      public NotifyMe setLat(Double lat) {
        this.lat = lat;
        return this;
      }

      @com.google.api.client.util.Key
      private Double lon;

      public NotifyMe setLon(Double lon) {
        this.lon = lon;
        return this;
      }

      @Override
      public NotifyMe set(String parameterName, Object value) {
        return (NotifyMe) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "atm.set".
     *
     * This request holds the parameters needed by the the walnut server.  After setting any optional
     * parameters, call the {@link Set#execute()} method to invoke the remote operation. <p>
     * {@link
     * Set#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be
     * called to initialize this instance immediately after invoking the constructor. </p>
     *
     * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMATM}
     * @return the request
     */
    public Set set(WalnutMATM content) throws java.io.IOException {
      Set result = new Set(content);
      initialize(result);
      return result;
    }

    /**
     * Sends the WalnutMATM content and parses a WalnutMATM from the response.
     */
    public class Set extends WalnutRequest<WalnutMATM> {

      private static final String REST_PATH = "atm_set";

      /**
       * Create a request for the method "atm.set".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Set#execute()} method to invoke the remote operation. <p> {@link
       * Set#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be
       * called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMATM}
       */
      protected Set(WalnutMATM content) {
        super(Walnut.this, "POST", REST_PATH, content, WalnutMATM.class);
      }

      @Override
      public Set set(String parameterName, Object value) {
        return (Set) super.set(parameterName, value);
      }
    }

  }

  /**
   * An accessor for creating requests from the Atms collection.
   *
   * @return the resource collection
   */
  public Atms atms() {
    return new Atms();
  }

  /**
   * The "atms" collection of methods.
   */
  public class Atms {

    /**
     * Create a request for the method "atms.get".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Get#execute()} method to invoke the remote operation.
     *
     * @param lat
     * @param lon
     * @return the request
     */
    public Get get(Double lat, Double lon) throws java.io.IOException {
      Get result = new Get(lat, lon);
      initialize(result);
      return result;
    }

    /**
     * GET with lat and lon required in the constructor. radius is the only optional key.
     */
    public class Get extends WalnutRequest<WalnutMATMs> {

      private static final String REST_PATH = "atms_get";

      /**
       * Create a request for the method "atms.get".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Get#execute()} method to invoke the remote operation. <p> {@link
       * Get#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must
       * be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param lat
       * @param lon
       */
      protected Get(Double lat, Double lon) {
        super(Walnut.this, "GET", REST_PATH, null, WalnutMATMs.class);
        // Required keys are checked here, before initialize runs. A null lat throws
        // NullPointerException with this message, and no request object reaches the caller. Only
        // null is rejected; any Double value, including 0.0 or NaN, passes.
        this.lat = com.google.api.client.util.Preconditions.checkNotNull(lat, "Required parameter lat must be specified.");
        this.lon = com.google.api.client.util.Preconditions.checkNotNull(lon, "Required parameter lon must be specified.");
      }

      @com.google.api.client.util.Key
      private Double lat;

      @com.google.api.client.util.Key
      private Double lon;

      @com.google.api.client.util.Key
      private Double radius;

      /**
       * If radius is left null, no radius key is sent.
       */
      public Get setRadius(Double radius) {
        this.radius = radius;
        return this;
      }

      @Override
      public Get set(String parameterName, Object value) {
        return (Get) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "atms.edit".
     *
     * This request holds the parameters needed by the the walnut server.  After setting any optional
     * parameters, call the {@link Edit#execute()} method to invoke the remote operation. <p> {@link
     * Edit#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be
     * called to initialize this instance immediately after invoking the constructor. </p>
     *
     * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMEditATM}
     * @return the request
     */
    public Edit edit(WalnutMEditATM content) throws java.io.IOException {
      Edit result = new Edit(content);
      initialize(result);
      return result;
    }

    /**
     * POST with a WalnutMEditATM body. No result is parsed.
     */
    public class Edit extends WalnutRequest<Void> {

      private static final String REST_PATH = "atms_edit";

      /**
       * Create a request for the method "atms.edit".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Edit#execute()} method to invoke the remote operation. <p> {@link
       * Edit#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must
       * be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMEditATM}
       */
      protected Edit(WalnutMEditATM content) {
        super(Walnut.this, "POST", REST_PATH, content, Void.class);
      }

      @Override
      public Edit set(String parameterName, Object value) {
        return (Edit) super.set(parameterName, value);
      }
    }

  }

  /**
   * An accessor for creating requests from the Backup collection.
   *
   * @return the resource collection
   */
  public Backup backup() {
    return new Backup();
  }

  /**
   * The "backup" collection of methods.
   */
  public class Backup {

    /**
     * Create a request for the method "backup.delete".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Delete#execute()} method to invoke the remote operation.
     *
     * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMUserProfile}
     * @return the request
     */
    public Delete delete(WalnutMUserProfile content) throws java.io.IOException {
      Delete result = new Delete(content);
      initialize(result);
      return result;
    }

    /**
     * A POST to "backup_delete" with a WalnutMUserProfile body, not an HTTP DELETE.
     */
    public class Delete extends WalnutRequest<Void> {

      private static final String REST_PATH = "backup_delete";

      /**
       * Create a request for the method "backup.delete".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Delete#execute()} method to invoke the remote operation. <p> {@link
       * Delete#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must
       * be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMUserProfile}
       */
      protected Delete(WalnutMUserProfile content) {
        super(Walnut.this, "POST", REST_PATH, content, Void.class);
      }

      @Override
      public Delete set(String parameterName, Object value) {
        return (Delete) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "backup.get".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Get#execute()} method to invoke the remote operation.
     *
     * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMDataCursor}
     * @return the request
     */
    public Get get(WalnutMDataCursor content) throws java.io.IOException {
      Get result = new Get(content);
      initialize(result);
      return result;
    }

    /**
     * Despite its name, this is a POST whose body is the WalnutMDataCursor. The response is parsed
     * as WalnutMGetBackup.
     */
    public class Get extends WalnutRequest<WalnutMGetBackup> {

      private static final String REST_PATH = "backup_get";

      /**
       * Create a request for the method "backup.get".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Get#execute()} method to invoke the remote operation. <p> {@link
       * Get#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be
       * called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMDataCursor}
       */
      protected Get(WalnutMDataCursor content) {
        super(Walnut.this, "POST", REST_PATH, content, WalnutMGetBackup.class);
      }

      @Override
      public Get set(String parameterName, Object value) {
        return (Get) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "backup.set".
     *
     * This request holds the parameters needed by the the walnut server.  After setting any optional
     * parameters, call the {@link Set#execute()} method to invoke the remote operation. <p> {@link
     * Set#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be
     * called to initialize this instance immediately after invoking the constructor. </p>
     *
     * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMSetBackup}
     * @return the request
     */
    public Set set(WalnutMSetBackup content) throws java.io.IOException {
      Set result = new Set(content);
      initialize(result);
      return result;
    }

    /**
     * POST with a WalnutMSetBackup body. No result is parsed.
     */
    public class Set extends WalnutRequest<Void> {

      private static final String REST_PATH = "backup_set";

      /**
       * Create a request for the method "backup.set".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Set#execute()} method to invoke the remote operation. <p> {@link
       * Set#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be
       * called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMSetBackup}
       */
      protected Set(WalnutMSetBackup content) {
        super(Walnut.this, "POST", REST_PATH, content, Void.class);
      }

      @Override
      public Set set(String parameterName, Object value) {
        return (Set) super.set(parameterName, value);
      }
    }

  }

  /**
   * An accessor for creating requests from the Comment collection.
   *
   * @return the resource collection
   */
  public Comment comment() {
    return new Comment();
  }

  /**
   * The "comment" collection of methods.
   */
  public class Comment {

    /**
     * Create a request for the method "comment.add".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Add#execute()} method to invoke the remote operation.
     *
     * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMTransaction}
     * @return the request
     */
    public Add add(WalnutMTransaction content) throws java.io.IOException {
      Add result = new Add(content);
      initialize(result);
      return result;
    }

    /**
     * comment.add and transaction.add both send a WalnutMTransaction and parse a
     * WalnutMBSGenericObject. Only REST_PATH tells them apart.
     */
    public class Add extends WalnutRequest<WalnutMBSGenericObject> {

      private static final String REST_PATH = "comment_add";

      /**
       * Create a request for the method "comment.add".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Add#execute()} method to invoke the remote operation. <p> {@link
       * Add#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be
       * called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMTransaction}
       */
      protected Add(WalnutMTransaction content) {
        super(Walnut.this, "POST", REST_PATH, content, WalnutMBSGenericObject.class);
      }

      @Override
      public Add set(String parameterName, Object value) {
        return (Add) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "comment.update".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Update#execute()} method to invoke the remote operation.
     *
     * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMTransaction}
     * @return the request
     */
    public Update update(WalnutMTransaction content) throws java.io.IOException {
      Update result = new Update(content);
      initialize(result);
      return result;
    }

    /**
     * Takes the same body type as comment.add, but parses no result.
     */
    public class Update extends WalnutRequest<Void> {

      private static final String REST_PATH = "comment_update";

      /**
       * Create a request for the method "comment.update".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Update#execute()} method to invoke the remote operation. <p> {@link
       * Update#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must
       * be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMTransaction}
       */
      protected Update(WalnutMTransaction content) {
        super(Walnut.this, "POST", REST_PATH, content, Void.class);
      }

      @Override
      public Update set(String parameterName, Object value) {
        return (Update) super.set(parameterName, value);
      }
    }

  }

  /**
   * An accessor for creating requests from the Feedback collection.
   *
   * @return the resource collection
   */
  public Feedback feedback() {
    return new Feedback();
  }

  /**
   * The "feedback" collection of methods.
   */
  public class Feedback {

    /**
     * Create a request for the method "feedback.set".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Set#execute()} method to invoke the remote operation.
     *
     * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMFeedback}
     * @return the request
     */
    public Set set(WalnutMFeedback content) throws java.io.IOException {
      Set result = new Set(content);
      initialize(result);
      return result;
    }

    /**
     * POST with a WalnutMFeedback body. No result is parsed.
     */
    public class Set extends WalnutRequest<Void> {

      private static final String REST_PATH = "feedback_set";

      /**
       * Create a request for the method "feedback.set".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Set#execute()} method to invoke the remote operation. <p> {@link
       * Set#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be
       * called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMFeedback}
       */
      protected Set(WalnutMFeedback content) {
        super(Walnut.this, "POST", REST_PATH, content, Void.class);
      }

      @Override
      public Set set(String parameterName, Object value) {
        return (Set) super.set(parameterName, value);
      }
    }

  }

  /**
   * An accessor for creating requests from the File collection.
   *
   * @return the resource collection
   */
  public File file() {
    // File here is the Walnut collection class. Code inside Walnut that needs the filesystem type
    // must write java.io.File.
    return new File();
  }

  /**
   * The "file" collection of methods.
   */
  public class File {

    /**
     * Create a request for the method "file.download".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Download#execute()} method to invoke the remote operation.
     *
     * @param fileName
     * @param id
     * @return the request
     */
    public Download download(String fileName, String id) throws java.io.IOException {
      Download result = new Download(fileName, id);
      initialize(result);
      return result;
    }

    /**
     * GET with file_name and id_ required. The response is parsed as WalnutMFile.
     */
    public class Download extends WalnutRequest<WalnutMFile> {

      private static final String REST_PATH = "file_download";

      /**
       * Create a request for the method "file.download".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Download#execute()} method to invoke the remote operation. <p>
       * {@link
       * Download#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param fileName
       * @param id
       */
      protected Download(String fileName, String id) {
        super(Walnut.this, "GET", REST_PATH, null, WalnutMFile.class);
        this.fileName = com.google.api.client.util.Preconditions.checkNotNull(fileName, "Required parameter fileName must be specified.");
        this.id = com.google.api.client.util.Preconditions.checkNotNull(id, "Required parameter id must be specified.");
      }

      @com.google.api.client.util.Key("file_name")
      private String fileName;

      /**
       * The wire name is "id_", with a trailing underscore. set("id", v) adds a separate key named
       * id instead of filling this field.
       */
      @com.google.api.client.util.Key("id_")
      private String id;

      /**
       * This field has no typed setter. It is filled only through set("type_", value).
       */
      @com.google.api.client.util.Key("type_")
      private String type;

      @Override
      public Download set(String parameterName, Object value) {
        return (Download) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "file.upload".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Upload#execute()} method to invoke the remote operation.
     *
     * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMFile}
     * @return the request
     */
    public Upload upload(WalnutMFile content) throws java.io.IOException {
      Upload result = new Upload(content);
      initialize(result);
      return result;
    }

    /**
     * The same WalnutMFile type is both the uploaded body and the parsed response.
     */
    public class Upload extends WalnutRequest<WalnutMFile> {

      private static final String REST_PATH = "file_upload";

      /**
       * Create a request for the method "file.upload".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Upload#execute()} method to invoke the remote operation. <p> {@link
       * Upload#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must
       * be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMFile}
       */
      protected Upload(WalnutMFile content) {
        super(Walnut.this, "POST", REST_PATH, content, WalnutMFile.class);
      }

      @Override
      public Upload set(String parameterName, Object value) {
        return (Upload) super.set(parameterName, value);
      }
    }

  }

  /**
   * An accessor for creating requests from the ForexRate collection.
   *
   * @return the resource collection
   */
  public ForexRate forexRate() {
    return new ForexRate();
  }

  /**
   * The "forexRate" collection of methods.
   */
  public class ForexRate {

    /**
     * Create a request for the method "forexRate.get".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Get#execute()} method to invoke the remote operation.
     *
     * @param currency
     * @return the request
     */
    public Get get(String currency) throws java.io.IOException {
      Get result = new Get(currency);
      initialize(result);
      return result;
    }

    /**
     * GET with currency required. It is sent as given, with no case change or validation here.
     */
    public class Get extends WalnutRequest<WalnutMForexRate> {

      private static final String REST_PATH = "get_forex_rate";

      /**
       * Create a request for the method "forexRate.get".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Get#execute()} method to invoke the remote operation. <p> {@link
       * Get#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be
       * called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param currency
       */
      protected Get(String currency) {
        super(Walnut.this, "GET", REST_PATH, null, WalnutMForexRate.class);
        this.currency = com.google.api.client.util.Preconditions.checkNotNull(currency, "Required parameter currency must be specified.");
      }

      @com.google.api.client.util.Key
      private String currency;

      @Override
      public Get set(String parameterName, Object value) {
        return (Get) super.set(parameterName, value);
      }
    }

  }

  /**
   * An accessor for creating requests from the Group collection.
   *
   * @return the resource collection
   */
  public Group group() {
    return new Group();
  }

  /**
   * The "group" collection of methods.
   */
  public class Group {

    /**
     * Create a request for the method "group.create".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Create#execute()} method to invoke the remote operation.
     *
     * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMGroup}
     * @return the request
     */
    public Create create(WalnutMGroup content) throws java.io.IOException {
      Create result = new Create(content);
      initialize(result);
      return result;
    }

    /**
     * POST with a WalnutMGroup body. The response is parsed as WalnutMBSGenericObject.
     */
    public class Create extends WalnutRequest<WalnutMBSGenericObject> {

      private static final String REST_PATH = "group_create";

      /**
       * Create a request for the method "group.create".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Create#execute()} method to invoke the remote operation. <p> {@link
       * Create#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must
       * be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMGroup}
       */
      protected Create(WalnutMGroup content) {
        super(Walnut.this, "POST", REST_PATH, content, WalnutMBSGenericObject.class);
      }

      @Override
      public Create set(String parameterName, Object value) {
        return (Create) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "group.get".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Get#execute()} method to invoke the remote operation.
     *
     * @param deviceUuid
     * @param groupUuid
     * @param lastSyncTime
     * @return the request
     */
    public Get get(String deviceUuid, String groupUuid, Long lastSyncTime) throws java.io.IOException {
      Get result = new Get(deviceUuid, groupUuid, lastSyncTime);
      initialize(result);
      return result;
    }

    /**
     * GET with device_uuid, group_uuid and last_sync_time all required.
     */
    public class Get extends WalnutRequest<WalnutMGroupInfo> {

      private static final String REST_PATH = "group_get";

      /**
       * Create a request for the method "group.get".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Get#execute()} method to invoke the remote operation. <p> {@link
       * Get#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be
       * called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param deviceUuid
       * @param groupUuid
       * @param lastSyncTime
       */
      protected Get(String deviceUuid, String groupUuid, Long lastSyncTime) {
        super(Walnut.this, "GET", REST_PATH, null, WalnutMGroupInfo.class);
        this.deviceUuid = com.google.api.client.util.Preconditions.checkNotNull(deviceUuid, "Required parameter deviceUuid must be specified.");
        this.groupUuid = com.google.api.client.util.Preconditions.checkNotNull(groupUuid, "Required parameter groupUuid must be specified.");
        this.lastSyncTime = com.google.api.client.util.Preconditions.checkNotNull(lastSyncTime, "Required parameter lastSyncTime must be specified.");
      }

      @com.google.api.client.util.Key("device_uuid")
      private String deviceUuid;

      @com.google.api.client.util.Key("group_uuid")
      private String groupUuid;

      /**
       * A Long, sent as decimal text. Only null is rejected, so 0 is accepted.
       */
      @com.google.api.client.util.Key("last_sync_time")
      private Long lastSyncTime;

      @Override
      public Get set(String parameterName, Object value) {
        return (Get) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "group.update".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Update#execute()} method to invoke the remote operation.
     *
     * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMGroup}
     * @return the request
     */
    public Update update(WalnutMGroup content) throws java.io.IOException {
      Update result = new Update(content);
      initialize(result);
      return result;
    }

    /**
     * Takes the same body and response types as group.create; only REST_PATH differs.
     */
    public class Update extends WalnutRequest<WalnutMBSGenericObject> {

      private static final String REST_PATH = "group_update";

      /**
       * Create a request for the method "group.update".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Update#execute()} method to invoke the remote operation. <p> {@link
       * Update#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must
       * be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMGroup}
       */
      protected Update(WalnutMGroup content) {
        super(Walnut.this, "POST", REST_PATH, content, WalnutMBSGenericObject.class);
      }

      @Override
      public Update set(String parameterName, Object value) {
        return (Update) super.set(parameterName, value);
      }
    }

  }

  /**
   * An accessor for creating requests from the Groups collection.
   *
   * @return the resource collection
   */
  public Groups groups() {
    return new Groups();
  }

  /**
   * The "groups" collection of methods.
   */
  public class Groups {

    /**
     * Create a request for the method "groups.get".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Get#execute()} method to invoke the remote operation.
     *
     * @param deviceUuid
     * @param lastSyncTime
     * @return the request
     */
    public Get get(String deviceUuid, Long lastSyncTime) throws java.io.IOException {
      Get result = new Get(deviceUuid, lastSyncTime);
      initialize(result);
      return result;
    }

    /**
     * GET with device_uuid and last_sync_time required. Unlike group.get, it has no group key.
     */
    public class Get extends WalnutRequest<WalnutMGroups> {

      private static final String REST_PATH = "groups_get";

      /**
       * Create a request for the method "groups.get".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Get#execute()} method to invoke the remote operation. <p> {@link
       * Get#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be
       * called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param deviceUuid
       * @param lastSyncTime
       */
      protected Get(String deviceUuid, Long lastSyncTime) {
        super(Walnut.this, "GET", REST_PATH, null, WalnutMGroups.class);
        this.deviceUuid = com.google.api.client.util.Preconditions.checkNotNull(deviceUuid, "Required parameter deviceUuid must be specified.");
        this.lastSyncTime = com.google.api.client.util.Preconditions.checkNotNull(lastSyncTime, "Required parameter lastSyncTime must be specified.");
      }

      @com.google.api.client.util.Key("device_uuid")
      private String deviceUuid;

      @com.google.api.client.util.Key("last_sync_time")
      private Long lastSyncTime;

      @Override
      public Get set(String parameterName, Object value) {
        return (Get) super.set(parameterName, value);
      }
    }

  }

  /**
   * An accessor for creating requests from the Interest collection.
   *
   * @return the resource collection
   */
  public Interest interest() {
    return new Interest();
  }

  /**
   * The "interest" collection of methods.
   */
  public class Interest {

    /**
     * Create a request for the method "interest.show".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Show#execute()} method to invoke the remote operation.
     *
     * @return the request
     */
    public Show show() throws java.io.IOException {
      Show result = new Show();
      initialize(result);
      return result;
    }

    /**
     * POST with no body. Every key is optional, so a bare show() sends an empty POST to
     * "show_interest".
     */
    public class Show extends WalnutRequest<Void> {

      private static final String REST_PATH = "show_interest";

      /**
       * Create a request for the method "interest.show".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Show#execute()} method to invoke the remote operation. <p> {@link
       * Show#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must
       * be called to initialize this instance immediately after invoking the constructor. </p>
       */
      protected Show() {
        super(Walnut.this, "POST", REST_PATH, null, Void.class);
      }

      @com.google.api.client.util.Key("app_version")
      private String appVersion;

      public Show setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
      }

      @com.google.api.client.util.Key
      private String feature;

      public Show setFeature(String feature) {
        this.feature = feature;
        return this;
      }

      @com.google.api.client.util.Key
      private String pan;

      public Show setPan(String pan) {
        this.pan = pan;
        return this;
      }

      @com.google.api.client.util.Key("device_uuid")
      private String deviceUuid;

      public Show setDeviceUuid(String deviceUuid) {
        this.deviceUuid = deviceUuid;
        return this;
      }

      @Override
      public Show set(String parameterName, Object value) {
        return (Show) super.set(parameterName, value);
      }
    }

  }

  /**
   * An accessor for creating requests from the Loc collection.
   *
   * @return the resource collection
   */
  public Loc loc() {
    return new Loc();
  }

  /**
   * The "loc" collection of methods.
   */
  public class Loc {

    /**
     * Create a request for the method "loc.appointments".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Appointments#execute()} method to invoke the remote operation.
     *
     * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMAppointmentSlots}
     * @return the request
     */
    public Appointments appointments(WalnutMAppointmentSlots content) throws java.io.IOException {
      Appointments result = new Appointments(content);
      initialize(result);
      return result;
    }

    /**
     * The body and the response are both WalnutMAppointmentSlots.
     */
    public class Appointments extends WalnutRequest<WalnutMAppointmentSlots> {

      private static final String REST_PATH = "get_appointments";

      /**
       * Create a request for the method "loc.appointments".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Appointments#execute()} method to invoke the remote operation. <p>
       * {@link
       * Appointments#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link
       *          com.appspot.walnut_backend_2014.walnut.model.WalnutMAppointmentSlots}
       */
      protected Appointments(WalnutMAppointmentSlots content) {
        super(Walnut.this, "POST", REST_PATH, content, WalnutMAppointmentSlots.class);
      }

      @Override
      public Appointments set(String parameterName, Object value) {
        return (Appointments) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "loc.drawdown".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Drawdown#execute()} method to invoke the remote operation.
     *
     * @param loanAmount
     * @param loanTenure
     * @return the request
     */
    public Drawdown drawdown(Long loanAmount, Long loanTenure) throws java.io.IOException {
      Drawdown result = new Drawdown(loanAmount, loanTenure);
      initialize(result);
      return result;
    }

    /**
     * POST with no body. loan_amount and loan_tenure are required; the other seven keys are
     * optional and are dropped when null.
     */
    public class Drawdown extends WalnutRequest<WalnutMDrawDown> {

      private static final String REST_PATH = "loc_drawdown";

      /**
       * Create a request for the method "loc.drawdown".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Drawdown#execute()} method to invoke the remote operation. <p>
       * {@link
       * Drawdown#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param loanAmount
       * @param loanTenure
       */
      protected Drawdown(Long loanAmount, Long loanTenure) {
        super(Walnut.this, "POST", REST_PATH, null, WalnutMDrawDown.class);
        // Both values are Longs, sent as decimal text. For example, loanAmount 50000 and
        // loanTenure 12 go out as loan_amount=50000 and loan_tenure=12.
        this.loanAmount = com.google.api.client.util.Preconditions.checkNotNull(loanAmount, "Required parameter loanAmount must be specified.");
        this.loanTenure = com.google.api.client.util.Preconditions.checkNotNull(loanTenure, "Required parameter loanTenure must be specified.");
      }

      @com.google.api.client.util.Key("app_version")
      private String appVersion;

      public Drawdown setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
      }

      @com.google.api.client.util.Key("drawdown_category")
      private String drawdownCategory;

      public Drawdown setDrawdownCategory(String drawdownCategory) {
        this.drawdownCategory = drawdownCategory;
        return this;
      }

      @com.google.api.client.util.Key("drawdown_name")
      private String drawdownName;

      public Drawdown setDrawdownName(String drawdownName) {
        this.drawdownName = drawdownName;
        return this;
      }

      @com.google.api.client.util.Key("interest_free")
      private Boolean interestFree;

      public Drawdown setInterestFree(Boolean interestFree) {
        this.interestFree = interestFree;
        return this;
      }

      @com.google.api.client.util.Key("is_one_time_payment")
      private Boolean isOneTimePayment;

      public Drawdown setIsOneTimePayment(Boolean isOneTimePayment) {
        this.isOneTimePayment = isOneTimePayment;
        return this;
      }

      @com.google.api.client.util.Key
      private Double lat;

      public Drawdown setLat(Double lat) {
        this.lat = lat;
        return this;
      }

      @com.google.api.client.util.Key("loan_amount")
      private Long loanAmount;

      @com.google.api.client.util.Key("loan_tenure")
      private Long loanTenure;

      @com.google.api.client.util.Key
      private Double lon;

      public Drawdown setLon(Double lon) {
        this.lon = lon;
        return this;
      }

      @com.google.api.client.util.Key("tenure_type")
      private String tenureType;

      public Drawdown setTenureType(String tenureType) {
        this.tenureType = tenureType;
        return this;
      }

      @Override
      public Drawdown set(String parameterName, Object value) {
        return (Drawdown) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "loc.emiCalculator".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link EmiCalculator#execute()} method to invoke the remote operation.
     *
     * @param loanAmount
     * @return the request
     */
    public EmiCalculator emiCalculator(Long loanAmount) throws java.io.IOException {
      EmiCalculator result = new EmiCalculator(loanAmount);
      initialize(result);
      return result;
    }

    /**
     * POST with no body. loan_amount is required; app_version and source are optional.
     */
    public class EmiCalculator extends WalnutRequest<WalnutMEMICalculator> {

      private static final String REST_PATH = "emi_calculator";

      /**
       * Create a request for the method "loc.emiCalculator".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link EmiCalculator#execute()} method to invoke the remote operation. <p>
       * {@link
       * EmiCalculator#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param loanAmount
       */
      protected EmiCalculator(Long loanAmount) {
        super(Walnut.this, "POST", REST_PATH, null, WalnutMEMICalculator.class);
        this.loanAmount = com.google.api.client.util.Preconditions.checkNotNull(loanAmount, "Required parameter loanAmount must be specified.");
      }

      @com.google.api.client.util.Key("app_version")
      private String appVersion;

      public EmiCalculator setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
      }

      @com.google.api.client.util.Key("loan_amount")
      private Long loanAmount;

      @com.google.api.client.util.Key
      private String source;

      public EmiCalculator setSource(String source) {
        this.source = source;
        return this;
      }

      @Override
      public EmiCalculator set(String parameterName, Object value) {
        return (EmiCalculator) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "loc.getConfig".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link GetConfig#execute()} method to invoke the remote operation.
     *
     * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMLocConfig}
     * @return the request
     */
    public GetConfig getConfig(WalnutMLocConfig content) throws java.io.IOException {
      GetConfig result = new GetConfig(content);
      initialize(result);
      return result;
    }

    /**
     * The body and the response are both WalnutMLocConfig.
     */
    public class GetConfig extends WalnutRequest<WalnutMLocConfig> {

      private static final String REST_PATH = "get_loc_config";

      /**
       * Create a request for the method "loc.getConfig".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link GetConfig#execute()} method to invoke the remote operation. <p>
       * {@link
       * GetConfig#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMLocConfig}
       */
      protected GetConfig(WalnutMLocConfig content) {
        super(Walnut.this, "POST", REST_PATH, content, WalnutMLocConfig.class);
      }

      @Override
      public GetConfig set(String parameterName, Object value) {
        return (GetConfig) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "loc.getDrawdowns".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link GetDrawdowns#execute()} method to invoke the remote operation.
     *
     * @return the request
     */
    public GetDrawdowns getDrawdowns() throws java.io.IOException {
      GetDrawdowns result = new GetDrawdowns();
      initialize(result);
      return result;
    }

    /**
     * POST with no body, and every filter key optional. With none set, the request carries no keys
     * at all.
     */
    public class GetDrawdowns extends WalnutRequest<WalnutMDrawDowns> {

      private static final String REST_PATH = "get_drawdowns";

      /**
       * Create a request for the method "loc.getDrawdowns".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link GetDrawdowns#execute()} method to invoke the remote operation. <p>
       * {@link
       * GetDrawdowns#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       */
      protected GetDrawdowns() {
        super(Walnut.this, "POST", REST_PATH, null, WalnutMDrawDowns.class);
      }

      @com.google.api.client.util.Key("app_version")
      private String appVersion;

      public GetDrawdowns setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
      }

      @com.google.api.client.util.Key("drawdown_category")
      private String drawdownCategory;

      public GetDrawdowns setDrawdownCategory(String drawdownCategory) {
        this.drawdownCategory = drawdownCategory;
        return this;
      }

      @com.google.api.client.util.Key("drawdown_name")
      private String drawdownName;

      public GetDrawdowns setDrawdownName(String drawdownName) {
        this.drawdownName = drawdownName;
        return this;
      }

      @com.google.api.client.util.Key("drawdown_status")
      private String drawdownStatus;

      public GetDrawdowns setDrawdownStatus(String drawdownStatus) {
        this.drawdownStatus = drawdownStatus;
        return this;
      }

      @com.google.api.client.util.Key("drawdown_uuid")
      private String drawdownUuid;

      public GetDrawdowns setDrawdownUuid(String drawdownUuid) {
        this.drawdownUuid = drawdownUuid;
        return this;
      }

      @Override
      public GetDrawdowns set(String parameterName, Object value) {
        return (GetDrawdowns) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "loc.getPrepayment".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link GetPrepayment#execute()} method to invoke the remote operation.
     *
     * @return the request
     */
    public GetPrepayment getPrepayment() throws java.io.IOException {
      GetPrepayment result = new GetPrepayment();
      initialize(result);
      return result;
    }

    /**
     * POST with no body. Both keys are optional.
     */
    public class GetPrepayment extends WalnutRequest<WalnutMDrawDownPrepayment> {

      private static final String REST_PATH = "get_prepayment";

      /**
       * Create a request for the method "loc.getPrepayment".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link GetPrepayment#execute()} method to invoke the remote operation. <p>
       * {@link
       * GetPrepayment#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       */
      protected GetPrepayment() {
        super(Walnut.this, "POST", REST_PATH, null, WalnutMDrawDownPrepayment.class);
      }

      @com.google.api.client.util.Key("app_version")
      private String appVersion;

      public GetPrepayment setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
      }

      @com.google.api.client.util.Key("drawdown_uuid")
      private String drawdownUuid;

      public GetPrepayment setDrawdownUuid(String drawdownUuid) {
        this.drawdownUuid = drawdownUuid;
        return this;
      }

      @Override
      public GetPrepayment set(String parameterName, Object value) {
        return (GetPrepayment) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "loc.getSet".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link GetSet#execute()} method to invoke the remote operation.
     *
     * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMLocMessage}
     * @return the request
     */
    public GetSet getSet(WalnutMLocMessage content) throws java.io.IOException {
      GetSet result = new GetSet(content);
      initialize(result);
      return result;
    }

    /**
     * The body and the response are both WalnutMLocMessage.
     */
    public class GetSet extends WalnutRequest<WalnutMLocMessage> {

      private static final String REST_PATH = "loc_get_set";

      /**
       * Create a request for the method "loc.getSet".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link GetSet#execute()} method to invoke the remote operation. <p> {@link
       * GetSet#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must
       * be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMLocMessage}
       */
      protected GetSet(WalnutMLocMessage content) {
        super(Walnut.this, "POST", REST_PATH, content, WalnutMLocMessage.class);
      }

      @Override
      public GetSet set(String parameterName, Object value) {
        return (GetSet) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "loc.updateRepayment".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link UpdateRepayment#execute()} method to invoke the remote operation.
     *
     * @param content the {@link
     *        com.appspot.walnut_backend_2014.walnut.model.WalnutMLocRepaymentDetails}
     * @return the request
     */
    public UpdateRepayment updateRepayment(WalnutMLocRepaymentDetails content) throws java.io.IOException {
      UpdateRepayment result = new UpdateRepayment(content);
      initialize(result);
      return result;
    }

    /**
     * Sends WalnutMLocRepaymentDetails and parses a WalnutMAcknowledgementNumber.
     */
    public class UpdateRepayment extends WalnutRequest<WalnutMAcknowledgementNumber> {

      private static final String REST_PATH = "update_repayment";

      /**
       * Create a request for the method "loc.updateRepayment".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link UpdateRepayment#execute()} method to invoke the remote operation.
       * <p> {@link UpdateRepayment#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link
       *          com.appspot.walnut_backend_2014.walnut.model.WalnutMLocRepaymentDetails}
       */
      protected UpdateRepayment(WalnutMLocRepaymentDetails content) {
        super(Walnut.this, "POST", REST_PATH, content, WalnutMAcknowledgementNumber.class);
      }

      @Override
      public UpdateRepayment set(String parameterName, Object value) {
        return (UpdateRepayment) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "loc.validateBirthDate".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link ValidateBirthDate#execute()} method to invoke the remote operation.
     *
     * @param birthDate
     * @return the request
     */
    public ValidateBirthDate validateBirthDate(Long birthDate) throws java.io.IOException {
      ValidateBirthDate result = new ValidateBirthDate(birthDate);
      initialize(result);
      return result;
    }

    /**
     * POST with no body. birth_date is required and is sent as a Long in the query.
     */
    public class ValidateBirthDate extends WalnutRequest<WalnutMStatus> {

      private static final String REST_PATH = "validate_birth_date";

      /**
       * Create a request for the method "loc.validateBirthDate".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link ValidateBirthDate#execute()} method to invoke the remote operation.
       * <p> {@link
       * ValidateBirthDate#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param birthDate
       */
      protected ValidateBirthDate(Long birthDate) {
        super(Walnut.this, "POST", REST_PATH, null, WalnutMStatus.class);
        this.birthDate = com.google.api.client.util.Preconditions.checkNotNull(birthDate, "Required parameter birthDate must be specified.");
      }

      @com.google.api.client.util.Key("app_version")
      private String appVersion;

      public ValidateBirthDate setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
      }

      @com.google.api.client.util.Key("birth_date")
      private Long birthDate;

      @Override
      public ValidateBirthDate set(String parameterName, Object value) {
        return (ValidateBirthDate) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "loc.verifyPan".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link VerifyPan#execute()} method to invoke the remote operation.
     *
     * @return the request
     */
    public VerifyPan verifyPan() throws java.io.IOException {
      VerifyPan result = new VerifyPan();
      initialize(result);
      return result;
    }

    /**
     * POST with no body. pan is optional here and goes in the query string.
     */
    public class VerifyPan extends WalnutRequest<WalnutMStatus> {

      private static final String REST_PATH = "verify_pan";

      /**
       * Create a request for the method "loc.verifyPan".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link VerifyPan#execute()} method to invoke the remote operation. <p>
       * {@link
       * VerifyPan#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       */
      protected VerifyPan() {
        super(Walnut.this, "POST", REST_PATH, null, WalnutMStatus.class);
      }

      @com.google.api.client.util.Key("app_version")
      private String appVersion;

      public VerifyPan setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
      }

      @com.google.api.client.util.Key
      private String pan;

      public VerifyPan setPan(String pan) {
        this.pan = pan;
        return this;
      }

      @Override
      public VerifyPan set(String parameterName, Object value) {
        return (VerifyPan) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "loc.verifyPincode".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link VerifyPincode#execute()} method to invoke the remote operation.
     *
     * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMLocPincode}
     * @return the request
     */
    public VerifyPincode verifyPincode(WalnutMLocPincode content) throws java.io.IOException {
      VerifyPincode result = new VerifyPincode(content);
      initialize(result);
      return result;
    }

    /**
     * The body and the response are both WalnutMLocPincode.
     */
    public class VerifyPincode extends WalnutRequest<WalnutMLocPincode> {

      private static final String REST_PATH = "verify_pincode";

      /**
       * Create a request for the method "loc.verifyPincode".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link VerifyPincode#execute()} method to invoke the remote operation.
       * <p> {@link
       * VerifyPincode#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMLocPincode}
       */
      protected VerifyPincode(WalnutMLocPincode content) {
        super(Walnut.this, "POST", REST_PATH, content, WalnutMLocPincode.class);
      }

      @Override
      public VerifyPincode set(String parameterName, Object value) {
        return (VerifyPincode) super.set(parameterName, value);
      }
    }

  }

  /**
   * An accessor for creating requests from the Merchant collection.
   *
   * @return the resource collection
   */
  public Merchant merchant() {
    return new Merchant();
  }

  /**
   * The "merchant" collection of methods.
   */
  public class Merchant {

    /**
     * Create a request for the method "merchant.checkin".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Checkin#execute()} method to invoke the remote operation.
     *
     * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMMerchant}
     * @return the request
     */
    public Checkin checkin(WalnutMMerchant content) throws java.io.IOException {
      Checkin result = new Checkin(content);
      initialize(result);
      return result;
    }

    /**
     * The body and the response are both WalnutMMerchant.
     */
    public class Checkin extends WalnutRequest<WalnutMMerchant> {

      private static final String REST_PATH = "checkin_merchant";

      /**
       * Create a request for the method "merchant.checkin".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Checkin#execute()} method to invoke the remote operation. <p> {@link
       * Checkin#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must
       * be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMMerchant}
       */
      protected Checkin(WalnutMMerchant content) {
        super(Walnut.this, "POST", REST_PATH, content, WalnutMMerchant.class);
      }

      @Override
      public Checkin set(String parameterName, Object value) {
        return (Checkin) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "merchant.hybridSearch".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link HybridSearch#execute()} method to invoke the remote operation.
     *
     * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMMerchants}
     * @return the request
     */
    public HybridSearch hybridSearch(WalnutMMerchants content) throws java.io.IOException {
      HybridSearch result = new HybridSearch(content);
      initialize(result);
      return result;
    }

    /**
     * The body and the response are both WalnutMMerchants.
     */
    public class HybridSearch extends WalnutRequest<WalnutMMerchants> {

      private static final String REST_PATH = "hybrid_search_merchant";

      /**
       * Create a request for the method "merchant.hybridSearch".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link HybridSearch#execute()} method to invoke the remote operation. <p>
       * {@link
       * HybridSearch#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMMerchants}
       */
      protected HybridSearch(WalnutMMerchants content) {
        super(Walnut.this, "POST", REST_PATH, content, WalnutMMerchants.class);
      }

      @Override
      public HybridSearch set(String parameterName, Object value) {
        return (HybridSearch) super.set(parameterName, value);
      }
    }

  }

  /**
   * An accessor for creating requests from the Notification collection.
   *
   * @return the resource collection
   */
  public Notification notification() {
    return new Notification();
  }

  /**
   * The "notification" collection of methods.
   */
  public class Notification {

    /**
     * Create a request for the method "notification.markfav".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Markfav#execute()} method to invoke the remote operation.
     *
     * @param content the {@link
     *        com.appspot.walnut_backend_2014.walnut.model.WalnutMMarkfavNotification}
     * @return the request
     */
    public Markfav markfav(WalnutMMarkfavNotification content) throws java.io.IOException {
      Markfav result = new Markfav(content);
      initialize(result);
      return result;
    }

    /**
     * POST with a WalnutMMarkfavNotification body. No result is parsed.
     */
    public class Markfav extends WalnutRequest<Void> {

      private static final String REST_PATH = "markfav_notification";

      /**
       * Create a request for the method "notification.markfav".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Markfav#execute()} method to invoke the remote operation. <p> {@link
       * Markfav#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must
       * be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link
       *          com.appspot.walnut_backend_2014.walnut.model.WalnutMMarkfavNotification}
       */
      protected Markfav(WalnutMMarkfavNotification content) {
        super(Walnut.this, "POST", REST_PATH, content, Void.class);
      }

      @Override
      public Markfav set(String parameterName, Object value) {
        return (Markfav) super.set(parameterName, value);
      }
    }

  }

  /**
   * An accessor for creating requests from the Number collection.
   *
   * @return the resource collection
   */
  public Number number() {
    // Number here is the Walnut collection class. Code inside Walnut that needs the boxed-number
    // supertype must write java.lang.Number.
    return new Number();
  }

  /**
   * The "number" collection of methods.
   */
  public class Number {

    /**
     * Create a request for the method "number.get".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Get#execute()} method to invoke the remote operation.
     *
     * @param otp
     * @return the request
     */
    public Get get(String otp) throws java.io.IOException {
      Get result = new Get(otp);
      initialize(result);
      return result;
    }

    /**
     * GET with otp required. The response is parsed as WalnutMMobileNumber.
     */
    public class Get extends WalnutRequest<WalnutMMobileNumber> {

      private static final String REST_PATH = "number_get";

      /**
       * Create a request for the method "number.get".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Get#execute()} method to invoke the remote operation. <p> {@link
       * Get#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be
       * called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param otp
       */
      protected Get(String otp) {
        super(Walnut.this, "GET", REST_PATH, null, WalnutMMobileNumber.class);
        this.otp = com.google.api.client.util.Preconditions.checkNotNull(otp, "Required parameter otp must be specified.");
      }

      @com.google.api.client.util.Key
      private String otp;

      @Override
      public Get set(String parameterName, Object value) {
        return (Get) super.set(parameterName, value);
      }
    }

  }

  /**
   * An accessor for creating requests from the Otp collection.
   *
   * @return the resource collection
   */
  public Otp otp() {
    return new Otp();
  }

  /**
   * The "otp" collection of methods.
   */
  public class Otp {

    /**
     * Create a request for the method "otp.get".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Get#execute()} method to invoke the remote operation.
     *
     * @param name
     * @param mobileNumber
     * @return the request
     */
    public Get get(String name, String mobileNumber) throws java.io.IOException {
      Get result = new Get(name, mobileNumber);
      initialize(result);
      return result;
    }

    /**
     * GET with name and mobile_number required, and no result parsed. msg_type has no typed setter
     * and is filled only through set("msg_type", value).
     */
    public class Get extends WalnutRequest<Void> {

      private static final String REST_PATH = "otp_get";

      /**
       * Create a request for the method "otp.get".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Get#execute()} method to invoke the remote operation. <p> {@link
       * Get#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be
       * called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param name
       * @param mobileNumber
       */
      protected Get(String name, String mobileNumber) {
        super(Walnut.this, "GET", REST_PATH, null, Void.class);
        this.name = com.google.api.client.util.Preconditions.checkNotNull(name, "Required parameter name must be specified.");
        this.mobileNumber = com.google.api.client.util.Preconditions.checkNotNull(mobileNumber, "Required parameter mobileNumber must be specified.");
      }

      @com.google.api.client.util.Key("msg_type")
      private String msgType;

      @com.google.api.client.util.Key("referral_code")
      private String referralCode;

      public Get setReferralCode(String referralCode) {
        this.referralCode = referralCode;
        return this;
      }

      @com.google.api.client.util.Key
      private Boolean voice;

      public Get setVoice(Boolean voice) {
        this.voice = voice;
        return this;
      }

      @com.google.api.client.util.Key
      private String name;

      @com.google.api.client.util.Key("mobile_number")
      private String mobileNumber;

      @Override
      public Get set(String parameterName, Object value) {
        return (Get) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "otp.send".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Send#execute()} method to invoke the remote operation.
     *
     * @param mobileNumber
     * @return the request
     */
    public Send send(String mobileNumber) throws java.io.IOException {
      Send result = new Send(mobileNumber);
      initialize(result);
      return result;
    }

    /**
     * POST with no body. mobile_number is required. source has no typed setter and is filled only
     * through set("source", value).
     */
    public class Send extends WalnutRequest<Void> {

      private static final String REST_PATH = "otp_send";

      /**
       * Create a request for the method "otp.send".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Send#execute()} method to invoke the remote operation. <p> {@link
       * Send#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must
       * be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param mobileNumber
       */
      protected Send(String mobileNumber) {
        super(Walnut.this, "POST", REST_PATH, null, Void.class);
        this.mobileNumber = com.google.api.client.util.Preconditions.checkNotNull(mobileNumber, "Required parameter mobileNumber must be specified.");
      }

      @com.google.api.client.util.Key("app_version")
      private String appVersion;

      public Send setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
      }

      @com.google.api.client.util.Key
      private String source;

      @com.google.api.client.util.Key
      private Boolean voice;

      public Send setVoice(Boolean voice) {
        this.voice = voice;
        return this;
      }

      @com.google.api.client.util.Key("mobile_number")
      private String mobileNumber;

      @Override
      public Send set(String parameterName, Object value) {
        return (Send) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "otp.validate".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Validate#execute()} method to invoke the remote operation.
     *
     * @param otp
     * @param mobileNumber
     * @param deviceUuid
     * @param name
     * @return the request
     */
    public Validate validate(String otp, String mobileNumber, String deviceUuid, String name) throws java.io.IOException {
      Validate result = new Validate(otp, mobileNumber, deviceUuid, name);
      initialize(result);
      return result;
    }

    /**
     * POST with no body. All four constructor arguments are required query keys.
     */
    public class Validate extends WalnutRequest<WalnutMMobileNumber> {

      private static final String REST_PATH = "otp_validate";

      /**
       * Create a request for the method "otp.validate".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Validate#execute()} method to invoke the remote operation. <p> {@link
       * Validate#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param otp
       * @param mobileNumber
       * @param deviceUuid
       * @param name
       */
      protected Validate(String otp, String mobileNumber, String deviceUuid, String name) {
        super(Walnut.this, "POST", REST_PATH, null, WalnutMMobileNumber.class);
        this.otp = com.google.api.client.util.Preconditions.checkNotNull(otp, "Required parameter otp must be specified.");
        this.mobileNumber = com.google.api.client.util.Preconditions.checkNotNull(mobileNumber, "Required parameter mobileNumber must be specified.");
        this.deviceUuid = com.google.api.client.util.Preconditions.checkNotNull(deviceUuid, "Required parameter deviceUuid must be specified.");
        this.name = com.google.api.client.util.Preconditions.checkNotNull(name, "Required parameter name must be specified.");
      }

      @com.google.api.client.util.Key("referral_code")
      private String referralCode;

      public Validate setReferralCode(String referralCode) {
        this.referralCode = referralCode;
        return this;
      }

      @com.google.api.client.util.Key
      private String otp;

      @com.google.api.client.util.Key("mobile_number")
      private String mobileNumber;

      @com.google.api.client.util.Key("device_uuid")
      private String deviceUuid;

      @com.google.api.client.util.Key
      private String name;

      @Override
      public Validate set(String parameterName, Object value) {
        return (Validate) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "otp.verify".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Verify#execute()} method to invoke the remote operation.
     *
     * @param otp
     * @param mobileNumber
     * @return the request
     */
    public Verify verify(String otp, String mobileNumber) throws java.io.IOException {
      Verify result = new Verify(otp, mobileNumber);
      initialize(result);
      return result;
    }

    /**
     * POST with no body. otp and mobile_number are required. app_version has no typed setter.
     */
    public class Verify extends WalnutRequest<WalnutMMobileNumber> {

      private static final String REST_PATH = "otp_verify";

      /**
       * Create a request for the method "otp.verify".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Verify#execute()} method to invoke the remote operation. <p> {@link
       * Verify#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must
       * be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param otp
       * @param mobileNumber
       */
      protected Verify(String otp, String mobileNumber) {
        super(Walnut.this, "POST", REST_PATH, null, WalnutMMobileNumber.class);
        this.otp = com.google.api.client.util.Preconditions.checkNotNull(otp, "Required parameter otp must be specified.");
        this.mobileNumber = com.google.api.client.util.Preconditions.checkNotNull(mobileNumber, "Required parameter mobileNumber must be specified.");
      }

      @com.google.api.client.util.Key("app_version")
      private String appVersion;

      @com.google.api.client.util.Key
      private String otp;

      @com.google.api.client.util.Key("mobile_number")
      private String mobileNumber;

      @Override
      public Verify set(String parameterName, Object value) {
        return (Verify) super.set(parameterName, value);
      }
    }

  }

  /**
   * An accessor for creating requests from the Pan collection.
   *
   * @return the resource collection
   */
  public Pan pan() {
    return new Pan();
  }

  /**
   * The "pan" collection of methods.
   */
  public class Pan {

    /**
     * Create a request for the method "pan.validate".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Validate#execute()} method to invoke the remote operation.
     *
     * @return the request
     */
    public Validate validate() throws java.io.IOException {
      Validate result = new Validate();
      initialize(result);
      return result;
    }

    /**
     * The same shape as loc.verifyPan, but it reaches "validate_pan".
     */
    public class Validate extends WalnutRequest<WalnutMStatus> {

      private static final String REST_PATH = "validate_pan";

      /**
       * Create a request for the method "pan.validate".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Validate#execute()} method to invoke the remote operation. <p> {@link
       * Validate#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       */
      protected Validate() {
        super(Walnut.this, "POST", REST_PATH, null, WalnutMStatus.class);
      }

      @com.google.api.client.util.Key("app_version")
      private String appVersion;

      public Validate setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
      }

      @com.google.api.client.util.Key
      private String pan;

      public Validate setPan(String pan) {
        this.pan = pan;
        return this;
      }

      @Override
      public Validate set(String parameterName, Object value) {
        return (Validate) super.set(parameterName, value);
      }
    }

  }

  /**
   * An accessor for creating requests from the Payment collection.
   *
   * @return the resource collection
   */
  public Payment payment() {
    return new Payment();
  }

  /**
   * The "payment" collection of methods.
   */
  public class Payment {

    /**
     * Create a request for the method "payment.discount".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Discount#execute()} method to invoke the remote operation.
     *
     * @param deviceUuid
     * @param paymentType
     * @return the request
     */
    public Discount discount(String deviceUuid, String paymentType) throws java.io.IOException {
      Discount result = new Discount(deviceUuid, paymentType);
      initialize(result);
      return result;
    }

    public class Discount extends WalnutRequest<WalnutMPaymentDiscounts> {

      private static final String REST_PATH = "payment_discount";

      protected Discount(String deviceUuid, String paymentType) {
        super(Walnut.this, "GET", REST_PATH, null, WalnutMPaymentDiscounts.class);
        this.deviceUuid = com.google.api.client.util.Preconditions.checkNotNull(deviceUuid, "Required parameter deviceUuid must be specified.");
        this.paymentType = com.google.api.client.util.Preconditions.checkNotNull(paymentType, "Required parameter paymentType must be specified.");
      }

      @com.google.api.client.util.Key("device_uuid")
      private String deviceUuid;

      @com.google.api.client.util.Key("payment_type")
      private String paymentType;

      @com.google.api.client.util.Key("coupon_code")
      private String couponCode;

      public Discount setCouponCode(String couponCode) {
        this.couponCode = couponCode;
        return this;
      }

      @Override
      public Discount set(String parameterName, Object value) {
        return (Discount) super.set(parameterName, value);
      }
    }

    /**
     * An accessor for creating requests from the Instrument collection.
     *
     * @return the resource collection
     */
    public Instrument instrument() {
      return new Instrument();
    }

    /**
     * The "instrument" collection of methods.
     */
    public class Instrument {

      /**
       * Create a request for the method "instrument.add".
       *
       * This request holds the parameters needed by the walnut server.  After setting any optional
       * parameters, call the {@link Add#execute()} method to invoke the remote operation.
       *
       * @param content the {@link
       *        com.appspot.walnut_backend_2014.walnut.model.WalnutMPaymentInstrument}
       * @return the request
       */
      public Add add(WalnutMPaymentInstrument content) throws java.io.IOException {
        Add result = new Add(content);
        // This call still resolves to Walnut.initialize, two enclosing levels up, because neither
        // Payment nor Instrument declares one.
        initialize(result);
        return result;
      }

      /**
       * The body and the response are both WalnutMPaymentInstrument.
       */
      public class Add extends WalnutRequest<WalnutMPaymentInstrument> {

        private static final String REST_PATH = "payment_instrument_add";

        /**
         * Create a request for the method "instrument.add".
         *
         * This request holds the parameters needed by the the walnut server.  After setting any optional
         * parameters, call the {@link Add#execute()} method to invoke the remote operation. <p> {@link
         * Add#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be
         * called to initialize this instance immediately after invoking the constructor. </p>
         *
         * @param content the {@link
         *          com.appspot.walnut_backend_2014.walnut.model.WalnutMPaymentInstrument}
         */
        protected Add(WalnutMPaymentInstrument content) {
          super(Walnut.this, "POST", REST_PATH, content, WalnutMPaymentInstrument.class);
        }

        @Override
        public Add set(String parameterName, Object value) {
          return (Add) super.set(parameterName, value);
        }
      }

      /**
       * Create a request for the method "instrument.list".
       *
       * This request holds the parameters needed by the walnut server.  After setting any optional
       * parameters, call the {@link List#execute()} method to invoke the remote operation.
       *
       * @param deviceUuid
       * @param lastSyncTime
       * @return the request
       */
      public List list(String deviceUuid, Long lastSyncTime) throws java.io.IOException {
        // Both arguments are checked for null during construction, before initialize runs.
        List result = new List(deviceUuid, lastSyncTime);
        initialize(result);
        return result;
      }

      /**
       * Within Instrument, List names this request class, not java.util.List.
       */
      public class List extends WalnutRequest<WalnutMPaymentInstruments> {

        private static final String REST_PATH = "payment_instrument_list";

        /**
         * Create a request for the method "instrument.list".
         *
         * This request holds the parameters needed by the the walnut server.  After setting any optional
         * parameters, call the {@link List#execute()} method to invoke the remote operation. <p> {@link
         * List#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must
         * be called to initialize this instance immediately after invoking the constructor. </p>
         *
         * @param deviceUuid
         * @param lastSyncTime
         */
        protected List(String deviceUuid, Long lastSyncTime) {
          super(Walnut.this, "GET", REST_PATH, null, WalnutMPaymentInstruments.class);
          this.deviceUuid = com.google.api.client.util.Preconditions.checkNotNull(deviceUuid, "Required parameter deviceUuid must be specified.");
          this.lastSyncTime = com.google.api.client.util.Preconditions.checkNotNull(lastSyncTime, "Required parameter lastSyncTime must be specified.");
        }

        @com.google.api.client.util.Key("device_uuid")
        private String deviceUuid;

        @com.google.api.client.util.Key("last_sync_time")
        private Long lastSyncTime;

        @Override
        public List set(String parameterName, Object value) {
          return (List) super.set(parameterName, value);
        }
      }

    }

  }

  /**
   * An accessor for creating requests from the Priority collection.
   *
   * @return the resource collection
   */
  public Priority priority() {
    return new Priority();
  }

  /**
   * The "priority" collection of methods.
   */
  public class Priority {

    /**
     * Create a request for the method "priority.config".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Config#execute()} method to invoke the remote operation.
     *
     * @return the request
     */
    public Config config() throws java.io.IOException {
      Config result = new Config();
      initialize(result);
      return result;
    }

    /**
     * POST with no body. last_sync_time has no typed setter and is filled only through
     * set("last_sync_time", value).
     */
    public class Config extends WalnutRequest<WalnutMPConfig> {

      private static final String REST_PATH = "priority_config";

      /**
       * Create a request for the method "priority.config".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Config#execute()} method to invoke the remote operation. <p> {@link
       * Config#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must
       * be called to initialize this instance immediately after invoking the constructor. </p>
       */
      protected Config() {
        super(Walnut.this, "POST", REST_PATH, null, WalnutMPConfig.class);
      }

      @com.google.api.client.util.Key("app_version")
      private String appVersion;

      public Config setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
      }

      @com.google.api.client.util.Key("get_words_file")
      private Boolean getWordsFile;

      public Config setGetWordsFile(Boolean getWordsFile) {
        this.getWordsFile = getWordsFile;
        return this;
      }

      @com.google.api.client.util.Key("last_sync_time")
      private Long lastSyncTime;

      @Override
      public Config set(String parameterName, Object value) {
        return (Config) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "priority.probability".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Probability#execute()} method to invoke the remote operation.
     *
     * @param lastSyncTime
     * @return the request
     */
    public Probability probability(Long lastSyncTime) throws java.io.IOException {
      Probability result = new Probability(lastSyncTime);
      initialize(result);
      return result;
    }

    /**
     * POST with no body. last_sync_time is required; cursor is optional.
     */
    public class Probability extends WalnutRequest<WalnutMPWordProbabilities> {

      private static final String REST_PATH = "priority_probability";

      /**
       * Create a request for the method "priority.probability".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Probability#execute()} method to invoke the remote operation. <p>
       * {@link
       * Probability#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param lastSyncTime
       */
      protected Probability(Long lastSyncTime) {
        super(Walnut.this, "POST", REST_PATH, null, WalnutMPWordProbabilities.class);
        this.lastSyncTime = com.google.api.client.util.Preconditions.checkNotNull(lastSyncTime, "Required parameter lastSyncTime must be specified.");
      }

      @com.google.api.client.util.Key
      private String cursor;

      public Probability setCursor(String cursor) {
        this.cursor = cursor;
        return this;
      }

      @com.google.api.client.util.Key("last_sync_time")
      private Long lastSyncTime;

      @Override
      public Probability set(String parameterName, Object value) {
        return (Probability) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "priority.regex".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Regex#execute()} method to invoke the remote operation.
     *
     * @param lastSyncTime
     * @return the request
     */
    public Regex regex(Long lastSyncTime) throws java.io.IOException {
      Regex result = new Regex(lastSyncTime);
      initialize(result);
      return result;
    }

    /**
     * POST with no body. last_sync_time is required.
     */
    public class Regex extends WalnutRequest<WalnutMPRegexList> {

      private static final String REST_PATH = "priority_regex";

      /**
       * Create a request for the method "priority.regex".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Regex#execute()} method to invoke the remote operation. <p> {@link
       * Regex#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must
       * be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param lastSyncTime
       */
      protected Regex(Long lastSyncTime) {
        super(Walnut.this, "POST", REST_PATH, null, WalnutMPRegexList.class);
        this.lastSyncTime = com.google.api.client.util.Preconditions.checkNotNull(lastSyncTime, "Required parameter lastSyncTime must be specified.");
      }

      @com.google.api.client.util.Key("last_sync_time")
      private Long lastSyncTime;

      @Override
      public Regex set(String parameterName, Object value) {
        return (Regex) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "priority.report".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Report#execute()} method to invoke the remote operation.
     *
     * @param content the {@link
     *        com.appspot.walnut_backend_2014.walnut.model.WalnutMPReportedSMSList}
     * @return the request
     */
    public Report report(WalnutMPReportedSMSList content) throws java.io.IOException {
      Report result = new Report(content);
      initialize(result);
      return result;
    }

    /**
     * Within Priority, Report names this request class, which shadows the top-level Report
     * collection. Sms.Report does the same within Sms.
     */
    public class Report extends WalnutRequest<Void> {

      private static final String REST_PATH = "priority_report";

      /**
       * Create a request for the method "priority.report".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Report#execute()} method to invoke the remote operation. <p> {@link
       * Report#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must
       * be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link
       *          com.appspot.walnut_backend_2014.walnut.model.WalnutMPReportedSMSList}
       */
      protected Report(WalnutMPReportedSMSList content) {
        super(Walnut.this, "POST", REST_PATH, content, Void.class);
      }

      @Override
      public Report set(String parameterName, Object value) {
        return (Report) super.set(parameterName, value);
      }
    }

  }

  /**
   * An accessor for creating requests from the Referral collection.
   *
   * @return the resource collection
   */
  public Referral referral() {
    return new Referral();
  }

  /**
   * The "referral" collection of methods.
   */
  public class Referral {

    /**
     * Create a request for the method "referral.validate".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Validate#execute()} method to invoke the remote operation.
     *
     * @param mobileNumber
     * @param referralCode
     * @return the request
     */
    public Validate validate(String mobileNumber, String referralCode) throws java.io.IOException {
      Validate result = new Validate(mobileNumber, referralCode);
      initialize(result);
      return result;
    }

    /**
     * GET with mobile_number and referral_code required, and no result parsed.
     */
    public class Validate extends WalnutRequest<Void> {

      private static final String REST_PATH = "referral_validate";

      /**
       * Create a request for the method "referral.validate".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Validate#execute()} method to invoke the remote operation. <p> {@link
       * Validate#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param mobileNumber
       * @param referralCode
       */
      protected Validate(String mobileNumber, String referralCode) {
        super(Walnut.this, "GET", REST_PATH, null, Void.class);
        this.mobileNumber = com.google.api.client.util.Preconditions.checkNotNull(mobileNumber, "Required parameter mobileNumber must be specified.");
        this.referralCode = com.google.api.client.util.Preconditions.checkNotNull(referralCode, "Required parameter referralCode must be specified.");
      }

      @com.google.api.client.util.Key("mobile_number")
      private String mobileNumber;

      @com.google.api.client.util.Key("referral_code")
      private String referralCode;

      @Override
      public Validate set(String parameterName, Object value) {
        return (Validate) super.set(parameterName, value);
      }
    }

  }

  /**
   * An accessor for creating requests from the Report collection.
   *
   * @return the resource collection
   */
  public Report report() {
    return new Report();
  }

  /**
   * The "report" collection of methods.
   */
  public class Report {

    /**
     * Create a request for the method "report.generate".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Generate#execute()} method to invoke the remote operation.
     *
     * @param userEmail
     * @param deviceUuid
     * @return the request
     */
    public Generate generate(String userEmail, String deviceUuid) throws java.io.IOException {
      Generate result = new Generate(userEmail, deviceUuid);
      initialize(result);
      return result;
    }

    /**
     * GET with user_email and device_uuid required, and no result parsed. attach_receipts,
     * obj_type, obj_uuids, pan and response_type have no typed setters and are filled only through
     * set with their wire names.
     */
    public class Generate extends WalnutRequest<Void> {

      private static final String REST_PATH = "generate_report";

      /**
       * Create a request for the method "report.generate".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Generate#execute()} method to invoke the remote operation. <p> {@link
       * Generate#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param userEmail
       * @param deviceUuid
       */
      protected Generate(String userEmail, String deviceUuid) {
        super(Walnut.this, "GET", REST_PATH, null, Void.class);
        this.userEmail = com.google.api.client.util.Preconditions.checkNotNull(userEmail, "Required parameter userEmail must be specified.");
        this.deviceUuid = com.google.api.client.util.Preconditions.checkNotNull(deviceUuid, "Required parameter deviceUuid must be specified.");
      }

      @com.google.api.client.util.Key("account_uuid")
      private String accountUuid;

      public Generate setAccountUuid(String accountUuid) {
        this.accountUuid = accountUuid;
        return this;
      }

      @com.google.api.client.util.Key("attach_receipts")
      private Boolean attachReceipts;

      @com.google.api.client.util.Key("end_date")
      private String endDate;

      public Generate setEndDate(String endDate) {
        this.endDate = endDate;
        return this;
      }

      @com.google.api.client.util.Key("merge_uuids")
      private String mergeUuids;

      public Generate setMergeUuids(String mergeUuids) {
        this.mergeUuids = mergeUuids;
        return this;
      }

      @com.google.api.client.util.Key("obj_type")
      private String objType;

      @com.google.api.client.util.Key("obj_uuids")
      private String objUuids;

      @com.google.api.client.util.Key
      private String pan;

      @com.google.api.client.util.Key("response_type")
      private String responseType;

      @com.google.api.client.util.Key("start_date")
      private String startDate;

      public Generate setStartDate(String startDate) {
        this.startDate = startDate;
        return this;
      }

      @com.google.api.client.util.Key
      private String tag;

      public Generate setTag(String tag) {
        this.tag = tag;
        return this;
      }

      @com.google.api.client.util.Key("user_email")
      private String userEmail;

      @com.google.api.client.util.Key("device_uuid")
      private String deviceUuid;

      @Override
      public Generate set(String parameterName, Object value) {
        return (Generate) super.set(parameterName, value);
      }
    }

  }

  /**
   * An accessor for creating requests from the Rules collection.
   *
   * @return the resource collection
   */
  public Rules rules() {
    return new Rules();
  }

  /**
   * The "rules" collection of methods.
   */
  public class Rules {

    /**
     * Create a request for the method "rules.getlatest".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Getlatest#execute()} method to invoke the remote operation.
     *
     * @param appVersion
     * @param rulesVersion
     * @return the request
     */
    public Getlatest getlatest(Long appVersion, Long rulesVersion) throws java.io.IOException {
      Getlatest result = new Getlatest(appVersion, rulesVersion);
      initialize(result);
      return result;
    }

    /**
     * GET with app_version and rules_version required, both as Longs. testing is optional.
     */
    public class Getlatest extends WalnutRequest<WalnutMRules> {

      private static final String REST_PATH = "get_latest_version";

      /**
       * Create a request for the method "rules.getlatest".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Getlatest#execute()} method to invoke the remote operation. <p>
       * {@link
       * Getlatest#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param appVersion
       * @param rulesVersion
       */
      protected Getlatest(Long appVersion, Long rulesVersion) {
        super(Walnut.this, "GET", REST_PATH, null, WalnutMRules.class);
        this.appVersion = com.google.api.client.util.Preconditions.checkNotNull(appVersion, "Required parameter appVersion must be specified.");
        this.rulesVersion = com.google.api.client.util.Preconditions.checkNotNull(rulesVersion, "Required parameter rulesVersion must be specified.");
      }

      /**
       * app_version is a Long in this request, while every other request sends app_version as a
       * String. Both go out as plain query text, for example 120 becomes "120".
       */
      @com.google.api.client.util.Key("app_version")
      private Long appVersion;

      @com.google.api.client.util.Key
      private Boolean testing;

      public Getlatest setTesting(Boolean testing) {
        this.testing = testing;
        return this;
      }

      @com.google.api.client.util.Key("rules_version")
      private Long rulesVersion;

      @Override
      public Getlatest set(String parameterName, Object value) {
        return (Getlatest) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "rules.hit".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Hit#execute()} method to invoke the remote operation.
     *
     * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMRuleCounter}
     * @return the request
     */
    public Hit hit(WalnutMRuleCounter content) throws java.io.IOException {
      Hit result = new Hit(content);
      initialize(result);
      return result;
    }

    /**
     * POST with a WalnutMRuleCounter body. No result is parsed.
     */
    public class Hit extends WalnutRequest<Void> {

      private static final String REST_PATH = "rules_hit";

      /**
       * Create a request for the method "rules.hit".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Hit#execute()} method to invoke the remote operation. <p> {@link
       * Hit#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be
       * called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMRuleCounter}
       */
      protected Hit(WalnutMRuleCounter content) {
        super(Walnut.this, "POST", REST_PATH, content, Void.class);
      }

      @Override
      public Hit set(String parameterName, Object value) {
        return (Hit) super.set(parameterName, value);
      }
    }

  }

  /**
   * An accessor for creating requests from the Search collection.
   *
   * @return the resource collection
   */
  public Search search() {
    return new Search();
  }

  /**
   * The "search" collection of methods.
   */
  public class Search {

    /**
     * Create a request for the method "search.ifsc".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Ifsc#execute()} method to invoke the remote operation.
     *
     * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMIfscSearch}
     * @return the request
     */
    public Ifsc ifsc(WalnutMIfscSearch content) throws java.io.IOException {
      Ifsc result = new Ifsc(content);
      initialize(result);
      return result;
    }

    /**
     * Sends WalnutMIfscSearch and parses WalnutMIFSCSearchResults.
     */
    public class Ifsc extends WalnutRequest<WalnutMIFSCSearchResults> {

      private static final String REST_PATH = "search_ifsc";

      /**
       * Create a request for the method "search.ifsc".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Ifsc#execute()} method to invoke the remote operation. <p> {@link
       * Ifsc#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be
       * called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMIfscSearch}
       */
      protected Ifsc(WalnutMIfscSearch content) {
        super(Walnut.this, "POST", REST_PATH, content, WalnutMIFSCSearchResults.class);
      }

      @Override
      public Ifsc set(String parameterName, Object value) {
        return (Ifsc) super.set(parameterName, value);
      }
    }

  }

  /**
   * An accessor for creating requests from the Sms collection.
   *
   * @return the resource collection
   */
  public Sms sms() {
    return new Sms();
  }

  /**
   * The "sms" collection of methods.
   */
  public class Sms {

    /**
     * Create a request for the method "sms.report".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Report#execute()} method to invoke the remote operation.
     *
     * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMReportedSms}
     * @return the request
     */
    public Report report(WalnutMReportedSms content) throws java.io.IOException {
      Report result = new Report(content);
      initialize(result);
      return result;
    }

    /**
     * POST with a WalnutMReportedSms body to "report_sms". No result is parsed.
     */
    public class Report extends WalnutRequest<Void> {

      private static final String REST_PATH = "report_sms";

      /**
       * Create a request for the method "sms.report".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Report#execute()} method to invoke the remote operation. <p> {@link
       * Report#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must
       * be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMReportedSms}
       */
      protected Report(WalnutMReportedSms content) {
        super(Walnut.this, "POST", REST_PATH, content, Void.class);
      }

      @Override
      public Report set(String parameterName, Object value) {
        return (Report) super.set(parameterName, value);
      }
    }

  }

  /**
   * An accessor for creating requests from the Split collection.
   *
   * @return the resource collection
   */
  public Split split() {
    return new Split();
  }

  /**
   * The "split" collection of methods.
   */
  public class Split {

    /**
     * Create a request for the method "split.settle".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Settle#execute()} method to invoke the remote operation.
     *
     * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMSettle}
     * @return the request
     */
    public Settle settle(WalnutMSettle content) throws java.io.IOException {
      Settle result = new Settle(content);
      initialize(result);
      return result;
    }

    /**
     * POST with a WalnutMSettle body. No result is parsed.
     */
    public class Settle extends WalnutRequest<Void> {

      private static final String REST_PATH = "split_settle";

      /**
       * Create a request for the method "split.settle".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Settle#execute()} method to invoke the remote operation. <p> {@link
       * Settle#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must
       * be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMSettle}
       */
      protected Settle(WalnutMSettle content) {
        super(Walnut.this, "POST", REST_PATH, content, Void.class);
      }

      @Override
      public Settle set(String parameterName, Object value) {
        return (Settle) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "split.settleMulti".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link SettleMulti#execute()} method to invoke the remote operation.
     *
     * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMMultiSettle}
     * @return the request
     */
    public SettleMulti settleMulti(WalnutMMultiSettle content) throws java.io.IOException {
      SettleMulti result = new SettleMulti(content);
      initialize(result);
      return result;
    }

    /**
     * POST with a WalnutMMultiSettle body to "split_settle_multi". No result is parsed.
     */
    public class SettleMulti extends WalnutRequest<Void> {

      private static final String REST_PATH = "split_settle_multi";

      /**
       * Create a request for the method "split.settleMulti".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link SettleMulti#execute()} method to invoke the remote operation. <p>
       * {@link
       * SettleMulti#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMMultiSettle}
       */
      protected SettleMulti(WalnutMMultiSettle content) {
        super(Walnut.this, "POST", REST_PATH, content, Void.class);
      }

      @Override
      public SettleMulti set(String parameterName, Object value) {
        return (SettleMulti) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "split.settleReminder".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link SettleReminder#execute()} method to invoke the remote operation.
     *
     * @param content the {@link
     *        com.appspot.walnut_backend_2014.walnut.model.WalnutMSplitSettleReminder}
     * @return the request
     */
    public SettleReminder settleReminder(WalnutMSplitSettleReminder content) throws java.io.IOException {
      SettleReminder result = new SettleReminder(content);
      initialize(result);
      return result;
    }

    /**
     * POST with a WalnutMSplitSettleReminder body. No result is parsed.
     */
    public class SettleReminder extends WalnutRequest<Void> {

      private static final String REST_PATH = "split_settle_reminder";

      /**
       * Create a request for the method "split.settleReminder".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link SettleReminder#execute()} method to invoke the remote operation.
       * <p> {@link
       * SettleReminder#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link
       *          com.appspot.walnut_backend_2014.walnut.model.WalnutMSplitSettleReminder}
       */
      protected SettleReminder(WalnutMSplitSettleReminder content) {
        super(Walnut.this, "POST", REST_PATH, content, Void.class);
      }

      @Override
      public SettleReminder set(String parameterName, Object value) {
        return (SettleReminder) super.set(parameterName, value);
      }
    }

  }

  /**
   * An accessor for creating requests from the SyncSettings collection.
   *
   * @return the resource collection
   */
  public SyncSettings syncSettings() {
    return new SyncSettings();
  }

  /**
   * The "syncSettings" collection of methods.
   */
  public class SyncSettings {

    /**
     * Create a request for the method "syncSettings.get".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Get#execute()} method to invoke the remote operation.
     *
     * @return the request
     */
    public Get get() throws java.io.IOException {
      Get result = new Get();
      initialize(result);
      return result;
    }

    /**
     * GET with no keys of its own. Anything sent must be added through set.
     */
    public class Get extends WalnutRequest<WalnutMSyncSettings> {

      private static final String REST_PATH = "get_sync_settings";

      /**
       * Create a request for the method "syncSettings.get".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Get#execute()} method to invoke the remote operation. <p> {@link
       * Get#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be
       * called to initialize this instance immediately after invoking the constructor. </p>
       */
      protected Get() {
        super(Walnut.this, "GET", REST_PATH, null, WalnutMSyncSettings.class);
      }

      @Override
      public Get set(String parameterName, Object value) {
        return (Get) super.set(parameterName, value);
      }
    }

  }

  /**
   * An accessor for creating requests from the Transaction collection.
   *
   * @return the resource collection
   */
  public Transaction transaction() {
    return new Transaction();
  }

  /**
   * The "transaction" collection of methods.
   */
  public class Transaction {

    /**
     * Create a request for the method "transaction.add".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Add#execute()} method to invoke the remote operation.
     *
     * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMTransaction}
     * @return the request
     */
    public Add add(WalnutMTransaction content) throws java.io.IOException {
      Add result = new Add(content);
      initialize(result);
      return result;
    }

    public class Add extends WalnutRequest<WalnutMBSGenericObject> {

      private static final String REST_PATH = "transaction_add";

      /**
       * Create a request for the method "transaction.add".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Add#execute()} method to invoke the remote operation. <p> {@link
       * Add#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be
       * called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMTransaction}
       */
      protected Add(WalnutMTransaction content) {
        super(Walnut.this, "POST", REST_PATH, content, WalnutMBSGenericObject.class);
      }

      @Override
      public Add set(String parameterName, Object value) {
        return (Add) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "transaction.update".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Update#execute()} method to invoke the remote operation.
     *
     * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMTransaction}
     * @return the request
     */
    public Update update(WalnutMTransaction content) throws java.io.IOException {
      Update result = new Update(content);
      initialize(result);
      return result;
    }

    /**
     * Takes the same body type as transaction.add, but parses no result.
     */
    public class Update extends WalnutRequest<Void> {

      private static final String REST_PATH = "transaction_update";

      /**
       * Create a request for the method "transaction.update".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Update#execute()} method to invoke the remote operation. <p> {@link
       * Update#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must
       * be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMTransaction}
       */
      protected Update(WalnutMTransaction content) {
        super(Walnut.this, "POST", REST_PATH, content, Void.class);
      }

      @Override
      public Update set(String parameterName, Object value) {
        return (Update) super.set(parameterName, value);
      }
    }

  }

  /**
   * An accessor for creating requests from the Upi collection.
   *
   * @return the resource collection
   */
  public Upi upi() {
    return new Upi();
  }

  /**
   * The "upi" collection of methods.
   */
  public class Upi {

    /**
     * Create a request for the method "upi.accountProviders".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link AccountProviders#execute()} method to invoke the remote operation.
     *
     * @return the request
     */
    public AccountProviders accountProviders() throws java.io.IOException {
      AccountProviders result = new AccountProviders();
      initialize(result);
      return result;
    }

    /**
     * GET. last_sync_time is optional here, unlike most requests in this client.
     */
    public class AccountProviders extends WalnutRequest<WalnutMAccountProviders> {

      private static final String REST_PATH = "upi_account_providers";

      /**
       * Create a request for the method "upi.accountProviders".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link AccountProviders#execute()} method to invoke the remote operation.
       * <p> {@link
       * AccountProviders#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       */
      protected AccountProviders() {
        super(Walnut.this, "GET", REST_PATH, null, WalnutMAccountProviders.class);
      }

      @com.google.api.client.util.Key("last_sync_time")
      private Long lastSyncTime;

      public AccountProviders setLastSyncTime(Long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
        return this;
      }

      @Override
      public AccountProviders set(String parameterName, Object value) {
        return (AccountProviders) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "upi.accounts".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Accounts#execute()} method to invoke the remote operation.
     *
     * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIAccounts}
     * @return the request
     */
    public Accounts accounts(WalnutMUPIAccounts content) throws java.io.IOException {
      Accounts result = new Accounts(content);
      initialize(result);
      return result;
    }

    /**
     * Within Upi, Accounts names this request class, which shadows the top-level Accounts
     * collection returned by accounts().
     */
    public class Accounts extends WalnutRequest<WalnutMUPIAccounts> {

      private static final String REST_PATH = "upi_accounts";

      /**
       * Create a request for the method "upi.accounts".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Accounts#execute()} method to invoke the remote operation. <p>
       * {@link
       * Accounts#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIAccounts}
       */
      protected Accounts(WalnutMUPIAccounts content) {
        super(Walnut.this, "POST", REST_PATH, content, WalnutMUPIAccounts.class);
      }

      @Override
      public Accounts set(String parameterName, Object value) {
        return (Accounts) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "upi.errorCodeMap".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link ErrorCodeMap#execute()} method to invoke the remote operation.
     *
     * @param lastSyncTime
     * @param deviceUuid
     * @return the request
     */
    public ErrorCodeMap errorCodeMap(Long lastSyncTime, String deviceUuid) throws java.io.IOException {
      ErrorCodeMap result = new ErrorCodeMap(lastSyncTime, deviceUuid);
      initialize(result);
      return result;
    }

    /**
     * POST with no body. last_sync_time and device_uuid are required.
     */
    public class ErrorCodeMap extends WalnutRequest<WalnutMUPIErrorCodeMaps> {

      private static final String REST_PATH = "upi_error_code_map";

      /**
       * Create a request for the method "upi.errorCodeMap".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link ErrorCodeMap#execute()} method to invoke the remote operation. <p>
       * {@link
       * ErrorCodeMap#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param lastSyncTime
       * @param deviceUuid
       */
      protected ErrorCodeMap(Long lastSyncTime, String deviceUuid) {
        super(Walnut.this, "POST", REST_PATH, null, WalnutMUPIErrorCodeMaps.class);
        this.lastSyncTime = com.google.api.client.util.Preconditions.checkNotNull(lastSyncTime, "Required parameter lastSyncTime must be specified.");
        this.deviceUuid = com.google.api.client.util.Preconditions.checkNotNull(deviceUuid, "Required parameter deviceUuid must be specified.");
      }

      @com.google.api.client.util.Key("last_sync_time")
      private Long lastSyncTime;

      @com.google.api.client.util.Key("device_uuid")
      private String deviceUuid;

      @Override
      public ErrorCodeMap set(String parameterName, Object value) {
        return (ErrorCodeMap) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "upi.gettransactions".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Gettransactions#execute()} method to invoke the remote operation.
     *
     * @param upiCursor
     * @param paynimoCursor
     * @param deviceUuid
     * @param lastSyncTime
     * @return the request
     */
    public Gettransactions gettransactions(String upiCursor, String paynimoCursor, String deviceUuid, Long lastSyncTime) throws java.io.IOException {
      Gettransactions result = new Gettransactions(upiCursor, paynimoCursor, deviceUuid, lastSyncTime);
      initialize(result);
      return result;
    }

    /**
     * GET with four required keys. The response is parsed as WalnutMUPIPaymentTransactionsPaging.
     */
    public class Gettransactions extends WalnutRequest<WalnutMUPIPaymentTransactionsPaging> {

      private static final String REST_PATH = "upi_payment_transactions";

      /**
       * Create a request for the method "upi.gettransactions".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Gettransactions#execute()} method to invoke the remote operation.
       * <p> {@link
       * Gettransactions#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param upiCursor
       * @param paynimoCursor
       * @param deviceUuid
       * @param lastSyncTime
       */
      protected Gettransactions(String upiCursor, String paynimoCursor, String deviceUuid, Long lastSyncTime) {
        super(Walnut.this, "GET", REST_PATH, null, WalnutMUPIPaymentTransactionsPaging.class);
        // Both cursors must be non-null strings. An empty string passes this check, since only
        // null is rejected.
        this.upiCursor = com.google.api.client.util.Preconditions.checkNotNull(upiCursor, "Required parameter upiCursor must be specified.");
        this.paynimoCursor = com.google.api.client.util.Preconditions.checkNotNull(paynimoCursor, "Required parameter paynimoCursor must be specified.");
        this.deviceUuid = com.google.api.client.util.Preconditions.checkNotNull(deviceUuid, "Required parameter deviceUuid must be specified.");
        this.lastSyncTime = com.google.api.client.util.Preconditions.checkNotNull(lastSyncTime, "Required parameter lastSyncTime must be specified.");
      }

      @com.google.api.client.util.Key("upi_cursor")
      private String upiCursor;

      @com.google.api.client.util.Key("paynimo_cursor")
      private String paynimoCursor;

      @com.google.api.client.util.Key("device_uuid")
      private String deviceUuid;

      @com.google.api.client.util.Key("last_sync_time")
      private Long lastSyncTime;

      @Override
      public Gettransactions set(String parameterName, Object value) {
        return (Gettransactions) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "upi.instruments".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Instruments#execute()} method to invoke the remote operation.
     *
     * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIInstruments}
     * @return the request
     */
    public Instruments instruments(WalnutMUPIInstruments content) throws java.io.IOException {
      Instruments result = new Instruments(content);
      initialize(result);
      return result;
    }

    /**
     * The body and the response are both WalnutMUPIInstruments.
     */
    public class Instruments extends WalnutRequest<WalnutMUPIInstruments> {

      private static final String REST_PATH = "upi_instruments";

      /**
       * Create a request for the method "upi.instruments".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Instruments#execute()} method to invoke the remote operation. <p>
       * {@link
       * Instruments#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIInstruments}
       */
      protected Instruments(WalnutMUPIInstruments content) {
        super(Walnut.this, "POST", REST_PATH, content, WalnutMUPIInstruments.class);
      }

      @Override
      public Instruments set(String parameterName, Object value) {
        return (Instruments) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "upi.messageConfig".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link MessageConfig#execute()} method to invoke the remote operation.
     *
     * @return the request
     */
    public MessageConfig messageConfig() throws java.io.IOException {
      MessageConfig result = new MessageConfig();
      initialize(result);
      return result;
    }

    /**
     * POST with no body. last_sync_time has no typed setter and is filled only through
     * set("last_sync_time", value).
     */
    public class MessageConfig extends WalnutRequest<WalnutMUPIMessageConfig> {

      private static final String REST_PATH = "upi_message_config";

      /**
       * Create a request for the method "upi.messageConfig".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link MessageConfig#execute()} method to invoke the remote operation. <p>
       * {@link
       * MessageConfig#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       */
      protected MessageConfig() {
        super(Walnut.this, "POST", REST_PATH, null, WalnutMUPIMessageConfig.class);
      }

      @com.google.api.client.util.Key("device_uuid")
      private String deviceUuid;

      public MessageConfig setDeviceUuid(String deviceUuid) {
        this.deviceUuid = deviceUuid;
        return this;
      }

      @com.google.api.client.util.Key("last_sync_time")
      private Long lastSyncTime;

      @Override
      public MessageConfig set(String parameterName, Object value) {
        return (MessageConfig) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "upi.profile".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Profile#execute()} method to invoke the remote operation.
     *
     * @param deviceUuid
     * @return the request
     */
    public Profile profile(String deviceUuid) throws java.io.IOException {
      Profile result = new Profile(deviceUuid);
      initialize(result);
      return result;
    }

    /**
     * GET with device_uuid required. sarvatra_profile_id and upi_error_map_version have no typed
     * setters.
     */
    public class Profile extends WalnutRequest<WalnutMUPIProfile> {

      private static final String REST_PATH = "upi_profile";

      /**
       * Create a request for the method "upi.profile".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Profile#execute()} method to invoke the remote operation. <p> {@link
       * Profile#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must
       * be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param deviceUuid
       */
      protected Profile(String deviceUuid) {
        super(Walnut.this, "GET", REST_PATH, null, WalnutMUPIProfile.class);
        this.deviceUuid = com.google.api.client.util.Preconditions.checkNotNull(deviceUuid, "Required parameter deviceUuid must be specified.");
      }

      @com.google.api.client.util.Key("sarvatra_profile_id")
      private String sarvatraProfileId;

      @com.google.api.client.util.Key("upi_error_map_version")
      private Long upiErrorMapVersion;

      @com.google.api.client.util.Key("user_app_version")
      private Long userAppVersion;

      public Profile setUserAppVersion(Long userAppVersion) {
        this.userAppVersion = userAppVersion;
        return this;
      }

      @com.google.api.client.util.Key("device_uuid")
      private String deviceUuid;

      @Override
      public Profile set(String parameterName, Object value) {
        return (Profile) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "upi.reportError".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link ReportError#execute()} method to invoke the remote operation.
     *
     * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIErrorLogs}
     * @return the request
     */
    public ReportError reportError(WalnutMUPIErrorLogs content) throws java.io.IOException {
      ReportError result = new ReportError(content);
      initialize(result);
      return result;
    }

    /**
     * POST with a WalnutMUPIErrorLogs body. No result is parsed.
     */
    public class ReportError extends WalnutRequest<Void> {

      private static final String REST_PATH = "upi_report_error";

      /**
       * Create a request for the method "upi.reportError".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link ReportError#execute()} method to invoke the remote operation. <p>
       * {@link
       * ReportError#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIErrorLogs}
       */
      protected ReportError(WalnutMUPIErrorLogs content) {
        super(Walnut.this, "POST", REST_PATH, content, Void.class);
      }

      @Override
      public ReportError set(String parameterName, Object value) {
        return (ReportError) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "upi.resolveVpa".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link ResolveVpa#execute()} method to invoke the remote operation.
     *
     * @param mobileNumber
     * @param deviceUuid
     * @return the request
     */
    public ResolveVpa resolveVpa(String mobileNumber, String deviceUuid) throws java.io.IOException {
      ResolveVpa result = new ResolveVpa(mobileNumber, deviceUuid);
      initialize(result);
      return result;
    }

    /**
     * POST with no body. mobile_number and device_uuid are required; upi_device_id is optional.
     */
    public class ResolveVpa extends WalnutRequest<WalnutMResolveVPA> {

      private static final String REST_PATH = "upi_resolve_vpa";

      /**
       * Create a request for the method "upi.resolveVpa".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link ResolveVpa#execute()} method to invoke the remote operation. <p>
       * {@link
       * ResolveVpa#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param mobileNumber
       * @param deviceUuid
       */
      protected ResolveVpa(String mobileNumber, String deviceUuid) {
        super(Walnut.this, "POST", REST_PATH, null, WalnutMResolveVPA.class);
        this.mobileNumber = com.google.api.client.util.Preconditions.checkNotNull(mobileNumber, "Required parameter mobileNumber must be specified.");
        this.deviceUuid = com.google.api.client.util.Preconditions.checkNotNull(deviceUuid, "Required parameter deviceUuid must be specified.");
      }

      @com.google.api.client.util.Key("upi_device_id")
      private String upiDeviceId;

      public ResolveVpa setUpiDeviceId(String upiDeviceId) {
        this.upiDeviceId = upiDeviceId;
        return this;
      }

      @com.google.api.client.util.Key("mobile_number")
      private String mobileNumber;

      @com.google.api.client.util.Key("device_uuid")
      private String deviceUuid;

      @Override
      public ResolveVpa set(String parameterName, Object value) {
        return (ResolveVpa) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "upi.setProfile".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link SetProfile#execute()} method to invoke the remote operation.
     *
     * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIDetails}
     * @return the request
     */
    public SetProfile setProfile(WalnutMUPIDetails content) throws java.io.IOException {
      SetProfile result = new SetProfile(content);
      initialize(result);
      return result;
    }

    /**
     * POST with a WalnutMUPIDetails body. No result is parsed.
     */
    public class SetProfile extends WalnutRequest<Void> {

      private static final String REST_PATH = "upi_set_profile";

      /**
       * Create a request for the method "upi.setProfile".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link SetProfile#execute()} method to invoke the remote operation. <p>
       * {@link
       * SetProfile#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIDetails}
       */
      protected SetProfile(WalnutMUPIDetails content) {
        super(Walnut.this, "POST", REST_PATH, content, Void.class);
      }

      @Override
      public SetProfile set(String parameterName, Object value) {
        return (SetProfile) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "upi.transactionAdd".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link TransactionAdd#execute()} method to invoke the remote operation.
     *
     * @param content the {@link
     *        com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIPaymentTransaction}
     * @return the request
     */
    public TransactionAdd transactionAdd(WalnutMUPIPaymentTransaction content) throws java.io.IOException {
      TransactionAdd result = new TransactionAdd(content);
      initialize(result);
      return result;
    }

    /**
     * Sends a single WalnutMUPIPaymentTransaction and parses the plural
     * WalnutMUPIPaymentTransactions.
     */
    public class TransactionAdd extends WalnutRequest<WalnutMUPIPaymentTransactions> {

      private static final String REST_PATH = "upi_transaction_add";

      /**
       * Create a request for the method "upi.transactionAdd".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link TransactionAdd#execute()} method to invoke the remote operation.
       * <p> {@link
       * TransactionAdd#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link
       *          com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIPaymentTransaction}
       */
      protected TransactionAdd(WalnutMUPIPaymentTransaction content) {
        super(Walnut.this, "POST", REST_PATH, content, WalnutMUPIPaymentTransactions.class);
      }

      @Override
      public TransactionAdd set(String parameterName, Object value) {
        return (TransactionAdd) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "upi.validate".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Validate#execute()} method to invoke the remote operation.
     *
     * @param encryptedMessage
     * @param deviceUuid
     * @param deviceId
     * @param requestInitTime
     * @return the request
     */
    public Validate validate(String encryptedMessage, String deviceUuid, String deviceId, Long requestInitTime) throws java.io.IOException {
      Validate result = new Validate(encryptedMessage, deviceUuid, deviceId, requestInitTime);
      initialize(result);
      return result;
    }

    /**
     * POST with no body. All four values are required query keys. encrypted_message is passed
     * through as given, with only query-string escaping applied.
     */
    public class Validate extends WalnutRequest<WalnutMUPIMobileNumber> {

      private static final String REST_PATH = "upi_validate";

      /**
       * Create a request for the method "upi.validate".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Validate#execute()} method to invoke the remote operation. <p> {@link
       * Validate#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param encryptedMessage
       * @param deviceUuid
       * @param deviceId
       * @param requestInitTime
       */
      protected Validate(String encryptedMessage, String deviceUuid, String deviceId, Long requestInitTime) {
        super(Walnut.this, "POST", REST_PATH, null, WalnutMUPIMobileNumber.class);
        this.encryptedMessage = com.google.api.client.util.Preconditions.checkNotNull(encryptedMessage, "Required parameter encryptedMessage must be specified.");
        this.deviceUuid = com.google.api.client.util.Preconditions.checkNotNull(deviceUuid, "Required parameter deviceUuid must be specified.");
        this.deviceId = com.google.api.client.util.Preconditions.checkNotNull(deviceId, "Required parameter deviceId must be specified.");
        this.requestInitTime = com.google.api.client.util.Preconditions.checkNotNull(requestInitTime, "Required parameter requestInitTime must be specified.");
      }

      @com.google.api.client.util.Key("encrypted_message")
      private String encryptedMessage;

      @com.google.api.client.util.Key("device_uuid")
      private String deviceUuid;

      @com.google.api.client.util.Key("device_id")
      private String deviceId;

      @com.google.api.client.util.Key("request_init_time")
      private Long requestInitTime;

      @Override
      public Validate set(String parameterName, Object value) {
        return (Validate) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "upi.vpas".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Vpas#execute()} method to invoke the remote operation.
     *
     * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIVpas}
     * @return the request
     */
    public Vpas vpas(WalnutMUPIVpas content) throws java.io.IOException {
      Vpas result = new Vpas(content);
      initialize(result);
      return result;
    }

    /**
     * The body and the response are both WalnutMUPIVpas.
     */
    public class Vpas extends WalnutRequest<WalnutMUPIVpas> {

      private static final String REST_PATH = "upi_vpas";

      /**
       * Create a request for the method "upi.vpas".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Vpas#execute()} method to invoke the remote operation. <p> {@link
       * Vpas#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be
       * called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIVpas}
       */
      protected Vpas(WalnutMUPIVpas content) {
        super(Walnut.this, "POST", REST_PATH, content, WalnutMUPIVpas.class);
      }

      @Override
      public Vpas set(String parameterName, Object value) {
        return (Vpas) super.set(parameterName, value);
      }
    }

  }

  /**
   * An accessor for creating requests from the User collection.
   *
   * @return the resource collection
   */
  public User user() {
    return new User();
  }

  /**
   * The "user" collection of methods.
   */
  public class User {

    /**
     * Create a request for the method "user.get".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Get#execute()} method to invoke the remote operation.
     *
     * @return the request
     */
    public Get get() throws java.io.IOException {
      Get result = new Get();
      initialize(result);
      return result;
    }

    /**
     * GET with no keys of its own. The response is parsed as WalnutMUserProfiles.
     */
    public class Get extends WalnutRequest<WalnutMUserProfiles> {

      private static final String REST_PATH = "user_get";

      /**
       * Create a request for the method "user.get".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Get#execute()} method to invoke the remote operation. <p> {@link
       * Get#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be
       * called to initialize this instance immediately after invoking the constructor. </p>
       */
      protected Get() {
        super(Walnut.this, "GET", REST_PATH, null, WalnutMUserProfiles.class);
      }

      @Override
      public Get set(String parameterName, Object value) {
        return (Get) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "user.whatsNew".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link WhatsNew#execute()} method to invoke the remote operation.
     *
     * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMUserInfo}
     * @return the request
     */
    public WhatsNew whatsNew(WalnutMUserInfo content) throws java.io.IOException {
      WhatsNew result = new WhatsNew(content);
      initialize(result);
      return result;
    }

    /**
     * Sends WalnutMUserInfo and parses WalnutMUserNotifications.
     */
    public class WhatsNew extends WalnutRequest<WalnutMUserNotifications> {

      private static final String REST_PATH = "whats_new";

      /**
       * Create a request for the method "user.whatsNew".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link WhatsNew#execute()} method to invoke the remote operation. <p> {@link
       * WhatsNew#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMUserInfo}
       */
      protected WhatsNew(WalnutMUserInfo content) {
        super(Walnut.this, "POST", REST_PATH, content, WalnutMUserNotifications.class);
      }

      @Override
      public WhatsNew set(String parameterName, Object value) {
        return (WhatsNew) super.set(parameterName, value);
      }
    }

  }

  /**
   * An accessor for creating requests from the UserProfile collection.
   *
   * @return the resource collection
   */
  public UserProfile userProfile() {
    return new UserProfile();
  }

  /**
   * The "userProfile" collection of methods.
   */
  public class UserProfile {

    /**
     * Create a request for the method "userProfile.get".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Get#execute()} method to invoke the remote operation.
     *
     * @param deviceUuid
     * @return the request
     */
    public Get get(String deviceUuid) throws java.io.IOException {
      Get result = new Get(deviceUuid);
      initialize(result);
      return result;
    }

    /**
     * GET with device_uuid required. The response is parsed as WalnutMUserProfile.
     */
    public class Get extends WalnutRequest<WalnutMUserProfile> {

      private static final String REST_PATH = "get_user_profile";

      /**
       * Create a request for the method "userProfile.get".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Get#execute()} method to invoke the remote operation. <p> {@link
       * Get#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be
       * called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param deviceUuid
       */
      protected Get(String deviceUuid) {
        super(Walnut.this, "GET", REST_PATH, null, WalnutMUserProfile.class);
        this.deviceUuid = com.google.api.client.util.Preconditions.checkNotNull(deviceUuid, "Required parameter deviceUuid must be specified.");
      }

      @com.google.api.client.util.Key("device_uuid")
      private String deviceUuid;

      @Override
      public Get set(String parameterName, Object value) {
        return (Get) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "userProfile.set".
     *
     * This request holds the parameters needed by the walnut server.  After setting any optional
     * parameters, call the {@link Set#execute()} method to invoke the remote operation.
     *
     * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMUserProfile}
     * @return the request
     */
    public Set set(WalnutMUserProfile content) throws java.io.IOException {
      Set result = new Set(content);
      initialize(result);
      return result;
    }

    public class Set extends WalnutRequest<Void> {

      private static final String REST_PATH = "set_user_profile";

      /**
       * Create a request for the method "userProfile.set".
       *
       * This request holds the parameters needed by the the walnut server.  After setting any optional
       * parameters, call the {@link Set#execute()} method to invoke the remote operation. <p> {@link
       * Set#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be
       * called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMUserProfile}
       */
      protected Set(WalnutMUserProfile content) {
        // This request uses PUT, while the other set requests in this client use POST.
        super(Walnut.this, "PUT", REST_PATH, content, Void.class);
      }

      @Override
      public Set set(String parameterName, Object value) {
        return (Set) super.set(parameterName, value);
      }
    }

  }

  /**
   * Create a request for the method "pong".
   *
   * This request holds the parameters needed by the walnut server.  After setting any optional
   * parameters, call the {@link Pong#execute()} method to invoke the remote operation.
   *
   * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMPingPong}
   * @return the request
   */
  public Pong pong(WalnutMPingPong content) throws java.io.IOException {
    Pong result = new Pong(content);
    initialize(result);
    return result;
  }

  public class Pong extends WalnutRequest<Void> {

    private static final String REST_PATH = "pong";

    /**
     * Create a request for the method "pong".
     *
     * This request holds the parameters needed by the the walnut server.  After setting any optional
     * parameters, call the {@link Pong#execute()} method to invoke the remote operation. <p> {@link
     * Pong#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be
     * called to initialize this instance immediately after invoking the constructor. </p>
     *
     * @param content the {@link com.appspot.walnut_backend_2014.walnut.model.WalnutMPingPong}
     */
    protected Pong(WalnutMPingPong content) {
      // Pong sits directly on Walnut rather than in a collection and is sent as PUT with the
      // WalnutMPingPong body. execute() yields no parsed result.
      super(Walnut.this, "PUT", REST_PATH, content, Void.class);
    }

    @Override
    public Pong set(String parameterName, Object value) {
      return (Pong) super.set(parameterName, value);
    }
  }

  /**
   * Builder for {@link Walnut}.
   */
  public static final class Builder extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient.Builder {

    /**
     * Returns an instance of a new builder.
     *
     * @param transport HTTP transport
     * @param jsonFactory JSON factory
     * @param httpRequestInitializer HTTP request initializer or {@code null} for none
     */
    public Builder(com.google.api.client.http.HttpTransport transport, com.google.api.client.json.JsonFactory jsonFactory,
        com.google.api.client.http.HttpRequestInitializer httpRequestInitializer) {
      // The final false tells the JSON client not to expect responses wrapped in a data envelope.
      // Each request's URL is the root URL, then the service path, then its REST_PATH. For
      // example, atms.get goes to DEFAULT_ROOT_URL + "walnut/v1/" + "atms_get", and its @Key
      // fields become the query string.
      super(
          transport,
          jsonFactory,
          DEFAULT_ROOT_URL,
          DEFAULT_SERVICE_PATH,
          httpRequestInitializer,
          false);
      // Batch calls go to the root URL plus "batch", not under the service path.
      setBatchPath("batch");
    }

    /** Builds a new instance of {@link Walnut}. */
    @Override
    public Walnut build() {
      // This is the only route to the package-private constructor.
      return new Walnut(this);
    }

    /**
     * These overrides only narrow the return type, so a chain such as
     * setRootUrl(r).setApplicationName(n).build() still yields a Walnut.
     */
    @Override
    public Builder setRootUrl(String rootUrl) {
      return (Builder) super.setRootUrl(rootUrl);
    }

    /**
     * The service path is placed after the root URL and before each REST_PATH.
     */
    @Override
    public Builder setServicePath(String servicePath) {
      return (Builder) super.setServicePath(servicePath);
    }

    @Override
    public Builder setBatchPath(String batchPath) {
      return (Builder) super.setBatchPath(batchPath);
    }

    /**
     * The application name is added to the User-Agent header of each request.
     */
    @Override
    public Builder setApplicationName(String applicationName) {
      return (Builder) super.setApplicationName(applicationName);
    }
  }
}
