/*
 * Feeds RemoteMessage payloads into PokerMessagingServices and inspects what the shadow
 * NotificationManager received: the posted notifications, their channels, and the PendingIntent
 * each one opens when tapped. The service is built once per test instance with
 * Robolectric.setupService. data(...) turns alternating key and value strings into the message's
 * data map. The shape of the payload decides which handling runs. Keys such as ems_msg,
 * applicationId, _sid or adjust_purpose, together with an optional notification block, select the
 * Emarsys, ez push, Salesforce, uninstall-detection or silent path.
 */
package com.bralevo.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.bralevo.AppTest;
import com.bralevo.PokerActivity;
import com.bralevo.xmlParser.JavaXMLParser;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eu.tormetor.poker.cz.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PokerMessagingServicesTest extends AppTest {

    private final PokerMessagingServices m_service = Robolectric.setupService(PokerMessagingServices.class);

    /**
     * Arguments pair up as key, value, key, value, and a repeated key keeps its last value. An odd
     * count throws ArrayIndexOutOfBoundsException when the last key is read.
     */
    private static Map<String, String> data(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf(manager());
    }

    /**
     * Asserting exactly one post means later checks cannot pass on a leftover or a duplicate
     * notification.
     */
    private static Notification onlyNotification() {
        List<Notification> posted = notifications().getAllNotifications();
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    private static Intent tapIntent(Notification notification) {
        // Reads back the Intent saved inside the notification's PendingIntent, which holds the
        // extras PokerActivity gets on a tap.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void newTokenReachesEachPushServiceThatIsOn() {
        launch(new Intent(Intent.ACTION_MAIN));
        m_service.onNewToken("token-1");
        assertTrue(logged("Emarsys", "setPushToken token-1"));
        assertTrue(logged("SFMCSdk", "setPushToken token-1"));
        assertTrue(logged("Adjust", "setPushToken token-1"));

        // With all three services switched off, the second token must reach none of them, so it
        // appears in no log.
        setting("emarsys.on", "false");
        setting("mobile.salesforce.push.on", "false");
        setting("mobile.adjust.on", "false");
        m_service.onNewToken("token-2");
        assertFalse(logged("Emarsys", "token-2"));
        assertFalse(logged("SFMCSdk", "token-2"));
        assertFalse(logged("Adjust", "token-2"));
    }

    @Test
    public void emarsysMessageIsPostedOnItsChannelWithItsDeepLink() {
        // Emarsys carries the deep link at default_action.payload.url, inside the JSON string
        // stored under the ems key.
        String ems = "{\"default_action\":{\"payload\":{\"url\":\"x.deeplink://promo\"}}}";
        m_service.onMessageReceived(new RemoteMessage("emarsys", data("ems_msg", "true", "title", "Bonus",
                "body", "Free chips", "channel_id", "99", "ems", ems), null));

        Notification notification = onlyNotification();
        assertEquals("Bonus", notification.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals("Free chips", notification.extras.getString(NotificationCompat.EXTRA_TEXT));
        // The channel id comes from channel_id. The service creates that channel with the name
        // high at default importance.
        assertEquals("99", notification.getChannelId());
        assertEquals(Color.parseColor("#1B5E20"), notification.color);
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        NotificationChannel channel = notifications().getNotificationChannels().get(0);
        assertEquals("high", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());

        // The tap opens PokerActivity with a fixed notification id, because the Emarsys payload
        // has no id of its own.
        Intent tap = tapIntent(notification);
        assertEquals(PokerActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("emarsysNotificationID", tap.getStringExtra("sNotificationID"));
        assertEquals("x.deeplink://promo", tap.getStringExtra("sDeepLink"));
    }

    @Test
    public void ezPushMessageWithAnImageThatCantLoadIsPostedOnTheDefaultChannel() {
        // The custom icon URL points at localhost port 1, which the test expects to fail to load.
        // The notification must still be posted, with no large icon.
        m_service.onMessageReceived(new RemoteMessage("ezpush", data("applicationId", "poker", "android_header", "Table",
                "message", "Your seat is ready", "nid", "5", "deeplink", "x.deeplink://tables",
                "android_custom_icon", "http://127.0.0.1:1/icon.png"), null));

        Notification notification = onlyNotification();
        assertEquals("Table", notification.extras.getString(NotificationCompat.EXTRA_TITLE));
        // With no channel_id, this path falls back to pokerChannelDefault. nid and deeplink become
        // the tap extras.
        assertEquals("pokerChannelDefault", notification.getChannelId());
        assertNull(notification.getLargeIcon());
        assertEquals("5", tapIntent(notification).getStringExtra("sNotificationID"));
        assertEquals("x.deeplink://tables", tapIntent(notification).getStringExtra("sDeepLink"));
    }

    @Test
    public void eachNotificationTapCarriesItsOwnMessagesExtras() {
        m_service.onMessageReceived(new RemoteMessage("ezpush", data("applicationId", "poker", "nid", "1", "deeplink", "x.deeplink://a"), null));
        m_service.onMessageReceived(new RemoteMessage("ezpush", data("applicationId", "poker", "nid", "2", "deeplink", "x.deeplink://b"), null));

        // The pairs are collected into a set so that post order does not matter. Two distinct
        // pairs show that each PendingIntent kept its own extras and the second post did not
        // overwrite the first.
        Set<String> taps = new HashSet<>();
        for (Notification notification : notifications().getAllNotifications()) {
            Intent tap = tapIntent(notification);
            taps.add(tap.getStringExtra("sNotificationID") + " " + tap.getStringExtra("sDeepLink"));
        }
        assertEquals(new HashSet<>(Arrays.asList("1 x.deeplink://a", "2 x.deeplink://b")), taps);
    }

    @Test
    public void salesforceAndNotificationPayloadsArePostedTheNotificationWinning() {
        // For a Salesforce payload, the body text comes from the alert key.
        m_service.onMessageReceived(new RemoteMessage("sfmc", data("_sid", "SFMC", "title", "News", "alert", "Read it"), null));
        assertEquals("Read it", onlyNotification().extras.getString(NotificationCompat.EXTRA_TEXT));
        // Cleared so that onlyNotification counts only the post from the next message.
        manager().cancelAll();

        // When a notification block is present, its title, body and channel id win over the data
        // map. Its channel is created at high importance.
        m_service.onMessageReceived(new RemoteMessage("fcm", data("_sid", "SFMC", "title", "News"),
                new RemoteMessage.Notification("Tournament", "Starts now", null, "100")));
        Notification notification = onlyNotification();
        assertEquals("Tournament", notification.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals("100", notification.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager().getNotificationChannel("100").getImportance());
    }

    @Test
    public void uninstallDetectionAndBatchOwnedMessagesPostNothing() {
        // A message whose adjust_purpose is uninstall detection is consumed without posting
        // anything.
        m_service.onMessageReceived(new RemoteMessage("adjust", data("adjust_purpose", "uninstall detection"), null));
        assertTrue(notifications().getAllNotifications().isEmpty());

        JavaXMLParser.getInstance().init(RuntimeEnvironment.getApplication());
        setting("mobile.salesforce.push.on", "false");
        // With Salesforce push off and no ems_msg, applicationId or _sid key, a message carrying
        // only a notification block and an image URL must post nothing.
        m_service.onMessageReceived(new RemoteMessage("batch", data("title", "Hi"),
                new RemoteMessage.Notification("Hi", "There", Uri.parse("http://127.0.0.1:1/x.png"), "")));
        // Compared against an empty list, so a failure prints whatever was posted.
        assertEquals(Collections.emptyList(), notifications().getAllNotifications());
    }
}
