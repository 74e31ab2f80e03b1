/*
 * Runs the Camera2 helper against Robolectric's shadow camera service. addCamera registers a
 * camera with sensor orientation 90, a flash and optional autoexposure fps ranges, open asks for
 * 64x48 YUV frames, and frames are produced by drawing on the helper's ImageReader surface.
 * Private fields such as requestingFrames, imgReader and cameraOpenLock are read by reflection, so
 * renaming them breaks these tests. stop runs after every test, so each test starts with the
 * camera closed.
 */
package com.calbera.camera2helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.util.Range;
import android.view.Surface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
public class Camera2HelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Camera2Helper camera = new Camera2Helper();

    @After
    public void stopCamera() {
        camera.stop();
    }

    @SafeVarargs
    private final void addCamera(String id, Range<Integer>... fpsRanges) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // When no ranges are given the key stays unset, and the fps test shows that such a camera
        // falls back to a 15-15 range.
        if (fpsRanges.length > 0) {
            shadowOf(characteristics).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fpsRanges);
        }
        shadowOf(app.getSystemService(CameraManager.class)).addCamera(id, characteristics);
    }

    private int open(String id, int fps) {
        // Asks for 64x48 frames at the given fps with 2 buffers in YUV_420_888 and returns the
        // helper's status code, which is 0 on success.
        return camera.openCamera(app, id, 64, 48, fps, 2, ImageFormat.YUV_420_888, false);
    }

    /**
     * Reads a private field by name through reflection; a wrong or renamed name throws
     * NoSuchFieldException.
     */
    private Object field(String name) throws Exception {
        java.lang.reflect.Field field = Camera2Helper.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(camera);
    }

    /** Starts streaming and waits until the camera takes frames. */
    private void play() throws Exception {
        camera.play();
        // Polls every 10 ms up to 500 times, about 5 s, because the capture session is configured
        // off the test thread.
        for (int i = 0; i < 500 && !(Boolean) field("requestingFrames"); i++) {
            Thread.sleep(10);
        }
        assertTrue((Boolean) field("requestingFrames"));
    }

    /** Draws a frame on the reader's surface, standing for one from the camera, and waits for it. */
    private void frame() throws Exception {
        Surface surface = ((ImageReader) field("imgReader")).getSurface();
        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
        // pollWait waits up to 5000 ms for the helper to mark a new image.
        camera.pollWait(5000);
        assertTrue(camera.getNewImageFlag());
    }

    /**
     * The first frame after play yields no image and the second one does; getImage then clears the
     * new-image flag.
     */
    private Image nextImage() throws Exception {
        frame();
        assertNull(camera.getImage());
        frame();
        Image image = camera.getImage();
        assertNotNull(image);
        assertFalse(camera.getNewImageFlag());
        return image;
    }

    @Test
    public void streamsFramesAfterDiscardingTheFirst() throws Exception {
        addCamera("0");
        assertEquals(0, open("0", 15));
        play();
        Image image = nextImage();
        assertEquals(64, image.getWidth());
        camera.releaseImage(image);
        assertEquals(90, camera.getSensorOrientation());
    }

    @Test
    public void pausesResumesAndStopClosesTheCamera() throws Exception {
        addCamera("0");
        // One buffer, and the caller still holds its image when it pauses.
        camera.openCamera(app, "0", 64, 48, 15, 1, ImageFormat.YUV_420_888, false);
        play();
        Image held = nextImage();
        // Pausing stops frame requests even while the single buffer is still held, and releasing
        // the buffer afterwards lets play resume streaming.
        camera.pause();
        assertFalse((Boolean) field("requestingFrames"));
        camera.releaseImage(held);
        play();
        camera.releaseImage(nextImage());
        CameraDevice device = (CameraDevice) field("cameraDevice");
        // After stop the device is closed, so creating a request throws IllegalStateException; no
        // image is left, and the open lock's single permit is free again.
        camera.stop();
        assertThrows(IllegalStateException.class, () -> device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD));
        assertNull(camera.getImage());
        assertEquals(1, ((Semaphore) field("cameraOpenLock")).availablePermits());
    }

    @Test
    public void torchTogglesWhileStreaming() throws Exception {
        addCamera("0");
        open("0", 15);
        play();
        CaptureRequest.Builder request = (CaptureRequest.Builder) field("requestBuilder");
        // Each toggle returns true and rewrites FLASH_MODE on the same request builder without
        // stopping the stream.
        assertTrue(camera.toggleTorchStateWithCameraEnabled(true));
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) request.get(CaptureRequest.FLASH_MODE));
        assertTrue((Boolean) field("requestingFrames"));
        assertTrue(camera.toggleTorchStateWithCameraEnabled(false));
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) request.get(CaptureRequest.FLASH_MODE));
    }

    @Test
    public void fpsRangeIsFirstAboveThenFirstEqualThenFirstListedElse15() {
        // Traced through: at 15 fps, (7,30) is the first range whose upper bound is above 15; at
        // 30, none is above and (7,30) is the first equal; at 60, neither exists, so the first
        // listed (5,10) wins. Camera 1 lists no ranges, gets 15-15, and reports an error.
        addCamera("0", new Range<>(5, 10), new Range<>(15, 15), new Range<>(7, 30));
        addCamera("1");
        int[] fps = {15, 30, 60};
        Range<?>[] chosen = {new Range<>(7, 30), new Range<>(7, 30), new Range<>(5, 10)};
        for (int i = 0; i < fps.length; i++) {
            assertEquals(0, open("0", fps[i]));
            assertEquals(chosen[i], camera.aeFpsRange);
            // Stopping between opens frees the lock so the same id can be opened again.
            camera.stop();
        }
        open("1", 30);
        assertEquals(new Range<>(15, 15), camera.aeFpsRange);
        assertTrue(camera.getLastError().startsWith("Autoexposure fps query:"));
    }

    @Test
    public void unknownCameraFailsAndFreesAllWhileAnOpeningCameraHoldsTheLock() throws Exception {
        addCamera("0");
        // An unknown id returns -2. Reading getLastError returns the message once and an empty
        // string afterwards, and the failed open leaves no background thread or image reader
        // behind.
        assertEquals(-2, open("9", 15));
        assertTrue(camera.getLastError().startsWith("OpenCamera failed:"));
        assertEquals("", camera.getLastError());
        assertNull(field("backgroundThread"));
        assertNull(field("imgReader"));
        // onConfigured gives the permit back under the helper's lock, so holding it keeps the open going.
        synchronized (camera) {
            assertEquals(0, open("0", 15));
            // A second open while the first still holds the permit returns -3 immediately.
            assertEquals(-3, open("0", 15));
        }
        assertEquals("Camera already opening.", camera.getLastError());
    }
}
