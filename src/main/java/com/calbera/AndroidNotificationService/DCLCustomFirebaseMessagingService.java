/*
 * Receives Firebase data pushes and turns them into call notifications. An "incoming" push that
 * has all required fields shows a high-priority ring with Answer and Dismiss actions, and starts a
 * DelayedCancelNotificationThread. After 15 s, that thread swaps the ring for a reminder unless
 * another push has arrived meanwhile. Any other action cancels the ring and adds the caller's name
 * to a single inbox-style reminder. The static fields hold state shared by the service, the
 * receivers and the delay thread: the muted tag, the token being answered, the active-call token,
 * the reminder names and the timestamps that gate ringing and cancelling.
 */
package com.calbera.AndroidNotificationService;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class DCLCustomFirebaseMessagingService extends FirebaseMessagingService {
    static final String CHANNEL_DESCRIPTION = "Pointr call notification";
    static final String CHANNEL_ID = "RING";
    static final String CHANNEL_NAME = "Pointr call";
    /**
     * This is the most names the reminder keeps.
     */
    public static final int MAX_CALL_REMINDERS = 6;
    /**
     * A ring turns into a reminder when no push came for this many ms.
     */
    public static final int NOTIFICATION_CANCEL_TIME = 15000;
    static final String REMINDER_CHANNEL_DESCRIPTION = "Pointr call reminder";
    static final String REMINDER_CHANNEL_ID = "REMINDER";
    static final String REMINDER_CHANNEL_NAME = "Pointr call reminder";
    /**
     * Caller names, oldest first. Reminder caps the list at MAX_CALL_REMINDERS, and
     * ReminderReceiver and ReminderDismissedReceiver empty it.
     */
    static List<String> reminders = new ArrayList<>();
    /**
     * Tag of the ring that plays no sound. MuteReceiver sets it, and clearMute and Reminder reset
     * it.
     */
    static String mutedTag = "";
    /**
     * Messaging token, filled by onNewToken or by the success callback of queryCloudId.
     */
    static String cloudId = "";
    /**
     * Answer token of the call being answered, set by AnswerReceiver. onMessageReceived ignores
     * pushes that carry it.
     */
    static String answeringToToken = "";
    /**
     * Token passed to pointrIsActive. Pushes with this answer token are ignored as well.
     */
    static String onCallWith = "";
    /**
     * Time of the latest push of any kind, which needCancel compares against.
     */
    static long lastReceiveTime = 0;
    /**
     * Time of the last pointrIsActive call. Ring shows nothing for 2000 ms after it.
     */
    static long pointrIsActiveTime = 0;

    @Override
    public void onCreate() {
        // Channels must exist before notify posts to them on API 26 and later, so both are created
        // whenever the service is created.
        createNotificationChannel();
        createNotificationChannelLowPriority();
    }

    /**
     * A null tag or a non-matching tag leaves the mute as it is.
     */
    public static void clearMute(String tag) {
        if (mutedTag.equals(tag)) {
            mutedTag = "";
        }
    }

    /**
     * The lookup is asynchronous and only a success listener is attached. The token reaches
     * cloudId and Unity inside the callback, not when this method returns.
     */
    public static void queryCloudId() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                DCLCustomFirebaseMessagingService.cloudId = instanceIdResult.getToken();
                UnityPlayer.UnitySendMessage("Utilities", "GotCloudId", DCLCustomFirebaseMessagingService.cloudId);
            }
        });
    }

    /**
     * Returns the last stored token, which may still be the initial value before any token has
     * arrived.
     */
    public static String getCloudId() {
        return cloudId;
    }

    /**
     * Example: with the last push at t=0, a check at t=15000 gives false because the test is
     * strictly greater, and a check at t=15001 gives true.
     */
    public static boolean needCancel() {
        return System.currentTimeMillis() - lastReceiveTime > NOTIFICATION_CANCEL_TIME;
    }

    /**
     * A null token updates only the timestamp and keeps the previous onCallWith.
     */
    public static void pointrIsActive(String token) {
        pointrIsActiveTime = System.currentTimeMillis();
        if (token != null) {
            onCallWith = token;
        }
    }

    /**
     * Only one tag can be muted at a time; each call replaces the previous tag.
     */
    public static void SetMute(String value) {
        mutedTag = value;
    }

    public static void ClearReminderList() {
        reminders.clear();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        cloudId = token;
        UnityPlayer.UnitySendMessage("Utilities", "GotCloudId", token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        String title = remoteMessage.getData().get("title");
        String text = remoteMessage.getData().get("text");
        String name = remoteMessage.getData().get("name");
        String sound = remoteMessage.getData().get("sound");
        String action = remoteMessage.getData().get("action");
        String tag = remoteMessage.getData().get("tag");
        String hangupToken = remoteMessage.getData().get("hanguptoken");
        String answerToken = remoteMessage.getData().get("answertoken");
        String dismiss = remoteMessage.getData().get("dismisstranslate");
        String mute = remoteMessage.getData().get("muteTranslate");
        String answer = remoteMessage.getData().get("answerTranslate");
        // The timestamp is set before any filtering, so even ignored or incomplete pushes postpone
        // the delayed cancel of an earlier ring.
        lastReceiveTime = System.currentTimeMillis();
        // Missing translations fall back to English button labels.
        if (dismiss == null) {
            dismiss = "Dismiss";
        }
        if (mute == null) {
            mute = "Mute";
        }
        if (answer == null) {
            answer = "Answer";
        }
        // A null answer token passes this test, because equals(null) is false for both stored
        // strings.
        if (!answeringToToken.equals(answerToken) && !onCallWith.equals(answerToken)) {
            // The hangup and answer tokens are not required here. Ring checks the hangup token
            // itself.
            if (name != null && sound != null && action != null && tag != null && text != null && title != null) {
                // Any action other than "incoming", including "hangup", ends the ring and adds a
                // reminder line.
                if (action.equals(CallAction.INCOMING)) {
                    Ring(title, text, name, tag, sound, hangupToken, answerToken, answer, mute, dismiss);
                    // The thread starts even when Ring posted nothing, for example because there
                    // was no hangup token, so a reminder can still follow 15 s later.
                    new DelayedCancelNotificationThread(tag, getApplicationContext(), title, text, name, this).start();
                    return;
                }
                // Tag plus id 0 is the same key Ring used in notify, so this removes that ring.
                NotificationManagerCompat.from(getApplicationContext()).cancel(tag, 0);
                Reminder(title, text, name);
                return;
            }
            Log.d("Pointr_notif_service", "Notification message body, action, tag, sound, text, title is null. Notification is not shown! Data: " + remoteMessage.toString());
        }
    }

    /**
     * Shows nothing, and resets answeringToToken, when the token is being answered or when
     * pointrIsActive ran less than 2000 ms ago. Example: pointrIsActive at t=1000 and a push at
     * t=2500 give 1500 ms, so there is no ring.
     */
    void Ring(String title, String text, String name, String tag, String sound, String hangupToken, String answerToken, String answer, String mute, String dismiss) {
        if (!answeringToToken.equals(answerToken) && System.currentTimeMillis() - pointrIsActiveTime >= 2000) {
            if (hangupToken == null) {
                return;
            }
            // Builds the raw resource URI from the sound name sent in the push.
            Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/raw/" + sound);
            // A muted tag gets a null sound on the builder.
            if (mutedTag.equals(tag)) {
                soundUri = null;
            }
            Intent answerIntent = new Intent("com.calbera.AndroidNotificationService.NotificationAnswer");
            answerIntent.setClass(this, AnswerReceiver.class);
            Bundle answerBr = new Bundle();
            answerBr.putString("notificationTag", tag);
            answerBr.putString("answerToken", answerToken);
            answerIntent.putExtras(answerBr);
            // Answer and Dismiss use the tag's hash as request code with FLAG_UPDATE_CURRENT, so
            // each ring keeps its own extras and only a newer ring with the same tag replaces them.
            PendingIntent pendingIntentYes = PendingIntent.getBroadcast(getBaseContext(), tag.hashCode(), answerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Intent cancelIntent = new Intent("com.calbera.AndroidNotificationService.NotificationDismiss");
            cancelIntent.setClass(this, DismissReceiver.class);
            Bundle cancelBr = new Bundle();
            cancelBr.putString("notificationTag", tag);
            cancelBr.putString("hangupToken", hangupToken);
            cancelBr.putString("answerToken", answerToken);
            cancelIntent.putExtras(cancelBr);
            // Answer and Dismiss share the request code, but their different actions and receiver
            // classes keep them as separate pending intents.
            PendingIntent pendingIntentNo = PendingIntent.getBroadcast(getBaseContext(), tag.hashCode(), cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Intent notificationIntent = new Intent("com.calbera.AndroidNotificationService.NotificationReminder");
            notificationIntent.setClass(this, ReminderReceiver.class);
            // Tapping the ring body goes to ReminderReceiver with request code 0, which is the
            // same pending intent Reminder uses.
            PendingIntent contentIntent = PendingIntent.getBroadcast(getBaseContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID).setContentTitle(title).setContentText(text).setSound(soundUri).setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true).setLights(Color.WHITE, 250, 2500).setContentIntent(contentIntent).addAction(R.drawable.ic_decline, dismiss, pendingIntentNo).addAction(R.drawable.ic_answer, answer, pendingIntentYes).setSmallIcon(R.drawable.ic_stat_pointr_default).setColor(Color.BLACK).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_notification_large_foreground)).build();
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
            // A later ring with the same tag replaces this notification instead of adding another
            // one.
            notificationManager.notify(tag, 0, notification);
            return;
        }
        answeringToToken = "";
    }

    /**
     * Clears the answering token and the mute, then adds the name to the single reminder
     * notification.
     */
    public void Reminder(String title, String text, String name) {
        answeringToToken = "";
        mutedTag = "";
        Intent notificationIntent = new Intent("com.calbera.AndroidNotificationService.NotificationReminder");
        notificationIntent.setClass(this, ReminderReceiver.class);
        PendingIntent contentIntent = PendingIntent.getBroadcast(getBaseContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Example: with 6 names and a new name X, the oldest is removed and X is appended, so 6
        // remain. A name already in the list causes no change and keeps its position.
        if (reminders.size() >= MAX_CALL_REMINDERS && !reminders.contains(name)) {
            reminders.remove(0);
        }
        if (!reminders.contains(name)) {
            reminders.add(name);
        }
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        for (String reminder : reminders) {
            inboxStyle.addLine(reminder);
        }
        // Low priority and only-alert-once keep repeated updates quiet. The defaults are lights
        // only.
        Notification notification = new NotificationCompat.Builder(this, REMINDER_CHANNEL_ID).setContentTitle(title).setContentText(text).setPriority(NotificationCompat.PRIORITY_LOW).setOnlyAlertOnce(true).setAutoCancel(true).setContentIntent(contentIntent).setDefaults(Notification.DEFAULT_LIGHTS).setStyle(inboxStyle).setDeleteIntent(createOnDismissedIntentForReminder()).setSmallIcon(R.drawable.ic_stat_pointr_default).setColor(Color.BLACK).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_notification_large_foreground)).build();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        // The fixed "reminder" tag with id 0 makes every call update the same notification.
        notificationManager.notify("reminder", 0, notification);
    }

    /**
     * The reminder channel uses default importance, below the ring channel's high importance.
     * Channels exist only from API 26 on, hence the version check.
     */
    private void createNotificationChannelLowPriority() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(REMINDER_CHANNEL_ID, REMINDER_CHANNEL_NAME, importance);
            channel.setDescription(REMINDER_CHANNEL_DESCRIPTION);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            channel.setDescription(CHANNEL_DESCRIPTION);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Attached as the delete intent, so swiping the reminder away empties the name list through
     * ReminderDismissedReceiver.
     */
    private PendingIntent createOnDismissedIntentForReminder() {
        Intent intent = new Intent(getBaseContext(), ReminderDismissedReceiver.class);
        return PendingIntent.getBroadcast(getBaseContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
