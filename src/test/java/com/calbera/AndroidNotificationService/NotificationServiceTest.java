package com.calbera.AndroidNotificationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;


import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    @Test
    public void incomingCallRings() {
        DCLCustomFirebaseMessagingService service = Robolectric.setupService(DCLCustomFirebaseMessagingService.class);
        Map<String, String> data = new HashMap<>();
        data.put("title", "Call");
        data.put("text", "Ann calls");
        data.put("name", "Ann");
        data.put("sound", "ring");
        data.put("action", "incoming");
        data.put("tag", "t1");
        data.put("hanguptoken", "aGk=");
        data.put("answertoken", "a1");
        service.onMessageReceived(new RemoteMessage.Builder("x").setData(data).build());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = nm.getActiveNotifications()[0].getNotification();
        assertNotNull(n.getLargeIcon());
        assertEquals(2, n.actions.length);
    }
}
