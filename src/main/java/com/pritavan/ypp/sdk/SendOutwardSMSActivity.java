/*
 * Runs an SMS-based device check: it validates the caller's intent extras, picks one active SIM
 * subscription, and posts an encrypted send request to the server through ApiClient. When the
 * server answers with status "00", the returned reference data is texted from that SIM to the
 * destination the server names. sendSms registers broadcast receivers for the sent and delivered
 * actions and schedules an SmsDeliveryTimeout on a Handler, while reportSmsResult posts the sent
 * flag and result code. Validation and request failures end in finishWithError, which returns
 * RESULT_CANCELED with status_code and error_msg extras. Leaving the screen while
 * shouldReportOnStop is still true sends a registration request and finishes with an
 * unexpected-exit error.
 */
package com.pritavan.ypp.sdk;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import one.upswing.sdk.R;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class SendOutwardSMSActivity extends AppCompatActivity {
    public static final int NO_FLAGS = 0;

    /**
     * Device fields are filled in validateAndProceed and copied into every request body, so they
     * must be set before selectSimAndSend runs.
     */
    public String deviceId = "";
    public String deviceOs = "";
    public String packageName = "";
    public String deviceMake = "";
    /**
     * Stays 0.0 unless the location branch in validateAndProceed finds a location, so requests
     * then carry "0.0" as lat and lon.
     */
    public double latitude = 0.0;
    public double longitude = 0.0;
    /**
     * Built in selectSimAndSend as ANDROID_ID followed by the subscription id; if the ANDROID_ID
     * lookup throws, it is the subscription id alone, for example "3". An empty value means no SIM
     * was chosen.
     */
    public String simId = "";
    /**
     * Read by sendSms to get the SmsManager for the chosen SIM.
     */
    public int subscriptionId;
    public int retryCount = 1;
    /**
     * The most recent SmsDeliveryTimeout posted by sendSms, kept so the failure path can remove it
     * from the Handler.
     */
    public SmsDeliveryTimeout timeoutTask;
    /**
     * The same action string names both the PendingIntent and the IntentFilter; if the two differ,
     * the receivers never get the send or delivery broadcasts.
     */
    public final String sentAction = "SMS_SENT_ACTION";
    public final String deliveredAction = "SMS_DELIVERED_ACTION";
    /**
     * Empty until the server accepts the send request, then it holds the SMS text.
     * reportUnexpectedExit uses its emptiness to choose an immediate or a delayed report, and
     * registerDevice sends it as udf1.
     */
    public String referenceData = "";
    /**
     * Set to this in onCreate and used as the Context everywhere after that. It is null before
     * onCreate runs.
     */
    public SendOutwardSMSActivity self;
    /**
     * Taken from the static LoadingOverlay.instance, so every instance of this activity shows and
     * dismisses the same overlay object.
     */
    public final LoadingOverlay loadingOverlay;

    /**
     * The active subscription list. It stays an empty list when READ_PHONE_STATE is missing or the
     * API level is below 22, and it can become null if the system call returns null.
     */
    public List<SubscriptionInfo> subscriptions;
    /**
     * Matched against requestCode in onRequestPermissionsResult, so results for other requests are
     * ignored.
     */
    public final int permissionRequestCode = 1;

    /**
     * Built fresh by each sendSms call and handed to SmsManager, which fires them when the message
     * is sent and when it is delivered.
     */
    public PendingIntent sentPendingIntent;
    public PendingIntent deliveredPendingIntent;
    /**
     * Receivers live from sendSms until the next sendSms call or onDestroy; both places unregister
     * them and set the field back to null.
     */
    public SentReceiver sentReceiver;
    public DeliveredReceiver deliveredReceiver;
    /**
     * The outcome reportSmsResult sends to the server. It stays false and "" until some other code
     * sets it.
     */
    public boolean smsSent = false;
    public String smsSentResultCode = "";

    /**
     * Cleared by finishWithError, so the onStop that follows a deliberate finish does not start a
     * second unexpected-exit report.
     */
    public boolean shouldReportOnStop = true;

    /**
     * Creates the shared overlay only the first time, so later activities reuse the existing
     * instance.
     */
    public SendOutwardSMSActivity() {
        if (LoadingOverlay.instance == null) {
            LoadingOverlay.instance = new LoadingOverlay(2);
        }
        loadingOverlay = LoadingOverlay.instance;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Portrait is locked on every API level except 26 (O), where no orientation is requested.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays while the
        // flow runs.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_s_m_s_send);
        self = this;
        // The overlay is shown unless the "showProgressDialog" extra equals "false" in any letter
        // case. A missing extra, "true" or any other value shows it.
        if (getIntent().getStringExtra("showProgressDialog") != null) {
            if (getIntent().getStringExtra("showProgressDialog").equalsIgnoreCase("true")) {
                loadingOverlay.show(R.raw.clockwithborders, self);
            } else if (getIntent().getStringExtra("showProgressDialog").equalsIgnoreCase("false")){

            } else {
                loadingOverlay.show(R.raw.clockwithborders, self);
            }
        } else {
            loadingOverlay.show(R.raw.clockwithborders, self);
        }
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Both permissions must already be granted to go straight on. Otherwise both are requested
        // together and the flow resumes in onRequestPermissionsResult.
        int readPermission = ContextCompat.checkSelfPermission(self, Manifest.permission.READ_PHONE_STATE);
        int sendPermission = ContextCompat.checkSelfPermission(self, Manifest.permission.SEND_SMS);

        if (readPermission == PERMISSION_GRANTED && sendPermission == PERMISSION_GRANTED) {

            validateAndProceed();

        } else {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.SEND_SMS
            }, permissionRequestCode);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Any stop before finishWithError, such as the user switching apps, counts as an
        // unexpected exit.
        if (shouldReportOnStop) {
            reportUnexpectedExit();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();

    }

    /**
     * If the server has already returned referenceData, it registers the device and finishes at
     * once. Otherwise it waits 4000 ms on the main looper and then does the same. The registration
     * uses whatever simId holds at that moment, which can still be empty.
     */
    public final void reportUnexpectedExit() {

        if (!referenceData.equals("")) {
            registerDevice(simId);
            finishWithError("Unexpected user action detected, device registration terminated", "DB104");
        } else {
            new Handler(Looper.getMainLooper())
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            registerDevice(simId);
                            finishWithError("Unexpected user action detected, device registration terminated", "DB104");
                        }
                    }, 4000);
        }

    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode) {

            // Results come in the order they were requested: index 0 is READ_PHONE_STATE and index
            // 1 is SEND_SMS. A missing entry, such as an empty array from an interrupted request,
            // counts as -1, the value of PERMISSION_DENIED. For example, {0, -1} finishes with
            // "SEND_SMS access denied" and never calls validateAndProceed.
            int readPermission = grantResults.length > 0 ? grantResults[0] : -1;
            int sendPermission = grantResults.length > 1 ? grantResults[1] : -1;

            if (readPermission == -1) {
                finishWithError("READ_PHONE_STATE access denied", "DB017");
            }
            if (sendPermission == -1) {
                finishWithError("SEND_SMS access denied", "DB018");
            }
            if (readPermission == PERMISSION_GRANTED && sendPermission == PERMISSION_GRANTED) {
                validateAndProceed();
            }
        }
    }

    /**
     * Checks the extras in a fixed order, and the first one that fails decides the error: key,
     * simslot, PartnerReferenceNumber, mobileNumber, encryptionkey, servicename. The key must be
     * non-blank and exactly 10 characters; trim applies only to the blank test, so surrounding
     * spaces count toward the length. The mobileNumber must be 8 to 10 characters, so "98765"
     * fails with "Please Provide correct mobile number".
     */
    public final void validateAndProceed() {
        try {
            DeviceUtils deviceUtils = new DeviceUtils();
            //Validate
            if (getIntent().getStringExtra("key") != null) {
                if (!getIntent().getStringExtra("key").trim().equals("")) {
                    if (getIntent().getStringExtra("key").length() == 10) {
                        if (getIntent().getStringExtra("simslot") != null) {
                            if (!getIntent().getStringExtra("simslot").equals("")) {
                                if (getIntent().getStringExtra("PartnerReferenceNumber") != null) {
                                    if (!getIntent().getStringExtra("PartnerReferenceNumber").equals("")) {
                                        if (getIntent().getStringExtra("mobileNumber") != null) {
                                            if (!getIntent().getStringExtra("mobileNumber").equals("")) {
                                                if (getIntent().getStringExtra("mobileNumber").length() >= 8 && getIntent().getStringExtra("mobileNumber").length() <= 10) {
                                                    if (getIntent().getStringExtra("encryptionkey") != null) {
                                                        if (!getIntent().getStringExtra("encryptionkey").equals("")) {
                                                            if (getIntent().getStringExtra("servicename") != null) {
                                                                if (!getIntent().getStringExtra("servicename").equals("")) {
                                                                    // Rejects the device before any device data is
                                                                    // collected.
                                                                    if(DeviceUtils.isDeviceUnsupported(self)){
                                                                        finishWithError("Device not supported", "DB010");
                                                                    } else {
                                                                        try {
                                                                            // Without fine-location permission, device data is
                                                                            // collected immediately and the send goes ahead with
                                                                            // coordinates 0.0. With the permission, the same
                                                                            // work runs after 2000 ms and also reads a location.
                                                                            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PERMISSION_GRANTED) {
                                                                                deviceId = DeviceUtils.getDeviceId(self);
                                                                                deviceOs = "Android " + Build.VERSION.RELEASE;
                                                                                packageName = getApplicationContext().getPackageName();
                                                                                deviceMake = DeviceUtils.getDeviceMake();

                                                                                // An empty deviceId or package name stops the flow,
                                                                                // because both are sent with every request.
                                                                                if (!deviceId.equals("")) {
                                                                                    if (!packageName.equals("")) {
                                                                                        selectSimAndSend(this);
                                                                                    } else {
                                                                                        finishWithError("Unknown Error", "DB011");
                                                                                    }
                                                                                } else {
                                                                                    finishWithError("Unknown Error", "DB011");
                                                                                }
                                                                            } else {
                                                                                new Handler(Looper.getMainLooper())
                                                                                        .postDelayed(new Runnable() {
                                                                                            @Override
                                                                                            public void run() {
                                                                                                deviceId = deviceUtils.getDeviceId(self);
                                                                                                deviceOs = "Android " + Build.VERSION.RELEASE;
                                                                                                packageName = getApplicationContext().getPackageName();
                                                                                                deviceMake = deviceUtils.getDeviceMake();

                                                                                                if (!deviceId.equals("")) {
                                                                                                    if (!packageName.equals("")) {
                                                                                                        // Coordinates are copied from the tracker only when
                                                                                                        // hasLocation is true; otherwise the send goes ahead
                                                                                                        // with 0.0 for both.
                                                                                                        LocationTracker locationTracker = new LocationTracker(SendOutwardSMSActivity.this);

                                                                                                        if (locationTracker.hasLocation) {
                                                                                                            // Refresh the tracker's coordinates from its last known location
                                                                                                            Location location = locationTracker.location;
                                                                                                            if (location != null) {
                                                                                                                locationTracker.latitude = location.getLatitude();
                                                                                                            }
                                                                                                            latitude = locationTracker.latitude;
                                                                                                            location = locationTracker.location;
                                                                                                            if (location != null) {
                                                                                                                locationTracker.longitude = location.getLongitude();
                                                                                                            }
                                                                                                            longitude = locationTracker.longitude;
                                                                                                            selectSimAndSend(SendOutwardSMSActivity.this);
                                                                                                        } else {
                                                                                                            selectSimAndSend(SendOutwardSMSActivity.this);
                                                                                                        }
                                                                                                    } else {
                                                                                                        finishWithError("Unknown Error", "DB011");
                                                                                                    }
                                                                                                } else {
                                                                                                    finishWithError("Unknown Error", "DB011");
                                                                                                }

                                                                                            }
                                                                                        }, 2000);
                                                                            }
                                                                        } catch (Exception e) {
                                                                            // This catch covers only code that runs
                                                                            // synchronously. An exception inside the delayed
                                                                            // Runnable is thrown later on the main looper and is
                                                                            // not caught here.
                                                                            e.printStackTrace();
                                                                            finishWithError("Unknown Error - " + e.getMessage(), "DB011");
                                                                        }
                                                                    }
                                                                } else {
                                                                    finishWithError("Please Provide service name", "P006");
                                                                }
                                                            } else {
                                                                finishWithError("Please Provide service name", "P006");
                                                            }
                                                        } else {
                                                            finishWithError("Please Provide encryption key", "P006");
                                                        }
                                                    } else {
                                                        finishWithError("Please Provide encryption key", "P006");
                                                    }
                                                } else {
                                                    finishWithError("Please Provide correct mobile number", "P006");
                                                }
                                            } else {
                                                finishWithError("Please Provide mobile number", "P006");
                                            }
                                        } else {
                                            finishWithError("Please Provide mobile number", "P006");
                                        }
                                    } else {
                                        finishWithError("Please Provide partner reference number", "P006");
                                    }
                                } else {
                                    finishWithError("Please Provide partner reference number", "P006");
                                }
                            } else {
                                finishWithError("Please Provide sim slot", "DB008");
                            }
                        } else {
                            finishWithError("Please Provide sim slot", "P006");
                        }
                    } else {
                        finishWithError("Please Provide correct partner key", "P006");
                    }
                } else {
                    finishWithError("Please Provide partner key", "P006");
                }
            } else {
                finishWithError("Please Provide partner key", "P006");
            }
        } catch (Exception e) {
            finishWithError("Unknown Error - " + e.getMessage(), "DB011");
        }
    }

    /**
     * Airplane mode is read through Settings.System with the Settings.Global key, and 0 is used
     * when the setting is absent, so only a value of 1 blocks the send. The "simslot" extra then
     * picks the subscription. With exactly one active subscription, both "0" and "1" use entry 0,
     * but SimSlotResolver or SimSlotResolverOne must first return non-null. With two or more, "0"
     * uses entry 0 and "1" uses entry 1, with no resolver check. Any other slot value gives DB013.
     */
    public final void selectSimAndSend(Context context) {

        // Validate Airplane mode
        int airplaneMode = Settings.System.getInt(
                getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0);

        boolean isAirplaneModeOn = airplaneMode == 1;

        if (!isAirplaneModeOn) {
            try {
                subscriptions = new ArrayList<>();
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PERMISSION_GRANTED  ) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
                            subscriptions = subscriptionManager.getActiveSubscriptionInfoList();
                            Objects.toString(subscriptions);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A null list means the subscription query returned nothing usable, and this gives
                // DB116. An empty list, including the case where the query was skipped, gives "SIM
                // not present".
                if (subscriptions != null) {
                    if (subscriptions.size() > 0) {
                        String mnc = "";
                        String operatorName = "";
                        try {
                            SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                            if (subscriptions.size() == 1) {
                                if (getIntent().getStringExtra("simslot").equalsIgnoreCase("0")) {
                                    if (SimSlotResolver.resolve(subscriptionManager) != null) {
                                        String androidId;
                                        try {
                                            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            androidId = "";
                                        }
                                        // Joins the device's ANDROID_ID and the subscription id
                                        // into one string; only the subscription id goes to
                                        // SmsManager.
                                        simId = androidId + subscriptions.get(0).getSubscriptionId();
                                        subscriptionId = subscriptions.get(0).getSubscriptionId();
                                        operatorName = String.valueOf(subscriptions.get(0).getCarrierName());
                                        // MCC and MNC are ints, so their decimal strings are
                                        // joined; MCC 404 with MNC 45 becomes "40445". The result
                                        // is sent as operatorCode.
                                        mnc = String.valueOf(subscriptions.get(0).getMcc()) + String.valueOf(subscriptions.get(0).getMnc());
                                    } else {
                                        finishWithError("Unable to send SMS due to issue detected with selected sim", "DB116");
                                    }
                                } else if (getIntent().getStringExtra("simslot").equalsIgnoreCase("1")) {
                                    if (SimSlotResolverOne.resolve(subscriptionManager) != null) {
                                        String androidId;
                                        try {
                                            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            androidId = "";
                                        }
                                        simId = androidId + subscriptions.get(0).getSubscriptionId();
                                        subscriptionId = subscriptions.get(0).getSubscriptionId();
                                        operatorName = String.valueOf(subscriptions.get(0).getCarrierName());
                                        mnc = String.valueOf(subscriptions.get(0).getMcc()) + String.valueOf(subscriptions.get(0).getMnc());
                                    } else {
                                        finishWithError("Unable to send SMS due to issue detected with selected sim", "DB116");
                                    }
                                } else {
                                    finishWithError("Pass correct sim slot", "DB013");
                                }

                                if (!simId.equals("")) {
                                    submitSendRequest(simId, operatorName, mnc);
                                } else {
                                    finishWithError("Unable to send SMS due to issue detected with selected sim", "DB116");
                                }
                            } else {

                                if (getIntent().getStringExtra("simslot").equalsIgnoreCase("0")) {

                                    String androidId;
                                    try {
                                        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        androidId = "";
                                    }
                                    simId = androidId + subscriptions.get(0).getSubscriptionId();

                                    subscriptionId = subscriptions.get(0).getSubscriptionId();
                                    operatorName = String.valueOf(subscriptions.get(0).getCarrierName());
                                    mnc = String.valueOf(subscriptions.get(0).getMcc()) + String.valueOf(subscriptions.get(0).getMnc());

                                } else if (getIntent().getStringExtra("simslot").equalsIgnoreCase("1")) {

                                    String androidId;
                                    try {
                                        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        androidId = "";
                                    }
                                    // Needs at least two entries, which the size check above
                                    // guarantees; on a dual-SIM device, slot "1" maps to the
                                    // second active subscription.
                                    simId = androidId + subscriptions.get(1).getSubscriptionId();

                                    subscriptionId = subscriptions.get(1).getSubscriptionId();
                                    operatorName = String.valueOf(subscriptions.get(1).getCarrierName());
                                    mnc = String.valueOf(subscriptions.get(1).getMcc()) + String.valueOf(subscriptions.get(1).getMnc());
                                } else {
                                    finishWithError("Pass correct sim slot", "DB013");
                                }

                                if (!simId.equals("")) {
                                    submitSendRequest(simId, operatorName, mnc);
                                } else {
                                    finishWithError("Unable to send SMS due to issue detected with selected sim", "DB116");
                                }

                            }
                        } catch (Exception e) {
                            finishWithError("Unknown Error - " + e.getMessage(), "DB011");
                        }
                    } else {
                        finishWithError("SIM not present", "DB008");
                    }
                } else {
                    finishWithError("Unable to send SMS due to issue detected with selected sim", "DB116");
                }
            } catch (Exception e) {
                e.getMessage();
                finishWithError("Unable to send SMS due to issue detected with selected sim - " + e.getMessage(), "DB116");
            }

        } else {
            finishWithError("Phone is on flight mode", "DB105");
        }
    }

    /**
     * Callback for the registration sent when the user leaves early. It takes no action on
     * success, failure or an unreachable server, since the activity is already finishing by then;
     * onResponse only parses the body and catches any error.
     */
    public static final class DeviceRegistrationCallback implements ApiCallback<RegistrationResponse> {

        @Override
        public final void onServerUnreachable() {
        }

        @Override
        public final void onResponse(Call<RegistrationResponse> call, Response<RegistrationResponse> response) {

            try {

                String res = new Gson().toJson(response.body());

                new JSONObject(res);
                RegistrationResponse registrationResponse = response.body();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public final void onFailure(Call<RegistrationResponse> call, Throwable t) {
        }
    }

    /**
     * Builds a plain JSON object with the device fields, mobile number, service name and
     * referenceData as udf1, then encrypts it with the caller's encryption key. The ciphertext is
     * wrapped in an outer envelope with the IV, partner key and service name and sent with "2.02"
     * through submitRegistration. An empty ciphertext is treated as a bad key and gives DB117;
     * other exceptions are only printed.
     */
    public final void registerDevice(String simId) {
        JsonObject jsonObject = new JsonObject();
        JsonObject jsonObj = new JsonObject();

        jsonObject.addProperty("deviceId", deviceId);
        jsonObject.addProperty("simId", simId);
        jsonObject.addProperty("applicationPackageName", packageName);
        jsonObject.addProperty("deviceOS", deviceOs);
        jsonObject.addProperty("mobileNumber", getIntent().getStringExtra("mobileNumber"));
        jsonObject.addProperty("serviceName", getIntent().getStringExtra("servicename"));
        jsonObject.addProperty("udf1", referenceData);
        jsonObject.addProperty("udf2", "");
        jsonObject.addProperty("udf3", "");
        jsonObject.addProperty("udf4", "");

        try {
            // A new random 16-byte IV is made for each request, so the same payload encrypts
            // differently every time. The IV goes unencrypted in the envelope, Base64-encoded with
            // NO_WRAP so it stays a single-line JSON string.
            byte[] iv = new byte[16];
            SecureRandom.getInstance("SHA1PRNG").nextBytes(iv);

            String body = DeviceUtils.encrypt(jsonObject.toString(), getIntent().getStringExtra("encryptionkey"), iv);

            if (!body.equals("")) {
                jsonObj.addProperty("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
                jsonObj.addProperty("key", getIntent().getStringExtra("key"));
                jsonObj.addProperty("serviceName", getIntent().getStringExtra("servicename"));
                jsonObj.addProperty("body", body);

                Retrofit retrofit = ApiClient.getRetrofit(self);
                ApiService apiService = retrofit.create(ApiService.class);

                Call<RegistrationResponse> call = apiService.submitRegistration(jsonObj, "2.02");

                ApiClient.enqueue(self, call, new DeviceRegistrationCallback());
            } else {
                finishWithError("Invalid encryption key passed", "DB117");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the send request the same way as registerDevice, with partner reference, device
     * fields, coordinates as strings and operator details. It sends this through submitSendSms.
     * The response callback either starts sendSms or finishes with an error.
     */
    public final void submitSendRequest(String simId, String operatorName, String operatorCode) {
        JsonObject jsonObject = new JsonObject();
        JsonObject jsonObj = new JsonObject();

        jsonObject.addProperty("partnerReferenceNumber", getIntent().getStringExtra("PartnerReferenceNumber"));
        jsonObject.addProperty("deviceId", deviceId);
        jsonObject.addProperty("simId", simId);
        jsonObject.addProperty("applicationPackageName", packageName);
        jsonObject.addProperty("deviceOS", deviceOs);
        jsonObject.addProperty("requestedMobileNumber", getIntent().getStringExtra("mobileNumber"));
        jsonObject.addProperty("lat", "" + latitude);
        jsonObject.addProperty("lon", "" + longitude);
        jsonObject.addProperty("serviceName", getIntent().getStringExtra("servicename"));
        jsonObject.addProperty("udf1", "");
        jsonObject.addProperty("udf2", "");
        jsonObject.addProperty("udf3", "");
        jsonObject.addProperty("udf4", "");
        jsonObject.addProperty("deviceMake", deviceMake);
        jsonObject.addProperty("operatorCode", operatorCode);
        jsonObject.addProperty("operatorName", operatorName);

        try {

            byte[] iv = new byte[16];
            SecureRandom.getInstance("SHA1PRNG").nextBytes(iv);

            String body = "";

            body = DeviceUtils.encrypt(jsonObject.toString(), getIntent().getStringExtra("encryptionkey"), iv);

            if (!body.equals("")) {
                jsonObj.addProperty("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
                jsonObj.addProperty("key", getIntent().getStringExtra("key"));
                jsonObj.addProperty("serviceName", getIntent().getStringExtra("servicename"));
                jsonObj.addProperty("body", body);

                Retrofit retrofit = ApiClient.getRetrofit(self);
                ApiService apiService = retrofit.create(ApiService.class);

                Call<SendSmsResponse> call = apiService.submitSendSms(jsonObj, "2.02");

                ApiClient.enqueue(self, call, new ApiCallback<SendSmsResponse>() {
                    @Override
                    public void onServerUnreachable() {
                        finishWithError("Server not reachable", "DB118");
                    }

                    @Override
                    public void onFailure(Call<SendSmsResponse> call, Throwable t) {
                        finishWithError("Server not reachable", "DB118");
                    }

                    @Override
                    public void onResponse(Call<SendSmsResponse> call, Response<SendSmsResponse> response) {

                        try {

                            new Gson().toJson(response.body());

                            SendSmsResponse sendSmsResponse = response.body();

                            // A null body, a missing result or a null statusCode throws here, and
                            // the catch below turns that into DB011. Any status other than "00"
                            // finishes with the server's own message and code.
                            if (sendSmsResponse.result.statusCode.equals("00")) {

                                referenceData = sendSmsResponse.result.referenceData;

                                int intervalSeconds = Integer.parseInt(sendSmsResponse.result.intervalSeconds);
                                int totalSeconds = Integer.parseInt(sendSmsResponse.result.totalSeconds);
                                String destinationNumber = sendSmsResponse.result.destination;

                                // Integer division gives the retry count. Total 60 with interval
                                // 15 gives 4 retries at 15000 ms each, and total 50 with interval
                                // 15 gives 3. An interval of "0" or any non-numeric value throws
                                // and ends in DB011.
                                int retries = totalSeconds / intervalSeconds;

                                // The server's referenceData becomes the SMS text, and the SMS
                                // goes to the server-supplied destination, not to the requested
                                // mobileNumber.
                                sendSms(SendOutwardSMSActivity.this, referenceData, self, intervalSeconds * 1000, retries, destinationNumber);

                            } else {

                                finishWithError(sendSmsResponse.result.statusMessage, "" + sendSmsResponse.result.statusCode);

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            finishWithError("Unknown Error - " + e.getMessage(), "DB011");
                        }
                    }
                });

            } else {
                finishWithError("Invalid encryption key passed", "DB117");
            }
        } catch (Exception e) {
            e.printStackTrace();
            finishWithError("Unknown Error - " + e.getMessage(), "DB011");
        }
    }

    /**
     * thiz owns the state fields, and host is the Context used to register receivers and check
     * permissions; the shown caller passes the same activity for both. If SEND_SMS is not granted,
     * it returns without sending or finishing. new Handler() binds to the calling thread's Looper,
     * so this must run on a thread that has one.
     */
    public static void sendSms(SendOutwardSMSActivity thiz, String message, SendOutwardSMSActivity host, int intervalMills, int numberOfRetries, String destinationNumber) {

        if (ContextCompat.checkSelfPermission(host, Manifest.permission.SEND_SMS) == PERMISSION_GRANTED) {

            Handler handler = new Handler();

            try {
                // Any receivers left from an earlier call are removed before new ones are
                // registered, so a repeated sendSms does not leave two receivers for one
                // broadcast.
                if (thiz.sentReceiver != null) {
                    host.unregisterReceiver(thiz.sentReceiver);
                    thiz.sentReceiver = null;
                }
                if (thiz.deliveredReceiver != null) {
                    host.unregisterReceiver(thiz.deliveredReceiver);
                    thiz.deliveredReceiver = null;
                }
                // Distinct request codes 100 and 200 keep the two broadcasts apart. An equal
                // request code and intent on a later call resolve to the same PendingIntent.
                thiz.sentPendingIntent = PendingIntent.getBroadcast(host, 100, new Intent(thiz.sentAction), PendingIntent.FLAG_IMMUTABLE);

                thiz.deliveredPendingIntent = PendingIntent.getBroadcast(host, 200, new Intent(thiz.deliveredAction), PendingIntent.FLAG_IMMUTABLE);

                // ---when the SMS has been sent---

                // Below API 33 ContextCompat keeps a receiver private only through a permission this
                // manifest does not declare, and throws without it; there the receivers stay exported.
                int exportFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? ContextCompat.RECEIVER_NOT_EXPORTED : ContextCompat.RECEIVER_EXPORTED;
                thiz.sentReceiver = new SentReceiver(thiz);
                ContextCompat.registerReceiver(host, thiz.sentReceiver, new IntentFilter(thiz.sentAction), exportFlag);

                thiz.deliveredReceiver = new DeliveredReceiver();
                ContextCompat.registerReceiver(host, thiz.deliveredReceiver, new IntentFilter(thiz.deliveredAction), exportFlag);

                // Sends through the subscription chosen in selectSimAndSend. The null
                // service-centre address leaves the SIM's default in place.
                android.telephony.SmsManager smsManager = android.telephony.SmsManager.getSmsManagerForSubscriptionId(thiz.subscriptionId);
                smsManager.sendTextMessage(destinationNumber, null, message, thiz.sentPendingIntent, thiz.deliveredPendingIntent);

                // The timeout gets the Handler, the interval and the retry count, and its first
                // run is scheduled one interval after the send.
                thiz.timeoutTask = new SmsDeliveryTimeout(thiz, host, handler, intervalMills, numberOfRetries);
                handler.postDelayed(thiz.timeoutTask, intervalMills);

            } catch (Exception e) {
                e.getMessage();
                // Removes the timeout this call may have posted before finishing, so it cannot
                // fire after the activity has closed.
                handler.removeCallbacks(thiz.timeoutTask);
                thiz.finishWithError("Unknown Error - " + e.getMessage(), "DB011");
            }

        }
    }

    /**
     * Sends the partner reference, smsSent as the string "true" or "false", and smsSentResultCode.
     * They go inside the same encrypted envelope as the other requests, through submitSmsResult.
     * The Handler is passed on to SendSmsCallback. An empty ciphertext gives DB117, and any other
     * exception is swallowed without finishing.
     */
    public static void reportSmsResult(SendOutwardSMSActivity thiz, Context context, Handler handler) {

        JsonObject object = new JsonObject();
        JsonObject requestObject = new JsonObject();
        object.addProperty("partnerReferenceNumber", thiz.getIntent().getStringExtra("PartnerReferenceNumber"));
        object.addProperty("isSmsSent", thiz.smsSent + "");
        object.addProperty("smsSentResultCode", thiz.smsSentResultCode);

        try {
            byte[] iv = new byte[16];
            SecureRandom.getInstance("SHA1PRNG").nextBytes(iv);
            String body = DeviceUtils.encrypt(object.toString(), thiz.getIntent().getStringExtra("encryptionkey"), iv);

            if (!body.equals("")) {
                requestObject.addProperty("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
                requestObject.addProperty("key", thiz.getIntent().getStringExtra("key"));
                requestObject.addProperty("serviceName", thiz.getIntent().getStringExtra("servicename"));
                requestObject.addProperty("body", body);

                Retrofit retrofit = ApiClient.getRetrofit(context);
                ApiService apiService = retrofit.create(ApiService.class);

                Call call = apiService.submitSmsResult(requestObject, "2.02");

                ApiClient.enqueue(context, call, new SendSmsCallback(thiz, handler));
            } else {
                thiz.finishWithError("Invalid encryption key passed", "DB117");
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * The flag is cleared first, so the onStop caused by finish() does not report again. Each call
     * overwrites the result extras, so when this runs more than once the caller sees the last
     * error.
     */
    public final void finishWithError(String errorMessage, String errorCode) {
        shouldReportOnStop = false;
        loadingOverlay.dismiss();
        Intent intent = new Intent();
        intent.putExtra("status_code", errorCode);
        intent.putExtra("error_msg", errorMessage);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public final void onDestroy() {
        // Receivers still registered when the activity is destroyed are removed here; if they were
        // left registered, the system would report them as leaked.
        if (sentReceiver != null) {
            self.unregisterReceiver(sentReceiver);
            sentReceiver = null;
        }
        if (deliveredReceiver != null) {
            self.unregisterReceiver(deliveredReceiver);
            deliveredReceiver = null;
        }
        super.onDestroy();
    }
}
