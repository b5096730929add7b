/*
 * Runs a Camera2 preview inside a TextureView, feeds throttled YUV frames to HMS scan analyzers
 * and saves still JPEG captures on request. start() builds the analyzers, a single-thread decode
 * executor and a camera HandlerThread, then opens the back camera once the surface exists; one
 * session carries the preview, YUV analysis and JPEG surfaces. Analysis frames are copied on the
 * camera thread and handed to the decode thread through the latest-wins pendingFrame slot. There
 * they are converted to NV21 and tried whole, unrotated and center-cropped, with hits posted to
 * the main thread. Preview geometry is recomputed on the main thread from sensor orientation,
 * display rotation and container size. release() stops decoding, closes the camera and ends the
 * background thread; the released flag and decodeEpoch make late frames, results and callbacks
 * drop out.
 */
package com.jalbebex.plugins.qrcodescan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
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
import android.util.Range;
import android.util.Size;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzer;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.huawei.hms.mlsdk.common.MLFrame;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Camera2 embedded controller: live HMS scan decode, still capture and camera-parameter diagnostics.
 */
public class PanelCameraController {

    private static final String TAG = "PanelCameraController";
    /** Camera calibration diagnostics only (does not affect decode pipeline). */
    private static final String CAMERA_DEBUG_TAG = "CameraDebug";
    /** Filter: ScanResult on device/emulator (adb logcat -s ScanResult). */
    private static final String SCAN_RESULT_TAG = "ScanResult";
    /** Portrait buffer rendering (full-stream preview mapped to container). */
    private static final int ORIENTATION_CORRECTION_DEG = -90;

    /** Stream sizes: closest to 1080P within min/max bounds, else largest available. */
    private static final int TARGET_STREAM_WIDTH = 1920;
    private static final int TARGET_STREAM_HEIGHT = 1080;
    /**
     * Lower bound a preview or analysis size must meet; when no offered size fits between these
     * and the maximums, chooseStreamSize takes the largest offered size instead.
     */
    private static final int MIN_STREAM_WIDTH = 640;
    private static final int MIN_STREAM_HEIGHT = 480;
    /**
     * Upper bound for the preview and analysis streams; the JPEG bounds below cap still captures
     * at the same 1920x1080.
     */
    private static final int MAX_PREVIEW_WIDTH = 1920;
    private static final int MAX_PREVIEW_HEIGHT = 1080;
    private static final int MAX_JPEG_WIDTH = 1920;
    private static final int MAX_JPEG_HEIGHT = 1080;

    /** ~30fps live preview analysis (throttle ImageReader frames before decode). */
    private static final long ANALYZE_INTERVAL_MS = 33L;
    /**
     * Delay after which a still capture that has not produced a saved file is failed with "Capture
     * timeout" on the main thread.
     */
    private static final long CAPTURE_TIMEOUT_MS = 10_000L;
    /**
     * Minimum gap between decode-path diagnostic lines written by logDecodePathThrottled.
     */
    private static final long DECODE_DIAG_LOG_INTERVAL_MS = 2000L;
    /** Expansion factor applied to the scan ROI before mapping it to the buffer. */
    private static final float LIVE_ROI_EXPAND = 1.2f;
    /**
     * Delay between attempts when resumePreview finds no session yet; with the maximum of 3 below,
     * the last retry runs about 450 ms after the call.
     */
    private static final int RESUME_RETRY_MS = 150;
    private static final int RESUME_RETRY_MAX = 3;

    /**
     * Receives the first decoded value and its HmsScan type on the main thread, only while
     * decoding is not paused and the result's epoch is still current.
     */
    public interface LiveScanListener {
        void onScanResult(String text, int type);
    }

    /**
     * Outcome of captureStill, delivered on the main thread: the saved file's absolute path, or an
     * error message; camera open and session failures also arrive here while a capture is pending.
     */
    public interface CaptureListener {
        void onSuccess(String imagePath);
        void onError(String message);
    }

    /**
     * Application context, used for the WindowManager lookup in getDisplayRotationDegrees so the
     * controller keeps no Activity reference.
     */
    private Context appContext;
    private TextureView textureView;
    /**
     * Set by release() and read on the camera, decode and main threads so late callbacks stop
     * work; start() clears it.
     */
    private volatile boolean released;
    /**
     * When true, analyzePreviewFrame drops frames, decodeFrame skips decoding and a result already
     * posted is ignored.
     */
    private volatile boolean decodePaused;
    /** True while the repeating preview request is stopped. */
    private volatile boolean previewPaused;

    /**
     * Main-thread handler for everything that touches the TextureView or the listeners:
     * transforms, layout params, result and capture callbacks, resume retries and the capture
     * timeout.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Scan ROI in container coordinates, mapped to the analysis buffer with aspect-fill. */
    private int scanRoiContainerWidth;
    private int scanRoiContainerHeight;
    private Rect scanRoiInContainer;

    private CameraDevice cameraDevice;
    /**
     * Created on the background thread; captureSession and previewRequestBuilder both being
     * non-null is the readiness test used by tryResumePreviewInternal and startRepeatingSafely.
     */
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder previewRequestBuilder;

    /**
     * Looper thread that receives camera device, session and ImageReader callbacks; created in
     * start() and quit in release().
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    /**
     * Single permit taken just before CameraManager.openCamera and returned by whichever device
     * state callback runs; closeCamera also returns it if it is still held.
     */
    private final Semaphore cameraOpenCloseLock = new Semaphore(1);

    private String cameraId;
    private CameraCharacteristics cameraCharacteristics;
    /**
     * Chosen in openCamera: previewSize sizes the SurfaceTexture buffer and drives the transform
     * math, jpegSize the still reader and analysisSize the YUV reader.
     */
    private Size previewSize;
    private Size jpegSize;
    private Size analysisSize;
    /**
     * Degrees from SENSOR_ORIENTATION, or 90 when the camera reports none; feeds both the preview
     * rotation and the decode rotation.
     */
    private int sensorOrientation;

    /**
     * YUV_420_888 reader whose callback on backgroundHandler runs analyzePreviewFrame; the JPEG
     * reader below runs saveStillCapture the same way.
     */
    private ImageReader previewAnalysisReader;
    private ImageReader stillCaptureReader;
    private HmsScanAnalyzer scanAnalyzer;
    /** Fallback analyzer (all types), tried when the 1D-only primary finds nothing. */
    private HmsScanAnalyzer scanAnalyzerFallback;
    /**
     * HmsScan type mask from start(); a value of 0 or below selects the primary plus fallback
     * analyzer pair in initScanAnalyzer.
     */
    private int scanFormats = 0;
    /**
     * Buffer size after previewRotation is applied, plus the cover scale and centered crop offsets
     * that fit it to the container; written by configurePreviewTransform and read by the landscape
     * path.
     */
    private float previewRotatedWidth;
    private float previewRotatedHeight;
    private float previewCropScale = 1.0f;
    private float previewCropOffsetX;
    private float previewCropOffsetY;

    /**
     * Time of the last frame let through to decode; only touched on the background handler thread.
     */
    private long lastAnalyzeTimeMs;
    private long lastDecodeDiagLogMs;
    /** 最新受邀帧→摄像头线程拷完→后台循环消费；并发时仅保留最新。 */
    private volatile YuvFrameCopy pendingFrame;
    /** 解码循环是否已提交到执行器。 */
    private final AtomicBoolean decodeLoopScheduled = new AtomicBoolean(false);
    /** 暂停解码或释放时递增，丢弃旧帧的识别结果。 */
    private volatile long decodeEpoch;
    /**
     * Single worker thread, so at most one decode runs at a time; shut down with shutdownNow in
     * release().
     */
    private ExecutorService decodeExecutor;
    /**
     * Container size last seen, reused when the parent view has no size yet.
     */
    private int lastViewWidth;
    private int lastViewHeight;

    /** @return Parent container size, else last known size, else the clamped fallback. */
    private int[] resolveContainerSize(int fallbackWidth, int fallbackHeight) {
        // The parent's size wins because in landscape the TextureView itself is resized to a cover
        // size larger than the container, so its own width and height would overstate the visible
        // area.
        if (textureView != null) {
            ViewParent parent = textureView.getParent();
            if (parent instanceof View) {
                View pv = (View) parent;
                int cw = pv.getWidth();
                int ch = pv.getHeight();
                if (cw > 0 && ch > 0) {
                    return new int[]{cw, ch};
                }
            }
        }
        if (lastViewWidth > 0 && lastViewHeight > 0) {
            return new int[]{lastViewWidth, lastViewHeight};
        }
        // Negative fallbacks become 0, which updatePreviewTransform and configurePreviewTransform
        // treat as no size yet and skip.
        return new int[]{Math.max(0, fallbackWidth), Math.max(0, fallbackHeight)};
    }
    /**
     * JPEG quality for the pending capture, clamped to 1..100 in captureStill.
     */
    private int pendingJpegQuality = 90;
    private File pendingCaptureFile;
    private CaptureListener captureListener;
    private LiveScanListener liveScanListener;
    /**
     * True from captureStill until the file is saved or an error is reported; it rejects a second
     * capture and stops live analysis meanwhile.
     */
    private volatile boolean stillCaptureInProgress;
    /**
     * Pending main-thread runnables, kept so cancelCaptureTimeout and cancelResumeRetry can remove
     * them.
     */
    private Runnable captureTimeoutRunnable;
    private Runnable resumeRetryRunnable;
    private final AtomicBoolean sessionConfigured = new AtomicBoolean(false);

    /**
     * @param context          Activity context
     * @param textureView      Preview TextureView (center, cover ROI)
     * @param scanFormatMask   0 = all 1D; else HmsScan type mask
     * @param liveScanListener decode success callback
     */
    public void start(Context context, TextureView textureView, int scanFormatMask,
                      LiveScanListener liveScanListener) {
        // Only the application context is stored; the passed context is still used directly to
        // reach CameraManager.
        this.appContext = context.getApplicationContext();
        this.textureView = textureView;
        this.scanFormats = scanFormatMask;
        this.liveScanListener = liveScanListener;
        this.released = false;
        this.decodePaused = false;
        this.previewPaused = false;

        // Analyzers, the decode executor and the background thread must exist before the camera
        // opens, because reader and device callbacks are bound to backgroundHandler and copied
        // frames go to decodeExecutor.
        initScanAnalyzer();
        decodeExecutor = Executors.newSingleThreadExecutor();
        startBackgroundThread();

        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The container size, not the raw surface size, is passed on so the transform
                // targets the visible area.
                int[] container = resolveContainerSize(width, height);
                openCamera(context, container[0], container[1]);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                int[] container = resolveContainerSize(width, height);
                updatePreviewTransform(container[0], container[1]);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture itself; the
                // camera stays open until release().
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });

        // If the surface already exists the available callback will not fire for it, so the camera
        // is opened directly here.
        if (textureView.isAvailable()) {
            int[] container = resolveContainerSize(
                    textureView.getWidth(),
                    textureView.getHeight());
            openCamera(context, container[0], container[1]);
        }
    }

    /** Pause live decode while keeping preview alive (e.g. manual capture). */
    public void setDecodePaused(boolean paused) {
        // Pausing bumps the epoch so results already posted to the main thread are dropped, and
        // clears pendingFrame so the decode loop does not pick up a frame from before the pause;
        // unpausing just lets the next reader callback through.
        this.decodePaused = paused;
        if (paused) {
            decodeEpoch++;
            pendingFrame = null;
        }
    }

    /**
     * Panel decode rect (container coordinates). Null or empty clears the ROI.
     */
    public void updateScanDecodeRoi(int containerWidth, int containerHeight, Rect panelDecodeRectInContainer) {
        // Negative sizes become 0, and the rect is copied so later changes by the caller do not
        // alter the stored region.
        scanRoiContainerWidth = Math.max(0, containerWidth);
        scanRoiContainerHeight = Math.max(0, containerHeight);
        if (panelDecodeRectInContainer == null || panelDecodeRectInContainer.isEmpty()) {
            scanRoiInContainer = null;
        } else {
            scanRoiInContainer = new Rect(panelDecodeRectInContainer);
        }
    }

    public void updatePreviewTransform(int viewWidth, int viewHeight) {
        int[] container = resolveContainerSize(viewWidth, viewHeight);
        viewWidth = container[0];
        viewHeight = container[1];
        // Remembered so createPreviewSession and resolveContainerSize can reuse the latest
        // container size.
        lastViewWidth = viewWidth;
        lastViewHeight = viewHeight;
        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        final int w = viewWidth;
        final int h = viewHeight;
        // Posted because setTransform and setLayoutParams must run on the view's thread, while
        // callers and camera callbacks may be elsewhere.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                configurePreviewTransform(w, h);
            }
        });
    }

    public void pausePreview() {
        previewPaused = true;
        // A pending retry is cancelled first so it cannot restart the repeating request after the
        // pause; previewPaused also makes later calls to startRepeatingSafely from the capture
        // paths do nothing.
        cancelResumeRetry();
        stopRepeatingSafely();
        Log.i(TAG, "pausePreview");
    }

    public void resumePreview() {
        previewPaused = false;
        cancelResumeRetry();
        // If the session is not ready yet, up to three delayed retries follow, and each one runs
        // only while the preview is still unpaused.
        if (tryResumePreviewInternal()) {
            return;
        }
        scheduleResumeRetry(1);
    }

    private boolean tryResumePreviewInternal() {
        // Returns true when no further retry is wanted, either after release or once the repeating
        // request has been issued; false only while the session or request builder is missing.
        if (released) {
            Log.w(TAG, "resumePreview skipped: released");
            return true;
        }
        if (captureSession == null || previewRequestBuilder == null) {
            Log.w(TAG, "resumePreview skipped: session not ready");
            return false;
        }
        startRepeatingSafely();
        Log.i(TAG, "resumePreview");
        return true;
    }

    private void scheduleResumeRetry(final int attempt) {
        // attempt counts from 1, so a call with attempt 4 gives up and at most three delayed
        // attempts run, each 150 ms after the previous one.
        if (attempt > RESUME_RETRY_MAX) {
            Log.w(TAG, "resumePreview retry exhausted");
            return;
        }
        resumeRetryRunnable = new Runnable() {
            @Override
            public void run() {
                // Cleared first so a later cancelResumeRetry does not try to remove a runnable
                // that has already run.
                resumeRetryRunnable = null;
                if (previewPaused || released) {
                    return;
                }
                Log.i(TAG, "resumePreview retry attempt=" + attempt);
                if (tryResumePreviewInternal()) {
                    return;
                }
                scheduleResumeRetry(attempt + 1);
            }
        };
        mainHandler.postDelayed(resumeRetryRunnable, RESUME_RETRY_MS);
    }

    private void cancelResumeRetry() {
        if (resumeRetryRunnable != null) {
            mainHandler.removeCallbacks(resumeRetryRunnable);
            resumeRetryRunnable = null;
        }
    }

    public void captureStill(File outputFile, int jpegQuality, CaptureListener listener) {
        // A request during another capture, or after release, fails at once with "Camera busy"
        // instead of replacing the pending listener and file.
        if (released || stillCaptureInProgress) {
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError("Camera busy");
                    }
                });
            }
            return;
        }
        pendingCaptureFile = outputFile;
        // Quality is clamped, e.g. 0 becomes 1 and 150 becomes 100, before captureStillInternal
        // casts it to a byte for JPEG_QUALITY.
        pendingJpegQuality = Math.max(1, Math.min(100, jpegQuality));
        captureListener = listener;
        // Set before the request is posted so analyzePreviewFrame stops handing frames to decode
        // for the whole capture.
        stillCaptureInProgress = true;
        // The timeout starts before the request runs, so a capture that never reaches
        // saveStillCapture still ends with an error after 10 seconds.
        scheduleCaptureTimeout();
        // The request itself is built on the camera thread, where the session and reader callbacks
        // also run.
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                captureStillInternal();
            }
        });
    }

    public void release() {
        // Flags and the epoch change first so frames, decode results and retries already in flight
        // see the release and drop out.
        released = true;
        decodeEpoch++;
        cancelResumeRetry();
        cancelCaptureTimeout();
        pendingFrame = null;
        if (decodeExecutor != null) {
            // shutdownNow attempts to interrupt a running decode; the loop also exits on the
            // released flag.
            decodeExecutor.shutdownNow();
            decodeExecutor = null;
        }
        scanAnalyzer = null;
        scanAnalyzerFallback = null;
        // closeCamera runs before stopBackgroundThread, while the thread that receives camera and
        // reader callbacks is still alive.
        closeCamera();
        stopBackgroundThread();
        liveScanListener = null;
        captureListener = null;
        Log.i(TAG, "release");
    }

    private void initScanAnalyzer() {
        // Negative masks are treated like 0.
        int format = scanFormats > 0 ? scanFormats : 0;
        // With no mask, the primary analyzer uses the types from
        // BarcodeDecodeHelper.oneDScanTypes() and a second analyzer with type 0 is kept for frames
        // the primary misses.
        if (format == 0) {
            HmsScanAnalyzerOptions primary = new HmsScanAnalyzerOptions.Creator()
                    .setHmsScanTypes(BarcodeDecodeHelper.oneDScanTypes())
                    .create();
            scanAnalyzer = new HmsScanAnalyzer(primary);
            // 0 = all scan types
            HmsScanAnalyzerOptions fallback = new HmsScanAnalyzerOptions.Creator()
                    .setHmsScanTypes(0)
                    .create();
            scanAnalyzerFallback = new HmsScanAnalyzer(fallback);
        } else {
            HmsScanAnalyzerOptions options = new HmsScanAnalyzerOptions.Creator()
                    .setHmsScanTypes(format)
                    .create();
            scanAnalyzer = new HmsScanAnalyzer(options);
            scanAnalyzerFallback = null;
        }
    }

    /** Current display rotation in degrees (0/90/180/270). */
    private int getDisplayRotationDegrees() {
        // Returns 0 before start() or when no WindowManager or display is available, which the
        // rotation formulas treat as portrait.
        if (appContext == null) {
            return 0;
        }
        WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null || wm.getDefaultDisplay() == null) {
            return 0;
        }
        int rotation = wm.getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            case Surface.ROTATION_0:
            default:
                return 0;
        }
    }

    /** TextureView SurfaceTexture matrix: align buffer decode view to container. */
    private int getPreviewRotationDegrees() {
        // Example: sensor 90 at display 0 gives (90 - 0 - 90 + 360) % 360 = 0, so portrait needs
        // no rotation; at display 90 it gives 270, which the landscape path applies. Adding 360
        // keeps the sum non-negative for every sensor and display value from 0 to 270.
        int display = getDisplayRotationDegrees();
        return (sensorOrientation - display + ORIENTATION_CORRECTION_DEG + 360) % 360;
    }

    /** MLFrame quadrant: 0/90/180/270 clockwise applied in SDK. */
    private int getDecodeRotationDegrees() {
        int display = getDisplayRotationDegrees();
        // Missing characteristics or a missing LENS_FACING take the back-camera formula.
        Integer lensFacing = cameraCharacteristics != null
                ? cameraCharacteristics.get(CameraCharacteristics.LENS_FACING)
                : null;
        int rotation;
        if (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            rotation = (sensorOrientation + display) % 360;
        } else {
            // Back camera: sensor 90 at display 0 gives 90, which toMlFrameQuadrant maps to
            // quadrant 1. The front camera adds the display rotation instead of subtracting it.
            rotation = (sensorOrientation - display + 360) % 360;
        }
        // The result is always 0, 90, 180 or 270, the values toMlFrameQuadrant maps.
        return normalizeRotationQuarterTurns(rotation);
    }

    private static int normalizeRotationQuarterTurns(int degrees) {
        // Folds any angle into 0..359 and rounds down to a quarter turn, e.g. -90 gives 270 and
        // 135 gives 90.
        int norm = ((degrees % 360) + 360) % 360;
        return (norm / 90) * 90;
    }

    private void configurePreviewTransform(int viewWidth, int viewHeight) {
        // Runs on the main thread and does nothing until a preview size has been chosen and the
        // container has a size.
        if (textureView == null || previewSize == null || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        int displayRotation = getDisplayRotationDegrees();
        int previewRotation = getPreviewRotationDegrees();

        float centerX = viewWidth / 2f;
        float centerY = viewHeight / 2f;

        // The buffer as seen after previewRotation: a 1920x1080 buffer rotated by 90 or 270 counts
        // as 1080x1920.
        previewRotatedWidth = (previewRotation == 90 || previewRotation == 270)
                ? previewSize.getHeight()
                : previewSize.getWidth();
        previewRotatedHeight = (previewRotation == 90 || previewRotation == 270)
                ? previewSize.getWidth()
                : previewSize.getHeight();
        // Cover scale and centered crop offsets in rotated-buffer pixels. Example: rotated
        // 1920x1080 in a 1080x2340 container gives scale max(0.5625, 2.1667) = 2.1667, offsetX
        // (1920 - 1080 / 2.1667) / 2 ≈ 711 and offsetY 0.
        previewCropScale = Math.max(viewWidth / previewRotatedWidth, viewHeight / previewRotatedHeight);
        previewCropOffsetX = (previewRotatedWidth - viewWidth / previewCropScale) / 2f;
        previewCropOffsetY = (previewRotatedHeight - viewHeight / previewCropScale) / 2f;

        // Landscape resizes the view itself; the 180 and portrait cases reset the view to match
        // its parent and change only the matrix.
        if (displayRotation == 90 || displayRotation == 270) {
            configureLandscapePreviewTransform(viewWidth, viewHeight, previewRotation, displayRotation);
        } else if (displayRotation == 180) {
            restoreTextureViewMatchParent();
            Matrix matrix = new Matrix();
            // Upside down: scale to cover the container about its center, then turn the image by
            // 180 degrees.
            float scale = Math.max(viewWidth / previewRotatedWidth, viewHeight / previewRotatedHeight);
            matrix.setScale(scale, scale, centerX, centerY);
            matrix.postRotate(180f, centerX, centerY);
            textureView.setTransform(matrix);
        } else {
            restoreTextureViewMatchParent();
            Matrix matrix = new Matrix();
            // Portrait: map the view onto a centered rect with the buffer's width and height
            // swapped, then scale up so that rect covers the view. Example: buffer 1920x1080 in a
            // 1080x2340 view gives scale max(2340 / 1920, 1080 / 1080) = 1.21875.
            RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
            RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max(
                    viewHeight / (float) previewSize.getWidth(),
                    viewWidth / (float) previewSize.getHeight());
            matrix.postScale(scale, scale, centerX, centerY);
            // For sensor 90 at display 0 previewRotation is 0 and this step is skipped.
            if (previewRotation != 0) {
                matrix.postRotate(previewRotation, centerX, centerY);
            }
            textureView.setTransform(matrix);
        }
        Log.i(TAG, "previewTransform applied"
                + " preview=" + previewSize.getWidth() + "x" + previewSize.getHeight()
                + " container=" + viewWidth + "x" + viewHeight
                + " displayRotation=" + displayRotation
                + " correction=" + ORIENTATION_CORRECTION_DEG
                + " previewRotation=" + previewRotation
                + " cropScale=" + previewCropScale
                + " rotated=" + previewRotatedWidth + "x" + previewRotatedHeight
                + " mode=" + (displayRotation == 90 || displayRotation == 270 ? "landscape" : "portrait"));
    }

    /**
     * 横屏：TextureView 覆盖放大并居中，布局完成后按旋转角设置变换矩阵。
     */
    private void configureLandscapePreviewTransform(int viewWidth, int viewHeight,
                                                    int previewRotation, int displayRotation) {
        // Example: a rotated 1080x1920 buffer in a 2340x1080 container has previewCropScale
        // max(2340 / 1080, 1080 / 1920) = 2.1667, so the view becomes 2340x4160 and the clipping
        // parent hides the overflow.
        final int containerW = viewWidth;
        final int containerH = viewHeight;

        // 旋转后选景放大：用 previewCropScale，不能按缓冲宽高比拉伸（会挤扁）
        int coverW = Math.round(previewRotatedWidth * previewCropScale);
        int coverH = Math.round(previewRotatedHeight * previewCropScale);
        // A zero size, e.g. while previewCropScale is still unset, falls back to the container;
        // the next two lines keep the view at least as large as the container either way.
        if (coverW <= 0 || coverH <= 0) {
            coverW = containerW;
            coverH = containerH;
        }
        coverW = Math.max(containerW, coverW);
        coverH = Math.max(containerH, coverH);

        applyTextureViewCoverSize(coverW, coverH);

        final int texW = coverW;
        final int texH = coverH;

        // The matrix must be computed after the new layout params take effect; the runnable
        // re-posts itself up to three times while the laid-out size differs, then proceeds with
        // the intended cover size anyway.
        Runnable applyMatrix = new Runnable() {
            int retries = 0;

            @Override
            public void run() {
                if (textureView == null || previewSize == null || released) {
                    return;
                }
                int laidW = textureView.getWidth();
                int laidH = textureView.getHeight();
                if ((laidW != texW || laidH != texH) && retries < 3) {
                    retries++;
                    textureView.post(this);
                    return;
                }
                // 矩阵按最终 cover 尺寸计算
                final int vw = texW;
                final int vh = texH;
                final float vcx = vw / 2f;
                final float vcy = vh / 2f;
                final int vbufW = previewSize.getWidth();
                final int vbufH = previewSize.getHeight();

                Matrix matrix = new Matrix();
                RectF viewRect = new RectF(0, 0, vw, vh);
                // Same swapped-buffer mapping as the portrait case, but against the cover size
                // rather than the container.
                RectF bufferRect = new RectF(0, 0, vbufH, vbufW);
                bufferRect.offset(vcx - bufferRect.centerX(), vcy - bufferRect.centerY());
                matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);

                // A zero preview rotation in landscape is replaced by (displayRotation / 90 - 2) *
                // 90, which is -90 at display 90 and +90 at display 270.
                int appliedRotation = previewRotation != 0
                        ? previewRotation
                        : (displayRotation / 90 - 2) * 90;
                matrix.postRotate(appliedRotation, vcx, vcy);
                // After a quarter turn the view's width and height trade places, so scaling by the
                // larger aspect ratio, e.g. 4160 / 2340 ≈ 1.78, keeps the view covered.
                if (appliedRotation == 90 || appliedRotation == 270) {
                    float fillScale = Math.max(vw / (float) vh, vh / (float) vw);
                    matrix.postScale(fillScale, fillScale, vcx, vcy);
                }
                textureView.setTransform(matrix);

                // Only feeds the aspectMatch log field, true when the cover and swapped-buffer
                // aspect ratios differ by less than 0.02.
                float texAspect = vh > 0 ? vw / (float) vh : 0f;
                float bufAspect = previewSize.getWidth() > 0
                        ? previewSize.getHeight() / (float) previewSize.getWidth()
                        : 0f;
                Log.i(TAG, "landscape TextureView coverSize=" + vw + "x" + vh
                        + " laidOut=" + laidW + "x" + laidH
                        + " buffer=" + vbufH + "x" + vbufW
                        + " container=" + containerW + "x" + containerH
                        + " rotate=" + appliedRotation
                        + " aspectMatch=" + (Math.abs(texAspect - bufAspect) < 0.02f));
            }
        };
        textureView.post(applyMatrix);
    }

    /** 覆盖放大 + FrameLayout 居中，避免横屏缓冲在容器内挤到左上角。 */
    private void applyTextureViewCoverSize(int coverW, int coverH) {
        if (textureView == null) {
            return;
        }
        // The parent must clip children, or the oversized view would draw outside the container.
        ViewGroup group = (ViewGroup) textureView.getParent();
        if (group != null) {
            group.setClipChildren(true);
            group.setClipToPadding(true);
        }

        ViewGroup.LayoutParams lp = textureView.getLayoutParams();
        final FrameLayout.LayoutParams flp;
        if (lp instanceof FrameLayout.LayoutParams) {
            flp = (FrameLayout.LayoutParams) lp;
        } else {
            // Other params types are replaced with FrameLayout params; Gravity.CENTER centers the
            // oversized view so equal parts overflow on each side.
            flp = new FrameLayout.LayoutParams(coverW, coverH);
        }
        // Params are set only when they change, since setLayoutParams requests a new layout each
        // time.
        if (flp.width != coverW || flp.height != coverH
                || flp.gravity != Gravity.CENTER) {
            flp.width = coverW;
            flp.height = coverH;
            flp.gravity = Gravity.CENTER;
            textureView.setLayoutParams(flp);
        }
    }

    private void restoreTextureViewMatchParent() {
        if (textureView == null) {
            return;
        }
        ViewGroup.LayoutParams lp = textureView.getLayoutParams();
        final FrameLayout.LayoutParams flp;
        if (lp instanceof FrameLayout.LayoutParams) {
            flp = (FrameLayout.LayoutParams) lp;
        } else {
            flp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Gravity is reset only together with the size, so a view already at MATCH_PARENT keeps
        // its current gravity.
        if (flp.width != ViewGroup.LayoutParams.MATCH_PARENT
                || flp.height != ViewGroup.LayoutParams.MATCH_PARENT) {
            flp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            flp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            flp.gravity = Gravity.NO_GRAVITY;
            textureView.setLayoutParams(flp);
        }
    }

    @SuppressLint("MissingPermission")
    private void openCamera(Context context, int viewWidth, int viewHeight) {
        // Stored first so later transform passes use this size even if opening fails.
        lastViewWidth = viewWidth;
        lastViewHeight = viewHeight;
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            notifyCaptureError("CameraManager unavailable");
            return;
        }
        try {
            cameraId = chooseBackCameraId(manager);
            if (cameraId == null) {
                notifyCaptureError("No camera found");
                return;
            }
            cameraCharacteristics = manager.getCameraCharacteristics(cameraId);
            Integer orientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // 90 is assumed when the sensor orientation is not reported.
            sensorOrientation = orientation != null ? orientation : 90;

            StreamConfigurationMap map = cameraCharacteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                notifyCaptureError("Camera configuration unavailable");
                return;
            }
            // Preview and analysis sizes come from the same rule applied to different format
            // lists, so they can differ; the JPEG size is then chosen relative to the preview
            // size.
            previewSize = chooseStreamSize(
                    map.getOutputSizes(SurfaceTexture.class),
                    TARGET_STREAM_WIDTH,
                    TARGET_STREAM_HEIGHT,
                    MIN_STREAM_WIDTH,
                    MIN_STREAM_HEIGHT,
                    MAX_PREVIEW_WIDTH,
                    MAX_PREVIEW_HEIGHT);
            // JPEG: smallest offered size within 1920x1080 that is at least half the preview in
            // each dimension; with a 1920x1080 preview any size from 960x540 up qualifies.
            jpegSize = chooseOptimalSize(
                    map.getOutputSizes(ImageFormat.JPEG),
                    previewSize.getWidth(),
                    previewSize.getHeight(),
                    MAX_JPEG_WIDTH,
                    MAX_JPEG_HEIGHT);
            analysisSize = chooseStreamSize(
                    map.getOutputSizes(ImageFormat.YUV_420_888),
                    TARGET_STREAM_WIDTH,
                    TARGET_STREAM_HEIGHT,
                    MIN_STREAM_WIDTH,
                    MIN_STREAM_HEIGHT,
                    MAX_PREVIEW_WIDTH,
                    MAX_PREVIEW_HEIGHT);

            Log.e(CAMERA_DEBUG_TAG, "stream preview=" + previewSize.getWidth() + "x" + previewSize.getHeight()
                    + " analysis=" + analysisSize.getWidth() + "x" + analysisSize.getHeight()
                    + " (view=" + viewWidth + "x" + viewHeight + ")");

            // Up to three YUV images can be held; analyzePreviewFrame takes the newest and closes
            // it in every callback so the reader does not run out of buffers.
            previewAnalysisReader = ImageReader.newInstance(
                    analysisSize.getWidth(), analysisSize.getHeight(), ImageFormat.YUV_420_888, 3);
            previewAnalysisReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    analyzePreviewFrame(reader);
                }
            }, backgroundHandler);

            // Holds up to two JPEG images; saveStillCapture closes each one it acquires.
            stillCaptureReader = ImageReader.newInstance(
                    jpegSize.getWidth(), jpegSize.getHeight(), ImageFormat.JPEG, 2);
            stillCaptureReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    saveStillCapture(reader);
                }
            }, backgroundHandler);

            // Waits up to 2.5 s for an earlier open to finish; on timeout the open is abandoned
            // and reported as an error.
            if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                notifyCaptureError("Camera open timeout");
                return;
            }
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    // Each device callback returns the permit taken before openCamera, whatever
                    // the outcome.
                    cameraOpenCloseLock.release();
                    cameraDevice = camera;
                    Log.i(TAG, "camera opened"
                            + " preview=" + previewSize
                            + " analysis=" + analysisSize
                            + " jpeg=" + jpegSize
                            + " sensorOrientation=" + sensorOrientation);
                    // Session creation runs right away on the background thread that delivered
                    // onOpened.
                    createPreviewSession();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    cameraOpenCloseLock.release();
                    camera.close();
                    cameraDevice = null;
                    // Reported through notifyCaptureError, which reaches a listener only if a
                    // still capture is pending; otherwise the message is only logged.
                    notifyCaptureError("Camera disconnected");
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    cameraOpenCloseLock.release();
                    camera.close();
                    cameraDevice = null;
                    notifyCaptureError("Camera open error: " + error);
                }
            }, backgroundHandler);
        } catch (Exception e) {
            Log.e(TAG, "openCamera error", e);
            notifyCaptureError("Camera open failed: " + e.getMessage());
        }
    }

    private void createPreviewSession() {
        // released is checked as well because onOpened can arrive after release() has begun.
        if (cameraDevice == null || textureView == null || released) {
            return;
        }
        try {
            SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
            if (surfaceTexture == null) {
                notifyCaptureError("Preview surface unavailable");
                return;
            }
            // The buffer size must equal previewSize because configurePreviewTransform maps the
            // view against exactly these dimensions.
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            final Surface previewSurface = new Surface(surfaceTexture);

            // All three outputs are declared up front so a still capture needs no session change.
            List<Surface> surfaces = new ArrayList<Surface>();
            surfaces.add(previewSurface);
            surfaces.add(previewAnalysisReader.getSurface());
            surfaces.add(stillCaptureReader.getSurface());

            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // A session configured after release or device loss is left unused.
                    if (cameraDevice == null || released) {
                        return;
                    }
                    captureSession = session;
                    sessionConfigured.set(true);
                    try {
                        previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        // The repeating preview request feeds the preview and analysis surfaces
                        // only; the JPEG surface is targeted by captureStillInternal alone.
                        previewRequestBuilder.addTarget(previewSurface);
                        previewRequestBuilder.addTarget(previewAnalysisReader.getSurface());
                        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        // Devices without a range reaching 30 fps keep the template's default.
                        applyTargetFpsRange(cameraCharacteristics, previewRequestBuilder);
                        startRepeatingSafely();
                        // Prefers the size recorded by the latest transform update, else the
                        // view's own size, and then resolves against the parent as usual.
                        final int[] container = resolveContainerSize(
                                lastViewWidth > 0 ? lastViewWidth : textureView.getWidth(),
                                lastViewHeight > 0 ? lastViewHeight : textureView.getHeight());
                        lastViewWidth = container[0];
                        lastViewHeight = container[1];
                        // The view's transform and layout params change on the main thread.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                configurePreviewTransform(container[0], container[1]);
                            }
                        });
                        Log.i(TAG, "preview session configured");
                    } catch (CameraAccessException e) {
                        Log.e(TAG, "preview request error", e);
                        notifyCaptureError("Preview start failed");
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    notifyCaptureError("Preview session configure failed");
                }
            }, backgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "createPreviewSession error", e);
            notifyCaptureError("Preview session failed");
        }
    }

    private void startRepeatingSafely() {
        // Does nothing while the preview is paused, so the capture completion and error paths can
        // call it without checking.
        if (previewPaused || captureSession == null || previewRequestBuilder == null || released) {
            return;
        }
        try {
            // No capture callback is attached; frames are consumed through the analysis
            // ImageReader instead.
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);
        } catch (Exception e) {
            Log.e(TAG, "startRepeatingSafely error", e);
        }
    }

    private void stopRepeatingSafely() {
        if (captureSession == null) {
            return;
        }
        try {
            captureSession.stopRepeating();
        } catch (Exception e) {
            Log.e(TAG, "stopRepeatingSafely error", e);
        }
    }

    private void captureStillInternal() {
        // Reports "Capture not ready" through notifyCaptureError, which also clears the
        // in-progress flag and the timeout.
        if (cameraDevice == null || captureSession == null || stillCaptureReader == null || released) {
            notifyCaptureError("Capture not ready");
            return;
        }
        try {
            CaptureRequest.Builder stillRequest = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            stillRequest.addTarget(stillCaptureReader.getSurface());
            // The repeating preview keeps running during the capture; this request targets only
            // the JPEG reader.
            stillRequest.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            stillRequest.set(CaptureRequest.JPEG_QUALITY, (byte) pendingJpegQuality);
            // Completion only logs; the file is written when the JPEG image reaches the still
            // reader's listener.
            captureSession.capture(stillRequest.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                               TotalCaptureResult result) {
                    Log.i(TAG, "still capture completed");
                }
            }, backgroundHandler);
        } catch (Exception e) {
            Log.e(TAG, "captureStillInternal error", e);
            notifyCaptureError("Capture failed");
        }
    }

    private void analyzePreviewFrame(ImageReader reader) {
        Image image = null;
        try {
            // acquireLatestImage drops older queued frames, so a slow consumer only ever sees the
            // newest.
            image = reader.acquireLatestImage();
            // Early returns still reach the finally block, which closes the image.
            if (image == null || released || decodePaused || stillCaptureInProgress || liveScanListener == null) {
                return;
            }
            long now = System.currentTimeMillis();
            // With a 33 ms gap, a 30 fps stream passes about every frame while a 60 fps stream
            // passes roughly every other one.
            if (now - lastAnalyzeTimeMs < ANALYZE_INTERVAL_MS) {
                return;
            }
            lastAnalyzeTimeMs = now;

            // 必须在本回调内同步拷贝平面：close() 后 Buffer 不可再访问。
            YuvFrameCopy frameCopy = copyYuv420888Image(image);
            if (frameCopy == null || decodeExecutor == null) {
                return;
            }
            // Overwrites any frame the decode loop has not taken yet, so decoding always works on
            // the latest copy.
            pendingFrame = frameCopy;
            scheduleDecodeLoop();
        } catch (Exception e) {
            Log.e(TAG, "analyzePreviewFrame error", e);
        } finally {
            if (image != null) {
                image.close();
            }
        }
    }

    private void scheduleDecodeLoop() {
        if (decodeExecutor == null || released) {
            return;
        }
        // compareAndSet lets only one loop task be queued or running at a time, even when frames
        // arrive faster than they decode.
        if (decodeLoopScheduled.compareAndSet(false, true)) {
            decodeExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    runDecodeLoop();
                }
            });
        }
    }

    private void runDecodeLoop() {
        try {
            while (!released) {
                // Reads and clears the latest frame; the loop ends as soon as no frame is waiting.
                YuvFrameCopy frameCopy = pendingFrame;
                pendingFrame = null;
                if (frameCopy == null) {
                    break;
                }
                decodeFrame(frameCopy);
            }
        } catch (Exception e) {
            Log.e(TAG, "decode loop error", e);
        } finally {
            // The flag is cleared before the recheck, so a frame stored after the loop saw null
            // still gets a new loop started here.
            decodeLoopScheduled.set(false);
            if (pendingFrame != null && !released) {
                scheduleDecodeLoop();
            }
        }
    }

    private void decodeFrame(YuvFrameCopy frameCopy) {
        if (released || decodePaused || liveScanListener == null) {
            return;
        }
        final int analysisWidth = frameCopy.width;
        final int analysisHeight = frameCopy.height;
        // Example: a 1920x1080 frame yields 1920 * 1080 * 3 / 2 = 3110400 NV21 bytes.
        byte[] nv21 = yuv420888CopyToNv21(frameCopy);
        if (nv21 == null) {
            return;
        }
        // A size mismatch after NV21 conversion must abort before decode.
        if (!isValidNv21Buffer(nv21, analysisWidth, analysisHeight, "after yuv420888CopyToNv21")) {
            return;
        }
        // Rotation is read for each frame, so a display rotation change takes effect on the next
        // decode.
        int rotation = getDecodeRotationDegrees();
        long decodeStart = System.currentTimeMillis();
        HmsScan[] results = decodeNv21Live(nv21, analysisWidth, analysisHeight, rotation);
        long costMs = System.currentTimeMillis() - decodeStart;
        // Decodes slower than 300 ms are logged as warnings, faster ones as info.
        if (costMs > 300) {
            Log.w(TAG, "decode latency ms=" + costMs + " size=" + analysisWidth + "x" + analysisHeight
                    + " rotation=" + rotation);
        } else {
            Log.i(TAG, "decode latency ms=" + costMs + " size=" + analysisWidth + "x" + analysisHeight
                    + " rotation=" + rotation);
        }
        if (BarcodeDecodeHelper.hasScanResults(results)) {
            // Only the first result is reported.
            final String text = results[0].getOriginalValue();
            final int type = results[0].getScanType();
            // The epoch is captured now and compared on the main thread, so a pause or release in
            // between drops this result.
            final long epoch = decodeEpoch;
            Log.i(SCAN_RESULT_TAG, "识别成功，耗时=" + costMs + "ms，内容=" + text);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (released || decodePaused || epoch != decodeEpoch) {
                        return;
                    }
                    if (liveScanListener != null) {
                        liveScanListener.onScanResult(text, type);
                    }
                }
            });
        } else {
            Log.d(SCAN_RESULT_TAG, "未识别，耗时=" + costMs + "ms size=" + analysisWidth + "x" + analysisHeight);
        }
    }

    /**
     * 先整帧解码；有旋转时再试 quadrant=0；仍失败则依次试中心 50%/36% 裁剪。
     */
    private HmsScan[] decodeNv21Live(byte[] nv21, int analysisWidth, int analysisHeight, int rotation) {
        // Each attempt below may run both analyzers, so a frame can cost up to four attempts and
        // eight analyseFrame calls before null is returned.
        logDecodePathThrottled(analysisWidth, analysisHeight, analysisWidth, analysisHeight, rotation, false);
        HmsScan[] full = decodeNv21(nv21, analysisWidth, analysisHeight, analysisWidth, analysisHeight, rotation, false);
        if (BarcodeDecodeHelper.hasScanResults(full)) {
            return full;
        }
        if (rotation != 0) {
            HmsScan[] alt = decodeNv21(nv21, analysisWidth, analysisHeight, analysisWidth, analysisHeight, 0, false);
            if (BarcodeDecodeHelper.hasScanResults(alt)) {
                Log.d(TAG, "live hit with quadrant=0");
                return alt;
            }
        }
        // For a 1920x1080 frame, 0.5 gives a 540x540 square at (690, 270) and 0.36 gives 388x388
        // at (766, 346); both use the same rotation as the full-frame try.
        float[] fractions = new float[]{0.5f, 0.36f};
        for (float fraction : fractions) {
            Rect centerCrop = buildCenterCropRect(analysisWidth, analysisHeight, fraction);
            if (centerCrop == null) {
                continue;
            }
            HmsScan[] fromCrop = decodeNv21Cropped(nv21, analysisWidth, analysisHeight,
                    centerCrop, rotation, "center_" + fraction);
            if (BarcodeDecodeHelper.hasScanResults(fromCrop)) {
                return fromCrop;
            }
        }
        return null;
    }

    private HmsScan[] decodeNv21Cropped(byte[] nv21, int fullWidth, int fullHeight,
                                          Rect scanRectInBuffer, int rotation, String strategyTag) {
        int w = scanRectInBuffer.width();
        int h = scanRectInBuffer.height();
        // The crop is a standalone NV21 buffer of w x h that decodeNv21 validates against those
        // dimensions; the full size is passed on only for logging.
        byte[] cropped = cropNv21(nv21, fullWidth, fullHeight,
                scanRectInBuffer.left, scanRectInBuffer.top, w, h);
        if (cropped == null) {
            return null;
        }
        logDecodePathThrottled(fullWidth, fullHeight, w, h, rotation, true);
        Log.d(TAG, "live crop strategy=" + strategyTag
                + " crop=" + w + "x" + h + " from=" + fullWidth + "x" + fullHeight);
        return decodeNv21(cropped, fullWidth, fullHeight, w, h, rotation, true);
    }

    private Rect buildAnalysisRoiRect(int analysisWidth, int analysisHeight) {
        if (scanRoiInContainer == null || scanRoiInContainer.isEmpty()
                || scanRoiContainerWidth <= 0 || scanRoiContainerHeight <= 0) {
            return null;
        }
        final float left = scanRoiInContainer.left / (float) scanRoiContainerWidth;
        final float top = scanRoiInContainer.top / (float) scanRoiContainerHeight;
        final float right = scanRoiInContainer.right / (float) scanRoiContainerWidth;
        final float bottom = scanRoiInContainer.bottom / (float) scanRoiContainerHeight;
        float cx = (left + right) / 2f;
        float cy = (top + bottom) / 2f;
        float expandW = Math.max(0.2f, Math.abs(right - left) * LIVE_ROI_EXPAND);
        float expandH = Math.max(0.2f, Math.abs(bottom - top) * LIVE_ROI_EXPAND);
        float nw = Math.min(1f, Math.max(0.2f, expandW));
        float nh = Math.min(1f, Math.max(0.2f, expandH));

        int rotation = getDecodeRotationDegrees();
        int rotatedW = (rotation == 90 || rotation == 270) ? analysisHeight : analysisWidth;
        int rotatedH = (rotation == 90 || rotation == 270) ? analysisWidth : analysisHeight;
        if (rotatedW <= 0 || rotatedH <= 0) {
            return null;
        }
        float scale = Math.max(scanRoiContainerWidth / (float) rotatedW,
                scanRoiContainerHeight / (float) rotatedH);
        if (scale <= 0f) {
            return null;
        }
        float visibleW = scanRoiContainerWidth / scale;
        float visibleH = scanRoiContainerHeight / scale;
        float originX = (rotatedW - visibleW) / 2f;
        float originY = (rotatedH - visibleH) / 2f;
        float[] center = new float[2];
        float[] tl = new float[2];
        float[] br = new float[2];
        viewNormToBufferAspectFill(cx, cy, originX, originY, visibleW, visibleH,
                rotatedW, rotatedH, rotation, analysisWidth, analysisHeight, center);
        viewNormToBufferAspectFill(cx - nw / 2f, cy - nh / 2f, originX, originY,
                visibleW, visibleH, rotatedW, rotatedH, rotation, analysisWidth, analysisHeight, tl);
        viewNormToBufferAspectFill(cx + nw / 2f, cy + nh / 2f, originX, originY,
                visibleW, visibleH, rotatedW, rotatedH, rotation, analysisWidth, analysisHeight, br);
        int l = (int) Math.floor(Math.min(tl[0], br[0]));
        int t = (int) Math.floor(Math.min(tl[1], br[1]));
        int r = (int) Math.ceil(Math.max(tl[0], br[0]));
        int b = (int) Math.ceil(Math.max(tl[1], br[1]));
        int pad = Math.max(2, (int) (Math.max(nw, nh) * Math.min(analysisWidth, analysisHeight) / 2f));
        l = Math.min(l, (int) center[0] - pad);
        t = Math.min(t, (int) center[1] - pad);
        r = Math.max(r, (int) center[0] + pad);
        b = Math.max(b, (int) center[1] + pad);
        Rect rect = clampEvenRect(l, t, r, b, analysisWidth, analysisHeight);
        if (rect.width() < 64 || rect.height() < 64) {
            return null;
        }
        return rect;
    }

    private static Rect buildCenterCropRect(int analysisWidth, int analysisHeight, float fraction) {
        // Frames under 64 pixels on either side and fractions outside (0, 1] get no crop.
        if (analysisWidth < 64 || analysisHeight < 64 || fraction <= 0f || fraction > 1f) {
            return null;
        }
        int side = (int) (Math.min(analysisWidth, analysisHeight) * fraction);
        // Side, left and top are forced even so the crop starts and ends on a 2x2 chroma block of
        // NV21.
        side &= ~1;
        if (side < 64) {
            return null;
        }
        int left = (analysisWidth - side) / 2;
        int top = (analysisHeight - side) / 2;
        left &= ~1;
        top &= ~1;
        return new Rect(left, top, left + side, top + side);
    }

    private static void viewNormToBufferAspectFill(float normX, float normY,
                                                   float originX, float originY,
                                                   float visibleW, float visibleH,
                                                   int rotatedW, int rotatedH,
                                                   int rotation, int bufferWidth, int bufferHeight,
                                                   float[] outXy) {
        float nx = Math.max(0f, Math.min(1f, normX));
        float ny = Math.max(0f, Math.min(1f, normY));
        float rotatedX = originX + nx * visibleW;
        float rotatedY = originY + ny * visibleH;
        float bufRx = rotatedX / rotatedW;
        float bufRy = rotatedY / rotatedH;
        viewNormToBuffer(bufRx, bufRy, rotation, bufferWidth, bufferHeight, outXy);
    }

    private static void viewNormToBuffer(float normX, float normY, int rotation,
                                         int bufferWidth, int bufferHeight, float[] outXy) {
        float nx = Math.max(0f, Math.min(1f, normX));
        float ny = Math.max(0f, Math.min(1f, normY));
        int rot = ((rotation % 360) + 360) % 360;
        switch (rot) {
            case 90:
                outXy[0] = ny * bufferWidth;
                outXy[1] = (1f - nx) * bufferHeight;
                break;
            case 180:
                outXy[0] = (1f - nx) * bufferWidth;
                outXy[1] = (1f - ny) * bufferHeight;
                break;
            case 270:
                outXy[0] = (1f - ny) * bufferWidth;
                outXy[1] = nx * bufferHeight;
                break;
            case 0:
            default:
                outXy[0] = nx * bufferWidth;
                outXy[1] = ny * bufferHeight;
                break;
        }
    }

    private static Rect clampEvenRect(int left, int top, int right, int bottom,
                                      int maxWidth, int maxHeight) {
        int l = Math.max(0, left) & ~1;
        int t = Math.max(0, top) & ~1;
        int r = Math.min(maxWidth, right);
        int b = Math.min(maxHeight, bottom);
        int w = (r - l) & ~1;
        int h = (b - t) & ~1;
        if (l + w > maxWidth) {
            w = (maxWidth - l) & ~1;
        }
        if (t + h > maxHeight) {
            h = (maxHeight - t) & ~1;
        }
        return new Rect(l, t, l + w, t + h);
    }

    private static byte[] cropNv21(byte[] nv21, int fullWidth, int fullHeight,
                                   int left, int top, int cropWidth, int cropHeight) {
        if (nv21 == null || fullWidth <= 0 || fullHeight <= 0) {
            return null;
        }
        // All four values are rounded down to even numbers so the crop lines up with NV21's 2x2
        // chroma sampling.
        left &= ~1;
        top &= ~1;
        cropWidth &= ~1;
        cropHeight &= ~1;
        if (cropWidth < 2 || cropHeight < 2) {
            return null;
        }
        // Out-of-bounds crops return null rather than being clamped.
        if (left < 0 || top < 0 || left + cropWidth > fullWidth || top + cropHeight > fullHeight) {
            return null;
        }
        int fullLen = fullWidth * fullHeight * 3 / 2;
        if (nv21.length < fullLen) {
            return null;
        }
        // Output size, e.g. for 320x240: 320 * 240 * 3 / 2 = 115200 bytes.
        byte[] cropped = new byte[cropWidth * cropHeight * 3 / 2];
        int dst = 0;
        // Y plane: one copy of cropWidth bytes per row, starting at column left.
        for (int row = 0; row < cropHeight; row++) {
            int src = (top + row) * fullWidth + left;
            System.arraycopy(nv21, src, cropped, dst, cropWidth);
            dst += cropWidth;
        }
        // The interleaved VU plane has one row per two Y rows and fullWidth bytes per row, each
        // V,U pair covering two pixels, so pixel column left is also byte offset left. Example:
        // 640x480 with a crop at (160, 120) starts at 307200 + 60 * 640 + 160.
        int uvSrcBase = fullWidth * fullHeight + (top / 2) * fullWidth + left;
        int uvDstBase = cropWidth * cropHeight;
        int uvRows = cropHeight / 2;
        for (int row = 0; row < uvRows; row++) {
            System.arraycopy(nv21, uvSrcBase + row * fullWidth, cropped, uvDstBase, cropWidth);
            uvDstBase += cropWidth;
        }
        return cropped;
    }

    private void logDecodePathThrottled(int analysisWidth, int analysisHeight,
                                        int decodeWidth, int decodeHeight,
                                        int rotation, boolean useRoi) {
        // At most one line every 2 s; only the decode thread calls this, so the timestamp needs no
        // synchronization.
        long now = System.currentTimeMillis();
        if (now - lastDecodeDiagLogMs < DECODE_DIAG_LOG_INTERVAL_MS) {
            return;
        }
        lastDecodeDiagLogMs = now;
        Log.e(CAMERA_DEBUG_TAG, "decode path=" + (useRoi ? "crop" : "full")
                + " analysis=" + analysisWidth + "x" + analysisHeight
                + " decode=" + decodeWidth + "x" + decodeHeight
                + " rotation=" + rotation
                + " cropUsed=" + useRoi
                + " displayRotation=" + getDisplayRotationDegrees()
                + " sensorOrientation=" + sensorOrientation);
    }

    private static int expectedNv21Length(int width, int height) {
        // Full-resolution Y plus quarter-size V and U; integer division floors odd products, e.g.
        // 3x3 gives 13.
        return width * height * 3 / 2;
    }

    /**
     * Camera calibration check — log on every decode (no throttle).
     */
    private void logCameraDebugCheck(byte[] nv21Data, int analysisWidth, int analysisHeight,
                                     int decodeWidth, int decodeHeight, int rotation, boolean useRoi) {
        // Called from decodeNv21 for every attempt, so one frame can log several blocks.
        int actualLen = nv21Data.length;
        int expectedSameSize = expectedNv21Length(decodeWidth, decodeHeight);

        Log.e(CAMERA_DEBUG_TAG, "========== FIXED DATA CHECK ==========");
        Log.e(CAMERA_DEBUG_TAG, "analysisSize=" + analysisWidth + "x" + analysisHeight
                + " decodeSize=" + decodeWidth + "x" + decodeHeight
                + " rotation=" + rotation + " cropUsed=" + useRoi);
        Log.e(CAMERA_DEBUG_TAG, "1. width = " + decodeWidth + ", height = " + decodeHeight);
        Log.e(CAMERA_DEBUG_TAG, "2. width * height = " + (decodeWidth * decodeHeight));
        Log.e(CAMERA_DEBUG_TAG, "3. Expected NV21 length = " + expectedSameSize);
        Log.e(CAMERA_DEBUG_TAG, "4. Actual nv21Data.length = " + actualLen);
        Log.e(CAMERA_DEBUG_TAG, "5. Is width*height*3/2 == nv21Data.length ? "
                + (expectedSameSize == actualLen));
        Log.e(CAMERA_DEBUG_TAG, "width=" + decodeWidth
                + ", height=" + decodeHeight
                + ", expected=" + expectedSameSize
                + ", actual=" + actualLen
                + ", match=" + (expectedSameSize == actualLen));
    }

    private boolean isValidNv21Buffer(byte[] nv21Data, int width, int height, String stage) {
        int expectedLength = expectedNv21Length(width, height);
        // Requires an exact length match, so longer buffers are rejected too; null is logged as
        // actual=0.
        if (nv21Data != null && nv21Data.length == expectedLength) {
            return true;
        }
        Log.e(CAMERA_DEBUG_TAG, "Fatal: refuse decode at " + stage
                + " expected=" + expectedLength
                + " actual=" + (nv21Data == null ? 0 : nv21Data.length)
                + " width=" + width + " height=" + height);
        return false;
    }

    /** Maps 0/90/180/270 degrees to MLFrame quadrant 0/1/2/3. */
    private static int toMlFrameQuadrant(int rotationDegrees) {
        // Input is normalized first, so e.g. -90 maps to 3 and 450 maps to 1.
        int degrees = normalizeRotationQuarterTurns(rotationDegrees);
        switch (degrees) {
            case 90:
                return 1;
            case 180:
                return 2;
            case 270:
                return 3;
            case 0:
            default:
                return 0;
        }
    }

    /** Valid only until image.close(); copies all YUV planes for async decode. */
    private static YuvFrameCopy copyYuv420888Image(Image image) {
        Image.Plane[] planes = image.getPlanes();
        // Fewer than three planes cannot be read as Y, U and V, so the frame is skipped.
        if (planes.length < 3) {
            return null;
        }
        // Strides are kept with the bytes because YUV_420_888 plane layout varies by device, e.g.
        // a chroma pixel stride of 2 when U and V share interleaved memory.
        return new YuvFrameCopy(
                image.getWidth(),
                image.getHeight(),
                copyPlaneBuffer(planes[0].getBuffer()),
                copyPlaneBuffer(planes[1].getBuffer()),
                copyPlaneBuffer(planes[2].getBuffer()),
                planes[0].getRowStride(),
                planes[0].getPixelStride(),
                planes[1].getRowStride(),
                planes[1].getPixelStride(),
                planes[2].getRowStride(),
                planes[2].getPixelStride());
    }

    private static byte[] copyPlaneBuffer(ByteBuffer buffer) {
        // Works on a duplicate so the image's own buffer position is untouched; rewind makes the
        // copy start at index 0 even if the position was moved.
        ByteBuffer duplicate = buffer.duplicate();
        ((Buffer) duplicate).rewind();
        byte[] data = new byte[duplicate.remaining()];
        duplicate.get(data);
        return data;
    }

    private static byte[] yuv420888CopyToNv21(YuvFrameCopy frameCopy) {
        int w = frameCopy.width;
        int h = frameCopy.height;
        // NV21 layout: w*h Y bytes, then w*h/2 bytes of V,U pairs at half resolution in each
        // direction.
        byte[] nv21 = new byte[w * h * 3 / 2];
        int pos = 0;
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                // Row and pixel strides turn each (row, col) into an index in the copied plane,
                // skipping any row padding.
                int index = row * frameCopy.yRowStride + col * frameCopy.yPixelStride;
                nv21[pos++] = frameCopy.y[index];
            }
        }
        int uvWidth = w / 2;
        int uvHeight = h / 2;
        for (int row = 0; row < uvHeight; row++) {
            for (int col = 0; col < uvWidth; col++) {
                int uIndex = row * frameCopy.uRowStride + col * frameCopy.uPixelStride;
                int vIndex = row * frameCopy.vRowStride + col * frameCopy.vPixelStride;
                // V precedes U in each pair, which is what makes the output NV21 rather than NV12.
                nv21[pos++] = frameCopy.v[vIndex];
                nv21[pos++] = frameCopy.u[uIndex];
            }
        }
        return nv21;
    }

    private HmsScan[] decodeNv21(byte[] nv21Data, int analysisWidth, int analysisHeight,
                                 int decodeWidth, int decodeHeight, int rotationDegrees) {
        return decodeNv21(nv21Data, analysisWidth, analysisHeight, decodeWidth, decodeHeight,
                rotationDegrees, false);
    }

    private HmsScan[] decodeNv21(byte[] nv21Data, int analysisWidth, int analysisHeight,
                                 int decodeWidth, int decodeHeight, int rotationDegrees,
                                 boolean roiCropped) {
        int width = decodeWidth;
        int height = decodeHeight;
        // Diagnostics run before validation so a rejected buffer still has its sizes in the log.
        logCameraDebugCheck(nv21Data, analysisWidth, analysisHeight, width, height, rotationDegrees, roiCropped);
        if (!isValidNv21Buffer(nv21Data, width, height, "before analyseFrame")) {
            return null;
        }
        try {
            // Missing analyzers are recreated from the current scanFormats.
            if (scanAnalyzer == null) {
                initScanAnalyzer();
            }
            // The frame is described with the decode size, which for crops is the crop size, and
            // with a quadrant from toMlFrameQuadrant so the SDK applies the rotation.
            MLFrame.Property property = new MLFrame.Property.Creator()
                    .setFormatType(ImageFormat.NV21)
                    .setWidth(width)
                    .setHeight(height)
                    .setQuadrant(toMlFrameQuadrant(rotationDegrees))
                    .create();

            MLFrame frame = MLFrame.fromByteArray(nv21Data, property);
            // The same MLFrame is reused for the fallback analyzer when the primary finds nothing.
            HmsScan[] primary = sparseToArray(scanAnalyzer.analyseFrame(frame));
            // 主分析器无结果时再用回退分析器。
            if (BarcodeDecodeHelper.hasScanResults(primary)) {
                return primary;
            }
            if (scanAnalyzerFallback != null) {
                HmsScan[] wider = sparseToArray(scanAnalyzerFallback.analyseFrame(frame));
                if (BarcodeDecodeHelper.hasScanResults(wider)) {
                    return wider;
                }
            }
        } catch (Exception e) {
            // Analyzer exceptions are logged and end in null, like a miss.
            Log.e(TAG, "decodeNv21 error", e);
        }
        return null;
    }

    private static HmsScan[] sparseToArray(SparseArray<HmsScan> sparse) {
        // A first entry of null counts as no result; later entries are copied as they are.
        if (sparse == null || sparse.size() == 0 || sparse.valueAt(0) == null) {
            return null;
        }
        HmsScan[] results = new HmsScan[sparse.size()];
        for (int i = 0; i < sparse.size(); i++) {
            results[i] = sparse.valueAt(i);
        }
        return results;
    }

    private void saveStillCapture(ImageReader reader) {
        Image image = null;
        FileOutputStream output = null;
        try {
            image = reader.acquireLatestImage();
            // A missing image or no pending file reports "Empty capture image" through the error
            // path.
            if (image == null || pendingCaptureFile == null) {
                notifyCaptureError("Empty capture image");
                return;
            }
            // A JPEG image has one plane with the compressed bytes, which are written to the file
            // unchanged.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            output = new FileOutputStream(pendingCaptureFile);
            output.write(bytes);
            output.flush();
            final String path = pendingCaptureFile.getAbsolutePath();
            Log.i(TAG, "saveStillCapture ok path=" + path);
            // Capture state is cleared before success is posted, so the listener can start the
            // next capture from its callback.
            cancelCaptureTimeout();
            stillCaptureInProgress = false;
            final CaptureListener listener = captureListener;
            captureListener = null;
            pendingCaptureFile = null;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onSuccess(path);
                    }
                }
            });
            // Restarts the preview request unless pausePreview is in effect.
            startRepeatingSafely();
        } catch (Exception e) {
            Log.e(TAG, "saveStillCapture error", e);
            notifyCaptureError("Save image failed");
        } finally {
            // The image and the stream are closed on every path, errors included.
            if (image != null) {
                image.close();
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private void drainReader(ImageReader reader) {
        Image image = null;
        try {
            image = reader.acquireLatestImage();
        } finally {
            if (image != null) {
                image.close();
            }
        }
    }

    private void scheduleCaptureTimeout() {
        // Any earlier timeout is removed so at most one can fire.
        cancelCaptureTimeout();
        captureTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // The check keeps a timeout that runs after the capture already finished from
                // reporting an error.
                if (stillCaptureInProgress && !released) {
                    notifyCaptureError("Capture timeout");
                }
            }
        };
        mainHandler.postDelayed(captureTimeoutRunnable, CAPTURE_TIMEOUT_MS);
    }

    private void cancelCaptureTimeout() {
        if (captureTimeoutRunnable != null) {
            mainHandler.removeCallbacks(captureTimeoutRunnable);
            captureTimeoutRunnable = null;
        }
    }

    private void notifyCaptureError(final String message) {
        // Shared error path for capture and camera failures: logs, clears the capture state, posts
        // onError to the pending listener if there is one and restarts the preview request; with
        // no pending capture the message is only logged.
        Log.e(TAG, message);
        cancelCaptureTimeout();
        stillCaptureInProgress = false;
        final CaptureListener listener = captureListener;
        captureListener = null;
        pendingCaptureFile = null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(message);
                }
            }
        });
        // Does nothing when the session is not ready or the preview is paused, because
        // startRepeatingSafely returns early.
        startRepeatingSafely();
    }

    private void closeCamera() {
        sessionConfigured.set(false);
        try {
            // Session, device and both readers are closed in that order, each in its own try, so
            // one failure does not keep the others open.
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "close session error", e);
        }
        try {
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "close device error", e);
        }
        try {
            if (previewAnalysisReader != null) {
                previewAnalysisReader.close();
                previewAnalysisReader = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "close analysis reader error", e);
        }
        try {
            if (stillCaptureReader != null) {
                stillCaptureReader.close();
                stillCaptureReader = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "close jpeg reader error", e);
        }
        // Returns a permit still held by an open that never called back, so a later openCamera
        // does not wait for it.
        if (cameraOpenCloseLock.availablePermits() == 0) {
            cameraOpenCloseLock.release();
        }
    }

    private void startBackgroundThread() {
        // Calling start() again reuses the existing thread.
        if (backgroundThread != null) {
            return;
        }
        backgroundThread = new HandlerThread("PanelCameraController");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (backgroundThread == null) {
            return;
        }
        // quitSafely still runs messages that are already due; join waits at most 500 ms, after
        // which the references are dropped either way.
        backgroundThread.quitSafely();
        try {
            backgroundThread.join(500);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
        backgroundThread = null;
        backgroundHandler = null;
    }

    private static String chooseBackCameraId(CameraManager manager) throws CameraAccessException {
        String[] ids = manager.getCameraIdList();
        // The first back-facing camera wins; otherwise the first listed camera, or null when none
        // is listed.
        for (String id : ids) {
            CameraCharacteristics chars = manager.getCameraCharacteristics(id);
            Integer facing = chars.get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                return id;
            }
        }
        return ids.length > 0 ? ids[0] : null;
    }

    /**
     * Prefer stream >= minW x minH and <= maxW x maxH, closest to targetW x targetH by area
     * (smaller area on ties); falls back to the largest choice when none fits.
     */
    private static Size chooseStreamSize(Size[] choices, int targetW, int targetH,
                                         int minW, int minH, int maxW, int maxH) {
        if (choices == null || choices.length == 0) {
            // With no offered sizes the target is clamped into the bounds, here giving 1920x1080.
            return new Size(
                    Math.min(Math.max(minW, targetW), maxW),
                    Math.min(Math.max(minH, targetH), maxH));
        }
        List<Size> eligible = new ArrayList<Size>();
        for (Size option : choices) {
            if (option.getWidth() >= minW && option.getHeight() >= minH
                    && option.getWidth() <= maxW && option.getHeight() <= maxH) {
                eligible.add(option);
            }
        }
        if (eligible.isEmpty()) {
            // Reached when every offered size is outside the bounds, e.g. all larger than
            // 1920x1080; the largest area is then used.
            Size largest = Collections.max(Arrays.asList(choices), new CompareSizesByArea());
            Log.e(CAMERA_DEBUG_TAG, "chooseStreamSize fallback largest=" + largest
                    + " (no size >= " + minW + "x" + minH + ")");
            return largest;
        }
        Size best = null;
        long bestDiff = Long.MAX_VALUE;
        long targetArea = (long) targetW * targetH;
        for (Size option : eligible) {
            long area = (long) option.getWidth() * option.getHeight();
            long diff = Math.abs(area - targetArea);
            // Example with target area 2073600: 1920x1080 has diff 0 and beats 1600x1200 with diff
            // 153600; on equal diffs the smaller area is kept.
            if (best == null || diff < bestDiff
                    || (diff == bestDiff && area < (long) best.getWidth() * best.getHeight())) {
                best = option;
                bestDiff = diff;
            }
        }
        return best;
    }

    private static Size chooseOptimalSize(Size[] choices, int width, int height, int maxW, int maxH) {
        if (choices == null || choices.length == 0) {
            // Without offered sizes, the maximum bounds are returned.
            return new Size(maxW, maxH);
        }
        List<Size> bigEnough = new ArrayList<Size>();
        for (Size option : choices) {
            // Candidates lie within the maximum and are at least half the reference size in each
            // dimension; the smallest area among them wins, else the largest offered size.
            if (option.getWidth() <= maxW && option.getHeight() <= maxH
                    && option.getWidth() >= width / 2 && option.getHeight() >= height / 2) {
                bigEnough.add(option);
            }
        }
        if (!bigEnough.isEmpty()) {
            return Collections.min(bigEnough, new CompareSizesByArea());
        }
        return Collections.max(Arrays.asList(choices), new CompareSizesByArea());
    }

    /** CONTROL_AE_TARGET_FPS_RANGE prefers 30fps for stable live preview analysis. */
    private static void applyTargetFpsRange(CameraCharacteristics characteristics,
                                            CaptureRequest.Builder requestBuilder) {
        if (characteristics == null || requestBuilder == null) {
            return;
        }
        Range<Integer>[] ranges = characteristics.get(
                CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (ranges == null || ranges.length == 0) {
            return;
        }
        Range<Integer> best = null;
        for (Range<Integer> range : ranges) {
            // A range with lower at least 30 and upper at most 30 is exactly [30, 30] and ends the
            // search; otherwise the first range reaching 30 is kept. Example: [15, 30], [30, 30]
            // picks [30, 30]; [15, 30], [7, 30] picks [15, 30].
            if (range.getLower() >= 30 && range.getUpper() <= 30) {
                best = range;
                break;
            }
            if (range.getUpper() >= 30 && best == null) {
                best = range;
            }
        }
        if (best != null) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, best);
            Log.i(TAG, "target fps range=" + best);
        }
    }

    private static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // Areas are computed as long so large sizes cannot overflow int, and signum turns the
            // difference into -1, 0 or 1.
            return Long.signum((long) lhs.getWidth() * lhs.getHeight()
                    - (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /** Thread-safe copy of one YUV_420_888 analysis frame (ImageReader reuses planes after close). */
    private static final class YuvFrameCopy {
        /**
         * Copied Y, U and V bytes with each plane's row and pixel strides, so yuv420888CopyToNv21
         * can index them after the Image is closed.
         */
        final int width;
        final int height;
        final byte[] y;
        final byte[] u;
        final byte[] v;
        final int yRowStride;
        final int yPixelStride;
        final int uRowStride;
        final int uPixelStride;
        final int vRowStride;
        final int vPixelStride;

        YuvFrameCopy(int width, int height, byte[] y, byte[] u, byte[] v,
                     int yRowStride, int yPixelStride,
                     int uRowStride, int uPixelStride,
                     int vRowStride, int vPixelStride) {
            this.width = width;
            this.height = height;
            this.y = y;
            this.u = u;
            this.v = v;
            this.yRowStride = yRowStride;
            this.yPixelStride = yPixelStride;
            this.uRowStride = uRowStride;
            this.uPixelStride = uPixelStride;
            this.vRowStride = vRowStride;
            this.vPixelStride = vPixelStride;
        }
    }
}
