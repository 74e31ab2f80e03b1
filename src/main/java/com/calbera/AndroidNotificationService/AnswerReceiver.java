/*
 * Handles a tap on the Answer action of a ring notification. It clears that ring's mute and stores
 * the answer token as answeringToToken, so later pushes carrying that token are dropped by the
 * messaging service. It then removes the ring, opens the Unity activity with a deep link that
 * carries the token, and tells Unity's "Utilities" object through GotCallAnswer.
 */
package com.calbera.AndroidNotificationService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AnswerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        String notificationTag = extras.getString("notificationTag");
        String answerToken = extras.getString("answerToken");
        // clearMute only empties the muted tag when it equals this ring's tag, so a mute on
        // another call is kept.
        DCLCustomFirebaseMessagingService.clearMute(notificationTag);
        DCLCustomFirebaseMessagingService.answeringToToken = answerToken;
        NotificationManagerCompat.from(context).cancel(notificationTag, 0);
        String deepLink = "";
        try {
            // The JSON is URL-encoded so it can sit in the deep link after the scheme.
            deepLink = "dclpointr://" + URLEncoder.encode("{\"notification\":{\"answertoken\":\"" + answerToken + "\"}}", "UTF-8");
        } catch (UnsupportedEncodingException unused) {
        }
        Intent myIntent = new Intent(context, UnityPlayerActivity.class);
        myIntent.setAction(Intent.ACTION_MAIN);
        myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        myIntent.setData(Uri.parse(deepLink));
        // The receiver context has no activity task, so the activity is started in a new task.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(myIntent);
        UnityPlayer.UnitySendMessage("Utilities", "GotCallAnswer", answerToken);
    }
}
