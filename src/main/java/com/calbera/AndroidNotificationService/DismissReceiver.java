/*
 * Handles the Dismiss action of a ring notification. It clears that ring's mute, removes the ring
 * and starts a DismissRequestThread with the hangup token. It then reports GotCallDismiss to
 * Unity's "Utilities" object with the answer token.
 */
package com.calbera.AndroidNotificationService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

import com.unity3d.player.UnityPlayer;

public class DismissReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        String notificationTag = extras.getString("notificationTag");
        String hangupToken = extras.getString("hangupToken");
        String answerToken = extras.getString("answerToken");
        DCLCustomFirebaseMessagingService.clearMute(notificationTag);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(notificationTag, 0);
        // The network request runs on its own thread so that onReceive returns without waiting for
        // it.
        new DismissRequestThread(hangupToken).start();
        UnityPlayer.UnitySendMessage("Utilities", "GotCallDismiss", answerToken);
    }
}
