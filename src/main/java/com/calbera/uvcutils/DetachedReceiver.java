/*
 * Relays every broadcast it receives to Unity, calling USBDetached on the CameraCapture object
 * with an empty argument, whatever the intent holds.
 */
package com.calbera.uvcutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class DetachedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        UnityPlayer.UnitySendMessage( "CameraCapture", "USBDetached", "" );
    }
}
