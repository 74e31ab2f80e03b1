/*
 * Fires when the reminder notification is swiped away, and empties the caller list so the next
 * reminder starts fresh.
 */
package com.calbera.AndroidNotificationService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReminderDismissedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DCLCustomFirebaseMessagingService.ClearReminderList();
    }
}
