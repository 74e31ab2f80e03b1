/*
 * Runs once per incoming ring. It sleeps NOTIFICATION_CANCEL_TIME and then asks the service
 * whether any push arrived since (needCancel, based on the shared lastReceiveTime). If none did,
 * it removes that ring and calls Reminder on the service that started it.
 */
package com.calbera.AndroidNotificationService;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

public class DelayedCancelNotificationThread extends Thread {
    Context context;
    String name;
    DCLCustomFirebaseMessagingService service;
    String tag;
    String text;
    String title;

    DelayedCancelNotificationThread(String tag, Context context, String title, String text, String name, DCLCustomFirebaseMessagingService service) {
        this.tag = tag;
        this.context = context;
        this.name = name;
        this.title = title;
        this.text = text;
        this.service = service;
    }

    @Override
    public void run() {
        try {
            // An interrupt is swallowed, so the check happens early instead of being skipped.
            sleep(DCLCustomFirebaseMessagingService.NOTIFICATION_CANCEL_TIME);
        } catch (Exception e) {
        }
        if (DCLCustomFirebaseMessagingService.needCancel()) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.context);
            notificationManager.cancel(this.tag, 0);
            // Reminder runs here on this background thread, not on the main thread.
            this.service.Reminder(this.title, this.text, this.name);
        }
    }
}
