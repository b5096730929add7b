/*
 * Takes one still JPEG photo with the Camera2 API, writes it to a given file, and reports either
 * the file path or an error message through a callback on the main thread. capture() starts a
 * background handler thread and an 8-second timeout, then calls openCamera. openCamera picks a
 * camera and a capture size and opens the device; onOpened creates a session, and onConfigured
 * issues a single still capture. The JPEG lands in an ImageReader whose listener saves the bytes,
 * reports the result and tears everything down. Success and failure paths end in notifySuccess or
 * notifyError, which cancel the timeout, clear captureInProgress and deliver the callback at most
 * once, while release() or the timeout can cut the chain short at any step.
 */
package com.jalbebex.plugins.qrcodescan;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * PanelPhotoCapture: 拍照引擎（独立于条码扫描）。
 *
 * 支持：
 * - 通过回调返回结果（onSuccess / onError）
 * - 释放能力（release()）
 * - 8s 超时自保护
 */
public class PanelPhotoCapture {

    private static final String TAG = "PanelPhotoCapture";

    /** 单次拍照兜底超时时间（毫秒）。 */
    private static final long CAPTURE_TIMEOUT_MS = 8000L;

    /** ImageReader 采集尺寸上限 */
    private static final int MAX_CAPTURE_WIDTH = 1920;
    /**
     * Together with the width cap, these bound the chosen JPEG size; they are also the size used
     * when the camera reports no JPEG sizes at all.
     */
    private static final int MAX_CAPTURE_HEIGHT = 1080;

    /**
     * Gets at most one result per capture, always on the main thread through mainHandler, and
     * nothing after release().
     */
    public interface Callback {
        void onError(String message);

        void onSuccess(String filePath);
    }

    /**
     * These are filled in as the open chain proceeds and set back to null by forceClose; later
     * steps check them for null to notice teardown.
     */
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private ImageReader imageReader;

    /**
     * Runs every camera and ImageReader callback; it is null between captures because
     * stopBackgroundThread clears it.
     */
    private Handler backgroundHandler;
    private HandlerThread backgroundThread;
   /**
    * Used for the timeout and for callback delivery, so both run on the main thread.
    */
   private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private File outputFile;
    private Callback callback;
    /**
     * Clamped to 1..100 in capture() and sent as JPEG_QUALITY; 90 holds only before any capture.
     */
    private int jpegQuality = 90;

    /**
     * Has one permit: openCamera takes it before manager.openCamera, each device state callback
     * gives it back, and forceClose takes it to wait out a pending open.
     */
    private final Semaphore cameraOpenCloseLock = new Semaphore(1);
    /**
     * True from capture() until a notify, the timeout or release(); a new capture() while it is
     * true releases the earlier one first.
     */
    private volatile boolean captureInProgress;

    private Runnable captureTimeoutRunnable;

    // released 用于阻止超时/回调异步竞态造成的重复 callback。
    private volatile boolean released;

    /**
     * Starts the asynchronous chain and returns at once, so the outcome arrives only through
     * callback; for example, a quality of 0 becomes 1 and 150 becomes 100.
     */
    public void capture(Context context, File outputFile, int jpegQuality, Callback callback) {
        if (captureInProgress) {
             Log.w(TAG, "capture: previous session in progress, releasing first");
            // This nulls the earlier callback, so the earlier caller never hears a result.
            release();
        }

        this.outputFile = outputFile;
        this.callback = callback;
        this.jpegQuality = Math.max(1, Math.min(100, jpegQuality));
        // Reset so that an earlier release() does not make this capture's callbacks return early.
        this.released = false;
        this.captureInProgress = true;

        startBackgroundThread();
        // Scheduled before the open so that a camera which never answers still ends in an error.
        scheduleCaptureTimeout();
        Log.i(TAG, "capture start path=" + outputFile.getAbsolutePath());
        openCamera(context);
    }

    /** 主动取消拍照并释放资源（之后不再回调 callback）。 */
    public void release() {
        // Set first so any callback racing with the teardown sees it and returns.
        released = true;
        captureInProgress = false;
        cancelCaptureTimeout();
        closeCamera();
        stopBackgroundThread();
        // With callback null, the runnables already posted by notifySuccess or notifyError fail
        // their check and deliver nothing.
        callback = null;
        Log.i(TAG, "release");
    }

    /**
     * Cancels any earlier runnable first, so at most one timeout is pending.
     */
    private void scheduleCaptureTimeout() {
        cancelCaptureTimeout();
        captureTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Guards against a run that was already dequeued when the timeout was cancelled.
                if (!captureInProgress || released) return;
                Log.e(TAG, "capture timeout after " + CAPTURE_TIMEOUT_MS + "ms");
                captureInProgress = false;
                forceClose();
                // notifyError calls closeCamera again, which finds the fields already null.
                notifyError("Capture timeout");
            }
        };
        // 统一超时时间，覆盖打开相机、会话建立和图像写入全过程。
        mainHandler.postDelayed(captureTimeoutRunnable, CAPTURE_TIMEOUT_MS);
    }

    private void cancelCaptureTimeout() {
        if (captureTimeoutRunnable != null) {
            mainHandler.removeCallbacks(captureTimeoutRunnable);
            captureTimeoutRunnable = null;
        }
    }

    /**
     * An already running thread is reused; otherwise a new one is started and its looper backs
     * backgroundHandler.
     */
    private void startBackgroundThread() {
        if (backgroundThread == null) {
            backgroundThread = new HandlerThread("PanelPhotoCapture");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
    }

    private void stopBackgroundThread() {
        if (backgroundThread != null) {
            // quitSafely lets messages already due run before the looper exits; the join waits at
            // most 500 ms.
            backgroundThread.quitSafely();
            try {
                backgroundThread.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Cleared even if the join timed out, so the next capture starts a fresh thread.
            backgroundThread = null;
            backgroundHandler = null;
        }
    }

    private void openCamera(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            notifyError("CameraManager unavailable");
            return;
        }

        try {
            String cameraId = chooseBackCameraId(manager);
            if (cameraId == null) {
                notifyError("No camera found");
                return;
            }

            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            Size captureSize = chooseCaptureSize(characteristics);
            Log.i(TAG, "openCamera size=" + captureSize.getWidth() + "x" + captureSize.getHeight());

            // maxImages is 1 because only one still is requested, and saveImage takes it with
            // acquireLatestImage.
            imageReader = ImageReader.newInstance(captureSize.getWidth(), captureSize.getHeight(), ImageFormat.JPEG, 1);
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    saveImage(reader);
                }
            }, backgroundHandler);

            // Waits up to 2.5 s for an earlier open to settle; on timeout, notifyError's
            // closeCamera also closes the reader created above.
            if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                notifyError("Camera open timeout");
                return;
            }

            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    // Each of the three device callbacks returns the permit, so forceClose and
                    // later opens do not wait the full 2.5 s.
                    cameraOpenCloseLock.release();
                    cameraDevice = camera;
                    Log.i(TAG, "openCamera onOpened");
                    createCaptureSession();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    cameraOpenCloseLock.release();
                    camera.close();
                    cameraDevice = null;
                    notifyError("Camera disconnected");
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    cameraOpenCloseLock.release();
                    camera.close();
                    cameraDevice = null;
                    notifyError("Camera open error: " + error);
                }
            }, backgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "openCamera access error", e);
            notifyError("Camera access denied");
        } catch (SecurityException se) {
            // Camera2 throws this when the CAMERA permission is not granted.
            Log.e(TAG, "openCamera permission error", se);
            notifyError("Camera permission denied");
        } catch (InterruptedException e) {
            // Restores the interrupt flag that tryAcquire cleared.
            Thread.currentThread().interrupt();
            notifyError("Camera open interrupted");
        } catch (Exception e) {
            Log.e(TAG, "openCamera error", e);
            notifyError("Camera open failed: " + e.getMessage());
        }
    }

   /**
    * Returns the first id whose LENS_FACING is back, otherwise the first listed id, or null when
    * the device lists no cameras.
    */
   private String chooseBackCameraId(CameraManager manager) throws CameraAccessException {
       for (String cameraId : manager.getCameraIdList()) {
           CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                return cameraId;
            }
        }
        String[] ids = manager.getCameraIdList();
        return ids.length > 0 ? ids[0] : null;
    }

    /**
     * Example: for 4032x3024, 1920x1080 and 1280x720, the first exceeds the cap and 1920x1080 wins
     * by area; for only 4032x3024 and 3264x2448, none fit and 3264x2448 is returned.
     */
    private Size chooseCaptureSize(CameraCharacteristics characteristics) {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // Without a map, the capped size is used even though the camera has not listed it.
        if (map == null) return new Size(MAX_CAPTURE_WIDTH, MAX_CAPTURE_HEIGHT);

        Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);
        if (sizes == null || sizes.length == 0) {
            return new Size(MAX_CAPTURE_WIDTH, MAX_CAPTURE_HEIGHT);
        }

        // 在不超过上限的尺寸中选面积最大的
        Size best = null;
        for (Size size : sizes) {
            if (size.getWidth() <= MAX_CAPTURE_WIDTH && size.getHeight() <= MAX_CAPTURE_HEIGHT
                    && (best == null || compareSizesByArea(size, best) > 0)) {
                best = size;
            }
        }
        if (best != null) {
            return best;
        }
        // 无尺寸满足约束时回退到设备支持的最小尺寸
        Size smallest = Collections.min(Arrays.asList(sizes), new CompareSizesByArea());
        Log.w(TAG, "chooseCaptureSize fallback to smallest " + smallest.getWidth() + "x" + smallest.getHeight());
        return smallest;
    }

    /**
     * Areas are multiplied as long so large sizes cannot overflow int, and signum reduces the
     * difference to -1, 0 or 1; 1920x1080 (2,073,600) against 1280x720 (921,600) gives 1.
     */
    private static int compareSizesByArea(Size a, Size b) {
        return Long.signum((long) a.getWidth() * a.getHeight() - (long) b.getWidth() * b.getHeight());
    }

    /**
     * Runs on the background thread from onOpened, with the reader's surface as the only output.
     */
    private void createCaptureSession() {
        // The released check stops the chain after release() or the timeout.
        if (cameraDevice == null || imageReader == null || released) {
            notifyError("Camera not ready");
            return;
        }

        try {
            Surface surface = imageReader.getSurface();
            cameraDevice.createCaptureSession(
                    Collections.singletonList(surface),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // Returns silently on teardown, because release() or the timeout has
                            // already settled the outcome.
                            if (cameraDevice == null || released) return;
                            captureSession = session;
                            Log.i(TAG, "capture session configured");
                            captureStillPicture();
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            notifyError("Capture session configure failed");
                        }
                    },
                    backgroundHandler
            );
        } catch (CameraAccessException e) {
            Log.e(TAG, "createCaptureSession error", e);
            notifyError("Capture session failed");
        }
    }

    private void captureStillPicture() {
        if (cameraDevice == null || captureSession == null || imageReader == null || released) {
            notifyError("Capture not ready");
            return;
        }

        try {
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            // No autofocus trigger or precapture sequence is run; the still request is sent at
            // once.
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // The byte cast is exact because the quality is already within 1..100.
            builder.set(CaptureRequest.JPEG_QUALITY, (byte) jpegQuality);

            CaptureRequest request = builder.build();
            // This callback only logs; the image arrives through the reader listener, where
            // success is reported.
            captureSession.capture(request, new CameraCaptureSession.CaptureCallback() {
               @Override
               public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                   Log.i(TAG, "capture completed");
               }
           }, backgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "captureStillPicture error", e);
            notifyError("Capture failed");
        }
    }

    /**
     * Runs on the background thread and copies the single plane's bytes into outputFile,
     * truncating any existing file; the image, stream and camera are closed in finally whatever
     * happens.
     */
    private void saveImage(ImageReader reader) {
        Image image = null;
        FileOutputStream fos = null;
        try {
            // Returns null when no image is queued, which is reported as an error.
            image = reader.acquireLatestImage();
            if (image == null) {
                notifyError("Empty image");
                return;
            }

            Image.Plane[] planes = image.getPlanes();
            // A JPEG Image carries its compressed bytes in one plane.
            ByteBuffer buffer = planes[0].getBuffer();
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);

            fos = new FileOutputStream(outputFile);
            fos.write(data);
            fos.flush();

            Log.i(TAG, "saveImage ok path=" + outputFile.getAbsolutePath());
            // The callback is only posted, so it runs on the main thread after or during the
            // cleanup in finally.
            notifySuccess(outputFile.getAbsolutePath());
        } catch (Exception e) {
            Log.e(TAG, "saveImage error", e);
            notifyError("Save image failed: " + e.getMessage());
        } finally {
            if (image != null) {
                image.close();
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
            // Closes the camera whether saving succeeded or failed; after notifyError this repeats
            // on already-null fields.
            closeCamera();
        }
    }

    /**
     * Closes the session, device and reader in that order, each in its own try so one failure does
     * not skip the rest, then stops the background thread.
     */
    private void forceClose() {
        // A pending open settles first, on the still running background thread, so the device it
        // opens is closed below instead of being left held.
        try {
            // The result is ignored: after 2.5 s, teardown goes on without the permit.
            cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
        } catch (Exception e) {
             Log.e(TAG, "forceClose session error", e);
        }

        try {
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "forceClose device error", e);
        }

        try {
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "forceClose reader error", e);
        }

        // This hands back a permit held by an open that never reported back, so the next
        // tryAcquire does not time out. One that settled was taken at the top and goes back too.
        if (cameraOpenCloseLock.availablePermits() == 0) {
            cameraOpenCloseLock.release();
        }

        stopBackgroundThread();
    }

    /**
     * Every teardown path therefore goes through forceClose.
     */
    private void closeCamera() {
        forceClose();
    }

    /**
     * Cancels the timeout at once, but the callback itself runs later on the main thread.
     */
    private void notifySuccess(final String path) {
        cancelCaptureTimeout();
        captureInProgress = false;
        // Snapshot taken now so that a callback set by a later capture() is not answered with this
        // result.
        final Callback target = callback;
        mainHandler.post(new Runnable() {
           @Override
           public void run() {
                // The callback is taken and nulled in one step on the main thread, so a late error
                // after success is dropped; a later capture's callback is not this one's.
                if (released || callback == null || callback != target) return;
                Callback cb = callback;
                callback = null;
                cb.onSuccess(path);
            }
        });
    }

    /**
     * Closes the camera before posting, so resources are freed even when the callback is dropped.
     */
    private void notifyError(final String message) {
        Log.e(TAG, message);
        cancelCaptureTimeout();
        captureInProgress = false;
        closeCamera();
        final Callback target = callback;
        mainHandler.post(new Runnable() {
           @Override
           public void run() {
                // Whichever of success or error runs first wins; the other finds callback null.
                if (released || callback == null || callback != target) return;
                Callback cb = callback;
                callback = null;
                cb.onError(message);
            }
        });
    }

    /**
     * Used by Collections.min in chooseCaptureSize to find the smallest supported size.
     */
    private static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            return PanelPhotoCapture.compareSizesByArea(lhs, rhs);
        }
    }
}
