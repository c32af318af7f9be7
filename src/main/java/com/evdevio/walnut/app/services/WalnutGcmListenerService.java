/*
 * Handles Firebase data messages for the app by reading the "push_command" value and sending each
 * message to one branch, which may check for rule updates, answer server pings, post update or
 * broadcast notifications, mark data for re-backup, sync groups, or refresh payment, UPI and
 * credit-line data. Every message first sets the shared fields sp, dbhelper and
 * localBroadcastManager, then passes a version gate, and may fetch a banner image, all before any
 * branch runs; the private helpers read those fields, so they only work after that setup. Several
 * payment and loan branches call an asynchronous fetch and post their notification from its
 * completion callback. The loan-application branch instead stores its bundle in LocUpdateBundle
 * and waits for a local broadcast, which mUpdateReceiver handles once and then unregisters.
 */
package com.evdevio.walnut.app.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.appspot.walnut_backend_2014.walnut.Walnut;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPingPong;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMRules;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUserNotification;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUserNotifications;
import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.FriendsSettlementActivity;
import com.evdevio.walnut.app.GroupViewActivity;
import com.evdevio.walnut.app.MainActivity;
import com.evdevio.walnut.app.MapATMActivity;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.UPIPaymentDetailsActivity;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.WebViewActivity;
import com.evdevio.walnut.app.components.Contact;
import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.NotificationInfo;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.loc.components.LOCApi;
import com.evdevio.walnut.app.loc.components.LOCService;
import com.evdevio.walnut.app.loc.components.LoanApplication;
import com.evdevio.walnut.app.loc.components.LoanDrawDown;
import com.evdevio.walnut.app.loc.views.LOCTopupEMIActivity;
import com.evdevio.walnut.app.payments.PaymentHistoryActivity;
import com.evdevio.walnut.app.payments.PaymentService;
import com.evdevio.walnut.app.payments.PaymentTransaction;
import com.evdevio.walnut.app.payments.PaymentsApi;
import com.evdevio.walnut.app.upi.Components.UPIUtil;
import com.evdevio.walnut.app.upi.services.UPIApiService;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class WalnutGcmListenerService extends FirebaseMessagingService {

  /**
   * Set again at the start of every handleGCMPushAction call, along with localBroadcastManager and
   * dbhelper below, so helper methods and callbacks that read these fields depend on that setup
   * having run first.
   */
  private SharedPreferences sp;

  /**
   * Also passed as the caller key to the payment, UPI and loan service calls; mUpdateReceiver
   * ignores any loan broadcast whose "key" extra is not this value.
   */
  private static final String TAG = "WalnutGcmListenerService";
  private LocalBroadcastManager localBroadcastManager;
  private DBHelper dbhelper;

  @Override
  public void onMessageReceived(RemoteMessage message) {
    // Only the data map reaches the handler, so anything sent outside the data payload is ignored;
    // a message with no data gives a map without "push_command", and no branch runs.
    Log.e(TAG, ">>>>>>>>>>> onMessageReceived <<<<<<<<<<<<<<<"+message.getFrom());

    handleGCMPushAction(message.getData());
  }

  /**
   * FCM hands a new token to the messaging service. GcmInstanceIdListenerService registers it,
   * started with the instance-id event it was written for.
   */
  @Override
  public void onNewToken(String token) {
    // The token argument is not placed on the intent; the started service only gets the
    // instance-id event action.
    Intent intent = new Intent(this, GcmInstanceIdListenerService.class);
    intent.setAction(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT);
    try {
      // On newer Android versions, starting a service while the app is in the background can throw
      // IllegalStateException; it is printed and swallowed here, so in that case the token is not
      // passed on.
      startService(intent);
    } catch (IllegalStateException ise) {
      ise.printStackTrace();
    }
  }

  /**
   * Runs the whole push in order: shared setup, the version gate, an optional blocking image
   * fetch, the sound flag, and then one branch picked by push_command. Values in the map are
   * strings, so numbers and booleans are parsed here with fallbacks whenever a key is missing or
   * cannot be parsed.
   */
  private void handleGCMPushAction(Map<String, String> walnutBundle){
    sp = PreferenceManager.getDefaultSharedPreferences(this);
    dbhelper = WalnutApp.getInstance().getDbHelper();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    String push_command = walnutBundle.get("push_command");
    Log.i(TAG, "Walnut: GCM push received - " + push_command);
    Log.d(TAG, "Pushed bundle: " +walnutBundle.toString());
    // The app's version code is fixed here and used for the gate below, for the rules request and
    // for the update check in "ping_update".
    int app_version_code = 417;
    // The bounds default to the full int range, so a missing or non-numeric min or max never
    // excludes this app; a bad number is swallowed and the default stays.
    int min_app_version = Integer.MIN_VALUE;
    try {
      if(walnutBundle.containsKey("min_app_version"))
        min_app_version = Integer.parseInt(walnutBundle.get("min_app_version"));
    }catch (NumberFormatException nfe){}

    int max_app_version = Integer.MAX_VALUE;
    try {
      if(walnutBundle.containsKey("max_app_version"))
        max_app_version = Integer.parseInt(walnutBundle.get("max_app_version"));
    }catch(NumberFormatException nfe){}

    // For example, min_app_version "400" with max_app_version "416" gives 417 > 416, so the push
    // is dropped before any image fetch or branch runs. Both bounds are inclusive.
    if(app_version_code < min_app_version || app_version_code > max_app_version){
      Log.i(TAG, "GCM Push not for me - " + app_version_code + "( min:" + min_app_version + " max:" + max_app_version + " )");
      return;
    }

    // The image URL gets height, width and font query parameters sized to this screen. On a
    // density-3 display 1080 pixels wide this gives "?h=576&w=1032&f=36": 192dp is 576px, the
    // width is 1080 minus 16dp (48px), and the font size is 12sp because the density is not below
    // 2.
    String img_url = walnutBundle.get("img_url");
    Bitmap walnut_img_bitmap =null;
    if (img_url != null && !img_url.isEmpty()) {
      StringBuilder img_url_builder = new StringBuilder(img_url);
      img_url_builder.append("?h=");
      int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 192,
          getResources().getDisplayMetrics());
      img_url_builder.append(height);

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      Point size = new Point();
      display.getSize(size);
      int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,16,getResources().getDisplayMetrics());
      img_url_builder.append("&w=");
      img_url_builder.append(size.x - padding);

      img_url_builder.append("&f=");
      // Converting 1dp to pixels gives the display density, so this picks the font size by
      // density. At density 1.5 the value is under 2 and the font is 10sp (15px at default text
      // scale); at density 3 it is 12sp.
      float fontScale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
      if(fontScale<2.0f)
        img_url_builder.append((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
      else
        img_url_builder.append((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));

      try {
        // Glide's get() blocks this thread until the bitmap is loaded at exactly the width and
        // height sent in the URL. A failed load leaves the bitmap null, and the notifications
        // below then fall back to a big-text style.
        walnut_img_bitmap = Glide.with(getApplicationContext())
            .load(img_url_builder.toString())
            .asBitmap()
            .into(size.x - padding, height).get();
      } catch (InterruptedException | ExecutionException e) {
        walnut_img_bitmap = null;
        Log.e(TAG, "GCM image fetch error : " + img_url_builder.toString(), e);
      }
    }

    int notification_defaults = 0;
    // Sound, vibration and lights are all turned on only when "sound" parses as true; a missing
    // key or any other text leaves the defaults at 0, so the notification is silent. Some branches
    // ignore this and work out their own sound flag.
    boolean soundOn = Boolean.parseBoolean(walnutBundle.containsKey("sound")?walnutBundle.get("sound"):"false");
    if (soundOn)
      notification_defaults = Notification.DEFAULT_ALL;

    if(push_command != null){
      if (push_command.equals("rule_update")) {
        // A missing or non-numeric "rule_version" stays at -1. With no stored "Pref-RulesVersion"
        // the stored value is also -1, and -1 > -1 is false, so no fetch happens.
        int rulesVersion = -1;
        try {
          rulesVersion = Integer.parseInt(walnutBundle.containsKey("rule_version")?walnutBundle.get("rule_version"):"-1");
        }catch(NumberFormatException nfe){}
        int current_version = sp.getInt("Pref-RulesVersion", -1);
        boolean testing = Boolean.parseBoolean(walnutBundle.get("testing"));
        Log.i(TAG, "AppVersion:RuleVersion Old" + " - " + app_version_code + ":" + current_version + " New" + " - " + min_app_version + ":" + rulesVersion);
        if (rulesVersion > current_version) {
          try {
            Walnut walnutService = WalnutApp.getInstance().getWalnutApiService();
            Walnut.Rules.Getlatest getLatestRequest = null;
            Log.i(TAG, "Checking for rules update... " + app_version_code + ", " + current_version + ", " + testing);
            // For example, if the push carries rule_version 12 and 10 is stored, this asks the
            // backend for the rules after version 10 for app version 417. This branch does not
            // write "Pref-RulesVersion" itself.
            getLatestRequest = walnutService.rules().getlatest((long) app_version_code, (long) current_version);
            getLatestRequest.setTesting(testing);
            WalnutMRules rules_result = getLatestRequest.execute();
            if (rules_result != null && rules_result.getRules() != null) {
              // Re-reading data in mode 3 is only asked for when copyNewRules reports true; a null
              // result or a null rule list skips both the copy and the re-read.
              if (WalnutApp.getInstance().copyNewRules(rules_result.getRules())) {
                reParseInternal(3);
              }
            }
            Log.i(TAG, "RulesUpdate : Done ");
          }catch (IllegalArgumentException iae){
            Log.e(TAG,"Error Checking Walnut Rules ", iae);
          }catch (IOException ioe){
            Log.e(TAG,"Error Checking Walnut Rules ", ioe);
          }
        }
      } else if (push_command.equals("ping")) {
        // "ping" only acknowledges the server; it posts no notification.
        pongWalnutServer(walnutBundle.get("ping_id"));
      } else if (push_command.equals("ping_update")) {
        pongWalnutServer(walnutBundle.get("ping_id"));
        int latest_app_version = -1;
        try {
          latest_app_version = Integer.parseInt(walnutBundle.containsKey("latest_app_version")?walnutBundle.get("latest_app_version"):"-1");
        }catch(NumberFormatException nfe){}
        // The update notice is shown only when the advertised version is higher than 417; for
        // example, 420 stores 420 as "Pref-LatestAppVersion" and posts the notice, while 417 or a
        // missing value does nothing beyond the pong.
        if (app_version_code < latest_app_version) {
          sp.edit().putInt("Pref-LatestAppVersion", latest_app_version).apply();
          String notification_title = walnutBundle.get("notification_title");
          if (notification_title == null)
            notification_title = "Walnut";
          String notification_msg = walnutBundle.get("notification_msg");
          if (notification_msg == null)
            notification_msg = "A new app update is available";
          String package_name = getPackageName();
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_name));
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          // Request code and notification id 90001 are both fixed, so a later update push replaces
          // this notice and its PendingIntent rather than adding a second one. The content tap and
          // the "Update Now" button share the same PendingIntent.
          PendingIntent pendingIntent = PendingIntent.getActivity(this, 90001 /* Request code */, intent,
              PendingIntent.FLAG_UPDATE_CURRENT);
          NotificationManager notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
          NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "1009")
              .setSmallIcon(R.drawable.ic_walnut_notification_white)
              .setContentTitle(notification_title)
              .setContentText(notification_msg)
              .setContentIntent(pendingIntent)
              .setAutoCancel(true)
              .setTicker(notification_msg)
              .setDefaults(notification_defaults)
              .setColor(ContextCompat.getColor(this, R.color.color_walnut_app_theme))
              .addAction(R.drawable.ic_system_update_white_24dp,"Update Now", pendingIntent);

          if (walnut_img_bitmap != null) {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                .bigPicture(walnut_img_bitmap)
                .setSummaryText(notification_msg)
                .setBigContentTitle(notification_title);

            notificationBuilder.setStyle(bigPictureStyle);
          } else {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(notification_msg);
            notificationBuilder.setStyle(bigTextStyle)
                .setContentText(notification_msg);
          }

          // The update notice sits on id 90001, away from the message notice (90002) and the
          // server notification (90003), so they can all be shown at the same time.
          notificationManager.notify(90001 /* ID of notification */, notificationBuilder.build());
        }
      } else if (push_command.equals("ping_msg")) {
        pongWalnutServer(walnutBundle.get("ping_id"));
        // In "ping_msg", nothing is posted when "notification_msg" is missing; only the pong is
        // sent. The title falls back to "Walnut".
        String notification_title = walnutBundle.get("notification_title");
        if (notification_title == null)
          notification_title = "Walnut";
        String notification_msg = walnutBundle.get("notification_msg");
        String load_url = walnutBundle.get("load_url");

        // The JSON in "intents" may give a main tap action and up to two buttons. Each one is used
        // only if the package manager can resolve its intent to an activity on this device, so a
        // target that is not installed never becomes a dead button.
        NotificationInfo notificationInfo = NotificationInfo.newInstanceWithIntents(WalnutGcmListenerService.this, walnutBundle.get("intents"));

        if (notification_msg != null) {
          Intent intent;
          if(notificationInfo!=null && notificationInfo.mainAction!=null && getPackageManager().resolveActivity(notificationInfo.mainAction.getIntent(), 0) != null)
            intent = notificationInfo.mainAction.getIntent();
          else
            intent = new Intent(this, MainActivity.class);

          PendingIntent resultPendingIntent;
          // A non-empty "load_url" takes priority over the main action: the tap opens
          // WebViewActivity with the URL as its data, and the resolved main action is then unused.
          if(load_url!=null && !load_url.isEmpty()) {
            Intent web_intent = new Intent(this, WebViewActivity.class);
            web_intent.setData(Uri.parse(load_url));
            web_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Both tap targets use request code 90008 with FLAG_UPDATE_CURRENT, and the
            // notification id is fixed at 90002, so each new broadcast message replaces the
            // previous one and its tap target.
            resultPendingIntent = TaskStackBuilder.create(this)
                .addNextIntentWithParentStack(web_intent)
                .getPendingIntent(90008, PendingIntent.FLAG_UPDATE_CURRENT);
          }else {
            resultPendingIntent = TaskStackBuilder.create(this)
                .addNextIntentWithParentStack(intent)
                .getPendingIntent(90008, PendingIntent.FLAG_UPDATE_CURRENT);
          }

          NotificationManager notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
          NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "1009")
              .setSmallIcon(R.drawable.ic_walnut_notification_white)
              .setContentTitle(notification_title)
              .setContentText(notification_msg)
              .setTicker(notification_msg)
              .setAutoCancel(true)
              .setDefaults(notification_defaults)
              .setColor(ContextCompat.getColor(this, R.color.color_walnut_app_theme))
              .setContentIntent(resultPendingIntent);

          if(walnut_img_bitmap!=null) {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                .bigPicture(walnut_img_bitmap)
                .setBigContentTitle(notification_title)
                .setSummaryText(notification_msg);
            notificationBuilder.setStyle(bigPictureStyle);
          }
          else {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(notification_msg);
            notificationBuilder.setStyle(bigTextStyle)
                .setContentText(notification_msg);
          }

          if(notificationInfo!=null){
            // A button whose target resolves opens that activity. If it does not resolve but asks
            // to cancel the notification, the button instead starts WalnutService with the
            // CancelNotification action and id 90002, which matches the id this notice is posted
            // under. Any other button is left out.
            if(notificationInfo.action1 != null && notificationInfo.action1.isUseInNotification()){
              if(getPackageManager().resolveActivity(notificationInfo.action1.getIntent(), 0) != null){
                PendingIntent pendingIntent = TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(notificationInfo.action1.getIntent())
                    .getPendingIntent(90009, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.addAction(0, notificationInfo.action1.getName(), pendingIntent);
              } else if(notificationInfo.action1.cancelNotification()){
                Intent dismissIntent = new Intent(this, WalnutService.class);
                dismissIntent.setAction("walnut.service.CancelNotification");
                dismissIntent.putExtra("NotificationId", 90002);
                PendingIntent dismissPendingIntent = PendingIntent.getService(this,90009,dismissIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.addAction(0, notificationInfo.action1.getName(), dismissPendingIntent);
              }
            }
            if(notificationInfo.action2 != null  && notificationInfo.action2.isUseInNotification()){
              if(getPackageManager().resolveActivity(notificationInfo.action2.getIntent(), 0) != null){
                // Button two uses request code 90010 where button one uses 90009, so the two
                // buttons never share or overwrite each other's PendingIntent.
                PendingIntent pendingIntent = TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(notificationInfo.action2.getIntent())
                    .getPendingIntent(90010, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.addAction(0, notificationInfo.action2.getName(), pendingIntent);
              }else if(notificationInfo.action2.cancelNotification()){
                Intent dismissIntent = new Intent(this, WalnutService.class);
                dismissIntent.putExtra("NotificationId", 90002);
                dismissIntent.setAction("walnut.service.CancelNotification");
                PendingIntent dismissPendingIntent = PendingIntent.getService(this,90010,dismissIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.addAction(0, notificationInfo.action2.getName(), dismissPendingIntent);
              }
            }
          }

          notificationManager.notify(90002, notificationBuilder.build());
        }
      } else if (push_command.equals("reset_backup")) { //update data from start-end time
        // With "all" true, the modify-count flag is updated over the range 0 to -1, the same range
        // used when both time keys are missing; otherwise the start and end times come from the
        // push. A sync is requested after either path.
        boolean sync_all = Boolean.parseBoolean(walnutBundle.containsKey("all")?walnutBundle.get("all"):"false");
        if (sync_all) {
          dbhelper.updateModifyCountFlag(0, -1);
        } else {
          String start_time__ = walnutBundle.containsKey("start_time")?walnutBundle.get("start_time"):"0";
          String end_time__ = walnutBundle.containsKey("end_time")?walnutBundle.get("end_time"):"-1";
          long start_time = Long.parseLong(start_time__);
          long end_time = Long.parseLong(end_time__);
          dbhelper.updateModifyCountFlag(start_time, end_time);
        }
        WalnutApp.requestSync(this);
      }  else if (push_command.equals("txn_add") ||
          push_command.equals("comment_add") ||
          push_command.equals("settled") ||
          push_command.equals("txn_updated")) {
        // Group activity pushes acknowledge with a null ping id, because they carry no "ping_id".
        pongWalnutServer(null);
        String group_uuid = walnutBundle.get("group_uuid");
        // A message built from "new_template" is preferred; the plain "notification_msg" is used
        // only when the template gives no message.
        NotificationInfo.Information notificationInfo = NotificationInfo.getNotificationInfo(WalnutGcmListenerService.this, walnutBundle.get("new_template"));
        String statusMsg = (notificationInfo != null && notificationInfo.getMessage() != null) ? notificationInfo.getMessage() : walnutBundle.get("notification_msg");
        boolean txn_updated_has_sound = Boolean.parseBoolean(walnutBundle.containsKey("sound")?walnutBundle.get("sound"):"false");
        // The group is read from the local database before the group sync is started, so the
        // notification heading uses the group as it is stored at that moment.
        Group group = group_uuid != null ? dbhelper.getGroupByUUID(group_uuid) : null;
        // Groups are synced only once OTP verification is no longer required; the service start
        // can throw IllegalStateException when the app is in the background, and that is printed
        // and skipped.
        if(!Otp.isVerificationRequired(this)) {
          try {
            PaymentService.startServiceToSyncGroups(this,false);
          }catch (IllegalStateException ise){
            ise.printStackTrace();
          }
        }
        showGroupUpdateNotifications(this, group_uuid, statusMsg, txn_updated_has_sound,group,push_command);
      } else if (push_command.equals("txn_delete") ||
          push_command.equals("comment_delete")) {
        if(!Otp.isVerificationRequired(this)) {
          try {
            PaymentService.startServiceToSyncGroups(this,false);
          }catch (IllegalStateException ise){
            ise.printStackTrace();
          }
        }
      } else if (push_command.equals("group_modified") ||
          push_command.equals("group_added")) {

        String groupUUID = walnutBundle.get("group_uuid");
        Log.d(TAG, "Group " + groupUUID);

        if(!Otp.isVerificationRequired(this)) {
          try {
            PaymentService.startServiceToSyncGroups(this,false);
          }catch (IllegalStateException ise){
            ise.printStackTrace();
          }
        }

        // Only "group_added" posts a notice, with no sound and no group. When the template gives
        // no message the text is empty, and showGroupUpdateNotifications then does nothing.
        if(push_command.equals("group_added")){
          NotificationInfo.Information notificationInformation = NotificationInfo.getNotificationInfo(this, walnutBundle.get("new_template"));
          String added_message = notificationInformation != null && notificationInformation.getMessage() != null ? notificationInformation.getMessage():"";
          showGroupUpdateNotifications(this, groupUUID, added_message, false, null,push_command);
        }

      } else if (push_command.equals("new_notification")) {
        WalnutMUserNotification latestNotification = null;
        String registrationId = WalnutApp.getRegistrationId(this);
        String deviceUUID = sp.getString("Pref-Device-Uuid", null);
        // The call fetches the user's server-side notifications using the registration id and
        // stored device UUID; this branch only reads the returned list.
        WalnutMUserNotifications userNotifications = WalnutApp.getInstance()
            .updateWalnutUserNotifications(this, registrationId, deviceUUID);
        if(userNotifications!=null && userNotifications.getObjects()!=null && !userNotifications.getObjects().isEmpty()){
          // Only entries that should be shown and are explicitly not silent are considered, and
          // the one with the latest notification time wins. For example, times 100 (silent), 200
          // and 150 pick the one at 200; when times are equal, the earlier one in the list is
          // kept.
          for(WalnutMUserNotification notification : userNotifications.getObjects()){
            if(notification.getShowNotification() &&
                notification.getSilentUpdate()!=null &&
                !notification.getSilentUpdate()){
              if(latestNotification == null
                  || latestNotification.getNotificationTime() < notification.getNotificationTime()){
                latestNotification = notification;
              }
            }
          }

          if(latestNotification!= null){
            com.evdevio.walnut.app.components.Notification notification = com.evdevio.walnut.app.components.Notification.newInstanceFromWalnutNotification(WalnutGcmListenerService.this, latestNotification);
            android.app.Notification nativeNotification = notification.getAndroidNotification(WalnutGcmListenerService.this, notification_defaults);
            if(nativeNotification != null){
              NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
              // Id 90003 is fixed, so a newer server notification replaces the one already shown.
              int notificationId = 90003;
              mNotificationManager.notify(notificationId, nativeNotification);
            }
          }
        }
      } else if (push_command.equals("new_payment")) {
        handlePaymentGcmPush(walnutBundle);
      } else if (push_command.equals("settle_reminder")) {
        showSettleReminderNotification(walnutBundle);
      } else if (push_command.equals("request_money")) {
        handleRequestMoneyGcmPush(walnutBundle);
      } else if (push_command.equals("delete_request")) {
        handleDeleteRequestGcmPush(walnutBundle);
      } else if(push_command.equals("soft_crash")){
        // Records a non-fatal exception in Crashlytics; the app keeps running.
        Crashlytics.logException(new Exception("User Triggered Crash"));
      } else if(push_command.equals("notify_atm")) {
        showActiveATMNotification(this, walnutBundle);
      } else if (push_command.equals("loc_update")) {
        handleLocUpdateGcmPush(walnutBundle);
      } else if (push_command.equals("drawdown_update")) {
        handleDrawDownUpdateGcmPush(walnutBundle);
      } else if (push_command.equals("logout_upi")) {
        handleLogoutUPI(this);
      } else if (push_command.equals("upi_profile")) {
        handleUPIProfile(this);
      }
    }

    Log.i(TAG, "##### Completed service @ " + SystemClock.elapsedRealtime());
  }

  private void handleUPIProfile(Context context) {
    Log.i(TAG, "Fetching UPI profile from push");
    UPIApiService.startServiceToGetUPIProfile(context, WalnutGcmListenerService.TAG);
  }

  /**
   * Posts group activity as one rolling notification with id 5009, listing up to five earlier
   * messages from the "Pref-NotificationText" preference above the new one, and then prepends the
   * new message to that preference. An empty statusMsg makes the method do nothing, including no
   * change to the stored history.
   */
  private void showGroupUpdateNotifications(Context context, String group_uuid, String statusMsg,
                                            boolean txn_updated_has_sound,Group group,String pushCommand) {

    if (!TextUtils.isEmpty(statusMsg)) {
      int notification_defaults = 0;
      if (txn_updated_has_sound)
        notification_defaults = Notification.DEFAULT_ALL;

      PendingIntent intent;
      String txn_notifications = sp.getString("Pref-NotificationText", null);
      // "settled" opens MainActivity on tab 2. Other commands open the group screen for
      // group_uuid, built with its parent stack; editIntentAt(0) puts the tab extra on the first
      // intent of that stack, which is the parent when the manifest declares one.
      if(pushCommand.equals("settled")){
        Intent actionIntent = new Intent(this, MainActivity.class);
        actionIntent.setAction("TxnSplit");
        actionIntent.putExtra("ShowTab", 2 );
        actionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent = PendingIntent.getActivity(this, 5009,
            actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      }else {
        Intent actionIntent = new Intent(context, GroupViewActivity.class);
        actionIntent.setAction("TxnSplit");
        actionIntent.putExtra(Intent.EXTRA_TEXT, group_uuid);
        actionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        TaskStackBuilder groupStackbuilder = TaskStackBuilder.create(this);
        groupStackbuilder.addNextIntentWithParentStack(actionIntent);
        Intent groupIntent = groupStackbuilder.editIntentAt(0);
          groupIntent.putExtra("ShowTab", 2 );
        // This builds the group tap target with FLAG_CANCEL_CURRENT, which replaces the earlier
        // PendingIntent with request code 5009, so only the latest group's target is live.
        intent = groupStackbuilder.getPendingIntent(5009,
            PendingIntent.FLAG_CANCEL_CURRENT);
      }

      // Earlier messages are stored newest first, separated by a full-width comma
      String[] array = txn_notifications != null ? txn_notifications.split("，") : null;

      String groupName = "Group messages";

      // A self-type group is labelled with its member names other than the user, and other groups
      // with their own names. When earlier messages exist and the split gives at least one entry,
      // the label becomes "messages (Trip)" for a group named Trip.
      if(group != null){
        if (group.getType() == Group.Type.SELF) {
          groupName = "(" + group.getFormattedMemberNamesWithoutSelf(context,1) + ")";
        } else {
          groupName = "(" + group.getName() + ")";
        }
        groupName = array != null ? ((array.length > 0 ? "messages " : "message ") + groupName) : groupName;
      }

      String notification_title;
      NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
      if (array != null) {
        int maxNotificationLines = 5;
        // At most five stored entries are shown. The loop walks from the oldest of them to the
        // newest, so the lines read oldest first and the new message is added last. For example,
        // stored "g1:A，g1:B" adds B, then A, then the new text.
        int start = array.length > maxNotificationLines ? maxNotificationLines - 1 : array.length - 1;
        for (int i = start; i >= 0; i--) {
          // Each entry is split only at its first ':', matching the "uuid:message" form written at
          // the end of this method, so a colon inside the message text stays in the text. If any
          // shown entry belongs to a different group, the label becomes "Group messages".
          String[] notification = array[i].split(":", 2);
          inboxStyle.addLine(notification[1]);
          if(!TextUtils.equals(notification[0], group_uuid))
            groupName = "Group messages";
        }

        // The count includes every stored entry plus the new one, even entries that are not shown.
        // Eight stored entries give "9 messages (Trip)" with only five earlier lines displayed.
        notification_title = String.valueOf(array.length + 1) + " " + groupName;
      } else {
        if(group == null){
          notification_title = "1 " + groupName;
        }else {
          notification_title = "1 message " + groupName;
        }
      }

      inboxStyle.addLine(statusMsg);
      inboxStyle.setBigContentTitle(notification_title);
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
      NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "1018")
          .setSmallIcon(R.drawable.ic_notification_swipe_white)
          .setContentTitle(notification_title)
          .setContentText(statusMsg)
          .setContentIntent(intent)
          .setAutoCancel(true)
          .setDefaults(notification_defaults)
          .setColor(ContextCompat.getColor(context, R.color.color_walnut_app_theme));
      // With no history there is a single message, so it is shown as big text; otherwise the inbox
      // lines built above are used.
      if(array == null) {
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(statusMsg)
            .setSummaryText("Walnut");
        notificationBuilder.setStyle(bigTextStyle);
      }else {
        inboxStyle.setSummaryText("Walnut");
        notificationBuilder.setStyle(inboxStyle);
      }
      // The fixed id 5009 makes every group update replace the previous summary, which is how the
      // notices pile up as one.
      notificationManager.notify(5009, notificationBuilder.build());

      // The new entry goes at the front so the history stays newest first. This method only adds
      // to the preference; it never trims it.
      StringBuilder txnBuilder = new StringBuilder(group_uuid + ":" + statusMsg);
      if (!TextUtils.isEmpty(txn_notifications)) {
        txnBuilder.append("，");
        txnBuilder.append(txn_notifications);
      }

      sp.edit().putString("Pref-NotificationText", txnBuilder.toString()).apply();
    }
  }

  /**
   * On Android O and later a background start has to go through startForegroundService, which
   * requires WalnutService to call startForeground soon after it starts; older versions use a
   * plain startService.
   */
  private void reParseInternal(int mode) {
    Intent intent = new Intent(getApplicationContext(), WalnutService.class);
    intent.setAction("walnut.service.READ_DATA");
    intent.putExtra("walnut.service.mode", mode);
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      startForegroundService(intent);
    else
      startService(intent);
  }

  /**
   * Sends the stored device UUID and the ping id (null for group pushes) to the backend and blocks
   * until the call returns. Network and argument errors are logged and swallowed, so a failed pong
   * never stops the branch that called it.
   */
  private void pongWalnutServer(String ping_id) {
    try {
      Walnut walnutService = WalnutApp.getInstance().getWalnutApiService();
      WalnutMPingPong pingPongObject = new WalnutMPingPong();
      Log.d(TAG, "Pong for device ID: " + sp.getString("Pref-Device-Uuid", null));
      pingPongObject.setDeviceUuid(sp.getString("Pref-Device-Uuid", null));
      pingPongObject.setPingId(ping_id);
      Walnut.Pong pong = walnutService.pong(pingPongObject);
      pong.execute();
    }catch (IllegalArgumentException iae){
      Log.e(TAG,"Error in Pong ", iae);
    }catch(IOException ioe){
      //SocketTimeoutException, ConnectionException, UnknownHostException;
      Log.e(TAG,"Error in Pong ",ioe);
    }
  }

  /**
   * Clears local UPI state first (account delete flags, VPA and instrument tables, last-update
   * times set to 0 and the profile-fetched flag set to false), then resets UPI, and only then
   * starts an account sync, so the sync runs against the cleared state.
   */
  private void handleLogoutUPI(Context context){
    WalnutApp.getInstance().getDbHelper().updateUPIAccountDeleteFlag(null);
    WalnutApp.getInstance().getDbHelper().clearUPIVpaTable();
    WalnutApp.getInstance().getDbHelper().clearUPIInstrumentTable();
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    pref.edit().putLong("Pref-Upi-AccountLastUpdateTime", 0)
        .putLong("Pref-Upi-InstrumentLastUpdateTime", 0)
        .putBoolean("Pref-UPIProfileFetched", false)
        .apply();
    UPIUtil.resetUPI(context);
    UPIApiService.startServiceToSyncAccounts(this, WalnutGcmListenerService.TAG);
  }

  private void handlePaymentGcmPush(Map<String, String> walnutBundle) {
    // Payment pushes are handled only when UPI registration is complete and payments are turned
    // on; otherwise the push is dropped silently.
    if(UPIUtil.isUPIRegistrationComplete(this)){
      if(UPIUtil.isUPIPaymentEnabled(this)) {
        // The transaction fetch runs asynchronously and the notification is posted from its
        // callback only on status 0. The group sync below is started right away and does not wait
        // for that fetch.
        PaymentsApi.getTxns(WalnutGcmListenerService.this, WalnutGcmListenerService.TAG, new PaymentsApi.OnCompleteListenerHelper() {
          @Override
          public void OnComplete(int status, Bundle data) {
            Log.d(TAG, "----- getTransactionUpdatesBackground status : " + status);
            if (status == 0) {
              showPaymentNotification(walnutBundle);
            }else{
              Log.d(TAG, "Get payment txn failed");
            }
          }
        });
        try {
          PaymentService.startServiceToSyncGroups(this,false);
        }catch (IllegalStateException ise){
          ise.printStackTrace();
        }
      }
    }
  }

  private void showPaymentNotification(Map<String, String> walnutBundle) {
    String pushSubCommand = walnutBundle.get("push_subcommand");
    String notification_msg = walnutBundle.get("notification_msg");
    String transactionUuid = walnutBundle.get("transaction_uuid");
    Log.d(TAG, " pushSubCommand : " + pushSubCommand + " notificationMsg : " + notification_msg + " transaction_uuid: " + transactionUuid);
    String notification_title = walnutBundle.get("notification_title");
    NotificationInfo.Information information = NotificationInfo.getNotificationInfo(this,walnutBundle.get("template"));

    // Template values replace the plain title and message only when they are non-empty; a title
    // still missing after that falls back to the default UPI alert string resource.
    if(information !=null && !TextUtils.isEmpty(information.getMessage()))
      notification_msg = information.getMessage();

    if(information !=null && !TextUtils.isEmpty(information.getTitle()))
      notification_title = information.getTitle();

    if(notification_title==null)
      notification_title = getResources().getString(R.string.default_upi_alert_title);

    int notification_defaults = 0;
    boolean soundOn = Boolean.parseBoolean(walnutBundle.containsKey("sound")?walnutBundle.get("sound"):"false");
    if (soundOn)
      notification_defaults = Notification.DEFAULT_ALL;

    // Without a transaction UUID the tap opens payment history; with one it opens that
    // transaction's details.
    Intent detailsIntent = TextUtils.isEmpty(transactionUuid) ? PaymentHistoryActivity.launchIntent(this) : UPIPaymentDetailsActivity.launchIntent(this, transactionUuid, true);
    Intent parentIntent = new Intent(this, MainActivity.class);
    parentIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    parentIntent.putExtra("TabName", "payments");

    // The UI is told to refresh: UPI transactions get a broadcast keyed by their UUID, and
    // anything else, including an unknown UUID, gets the general payment update.
    PaymentTransaction paymentTransaction = dbhelper.getPaymentTxnsByUUID(transactionUuid);
    if(paymentTransaction!=null && paymentTransaction.isUPITxn()){
      WalnutApp.broadcastUpdateUPIPayments(LocalBroadcastManager.getInstance(this), transactionUuid);
    }else{
      WalnutApp.broadcastUpdatePayments(LocalBroadcastManager.getInstance(this), WalnutGcmListenerService.TAG, 1, null, 1);
    }

    // A random request code keeps each payment notice's PendingIntent apart from the others, while
    // the tag plus id 5012 used at posting makes a later push for the same transaction replace
    // this notice.
    int notificationId = new Random().nextInt(Integer.MAX_VALUE);
    PendingIntent resultPendingIntent;
    // A merchant payment that is still processing opens its details in a fresh task with no back
    // stack. Any other payment opens on top of MainActivity's payments tab, so Back returns there.
    if(paymentTransaction != null && paymentTransaction.getTxnStatus() == PaymentTransaction.TXN_PROCESSING && (paymentTransaction.isPayeeVerifiedMerchant() || paymentTransaction.isPayeeMerchant() || paymentTransaction.isOfflineMerchant())){
      detailsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      resultPendingIntent = PendingIntent.getActivity(this, notificationId, detailsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    } else {
      resultPendingIntent = TaskStackBuilder.create(this)
          .addNextIntent(parentIntent)
          .addNextIntent(detailsIntent)
          .getPendingIntent(notificationId, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    NotificationManager notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "1013")
        .setSmallIcon(R.drawable.ic_received_white)
        .setColor(ContextCompat.getColor(this, R.color.color_walnut_app_theme))
        .setContentTitle(notification_title)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(notification_msg))
        .setContentText(notification_msg)
        .setContentIntent(resultPendingIntent)
        .setDefaults(notification_defaults);

    // For a collect request sent to the user, Pay Now opens the collect-pay screen, following the
    // same processing-merchant rule as the tap target, and View Details repeats the tap target as
    // a button.
    if(paymentTransaction != null && paymentTransaction.isUPICollectToMe()){
      Intent intent = UPIPaymentDetailsActivity.launchCollectPayIntent(WalnutGcmListenerService.this, transactionUuid);

      PendingIntent payNowPendingIntent;
      if(paymentTransaction.getTxnStatus() == PaymentTransaction.TXN_PROCESSING && (paymentTransaction.isPayeeVerifiedMerchant() || paymentTransaction.isPayeeMerchant() || paymentTransaction.isOfflineMerchant())){
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        payNowPendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      } else {
        payNowPendingIntent = TaskStackBuilder.create(WalnutGcmListenerService.this)
            .addNextIntent(parentIntent)
            .addNextIntentWithParentStack(intent)
            .getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
      }
      notificationBuilder.addAction(R.drawable.ic_upi_24dp, "Pay Now", payNowPendingIntent);
      notificationBuilder.addAction(R.drawable.ic_details_white_24dp, "View Details", resultPendingIntent);
    }
    // Payment, request-money and request-deleted notices all share the tag-and-id slot
    // (transactionUuid, 5012), so each new event for a transaction replaces the one shown for it.
    notificationManager.notify(transactionUuid, 5012, notificationBuilder.build());
  }

  private void showSettleReminderNotification(Map<String, String> walnutBundle) {
    String group_uuid = walnutBundle.get("group_uuid");
    boolean soundOn = Boolean.parseBoolean(walnutBundle.containsKey("sound")?walnutBundle.get("sound"):"false");
    int notificationDefaults = soundOn ? Notification.DEFAULT_ALL : 0;

    NotificationInfo.Information information = NotificationInfo.getNotificationInfo(this, walnutBundle.get("new_template"));
    // Missing template data gives an empty message and empty title rather than null; the phone
    // number comes from the same template through getPhoneNumber.
    String message = information!=null && information.getMessage()!=null ? information.getMessage() : "";
    String title = information!=null?information.getTitle():"";
    String mobileNumber = getPhoneNumber(walnutBundle.get("new_template"));
    Log.d(TAG, " groupUuid : " + group_uuid + " mobileNumber : " + mobileNumber + " message : " + message);

    int notificationId = new Random().nextInt(Integer.MAX_VALUE);
    Group group = null;
    if(!TextUtils.isEmpty(group_uuid)){
      group = DBHelper.getInstance(this).getGroupByUUID(group_uuid);
    }

    // The contact list holds one contact built from the template's number, or none when no number
    // is found; the same list goes to both the tap target and the Pay Now target.
    ArrayList<Contact> contacts = new ArrayList<>();
    if(!TextUtils.isEmpty(mobileNumber)){
      Group.GroupMember member = new Group.GroupMember();
      member.number = mobileNumber;
      contacts.add(Contact.newInstance(this, member, 0.0));
    }

    Intent notificationIntent = new Intent(this, FriendsSettlementActivity.class);
    notificationIntent.setAction("SettleReminder");
    notificationIntent.putExtra("FRIEND_SETTLEMENTS", contacts);
    notificationIntent.putExtra("NotificationId", notificationId);
    notificationIntent.putExtra("LaunchMode", 3);
    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // The content and Pay Now intents share the random request code but have different actions,
    // "SettleReminder" and "PaySettleReminder", so each keeps its own PendingIntent. Both pass the
    // notification id so the settlement screen knows which notice opened it.
    PendingIntent notificationPendingIntent = TaskStackBuilder.create(this)
        .addNextIntentWithParentStack(notificationIntent)
        .getPendingIntent(notificationId, PendingIntent.FLAG_CANCEL_CURRENT);

    NotificationManager notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "1018")
        .setSmallIcon(R.drawable.ic_received_white)
        .setLargeIcon(WalnutResourceFactory.drawableToBitmap(this, WalnutResourceFactory.getFilledDrawable(this, R.drawable.ic_people_white_24dp,
            ContextCompat.getColor(this,R.color.color_debt_info))))
        .setColor(ContextCompat.getColor(this, R.color.color_walnut_app_theme))
        .setContentTitle(title)
        .setDefaults(notificationDefaults);
    if(!message.isEmpty())
      notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
          .setContentText(message);
    notificationBuilder.setContentIntent(notificationPendingIntent);

    Intent payIntent = new Intent(this, FriendsSettlementActivity.class);
    payIntent.setAction("PaySettleReminder");
    payIntent.putExtra("FRIEND_SETTLEMENTS", contacts);
    payIntent.putExtra("NotificationId", notificationId);
    payIntent.putExtra("LaunchMode", 3);
    payIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Pay Now is added only when UPI registration is complete and payments are turned on, and Call
    // only when a dialer can handle the tel: link.
    if(UPIUtil.isUPIRegistrationComplete(WalnutGcmListenerService.this)){
      if(UPIUtil.isUPIPaymentEnabled(WalnutGcmListenerService.this)) {
        PendingIntent payIntentPendingIntent = TaskStackBuilder.create(this)
            .addNextIntentWithParentStack(payIntent)
            .getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.addAction(R.drawable.ic_upi_24dp, "Pay Now", payIntentPendingIntent);
      }
    }
    if(!TextUtils.isEmpty(mobileNumber)) {
      String uri = "tel:" + mobileNumber;
      Intent contactIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
      if (getPackageManager().resolveActivity(contactIntent, 0) != null) {
        PendingIntent contactPendingIntent = PendingIntent.getActivity(this, 90001, contactIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.addAction(R.drawable.ic_phone_white_24dp, getString(R.string.debt_info_notification_action_call), contactPendingIntent);
      }
    }
    notificationManager.notify(notificationId, notificationBuilder.build());
  }

  private void handleRequestMoneyGcmPush(Map<String, String> walnutBundle) {
    // Unlike new_payment, this only checks that UPI payments are turned on, then refreshes
    // transactions and shows the notice only when the fetch returns status 0.
    if(UPIUtil.isUPIPaymentEnabled(WalnutGcmListenerService.this)) {
      PaymentsApi.getTxns(WalnutGcmListenerService.this, WalnutGcmListenerService.TAG, new PaymentsApi.OnCompleteListenerHelper() {
        @Override
        public void OnComplete(int status, Bundle data) {
          if (status == 0) {
            showRequestMoneyNotification(walnutBundle);
          }else{
            Log.d(TAG, "Get payment txn failed");
          }
        }
      });
    }
  }
  private void showRequestMoneyNotification(Map<String, String> walnutBundle) {
    String notification_msg = walnutBundle.get("notification_msg");
    String notification_title = walnutBundle.get("notification_title");
    String transactionUuid = walnutBundle.get("transaction_uuid");

    boolean soundOn = Boolean.parseBoolean(walnutBundle.containsKey("sound")?walnutBundle.get("sound"):"false");
    int notification_defaults = soundOn ? Notification.DEFAULT_ALL : 0;

    String template = walnutBundle.get("template");
    NotificationInfo.Information information = NotificationInfo.getNotificationInfo(this,template);
    if(information !=null && information.getMessage()!=null)
      notification_msg = information.getMessage();
    // When a template is present its title replaces the plain one even if it is empty, and an
    // empty result then falls back to "Request to pay".
    if(information !=null)
      notification_title = information.getTitle();
    notification_title = TextUtils.isEmpty(notification_title) ? "Request to pay" : notification_title;

    int notificationId = new Random().nextInt(Integer.MAX_VALUE);
    Intent detailsIntent = TextUtils.isEmpty(transactionUuid) ? PaymentHistoryActivity.launchIntent(WalnutGcmListenerService.this) : UPIPaymentDetailsActivity.launchIntent(this,transactionUuid);
    PendingIntent resultPendingIntent = TaskStackBuilder.create(WalnutGcmListenerService.this)
        .addNextIntentWithParentStack(detailsIntent)
        .getPendingIntent(notificationId, PendingIntent.FLAG_CANCEL_CURRENT);

    NotificationManager notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "1018" )
        .setSmallIcon(R.drawable.ic_notification_swipe_white)
        .setLargeIcon(WalnutResourceFactory.drawableToBitmap(this, WalnutResourceFactory.getFilledDrawable(this, R.drawable.ic_request_money_32dp,
            ContextCompat.getColor(this, R.color.color_debt_info))))
        .setColor(ContextCompat.getColor(this, R.color.color_walnut_app_theme))
        .setContentTitle(notification_title)
        .setDefaults(notification_defaults);

    if(!notification_msg.isEmpty()) {
      notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notification_msg.trim()))
          .setContentText(notification_msg.trim());
    }
    PaymentTransaction payment_txn = dbhelper.getPaymentTxnsByUUID(transactionUuid);
    // A transaction already marked deleted locally ends the method before anything is posted.
    // Otherwise a "Pay" button opens the details screen with the "PayAction" action.
    if(payment_txn!=null && UPIUtil.isUPIPaymentEnabled(WalnutGcmListenerService.this)){
      if(payment_txn.isDeleted())
        return;
      Intent intent = UPIPaymentDetailsActivity.launchIntent(this, payment_txn.getUUID());
      intent.setAction("PayAction");
      PendingIntent payIntentPendingIntent = TaskStackBuilder.create(WalnutGcmListenerService.this)
          .addNextIntentWithParentStack(intent)
          .getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
      notificationBuilder.addAction(R.drawable.ic_notification_swipe_white, "Pay", payIntentPendingIntent);
    }

    // The phone number comes from the same template, and the Call button is added only when a
    // dialer resolves the tel: link.
    String mobileNumber = getPhoneNumber(template);
    if(!TextUtils.isEmpty(mobileNumber)) {
      String uri = "tel:" + mobileNumber;
      Intent contactIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
      if (getPackageManager().resolveActivity(contactIntent, 0) != null) {
        PendingIntent contactPendingIntent = PendingIntent.getActivity(this, 90001, contactIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.addAction(R.drawable.ic_phone_white_24dp, getString(R.string.debt_info_notification_action_call), contactPendingIntent);
      }
    }
    notificationBuilder.setContentIntent(resultPendingIntent);
    notificationManager.notify(transactionUuid, 5012, notificationBuilder.build());
  }

  private void handleDeleteRequestGcmPush(Map<String, String> walnutBundle) {
    // A request that is already deleted locally is skipped before any network call; otherwise
    // transactions are refreshed and the deletion notice is posted only on status 0.
    if(UPIUtil.isUPIPaymentEnabled(WalnutGcmListenerService.this)){
      String transactionUuid = walnutBundle.get("transaction_uuid");
      PaymentTransaction transaction = dbhelper.getPaymentTxnsByUUID(transactionUuid);
      if(transaction!=null && transaction.isDeleted()) {
        return;
      }
      PaymentsApi.getTxns(WalnutGcmListenerService.this, WalnutGcmListenerService.TAG, new PaymentsApi.OnCompleteListenerHelper() {
        @Override
        public void OnComplete(int status, Bundle data) {
          if (status == 0) {
            showDeleteRequestNotification(walnutBundle);
          }else{
            Log.d(TAG, "Get payment txn failed");
          }
        }
      });
    }
  }

  private void showDeleteRequestNotification(Map<String, String> walnutBundle) {
    String notification_msg = walnutBundle.get("notification_msg");
    String notification_title = walnutBundle.get("notification_title");
    String transactionUuid = walnutBundle.get("transaction_uuid");

    boolean soundOn = Boolean.parseBoolean(walnutBundle.containsKey("sound")?walnutBundle.get("sound"):"false");
    int notification_defaults = soundOn ? Notification.DEFAULT_ALL : 0;

    NotificationInfo.Information information = NotificationInfo.getNotificationInfo(this, walnutBundle.get("template"));
    if(information !=null && information.getMessage()!=null)
      notification_msg = information.getMessage();
    if(information !=null)
      notification_title = information.getTitle();
    notification_title = TextUtils.isEmpty(notification_title) ? "Request Deleted" : notification_title;

    // The "request_" prefix is removed from the UUID before the local search, so "request_abc" is
    // looked up as "abc"; if that lookup with mode 2 finds a transaction, no deletion notice is
    // posted.
    if(!TextUtils.isEmpty(transactionUuid) && dbhelper.searchPaymentTransactionBy(transactionUuid.replace("request_", ""), 2)!=null)
      return;

    int notificationId = new Random().nextInt(Integer.MAX_VALUE);
    Intent actionIntent = new Intent(this, MainActivity.class);
    actionIntent.setAction("TxnSplit");
    actionIntent.putExtra("ShowTab", 2 );
    actionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent resultPendingIntent = TaskStackBuilder.create(WalnutGcmListenerService.this)
        .addNextIntentWithParentStack(actionIntent)
        .getPendingIntent(notificationId, PendingIntent.FLAG_CANCEL_CURRENT);

    NotificationManager notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "1018" )
        .setSmallIcon(R.drawable.ic_notification_swipe_white)
        .setLargeIcon(WalnutResourceFactory.drawableToBitmap(this, WalnutResourceFactory.getFilledDrawable(this, R.drawable.ic_request_money_32dp,
            ContextCompat.getColor(this, R.color.color_debt_info))))
        .setColor(ContextCompat.getColor(this, R.color.color_walnut_app_theme))
        .setContentTitle(notification_title)
        .setAutoCancel(true)
        .setDefaults(notification_defaults);

    if(!notification_msg.isEmpty()) {
      notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notification_msg.trim()))
          .setContentText(notification_msg.trim());
    }
    notificationBuilder.setContentIntent(resultPendingIntent);
    // The cancel clears any request notice under the same tag and id 5012 before the deletion
    // notice takes its place, so the outdated "Request to pay" notice does not stay on screen.
    notificationManager.cancel(transactionUuid, 5012);
    notificationManager.notify(transactionUuid, 5012, notificationBuilder.build());
  }
  /**
   * Holds the loan-update bundle between handleLocUpdateGcmPush and the matching broadcast. A
   * second loc_update that arrives first overwrites it, so only one notice is shown for both.
   */
  private Map<String, String> LocUpdateBundle = null;
  /**
   * The receiver is registered and the bundle stored before the sync service starts, so the
   * completion broadcast cannot arrive before there is a receiver and a bundle for it.
   */
  private void handleLocUpdateGcmPush(Map<String, String> walnutBundle) {
    localBroadcastManager.registerReceiver(mUpdateReceiver, new IntentFilter("walnut.app.WALNUT_UPDATE_LOAN_APPLICATION"));
    LocUpdateBundle = walnutBundle;
    LOCService.startForegroundServiceToSyncLoanApplicationWithStatus(WalnutGcmListenerService.this, WalnutGcmListenerService.TAG, WalnutGcmListenerService.TAG);
  }

  /**
   * Acts only on loan broadcasts carrying this service's key. It shows the stored notice once,
   * clears the bundle, flags the most recent loan application as changed when Status is 1, and
   * then unregisters itself, so every other broadcast is ignored after the first matching one.
   */
  private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if(TextUtils.equals(intent.getAction(), "walnut.app.WALNUT_UPDATE_LOAN_APPLICATION") || TextUtils.equals(intent.getAction(), "walnut.app.WALNUT_UPDATE_LOAN_DRAW_DOWN")) {
        String key = intent.getStringExtra("key");
        if (key == null || !TextUtils.equals(key, WalnutGcmListenerService.TAG))
          return;
        int status = intent.getIntExtra("Status", -1);
        if(LocUpdateBundle!=null)
          showLOCNotification(LocUpdateBundle);
        LocUpdateBundle = null;
        Log.d(TAG, " status : " + status);
        if(status == 1){
          LoanApplication application = dbhelper.getMostRecentLoanApplication();
          if(application!=null){
            application.setLOCStateChanged(true);
            dbhelper.updateLOCFlag(application,true);
          }
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mUpdateReceiver);
      }
    }
  };

  private void showLOCNotification(Map<String, String> walnutBundle) {
    // Loan notices are posted only when "show_notification" is exactly "true"; any other value, or
    // a missing one, only leaves the refreshed data in place.
    if(!TextUtils.equals(walnutBundle.get("show_notification"),"true"))
      return;
    String notification_msg = walnutBundle.get("notification_msg");
    String notification_title = walnutBundle.get("notification_title");
    boolean soundOn = Boolean.parseBoolean(walnutBundle.containsKey("sound")?walnutBundle.get("sound"):"false");
    int notification_defaults = soundOn ? Notification.DEFAULT_ALL : 0;

    NotificationInfo.Information information = NotificationInfo.getNotificationInfo(this, walnutBundle.get("template"));
    if(information !=null && information.getMessage()!=null)
      notification_msg = information.getMessage();
    if(information !=null)
      notification_title = information.getTitle();
    notification_title = TextUtils.isEmpty(notification_title) ? "Walnut Prime": notification_title;

    int notificationId = new Random().nextInt(Integer.MAX_VALUE);
    Intent actionIntent = new Intent(this, MainActivity.class);
    actionIntent.putExtra("ShowTab", 1 );
    actionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent resultPendingIntent = TaskStackBuilder.create(WalnutGcmListenerService.this)
        .addNextIntentWithParentStack(actionIntent)
        .getPendingIntent(notificationId, PendingIntent.FLAG_CANCEL_CURRENT);

    NotificationManager notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "1019")
        .setSmallIcon(R.drawable.ic_walnut_notification_white)
        .setColor(ContextCompat.getColor(this, R.color.color_loc_update))
        .setContentTitle(notification_title)
        .setAutoCancel(true)
        .setDefaults(notification_defaults);

    if(!notification_msg.isEmpty()) {
      notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notification_msg.trim()))
          .setContentText(notification_msg.trim());
    }
    notificationBuilder.setContentIntent(resultPendingIntent);
    // Posted without a tag under id 5012, which is a separate slot from the tagged 5012 payment
    // notices. Loan-application and draw-down notices share this slot, so each replaces the other.
    notificationManager.cancel(5012);
    notificationManager.notify(5012, notificationBuilder.build());
  }

  private void handleDrawDownUpdateGcmPush(Map<String, String> walnutBundle) {
    // The draw-down notice is shown after the draw-down fetch finishes, whatever status it
    // reports.
    LOCApi.SetGetDrawDowns(WalnutGcmListenerService.this, null, new LOCApi.OnCompleteListenerHelper() {
      @Override
      public void OnComplete(int status, Object data) {
        showDrawDownNotification(walnutBundle);
      }
    });
  }

  private void showDrawDownNotification(Map<String, String> walnutBundle) {
    if(!TextUtils.equals(walnutBundle.get("show_notification"),"true"))
      return;
    String pushSubCommand = walnutBundle.get("push_subcommand");
    String notification_msg = walnutBundle.get("notification_msg");
    String notification_title = walnutBundle.get("notification_title");
    boolean soundOn = Boolean.parseBoolean(walnutBundle.containsKey("sound")?walnutBundle.get("sound"):"false");
    int notification_defaults = soundOn ? Notification.DEFAULT_ALL : 0;

    NotificationInfo.Information information = NotificationInfo.getNotificationInfo(this, walnutBundle.get("template"));
    if(information !=null && information.getMessage()!=null)
      notification_msg = information.getMessage();
    if(information !=null)
      notification_title = information.getTitle();
    notification_title = TextUtils.isEmpty(notification_title) ? "Walnut Prime" : notification_title;

    int notificationId = new Random().nextInt(Integer.MAX_VALUE);
    Intent intent = null;
    // For "paid_emi", the tap opens EMI details for the draw-down named in the push. If that is
    // missing or not stored, the first successful draw-down is used; when there is none, the tap
    // falls back to MainActivity tab 1.
    if(TextUtils.equals(pushSubCommand,"paid_emi")){
      String drawDownUUID = walnutBundle.get("drawdown_uuid");
      LoanDrawDown drawDown = !TextUtils.isEmpty(drawDownUUID) ? dbhelper.getDrawDownByUUID(drawDownUUID) : null;
      if(drawDown == null) {
        ArrayList<LoanDrawDown> drawDowns = dbhelper.getAllSuccessfulDrawDown();
        if(!drawDowns.isEmpty())
          drawDown = drawDowns.get(0);
      }
      if(drawDown!=null)
        intent = LOCTopupEMIActivity.launchIntentForDrawDownInfo(WalnutGcmListenerService.this, drawDown.getUUID());
    }
    if(intent == null){
      intent = new Intent(this, MainActivity.class);
      intent.putExtra("ShowTab", 1 );
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }
    PendingIntent resultPendingIntent = TaskStackBuilder.create(WalnutGcmListenerService.this)
        .addNextIntentWithParentStack(intent)
        .getPendingIntent(notificationId, PendingIntent.FLAG_CANCEL_CURRENT);

    NotificationManager notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "1019")
        .setSmallIcon(R.drawable.ic_walnut_notification_white)
        .setColor(ContextCompat.getColor(this, R.color.color_loc_update))
        .setContentTitle(notification_title)
        .setAutoCancel(true)
        .setDefaults(notification_defaults);

    if(!notification_msg.isEmpty()) {
      notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notification_msg.trim()))
          .setContentText(notification_msg.trim());
    }
    notificationBuilder.setContentIntent(resultPendingIntent);
    notificationManager.cancel(5012);
    notificationManager.notify(5012, notificationBuilder.build());
  }

  /**
   * The number sits inside several layers of JSON held as strings: the template's "title" string
   * is parsed, then its "parameters" string, then "user", then "value", which finally holds
   * "number". Any missing key or layer that is not JSON throws JSONException, which is logged, and
   * null is returned; an empty template also returns null.
   */
  private String getPhoneNumber(String template) {
    try {
      if(!TextUtils.isEmpty(template)) {
        JSONObject templateObj = new JSONObject(template);
        if(!TextUtils.isEmpty(templateObj.optString("title"))){
          JSONObject title = new JSONObject(templateObj.optString("title"));
          String paramsStr = title.getString("parameters");
          JSONObject params = new JSONObject(paramsStr);
          JSONObject userObj = new JSONObject(params.getString("user"));
          JSONObject valueObj = new JSONObject(userObj.optString("value"));
          return valueObj.getString("number");
        }
      }
    }catch (JSONException e){
      Log.d(TAG," e : " +e);
    }
    return null;
  }

  private void showActiveATMNotification(Context context, Map<String, String> walnutBundle) {
    String notification_title = walnutBundle.get("notification_title");
    String notification_msg = walnutBundle.get("notification_msg");
    // The ATM coordinates and UUID go to the map screen as extras. Template values replace the
    // plain title only when non-empty and the message when non-null.
    double latitude = Double.parseDouble(walnutBundle.get("atm_lat"));
    double longitude = Double.parseDouble(walnutBundle.get("atm_lon"));
    String atm_uuid = walnutBundle.get("atm_uuid");

    NotificationInfo.Information information = NotificationInfo.getNotificationInfo(this, walnutBundle.get("new_template"));
    if(information !=null && !TextUtils.isEmpty(information.getTitle()))
      notification_title = information.getTitle();
    if(information !=null && information.getMessage()!=null)
      notification_msg = information.getMessage();

    boolean soundOn = Boolean.parseBoolean(walnutBundle.containsKey("sound")?walnutBundle.get("sound"):"false");
    int notification_defaults = soundOn ? Notification.DEFAULT_ALL : 0;

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "1008")
        .setContentText(notification_msg)
        .setSmallIcon(R.drawable.ic_walnut_notification_white)
        .setAutoCancel(true)
        .setDefaults(notification_defaults)
        .setColor(context.getResources().getColor(R.color.color_walnut_app_theme));
    builder.setContentTitle(notification_title)
        .setTicker(notification_title+" "+ notification_msg);
    // Each ATM notice is posted under a new random id, so they stack. The PendingIntent request
    // code 90016 is fixed with FLAG_UPDATE_CURRENT, so every ATM notice shown opens the
    // coordinates from the latest push.
    int requestId = new Random().nextInt();
    Intent intent = MapATMActivity.launchIntent(context);
    intent.putExtra("latitude", latitude);
    intent.putExtra("longitude", longitude);
    intent.putExtra("atmUUID", atm_uuid);
    PendingIntent atmPendingIntent = TaskStackBuilder.create(context)
        .addNextIntentWithParentStack(intent)
        .getPendingIntent(90016, PendingIntent.FLAG_UPDATE_CURRENT);
    builder.setContentIntent(atmPendingIntent);
    Notification atmNotification = builder.build();
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.notify(requestId, atmNotification);
  }
}
