/*
 * Stores the tag from the broadcast as the muted tag, so the next ring with that tag is built with
 * no sound.
 */
package com.calbera.AndroidNotificationService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MuteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String notificationTag = intent.getStringExtra("notificationTag");
        DCLCustomFirebaseMessagingService.SetMute(notificationTag);
    }
}
