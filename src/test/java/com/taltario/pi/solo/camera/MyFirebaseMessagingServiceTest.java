/*
 * Drives the messaging service with three pushes, two of them identical. It then reads the
 * shadowed notification manager to check that two notifications remain, and that the first carries
 * the pushed title and text and opens HomeActivity.
 */
package com.taltario.pi.solo.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import com.taltario.pi.solo.camera.home.HomeActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push message shows as a notification that opens Home; the same message again replaces it. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * Each call builds and creates a fresh service and gives it one start command carrying the
     * sender, title and body as intent extras, so the replacement checked below does not depend on
     * reusing one service instance.
     */
    private static void push(String title, String body) {
        Intent message = new Intent().putExtra("from", "news").putExtra("title", title).putExtra("body", body);
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void showsAPushMessageAsANotificationThatOpensHome() {
        push("New firmware", "Version 1.2 is out");
        push("New firmware", "Version 1.2 is out");
        push("Tips", "Try the little planet view");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Three pushes leave two notifications: the repeated "New firmware" message replaces the
        // first instead of adding a third.
        assertEquals(2, shadowOf(manager).size());

        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("New firmware", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Version 1.2 is out", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), opens.getComponent().getClassName());
    }
}
