package com.calbera.uvcutils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class USBCameraPermission {

    private static final String ACTION_USB_PERMISSION = "com.calbera.uvcutils.USB_PERMISSION";

    /**
     * One static receiver serves every permission request, so "this" in the lock below is always
     * this same instance.
     */
    private static final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( ACTION_USB_PERMISSION.equals( action ) ) {
                synchronized ( this ) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE );

                    // A grant without a device extra sends no message at all. A denial always
                    // sends one.
                    if ( intent.getBooleanExtra( UsbManager.EXTRA_PERMISSION_GRANTED, false ) ) {
                        if ( device != null ) {
                            UnityPlayer.UnitySendMessage( "CameraCapture", "PermissionQueryResult", "granted" );
                        }
                    } else {
                        UnityPlayer.UnitySendMessage( "CameraCapture", "PermissionQueryResult", "denied" );
                    }
                }
            }
        }
    };

    static void GetAndroidPermission(final Context ctx, final UsbDevice dev,final UsbManager man) {
        // Mutable, so that the system can add the device and the answer; its own package, as a
        // mutable PendingIntent needs an explicit Intent from Android 14.
        PendingIntent permissionIntent
                = PendingIntent.getBroadcast(ctx, 0, new Intent(ACTION_USB_PERMISSION).setPackage(ctx.getPackageName()), PendingIntent.FLAG_MUTABLE);
        IntentFilter filter = new IntentFilter( ACTION_USB_PERMISSION);
        // Registered before the request so the system's reply broadcast cannot arrive unheard.
        // The reply comes from this app's own PendingIntent, so the receiver is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(mUsbReceiver, filter);
        }
        man.requestPermission(dev, permissionIntent);
    }
}
