/*
 * Handles a tap on a ring body or on the reminder. It removes the reminder notification, empties
 * the caller list and opens the Unity activity in a new task. The deep link carries an empty
 * callhistory entry.
 */
package com.calbera.AndroidNotificationService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationManagerCompat;

import com.unity3d.player.UnityPlayerActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // The fixed "reminder" tag with id 0 is the key Reminder posts under.
        notificationManager.cancel("reminder", 0);
        DCLCustomFirebaseMessagingService.ClearReminderList();
        String deepLink = "";
        try {
            // The JSON is URL-encoded so it fits after the scheme in the deep link URI.
            deepLink = "dclpointr://" + URLEncoder.encode("{\"notification\":{\"callhistory\":\"\"}}", "UTF-8");
        } catch (UnsupportedEncodingException unused) {
        }
        Intent myIntent = new Intent(context, UnityPlayerActivity.class);
        myIntent.setAction(Intent.ACTION_MAIN);
        myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        myIntent.setData(Uri.parse(deepLink));
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(myIntent);
    }
}
