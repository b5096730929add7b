/*
 * Records one video clip with the legacy Camera API and MediaRecorder, using a CamcorderProfile
 * resolved from the quality level in the launching Intent, and returns the output path, level and
 * applied profile name as the activity result. onCreate reads the extras, resolves the profile,
 * asks for the microphone and builds a code-only layout; surfaceCreated then opens the back camera
 * and starts preview. The shutter toggles between startRecording, which unlocks the camera and
 * hands it to a MediaRecorder, and stopRecording, which validates the file and finishes. When
 * every microphone source is refused, recording is retried once without audio. Pinch gestures map
 * to camera zoom steps, and surface destruction and onDestroy release the recorder before the
 * camera.
 */
package com.galrino;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * 视频码率档位的自定义录制页：SurfaceView 预览 + Camera + MediaRecorder + 自绘 UI，
 * 按解析出的 CamcorderProfile 录制。
 */
public class VqCaptureActivity extends Activity implements SurfaceHolder.Callback {
  private static final String TAG = "VqCaptureActivity";

  /**
   * EXTRA_OUTPUT, EXTRA_LEVEL and EXTRA_REQUESTED_LEVEL are read on launch and written back into
   * the result Intent; EXTRA_APPLIED_PROFILE is only added to a successful result.
   */
  public static final String EXTRA_LEVEL = "vq_level";
  public static final String EXTRA_MAX_SECONDS = "vq_max_seconds";
  public static final String EXTRA_OUTPUT = "vq_output";
  public static final String EXTRA_REQUESTED_LEVEL = "vq_requested_level";
  public static final String EXTRA_APPLIED_PROFILE = "vq_applied_profile";

  /**
   * Matched in onRequestPermissionsResult to pick out the answer to the microphone request.
   */
  private static final int REQ_RECORD_AUDIO = 113;

  private String mLevel = "hd";
  /**
   * Replaced by 60 in onCreate when the extra is zero or negative; it drives both setMaxDuration
   * and the on-screen counter.
   */
  private int mMaxSeconds = 60;
  private String mOutputPath;
  /**
   * Normalized to "" in onCreate so the result extra is never null; it is echoed back unchanged.
   */
  private String mRequestedLevel = "";

  /**
   * Set once in onCreate, which finishes early when it is null, so later methods use it without a
   * null check; its profile feeds the encoders and its name goes into the result.
   */
  private VideoQualityHelper.ResolvedProfile mResolved;

  /**
   * Held between openCamera and releaseCamera; it is unlocked while MediaRecorder owns it and
   * reconnected after each recording attempt.
   */
  private Camera mCamera;
  private MediaRecorder mRecorder;
  private SurfaceView mPreview;
  private SurfaceHolder mHolder;

  private FrameLayout mRecordBtn;
  private View mRecordInner;
  private TextView mInfoTv;
  private View mCloseBtn;

  /**
   * True between surfaceCreated and surfaceDestroyed; startRecording refuses to run while it is
   * false.
   */
  private boolean mPreviewReady;
  /**
   * Becomes true only after MediaRecorder.start succeeds, so stopRecording and abortAndFinish
   * touch the recorder only for a running recording.
   */
  private boolean mRecording;
  /**
   * When true, configureRecorderSourcesAndProfile makes no audio calls at all.
   */
  private boolean mMuteAudio;
  // 麦克风源均被拒后置位，避免重试时又切回有声录制
  private boolean mAudioUnavailable;
  private CountDownTimer mTimer;

  // ===== 录制变焦 =====
  private static final float MAX_ZOOM = 5.0f;
  private ScaleGestureDetector mScaleDetector;
  private TextView mZoomBadge;
  /**
   * Copy of Camera.getZoomRatios(), in hundredths (100 means 1.0x); null when zoom is unsupported
   * or the list has fewer than two entries.
   */
  private int[] mZoomRatioTable;
  private boolean mZoomSupported;
  /**
   * Current ratio, built up by multiplying pinch scale factors and kept within
   * mZoomBaseRatio..mZoomMaxRatio.
   */
  private float mZoomFactor = 1.0f;
  private float mZoomBaseRatio = 1.0f;
  private float mZoomMaxRatio = 1.0f;
  /**
   * Set after a failed setParameters; it blocks further zoom until openCamera resets it.
   */
  private boolean mZoomBroken;
  private boolean mZoomRecordingFailureToastShown;
  private boolean mZoomUnsupportedToastShown;
  private final Handler mUiHandler = new Handler(Looper.getMainLooper());
  /**
   * -1 means no step is known; openCamera sets it to 0 once the ratio table loads, so a pinch that
   * still maps to step 0 makes no camera call.
   */
  private int mLastZoomStep = -1;
  /**
   * Posted 1500 ms after the latest zoom change to hide the badge, and removed in onDestroy.
   */
  private final Runnable mHideZoomBadge = new Runnable() {
    @Override
    public void run() {
      if (mZoomBadge != null) mZoomBadge.setVisibility(View.GONE);
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent in = getIntent();
    // The normalized value is used for profile resolution, the output file and the result; the raw
    // extra only appears in the log.
    mLevel = VideoQualityHelper.normalizeLevel(in.getStringExtra(EXTRA_LEVEL));
    mRequestedLevel = in.getStringExtra(EXTRA_REQUESTED_LEVEL);
    if (mRequestedLevel == null) mRequestedLevel = "";
    mOutputPath = in.getStringExtra(EXTRA_OUTPUT);
    mMaxSeconds = in.getIntExtra(EXTRA_MAX_SECONDS, 60);
    if (mMaxSeconds <= 0) mMaxSeconds = 60;

    // With no usable output path, the helper creates a file for this level and its absolute path
    // is used.
    if (mOutputPath == null || mOutputPath.length() == 0) {
      mOutputPath = VideoQualityHelper.createOutputFile(this, mLevel).getAbsolutePath();
    }

    mResolved = VideoQualityHelper.resolveProfile(0, mLevel);
    // A null profile means the level cannot be recorded here; the activity cancels before any
    // permission request or UI, so no camera is ever opened.
    if (mResolved == null) {
      Toast.makeText(this, "本机不支持该清晰度档位", Toast.LENGTH_LONG).show();
      setResult(RESULT_CANCELED);
      finish();
      return;
    }
    VideoQualityHelper.rememberApplied(mLevel, mResolved.name);
    Log.e("VqLevel", "VqCapture onCreate extraLevel=" + in.getStringExtra(EXTRA_LEVEL)
        + " mLevel=" + mLevel + " profile=" + mResolved.name
        + " size=" + mResolved.profile.videoFrameWidth + "x" + mResolved.profile.videoFrameHeight
        + " bitrate=" + mResolved.profile.videoBitRate);

    // Runs before the UI so mMuteAudio has its starting value; the user's answer arrives later in
    // onRequestPermissionsResult.
    ensureMicPermission();
    // Fed by the root touch listener; each onScale factor is relative to the previous event, so
    // handlePinchZoom multiplies it into the running zoom.
    mScaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      @Override
      public boolean onScale(ScaleGestureDetector detector) {
        return handlePinchZoom(detector.getScaleFactor());
      }
    });
    buildUi();
  }

  private boolean hasMicPermission() {
    // Below API 23 permissions are granted at install time, so the check counts as passed.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
        || checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
  }

  private void ensureMicPermission() {
    if (hasMicPermission()) {
      mMuteAudio = false;
      return;
    }
    // 先按无声录制兜底，避免拒授权时整链路报错；授权成功后下次录制自动恢复有声
    mMuteAudio = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQ_RECORD_AUDIO);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == REQ_RECORD_AUDIO) {
      // An empty result array, as happens when the request is interrupted, counts as denied and
      // keeps recording silent.
      boolean granted = grantResults != null && grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED;
      mMuteAudio = !granted;
      if (!granted) {
        Toast.makeText(this, "未授权麦克风，将录制无声视频", Toast.LENGTH_LONG).show();
      }
    }
  }

  private void buildUi() {
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(0xFF000000);
    root.setLayoutParams(new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    mPreview = new SurfaceView(this);
    FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    root.addView(mPreview, pp);
    mHolder = mPreview.getHolder();
    // The callback drives the camera lifecycle: surfaceCreated opens the camera, so no camera
    // exists before the surface does.
    mHolder.addCallback(this);
    // Needed for camera preview on very old platform versions and ignored by newer ones.
    mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

    final int pad = dp(12);

    // 关闭按钮（左上角，圆形底 + ✕）
    mCloseBtn = createSystemCloseButton();
    mCloseBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        abortAndFinish();
      }
    });
    FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(dp(40), dp(40));
    clp.gravity = Gravity.TOP | Gravity.START;
    clp.topMargin = pad + dp(24);
    clp.leftMargin = dp(16);
    root.addView(mCloseBtn, clp);

    // 时长
    mInfoTv = new TextView(this);
    mInfoTv.setTextColor(0xFFFFFFFF);
    mInfoTv.setTextSize(18);
    mInfoTv.setGravity(Gravity.CENTER);
    mInfoTv.setVisibility(View.GONE);
    FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    hp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    hp.topMargin = pad + dp(32);
    root.addView(mInfoTv, hp);

    mZoomBadge = new TextView(this);
    mZoomBadge.setTextColor(0xFFFFFFFF);
    mZoomBadge.setTextSize(14);
    mZoomBadge.setGravity(Gravity.CENTER);
    GradientDrawable badgeBg = new GradientDrawable();
    badgeBg.setShape(GradientDrawable.OVAL);
    badgeBg.setColor(0x66000000);
    mZoomBadge.setBackground(badgeBg);
    mZoomBadge.setVisibility(View.GONE);
    FrameLayout.LayoutParams zoomParams =
        new FrameLayout.LayoutParams(dp(58), dp(32));
    zoomParams.gravity = Gravity.TOP | Gravity.END;
    zoomParams.topMargin = pad + dp(26);
    zoomParams.rightMargin = dp(16);
    root.addView(mZoomBadge, zoomParams);
    // The SurfaceView does not consume touches, so pinches over the preview reach the root and
    // feed the scale detector.
    root.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return mScaleDetector != null && mScaleDetector.onTouchEvent(event);
      }
    });

    // 录制按钮（大圆环 + 居中圆点）
    final int btnSize = dp(76);
    final int ringStroke = dp(3);
    final int innerInset = dp(5);
    // With 76, 3 and 5 dp this gives 76 - (5 + 3) * 2 = 60 dp, leaving a 5 dp gap inside the 3 dp
    // ring.
    final int innerSize = btnSize - (innerInset + ringStroke) * 2;
    mRecordBtn = new FrameLayout(this);
    mRecordBtn.setClickable(true);
    mRecordBtn.setFocusable(true);
    GradientDrawable ring = new GradientDrawable();
    ring.setShape(GradientDrawable.OVAL);
    ring.setColor(0x00000000);
    ring.setStroke(ringStroke, 0xFFFFFFFF);
    mRecordBtn.setBackground(ring);

    mRecordInner = new View(this);
    GradientDrawable dot = new GradientDrawable();
    dot.setShape(GradientDrawable.OVAL);
    dot.setColor(0xFFFFFFFF);
    mRecordInner.setBackground(dot);
    FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(innerSize, innerSize);
    ip.gravity = Gravity.CENTER;
    mRecordBtn.addView(mRecordInner, ip);

    mRecordBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // One button both starts and stops; stopRecording(true) finishes the activity whether the
        // file turns out valid or not.
        if (mRecording) {
          stopRecording(true);
        } else {
          startRecording();
        }
      }
    });
    FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(btnSize, btnSize);
    rp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    rp.bottomMargin = dp(48);
    root.addView(mRecordBtn, rp);

    setContentView(root);
  }

  /** 切换快门视觉：未录制白环+白点；录制中白环+红圆点 */
  private void updateShutterAppearance(boolean recording) {
    if (mRecordInner == null) return;
    // A new drawable is built on each call and replaces the dot's background.
    GradientDrawable dot = new GradientDrawable();
    if (recording) {
      dot.setShape(GradientDrawable.OVAL);
      dot.setColor(0xFFE53935); // 红点
    } else {
      dot.setShape(GradientDrawable.OVAL);
      dot.setColor(0xFFFFFFFF); // 白点
    }
    mRecordInner.setBackground(dot);
  }

  /** 半透明圆形底 + 白色 ✕，自绘 */
  private View createSystemCloseButton() {
    final float density = getResources().getDisplayMetrics().density;
    View v = new View(this) {
      private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      private final Paint xPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      {
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(0x66000000);
        xPaint.setStyle(Paint.Style.STROKE);
        xPaint.setColor(0xFFFFFFFF);
        xPaint.setStrokeWidth(2.5f * density);
        xPaint.setStrokeCap(Paint.Cap.ROUND);
      }
      @Override
      protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is half of the shorter side and each cross arm reaches 0.32·r from the
        // centre; a 40 dp button at density 2 gives r = 40 px and off = 12.8 px.
        float r = Math.min(cx, cy);
        canvas.drawCircle(cx, cy, r, bgPaint);
        float off = r * 0.32f;
        canvas.drawLine(cx - off, cy - off, cx + off, cy + off, xPaint);
        canvas.drawLine(cx + off, cy - off, cx - off, cy + off, xPaint);
      }
    };
    v.setContentDescription("关闭");
    v.setClickable(true);
    v.setFocusable(true);
    return v;
  }

  /**
   * 双指缩放：按 Camera.getZoomRatios() clamp，并把缩放倍率映射到最接近的缩放索引；
   * 如果 setParameters(zoom) 失败，就停止变焦并保留已有录制能力。
   */
  private boolean handlePinchZoom(float scaleFactor) {
    // With no zoom support or no camera, the user sees the unsupported toast at most once per
    // activity instance.
    if (!mZoomSupported || mCamera == null) {
      showZoomUnsupportedToastOnce();
      return false;
    }
    if (mZoomBroken) return false;
    // Zero, negative or NaN factors are dropped because they would zero the ratio or poison the
    // clamps.
    if (scaleFactor <= 0f || Float.isNaN(scaleFactor)) return false;
    // Example: current 2.0x and a pinch factor of 1.1 give 2.2x, which is then clamped and mapped
    // to the nearest table step.
    float newZoom = mZoomFactor * scaleFactor;
    if (newZoom < mZoomBaseRatio) newZoom = mZoomBaseRatio;
    if (newZoom > mZoomMaxRatio) newZoom = mZoomMaxRatio;
    int zoomStep = nearestZoomStep(newZoom);
    if (zoomStep < 0) {
      showZoomUnsupportedToastOnce();
      return false;
    }
    // No camera call when the step is unchanged; mZoomFactor also keeps its old value in that
    // case.
    if (zoomStep == mLastZoomStep) return false;
    try {
      Camera.Parameters params = mCamera.getParameters();
      params.setZoom(zoomStep);
      mCamera.setParameters(params);
      mZoomFactor = newZoom;
      mLastZoomStep = zoomStep;
      updateZoomBadge();
      return true;
    } catch (Exception e) {
      Log.w(TAG, "pinch zoom failed, recording=" + mRecording, e);
      mZoomBroken = true;
      if (!mZoomRecordingFailureToastShown) {
        mZoomRecordingFailureToastShown = true;
        Toast.makeText(this, "当前机型录制中不支持缩放", Toast.LENGTH_SHORT).show();
      }
      return false;
    }
  }

  /**
   * Linear scan for the table entry closest to the ratio. For a table [100, 150, 200] and ratio
   * 1.7 the distances are 0.7, 0.2 and 0.3, so index 1 wins; ties keep the earlier index because
   * of the strict comparison.
   */
  private int nearestZoomStep(float ratio) {
    if (mZoomRatioTable == null || mZoomRatioTable.length <= 1) return -1;
    int best = 0;
    float bestDis = Float.MAX_VALUE;
    for (int i = 0; i < mZoomRatioTable.length; i++) {
      float dis = Math.abs((mZoomRatioTable[i] / 100.0f) - ratio);
      if (dis < bestDis) {
        bestDis = dis;
        best = i;
      }
    }
    return best;
  }

  private void updateZoomBadge() {
    if (mZoomBadge == null) return;
    // Locale.US keeps '.' as the decimal point. Removing the pending hide before re-posting
    // restarts the 1500 ms delay on every zoom change.
    mZoomBadge.setText(String.format(Locale.US, "%.1fx", mZoomFactor));
    mZoomBadge.setVisibility(View.VISIBLE);
    mUiHandler.removeCallbacks(mHideZoomBadge);
    mUiHandler.postDelayed(mHideZoomBadge, 1500);
  }

  private void showZoomUnsupportedToastOnce() {
    if (mZoomUnsupportedToastShown) return;
    mZoomUnsupportedToastShown = true;
    Toast.makeText(this, "当前机型不支持录制缩放", Toast.LENGTH_SHORT).show();
  }

  private int dp(int v) {
    // Scales by display density and rounds to the nearest pixel.
    return Math.round(v * getResources().getDisplayMetrics().density);
  }

  // ============ SurfaceHolder.Callback ============

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // The flag is set before openCamera so a shutter tap after the preview starts passes
    // startRecording's guard.
    mPreviewReady = true;
    openCamera();
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    // 预览方向固定为竖屏(90度)，暂不旋转
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    mPreviewReady = false;
    // A recording can't outlive its surface: it is dropped, and the timer and shutter go back to
    // idle, so the screen comes back ready for a new one.
    if (mRecording) {
      mRecording = false;
      stopRecording(false);
      //noinspection ResultOfMethodCallIgnored
      new File(mOutputPath).delete();
    }
    // The recorder goes first because it is using both the camera and this surface.
    releaseRecorder();
    releaseCamera();
  }

  private void openCamera() {
    try {
      mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
      Camera.Parameters params = mCamera.getParameters();
      // Continuous video focus is applied only when the camera lists it.
      if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        mCamera.setParameters(params);
      }

      // All zoom state is reset on each open so values from an earlier camera session do not carry
      // over.
      mZoomSupported = params.isZoomSupported();
      mZoomFactor = 1.0f;
      mZoomBaseRatio = 1.0f;
      mZoomMaxRatio = 1.0f;
      mZoomBroken = false;
      mLastZoomStep = -1;
      mZoomRatioTable = null;

      if (mZoomSupported) {
        try {
          List<Integer> ratios = params.getZoomRatios();
          if (ratios != null && ratios.size() > 1) {
            mZoomRatioTable = new int[ratios.size()];
            for (int i = 0; i < ratios.size(); i++) {
              mZoomRatioTable[i] = ratios.get(i);
            }
            mZoomBaseRatio = mZoomRatioTable[0] / 100.0f;
            // The base is the first entry and the maximum is the last entry capped at MAX_ZOOM;
            // for a table ending at 800, the maximum is min(5.0, 8.0) = 5.0.
            mZoomMaxRatio = Math.min(MAX_ZOOM, mZoomRatioTable[mZoomRatioTable.length - 1] / 100.0f);
            mLastZoomStep = 0;
          } else {
            mZoomSupported = false;
          }
        } catch (Exception e) {
          mZoomSupported = false;
        }
      }

      // Preview is rotated a fixed 90 degrees for portrait, matching setOrientationHint(90) on the
      // recorder.
      mCamera.setDisplayOrientation(90);
      mCamera.setPreviewDisplay(mHolder);
      mCamera.startPreview();
    } catch (Exception e) {
      Log.e(TAG, "openCamera failed", e);
      Toast.makeText(this, "无法打开相机: "
          + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()),
          Toast.LENGTH_LONG).show();
      // Any failure while opening or configuring the camera cancels the activity.
      setResult(RESULT_CANCELED);
      finish();
    }
  }

  // ============ 录制控制 ============

  private void startRecording() {
    // Taps before preview, without a camera, or during a recording are ignored.
    if (!mPreviewReady || mCamera == null || mRecording) return;
    // 若启动时未先询问麦克风权限、之后才被授予，这里自动改回有声，并按最终状态配置/兜底
    if (hasMicPermission() && !mAudioUnavailable) mMuteAudio = false;

    File out = new File(mOutputPath);
    File dir = out.getParentFile();
    if (dir != null && !dir.exists()) {
      //noinspection ResultOfMethodCallIgnored
      dir.mkdirs();
    }

    // 释放预览，让 MediaRecorder 接管相机
    try {
      mCamera.stopPreview();
    } catch (Exception ignore) {
    }

    try {
      // The camera must be unlocked before MediaRecorder can take it through setCamera.
      mCamera.unlock();

      mRecorder = new MediaRecorder();
      mRecorder.setCamera(mCamera);
      // Sources and output format are set there first; the output file and preview surface must
      // follow setOutputFormat.
      configureRecorderSourcesAndProfile();

      mRecorder.setOutputFile(mOutputPath);
      mRecorder.setPreviewDisplay(mHolder.getSurface());
      // 竖屏录制：纠正容器方向，让输出视频方向与拍摄意图（竖屏）一致
      mRecorder.setOrientationHint(90);

      // Example: 60 s gives 60000 ms; when the limit is reached, the info listener calls
      // stopRecording(true), which keeps the file.
      mRecorder.setMaxDuration(mMaxSeconds * 1000);
      mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
          if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            stopRecording(true);
          }
        }
      });

      mRecorder.prepare();
      mRecorder.start();
      // Set only after start succeeds, so any exception above leaves the activity in the
      // not-recording state.
      mRecording = true;
      // 切换 UI：禁用关闭按钮、显示时长、快门变红点
      if (mCloseBtn != null) {
        mCloseBtn.setEnabled(false);
        mCloseBtn.setAlpha(0.4f);
      }
      updateShutterAppearance(true);
      startCountdown();
    } catch (Exception e) {
      Log.e(TAG, "startRecording failed", e);
      String msg = (e.getMessage() != null) ? e.getMessage() : e.getClass().getSimpleName();
      // setAudioSource 被拒：该机型无可用麦克风源，降级为无声录制再试一次
      if (!mMuteAudio && msg != null && msg.toLowerCase().contains("audiosource")) {
        Log.w(TAG, "retry mute recording after setAudioSource failed");
        releaseRecorder();
        try { mCamera.reconnect(); } catch (Exception ignore) { }
        mMuteAudio = true;
        mAudioUnavailable = true;
        Toast.makeText(this, "麦克风不可用，改为无声录制", Toast.LENGTH_SHORT).show();
        startRecording();
        return;
      }
      // For other failures the activity stays open: the recorder is released, and the camera is
      // reconnected with preview restarted so the user can try again.
      Toast.makeText(this, "开始录制失败: " + msg, Toast.LENGTH_LONG).show();
      releaseRecorder();
      try {
        mCamera.reconnect();
        mCamera.setPreviewDisplay(mHolder);
        mCamera.startPreview();
      } catch (Exception e2) {
        Log.e(TAG, "recover preview failed", e2);
      }
    }
  }

  /**
   * 按麦克风可用性配置录制源与编码参数。
   * - mMuteAudio=false：依次尝试 MIC → CAMCORDER → DEFAULT，启用音频编码
   * - mMuteAudio=true ：只设视频源，跳过全部音频 API
   */
  private void configureRecorderSourcesAndProfile() {
    CamcorderProfile p = mResolved.profile;
    if (!mMuteAudio) {
      int[] audioSources = {
          MediaRecorder.AudioSource.MIC,
          MediaRecorder.AudioSource.CAMCORDER,
          MediaRecorder.AudioSource.DEFAULT
      };
      RuntimeException lastError = null;
      // Sources are tried in order MIC, CAMCORDER, DEFAULT. A refused source is replaced by a
      // fresh recorder bound to the camera before the next try; if all three fail, the last
      // exception goes to startRecording's catch.
      for (int source : audioSources) {
        try {
          mRecorder.setAudioSource(source);
          lastError = null;
          break;
        } catch (RuntimeException re) {
          lastError = re;
          Log.w(TAG, "setAudioSource " + source + " failed, try next", re);
          releaseRecorder();
          mRecorder = new MediaRecorder();
          mRecorder.setCamera(mCamera);
        }
      }
      if (lastError != null) throw lastError;
      // The video source is set after the audio source, and before applyProfileEncoders sets the
      // output format.
      mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
      applyProfileEncoders(p, true);
    } else {
      // 无声：不调用任何音频 API
      mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
      applyProfileEncoders(p, false);
    }
  }

  private void applyProfileEncoders(CamcorderProfile p, boolean withAudio) {
    // The output format comes before all encoder settings; audio settings are applied only when an
    // audio source was set.
    mRecorder.setOutputFormat(p.fileFormat);
    mRecorder.setVideoFrameRate(p.videoFrameRate);
    mRecorder.setVideoSize(p.videoFrameWidth, p.videoFrameHeight);
    mRecorder.setVideoEncodingBitRate(p.videoBitRate);
    mRecorder.setVideoEncoder(p.videoCodec);
    if (withAudio) {
      mRecorder.setAudioEncodingBitRate(p.audioBitRate);
      mRecorder.setAudioChannels(p.audioChannels);
      mRecorder.setAudioSamplingRate(p.audioSampleRate);
      mRecorder.setAudioEncoder(p.audioCodec);
    }
  }

  private void startCountdown() {
    if (mTimer != null) mTimer.cancel();
    if (mInfoTv != null) {
      mInfoTv.setVisibility(View.VISIBLE);
      mInfoTv.setText("00:00");
    }
    // Display only: ticks every second and shows elapsed time. Example: with 60 s, a tick at 47000
    // ms left shows (60000 - 47000) / 1000 = 13, i.e. "00:13"; 125 s elapsed would show "02:05".
    mTimer = new CountDownTimer(mMaxSeconds * 1000L, 1000L) {
      @Override
      public void onTick(long ms) {
        long elapsed = (mMaxSeconds * 1000L - ms) / 1000L;
        if (mInfoTv != null) {
          long s = elapsed % 60L;
          long m = elapsed / 60L;
          mInfoTv.setText(String.format(Locale.US, "%02d:%02d", m, s));
        }
      }

      @Override
      public void onFinish() {
        // onInfoListener 已处理最长时长
      }
    };
    mTimer.start();
  }

  private void stopRecording(boolean success) {
    // The timer and UI are reset even when nothing is recording; after that the method returns
    // early.
    if (mTimer != null) {
      mTimer.cancel();
      mTimer = null;
    }
    if (mInfoTv != null) mInfoTv.setVisibility(View.GONE);
    // 恢复关闭按钮可点击 + 快门变白点
    if (mCloseBtn != null) {
      mCloseBtn.setEnabled(true);
      mCloseBtn.setAlpha(1.0f);
    }
    updateShutterAppearance(false);
    if (!mRecording) {
      return;
    }
    mRecording = false;
    try {
      // MediaRecorder.stop throws when no valid data was recorded, so that case is treated as a
      // failure.
      mRecorder.stop();
    } catch (Exception e) {
      success = false;
    }
    releaseRecorder();
    try {
      if (mCamera != null) {
        // Reconnect takes the camera lock back from the released recorder.
        mCamera.reconnect();
      }
    } catch (Exception ignore) {
    }

    File out = new File(mOutputPath);
    // Success needs a clean stop and a non-empty file; otherwise the result is cancelled. Both
    // paths finish the activity.
    if (!success || !out.exists() || out.length() <= 0) {
      Toast.makeText(this, "录制失败", Toast.LENGTH_LONG).show();
      setResult(RESULT_CANCELED);
      finish();
      return;
    }

    // Only a file that passed the checks is handed to the media store.
    VideoQualityHelper.notifyMediaStore(this, out);

    Intent res = new Intent();
    // Carries the path, the normalized level, the raw requested level and the profile name that
    // was actually applied.
    res.putExtra(EXTRA_OUTPUT, mOutputPath);
    res.putExtra(EXTRA_LEVEL, mLevel);
    res.putExtra(EXTRA_REQUESTED_LEVEL, mRequestedLevel);
    res.putExtra(EXTRA_APPLIED_PROFILE, mResolved.name);
    setResult(RESULT_OK, res);
    finish();
  }

  private void abortAndFinish() {
    // A running recording is stopped and its partial file deleted; when nothing is recording, the
    // result is simply cancelled.
    if (mRecording) {
      try {
        mRecorder.stop();
      } catch (Exception ignore) {
      }
      releaseRecorder();
      File out = new File(mOutputPath);
      if (out.exists()) {
        //noinspection ResultOfMethodCallIgnored
        out.delete();
      }
    }
    setResult(RESULT_CANCELED);
    finish();
  }

  private void releaseRecorder() {
    if (mRecorder != null) {
      try {
        // The field is nulled afterwards, so repeated calls (from surfaceDestroyed, then
        // onDestroy) do nothing.
        mRecorder.reset();
        mRecorder.release();
      } catch (Exception ignore) {
      }
      mRecorder = null;
    }
  }

  private void releaseCamera() {
    // Exceptions from stopPreview or release are ignored, and the field is nulled so a second call
    // does nothing.
    if (mCamera != null) {
      try {
        mCamera.stopPreview();
        mCamera.release();
      } catch (Exception ignore) {
      }
      mCamera = null;
    }
  }

  @Override
  protected void onDestroy() {
    // Runs the same recorder-then-camera release; these calls do nothing if surfaceDestroyed
    // already released both.
    if (mTimer != null) mTimer.cancel();
    mUiHandler.removeCallbacks(mHideZoomBadge);
    releaseRecorder();
    releaseCamera();
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // Back behaves like the close button, deleting any partial recording.
    abortAndFinish();
  }
}
