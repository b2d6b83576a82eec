/*
 * Tests LocalNotificationManager against Robolectric's alarm and notification shadows. A
 * notification scheduled from a JSON string must set an AlarmManager alarm at its fireDate and
 * keep an entry in the LocalNotification preferences. The tests fire that alarm by hand through
 * deliver, which plays the system's part, and then read the notification posted under the
 * identifier's hashCode. A boot broadcast is delivered the same way, to check that channels and
 * pending alarms come back.
 */
package com.belmevik.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.webkit.CookieManager;

import com.belmevik.android.app.Host;
import com.belmevik.android.util.NetworkUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
    private final ShadowNotificationManager notifications = shadowOf(notificationManager);
    /**
     * One minute ahead, so the alarm lies in the future; fireNextAlarm compares each alarm's
     * trigger time with it.
     */
    private final long fireDate = System.currentTimeMillis() + 60_000;

    private boolean schedule(String identifier, String picturePath) {
        return LocalNotificationManager.scheduleLocalNotification("{\"identifier\":\"" + identifier + "\",\"fireDate\":" + fireDate
                + ",\"alertBody\":\"Body\",\"alertAction\":\"Title\",\"picturePath\":\"" + picturePath + "\"}");
    }

    /** The host's part: a broadcast goes to the manifest's receivers that take it. */
    private void deliver(Intent intent) throws Exception {
        // Receivers are found through the package manager as the manifest declares them. Each is
        // then built with its no-argument constructor and called directly.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, intent);
        }
    }

    private Notification fireNextAlarm(String identifier) throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(fireDate, alarm.getTriggerAtMs());
        // Cancelling removes the alarm from the shadow, so the next call gets the next alarm in
        // line.
        app.getSystemService(AlarmManager.class).cancel(alarm.operation);
        deliver(shadowOf(alarm.operation).getSavedIntent());
        // This gives null when nothing was posted under identifier.hashCode(), and a caller that
        // reads extras then fails.
        return notifications.getNotification(identifier.hashCode());
    }

    private int storedNotifications() {
        return app.getSharedPreferences("LocalNotification", Context.MODE_PRIVATE).getAll().size();
    }

    @Test
    public void scheduledNotificationIsPostedWithItsPictureWhenTheAlarmFires() throws Exception {
        Host.launch();
        // A fallback channel must already exist, so setting it before createNotificationChannel
        // gives false.
        assertFalse(LocalNotificationManager.setFallbackNotificationChannelID("news"));
        assertTrue(LocalNotificationManager.createNotificationChannel("news", "News", null));
        assertTrue(LocalNotificationManager.setFallbackNotificationChannelID("news"));
        assertEquals("news", LocalNotificationManager.fallbackNotificationChannelID());

        // Without identifier and fireDate the call still answers true, yet it schedules and stores
        // nothing, as the counts of 1 below show.
        assertTrue(LocalNotificationManager.scheduleLocalNotification("{\"alertBody\":\"No date\"}"));
        assertTrue(schedule("asset", "assets/EpisodeSpinner_0001.png"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(1, storedNotifications());
        // The title comes from alertAction, the text from alertBody, the channel from the fallback
        // and the picture from the asset path. Firing removes the stored entry.
        Notification notification = fireNextAlarm("asset");
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("news", notification.getChannelId());
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(0, storedNotifications());

        // Port 0 lets the system pick a free port, which getAddress() reads back for the picture
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/picture.png", exchange -> {
            try (InputStream picture = app.getAssets().open("assets/EpisodeSpinner_0002.png")) {
                byte[] bytes = picture.readAllBytes();
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
        server.start();
        try {
            schedule("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/picture.png");
            assertNotNull(fireNextAlarm("url").extras.get(Notification.EXTRA_PICTURE));
        } finally {
            server.stop(0);
        }
        // Port 1 has no server, so the download fails. The notification is still posted, only
        // without a picture.
        schedule("none", "http://127.0.0.1:1/missing.png");
        assertNull(fireNextAlarm("none").extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void rebootRecreatesChannelsAndReschedulesUntilAllAreCancelled() throws Exception {
        Host.launch();
        // A channel needs both an id and a name; a null description is accepted, as the first test
        // shows.
        assertFalse(LocalNotificationManager.createNotificationChannel(null, "News", "Daily news"));
        assertFalse(LocalNotificationManager.createNotificationChannel("news", null, "Daily news"));
        LocalNotificationManager.createNotificationChannel("news", "News", "Daily news");
        schedule("one", "");
        // Deleting the channel and cancelling the alarm imitates what a reboot loses, leaving only
        // the stored entries for the boot receiver.
        notificationManager.deleteNotificationChannel("news");
        app.getSystemService(AlarmManager.class).cancel(alarms.getNextScheduledAlarm().operation);

        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("Daily news", notificationManager.getNotificationChannel("news").getDescription());
        assertEquals(1, alarms.getScheduledAlarms().size());

        // A notification posted outside the manager, with id 1, must also be removed by
        // cancelAllLocalNotifications.
        notificationManager.notify(1, new Notification());
        assertTrue(LocalNotificationManager.cancelAllLocalNotifications());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, notifications.size());
        assertEquals(0, storedNotifications());
        // An empty Bundle cannot be posted and gives false.
        assertFalse(LocalNotificationManager.postLocalNotification(app, new Bundle()));
    }

    @Test
    public void clearCookiesRemovesEveryCookie() {
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("https://example.com", "a=1");
        cookies.setCookie("https://example.org", "b=2");
        NetworkUtil.clearCookies(new String[] { "example.com" });
        assertFalse(cookies.hasCookies());
    }
}
