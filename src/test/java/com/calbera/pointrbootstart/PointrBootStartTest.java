/*
 * Checks the boot receiver and the overlay-permission helper under Robolectric. A boot broadcast
 * starts the Unity activity only when enableAutostart.txt exists in the app's external files
 * directory, and the helper opens the overlay settings screen for this package only when overlays
 * are not yet allowed.
 */
package com.calbera.pointrbootstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PointrBootStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent bootAndGetStarted() {
        // The receiver runs only once the main looper idles; getNextStartedActivity returns null
        // when nothing was started.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void bootStartsTheAppOnlyWithTheMarkerFile() throws Exception {
        assertNull(bootAndGetStarted());
        // createNewFile returns true only when the file did not exist, which proves the first boot
        // ran without the marker.
        assertTrue(new File(app.getExternalFilesDir(null), "enableAutostart.txt").createNewFile());
        assertEquals(UnityPlayerActivity.class.getName(), bootAndGetStarted().getComponent().getClassName());
    }

    @Test
    public void overlayPermissionIsAskedOnlyWhenMissing() {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        ShadowSettings.setCanDrawOverlays(true);
        PointrBootStart.AskOverlayPermissionForAutostart(activity);
        // With overlays already allowed, no activity is started for a result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        ShadowSettings.setCanDrawOverlays(false);
        PointrBootStart.AskOverlayPermissionForAutostart(activity);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        // The request targets this package's URI and carries the helper's own request code, so the
        // activity can match the result to this request.
        assertEquals("package:com.CalbeRa.Pointr", asked.intent.getDataString());
        assertEquals(PointrBootStart.ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE, asked.requestCode);
    }
}
