/*
 * Wraps the Android camera2 API so frames from one camera stream into an ImageReader that the
 * caller polls. openCamera starts a background HandlerThread, creates the reader and asks
 * CameraManager to open the device; onOpened then builds a record-template request and session,
 * and onConfigured starts the repeating request if playing is already set. Callers wait with
 * pollWait, take frames with getImage and return them with releaseImage. A one-permit semaphore
 * stops a second open until the previous one configures or closes, and failures are stored in
 * lastError instead of being thrown.
 */
package com.calbera.camera2helper;

import android.content.Context;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class Camera2Helper {
    /**
     * getImage drops frames until its counter reaches this value: after open, pause or stop the
     * first acquired frame is closed and null returned (counter 1 < 2), and the second (counter 2)
     * is the first handed out.
     */
    private static final int FLUSH_LIMIT = 2;

    private ImageReader imgReader = null;
    /**
     * Set by the reader listener when a frame arrives and cleared by getImage; pollWait does not
     * wait while it is set.
     */
    private AtomicBoolean newImageFlag = new AtomicBoolean(false);
    private CameraCaptureSession captureSession;
    private CameraDevice cameraDevice = null;

    private String lastError = "";
    /**
     * Returns the last recorded failure and clears it, so a second call returns an empty string
     * until another failure is recorded.
     */
    public String getLastError(){
        String tmp = lastError;
        lastError = "";
        return tmp;
    }

    public boolean getNewImageFlag() {
        return newImageFlag.get();
    }

    private HandlerThread backgroundThread = null;

    private Handler backgroundHandler = null;

    // Camera opening parameters
    private Semaphore cameraOpenLock = new Semaphore(1); //Camera open/close lock
    /**
     * Held for the whole teardown in closeCamera, so session, device and reader are closed as one
     * step.
     */
    private Object cameraCloseLockObject = new Object();

    // Lets pollWait block until the next image arrives
    private CyclicBarrier imagePollBarrier = new CyclicBarrier(2);


    // Main thread context
    private Context ctx = null;

    private String cameraId = "";
    private int width = 640;
    private int height = 480;
    private int fps = 15;            // target fps used to pick the autoexposure range
    /**
     * Passed as maxImages to the ImageReader, which limits how many acquired images the caller can
     * hold at once.
     */
    private int buffers = 1;
    private int format = 0;
    private boolean torchState = false;
    private volatile boolean playing = false;
    private volatile boolean paused = false;
    private volatile boolean requestingFrames = false;
    private int flushCounter = 0;
    private CaptureRequest.Builder requestBuilder;

    // Auto exposure related
    Range<Integer> aeFpsRange = null;

    /**
     * Runs on backgroundHandler. Opening stores the device and goes straight on to building the
     * session; a disconnect or error tears everything down through closeCamera.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            Camera2Helper.this.cameraDevice = cameraDevice;
            createSession();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            closeCamera();
        }

        @Override
        public void onError(CameraDevice cameraDevice, int i) {
            closeCamera();
        }

        @Override
        public void onClosed(CameraDevice camera)
        {
            // Releasing here as well lets a later openCamera go ahead when the device closes
            // before any session was configured.
            releaseOpenLock();
            cameraDevice = null;
        }
    };
    /**
     * Read from the camera characteristics in openCamera; if that read fails it keeps its previous
     * value, 0 before any successful read.
     */
    private int sensorOrientation;

    /******************************************************************************
     *
     * INIT
     *
     *****************************************************************************/
    public int openCamera(Context ctx, String cameraId, int width, int height, int frameRate, int buffers, int format, boolean torchState) {
        try {
            // tryAcquire does not block, so a second open while the permit is held returns -3
            // straight away. The permit is given back once, by the first of onConfigured,
            // closeCamera or onClosed.
            if(!cameraOpenLock.tryAcquire()){
                lastError = "Camera already opening.";
                return -3;
            }
        } catch (Exception e) {
            lastError = "Camera already opening.";
            return -3;
        }
        // Stored so play can reopen the camera with the same settings after stop.
        this.ctx=ctx;
        this.width = width;
        this.height = height;
        this.fps = frameRate;
        this.buffers = buffers;
        this.format = format;
        this.cameraId=cameraId;
        this.torchState=torchState;
        // A reopen after a disconnect quits the previous handler thread first.
        stopBackgroundThread();
        startBackgroundThread();

        // The reader's surface becomes the only output of the session built in createSession.
        imgReader = ImageReader.newInstance(width, height, format, buffers);
        ImageReader.OnImageAvailableListener imageListener =
            new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    newImageFlag.set(true);
                    try{
                        // Joins the barrier only when pollWait is already waiting, so the listener
                        // never blocks the background thread; as the second party, await trips the
                        // barrier at once and wakes pollWait. If pollWait timed out in between,
                        // the zero timeout throws and is ignored.
                        if(imagePollBarrier.getNumberWaiting() == 1){
                            imagePollBarrier.await(0, TimeUnit.MILLISECONDS);
                        }
                    }catch (Exception e){
                        //nothing, maybe we were waiting when timed out :(
                    }
                }
            };


        imgReader.setOnImageAvailableListener(imageListener, backgroundHandler);

        // Determine auto exposure fps range
        CameraManager manager = (CameraManager)ctx.getSystemService(Context.CAMERA_SERVICE);
        // Worked out before the device opens because createSession puts it into the request.
        aeFpsRange=getFpsRange(manager);

        try {
            flushCounter = 0;
            // Returns before the device is open; onOpened continues the setup on the background
            // thread, so a 0 result only means the open was requested.
            manager.openCamera(cameraId, mStateCallback, backgroundHandler);
        } catch (Exception e) {
            lastError="OpenCamera failed:" + e;
            closeCamera();
            stopBackgroundThread();
            return -2;
        }

        try{
            CameraCharacteristics characteristics
                = manager.getCameraCharacteristics(cameraId);
            // Unboxing throws if the key is missing, which lands in the catch and leaves
            // sensorOrientation unchanged.
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        }catch(Exception e) {
            lastError = "Could not read camera rotation:" + e;
        }

        playing=false;
        paused=false;
        return 0;

    }
    /**
     * Takes the first advertised range whose upper bound is above fps, else the first whose upper
     * bound equals fps, else the first range. With fps 30 and ranges [15,15], [15,30], [30,30],
     * none exceeds 30, so [15,30] is returned. Any exception yields a fixed 15 to 15 range.
     */
    Range<Integer> getFpsRange(CameraManager manager){
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

            Range<Integer>[] fpsList = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

            for(int i = 0;i < fpsList.length;i++){
                if (fpsList[i].getUpper() > fps){
                    return fpsList[i];
                }
            }

            for(int i = 0;i < fpsList.length;i++){
                if(fpsList[i].getUpper() >= fps){
                    return fpsList[i];
                }
            }

            // Reached only when every upper bound is below fps; an empty array throws here and the
            // 15 to 15 default is returned.
            return fpsList[0];

        }catch (Exception e){

            lastError = "Autoexposure fps query:" + e;
            return new Range<>(15, 15);
        }
    }
    /**
     * Closes the session, device and reader in that order, each only if set, and nulls the fields
     * so a repeat call closes nothing more. An exception skips the remaining closes and is
     * recorded, and the open permit is returned in finally either way.
     */
    public void closeCamera() {
        try {
            synchronized (cameraCloseLockObject){
                if(captureSession != null){
                    captureSession.abortCaptures();
                    captureSession.close();
                    captureSession = null;
                }
                if(cameraDevice != null){
                    cameraDevice.close();
                    cameraDevice = null;
                }
                if(imgReader != null){
                    imgReader.close();
                    imgReader = null;
                }
            }
        } catch (Exception e) {
            lastError="CloseCamera Ex: " + e;
        } finally {
            releaseOpenLock();
        }
    }

    /**
     * Gives the open permit back only while it is held, so it never grows past one however many of
     * onConfigured, closeCamera and onClosed run.
     */
    private synchronized void releaseOpenLock() {
        if (cameraOpenLock.availablePermits() == 0) {
            cameraOpenLock.release();
        }
    }

    /**
     * Waits up to timeout milliseconds for the reader listener to join the barrier unless a frame
     * is already flagged. The reset afterwards repairs a barrier broken by a timeout so the next
     * call can wait again.
     */
    public void pollWait(int timeout) {
        if(!newImageFlag.get())
        {
            try{
                imagePollBarrier.await(timeout, TimeUnit.MILLISECONDS);
            }
            catch (Exception e){
                lastError = "pollWait imagePollBarrier ex: " + e;
            }
            try{
                imagePollBarrier.reset();
            }catch (Exception e){
                lastError = "pollWait imagePollBarrier ex: " + e;
            }
        }

    }

    public Image getImage() {
        Image img = null;
        // Cleared first so the next pollWait blocks until a newer frame arrives.
        newImageFlag.set(false);
        try {
            // acquireLatestImage skips to the newest queued frame. A null result while still
            // flushing makes close throw, and null is returned through the catch.
            img = imgReader.acquireLatestImage();
            flushCounter++;
            if (flushCounter < FLUSH_LIMIT){
                img.close();
                return null;
            }
        }catch(Exception e){
            lastError = "acquireLatestImage failed, maybe Image close forget?";
            return null;
        }

        return img;
    }
    public int getSensorOrientation(){
        return sensorOrientation;
    }

    public void releaseImage(Image img) {
        if(img!=null)
            img.close();
    }

    /**
     * With no session it only reopens the camera and returns. Otherwise it starts the repeating
     * request when frames are not being requested, which after a normal pause is the case; the
     * paused branch only runs if stopRepeating did not complete.
     */
    public void play() {
        if(!playing){
            playing=true;
            paused=false;
            if(captureSession==null){
                openCamera(this.ctx,cameraId,width,height,fps,buffers,format,torchState);
                return;
            }
        }

        if (playing && !requestingFrames){
            startRequesting();
        }

        if(paused){
            paused = false;
            playing=true;
            startRequesting();
        }

    }

    public void pause(){
        // Just stop streaming, but don't release the camera
        try {
            // Resetting the counter makes getImage drop the first frame after resuming.
            flushCounter = 0;
            paused = true;
            stopRequesting();
        }catch (Exception e) {
            ;
        }
    }

    public void stop() {
        flushCounter = 0;
        playing = false;
        paused = false;
        stopRequesting();
        // The camera is closed before the background thread its callbacks post to is quit.
        closeCamera();
        stopBackgroundThread();
    }


    /**
     * Runs on the background thread from onOpened. The builder stays in a field because
     * startRequesting and the torch toggle rebuild the request from it.
     */
    private void createSession() {
        try {

            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            requestBuilder.set(CaptureRequest. CONTROL_AE_TARGET_FPS_RANGE,aeFpsRange);

            if (torchState){
                requestBuilder.set(CaptureRequest.FLASH_MODE,CaptureRequest.FLASH_MODE_TORCH);
            }else {
                requestBuilder.set(CaptureRequest.FLASH_MODE,CaptureRequest.FLASH_MODE_OFF);
            }

            List<Surface> surfaceList = new ArrayList<Surface>();

            Surface surface = imgReader.getSurface();
            surfaceList.add(surface);
            // The same surface is registered as a session output and as the request target.
            requestBuilder.addTarget(surface);

            cameraDevice.createCaptureSession(surfaceList,  new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                    // The open counts as finished once the session is configured, so another
                    // openCamera may start from this point.
                    releaseOpenLock();
                    captureSession = cameraCaptureSession;
                    if (playing){
                        startRequesting();
                    }

                }
                @Override
                public void onClosed(CameraCaptureSession session) {
                    // Clears the field only if it still holds this session, so a late close of an
                    // older session leaves a newer one in place.
                    if(captureSession==session){
                        captureSession = null;
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                    if(captureSession==cameraCaptureSession){
                        captureSession = null;
                    }
                    lastError = "onConfigureFailed";
                }

            }, backgroundHandler);
        } catch (Exception e) {
            lastError = "createSession failed, ex: " + e;
        }

    }

    /**
     * Without a device and session it marks the helper not playing and returns; on success it
     * marks frames as requested and playing. A failed setRepeatingRequest leaves the flags as they
     * were.
     */
    void startRequesting() {

        if (cameraDevice == null || captureSession == null){
            playing = false;
            requestingFrames = false;
            return;
        }

        try {
            // The request is rebuilt from the builder each time, so flash changes made since the
            // last start take effect.
            captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
            paused = false;
            requestingFrames = true;
            playing = true;

        } catch (Exception e) {
            lastError = "Start repeating request failed ex: " + e.toString();
        }

    }
    void stopRequesting(){
        try {
            // Drops any queued image before stopping. Acquiring fails while the caller holds
            // maxImages, and stopping goes on. requestingFrames is cleared only when stopRepeating
            // returns normally.
            try{
                Image pending = imgReader.acquireLatestImage();
                if (pending != null)
                    pending.close();
            }catch (Exception e){;}

            try{
                captureSession.abortCaptures();
            }catch (Exception e){;}

            captureSession.stopRepeating();
            requestingFrames=false;
        } catch (Exception e) {
            ;
        }
    }
    /*****************************************************************************
     *
     *  Background thread
     *
     ****************************************************************************/
    private void startBackgroundThread() {
        backgroundThread = new HandlerThread("DCLCamera2Background");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    /**
     * join waits for the looper to finish its queued messages after quitSafely; if interrupted,
     * the old thread and handler stay in the fields.
     */
    private void stopBackgroundThread() {
        if(backgroundThread!=null){
            backgroundThread.quitSafely();
            try {
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    /*****************************************************************************
     *
     *  Torch
     *
     ****************************************************************************/
    public boolean toggleTorchStateWithCameraEnabled(boolean newTorchState){
        try {
            torchState = newTorchState;
            if (ctx == null )
                return false;

            CameraManager manager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            // Unboxing a missing key throws and ends in the catch with false.
            boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            if (flashAvailable == false)
                return false;

            if (requestBuilder == null)
                return false;

            if (torchState) {
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            }
            else
            {
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            }

            // Restart the repeating request so the new flash mode takes effect
            if(playing && !paused && requestingFrames){
                stopRequesting();
                startRequesting();
            }
            return true;
        }catch (Exception e){
            lastError = "Torch failed with ex: " + e;
        }
        return false;
    }

}
