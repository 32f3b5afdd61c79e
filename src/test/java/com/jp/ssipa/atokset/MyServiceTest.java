/*
 * Starts MyService directly with a CHANGE_VIEW intent and checks the result of onStartCommand. The
 * test expects START_NOT_STICKY and a foreground notification that is still up. That notification
 * must carry the status as its title and the activity name as its text, and its channel must be
 * registered with the NotificationManager.
 */
package com.jp.ssipa.atokset;

import static com.jp.ssipa.atokset.atoksetCommon.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

    @Test
    public void changeViewStartShowsActivityInForegroundNotification() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MyService.class)
                .putExtra(SERVICE_STATUS, "CHANGE_VIEW")
                .putExtra(SUB_STATUS, MyAccessibilityServiceTest.NOTES);
        // setupService runs onCreate, which is where the notification channel is created before
        // the start.
        MyService service = Robolectric.setupService(MyService.class);
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1));

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // False means startForeground took effect and nothing stopped it afterwards.
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals("CHANGE_VIEW", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MyAccessibilityServiceTest.NOTES, notification.extras.getString(Notification.EXTRA_TEXT));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks the channel up by the id that the notification carries, so a notification built on
        // an unregistered channel fails here.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
    }
}
