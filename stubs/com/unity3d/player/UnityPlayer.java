// Stand-in for Unity's UnityPlayer class: Unity is an engine and is not rebuilt here. It only logs
// each message, so that a run can read what Unity was told.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
