/*
 * Receives Firebase Cloud Messaging callbacks for the poker app. New registration tokens go to
 * each push SDK whose flag is on in the XML config, and incoming messages become local
 * notifications that open PokerActivity. onMessageReceived uses the config flags and the payload
 * shape to decide whether to display anything. sendNotification then reads title, body, image,
 * deep link and channel from the sender's data keys, lets a notification payload override them,
 * downloads the image and posts on a channel whose name and importance follow from its id.
 * JavaXMLParser is the shared configuration source that both paths read.
 */
package com.bralevo.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.Util;
import com.emarsys.Emarsys;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bralevo.PokerActivity;
import com.bralevo.xmlParser.JavaXMLParser;
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PokerMessagingServices extends FirebaseMessagingService {

    private static final String TAG = "PokerMessagingServices";

    /**
     * Called with each new registration token. The token goes to Emarsys, the Salesforce Marketing
     * Cloud push manager and Adjust, each only when its config flag is true. All three sit in one
     * try, so an exception in an earlier step skips the later ones and is only printed.
     */
    @Override
    public void onNewToken(String sToken) {
        Log.i(TAG, "====== PokerMessagingServices new token received");
        try {
            if (JavaXMLParser.getInstance().GetXMLValueAsBool("emarsys.on")) {
                // With no push handler available, the token is skipped for Emarsys instead of
                // being passed on.
                if (Emarsys.getPush() != null) {
                    Log.i(TAG, "====== PokerMessagingServices new token received emarsys set");
                    Emarsys.getPush().setPushToken(sToken);
                }
            }

            if (JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.salesforce.push.on")) {
                // Set up SFMC new token received
                SFMCSdk.requestSdk(sdk -> {
                    Log.i(TAG, "====== PokerMessagingServices new token received salesforce set");
                    // The token is set inside the callback, once requestSdk hands over the SDK
                    // instance, which may be after onNewToken has returned.
                    sdk.mp(mp -> mp.getPushMessageManager().setPushToken(sToken));
                });
            }

            if (JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.adjust.on")) {
                Adjust.setPushToken(sToken, getApplicationContext());
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called for each incoming message. The message is displayed when Batch push handling is off
     * or Salesforce push handling is on. Example: with Salesforce off and Batch on, nothing is
     * displayed here whatever the payload. With Batch off, a data message is shown by the first
     * branch and a notification-only message by the second.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(TAG, "message received");

        // The flags read below come from the parser, so it is initialized on demand; a failure is
        // printed and the flag reads still run.
        try {
            if (!JavaXMLParser.getInstance().GetXMLInitialized()) {
                JavaXMLParser.getInstance().init(getApplicationContext());
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "====== PokerMessagingServices data payload: " + remoteMessage.getData());
        }

        // Adjust uninstall detection pushes are only logged, not displayed
        if ((JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.adjust.on")) && (Util.isAdjustUninstallDetectionPayload(remoteMessage.getData()))) {
            Log.d(TAG, "====== PokerMessagingServices adjust push notification is received");
        }
        else {
            boolean bHandleSalesforceNotification = JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.salesforce.push.on");
            boolean bHandleBatchPushNotification = JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.batch.push.on");
            boolean bMessageSend = false;
            Log.d(TAG, "====== PokerMessagingServices from: " + remoteMessage.getFrom());
            // A non-empty data payload takes precedence, and bMessageSend stops the notification
            // branch below from posting the same message a second time.
            if ((remoteMessage.getData().size() > 0) && ((!bHandleBatchPushNotification) || bHandleSalesforceNotification)) {
                // Build Local Notification and display
                sendNotification(remoteMessage);
                bMessageSend = true;
            }
            Log.d(TAG, "====== PokerMessagingServices notification send: " + bMessageSend);
            // Check if message contains a notification payload
            if ((remoteMessage.getNotification() != null) && (!bMessageSend)) {
                Log.d(TAG, "====== PokerMessagingServices notification body: " + remoteMessage.getNotification().getBody());
                if ((!bHandleBatchPushNotification) || bHandleSalesforceNotification) {
                    // Build Local Notification and display
                    sendNotification(remoteMessage);
                }
            }
        }

    }

    /**
     * Builds and posts one notification. Text fields start from the data map and are chosen by
     * sender: Emarsys when ems_msg is "true", otherwise a message with a non-empty applicationId,
     * otherwise SFMC when _sid is "SFMC". A map matching none leaves them null. The intent reopens
     * PokerActivity with FLAG_ACTIVITY_CLEAR_TOP and may carry sNotificationID and sDeepLink
     * extras.
     */
    private void sendNotification(RemoteMessage remoteMessage) {
        Intent intent = new Intent(PokerMessagingServices.this, PokerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        ApplicationInfo info = null;
        int notificationIcon = 0;
        try {
            // The small icon id comes from the manifest meta-data. If the lookup fails or metaData
            // is null, the exception is printed and the icon stays 0.
            info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (info != null) {
                notificationIcon = info.metaData.getInt("com.google.firebase.messaging.default_notification_icon");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String imageUrl = null, header = null, body = null, channelId = null;
        boolean bEMSMessage =false;
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> map = remoteMessage.getData();

            String sEms = getMessageDataByKey(map,"ems_msg");
            bEMSMessage = sEms.equals("true");
            boolean bEZMessage = !getMessageDataByKey(map,"applicationId").equals("");
            String sFrom =  getMessageDataByKey(map,"_sid");
            boolean bSFMCMessage = sFrom.equals("SFMC");

            if (bEMSMessage) {
                Log.i(TAG, "====== PokerMessagingServices Emarsys message");
                imageUrl = getMessageDataByKey(map, "image_url");
                body = getMessageDataByKey(map, "body");
                header = getMessageDataByKey(map, "title");
                channelId = getMessageDataByKey(map, "channel_id");
                try {
                    // The ems value is a JSON string, and the deep link is read from
                    // ems.default_action.payload.url. Each level is checked with has, so a missing
                    // key leaves the intent without extras instead of ending in the catch.
                    String emsJSONData = map.get("ems");

                    if ((emsJSONData != null) && !emsJSONData.equals("") && !emsJSONData.isEmpty())
                    {
                        Log.e("====== PokerMessagingServices Emarsys JSON string ", emsJSONData);

                        JSONObject jsonObject = new JSONObject(emsJSONData);
                        Log.e("====== PokerMessagingServices Emarsys JSON: ", jsonObject.toString());
                        if (jsonObject.has("default_action"))
                        {
                            JSONObject jsonDefAction = jsonObject.getJSONObject("default_action");
                            Log.e("====== PokerMessagingServices Emarsys JSON default_action ", jsonDefAction.toString());
                            if (jsonDefAction.has("payload")) {
                                JSONObject jsonPayload = jsonDefAction.getJSONObject("payload");
                                Log.e("====== PokerMessagingServices Emarsys JSON payload ", jsonPayload.toString());
                                if (jsonPayload.has("url")) {
                                    String sURL = jsonPayload.getString("url");
                                    Log.e("====== PokerMessagingServices Emarsys JSON deeplink url ", sURL);
                                    // We have the link now
                                    if ((null != sURL) && (!sURL.isEmpty())) {
                                        intent.putExtra("sNotificationID","emarsysNotificationID");
                                        intent.putExtra("sDeepLink", sURL);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.e("====== PokerMessagingServices Emarsys JSON Exception", "JSON parsing error: " + e.getMessage());
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else if (bEZMessage) {
                Log.i(TAG, "====== PokerMessagingServices EzPush message");
                imageUrl = getMessageDataByKey(map, "android_custom_icon");
                body = getMessageDataByKey(map, "message");
                header = getMessageDataByKey(map, "android_header");
                // nid is passed even when absent, as an empty value, because getMessageDataByKey
                // never returns null.
                intent.putExtra("sNotificationID",getMessageDataByKey(map,"nid"));
                String sURL = getMessageDataByKey(map, "deeplink");
                if ((null != sURL) && (!sURL.isEmpty()))
                    intent.putExtra("sDeepLink", sURL);
            }
            else if (bSFMCMessage) {
                // No channel or deep link is read for SFMC, so channelId stays null and falls back
                // to the manifest default below.
                body = getMessageDataByKey(map, "alert");
                header = getMessageDataByKey(map,"title");
                imageUrl = getMessageDataByKey(map, "_mediaUrl");
            }
        }

        // A random request code per notification, so its tap keeps its own extras. FLAG_IMMUTABLE is
        // required for PendingIntents on Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, getRequestCode(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        // get notification data from firebase
        if (remoteMessage.getNotification() != null) {
            // A notification payload overrides the data-derived fields. Title, body and channel
            // are always replaced, even with null; the image is replaced only when one is set.
            Uri uriImage = remoteMessage.getNotification().getImageUrl();
            if (uriImage != null) {
                imageUrl = uriImage.toString();
            }
            body = remoteMessage.getNotification().getBody();
            header = remoteMessage.getNotification().getTitle();
            channelId = remoteMessage.getNotification().getChannelId();
        }

        // An unset or empty channel id falls back to the manifest default channel; if that
        // meta-data key is absent, getString yields null.
        try {
            if (info != null) {
                if ((channelId == null) || (channelId!=null && channelId.isEmpty())) {
                    channelId = info.metaData.getString("com.google.firebase.messaging.default_notification_channel_id");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The image is fetched synchronously on the calling thread. Any failure (bad URL, network,
        // undecodable data) leaves bmpImage null, and the notification is posted without a large
        // icon.
        Bitmap bmpImage = null;
        try {
            if ((imageUrl!=null) && (!imageUrl.isEmpty())) {
                URL url = new URL(imageUrl);
                InputStream in = url.openConnection().getInputStream();
                bmpImage = BitmapFactory.decodeStream(in);
                in.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(notificationIcon)
                .setLargeIcon(bmpImage)
                .setContentTitle(header)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        // The accent colour is a config string for Color.parseColor. An unparseable value throws,
        // is printed, and the builder keeps no colour.
        try {
            if (!JavaXMLParser.getInstance().GetXMLInitialized()) {
                JavaXMLParser.getInstance().init(getApplicationContext());
            }

            String sColor = JavaXMLParser.getInstance().GetXMLValueAsString("mobile.ui.color.notification.icon");
            if ((sColor != null) && !sColor.isEmpty())
            {
                notificationBuilder.setColor(Color.parseColor(sColor));
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Only Emarsys messages with a downloaded image get the big-picture style; every other
        // message expands to its full body text.
        if (bEMSMessage) {
            if (bmpImage != null) {
                notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bmpImage));
            } else {
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
            }
        } else {
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String channelName = "pokerChannelDefault";
        int importance = NotificationManager.IMPORTANCE_HIGH;
        // The channel id sets name and importance: "100" is urgent/HIGH, "99" high/DEFAULT, "98"
        // medium/LOW and "97" low/MIN. Any other id, such as the manifest default, gets
        // pokerChannelDefault/HIGH.
        if ("100".equals(channelId)) {
            channelName = "urgent";
            importance = NotificationManager.IMPORTANCE_HIGH;
        } else if ("99".equals(channelId)) {
            channelName = "high";
            importance = NotificationManager.IMPORTANCE_DEFAULT;
        } else if ("98".equals(channelId)) {
            channelName = "medium";
            importance = NotificationManager.IMPORTANCE_LOW;
        } else if ("97".equals(channelId)) {
            channelName = "low";
            importance = NotificationManager.IMPORTANCE_MIN;
        }
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        notificationManager.createNotificationChannel(channel);
        // A fresh random id, independent of the PendingIntent's request code, so each message gets
        // its own entry instead of replacing the last one.
        notificationManager.notify(getRequestCode(), notificationBuilder.build());

    }

    /**
     * Returns the value for aKey, or an empty string when the key is missing or empty, never null,
     * so callers can call equals on the result directly.
     */
    private String getMessageDataByKey(Map<String, String> aMap, String aKey) {
        String sMessgeData = aMap.get(aKey);
        if ((sMessgeData==null) || (sMessgeData!=null && sMessgeData.equals("")) || (sMessgeData!=null && sMessgeData.isEmpty())) {
            sMessgeData = "";
        }

        return sMessgeData;
    }

    /**
     * Hashes the string form of a random UUID. The result can be any int, negative ones included,
     * and each call gives an unrelated value.
     */
    private int getRequestCode() {
        UUID uuid = UUID.randomUUID();
        String randomUUIDString = uuid.toString();
        int iRequestCode = randomUUIDString.hashCode();

        return iRequestCode;
    }
}
