/*
 * Sends USB broadcasts to the app's receivers and checks the messages they pass to Unity through
 * the "Unity" log tag. Attach and detach each send one message with an empty payload. A permission
 * answer is reported as granted or denied only when it carries the device.
 */
package com.calbera.uvcutils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class UsbCameraTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void broadcast(Intent intent) {
        // Idling the main looper delivers the broadcast before the log is read.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> unityMessages() {
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void attachAndDetachReachUnity() {
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        assertEquals(List.of("CameraCapture.USBAttached: ", "CameraCapture.USBDetached: "), unityMessages());
    }

    @Test
    public void permissionAnswerReachesUnity() {
        // Builds a device with no configurations; its serial reader returns the same serial to any
        // package.
        UsbDevice camera = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x046d, 0x0825, 239, 2, 1,
                "Maker", "Webcam", "1.0", new UsbConfiguration[0], "serial", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "serial";
                    }
                });
        USBCameraPermission.GetAndroidPermission(app, camera, app.getSystemService(UsbManager.class));
        // Android answers the request with the request's own broadcast; the test sends it in its place.
        Intent answer = new Intent("com.calbera.uvcutils.USB_PERMISSION");
        broadcast(new Intent(answer).putExtra(UsbManager.EXTRA_DEVICE, camera).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        broadcast(new Intent(answer).putExtra(UsbManager.EXTRA_DEVICE, camera).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        // A grant without a device is not reported.
        broadcast(new Intent(answer).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // The messages arrive in send order, one for each answer that carries a device.
        assertEquals(List.of("CameraCapture.PermissionQueryResult: granted", "CameraCapture.PermissionQueryResult: denied"),
                unityMessages());
    }
}
