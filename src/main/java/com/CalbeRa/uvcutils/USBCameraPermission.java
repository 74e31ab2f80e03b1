package com.calbera.uvcutils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.unity3d.player.UnityPlayer;

public class USBCameraPermission {

    private static final String USB_PERMISSION_TAG = "com.calbera.uvcutils.USB_PERMISSION";

    /**
     * One static receiver serves every permission request, so "this" in the lock below is always
     * this same instance.
     */
    private static final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( USB_PERMISSION_TAG.equals( action ) ) {
                synchronized ( this ) {
                    UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE );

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
        PendingIntent permissionIntent
                = PendingIntent.getBroadcast(ctx, 0, new Intent(USB_PERMISSION_TAG), 0);
        IntentFilter filter = new IntentFilter( USB_PERMISSION_TAG);
        // Registered before the request so the system's reply broadcast cannot arrive unheard.
        ctx.registerReceiver(mUsbReceiver, filter);
        man.requestPermission(dev, permissionIntent);
    }
}
