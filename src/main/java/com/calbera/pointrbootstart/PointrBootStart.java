/*
 * Launches the Unity player activity when a broadcast arrives, but only if a marker file exists in
 * the app's external files directory, and offers a helper that sends the user to the overlay
 * permission settings screen when that permission is missing.
 */
package com.calbera.pointrbootstart;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

public class PointrBootStart extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {

// Check for marker file, and start PointrXR if the autostart option were enabled
            String enableAutostartFilePath =  "/enableAutostart.txt";

            // The marker file is the switch: without it the receiver returns and starts nothing.
            File enabledFile = new File(context.getExternalFilesDir(null), enableAutostartFilePath);
            if(!enabledFile.isFile())
                return;
            
            Intent i = new Intent(context, UnityPlayerActivity.class);
           // NEW_TASK is required because the activity is started from a receiver context rather
           // than an activity.
           i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
           context.startActivity(i);
        } catch (Exception e) {
            Log.e("PointrBootStart", e.getMessage());
        }
        
    }
    static public int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469;
    public static void AskOverlayPermissionForAutostart(Context context)
    {
        // Only runs on API 28 and later; the context must be an Activity, otherwise the cast
        // throws and the exception is logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            try {
                Boolean canDrawOverlays = Settings.canDrawOverlays(context);

                if (canDrawOverlays == false)
                {
                    Intent intent = new Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.getPackageName()));
                    
                    ((Activity)context).startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
                }
            } catch (Exception e) {
                Log.e("PointrBootStart", e.getMessage());
            }
        }   
    }
}
