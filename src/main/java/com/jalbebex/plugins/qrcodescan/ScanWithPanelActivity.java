package com.jalbebex.plugins.qrcodescan;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.jalbebex.app.R;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫码面板模式Activity
 * 集成实时相机预览 + 相册图片网格浏览/选择
 * 支持扫码、选图(追加拍照)
 */
public class ScanWithPanelActivity extends AppCompatActivity {

    private static final String TAG = "ScanWithPanelActivity";
    /** Toast 单关键字过滤，Logcat 搜索此 tag。*/
    private static final String QR_TOAST_TAG = "Qrcodescan-Toast";
    /**
     * Prepended to every message that logQrToast writes under QR_TOAST_TAG, and to the
     * decode-start line in submitAlbumDecode, so all user-facing toasts can be found with one
     * search.
     */
    private static final String QR_TOAST_PREFIX = "【Qrcodescan-Toast】";
    /** 相册解码链路 tag。 */
    private static final String ALBUM_DECODE_TAG = "AlbumDecode";
    /** 相册宫格加载日志。 */
    private static final String ALBUM_GRID_TAG = "AlbumGrid";
    /** 接口回调链路日志 tag。 */
    private static final String PANEL_CALLBACK_TAG = "PanelCallback";

    /** 扫码框边长（dp） */
    private static final int SCAN_FRAME_SIZE_DP = 240;
    /**
     * Used twice: as the cap on collapsed grid height and as the target cell height for adaptive
     * columns. On a 2400 px tall screen the cap is 720 px.
     */
    private static final float COLLAPSED_GRID_SCREEN_RATIO = 0.3f;
    /** 展开网格至少比收起态高出的 dp。 */
    private static final int GRID_EXPAND_MIN_DELTA_DP = 200;
    /** 快门与模式条间距（dp）。 */
    private static final int SHUTTER_MODE_GAP_DP = 10;
    /**
     * Both the expanded-grid target and the last ceiling applied in recalculateGridHeights, so it
     * overrides the GRID_EXPAND_MIN_DELTA_DP floor on short screens.
     */
    private static final float EXPANDED_GRID_SCREEN_RATIO = 0.7f;
    /** 模式提示与扫码框/快门的间距（dp）。 */
    private static final int MODE_HINT_GAP_DP = 20;
    /** 模式提示左右边距（dp），高度自适应。 */
    private static final int MODE_HINT_HORIZONTAL_PAD_DP = 35;
    /** 等待布局测量完成的最大重试次数。 */
    private static final int MAX_LAYOUT_MEASURE_RETRIES = 30;
    /**
     * Column value meaning "adaptive". It is also the fallback when neither columns extra is
     * present, and in that case recalculateGridHeights recomputes the count on every call.
     */
    private static final int COLUMNS_AUTO = 0;
    /**
     * Shown under the scan frame when mode_hints is missing or barcode.text is blank.
     * parseModeHints resets barcodeHintText to it before reading the JSON.
     */
    private static final String DEFAULT_BARCODE_HINT_TEXT = "扫码快速识别商品条码、小票二维码";

    /**
     * 当前活动的扫码面板实例（单面板约束）。
     */
    private static volatile ScanWithPanelActivity currentInstance = null;
    /** 当前有效会话的回调上下文 */
    private static volatile CallbackContext sCallbackContext = null;
    /**
     * Session id paired with sCallbackContext; 0 means no active session.
     * rebindCallbackContextIfNeeded compares the panel's own session id with it before adopting
     * the static context.
     */
    private static volatile long sActiveCallbackSessionId = 0L;

    /**
     * Returns the panel recorded in onCreate, or null after that panel's onDestroy. Because the
     * field is volatile, callers on other threads see the latest write.
     */
    public static ScanWithPanelActivity getCurrentInstance() {
        return currentInstance;
    }

    /**
     * Publishes the context and its session id together. A panel started with the same
     * EXTRA_CALLBACK_SESSION_ID picks it up in onCreate or on any later rebind.
     */
    public static void setCallbackContext(CallbackContext ctx, long sessionId) {
        sCallbackContext = ctx;
        sActiveCallbackSessionId = sessionId;
    }

    /**
     * Lets callers check which session currently owns sCallbackContext before they replace or
     * clear it.
     */
    public static long getActiveCallbackSessionId() {
        return sActiveCallbackSessionId;
    }

    /** 仅当 session 仍为当前有效会话时清理，避免旧页 onDestroy 误清新面板回调 */
    public static void clearCallbackContextIfSession(long sessionId) {
        // The sessionId > 0 guard means a panel launched without a session id (0) can never clear
        // another panel's callback.
        if (sessionId > 0 && sessionId == sActiveCallbackSessionId) {
            sCallbackContext = null;
            sActiveCallbackSessionId = 0L;
        }
    }

    /**
     * Unlike clearCallbackContextIfSession, this clears the context whatever session owns it.
     */
    public static void clearCallbackContext() {
        sCallbackContext = null;
        sActiveCallbackSessionId = 0L;
    }

    // ===== Intent extra keys =====
    public static final String EXTRA_CALLBACK_SESSION_ID = "callback_session_id";
    /**
     * Boolean, default false. Passed to ResultBuilder when building pick_image and take_photo
     * payloads in returnImageData.
     */
    public static final String EXTRA_RETURN_BASE64 = "return_base64";
    /**
     * Int, default 90. Used both as the quality for captureStill and as the quality handed to
     * ResultBuilder for returned images.
     */
    public static final String EXTRA_COMPRESS_QUALITY = "compress_quality";
    /**
     * When missing or empty, resolveFileProviderAuthority substitutes the package name plus
     * ".fileProvider".
     */
    public static final String EXTRA_FILE_PROVIDER_AUTHORITY = "file_provider_authority";
    /**
     * Default true. When false, applyFeatureVisibility hides the grid and toggle, and
     * onAlbumPermissionChanged returns at once, so no album permission is requested.
     */
    public static final String EXTRA_ALLOW_ALBUM = "allow_album";
    /**
     * Default true. When false, shouldUseRemoteViewLive and shouldUseDiyPreview both return false,
     * so neither camera backend is started, and the shutter stays hidden.
     */
    public static final String EXTRA_ALLOW_CAMERA = "allow_camera";
    /** 是否为专业版 */
    public static final String EXTRA_IS_PRO = "is_pro";
    /** 非专业版用户使用商品图片模式时的提示文案 */
    public static final String EXTRA_PRO_VERSION_TOAST = "pro_version_toast";
    /**
     * Default 100. Number of MediaStore rows fetched per page, and the threshold that decides
     * hasMoreData.
     */
    public static final String EXTRA_PAGE_SIZE = "page_size";
    /**
     * Default "date_desc". Only the value "date_asc" changes behaviour in this class:
     * refreshAlbumAfterResumeIfNeeded then compares list tails and appends new images instead of
     * prepending them.
     */
    public static final String EXTRA_SORT_BY = "sort_by";
    /**
     * Read before EXTRA_GRID_COLUMNS, which serves only as its fallback. 0 selects adaptive
     * columns; any other value is clamped to 2..6.
     */
    public static final String EXTRA_COLUMNS = "columns";
    public static final String EXTRA_GRID_COLUMNS = "grid_columns";
    /**
     * The value "goods" opens the panel in the picture (search) mode; any other value, or none,
     * opens barcode mode.
     */
    public static final String EXTRA_INITIAL_TAB_TYPE = "initial_tab_type";
    /**
     * Bitmask handed to RemoteView.Builder.setFormat, PanelCameraController.start and
     * BarcodeDecodeHelper.decodeRobust; 0 is kept as the all-formats value.
     */
    public static final String EXTRA_SCAN_FORMATS = "scan_formats";
    /** 扫码成功后是否自动关闭面板（默认 true） */
    public static final String EXTRA_AUTO_CLOSE_PANEL = "auto_close_panel";
    /** 锁定竖屏 */
    public static final String EXTRA_LOCK_PORTRAIT = "lock_portrait";
    public static final String EXTRA_SCAN_PANEL_HEIGHT = "scan_panel_height";
    /**
     * JSON string read by parseModeHints, with optional "barcode" {show, text} and "goods" {text}
     * objects.
     */
    public static final String EXTRA_MODE_HINTS = "mode_hints";
    /**
     * Long, default 0. Passed to ImageQueryManager.setMaxFileSize; isFileSizeAllowed applies it
     * before any pick is decoded or returned.
     */
    public static final String EXTRA_MAX_FILE_SIZE = "max_file_size";

    /**
     * Printed before and after each live scan success log so the hit stands out in Logcat.
     */
    private static final String LIVE_SCAN_LOG_SEP =
            "--------------------------------------------------";

    // ===== 相册选图常量 =====
    private static final String IMAGE_MODE_SCAN = "scan";
    /**
     * Picture (goods) mode. In this mode the shutter shows, the DIY preview runs without decoding,
     * and picks are returned as image data instead of being decoded.
     */
    private static final String IMAGE_MODE_SEARCH = "search";
    private static final int REQUEST_CAMERA_PERMISSION = 0x2001;
    private static final int REQUEST_ALBUM_PERMISSION = 0x2002;
    /**
     * Cap on images added from one system picker session. It is sent to the photo picker as its
     * limit and is also enforced by truncation in handleAddMoreImagesResult.
     */
    private static final int MAX_ADD_MORE_PER_PICK = 30;
    /**
     * The only request code that onActivityResult acts on.
     */
    private static final int REQUEST_ADD_MORE_IMAGES = 0x2005;
    /**
     * String forms of MediaStore.ACTION_PICK_IMAGES and EXTRA_PICK_IMAGES_MAX; the photo picker is
     * used only on Android 13 and later, after isPickImagesAvailable confirms it resolves.
     */
    private static final String ACTION_PICK_IMAGES = "android.provider.action.PICK_IMAGES";
    private static final String EXTRA_PICK_IMAGES_MAX = "android.provider.extra.PICK_IMAGES_MAX";

    // ===== Views =====
    private FrameLayout scanContainer;
    private ImageView ivScanFrame;
    private ImageView ivScanLine;
    private View shutterContainer;
    private View modeStripContainer;
    private ImageView btnCaptureShutter;
    /**
     * Created in initViews, triggered for every live result that passes the debounce, and closed
     * in onDestroy.
     */
    private BeepManager beepManager;
    private RecyclerView imageGrid;
    /**
     * Per-panel copy of the callback. rebindCallbackContextIfNeeded refreshes it before each send,
     * so it may change after onCreate once the plugin registers the session.
     */
    private CallbackContext callbackContext;
    private FrameLayout imageGridWrapper;
    private ImageView expandToggle;
    private RadioGroup rgImageMode;
    private LinearLayout llPermissionHint;
    private TextView tvPermissionHint;
    private ShimmerFrameLayout shimmerView;
    private GridLayout shimmerGrid;
    private TextView tvModeHint;

    // ===== Camera preview =====
    /** HMS RemoteView（实时扫码） */
    private RemoteView panelRemoteView;
    /**
     * Saved state handed to RemoteView.onCreate exactly once and then set to null, so RemoteViews
     * rebuilt later (after mode switches or resume) start with no saved state.
     */
    private Bundle remoteViewSavedState;
    /**
     * True from a successful RemoteView.onCreate until its onDestroy; resumeRemoteViewInternal and
     * releaseRemoteViewOnly check it before calling lifecycle methods.
     */
    private boolean remoteViewCreated = false;
    /** 与 Activity onResume/onPause 对齐，防重复 RemoteView.onResume。 */
    private boolean remoteViewResumed = false;
    /** 等待容器布局完成后再初始化相机 */
    private boolean cameraInitPending;
    /** 当前是否处于实时扫码 */
    private boolean isScanning = true;

    /** Activity 是否处于 resumed 状态 */
    private boolean activityResumed = false;

    // ===== Scan line =====
    private final Handler cameraSwitchHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs the scan-line loop on the main thread; it is separate from cameraSwitchHandler, so
     * stopping the line never cancels an overlay hide.
     */
    private final Handler scanLineHandler = new Handler(Looper.getMainLooper());
    /**
     * True while the line loop is armed. updateScanFrameOverlay starts a new loop only when this
     * is false.
     */
    private boolean scanLineAnimating;
    private boolean scanLineMovingDown = true;
    /**
     * Pixels between the top inset of the scan frame and the line; it bounces between 0 and the
     * maxOffset computed in startScanLineAnimation.
     */
    private int scanLineOffset;
    private Runnable scanLineRunnable;
    /** 当前扫码框在容器中的边界（与预览/RemoteView BoundingBox 一致） */
    private final Rect currentScanBox = new Rect();

    // ===== 稳定布局（扫码↔宫格切换时容器/快门不跳变） =====
    /** 全屏容器高度，一次性定格 */
    private int fixedScanContainerHeight = -1;
    /**
     * Counts re-posts in prepareFixedLayoutAndCamera while waiting for measured heights;
     * forceRefreshAfterOrientationChange resets it to 0.
     */
    private int layoutMeasureRetryCount = 0;
    /** 相册解码、宫格展开、选图或拍照时暂停实时扫码结果处理 */
    private boolean liveScanDecodePaused = false;

    // ===== callback + state =====
    private File pendingCaptureOutputFile;
    /** 自定义相机预览控制器（拍照/选图模式） */
    private PanelCameraController panelCameraController;
    /** 自定义相机预览的 TextureView（叠在容器最底层） */
    private TextureView previewTextureView;
    /** 图片解码中的加载遮罩 */
    private View decodeLoadingOverlay;
    /** 切换相机后端时的遮罩 */
    private View cameraSwitchOverlay;
    /**
     * Pending delayed hide of the switch overlay. Each new hide request cancels it first, so only
     * the most recent delay takes effect.
     */
    private Runnable hideCameraSwitchOverlayRunnable;
    /** 快门容器底部 margin 已固定，不再跟随宫格动画 */
    private boolean shutterPositionFixed = false;
    /**
     * Bottom margin given to the shutter by applyFixedShutterPosition: collapsed grid height plus
     * mode strip height plus the gap.
     */
    private int fixedShutterBottomMargin = 0;
    /** 最近一次处理的屏幕方向 */
    private int lastHandledOrientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Coalesces mode-hint layout requests into one posted run. It is cleared at the start of that
     * run, so layoutModeHint can itself schedule another pass.
     */
    private boolean modeHintLayoutScheduled = false;
    /**
     * Re-checks visibility when it finally runs, because the hint may have been hidden between
     * scheduling and the next frame.
     */
    private final Runnable modeHintLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            modeHintLayoutScheduled = false;
            if (tvModeHint != null && tvModeHint.getVisibility() == View.VISIBLE) {
                layoutModeHint();
            }
        }
    };

    // ===== 模式提示 =====
    /** 扫码模式提示：mode_hints.barcode */
    private boolean barcodeHintShow = true;
    private String barcodeHintText = DEFAULT_BARCODE_HINT_TEXT;

    /** 选图模式提示：mode_hints.goods.text */
    private String goodsHintText = "";

    /**
     * When false, checkProVersion blocks every entry to goods handling: switching the radio to
     * goods, tapping the shutter or a grid image in goods mode, and confirming a goods image each
     * stop with a PRO_REQUIRED notice.
     */
    private boolean isPro = false;
    /**
     * Default message for PRO_REQUIRED; parseIntentParams restores it when EXTRA_PRO_VERSION_TOAST
     * is null or empty.
     */
    private String proVersionToast = "商品图片模式需要专业版，请升级后尝试";
    /**
     * Drives nearly every branch in the class: backend choice, scan-frame geometry, hint text,
     * shutter visibility, the result tab name and type, and whether a pick is decoded or returned.
     */
    private String currentImageMode = IMAGE_MODE_SCAN;
    /**
     * Together with lastLiveScanTime this holds the debounce state for shouldEmitLiveScanResult;
     * resetLiveScanDebounce clears both.
     */
    private String lastLiveScanResult = null;
    private long lastLiveScanTime = 0L;
    /**
     * Set by takePhoto and cleared only by finishInAppCapture. While true, shouldUseDiyPreview
     * forces the DIY camera, new captures and picks get a busy notice, and mode changes are
     * deferred.
     */
    private boolean isCapturing = false;
    /**
     * Volatile because it is read while results are built on imageDataExecutor; it is set and
     * cleared on the main thread. While true, RemoteView is not used and another returnImageData
     * call is refused.
     */
    private volatile boolean isReturningImageData = false;
    /** 关闭面板进行中，防重复 finish */
    private volatile boolean isFinishingGracefully = false;
    /** 拍照/返回图片期间切换了模式，结束后再同步相机后端 */
    private boolean pendingModeRestart = false;
    /**
     * Reset to 0 in takePhoto and raised on each failed attempt. With CAPTURE_MAX_RETRIES at 2,
     * captureStill is called at most three times per shutter press.
     */
    private int captureRetryCount = 0;
    /**
     * Timeout armed before every capture attempt, so each retry gets a fresh 10 seconds.
     */
    private static final long CAPTURE_WATCHDOG_MS = 10_000L;
    private static final int CAPTURE_MAX_RETRIES = 2;
    private Runnable captureWatchdogRunnable;
    /**
     * Used for the capture watchdog and for re-posting closeScanPanelGracefully and its onFinished
     * callback onto the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Latest decode submission. cancel(true) interrupts its thread, and isDecodeStale treats an
     * interrupted thread as stale.
     */
    private volatile Future<?> currentDecodeFuture;
    /**
     * Created lazily by ensureAlbumDecodeExecutor and shut down with shutdownNow in onDestroy.
     */
    private ExecutorService albumDecodeExecutor;
    /** 防快速连点：每次 submit +1，过期任务跳过结果。 */
    private volatile int decodeGeneration = 0;
    /** 相册/拍照解码期间置 true，宫格放大时不得经 syncScanBackend 拉起实时扫码。 */
    private volatile boolean albumDecodeInProgress = false;

    /** Activity 发生暂停时置 true，为了在回到相机页时重新出图 */
    private boolean wasPaused = false;

    // ===== 选图功能成员变量 =====
    private ImageLoader imageLoader;
    private ImageQueryManager imageQueryManager;
    private PermissionManager permissionManager;
    private PermissionManager.PermissionStatus albumPermissionStatus;
    private Runnable pendingAlbumPermissionAction;
    private UriPersistenceManager uriPersistenceManager;
    /**
     * Single-thread executor for returnImageData payload building, kept apart from the decode
     * executor so an image return never waits behind a barcode decode.
     */
    private ExecutorService imageDataExecutor;
    /**
     * Absolute path of the current capture's temporary file; deleteTempPhotoFile clears it only
     * when it deletes that same path.
     */
    private String photoFilePath;

    /**
     * Backing list for ImageAdapter. In partial mode the adapter adds an "add more" cell at
     * position 0, so adapter position equals list index plus one.
     */
    private List<ImageQueryManager.AlbumImage> albumImages = new ArrayList<>();
    private ImageAdapter imageAdapter;
    /**
     * Overwritten by parseIntentParams from EXTRA_PAGE_SIZE.
     */
    private int pageSize = 100;
    private String sortBy = "date_desc";
    private int currentPage = 0;
    /**
     * Guards both the first load and paging so only one MediaStore query is in flight at a time.
     */
    private boolean isLoadingMore = false;
    /**
     * False once a page comes back shorter than pageSize, and always false in partial mode, where
     * loadPersistedImages sets it.
     */
    private boolean hasMoreData = true;

    private int columns = 3;
    private boolean columnsAuto = true;
    private boolean isGridExpanded = false;
    /**
     * Pixel heights computed by recalculateGridHeights; toggleImageGrid animates between them.
     */
    private int collapsedGridHeight = 0;
    private int expandedGridHeight = 0;

    private boolean allowAlbum = true;
    private boolean allowCamera = true;
    /** 扫码成功后是否自动关闭面板 */
    private boolean autoClosePanel = true;
    /** 是否返回图片 Base64（默认 false） */
    private boolean returnBase64 = false;
    private int compressQuality = 90;
    private String fileProviderAuthority;
    /**
     * True when album access is PARTIAL. The grid then shows persisted URIs plus the "add more"
     * cell, scrolling never pages, and resume refresh is skipped.
     */
    private boolean isPartialMode = false;
    /** 相册权限自动请求每次会话仅一次，失败后不再弹系统框 */
    private boolean albumAutoRequestAttempted = false;
    /**
     * 0 is passed through unchanged to every decoder call in this class.
     */
    private int scanFormats = 0; // 0 = ALL_FORMATS

    /** URI 解码时位图的最大边长（px）。 */
    private static final int MAX_DECODE_BITMAP_PX = 4096;

    // ===== Lifecycle =====

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved state is kept below because RemoteView is built later, in ensureRemoteView,
        // and needs it at its own onCreate.
        super.onCreate(savedInstanceState);

        // 在 setContentView 之前保存 savedInstanceState（RemoteView 需要在 onCreate 中传入）
        remoteViewSavedState = savedInstanceState;

        // 按参数锁定竖屏
        if (getIntent().getBooleanExtra(EXTRA_LOCK_PORTRAIT, false)) {
            // Locks orientation before any layout is measured, so the fixed heights computed later
            // match the final orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Log.i(TAG, "onCreate lock portrait by preference");
        }

        // 隐藏 ActionBar
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        Log.i(TAG, "onCreate start");
        // 单面板约束：记录当前实例
        currentInstance = this;
        // 拿到会话 id 后立即绑定回调
        callbackSessionId = getIntent().getLongExtra(EXTRA_CALLBACK_SESSION_ID, 0L);
        // Starts from whatever static context is present; the rebind below may replace it with the
        // context the plugin holds for this panel's session id. callbackSessionId is read from the
        // intent just above, and a value of 0 disables rebinding for the panel's whole life.
        callbackContext = sCallbackContext;
        rebindCallbackContextIfNeeded();
        String cbInfo = "session=" + callbackSessionId
                + " activeSession=" + sActiveCallbackSessionId
                + " ctx=" + ctxId(callbackContext)
                + " staticCtx=" + ctxId(sCallbackContext);
        // A null callback here is not fatal: every send path rebinds first, so results can still
        // reach the front end once the plugin registers the session.
        if (callbackContext == null) {
            Log.w(TAG, "onCreate callbackContext NULL " + cbInfo);
            Log.w(PANEL_CALLBACK_TAG, "onCreate|null " + cbInfo);
        } else {
            Log.i(TAG, "onCreate callbackContext bound " + cbInfo);
            Log.i(PANEL_CALLBACK_TAG, "onCreate|bound " + cbInfo);
        }
        setContentView(R.layout.activity_scan_with_panel);
        // parseIntentParams must run before initViews, because initImageGrid, initShimmerGrid and
        // applyFeatureVisibility read columns, allowAlbum and allowCamera from the fields it sets.
        Log.i(TAG, "onCreate setContentView ok");

        // 解析Intent参数
        parseIntentParams();

        // 初始化视图
        initViews();
        Log.i(TAG, "onCreate initViews ok");

        // 初始化各个管理器
        initManagers();
        Log.i(TAG, "onCreate initManagers ok");

        // 检查权限并启动相机（先完成扫码框/快门固定布局，再开相机）
        prepareFixedLayoutAndCamera();
        // prepareFixedLayoutAndCamera only posts work, so the permission check and camera start
        // actually run on a later frame, after this log line.
        Log.i(TAG, "onCreate checkAndRequestPermissions done");
        // Stored so onConfigurationChanged can log the previous orientation next to the new one.
        lastHandledOrientation = getResources().getConfiguration().orientation;
    }

    /**
     * 配置变化后刷新布局与相机。
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Configuration changes are handled in place here; the Activity is not recreated, so fixed
        // heights and backends have to be rebuilt by hand.
        super.onConfigurationChanged(newConfig);
        Log.i(TAG, "onConfigurationChanged orientation=" + newConfig.orientation
                + " last=" + lastHandledOrientation
                + " size=" + getResources().getDisplayMetrics().widthPixels
                + "x" + getResources().getDisplayMetrics().heightPixels);
        lastHandledOrientation = newConfig.orientation;
        // Deferred with a post so the refresh reads view sizes after the new configuration has
        // been laid out.
        scheduleForceRefreshAfterOrientationChange();
    }

    /**
     * Pending orientation refresh. Replaced on each change, so several quick rotations lead to one
     * refresh.
     */
    private Runnable orientationRefreshRunnable;

    /**
     * Without scanContainer there is nothing to post on, and the refresh is skipped.
     */
    private void scheduleForceRefreshAfterOrientationChange() {
        if (scanContainer == null) {
            return;
        }
        if (orientationRefreshRunnable != null) {
            scanContainer.removeCallbacks(orientationRefreshRunnable);
        }
        orientationRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                orientationRefreshRunnable = null;
                forceRefreshAfterOrientationChange();
            }
        };
        scanContainer.post(orientationRefreshRunnable);
    }

    /** 方向变化后强制刷新：宫格 spanCount、布局测量、扫码框、预览 */
    private void forceRefreshAfterOrientationChange() {
        // A panel that is closing keeps its released backends; rebuilding them here would reopen
        // the camera just before finish.
        if (isFinishing() || isFinishingGracefully) {
            return;
        }
        Log.i(TAG, "forceRefreshAfterOrientationChange begin");
        // Clearing these three values makes the next layout pass compute grid heights, container
        // height and shutter margin again for the new screen size.
        fixedScanContainerHeight = -1;
        shutterPositionFixed = false;
        layoutMeasureRetryCount = 0;
        updateImageGridAnchor();
        recalculateGridHeights();
        forceRefreshImageGridLayout();
        // Uses the container's current height if it has been laid out yet, otherwise the new
        // display height; the nested post below corrects it once layout catches up.
        if (scanContainer.getWidth() > 0 && scanContainer.getHeight() > 0) {
            fixedScanContainerHeight = scanContainer.getHeight();
        } else {
            fixedScanContainerHeight = getResources().getDisplayMetrics().heightPixels;
        }
        applyFixedShutterPosition();
        // Both backends are torn down because RemoteView takes its bounding box only when it is
        // built in ensureRemoteView, and the DIY preview transform depends on the old size.
        releaseAllScanBackends();
        // Cleared so scheduleCameraInit below is allowed to register a new layout listener.
        cameraInitPending = false;
        // First post: layout with the new size has run, so the real container height can replace
        // the estimate.
        scanContainer.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isFinishingGracefully || scanContainer == null) {
                    return;
                }
                if (scanContainer.getHeight() > 0) {
                    fixedScanContainerHeight = scanContainer.getHeight();
                }
                Log.i(TAG, "forceRefreshAfterOrientationChange reinit camera container="
                        + scanContainer.getWidth() + "x" + scanContainer.getHeight());
                // With both backends released, this waits for a non-zero container size and then
                // calls syncScanBackend to build the right backend.
                scheduleCameraInit();
                scanContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || isFinishingGracefully) {
                            return;
                        }
                        // Second post, one frame after camera init was scheduled, so the frame
                        // overlay and preview transform use the final container size.
                        updateScanFrameOverlay();
                        refreshCameraPreviewLayout();
                        Log.i(TAG, "forceRefreshAfterOrientationChange end");
                    }
                });
            }
        });
    }

    /**
     * Span count, decorations and item sizes are all redone because cell size depends on screen
     * width divided by columns.
     */
    private void forceRefreshImageGridLayout() {
        applyGridColumnCount();
        if (imageGrid != null) {
            // Clearing the recycled pool drops views sized for the old width in
            // onCreateViewHolder; onBindViewHolder also resizes any view it rebinds.
            imageGrid.getRecycledViewPool().clear();
            RecyclerView.LayoutManager lm = imageGrid.getLayoutManager();
            if (lm instanceof GridLayoutManager) {
                ((GridLayoutManager) lm).setSpanCount(Math.max(columns, 1));
            }
            imageGrid.invalidateItemDecorations();
            imageGrid.requestLayout();
        }
        if (imageAdapter != null) {
            imageAdapter.notifyDataSetChanged();
        }
        if (shimmerGrid != null) {
            initShimmerGrid();
        }
    }

    /**
     * 锁定扫码框与快门位置后再打开相机。
     */
    private void prepareFixedLayoutAndCamera() {
        // The grid wrapper is the preferred anchor because its height is one of the values this
        // step waits for.
        View anchorView = imageGridWrapper != null ? imageGridWrapper : shutterContainer;
        if (anchorView == null) {
            checkAndRequestPermissions();
            return;
        }
        anchorView.post(new Runnable() {
            @Override
            public void run() {
                updateImageGridAnchor();
                recalculateGridHeights();
                applyFixedScanContainerHeight();
                applyFixedShutterPosition();
                // Re-posts itself until both the shutter margin and the container height are
                // known. After 30 tries (about 30 frames) it stops waiting: the container height
                // falls back to the display height and the shutter is marked fixed without a
                // computed margin.
                if (!shutterPositionFixed || fixedScanContainerHeight <= 0) {
                    layoutMeasureRetryCount++;
                    if (layoutMeasureRetryCount < MAX_LAYOUT_MEASURE_RETRIES) {
                        anchorView.post(this);
                        return;
                    }
                    // Fallback path: the shutter keeps whatever margin the layout file gave it,
                    // since shutterPositionFixed is set without calling setLayoutParams.
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    if (fixedScanContainerHeight <= 0) {
                        fixedScanContainerHeight = metrics.heightPixels;
                    }
                    shutterPositionFixed = true;
                    Log.w(TAG, "prepareFixedLayoutAndCamera fallback after "
                            + layoutMeasureRetryCount + " retries height=" + fixedScanContainerHeight);
                }
                // Runs exactly once per call, either after a successful measure or after the
                // fallback.
                checkAndRequestPermissions();
            }
        });
    }

    /** 已全屏化，扫码区随 scanContainer 同尺寸 */
    private void applyFixedScanContainerHeight() {
        // Fixed once: later calls do nothing until forceRefreshAfterOrientationChange resets the
        // value to -1.
        if (fixedScanContainerHeight > 0 || scanContainer == null) {
            return;
        }
        // Before the first layout getHeight() is 0, so the display height stands in; for a
        // full-screen container these normally match.
        int h = scanContainer.getHeight();
        if (h <= 0) {
            h = getResources().getDisplayMetrics().heightPixels;
        }
        fixedScanContainerHeight = h;
        Log.i(TAG, "applyFixedScanContainerHeight=" + h + " (full screen, no resize)");
        updateScanFrameOverlay();
    }

    /**
     * 底部锚点：快门位于模式条上方，模式条贴在图片网格正上方。
     */
    private void applyFixedShutterPosition() {
        // Runs once per layout cycle. It returns without fixing anything if either height is still
        // 0, which is the condition prepareFixedLayoutAndCamera retries on.
        if (shutterPositionFixed || shutterContainer == null || imageGridWrapper == null) {
            return;
        }
        // Uses the collapsed height even while the grid is expanded, so the shutter stays in place
        // while the grid animates over it.
        int gridH = collapsedGridHeight > 0 ? collapsedGridHeight : imageGridWrapper.getHeight();
        int modeH = modeStripContainer != null ? modeStripContainer.getHeight() : 0;
        if (gridH <= 0 || modeH <= 0) {
            return;
        }
        // At density 3 with a 360 px grid and a 120 px mode strip: 360 + 120 + 30 = 510 px from
        // the bottom.
        fixedShutterBottomMargin = gridH + modeH + dp2px(SHUTTER_MODE_GAP_DP);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) shutterContainer.getLayoutParams();
        lp.bottomMargin = fixedShutterBottomMargin;
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        shutterContainer.setLayoutParams(lp);
        shutterPositionFixed = true;
        Log.i(TAG, "applyFixedShutterPosition bottomMargin=" + fixedShutterBottomMargin
                + " grid=" + gridH + " mode=" + modeH);
        scheduleLayoutModeHint();
    }

    /**
     * 模式条贴在 wrapper 正上方（wrapper 永远 ALIGN_PARENT_BOTTOM）。
     */
    private void updateImageGridAnchor() {
        // addRule(verb, 0) removes a rule: this clears ABOVE on the wrapper and
        // ALIGN_PARENT_BOTTOM on the mode strip, so the wrapper grows upward from the bottom and
        // pushes the strip up with it.
        if (imageGridWrapper == null || modeStripContainer == null) {
            return;
        }
        RelativeLayout.LayoutParams wrapperLp =
                (RelativeLayout.LayoutParams) imageGridWrapper.getLayoutParams();
        wrapperLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        wrapperLp.addRule(RelativeLayout.ABOVE, 0);
        imageGridWrapper.setLayoutParams(wrapperLp);
        RelativeLayout.LayoutParams modeLp =
                (RelativeLayout.LayoutParams) modeStripContainer.getLayoutParams();
        modeLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        modeLp.addRule(RelativeLayout.ABOVE, R.id.image_grid_wrapper);
        modeStripContainer.setLayoutParams(modeLp);
    }

    /** 收起态不超过屏高 3/10，展开态约 7/10。 */
    private void recalculateGridHeights() {
        // Recomputes columns (in auto mode), collapsed and expanded heights, then applies the
        // height for the current state. Example at 1080x2400, density 3: columns 3, cell 360,
        // collapsed min(360, 720) = 360; expanded 1680, under the 1944 cap and above the 960
        // floor, so it stays 1680.
        if (imageGridWrapper == null) {
            return;
        }
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // Adaptive columns follow the current screen shape, so a rotation can change the count
        // here before the heights are derived.
        if (columnsAuto) {
            int adaptive = resolveAdaptiveColumns(screenWidth, screenHeight);
            if (adaptive != columns) {
                columns = adaptive;
                applyGridColumnCount();
            }
        }
        // Cells are square and span the full width, so one row is screenWidth / columns tall.
        int cellSize = screenWidth / Math.max(columns, 1);
        collapsedGridHeight = Math.min(cellSize, (int) (screenHeight * COLLAPSED_GRID_SCREEN_RATIO));
        // Only reached when the screen reports a non-positive size; 80 dp gives the grid a visible
        // row anyway.
        if (collapsedGridHeight <= 0) {
            collapsedGridHeight = Math.max(cellSize, dp2px(80));
        }
        // Three adjustments follow in a fixed order: cap by available space, raise to collapsed +
        // 200 dp, then cap at 70 % of screen height, so the last rule wins.
        expandedGridHeight = (int) (screenHeight * EXPANDED_GRID_SCREEN_RATIO);
        int maxExpandHeight = getGridMaxExpandHeight();
        if (maxExpandHeight > 0 && expandedGridHeight > maxExpandHeight) {
            expandedGridHeight = maxExpandHeight;
        }
        // Keeps expansion visibly larger than the collapsed row whenever the 70 % ceiling below
        // leaves room for it.
        int minExpandedHeight = collapsedGridHeight + dp2px(GRID_EXPAND_MIN_DELTA_DP);
        if (expandedGridHeight < minExpandedHeight) {
            expandedGridHeight = minExpandedHeight;
        }
        // Example in landscape at 2400x1080, density 3: six columns give a 400 px cell, collapsed
        // 324, floor 924, ceiling 756, so the expanded height ends at 756.
        if (expandedGridHeight > screenHeight * EXPANDED_GRID_SCREEN_RATIO) {
            expandedGridHeight = (int) (screenHeight * EXPANDED_GRID_SCREEN_RATIO);
        }
        RelativeLayout.LayoutParams lp =
                (RelativeLayout.LayoutParams) imageGridWrapper.getLayoutParams();
        // Writing the height here also means toggleImageGrid reads the current state's height as
        // the animation start.
        int targetHeight = isGridExpanded ? expandedGridHeight : collapsedGridHeight;
        lp.height = targetHeight;
        imageGridWrapper.setLayoutParams(lp);
        if (expandToggle != null) {
            expandToggle.setImageResource(isGridExpanded
                    ? R.drawable.arrow_down : R.drawable.arrow_up);
        }
        Log.i(TAG, "recalculateGridHeights collapsed=" + collapsedGridHeight
                + " expanded=" + expandedGridHeight
                + " max=" + maxExpandHeight
                + " columns=" + columns
                + " landscape=" + (screenWidth > screenHeight));
    }

    /** 自适应列数：竖屏 3~4，横屏 4~6；单格高度目标约 3/10 屏高。 */
    private static int resolveAdaptiveColumns(int screenWidth, int screenHeight) {
        // Returns 3 for unusable sizes. Example: 1080x2400 gives cell height 720 and
        // ceil(1080/720) = 2, raised to 3; 2400x1080 gives ceil(2400/324) = 8, capped at 6.
        if (screenWidth <= 0 || screenHeight <= 0) {
            return 3;
        }
        boolean landscape = screenWidth > screenHeight;
        // The collapsed row height is the target cell height, so roughly one row of square cells
        // fills the collapsed grid.
        int cellHeight = Math.max(1, (int) (screenHeight * COLLAPSED_GRID_SCREEN_RATIO));
        int perfectColumns = (int) Math.ceil(screenWidth / (double) cellHeight);
        // Landscape allows 4 to 6 columns, portrait 3 to 4.
        if (landscape) {
            if (perfectColumns < 4) {
                perfectColumns = 4;
            }
            return Math.min(perfectColumns, 6);
        }
        if (perfectColumns < 3) {
            perfectColumns = 3;
        }
        return Math.min(perfectColumns, 4);
    }

    /**
     * Sets the span count only when it changed, but always rebinds, because onBindViewHolder
     * resizes cells from the current columns value.
     */
    private void applyGridColumnCount() {
        if (imageGrid != null && imageGrid.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager lm = (GridLayoutManager) imageGrid.getLayoutManager();
            if (lm.getSpanCount() != columns) {
                lm.setSpanCount(columns);
            }
        }
        // The shimmer grid is rebuilt only while it is showing; a hidden one is rebuilt the next
        // time forceRefreshImageGridLayout runs.
        if (imageAdapter != null) {
            imageAdapter.notifyDataSetChanged();
        }
        if (shimmerGrid != null && shimmerGrid.getVisibility() == View.VISIBLE) {
            initShimmerGrid();
        }
    }

    /** 展开态上限 = 屏高 − 快门 − 模式条 − 间距 − 顶栏。 */
    private int getGridMaxExpandHeight() {
        // Screen height minus mode strip, gap, shutter and a fixed 48 dp. At density 3 with
        // fallbacks: 2400 - (120 + 30 + 162 + 144) = 1944 px.
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int modeH = resolveViewHeight(modeStripContainer, 40);
        int shutterH = resolveViewHeight(shutterContainer, 54);
        // The 40 dp and 54 dp fallbacks apply only when those views have neither a laid-out nor a
        // measured height.
        int reserved = modeH + dp2px(SHUTTER_MODE_GAP_DP) + shutterH + dp2px(48);
        int maxH = screenHeight - reserved;
        // Never returns less than collapsed + 200 dp, so the cap cannot push the expanded height
        // below the minimum step.
        int minExpanded = collapsedGridHeight + dp2px(GRID_EXPAND_MIN_DELTA_DP);
        if (maxH < minExpanded) {
            maxH = minExpanded;
        }
        return maxH;
    }

    /**
     * Tries the laid-out height, then the measured height, then the dp fallback.
     */
    private int resolveViewHeight(View view, int fallbackDp) {
        if (view == null) {
            return dp2px(fallbackDp);
        }
        int h = view.getHeight();
        if (h <= 0) {
            h = view.getMeasuredHeight();
        }
        if (h <= 0) {
            h = dp2px(fallbackDp);
        }
        return h;
    }

    /**
     * 初始布局尚未测量完成时补测量，并固定快门位置。
     */
    private void tryFinishInitialLayoutMeasure() {
        // One-shot: after the shutter is fixed, later calls return at once.
        if (shutterPositionFixed) {
            return;
        }
        updateImageGridAnchor();
        recalculateGridHeights();
        applyFixedShutterPosition();
    }

    /**
     * Used when album access is granted or partial, because the grid then becomes usable and its
     * measured height may only now be available.
     */
    private void scheduleInitialLayoutMeasure() {
        if (shutterPositionFixed || imageGridWrapper == null) {
            return;
        }
        imageGridWrapper.post(new Runnable() {
            @Override
            public void run() {
                tryFinishInitialLayoutMeasure();
            }
        });
    }

    // ===== Manager 初始化 =====

    private void initManagers() {
        // parseIntentParams normally creates this manager with the sort order and size limit, and
        // the null check keeps that configured instance.
        if (imageQueryManager == null) {
            imageQueryManager = new ImageQueryManager();
        }
        imageLoader = new ImageLoader(this);
        permissionManager = new PermissionManager(this);
        uriPersistenceManager = new UriPersistenceManager(this);
        // The same callback serves camera and album requests; the type string decides the branch.
        permissionManager.setOnPermissionCallback(new PermissionManager.OnPermissionCallback() {
            @Override
            public void onPermissionGranted(String type) {
                // A camera grant only schedules camera init; it does not take a photo, so the user
                // presses the shutter again after granting.
                if ("camera".equals(type)) {
                    scheduleCameraInit();
                } else if ("album".equals(type)) {
                    // 以系统授权结果为准刷新相册状态
                    onAlbumPermissionChanged();
                    runPendingAlbumPermissionAction();
                }
            }

            @Override
            public void onPermissionDenied(String type, JSONObject error) {
                // A denied album request drops any action waiting for the grant, so it cannot run
                // on a later unrelated grant.
                if ("album".equals(type)) {
                    pendingAlbumPermissionAction = null;
                    onAlbumPermissionChanged();
                }
                // Every denial, camera or album, is forwarded to the front end as a
                // permission-denied payload with the callback kept open.
                sendPermissionDeniedResult(error);
            }
        });
    }

    /**
     * Camera setup starts without a permission check in this method; the album state is evaluated
     * in the same call.
     */
    private void checkAndRequestPermissions() {
        scheduleCameraInit();
        onAlbumPermissionChanged();
    }

    /**
     * The permanently-denied text differs because the user has to go to system settings; any other
     * status gets the plain denied text.
     */
    private void updateAlbumPermissionHintText(PermissionManager.PermissionStatus status) {
        if (tvPermissionHint == null) {
            return;
        }
        String code = status == PermissionManager.PermissionStatus.DENIED_PERMANENTLY
                ? "ALBUM_PERMISSION_PERMANENTLY_DENIED"
                : "ALBUM_PERMISSION_DENIED";
        tvPermissionHint.setText(PanelErrorMessages.messageForCode(code));
    }

    private void onAlbumPermissionChanged() {
        // With the album disabled, the grid and hint stay as applyFeatureVisibility left them.
        if (!allowAlbum) {
            return;
        }
        PermissionManager.PermissionStatus status = permissionManager.checkAlbumPermission();
        albumPermissionStatus = status;
        Log.i(TAG, "onAlbumPermissionChanged status=" + status);
        // Full access: hint hidden, the grid anchored and measured, and the first MediaStore page
        // loaded in the background.
        if (status == PermissionManager.PermissionStatus.GRANTED) {
            isPartialMode = false;
            llPermissionHint.setVisibility(View.GONE);
            expandToggle.setVisibility(View.VISIBLE);
            updateImageGridAnchor();
            scheduleInitialLayoutMeasure();
            if (imageAdapter != null) {
                imageAdapter.notifyDataSetChanged();
            }
            loadAlbumImages();
        } else if (status == PermissionManager.PermissionStatus.PARTIAL) {
            // Partial access: the grid shows only URIs persisted from earlier picks, plus the "add
            // more" cell, and nothing is queried from MediaStore.
            isPartialMode = true;
            llPermissionHint.setVisibility(View.GONE);
            expandToggle.setVisibility(View.VISIBLE);
            updateImageGridAnchor();
            scheduleInitialLayoutMeasure();
            if (imageAdapter != null) {
                imageAdapter.notifyDataSetChanged();
            }
            loadPersistedImages();
        } else if (status == PermissionManager.PermissionStatus.DENIED_PERMANENTLY) {
            // Permanent denial: the grid is emptied and the settings hint shown; no system dialog
            // is requested, since it would not appear.
            isPartialMode = false;
            albumImages.clear();
            if (imageAdapter != null) {
                imageAdapter.notifyDataSetChanged();
            }
            updateAlbumPermissionHintText(status);
            llPermissionHint.setVisibility(View.VISIBLE);
            expandToggle.setVisibility(View.VISIBLE);
        } else {
            // Plain denial: the grid is emptied, and what follows depends on whether the one
            // automatic request of this session has already been used.
            isPartialMode = false;
            albumImages.clear();
            if (imageAdapter != null) {
                imageAdapter.notifyDataSetChanged();
            }
            // 首次自动请求一次系统框，之后只显示提示
            expandToggle.setVisibility(View.VISIBLE);
            // The flag is set before requesting, so the denial callback, which calls this method
            // again, takes the hint branch and does not request a second time.
            if (!albumAutoRequestAttempted) {
                albumAutoRequestAttempted = true;
                llPermissionHint.setVisibility(View.GONE);
                permissionManager.requestAlbumPermission();
            } else {
                updateAlbumPermissionHintText(status);
                llPermissionHint.setVisibility(View.VISIBLE);
            }
        }
    }

    private void ensureAlbumPermission(Runnable onGranted) {
        PermissionManager.PermissionStatus status = permissionManager.checkAlbumPermission();
        if (status == PermissionManager.PermissionStatus.GRANTED
                || status == PermissionManager.PermissionStatus.PARTIAL) {
            if (onGranted != null) {
                onGranted.run();
            }
            return;
        }
        if (status == PermissionManager.PermissionStatus.DENIED_PERMANENTLY) {
            updateAlbumPermissionHintText(status);
            llPermissionHint.setVisibility(View.VISIBLE);
            return;
        }
        pendingAlbumPermissionAction = onGranted;
        permissionManager.requestAlbumPermission();
    }

    /**
     * The field is cleared before running, so an action that requests permission again cannot be
     * run twice by one grant.
     */
    private void runPendingAlbumPermissionAction() {
        if (pendingAlbumPermissionAction != null) {
            Runnable pending = pendingAlbumPermissionAction;
            pendingAlbumPermissionAction = null;
            pending.run();
        }
    }

    private void onAlbumPermissionActionClick() {
        // Permanent denial opens this app's system settings page, because the system dialog would
        // not be shown; any other status asks again.
        PermissionManager.PermissionStatus status = permissionManager.checkAlbumPermission();
        if (status == PermissionManager.PermissionStatus.DENIED_PERMANENTLY) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        } else {
            permissionManager.requestAlbumPermission();
        }
    }

    // ===== RemoteView 扫码生命周期 =====

    private int[] resolveScanContainerSize() {
        // Falls back to display width, and to the fixed height or display height, when the
        // container has not been laid out yet.
        int cw = scanContainer != null ? scanContainer.getWidth() : 0;
        int ch = scanContainer != null ? scanContainer.getHeight() : 0;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        if (cw <= 0) {
            cw = dm.widthPixels;
        }
        if (ch <= 0) {
            ch = fixedScanContainerHeight > 0 ? fixedScanContainerHeight : dm.heightPixels;
        }
        return new int[]{cw, ch};
    }

    private void scheduleCameraInit() {
        // cameraInitPending stops a second layout listener from being stacked on top of one that
        // is still waiting.
        if (scanContainer == null || cameraInitPending) {
            return;
        }
        // With a backend already present, no wait is needed and the choice of backend is simply
        // re-evaluated.
        if (panelRemoteView != null || panelCameraController != null) {
            syncScanBackend();
            return;
        }
        // Otherwise camera start waits for the first layout pass that gives the container a
        // non-zero size; the listener removes itself on that pass.
        cameraInitPending = true;
        scanContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Layout passes with a zero size are ignored, so the backend is never
                        // built with an empty bounding box.
                        if (scanContainer.getWidth() > 0 && scanContainer.getHeight() > 0) {
                            scanContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            cameraInitPending = false;
                            syncScanBackend();
                        }
                    }
                });
    }

    /** 正常扫码：RemoteView；拍照/选图模式：DIY 预览 */
    private boolean shouldUseRemoteViewLive() {
        // RemoteView runs only for unobstructed live scanning. Because it requires barcode mode
        // and no capture, while shouldUseDiyPreview requires a capture or goods mode, the two
        // predicates are never both true.
        return allowCamera
                && activityResumed
                && IMAGE_MODE_SCAN.equals(currentImageMode)
                && !isGridExpanded
                && !albumDecodeInProgress
                && !isCapturing
                && !isReturningImageData;
    }

    private boolean shouldUseDiyPreview() {
        // Neither backend runs while the Activity is paused or the camera is disallowed.
        if (!allowCamera || !activityResumed) {
            return false;
        }
        // A capture forces the DIY camera in either mode, since captureStill belongs to
        // PanelCameraController.
        if (isCapturing) {
            return true;
        }
        return IMAGE_MODE_SEARCH.equals(currentImageMode) && !isGridExpanded;
    }

    private void syncScanBackend() {
        // A closing panel keeps its backends released.
        if (isFinishing() || isFinishingGracefully || scanContainer == null) {
            return;
        }
        // The live-result gate is recomputed on every sync; handleLiveScanResult drops anything
        // arriving while it is true.
        liveScanDecodePaused = albumDecodeInProgress || isGridExpanded
                || IMAGE_MODE_SEARCH.equals(currentImageMode) || isCapturing;
        // Leaving barcode mode clears the debounce, so the same code scanned right after coming
        // back is reported at once.
        if (!IMAGE_MODE_SCAN.equals(currentImageMode)) {
            resetLiveScanDebounce();
        }
        boolean wantRemote = shouldUseRemoteViewLive();
        boolean wantDiy = shouldUseDiyPreview();
        // Only one backend holds the camera: the DIY controller is released before RemoteView is
        // built and resumed, and the switch overlay hides after 280 ms.
        if (wantRemote) {
            if (panelCameraController != null) {
                showCameraSwitchOverlay();
                releaseDiyCameraOnly();
            }
            ensureRemoteView();
            resumeRemoteViewInternal();
            isScanning = true;
            hideCameraSwitchOverlayDelayed(280);
        } else if (wantDiy) {
            // The reverse switch: RemoteView is paused and destroyed first. DIY decoding is kept
            // paused because this branch only serves goods preview and capture.
            if (panelRemoteView != null) {
                showCameraSwitchOverlay();
                pauseRemoteViewInternal();
                releaseRemoteViewOnly();
            }
            ensureDiyCamera();
            if (panelCameraController != null) {
                panelCameraController.setDecodePaused(true);
                if (activityResumed) {
                    panelCameraController.resumePreview();
                }
            }
            isScanning = false;
            hideCameraSwitchOverlayDelayed(280);
        } else {
            // Neither backend is wanted (grid expanded, paused, or decoding), so both are torn
            // down. The overlay is hidden after 200 ms only when the grid is expanded; otherwise
            // it stays up until a later sync takes one of the branches above.
            showCameraSwitchOverlay();
            pauseRemoteViewInternal();
            releaseRemoteViewOnly();
            if (panelCameraController != null) {
                panelCameraController.setDecodePaused(true);
                panelCameraController.pausePreview();
            }
            releaseDiyCameraOnly();
            isScanning = false;
            // An expanded grid covers most of the preview, so the overlay is dropped even with no
            // camera running.
            if (isGridExpanded) {
                hideCameraSwitchOverlayDelayed(200);
            }
        }
        // Frame, scan line, mode hint and shutter visibility all depend on the same state, so they
        // are refreshed after every sync.
        updateScanFrameOverlay();
        updateShutterVisibility();
        Log.i(TAG, "syncScanBackend wantRemote=" + wantRemote
                + " wantDiy=" + wantDiy
                + " remote=" + (panelRemoteView != null)
                + " diy=" + (panelCameraController != null)
                + " mode=" + currentImageMode
                + " gridExpanded=" + isGridExpanded);
    }

    /** 扫码框屏幕坐标 = scanContainer.getLocationOnScreen + 框局部矩形 */
    private Rect resolveScanFrameScreenRect() {
        // Example at 1080x2400, density 3: the local box is (180, 440, 900, 1160); with the
        // container at screen (0, 80) the result is (180, 520, 900, 1240).
        int[] containerSize = resolveScanContainerSize();
        Rect local = buildScanBoundingBox(containerSize[0], containerSize[1]);
        int[] containerOrigin = new int[2];
        if (scanContainer != null) {
            scanContainer.getLocationOnScreen(containerOrigin);
        }
        return new Rect(
                local.left + containerOrigin[0],
                local.top + containerOrigin[1],
                local.right + containerOrigin[0],
                local.bottom + containerOrigin[1]);
    }

    private void ensureRemoteView() {
        // Building is skipped when a RemoteView already exists; the caller then only resumes it.
        if (panelRemoteView != null || scanContainer == null) {
            return;
        }
        try {
            // The box is fixed at build time, which is why size changes release and rebuild the
            // RemoteView.
            Rect boundingBox = resolveScanFrameScreenRect();
            // Negative format values are sent as 0.
            int formats = scanFormats > 0 ? scanFormats : 0;
            panelRemoteView = new RemoteView.Builder()
                    .setContext(this)
                    .setBoundingBox(boundingBox)
                    .setFormat(formats)
                    .build();
            // Only the first reported code is used, and empty values are ignored. The handler hops
            // to the UI thread because it touches views, flags and the callback.
            panelRemoteView.setOnResultCallback(new OnResultCallback() {
                @Override
                public void onResult(final HmsScan[] result) {
                    if (result == null || result.length == 0 || result[0] == null) {
                        return;
                    }
                    final String text = result[0].getOriginalValue();
                    if (TextUtils.isEmpty(text)) {
                        return;
                    }
                    final int format = result[0].getScanType();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleLiveScanResult(text, format);
                        }
                    });
                }
            });
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            // Inserted at index 0 so the frame, scan line and overlays drawn later in the
            // container stay on top.
            scanContainer.addView(panelRemoteView, 0, lp);
            panelRemoteView.onCreate(remoteViewSavedState);
            remoteViewCreated = true;
            // The saved state is spent, so any RemoteView built later starts fresh.
            remoteViewSavedState = null;
            Log.i(TAG, "ensureRemoteView box=" + boundingBox.toShortString()
                    + " formats=" + formats);
        } catch (Exception e) {
            // If RemoteView cannot be built, live scanning falls back to the DIY controller with
            // decoding turned on, which is the only place in this class that enables DIY decoding.
            Log.e(TAG, "ensureRemoteView failed, fallback DIY", e);
            panelRemoteView = null;
            remoteViewCreated = false;
            ensureDiyCamera();
            if (panelCameraController != null) {
                panelCameraController.setDecodePaused(false);
            }
        }
    }

    private void resumeRemoteViewInternal() {
        // Resuming is skipped when no RemoteView exists or its onCreate did not complete.
        if (panelRemoteView == null || !remoteViewCreated) {
            return;
        }
        try {
            // The flag keeps repeated syncs from calling onStart/onResume twice on the same
            // instance.
            if (!remoteViewResumed) {
                panelRemoteView.onStart();
                panelRemoteView.onResume();
                remoteViewResumed = true;
                Log.i(TAG, "remoteView onResume");
            }
        } catch (Exception e) {
            Log.e(TAG, "resumeRemoteViewInternal error", e);
        }
    }

    private void pauseRemoteViewInternal() {
        // onPause runs before onStop, the reverse of the resume order.
        if (panelRemoteView == null || !remoteViewResumed) {
            return;
        }
        try {
            panelRemoteView.onPause();
            panelRemoteView.onStop();
            remoteViewResumed = false;
            Log.i(TAG, "remoteView onPause");
        } catch (Exception e) {
            Log.e(TAG, "pauseRemoteViewInternal error", e);
        }
    }

    private void releaseRemoteViewOnly() {
        // Pause, destroy, detach, then reset all three flags. The flags are reset even if a
        // lifecycle call throws, so the next ensureRemoteView starts from a clean state.
        if (panelRemoteView == null) {
            return;
        }
        try {
            pauseRemoteViewInternal();
            if (remoteViewCreated) {
                panelRemoteView.onDestroy();
            }
        } catch (Exception e) {
            Log.e(TAG, "releaseRemoteViewOnly error", e);
        }
        if (scanContainer != null) {
            try {
                scanContainer.removeView(panelRemoteView);
            } catch (Exception e) {
                Log.e(TAG, "remove RemoteView error", e);
            }
        }
        // Clearing the reference is what lets shouldUseDiyPreview's branch and the DIY listener
        // treat RemoteView as gone.
        panelRemoteView = null;
        remoteViewCreated = false;
        remoteViewResumed = false;
        Log.i(TAG, "releaseRemoteViewOnly done");
    }

    // ===== DIY 预览（拍照 / 选图窗） =====

    private void ensureDiyCamera() {
        // Only one controller exists at a time; callers release it before asking for a new one.
        if (panelCameraController != null || scanContainer == null) {
            return;
        }
        try {
            Log.i(TAG, "ensureDiyCamera formats=" + scanFormats);
            // The TextureView is reused while it exists and, like RemoteView, is added at index 0
            // beneath the overlays.
            if (previewTextureView == null) {
                previewTextureView = new TextureView(this);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                scanContainer.addView(previewTextureView, 0, lp);
            }
            panelCameraController = new PanelCameraController();
            // The same scanFormats mask is passed to the DIY decoder so both backends recognise
            // the same codes.
            panelCameraController.start(this, previewTextureView, scanFormats,
                    new PanelCameraController.LiveScanListener() {
                        @Override
                        public void onScanResult(final String text, final int format) {
                            // DIY results are ignored while a RemoteView is resumed, or outside
                            // unobstructed barcode mode, so only one backend can report a live
                            // scan.
                            if (panelRemoteView != null && remoteViewResumed) {
                                return;
                            }
                            if (!IMAGE_MODE_SCAN.equals(currentImageMode) || isGridExpanded) {
                                return;
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    handleLiveScanResult(text, format);
                                }
                            });
                        }
                    });
            // New controllers start with decoding off; syncScanBackend and takePhoto leave it off,
            // since they only need preview and capture.
            panelCameraController.setDecodePaused(true);
            int[] cs = resolveScanContainerSize();
            Log.i(TAG, "ensureDiyCamera end container=" + cs[0] + "x" + cs[1]);
            refreshCameraPreviewLayout();
        } catch (Exception e) {
            // The front end gets CAMERA_INIT_FAILED and a toast; takePhoto then sees a null
            // controller and finishes the capture as failed.
            Log.e(TAG, "ensureDiyCamera error", e);
            notifyPanelError("initCamera", "CAMERA_INIT_FAILED");
        }
    }

    private void releaseDiyCameraOnly() {
        // Releasing the controller before removing the TextureView lets the controller stop using
        // the surface while it is still attached.
        if (panelCameraController != null) {
            panelCameraController.release();
            panelCameraController = null;
        }
        // The TextureView is removed as well, so the next ensureDiyCamera creates a new one.
        if (previewTextureView != null && scanContainer != null) {
            scanContainer.removeView(previewTextureView);
            previewTextureView = null;
        }
    }

    private void releaseAllScanBackends() {
        // RemoteView first, then the DIY camera, leaving no backend; isScanning is cleared to
        // match.
        releaseRemoteViewOnly();
        releaseDiyCameraOnly();
        isScanning = false;
    }

    // ===== 切相机预览遮罩（DIY/RemoteView/拍照） =====

    private void showCameraSwitchOverlay() {
        // The overlay hides the preview while one backend hands the camera to the other.
        if (cameraSwitchOverlay != null) {
            cameraSwitchOverlay.setVisibility(View.VISIBLE);
        }
    }

    private void hideCameraSwitchOverlayImmediate() {
        // A hide scheduled earlier is cancelled so it cannot fire after this immediate hide.
        cancelHideCameraSwitchOverlay();
        if (cameraSwitchOverlay != null) {
            cameraSwitchOverlay.setVisibility(View.GONE);
        }
    }

    private void hideCameraSwitchOverlayDelayed(long delayMs) {
        // Each call replaces any pending hide, so the newest delay wins; negative delays count as
        // 0.
        cancelHideCameraSwitchOverlay();
        hideCameraSwitchOverlayRunnable = new Runnable() {
            @Override
            public void run() {
                hideCameraSwitchOverlayRunnable = null;
                if (cameraSwitchOverlay != null) {
                    cameraSwitchOverlay.setVisibility(View.GONE);
                }
            }
        };
        // Posted on cameraSwitchHandler, so cancelHideCameraSwitchOverlay can remove exactly this
        // runnable.
        cameraSwitchHandler.postDelayed(hideCameraSwitchOverlayRunnable, Math.max(0L, delayMs));
    }

    private void cancelHideCameraSwitchOverlay() {
        // Safe to call when nothing is pending.
        if (hideCameraSwitchOverlayRunnable != null) {
            cameraSwitchHandler.removeCallbacks(hideCameraSwitchOverlayRunnable);
            hideCameraSwitchOverlayRunnable = null;
        }
    }

    // ===== 扫码框 / 扫描线 =====

    private Rect buildScanBoundingBox(int containerWidth, int containerHeight) {
        // Outside barcode mode the box is the whole container, which also serves as the DIY decode
        // region there.
        if (!IMAGE_MODE_SCAN.equals(currentImageMode)) {
            return new Rect(0, 0, containerWidth, containerHeight);
        }
        float density = getResources().getDisplayMetrics().density;
        // A 240 dp square clamped to the container: at density 3 that is 720 px, and in a 1080x600
        // container it shrinks to 600 px.
        int frameSize = (int) (SCAN_FRAME_SIZE_DP * density);
        if (frameSize > containerWidth) {
            frameSize = containerWidth;
        }
        if (frameSize > containerHeight) {
            frameSize = containerHeight;
        }
        // Centred horizontally: (1080 - 720) / 2 = 180.
        int left = (containerWidth - frameSize) / 2;
        int right = left + frameSize;
        // The square is centred on the line one third down: 2400 / 3 - 360 = 440, so bottom =
        // 1160. A 600 px tall container gives 200 - 300 = -100, which is clamped to 0.
        int top = containerHeight / 3 - frameSize / 2;
        if (top < 0) {
            top = 0;
        }
        int bottom = top + frameSize;
        // If the square would run past the bottom it is moved up to end at the bottom edge.
        if (bottom > containerHeight) {
            top = Math.max(0, containerHeight - frameSize);
            bottom = containerHeight;
        }
        return new Rect(left, top, right, bottom);
    }

    private void updateScanFrameOverlay() {
        // Both views are needed: the frame is positioned by margins inside scanContainer.
        if (ivScanFrame == null || scanContainer == null) {
            return;
        }
        // The frame appears only in barcode mode with the grid collapsed; any other state hides it
        // and empties currentScanBox.
        if (IMAGE_MODE_SCAN.equals(currentImageMode) && !isGridExpanded) {
            int[] containerSize = resolveScanContainerSize();
            Rect box = buildScanBoundingBox(containerSize[0], containerSize[1]);
            FrameLayout.LayoutParams frameLp = new FrameLayout.LayoutParams(
                    box.width(), box.height());
            frameLp.leftMargin = box.left;
            frameLp.topMargin = box.top;
            ivScanFrame.setLayoutParams(frameLp);
            ivScanFrame.setVisibility(View.VISIBLE);
            // currentScanBox must be set before the hint is scheduled, because layoutModeHint
            // places the barcode hint under its bottom edge.
            currentScanBox.set(box);
            updateScanLineOverlay(currentScanBox);
            // A loop that is already running keeps going; the line's position follows the new box
            // on the next tick.
            if (!scanLineAnimating) {
                startScanLineAnimation();
            }
            refreshCameraPreviewLayout();
            scheduleLayoutModeHint();
            // Keeps the DIY decode region equal to the visible frame.
            updateCameraScanRoi();
            refreshRemoteViewBoundingBox();
        } else {
            // An empty box stops the scan line and makes layoutModeHint hide the barcode hint.
            ivScanFrame.setVisibility(View.GONE);
            if (ivScanLine != null) {
                ivScanLine.setVisibility(View.GONE);
            }
            currentScanBox.setEmpty();
            stopScanLineAnimation();
            refreshCameraPreviewLayout();
            scheduleLayoutModeHint();
        }
    }

    private void refreshRemoteViewBoundingBox() {
    }

    private void updateScanLineOverlay(Rect box) {
        if (ivScanLine == null) {
            return;
        }
        // The line sits 5 dp inside the frame and is 8 dp tall. At density 3 in a 720 px frame:
        // width 720 - 30 = 690 px, height 24 px.
        float density = getResources().getDisplayMetrics().density;
        int inset = (int) (5 * density);
        int lineHeight = (int) (8 * density);
        // Only a frame narrower than twice the inset gives a negative width; the line then takes
        // the full frame width.
        int lineWidth = box.width() - inset * 2;
        if (lineWidth < 0) {
            lineWidth = box.width();
        }
        FrameLayout.LayoutParams lineLp = new FrameLayout.LayoutParams(lineWidth, lineHeight);
        lineLp.leftMargin = box.left + inset;
        // The vertical position moves with scanLineOffset while the horizontal position is fixed.
        lineLp.topMargin = box.top + inset + scanLineOffset;
        ivScanLine.setLayoutParams(lineLp);
        ivScanLine.setVisibility(View.VISIBLE);
    }

    private void startScanLineAnimation() {
        // No loop starts without a frame to move in.
        if (ivScanLine == null || currentScanBox.isEmpty()) {
            return;
        }
        stopScanLineAnimation();
        float density = getResources().getDisplayMetrics().density;
        int lineHeight = (int) (8 * density);
        int inset = (int) (5 * density);
        // Computed once per start: a 720 px frame at density 3 gives 720 - 30 - 24 = 666 px of
        // travel. Each tick moves 1 px about every 10 ms, roughly 6.7 s per direction.
        int maxOffset = Math.max(0, currentScanBox.height() - inset * 2 - lineHeight);
        scanLineOffset = 0;
        scanLineMovingDown = true;
        scanLineAnimating = true;
        scanLineRunnable = new Runnable() {
            @Override
            public void run() {
                // A hidden line ends the loop without re-posting.
                if (!scanLineAnimating || ivScanLine == null
                        || ivScanLine.getVisibility() != View.VISIBLE) {
                    return;
                }
                if (currentScanBox.isEmpty()) {
                    stopScanLineAnimation();
                    return;
                }
                // Direction flips at each end of the travel range.
                if (scanLineMovingDown) {
                    scanLineOffset++;
                    if (scanLineOffset >= maxOffset) {
                        scanLineMovingDown = false;
                    }
                } else {
                    scanLineOffset--;
                    if (scanLineOffset <= 0) {
                        scanLineMovingDown = true;
                    }
                }
                updateScanLineOverlay(currentScanBox);
                // Re-posts itself; stopScanLineAnimation removes the pending post.
                scanLineHandler.postDelayed(this, 10);
            }
        };
        scanLineHandler.post(scanLineRunnable);
    }

    private void stopScanLineAnimation() {
        // Clearing the flag first also stops a tick that is already running from re-posting.
        scanLineAnimating = false;
        if (scanLineRunnable != null) {
            scanLineHandler.removeCallbacks(scanLineRunnable);
            scanLineRunnable = null;
        }
    }

    private void refreshCameraPreviewLayout() {
        // Only the DIY controller needs a preview transform here; RemoteView fills the container
        // by itself.
        if (panelCameraController == null) {
            return;
        }
        int[] cs = resolveScanContainerSize();
        panelCameraController.updatePreviewTransform(cs[0], cs[1]);
        updateCameraScanRoi();
    }

    private void updateCameraScanRoi() {
        // The decode region uses container coordinates, so it is rebuilt whenever the container
        // size or mode changes.
        if (panelCameraController == null) {
            return;
        }
        int[] cs = resolveScanContainerSize();
        // In goods mode this is the whole container.
        Rect box = buildScanBoundingBox(cs[0], cs[1]);
        panelCameraController.updateScanDecodeRoi(cs[0], cs[1], box);
    }

    // ===== Live 扫码解码 =====

    private void onImageModeChanged(String imageModeBefore) {
        // Same mode, for example when a failed pro check put the radio back to barcode: only the
        // backend is re-evaluated.
        if (imageModeBefore != null && imageModeBefore.equals(currentImageMode)) {
            syncScanBackend();
            return;
        }
        // During a capture or image return the mode change is deferred;
        // runPendingModeRestartIfNeeded resyncs once both have finished.
        if (isCapturing || isReturningImageData) {
            pendingModeRestart = true;
            return;
        }
        showCameraSwitchOverlay();
        syncScanBackend();
        updateModeHintDisplay();
    }

    private void updateLiveScanForMode() {
        // Alias of syncScanBackend, used where the grid or decode state changed.
        syncScanBackend();
    }

    private void runPendingModeRestartIfNeeded() {
        // Waits until both the capture and the image return have finished before the deferred
        // resync runs.
        if (!pendingModeRestart || isCapturing || isReturningImageData) {
            return;
        }
        pendingModeRestart = false;
        syncScanBackend();
    }

    private void resetLiveScanDebounce() {
        // Time 0 together with a null result means the next scan of any text is emitted.
        lastLiveScanResult = null;
        lastLiveScanTime = 0;
    }

    /** 同一结果 1 秒内去重 */
    private boolean shouldEmitLiveScanResult(String text) {
        // Example: "A" at 0 ms is emitted; "A" at 500 ms is dropped; "A" at 1200 ms is emitted and
        // restarts the window; "B" at 1300 ms is emitted at once and becomes the new last value.
        if (text == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        // Dropped repeats do not move the timestamp, so a code held in view is reported about once
        // a second.
        if (text.equals(lastLiveScanResult)) {
            if (now - lastLiveScanTime > 1000L) {
                lastLiveScanTime = now;
                return true;
            }
            return false;
        }
        lastLiveScanResult = text;
        lastLiveScanTime = now;
        return true;
    }

    /** 处理实时扫码结果 */
    private void handleLiveScanResult(String text, int codeFormat) {
        // Runs on the UI thread. Results are dropped outside barcode mode or while syncScanBackend
        // has paused live results.
        if (!IMAGE_MODE_SCAN.equals(currentImageMode) || liveScanDecodePaused) {
            return;
        }
        // The beep and the send both happen only for results that pass the debounce.
        if (!shouldEmitLiveScanResult(text)) {
            return;
        }
        if (beepManager != null) {
            beepManager.playBeepSoundAndVibrate();
        }
        Log.i(TAG, LIVE_SCAN_LOG_SEP);
        Log.i(TAG, "liveScan success text=" + text + " format=" + codeFormat
                + " backend=RemoteView");
        Log.i(TAG, LIVE_SCAN_LOG_SEP);
        // The scan result goes out through sendSuccessResult, so it can also trigger the
        // auto-close.
        try {
            sendSuccessResult(ResultBuilder.buildScanResult(text, codeFormat,
                    getCurrentTabName(), getCurrentTabType()));
        } catch (JSONException e) {
            Log.e(TAG, "buildScanResult error", e);
        }
    }

    // ===== 生命周期 =====

    private long callbackSessionId = 0L;

    @Override
    protected void onStart() {
        super.onStart();
        // Rebinds again on start, since the plugin may have registered this session after
        // onCreate.
        rebindCallbackContextIfNeeded();
        Log.i(PANEL_CALLBACK_TAG, "onStart|session=" + callbackSessionId
                + " hasCallback=" + (callbackContext != null)
                + " ctx=" + ctxId(callbackContext));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the backend sync, because both backend predicates require activityResumed.
        activityResumed = true;
        rebindCallbackContextIfNeeded();
        Log.i(TAG, "onResume activityResumed=true");
        // 从后台返回时重建相机预览
        if (wasPaused && allowCamera) {
            // After any pause, both backends are rebuilt from scratch instead of resuming the
            // instances that were paused.
            restartCameraPreviewAfterUnlock();
        } else {
            syncScanBackend();
        }
        // A permission changed while away (for example in system settings) triggers a full
        // re-evaluation; otherwise a granted, non-empty gallery gets an incremental refresh for
        // photos added meanwhile.
        if (permissionManager != null) {
            // albumPermissionStatus holds the status from the last evaluation, which is what this
            // comparison uses.
            if (permissionManager.checkAlbumPermission() != albumPermissionStatus) {
                onAlbumPermissionChanged();
            } else if (wasPaused && allowAlbum && !isPartialMode && !albumImages.isEmpty()) {
                refreshAlbumAfterResumeIfNeeded();
            }
        }
        // Cleared after both checks above have read it.
        wasPaused = false;
        // Restarts the scan line that onPause stopped.
        updateScanFrameOverlay();
    }

    @Override
    protected void onPause() {
        // wasPaused makes onResume rebuild the backends.
        wasPaused = true;
        activityResumed = false;
        Log.i(TAG, "onPause activityResumed=false");
        stopScanLineAnimation();
        resetLiveScanDebounce();
        // Backends are only paused here; nothing is released until onResume or onDestroy.
        pauseRemoteViewInternal();
        if (panelCameraController != null) {
            panelCameraController.pausePreview();
        }
        // The parent onPause runs after the camera work above.
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Order matters: timers stop, executors are shut down with interrupts so running decodes
        // see themselves as stale, and only then are the cameras released.
        long t = System.currentTimeMillis();
        stopScanLineAnimation();
        cancelPendingCaptureRunnables();
        resetLiveScanDebounce();
        cancelHideCameraSwitchOverlay();
        // shutdownNow also drops any queued image-return tasks.
        if (imageDataExecutor != null) {
            imageDataExecutor.shutdownNow();
            imageDataExecutor = null;
        }
        // The future is cancelled before its executor is shut down, interrupting a decode that is
        // still running.
        if (currentDecodeFuture != null) {
            currentDecodeFuture.cancel(true);
            currentDecodeFuture = null;
        }
        if (albumDecodeExecutor != null) {
            albumDecodeExecutor.shutdownNow();
            albumDecodeExecutor = null;
        }
        albumDecodeInProgress = false;
        hideDecodeLoadingOverlay();
        hideCameraSwitchOverlayImmediate();
        // Releases both camera backends and their views.
        releaseAllScanBackends();
        Log.i(TAG, "onDestroy releaseCamera ms=" + (System.currentTimeMillis() - t));
        if (beepManager != null) {
            try {
                beepManager.close();
            } catch (Exception e) {
                Log.e(TAG, "beepManager close error", e);
            }
        }
        if (imageLoader != null) {
            imageLoader.clearCache();
        }
        Log.i(PANEL_CALLBACK_TAG, "onDestroy|session=" + callbackSessionId
                + " activeSession=" + sActiveCallbackSessionId
                + " ctx=" + ctxId(callbackContext));
        // Clears the static callback only if it still belongs to this panel's session, so a newer
        // panel's callback survives this one's destroy.
        clearCallbackContextIfSession(callbackSessionId);
        callbackContext = null;
        currentInstance = null;
        // Deletes the files directly inside the cache subfolder panel_temp, then the folder.
        File tempDir = new File(getCacheDir(), "panel_temp");
        if (tempDir.exists()) {
            File[] tempFiles = tempDir.listFiles();
            if (tempFiles != null) {
                for (File tempFile : tempFiles) {
                    tempFile.delete();
                }
            }
            tempDir.delete();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the cancel path: RESULT_CANCELED and a cancelled final result. The
        // parent implementation is not called; closeScanPanelGracefully calls finish.
        closeScanPanelGracefully(false, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionManager turns the raw result into the granted/denied callbacks set up in
        // initManagers.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are ignored here.
        if (!isExternalActivityRequest(requestCode)) {
            return;
        }
        // Both picker kinds return through REQUEST_ADD_MORE_IMAGES; a cancelled or empty result
        // changes nothing.
        if (requestCode == REQUEST_ADD_MORE_IMAGES && resultCode == RESULT_OK && data != null) {
            List<Uri> picked = collectUrisFromPickerResult(data);
            if (!picked.isEmpty()) {
                handleAddMoreImagesResult(picked);
            }
        }
    }

    /** 是否为本页发起的外部选图请求 */
    private boolean isExternalActivityRequest(int requestCode) {
        // Lists the request codes this Activity starts itself, which onActivityResult handles.
        return requestCode == REQUEST_ADD_MORE_IMAGES;
    }

    // ===== Intent 解析 =====

    private void parseIntentParams() {
        // Every field gets a default here, so an intent without extras gives a full-featured
        // barcode panel with 3 or more adaptive columns.
        Intent intent = getIntent();
        returnBase64 = intent.getBooleanExtra(EXTRA_RETURN_BASE64, false);
        compressQuality = intent.getIntExtra(EXTRA_COMPRESS_QUALITY, 90);
        fileProviderAuthority = intent.getStringExtra(EXTRA_FILE_PROVIDER_AUTHORITY);
        allowAlbum = intent.getBooleanExtra(EXTRA_ALLOW_ALBUM, true);
        allowCamera = intent.getBooleanExtra(EXTRA_ALLOW_CAMERA, true);
        isPro = intent.getBooleanExtra(EXTRA_IS_PRO, false);
        // A null or empty message falls back to the default text.
        proVersionToast = intent.getStringExtra(EXTRA_PRO_VERSION_TOAST);
        if (proVersionToast == null || proVersionToast.isEmpty()) {
            proVersionToast = "商品图片模式需要专业版，请升级后尝试";
        }
        pageSize = intent.getIntExtra(EXTRA_PAGE_SIZE, 100);
        sortBy = intent.getStringExtra(EXTRA_SORT_BY);
        if (sortBy == null || sortBy.isEmpty()) {
            sortBy = "date_desc";
        }
        // Handed to ImageQueryManager below; 0 is the default when the extra is absent.
        long maxFileSize = intent.getLongExtra(EXTRA_MAX_FILE_SIZE, 0L);
        // EXTRA_COLUMNS wins when both extras are present; COLUMNS_AUTO is the default when
        // neither is.
        columns = intent.getIntExtra(EXTRA_COLUMNS,
                intent.getIntExtra(EXTRA_GRID_COLUMNS, COLUMNS_AUTO));
        columnsAuto = columns == COLUMNS_AUTO;
        // Explicit counts are clamped: 1 becomes 2 and 8 becomes 6. Adaptive counts come from
        // resolveAdaptiveColumns.
        if (!columnsAuto) {
            if (columns < 2) {
                columns = 2;
            }
            if (columns > 6) {
                columns = 6;
            }
        } else {
            // In auto mode the count is computed from the current display size now and again in
            // recalculateGridHeights.
            columns = resolveAdaptiveColumns(getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels);
        }
        scanFormats = intent.getIntExtra(EXTRA_SCAN_FORMATS, 0);
        autoClosePanel = intent.getBooleanExtra(EXTRA_AUTO_CLOSE_PANEL, true);
        Log.i(TAG, "parseIntentParams isPro=" + isPro
                + " columns=" + columns + " columnsAuto=" + columnsAuto
                + " allowAlbum=" + allowAlbum + " allowCamera=" + allowCamera
                + " autoClosePanel=" + autoClosePanel);
        resolveFileProviderAuthority();
        // A fresh manager carrying this intent's sort order and size limit; initManagers keeps
        // this instance.
        imageQueryManager = new ImageQueryManager();
        imageQueryManager.setSortBy(sortBy);
        imageQueryManager.setMaxFileSize(maxFileSize);
        // Hints are parsed last; they depend on nothing else set here.
        parseModeHints(intent);
    }

    /**
     * 解析 mode_hints；未下发时使用默认文案。
     */
    private void parseModeHints(Intent intent) {
        // 重置为默认值
        barcodeHintShow = true;
        // Defaults are restored first, so a missing or invalid mode_hints leaves the barcode hint
        // on with the default text and no goods hint.
        barcodeHintText = DEFAULT_BARCODE_HINT_TEXT;
        goodsHintText = "";

        // Without the extra, defaults stay in place.
        String json = intent.getStringExtra(EXTRA_MODE_HINTS);
        if (json == null || json.isEmpty()) {
            Log.i(TAG, "parseModeHints using native defaults (no mode_hints extra)");
            return;
        }
        try {
            JSONObject hints = new JSONObject(json);
            // A missing "barcode" object keeps its defaults; show defaults to true when the key is
            // absent.
            JSONObject barcode = hints.optJSONObject("barcode");
            if (barcode != null) {
                if (barcode.has("show")) {
                    barcodeHintShow = barcode.optBoolean("show", true);
                }
                if (barcode.has("text")) {
                    // Blank text is ignored; non-blank text is stored trimmed.
                    String t = barcode.optString("text", DEFAULT_BARCODE_HINT_TEXT);
                    if (t != null && !t.trim().isEmpty()) {
                        barcodeHintText = t.trim();
                    }
                }
            }
            // goods.text is stored trimmed, and an empty value means no goods hint.
            JSONObject goods = hints.optJSONObject("goods");
            if (goods != null && goods.has("text")) {
                String t = goods.optString("text", "");
                goodsHintText = t != null ? t.trim() : "";
            }
            Log.i(TAG, "parseModeHints barcodeShow=" + barcodeHintShow
                    + " barcodeText=" + barcodeHintText
                    + " goodsText=" + goodsHintText);
        } catch (JSONException e) {
            // Only the JSONObject constructor can throw here, before any field is changed, so bad
            // JSON leaves all defaults in place.
            Log.w(TAG, "parseModeHints invalid json: " + json, e);
        }
    }

    private void updateModeHintDisplay() {
        // Called after each mode change, grid toggle and grid animation.
        if (tvModeHint == null) {
            return;
        }
        // The hint is hidden while the grid is expanded, since the grid covers its position.
        if (isGridExpanded) {
            tvModeHint.setVisibility(View.GONE);
            return;
        }
        String text = null;
        // Barcode mode needs both the show flag and text; goods mode needs only non-empty text.
        if (IMAGE_MODE_SCAN.equals(currentImageMode)) {
            if (barcodeHintShow && barcodeHintText != null && !barcodeHintText.isEmpty()) {
                text = barcodeHintText;
            }
        } else {
            if (goodsHintText != null && !goodsHintText.isEmpty()) {
                text = goodsHintText;
            }
        }
        if (text != null) {
            tvModeHint.setText(text);
            tvModeHint.setVisibility(View.VISIBLE);
            scheduleLayoutModeHint();
        } else {
            tvModeHint.setVisibility(View.GONE);
        }
    }

    /** 在下一帧布局模式提示。 */
    private void scheduleLayoutModeHint() {
        // A hidden hint needs no layout; updateModeHintDisplay schedules one when it shows the
        // hint again.
        if (tvModeHint == null || tvModeHint.getVisibility() != View.VISIBLE) {
            return;
        }
        // One pending run serves any number of requests made in the same frame.
        if (modeHintLayoutScheduled) {
            return;
        }
        modeHintLayoutScheduled = true;
        // Posting on the shutter container runs the layout after the shutter's own pending layout,
        // since the goods position is read from its top.
        View anchor = shutterContainer != null ? shutterContainer : tvModeHint;
        anchor.post(modeHintLayoutRunnable);
    }

    private void layoutModeHint() {
        // Places the hint by absolute top margin under ALIGN_PARENT_TOP, after clearing any
        // relative rules from the layout file.
        if (tvModeHint == null || tvModeHint.getVisibility() != View.VISIBLE) {
            return;
        }
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tvModeHint.getLayoutParams();
        if (lp == null) {
            return;
        }
        // Width is the screen width minus 35 dp on each side: 1080 - 2 * 105 = 870 px at density
        // 3.
        int side = dp2px(MODE_HINT_HORIZONTAL_PAD_DP);
        int panelWidth = getResources().getDisplayMetrics().widthPixels;
        int hintWidth = panelWidth - side * 2;
        int widthSpec = View.MeasureSpec.makeMeasureSpec(
                hintWidth, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(
                0, View.MeasureSpec.UNSPECIFIED);
        // Measured at the exact final width so the wrapped text height is known before the goods
        // position is computed.
        tvModeHint.measure(widthSpec, heightSpec);
        int labelHeight = tvModeHint.getMeasuredHeight();
        // addRule(verb, 0) removes ABOVE, BELOW and ALIGN_PARENT_BOTTOM, so only the top margin
        // decides the position.
        lp.addRule(RelativeLayout.ABOVE, 0);
        lp.addRule(RelativeLayout.BELOW, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        int top;
        if (IMAGE_MODE_SCAN.equals(currentImageMode)) {
            // 扫码模式：提示位于扫码框下方
            if (currentScanBox.isEmpty() || scanContainer == null) {
                tvModeHint.setVisibility(View.GONE);
                Log.i(TAG, "layoutModeHint skipped: scan box empty");
                return;
            }
            // Example: container top 0, box bottom 1160, density 3 puts the hint top at 1160 + 60
            // = 1220.
            top = scanContainer.getTop() + currentScanBox.bottom + dp2px(MODE_HINT_GAP_DP);
            Log.i(TAG, "layoutModeHint mode=barcode top=" + top
                    + " scanTop=" + scanContainer.getTop()
                    + " boxBottom=" + currentScanBox.bottom
                    + " gap=" + MODE_HINT_GAP_DP + "dp");
        } else {
            if (shutterContainer == null || shutterContainer.getVisibility() != View.VISIBLE) {
                tvModeHint.setVisibility(View.GONE);
                Log.i(TAG, "layoutModeHint skipped: shutter not visible");
                return;
            }
            // Goods hint: bottom edge 20 dp above the shutter, never higher than 8 dp from the
            // top.
            top = shutterContainer.getTop() - dp2px(MODE_HINT_GAP_DP) - labelHeight;
            if (top < dp2px(8)) {
                top = dp2px(8);
            }
            Log.i(TAG, "layoutModeHint mode=goods top=" + top
                    + " shutterTop=" + shutterContainer.getTop()
                    + " labelH=" + labelHeight + " gap=" + MODE_HINT_GAP_DP + "dp");
        }
        // WRAP_CONTENT height matches the unspecified height used in the measurement above.
        lp.width = hintWidth;
        lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        lp.leftMargin = side;
        lp.topMargin = top;
        lp.rightMargin = side;
        tvModeHint.setLayoutParams(lp);
    }

    // ===== 面板内返回按钮 =====

    /** 清除返回栏顶部边距并绑定返回 */
    private void initPanelBackButton() {
        // Missing views leave the back bar untouched and unbound.
        View backBar = findViewById(R.id.panel_back_bar);
        View backBtn = findViewById(R.id.btn_panel_back);
        if (backBar != null && backBtn != null) {
            ViewGroup.MarginLayoutParams lp =
                    (ViewGroup.MarginLayoutParams) backBar.getLayoutParams();
            if (lp != null) {
                lp.topMargin = 0;
                backBar.setLayoutParams(lp);
            }
            // Zeroed margin and padding place the back bar at the very top of the panel.
            backBar.setPadding(0, 0, 0, 0);
            // The back button goes through onBackPressed, so it closes with the same cancel result
            // as the system back key.
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    // ===== Views 初始化 把原来的布局控件全部映射到成员变量上 =====

    private void initViews() {
        // 扫码相关视图
        scanContainer = findViewById(R.id.scan_container);
        // Views are looked up before any state is applied; the layout file must define these ids.
        ivScanFrame = findViewById(R.id.iv_scan_frame);
        ivScanLine = findViewById(R.id.iv_scan_line);
        shutterContainer = findViewById(R.id.shutter_container);
        modeStripContainer = findViewById(R.id.mode_strip_container);
        btnCaptureShutter = findViewById(R.id.btn_capture_shutter);
        if (btnCaptureShutter != null) {
            btnCaptureShutter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCaptureShutterClick();
                }
            });
        }
        // Created here and released in onDestroy.
        beepManager = new BeepManager(this);

        // 宫格相关视图
        imageGrid = findViewById(R.id.rv_image_grid);
        imageGridWrapper = findViewById(R.id.image_grid_wrapper);
        expandToggle = findViewById(R.id.iv_expand_toggle);
        rgImageMode = findViewById(R.id.rg_image_mode);
        llPermissionHint = findViewById(R.id.ll_permission_hint);
        tvPermissionHint = findViewById(R.id.tv_permission_hint);
        shimmerView = findViewById(R.id.shimmer_container);
        shimmerGrid = findViewById(R.id.shimmer_grid);
        tvModeHint = findViewById(R.id.tv_mode_hint);
        decodeLoadingOverlay = findViewById(R.id.decode_loading_overlay);
        cameraSwitchOverlay = findViewById(R.id.camera_switch_overlay);

        // Uses the column count from parseIntentParams, which ran before this method.
        initShimmerGrid();

        // 读取初始 Tab
        String initialTabType = getIntent().getStringExtra(EXTRA_INITIAL_TAB_TYPE);
        // Missing extra means barcode mode.
        if (initialTabType == null) {
            initialTabType = "barcode";
        }
        // 默认扫码模式
        currentImageMode = IMAGE_MODE_SCAN;
        // 临时移除监听，避免 check() 触发 onImageModeChanged
        rgImageMode.setOnCheckedChangeListener(null);
        // The starting tab is set with the listener removed, so starting in goods mode does not
        // run checkProVersion.
        if ("goods".equals(initialTabType)) {
            // 选图模式
            currentImageMode = IMAGE_MODE_SEARCH;
            rgImageMode.check(R.id.rb_search_image);
        } else {
            rgImageMode.check(R.id.rb_scan_image);
        }
        // 恢复监听
        rgImageMode.setOnCheckedChangeListener(radioGroupListener);

        // The hint's action opens settings after a permanent denial and asks again otherwise.
        findViewById(R.id.tv_go_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAlbumPermissionActionClick();
            }
        });

        // The grid, toggle and back button are set up before visibility rules and the frame
        // overlay, which read those views.
        initImageGrid();
        initExpandToggle();
        initPanelBackButton();
        applyFeatureVisibility();

        // The container is not laid out yet, so this first frame uses display-size fallbacks;
        // later layout passes correct it.
        updateScanFrameOverlay();
        updateModeHintDisplay(); // 根据当前模式动态更新底部提示文案
    }

    private void applyFeatureVisibility() {
        // allowAlbum decides both the grid and its toggle; the permission hint is hidden too when
        // the album is off.
        int visibility = allowAlbum ? View.VISIBLE : View.GONE;
        if (imageGridWrapper != null) {
            imageGridWrapper.setVisibility(visibility);
        }
        if (expandToggle != null) {
            expandToggle.setVisibility(visibility);
        }
        // With the album allowed, the permission hint is left to onAlbumPermissionChanged.
        if (llPermissionHint != null && !allowAlbum) {
            llPermissionHint.setVisibility(View.GONE);
        }
        if (shutterContainer != null) {
            updateShutterVisibility();
        }
    }

    /** 仅选图模式且宫格收起时显示快门 */
    private void updateShutterVisibility() {
        if (shutterContainer == null) {
            return;
        }
        // allowCamera is also required; barcode mode never shows the shutter.
        boolean cameraVisible = allowCamera
                && IMAGE_MODE_SEARCH.equals(currentImageMode)
                && !isGridExpanded;
        shutterContainer.setVisibility(cameraVisible ? View.VISIBLE : View.GONE);
    }

    /** 从后台返回时重建相机预览 */
    private void restartCameraPreviewAfterUnlock() {
        // Clearing the pending flag lets a later scheduleCameraInit run even if an earlier layout
        // wait had not finished.
        Log.i(TAG, "restartCameraPreviewAfterUnlock");
        // Releasing first means syncScanBackend builds new backends instead of resuming the paused
        // ones.
        cameraInitPending = false;
        releaseAllScanBackends();
        syncScanBackend();
        updateScanFrameOverlay();
    }

    // ===== RadioGroup 切换模式 =====
    private final RadioGroup.OnCheckedChangeListener radioGroupListener = new RadioGroup.OnCheckedChangeListener() {
        // Mode changes all come through here; the pro check runs before goods mode is accepted.
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The previous mode is captured first so onImageModeChanged can tell a real switch
            // from a reverted one.
            String imageModeBefore = currentImageMode;
            if (checkedId == R.id.rb_scan_image) {
                currentImageMode = IMAGE_MODE_SCAN;
            } else if (checkedId == R.id.rb_search_image) {
                // Failure leaves the mode at barcode and the radio moved back to the barcode
                // button.
                if (checkProVersion()) {
                    currentImageMode = IMAGE_MODE_SEARCH;
                } else {
                    // 移除监听器，防止重复触发
                    rgImageMode.setOnCheckedChangeListener(null);
                    // The listener is detached during this check() so the revert does not call
                    // this method again.
                    rgImageMode.check(R.id.rb_scan_image);
                    currentImageMode = IMAGE_MODE_SCAN;
                    rgImageMode.setOnCheckedChangeListener(this);
                }
            }
            // After a revert the mode is unchanged, so onImageModeChanged only resyncs.
            onImageModeChanged(imageModeBefore);
        }
    };


    // ===== 网格初始化 =====

    private void initImageGrid() {
        // The grid is optional in the layout; without it, no adapter is created and no paging
        // happens.
        if (imageGrid == null) return;

        // Uses the parsed columns; forceRefreshImageGridLayout and applyGridColumnCount change the
        // span count later.
        GridLayoutManager layoutManager = new GridLayoutManager(this, columns);
        imageGrid.setLayoutManager(layoutManager);

        imageAdapter = new ImageAdapter();
        imageGrid.setAdapter(imageAdapter);

        ViewGroup.LayoutParams lp = imageGridWrapper.getLayoutParams();
        // Heights are not computed yet at this point, so a 100 dp placeholder is used until
        // recalculateGridHeights runs.
        int initialHeight = collapsedGridHeight > 0 ? collapsedGridHeight : dp2px(100);
        lp.height = initialHeight;
        imageGridWrapper.setLayoutParams(lp);
        if (expandToggle != null) {
            expandToggle.setImageResource(R.drawable.arrow_up);
        }

        // Pages on downward scrolls only, and never in partial mode, where the list holds
        // persisted URIs only.
        imageGrid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Upward scrolls and partial mode never load more.
                if (dy <= 0 || isPartialMode) return;

                GridLayoutManager lm = (GridLayoutManager) recyclerView.getLayoutManager();
                if (lm == null) return;

                if (!isLoadingMore && hasMoreData) {
                    int totalItemCount = lm.getItemCount();
                    int lastVisibleItem = lm.findLastVisibleItemPosition();
                    // Prefetches when the last visible item is within 6 of the end: with 100 items
                    // loaded, reaching index 94 fetches the page at offset 100.
                    if (lastVisibleItem >= totalItemCount - 6) {
                        loadMoreImages();
                    }
                }
            }
        });
    }

    private void initExpandToggle() {
        // A missing toggle leaves the grid fixed at its current height.
        if (expandToggle == null) return;
        expandToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleImageGrid();
            }
        });
    }

    private void initShimmerGrid() {
        // Two rows of placeholder squares, each screenWidth / columns wide; columns is at least 2
        // here. Example: 3 columns on 1080 px give 6 squares of 360 px.
        if (shimmerGrid == null) return;

        shimmerGrid.removeAllViews();
        shimmerGrid.setColumnCount(columns);

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Same cell size as the real grid, so placeholders and images line up.
        int itemSize = screenWidth / columns;
        // Two rows fill the collapsed grid and a little beyond.
        int itemCount = columns * 2;
        for (int i = 0; i < itemCount; i++) {
            View item = getLayoutInflater().inflate(R.layout.item_shimmer_image, shimmerGrid, false);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = itemSize;
            lp.height = itemSize;
            lp.columnSpec = GridLayout.spec(i % columns);
            lp.rowSpec = GridLayout.spec(i / columns);
            item.setLayoutParams(lp);
            shimmerGrid.addView(item);
        }
    }

    // Shimmer 动画
    private void showShimmer() {
        // Shown while the first page loads; hideShimmer reverses both changes.
        if (shimmerView != null) {
            shimmerView.setVisibility(View.VISIBLE);
            shimmerView.startShimmer();
        }
        if (imageGrid != null) {
            // INVISIBLE rather than GONE keeps the grid's space, so the wrapper does not change
            // size while loading.
            imageGrid.setVisibility(View.INVISIBLE);
        }
    }

    private void hideShimmer() {
        // Called once the first page has been applied to the adapter.
        if (shimmerView != null) {
            shimmerView.stopShimmer();
            shimmerView.setVisibility(View.GONE);
        }
        if (imageGrid != null) {
            imageGrid.setVisibility(View.VISIBLE);
        }
    }


    // ===== 图片网格操作 =====

    private void toggleImageGrid() {
        // Recalculating first makes startHeight below equal the height for the current state.
        recalculateGridHeights();
        // Read from the layout params, so it is the height last set, even mid-animation.
        int startHeight = imageGridWrapper.getLayoutParams().height;
        int targetHeight = isGridExpanded ? collapsedGridHeight : expandedGridHeight;
        if (startHeight == targetHeight) {
            Log.w(TAG, "toggleImageGrid no height change from=" + startHeight
                    + " collapsed=" + collapsedGridHeight
                    + " expanded=" + expandedGridHeight);
        }
        // The animation starts before the flag flips; its end handler reads the new value.
        animateGridHeight(startHeight, targetHeight);
        // The flag flips at once, so the backend sync below already sees the new state: expanding
        // stops the cameras, collapsing restarts the right one.
        isGridExpanded = !isGridExpanded;

        expandToggle.setImageResource(isGridExpanded
                ? R.drawable.arrow_down : R.drawable.arrow_up);
        // The hint is hidden immediately on expand and shown again when the animation ends.
        updateLiveScanForMode();
        updateModeHintDisplay();
    }

    private void expandImageGrid() {
        if (!isGridExpanded) {
            toggleImageGrid();
        }
    }


    /**
     * 宫格高度动画。
     */
    private void animateGridHeight(int fromHeight, int toHeight) {
        // No animation when the heights match; the flag still flips in the caller.
        if (fromHeight == toHeight) {
            return;
        }

        RelativeLayout.LayoutParams lp =
                (RelativeLayout.LayoutParams) imageGridWrapper.getLayoutParams();

        // A plain Animation that writes a linear height each frame: from 360 to 1680, halfway
        // through gives 360 + 660 = 1020.
        Animation animation =
                new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime,
                                                       Transformation t) {
                        // The cast truncates, so the last frame may be a pixel short; the end
                        // handler sets the exact target.
                        lp.height = fromHeight + (int) ((toHeight - fromHeight) * interpolatedTime);
                        imageGridWrapper.setLayoutParams(lp);
                    }
                };
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Snaps to the exact target, then refreshes the preview transform and the hint,
                // since both depend on the final height.
                lp.height = toHeight;
                imageGridWrapper.setLayoutParams(lp);
                imageGridWrapper.requestLayout();
                if (expandToggle != null) {
                    expandToggle.setImageResource(isGridExpanded
                            ? R.drawable.arrow_down : R.drawable.arrow_up);
                }
                // Only the DIY preview needs this; RemoteView ignores grid height.
                refreshCameraPreviewLayout();
                updateModeHintDisplay();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        imageGridWrapper.startAnimation(animation);
    }

    // ===== 拍照 =====

    private void onCaptureShutterClick() {
        // Busy states send a busy notice and toast instead of starting a second capture.
        if (isCapturing || isReturningImageData) {
            notifyBusy("onCaptureShutterClick");
            return;
        }
        // Goods mode needs the pro version before the camera is used.
        if (IMAGE_MODE_SEARCH.equals(currentImageMode) && !checkProVersion()) {
            return;
        }
        // Without camera permission this only requests it; the user presses the shutter again
        // after granting.
        PermissionManager.PermissionStatus cameraStatus = permissionManager.checkCameraPermission();
        if (cameraStatus != PermissionManager.PermissionStatus.GRANTED) {
            permissionManager.requestCameraPermission();
            return;
        }
        // Barcode mode can reach here too, although the shutter is only shown in goods mode.
        takePhoto();
    }

    /** 拍照 / 选图确认弹窗 */
    private void showImageConfirmPreview(final Uri imageUri, final String photoPath) {
        if (imageUri == null && (photoPath == null || photoPath.isEmpty())) {
            return;
        }
        try {
            final Uri previewUri = imageUri != null
                    ? imageUri : Uri.fromFile(new File(photoPath));
            final Dialog dialog = new Dialog(this,
                    android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.dialog_image_confirm);
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    if (photoPath != null) {
                        deleteTempPhotoFile(photoPath);
                    }
                }
            });
            PinchZoomImageView photoView = dialog.findViewById(R.id.photo_view);
            if (photoView != null) {
                Bitmap bitmap = imageLoader.loadBitmapSync(previewUri);
                if (bitmap != null) {
                    photoView.setImageBitmap(bitmap);
                }
            }
            TextView btnCancel = dialog.findViewById(R.id.btn_preview_cancel);
            TextView btnConfirm = dialog.findViewById(R.id.btn_preview_confirm);
            if (btnCancel != null) {
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (photoPath != null) {
                            deleteTempPhotoFile(photoPath);
                        }
                        dialog.dismiss();
                    }
                });
            }
            if (btnConfirm != null) {
                btnConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (IMAGE_MODE_SEARCH.equals(currentImageMode) && !checkProVersion()) {
                            return;
                        }
                        dialog.dismiss();
                        final Uri confirmedUri = imageUri;
                        final String confirmedPath = photoPath;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                proceedWithSelectedImage(confirmedUri, confirmedPath);
                            }
                        });
                    }
                });
            }
            dialog.show();
        } catch (Exception e) {
            Log.e(TAG, "showImageConfirmPreview error", e);
        }
    }

    private void deleteTempPhotoFile(String path) {
        // A null or empty path is ignored, which lets failure paths call this without checking.
        if (path == null || path.isEmpty()) {
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        // Clears the field only when it points to the deleted file.
        if (path.equals(photoFilePath)) {
            photoFilePath = null;
        }
    }

    /** 预览确认后：相册走 handleImagePickResult，拍照走 handlePhotoResult */
    private void proceedWithSelectedImage(Uri imageUri, String photoPath) {
        if (photoPath != null && !photoPath.isEmpty()) {
            handlePhotoResult(photoPath);
        } else if (imageUri != null) {
            handleImagePickResult(imageUri);
        }
    }

    /** 面板内 Texture 拍照 + 解码 */
    private void takePhoto() {
        // Repeats the busy check for callers other than the shutter.
        if (isCapturing || isReturningImageData) {
            notifyBusy("takePhoto");
            return;
        }
        try {
            // File creation errors return null and abort before any state is touched.
            File photoFile = createImageFile();
            if (photoFile == null) {
                notifyPanelError("takePhoto", "CAPTURE_FAILED");
                return;
            }
            // Capture state is set before the backend switch, so any syncScanBackend triggered
            // meanwhile picks the DIY camera.
            pendingCaptureOutputFile = photoFile;
            photoFilePath = photoFile.getAbsolutePath();
            captureRetryCount = 0;
            isCapturing = true;
            // The shutter is dimmed and disabled until finishInAppCapture re-enables it.
            setShutterEnabled(false);
            Log.i(TAG, "takePhoto in-app start path=" + photoFilePath);
            // 拍前：显示遮罩 → 关掉 RemoteView → 启动 DIY 相机
            showCameraSwitchOverlay();
            pauseRemoteViewInternal();
            releaseRemoteViewOnly();
            ensureDiyCamera();
            // finishInAppCapture clears the capture flags and resyncs, which restores RemoteView
            // in barcode mode.
            if (panelCameraController == null) {
                notifyPanelError("takePhoto", "CAMERA_INIT_FAILED");
                finishInAppCapture(false);
                return;
            }
            // Preview only, no decoding, while capturing.
            panelCameraController.setDecodePaused(true);
            panelCameraController.resumePreview();
            // 延迟隐藏遮罩
            hideCameraSwitchOverlayDelayed(200);
            // The first attempt runs at once; retries are started from its error callback.
            runCaptureAttempt();
        } catch (Exception e) {
            // Any exception here deletes the temp file and resets the capture state.
            Log.e(TAG, "takePhoto error", e);
            notifyPanelError("takePhoto", "CAPTURE_FAILED");
            deleteTempPhotoFile(photoFilePath);
            finishInAppCapture(false);
        }
    }

    private void runCaptureAttempt() {
        // A closing Activity or a cleared output file ends the capture without calling the camera.
        if (isFinishing() || isDestroyed() || pendingCaptureOutputFile == null) {
            finishInAppCapture(false);
            return;
        }
        if (panelCameraController == null) {
            finishInAppCapture(false);
            return;
        }
        // Armed before each attempt; both capture callbacks cancel it first.
        scheduleCaptureWatchdog();
        File outputFile = pendingCaptureOutputFile;
        // The same output file is reused by every retry of this capture.
        panelCameraController.captureStill(outputFile, compressQuality,
                new PanelCameraController.CaptureListener() {
                    @Override
                    public void onSuccess(String filePath) {
                        // On success the photo goes to decode (barcode mode) or return (goods
                        // mode), then the capture state is cleared.
                        cancelCaptureWatchdog();
                        Log.i(TAG, "takePhoto in-app success path=" + filePath);
                        handlePhotoResult(filePath);
                        finishInAppCapture(true);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        cancelCaptureWatchdog();
                        // Example: the first failure sets the count to 1 and retries, the second
                        // sets it to 2 and retries, and the third failure reports CAPTURE_FAILED.
                        if (captureRetryCount < CAPTURE_MAX_RETRIES) {
                            captureRetryCount++;
                            Log.i(TAG, "takePhoto retry attempt=" + captureRetryCount);
                            runCaptureAttempt();
                            return;
                        }
                        // Final failure: error notice, temp file removed, capture state reset.
                        Log.e(TAG, "takePhoto in-app error: " + errorMessage);
                        notifyPanelError("runCaptureAttempt", "CAPTURE_FAILED");
                        deleteTempPhotoFile(photoFilePath);
                        finishInAppCapture(false);
                    }
                });
    }

    private void scheduleCaptureWatchdog() {
        // Each new watchdog replaces the previous one.
        cancelCaptureWatchdog();
        captureWatchdogRunnable = new Runnable() {
            @Override
            public void run() {
                // A capture that already finished makes the timeout a no-op.
                if (!isCapturing) {
                    return;
                }
                Log.e(TAG, "takePhoto watchdog timeout");
                notifyPanelError("scheduleCaptureWatchdog", "CAPTURE_TIMEOUT");
                deleteTempPhotoFile(photoFilePath);
                finishInAppCapture(false);
            }
        };
        // Posted on mainHandler, so the timeout handling runs on the UI thread.
        mainHandler.postDelayed(captureWatchdogRunnable, CAPTURE_WATCHDOG_MS);
    }

    private void cancelCaptureWatchdog() {
        // Safe to call when no watchdog is armed.
        if (captureWatchdogRunnable != null) {
            mainHandler.removeCallbacks(captureWatchdogRunnable);
            captureWatchdogRunnable = null;
        }
    }

    private void cancelPendingCaptureRunnables() {
        // Only the capture watchdog is cancelled here.
        cancelCaptureWatchdog();
    }

    private void setShutterEnabled(boolean enabled) {
        // Disabled state is also drawn at half opacity.
        if (btnCaptureShutter != null) {
            btnCaptureShutter.setEnabled(enabled);
            btnCaptureShutter.setAlpha(enabled ? 1f : 0.5f);
        }
    }

    private void finishInAppCapture(boolean success) {
        // The flag is cleared before the deferred mode restart and the sync below, since both
        // require isCapturing to be false.
        cancelCaptureWatchdog();
        // Clearing this lets shouldUseRemoteViewLive choose RemoteView again in barcode mode.
        isCapturing = false;
        pendingCaptureOutputFile = null;
        setShutterEnabled(true);
        // A mode change deferred during the capture is applied here, then the sync below settles
        // the backend for the current state.
        runPendingModeRestartIfNeeded();
        syncScanBackend();
        if (!success) {
            Log.i(TAG, "takePhoto in-app finished with error");
        }
    }

    private void resolveFileProviderAuthority() {
        // A value from the intent is kept as is.
        if (fileProviderAuthority != null && !fileProviderAuthority.isEmpty()) {
            return;
        }
        // Default authority: the package name plus ".fileProvider".
        fileProviderAuthority = getPackageName() + ".fileProvider";
        Log.i(TAG, "resolveFileProviderAuthority=" + fileProviderAuthority);
    }

    private boolean isFileProviderAvailable() {
        resolveFileProviderAuthority();
        if (fileProviderAuthority == null || fileProviderAuthority.isEmpty()) {
            return false;
        }
        try {
            ProviderInfo provider =
                    getPackageManager().resolveContentProvider(fileProviderAuthority, 0);
            return provider != null;
        } catch (Exception e) {
            Log.e(TAG, "isFileProviderAvailable error", e);
            return false;
        }
    }

    private File createImageFile() {
        // Name prefix plus a second-precision timestamp; createTempFile adds a unique suffix, so
        // two captures in the same second still get distinct files.
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                    .format(new Date());
            String imageFileName = "SCAN_" + timeStamp;
            File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // Stored in the app's external Pictures folder; any failure returns null, which
            // takePhoto reports as CAPTURE_FAILED.
            return File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (Exception e) {
            Log.e(TAG, "createImageFile error", e);
            return null;
        }
    }

    // ===== 图片选择结果处理 =====

    /** 相册单图：含大小门控、扫码/选图分流 */
    private void handleImagePickResult(Uri imageUri) {
        // Single entry for gallery picks: busy check, size limit, partial-mode persistence, then
        // decode or return by mode.
        if (imageUri == null) {
            return;
        }
        logAlbumDecode("handleImagePickResult", "uri=" + imageUri
                + " mode=" + currentImageMode
                + " threadId=" + Thread.currentThread().getId()
                + " gridExpanded=" + isGridExpanded
                + " liveScanPaused=" + liveScanDecodePaused
                + " isCapturing=" + isCapturing
                + " isReturningImageData=" + isReturningImageData);
        // A capture or image return in progress refuses the pick with a busy notice.
        if (isCapturing || isReturningImageData) {
            notifyBusy("handleImagePickResult");
            return;
        }
        // Oversized images are rejected before any decode or persistence.
        if (!imageQueryManager.isFileSizeAllowed(this, imageUri)) {
            logAlbumDecode("handleImagePickResult", "reason=size_exceeded uri=" + imageUri);
            notifyPanelError("handleImagePickResult", "FILE_TOO_LARGE");
            return;
        }
        // 部分授权时持久化所选 URI
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && isPartialMode) {
            uriPersistenceManager.persistUri(imageUri);
        }
        // Goods mode returns the image itself; barcode mode decodes it.
        if (IMAGE_MODE_SEARCH.equals(currentImageMode)) {
            logAlbumDecode("handleImagePickResult", "branch=search");
            returnImageData(imageUri, "pick_image");
        } else {
            logAlbumDecode("handleImagePickResult", "branch=scan uri=" + imageUri);
            // A resolvable file path lets the decoder read the file directly; otherwise the
            // content URI is streamed with sampling.
            String photoPath = ImageQueryManager.getPathFromUri(this, imageUri);
            if (photoPath != null && !photoPath.isEmpty()) {
                logAlbumDecode("handleImagePickResult", "branch=scan_path path=" + photoPath);
                submitAlbumDecode(imageUri, photoPath, "album");
            } else {
                logAlbumDecode("handleImagePickResult", "branch=scan_uri uri=" + imageUri);
                submitAlbumDecode(imageUri, null, "album");
            }
        }
    }

    /** 拍照文件路径 → 解码 / 选图 */
    private void handlePhotoResult(String photoPath) {
        // Captured photos are always file paths, so they reach the decoder by path.
        if (photoPath == null || photoPath.isEmpty()) {
            return;
        }
        // File URI used for goods returns and for decode-start notices.
        Uri photoUri = Uri.fromFile(new File(photoPath));
        logAlbumDecode("handlePhotoResult", "photoPath=" + photoPath + " mode=" + currentImageMode);
        // Goods mode returns the photo as take_photo, which can trigger the auto-close.
        if (IMAGE_MODE_SEARCH.equals(currentImageMode)) {
            returnImageData(photoUri, "take_photo");
        } else {
            submitAlbumDecode(photoUri, photoPath, "camera");
        }
    }

    /** 扫码单线程池，与 imageDataExecutor 分离（防连点用 decodeGeneration）。 */
    private void ensureAlbumDecodeExecutor() {
        // One thread means decodes run one at a time in submission order; stale ones exit early.
        if (albumDecodeExecutor == null) {
            albumDecodeExecutor = Executors.newSingleThreadExecutor();
        }
    }

    private void submitAlbumDecode(final Uri imageUri,
                                   final String photoPath, final String source) {
        // rebindCallbackContextIfNeeded runs before the decode-start notice so that notice can
        // reach the front end.
        ensureAlbumDecodeExecutor();
        rebindCallbackContextIfNeeded();
        // A new pick interrupts the previous decode; its generation check makes it drop any
        // result.
        if (currentDecodeFuture != null) {
            currentDecodeFuture.cancel(true);
            logAlbumDecode("submitAlbumDecode", "cancelled reason=new_pick uri=" + imageUri);
        }
        // Each submission gets the next generation; only the newest one may publish a result or
        // resume live scanning.
        final int generation = ++decodeGeneration;
        // Live scanning stops before the decode starts, so a live hit cannot race the gallery
        // result.
        pauseLiveScanForAlbumDecode();
        showDecodeLoadingOverlay();
        // If the start notice cannot be built, the overlay is hidden and LAUNCH_FAILED reported,
        // but the decode is still submitted.
        try {
            notifyFrontend(ResultBuilder.buildDecodeStartResult(imageUri, source,
                    getCurrentTabName(), getCurrentTabType()));
        } catch (JSONException e) {
            Log.e(TAG, "buildDecodeStartResult error", e);
            hideDecodeLoadingOverlay();
            notifyPanelError("submitAlbumDecode", "LAUNCH_FAILED");
        }
        Log.i(QR_TOAST_TAG, QR_TOAST_PREFIX + "submitAlbumDecode|识别中...");
        logAlbumDecode("submitAlbumDecode", "generation=" + generation
                + " source=" + source + " uri=" + imageUri + " path=" + photoPath);
        // The whole task runs on the decode thread; results come back to the UI thread in
        // handleScanDecodeResult.
        currentDecodeFuture = albumDecodeExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    runAlbumDecodeTask(imageUri, photoPath, source, generation);
                } finally {
                    // Only the newest generation resumes live scanning. Example: generation 3 is
                    // still running when 4 is submitted; 3's finally sees 4 and leaves scanning
                    // paused for 4.
                    if (generation == decodeGeneration) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                resumeLiveScanAfterAlbumDecode();
                            }
                        });
                    }
                }
            }
        });
    }

    private void runAlbumDecodeTask(Uri imageUri, String photoPath,
                                    String source, final int generation) {
        // Checked before loading, after loading, inside the decoder, and again in each UI post.
        if (isDecodeStale(generation)) {
            logAlbumDecode("runAlbumDecodeTask", "skipped reason=stale_generation gen=" + generation);
            return;
        }
        Bitmap bitmap = null;
        long taskStart = System.currentTimeMillis();
        try {
            // The file path is preferred; the URI route is used only when no path was resolved.
            if (photoPath != null && !photoPath.isEmpty()) {
                File file = new File(photoPath);
                logAlbumDecode("scanBarcodeFromImage", "path=" + photoPath
                        + " source=" + source
                        + " threadId=" + Thread.currentThread().getId()
                        + " fileBytes=" + (file.exists() ? file.length() : -1));
                long loadStart = System.currentTimeMillis();
                // ScanUtil.compressBitmap loads the file at a reduced size for decoding.
                bitmap = ScanUtil.compressBitmap(this, photoPath);
                long loadMs = System.currentTimeMillis() - loadStart;
                logAlbumDecode("scanBarcodeFromImage", bitmap == null
                        ? "bitmap=null costMs=" + loadMs
                        : "bitmap=" + bitmap.getWidth() + "x" + bitmap.getHeight()
                        + " config=" + bitmap.getConfig() + " costMs=" + loadMs);
            } else if (imageUri != null) {
                logAlbumDecode("scanBarcodeFromUri", "uri=" + imageUri
                        + " threadId=" + Thread.currentThread().getId());
                long loadStart = System.currentTimeMillis();
                // Streams the content URI with sampling capped at MAX_DECODE_BITMAP_PX.
                bitmap = loadDecodeBitmapFromUri(imageUri);
                long loadMs = System.currentTimeMillis() - loadStart;
                logAlbumDecode("scanBarcodeFromUri", bitmap == null
                        ? "bitmap=null costMs=" + loadMs
                        : "bitmap=" + bitmap.getWidth() + "x" + bitmap.getHeight()
                        + " costMs=" + loadMs);
            }
            // Loading can take long, so staleness is checked again before the more costly decode.
            if (isDecodeStale(generation)) {
                logAlbumDecode("runAlbumDecodeTask", "skipped reason=stale_after_load gen=" + generation);
                return;
            }
            // A load failure reports IMAGE_LOAD_FAILED through the generation-checked UI post.
            if (bitmap == null) {
                notifyPanelErrorOnUiThread(generation, "runAlbumDecodeTask", "IMAGE_LOAD_FAILED");
                return;
            }
            // The StaleCheck lets the decoder stop early once a newer pick or an interrupt makes
            // this generation stale.
            HmsScan[] results = BarcodeDecodeHelper.decodeRobust(this, bitmap, scanFormats,
                    new BarcodeDecodeHelper.StaleCheck() {
                        @Override
                        public boolean isStale() {
                            return isDecodeStale(generation);
                        }
                    });
            // Text and payload are taken from the results before the bitmap is recycled in
            // finally; the UI posts do not use the bitmap.
            handleScanDecodeResult(results, imageUri, generation);
        } catch (JSONException e) {
            Log.e(TAG, "runAlbumDecodeTask error", e);
            logAlbumDecode("runAlbumDecodeTask", "error=" + e.getMessage()
                    + " costMs=" + (System.currentTimeMillis() - taskStart));
            notifyPanelErrorOnUiThread(generation, "runAlbumDecodeTask", "IMAGE_LOAD_FAILED");
        } finally {
            // The bitmap is recycled on every path, including stale exits and errors.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /** 按 MAX_DECODE_BITMAP_PX 采样解码 URI 图片。 */
    private Bitmap loadDecodeBitmapFromUri(Uri imageUri) {
        // Two passes over the stream: bounds first, then a sampled decode.
        InputStream input = null;
        try {
            input = getContentResolver().openInputStream(imageUri);
            if (input == null) {
                logAlbumDecode("loadDecodeBitmapFromUri", "openInputStream failed uri=" + imageUri);
                return null;
            }
            // inJustDecodeBounds reads only the dimensions, with no pixel memory allocated.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, options);
            // The stream has been consumed by the bounds pass, so it is closed and opened again
            // for the real decode.
            input.close();
            input = null;

            // The sample size is chosen so the decoded bitmap fits within 4096 px on each side.
            options.inSampleSize = ImageLoader.calculateInSampleSize(
                    options, MAX_DECODE_BITMAP_PX, MAX_DECODE_BITMAP_PX);
            options.inJustDecodeBounds = false;
            // A second open can fail separately; null is returned then.
            input = getContentResolver().openInputStream(imageUri);
            if (input == null) {
                return null;
            }
            return BitmapFactory.decodeStream(input, null, options);
        } catch (Exception e) {
            logAlbumDecode("loadDecodeBitmapFromUri", "error=" + e.getMessage() + " uri=" + imageUri);
            // Any failure returns null, which runAlbumDecodeTask reports as IMAGE_LOAD_FAILED.
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Delegates the emptiness check on decode results to BarcodeDecodeHelper.
     */
    private static boolean hasScanResults(HmsScan[] results) {
        return BarcodeDecodeHelper.hasScanResults(results);
    }

    private boolean isDecodeStale(int generation) {
        // Stale means a newer submission exists or the running thread was interrupted by
        // cancel(true) or shutdownNow.
        return generation != decodeGeneration || Thread.currentThread().isInterrupted();
    }

    private void pauseLiveScanForAlbumDecode() {
        // This flag keeps RemoteView from being rebuilt until the decode ends; DIY decoding is
        // paused at once, and the resync drops RemoteView and ignores its live results.
        albumDecodeInProgress = true;
        if (panelCameraController != null) {
            panelCameraController.setDecodePaused(true);
        }
        updateLiveScanForMode();
        logAlbumDecode("pauseLiveScanForAlbumDecode", "albumDecodeInProgress=true");
    }

    private void resumeLiveScanAfterAlbumDecode() {
        // A closing panel keeps its cameras released instead of being rebuilt here.
        if (isFinishingGracefully || isFinishing()) {
            return;
        }
        // Cleared before the resync, since shouldUseRemoteViewLive requires it to be false.
        albumDecodeInProgress = false;
        updateLiveScanForMode();
        logAlbumDecode("resumeLiveScanAfterAlbumDecode", "albumDecodeInProgress=false");
    }

    private void showDecodeLoadingOverlay() {
        final Runnable show = new Runnable() {
            @Override
            public void run() {
                if (decodeLoadingOverlay != null) {
                    decodeLoadingOverlay.setVisibility(View.VISIBLE);
                }
            }
        };
        // Runs inline on the main thread and is posted from any other thread; the hide below works
        // the same way.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            runOnUiThread(show);
        }
    }

    private void hideDecodeLoadingOverlay() {
        final Runnable hide = new Runnable() {
            @Override
            public void run() {
                if (decodeLoadingOverlay != null) {
                    decodeLoadingOverlay.setVisibility(View.GONE);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hide.run();
        } else {
            runOnUiThread(hide);
        }
    }

    /** 相册/拍照解码失败（含识别不出条码）后在 UI 线程释放相机并关闭面板 */
    private void closePanelAfterDecodeFailed() {
        // Re-enters itself on the UI thread when called from a worker.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closePanelAfterDecodeFailed();
                }
            });
            return;
        }
        // Only the first close proceeds; the flag below blocks later ones.
        if (isFinishingGracefully || isFinishing()) {
            return;
        }
        // Set first, so decode completion and resyncs that arrive during teardown return early.
        isFinishingGracefully = true;
        hideDecodeLoadingOverlay();
        cancelPendingCaptureRunnables();
        Log.i(TAG, "closePanelAfterDecodeFailed");
        // Cameras are released before the final result, as in closeScanPanelGracefully.
        releaseCamera();
        try {
            // The close result with false is sent with the callback not kept, which ends the
            // callback.
            sendFinalResult(ResultBuilder.buildCloseResult(false));
        } catch (JSONException e) {
            Log.e(TAG, "closePanelAfterDecodeFailed error", e);
        }
        // The session id goes back with the Activity result so the caller can match it to its
        // request.
        Intent result = new Intent();
        result.putExtra(EXTRA_CALLBACK_SESSION_ID, callbackSessionId);
        setResult(Activity.RESULT_CANCELED, result);
        finish();
    }

    private void handleScanDecodeResult(final HmsScan[] results, final Uri imageUri,
                                        final int generation) throws JSONException {
        // A stale generation ends here without notifying anything.
        if (isDecodeStale(generation)) {
            logAlbumDecode("handleScanDecodeResult", "skipped reason=stale_generation gen=" + generation);
            return;
        }
        // Only the first code is reported, even when several were found.
        if (hasScanResults(results)) {
            // The JSON is built on the decode thread; the UI post below only sends it.
            final String resultText = results[0].originalValue;
            final int codeFormat = results[0].scanType;
            logAlbumDecode("handleScanDecodeResult", "success textLen="
                    + resultText.length() + " format=" + codeFormat + " action=scan uri=" + imageUri);
            final JSONObject result = ResultBuilder.buildScanResult(resultText, codeFormat,
                    getCurrentTabName(), getCurrentTabType());
            // Success goes through notifyFrontend and sendSuccessResult, so the auto-close rules
            // apply to it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Rechecked because a newer pick may have been submitted while this post
                    // waited.
                    if (isDecodeStale(generation)) {
                        return;
                    }
                    hideDecodeLoadingOverlay();
                    notifyFrontend(result);
                }
            });
        } else {
            // Failure sends decode_failed directly with the callback kept, then always closes the
            // panel, whatever autoClosePanel is set to.
            logAlbumDecode("handleScanDecodeResult", "failed action=decode_failed uri=" + imageUri);
            final JSONObject result = ResultBuilder.buildBarcodeDecodeFailedResult(
                    getCurrentTabName(), getCurrentTabType());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isDecodeStale(generation)) {
                        return;
                    }
                    hideDecodeLoadingOverlay();
                    try {
                        // The failure payload bypasses sendSuccessResult, so
                        // maybeAutoClosePanelAfterSuccess does not run for it.
                        rebindCallbackContextIfNeeded();
                        if (callbackContext != null) {
                            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
                            // The callback is kept open so the final close result can still be
                            // delivered afterwards.
                            pluginResult.setKeepCallback(true);
                            callbackContext.sendPluginResult(pluginResult);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "decode_failed notify error", e);
                    }
                    // Closes whether or not the failure payload could be sent.
                    closePanelAfterDecodeFailed();
                }
            });
        }
    }

    private void notifyPanelErrorOnUiThread(final int generation, final String method,
                                            final String errorCode) {
        // Posted to the UI thread and dropped if the generation went stale in the meantime.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The same staleness rule as the success path, so an old failure cannot hide a
                // newer decode's overlay.
                if (isDecodeStale(generation)) {
                    return;
                }
                hideDecodeLoadingOverlay();
                notifyPanelError(method, errorCode);
            }
        });
    }

    private void returnImageData(final Uri imageUri, final String action) {
        // Only one image return runs at a time; a second request gets a busy notice.
        if (isReturningImageData) {
            Log.w(TAG, "returnImageData ignored: already in progress");
            notifyBusy("returnImageData");
            return;
        }
        // Created lazily and shut down in onDestroy.
        if (imageDataExecutor == null) {
            imageDataExecutor = Executors.newSingleThreadExecutor();
        }
        // Set on the UI thread before the task is queued, so the busy checks elsewhere see it at
        // once.
        isReturningImageData = true;
        Log.i(TAG, "returnImageData start action=" + action + " uri=" + imageUri);
        imageDataExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Path resolution and payload building (which may include Base64 encoding) run
                    // off the UI thread.
                    String photoPath = ImageQueryManager.getPathFromUri(ScanWithPanelActivity.this, imageUri);
                    final String tabName = getCurrentTabName();
                    final String tabType = getCurrentTabType();
                    final JSONObject result;
                    // The action decides the payload builder and the action name that auto-close
                    // later checks.
                    if ("take_photo".equals(action)) {
                        result = ResultBuilder.buildPhotoResult(imageUri, photoPath, tabName,
                                tabType, returnBase64, compressQuality, ScanWithPanelActivity.this);
                    } else {
                        result = ResultBuilder.buildImageResult(imageUri, photoPath, tabName,
                                tabType, returnBase64, compressQuality, ScanWithPanelActivity.this);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Cleared on the UI thread before the send, so a deferred mode change
                            // can run right after.
                            isReturningImageData = false;
                            Log.i(TAG, "returnImageData success action=" + action);
                            sendSuccessResult(result);
                            runPendingModeRestartIfNeeded();
                        }
                    });
                } catch (JSONException e) {
                    // After a build error the flag is cleared and any deferred mode change runs,
                    // but nothing is sent.
                    Log.e(TAG, "returnImageData error", e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isReturningImageData = false;
                            runPendingModeRestartIfNeeded();
                        }
                    });
                }
            }
        });
    }

    // ===== 从相册刷新 =====

    private void refreshAlbumAfterResumeIfNeeded() {
        // Runs only for a granted, non-empty, idle gallery; the queries below run synchronously on
        // the calling thread.
        if (!allowAlbum || isPartialMode || isLoadingMore || albumImages.isEmpty() || imageQueryManager == null) {
            return;
        }
        // Looks at no more than max(2 rows, one page) of the newest images: 100 with the default
        // page size.
        final int refreshLimit = Math.max(columns * 2, pageSize);
        final HashSet<Long> knownIds = new HashSet<>();
        for (ImageQueryManager.AlbumImage image : albumImages) {
            knownIds.add(image.id);
        }
        // Ascending order keeps the newest image at the list's tail, descending at its head.
        final boolean sortAsc = "date_asc".equals(sortBy);
        // Fetches the first rows to see whether the newest image has changed since the list was
        // loaded.
        List<ImageQueryManager.AlbumImage> newest = imageQueryManager.queryImages(this, refreshLimit, 0);
        if (newest.isEmpty()) {
            return;
        }
        // Compares the newest known id with the newest id now in the store; equal ids mean nothing
        // new was added.
        long firstKnownId = sortAsc ? albumImages.get(albumImages.size() - 1).id : albumImages.get(0).id;
        long newestId = sortAsc ? newest.get(newest.size() - 1).id : newest.get(0).id;
        if (newestId == firstKnownId) {
            return;
        }
        // Fetches up to refreshLimit images whose ids are not yet in the list.
        List<ImageQueryManager.AlbumImage> incremental = imageQueryManager.queryNewImagesNotInIds(
                this, knownIds, refreshLimit);
        if (incremental.isEmpty()) {
            return;
        }
        // New images go at the tail for ascending order and at the head otherwise, matching the
        // query order.
        if (sortAsc) {
            albumImages.addAll(incremental);
            if (imageAdapter != null) {
                imageAdapter.notifyItemRangeInserted(albumImages.size() - incremental.size(), incremental.size());
            }
        } else {
            // The position offset for the partial-mode cell is 0 here, since partial mode returns
            // early at the top.
            albumImages.addAll(0, incremental);
            if (imageAdapter != null) {
                imageAdapter.notifyItemRangeInserted(isPartialMode ? 1 : 0, incremental.size());
            }
        }
        Log.i(TAG, "refreshAlbumAfterResume inserted=" + incremental.size()
                + " total=" + albumImages.size());
        // An expanded grid has its heights recomputed after the insert.
        if (isGridExpanded) {
            recalculateGridHeights();
        }
    }

    // ===== 相册操作 =====

    private void loadAlbumImages() {
        // A load already running is not restarted.
        if (isLoadingMore) {
            return;
        }
        // Set on the UI thread and cleared in the UI post, so the scroll listener cannot start
        // paging during the first load.
        isLoadingMore = true;
        currentPage = 0;
        showShimmer();
        // A plain thread runs the first-page query; the list itself is only changed on the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ImageQueryManager.AlbumImage> images =
                        imageQueryManager.queryImages(ScanWithPanelActivity.this, pageSize, 0);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rebindCallbackContextIfNeeded();
                        Log.i(PANEL_CALLBACK_TAG, "loadAlbumImages|session=" + callbackSessionId
                                + " hasCallback=" + (callbackContext != null)
                                + " ctx=" + ctxId(callbackContext)
                                + " staticCtx=" + ctxId(sCallbackContext));
                        // The list is replaced, not appended, so a reload never duplicates images.
                        albumImages.clear();
                        albumImages.addAll(images);
                        // A full page means more may follow: 100 of 100 keeps paging on, 37 turns
                        // it off.
                        hasMoreData = images.size() >= pageSize;
                        logAlbumGridBatch("loadAlbumImages", 0, images);
                        if (imageAdapter != null) {
                            imageAdapter.notifyDataSetChanged();
                        }
                        hideShimmer();
                        isLoadingMore = false;
                    }
                });
            }
        }).start();
    }

    private void loadMoreImages() {
        // Same guard as the scroll listener, repeated here for safety against stacked calls.
        if (isLoadingMore || !hasMoreData) {
            return;
        }
        isLoadingMore = true;
        // The offset is the current list size: 100 loaded gives offset 100 and logs page 1.
        final int offset = albumImages.size();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ImageQueryManager.AlbumImage> images =
                        imageQueryManager.queryImages(ScanWithPanelActivity.this, pageSize, offset);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty page ends paging without touching the adapter.
                        if (images.isEmpty()) {
                            hasMoreData = false;
                        } else {
                            albumImages.addAll(images);
                            // A short page also ends paging.
                            hasMoreData = images.size() >= pageSize;
                            logAlbumGridBatch("loadMoreImages",
                                    offset / Math.max(pageSize, 1), images);
                            if (imageAdapter != null) {
                                imageAdapter.notifyItemRangeInserted(
                                        albumImages.size() - images.size(), images.size());
                            }
                        }
                        isLoadingMore = false;
                    }
                });
            }
        }).start();
    }

    private void loadPersistedImages() {
        // Runs synchronously; the grid shows exactly the URIs the persistence store returns.
        List<Uri> uris = uriPersistenceManager.getPersistedUris();
        albumImages.clear();
        for (Uri uri : uris) {
            // Only the uri is set; the other fields keep their defaults.
            ImageQueryManager.AlbumImage img = new ImageQueryManager.AlbumImage();
            img.uri = uri.toString();
            albumImages.add(img);
        }
        // Persisted lists never page.
        hasMoreData = false;
        if (imageAdapter != null) {
            imageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 调起系统相册选择图片（部分授权时追加图片）
     */
    private void openSystemImagePicker() {
        // Any exception from the photo picker falls back to the document picker; if that also
        // fails, PICKER_UNAVAILABLE is reported.
        try {
            // The photo picker is used on Android 13 and later, and only when an activity resolves
            // the action.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && isPickImagesAvailable()) {
                Intent pickImages = new Intent(ACTION_PICK_IMAGES);
                pickImages.setType("image/*");
                pickImages.putExtra(EXTRA_PICK_IMAGES_MAX, resolvePickImagesMax());
                startActivityForResult(pickImages, REQUEST_ADD_MORE_IMAGES);
                return;
            }
            // Older systems, or systems with no photo picker, use the document picker.
            openDocumentImagePickerFallback();
        } catch (Exception e) {
            Log.e(TAG, "openSystemImagePicker photo picker error, fallback", e);
            // A second failure reports the error instead of throwing.
            try {
                openDocumentImagePickerFallback();
            } catch (Exception ex) {
                Log.e(TAG, "openSystemImagePicker fallback error", ex);
                notifyPanelError("openSystemImagePicker", "PICKER_UNAVAILABLE");
            }
        }
    }

    /** 系统文档选择器兜底（OPEN_DOCUMENT 多图） */
    private void openDocumentImagePickerFallback() {
        // OPEN_DOCUMENT returns content URIs that persistUri can keep across restarts.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Multiple selection needs API 18; older systems return one image.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        startActivityForResult(intent, REQUEST_ADD_MORE_IMAGES);
    }

    private boolean isPickImagesAvailable() {
        // Probes for a handler without starting anything.
        Intent probe = new Intent(ACTION_PICK_IMAGES);
        return probe.resolveActivity(getPackageManager()) != null;
    }

    private int resolvePickImagesMax() {
        // Starts from the local cap of 30.
        int max = MAX_ADD_MORE_PER_PICK;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                // The system limit is read by reflection; a positive value lowers the cap, so a
                // limit of 100 still gives 30, and a reflection failure keeps 30.
                Object value = MediaStore.class.getMethod("getPickImagesMaxLimit").invoke(null);
                if (value instanceof Integer && (Integer) value > 0) {
                    max = Math.min(MAX_ADD_MORE_PER_PICK, (Integer) value);
                }
            } catch (Exception e) {
                Log.w(TAG, "resolvePickImagesMax reflection failed, use " + MAX_ADD_MORE_PER_PICK, e);
            }
        }
        // The result is never below 2.
        return Math.max(2, max);
    }

    /**
     * 解析系统相册返回的 URI 列表（ClipData 多选 / Intent.getData 单选）。
     */
    private List<Uri> collectUrisFromPickerResult(Intent data) {
        // An empty list is returned for a null intent.
        List<Uri> uris = new ArrayList<>();
        if (data == null) {
            return uris;
        }
        // A LinkedHashSet keeps pick order while dropping repeated URIs.
        Set<String> seen = new LinkedHashSet<>();
        ClipData clipData = data.getClipData();
        // ClipData, when present, replaces getData.
        if (clipData != null && clipData.getItemCount() > 0) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                Uri uri = clipData.getItemAt(i) != null
                        ? clipData.getItemAt(i).getUri() : null;
                if (uri != null && seen.add(uri.toString())) {
                    uris.add(uri);
                }
            }
            // With multiple selection, getData is not read.
            return uris;
        }
        // Single selection arrives as the intent's data URI.
        Uri single = data.getData();
        if (single != null) {
            uris.add(single);
        }
        return uris;
    }

    private void handleAddMoreImagesResult(Uri uri) {
        if (uri == null) {
            return;
        }
        List<Uri> one = new ArrayList<>(1);
        one.add(uri);
        handleAddMoreImagesResult(one);
    }

    private void handleAddMoreImagesResult(List<Uri> uris) {
        // Nothing to add for an empty result.
        if (uris == null || uris.isEmpty()) {
            return;
        }
        // Over-limit picks keep the first 30 and show a toast about the cap.
        if (uris.size() > MAX_ADD_MORE_PER_PICK) {
            List<Uri> truncated = new ArrayList<>(uris.subList(0, MAX_ADD_MORE_PER_PICK));
            logQrToast("handleAddMoreImagesResult",
                    "一次最多选择" + MAX_ADD_MORE_PER_PICK + "张图片");
            Log.w(TAG, "addMore truncated from=" + uris.size() + " to=" + MAX_ADD_MORE_PER_PICK);
            uris = truncated;
        }
        // Existing URIs, by string, so an image already in the grid is not added twice.
        Set<String> existing = new HashSet<>();
        for (ImageQueryManager.AlbumImage item : albumImages) {
            if (item != null && item.uri != null) {
                existing.add(item.uri);
            }
        }
        int added = 0;
        for (Uri uri : uris) {
            if (uri == null) {
                continue;
            }
            String uriString = uri.toString();
            // persistUri runs for every URI before the duplicate test; a URI that cannot be
            // persisted is not shown.
            if (!uriPersistenceManager.persistUri(uri) || existing.contains(uriString)) {
                continue;
            }
            ImageQueryManager.AlbumImage img = new ImageQueryManager.AlbumImage();
            img.uri = uriString;
            // Appended at the tail; in partial mode its adapter position is its index plus one.
            albumImages.add(img);
            existing.add(uriString);
            added++;
        }
        // The adapter is refreshed only when at least one image was added.
        if (added > 0 && imageAdapter != null) {
            imageAdapter.notifyDataSetChanged();
        }
    }

    private void showImagePreview(Uri imageUri) {
        // Full-screen preview; any tap on the content, the root or the image closes it.
        try {
            final Dialog dialog = new Dialog(this,
                    android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.dialog_image_preview);
            // Dismissal re-evaluates the backend.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // 预览关闭后重新同步扫码后端
                    syncScanBackend();
                }
            });

            // One listener shared by every tap target.
            View.OnClickListener dismissListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            };
            View contentRoot = dialog.findViewById(android.R.id.content);
            if (contentRoot != null) {
                contentRoot.setOnClickListener(dismissListener);
            }
            View previewRoot = dialog.findViewById(R.id.preview_root);
            if (previewRoot != null) {
                previewRoot.setOnClickListener(dismissListener);
            }
            PinchZoomImageView photoView = dialog.findViewById(R.id.photo_view);
            if (photoView != null) {
                // The bitmap is loaded synchronously on the UI thread before the dialog shows.
                Bitmap bitmap = imageLoader.loadBitmapSync(imageUri);
                if (bitmap != null) {
                    photoView.setImageBitmap(bitmap);
                }
                photoView.setOnSingleTapConfirmedListener(new PinchZoomImageView.OnSingleTapConfirmedListener() {
                    @Override
                    public void onSingleTapConfirmed() {
                        dialog.dismiss();
                    }
                });
            }
            dialog.show();
        } catch (Exception e) {
            Log.e(TAG, "showImagePreview error", e);
        }
    }

    private void logAlbumGridBatch(String source, int page, List<ImageQueryManager.AlbumImage> images) {
        // One line per batch with counts and the first three items.
        StringBuilder line = new StringBuilder();
        line.append(source).append("|page=").append(page)
                .append(" count=").append(images.size())
                .append(" total=").append(albumImages.size());
        // At most three samples keep the log line short.
        int sample = Math.min(images.size(), 3);
        for (int i = 0; i < sample; i++) {
            ImageQueryManager.AlbumImage img = images.get(i);
            line.append(" [").append(i).append("]id=").append(img.id)
                    .append(" uri=").append(img.uri);
        }
        Log.i(ALBUM_GRID_TAG, line.toString());
    }

    // ===== 发送宿主回调结果 =====

    private void sendSuccessResult(JSONObject result) {
        // Rebinding first lets a result produced after a late plugin registration still reach the
        // front end.
        rebindCallbackContextIfNeeded();
        // Without a callback the result is dropped and no auto-close happens.
        if (callbackContext == null) {
            Log.w(TAG, "sendSuccessResult SKIPPED callbackContext null session=" + callbackSessionId
                    + " action=" + (result != null ? result.optString("action", "") : ""));
            Log.w(PANEL_CALLBACK_TAG, "sendSuccessResult|skipped|null session=" + callbackSessionId
                    + " activeSession=" + sActiveCallbackSessionId
                    + " staticCtx=" + ctxId(sCallbackContext)
                    + " action=" + (result != null ? result.optString("action", "") : ""));
            return;
        }
        String action = result != null ? result.optString("action", "") : "";
        Log.i(TAG, "sendSuccessResult action=" + action
                + " session=" + callbackSessionId
                + " ctx=" + ctxId(callbackContext));
        Log.i(PANEL_CALLBACK_TAG, "sendSuccessResult|action=" + action
                + " session=" + callbackSessionId
                + " ctx=" + ctxId(callbackContext));
        // Sent with status OK; the action field inside the payload tells the front end what
        // happened.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
        // The callback stays open so the same JavaScript callback receives later events and the
        // final result.
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
        // Auto-close is checked after every successful send.
        maybeAutoClosePanelAfterSuccess(action);
    }

    /**
     * scan、pick_image、take_photo 成功回调后，按 auto_close_panel 自动关闭面板。
     */
    private static boolean shouldAutoCloseForAction(String action) {
        // Only these three actions close the panel; busy, error, permission and decode-start
        // payloads never do.
        return "scan".equals(action)
                || "pick_image".equals(action)
                || "take_photo".equals(action);
    }

    private void maybeAutoClosePanelAfterSuccess(String action) {
        // auto_close_panel set to false keeps the panel open after scans and picks.
        if (!autoClosePanel) {
            return;
        }
        if (!shouldAutoCloseForAction(action)) {
            return;
        }
        // A close already in progress is not started again.
        if (isFinishingGracefully || isFinishing()) {
            return;
        }
        Log.i(TAG, "autoClosePanel action=" + action);
        closeScanPanelGracefully(true, null);
    }

    private void sendPermissionDeniedResult(JSONObject error) {
        // A missing or blank code in the error falls back to ALBUM_PERMISSION_DENIED.
        try {
            String code = error != null
                    ? error.optString("code", "ALBUM_PERMISSION_DENIED")
                    : "ALBUM_PERMISSION_DENIED";
            logQrToast("sendPermissionDeniedResult", PanelErrorMessages.messageForCode(code));
            JSONObject payload = ResultBuilder.buildPermissionDeniedResult(code);
            sendSuccessResult(payload);
        } catch (JSONException e) {
            Log.e(TAG, "sendPermissionDeniedResult error", e);
        }
    }

    /** 关闭当前面板并通知取消 */
    public void sendCancelledAndFinish() {
        // Public entry for code outside this class; it closes with the cancel result.
        closeScanPanelGracefully(false, null);
    }

    /**
     * 面板统一关闭入口：释放相机，发送最终结果，再 setResult + finish。
     *
     * @param afterSuccess true → RESULT_OK + close 事件；false → RESULT_CANCELED + cancelled 事件
     */
    public void closeScanPanelGracefully(final boolean afterSuccess, final Runnable onFinished) {
        // Any thread may call; the work is moved to the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    closeScanPanelGracefully(afterSuccess, onFinished);
                }
            });
            return;
        }
        // A repeated close only posts onFinished, so callers waiting on it still run.
        if (isFinishingGracefully || isFinishing()) {
            if (onFinished != null) {
                mainHandler.post(onFinished);
            }
            return;
        }
        // Set before release, so resyncs triggered during teardown return early.
        isFinishingGracefully = true;
        cancelPendingCaptureRunnables();
        Log.i(TAG, "closeScanPanelGracefully afterSuccess=" + afterSuccess
                + " capturing=" + isCapturing
                + " returning=" + isReturningImageData);
        long t = System.currentTimeMillis();
        // Cameras are released before the final result is sent and before finish.
        releaseCamera();
        Log.i(TAG, "closeScanPanelGracefully releaseCamera ms=" + (System.currentTimeMillis() - t));
        finishAfterClose(afterSuccess, onFinished);
    }

    private void finishAfterClose(boolean afterSuccess, Runnable afterUiUpdate) {
        // The cancelled or close(true) result is sent with the callback not kept, which ends the
        // front-end callback.
        try {
            if (!afterSuccess) {
                sendFinalResult(ResultBuilder.buildCancelledResult());
            } else {
                sendFinalResult(ResultBuilder.buildCloseResult(true));
            }
        } catch (JSONException e) {
            Log.e(TAG, "finishAfterClose error", e);
        }
        // The session id goes back so the caller can match the result to its launch.
        Intent result = new Intent();
        result.putExtra(EXTRA_CALLBACK_SESSION_ID, callbackSessionId);
        setResult(afterSuccess ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        // finish is called even if the final result could not be built.
        finish();
        // Runs synchronously right after finish, on the main thread.
        if (afterUiUpdate != null) {
            afterUiUpdate.run();
        }
    }

    /**
     * onCreate 早期回调可能为 null，之后按会话 id 再绑定。
     */
    private void rebindCallbackContextIfNeeded() {
        // A panel without a session id keeps whatever context it has.
        if (callbackSessionId <= 0) {
            return;
        }
        CallbackContext resolved = null;
        String source = null;
        // Case 1: the static context belongs to this session, so it is adopted. Example: session
        // 7, active 7.
        if (sCallbackContext != null && callbackSessionId == sActiveCallbackSessionId) {
            resolved = sCallbackContext;
            source = "static";
        } else if (sCallbackContext == null || callbackSessionId == sActiveCallbackSessionId) {
            // Case 2: no static context, or same session with a null context: the plugin is asked
            // for this session's context, and a hit is published as the active one. Example:
            // session 7, active 0.
            resolved = JalbebexQrcodeScan.resolvePanelCallbackContext(callbackSessionId);
            if (resolved != null) {
                sCallbackContext = resolved;
                sActiveCallbackSessionId = callbackSessionId;
                source = "plugin";
            }
        } else {
            // Case 3: the static context belongs to another session (for example 9 while this is
            // 7), so nothing changes.
            Log.w(TAG, "rebind skipped sessionMismatch session=" + callbackSessionId
                    + " activeSession=" + sActiveCallbackSessionId);
            return;
        }
        if (resolved == null) {
            return;
        }
        // Changes are logged so callback hand-offs can be followed in Logcat.
        if (callbackContext != resolved) {
            CallbackContext prev = callbackContext;
            callbackContext = resolved;
            Log.i(TAG, "rebind callbackContext session=" + callbackSessionId
                    + " source=" + source
                    + " prevCtx=" + ctxId(prev)
                    + " newCtx=" + ctxId(callbackContext));
            Log.i(PANEL_CALLBACK_TAG, "rebind|session=" + callbackSessionId
                    + " source=" + source
                    + " prevCtx=" + ctxId(prev)
                    + " newCtx=" + ctxId(callbackContext));
        }
    }

    private static String ctxId(CallbackContext ctx) {
        // Identity hash used only to tell contexts apart in logs.
        return ctx == null ? "null" : "@" + System.identityHashCode(ctx);
    }

    private void sendFinalResult(JSONObject result) {
        // Same rebind as success sends.
        rebindCallbackContextIfNeeded();
        if (callbackContext == null) {
            Log.w(PANEL_CALLBACK_TAG, "sendFinalResult|skipped|null session=" + callbackSessionId
                    + " staticCtx=" + ctxId(sCallbackContext)
                    + " action=" + (result != null ? result.optString("action", "") : ""));
            return;
        }
        Log.i(PANEL_CALLBACK_TAG, "sendFinalResult|action="
                + (result != null ? result.optString("action", "") : "")
                + " session=" + callbackSessionId
                + " ctx=" + ctxId(callbackContext) + " keepCallback=false");
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
        // keepCallback false makes this the last result the callback receives.
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    /** 相册选图解码链路日志（tag=AlbumDecode）。 */
    private void logAlbumDecode(String method, String detail) {
        Log.i(ALBUM_DECODE_TAG, method + "|" + detail);
    }

    /** 关键 Toast 的 Logcat 入口（tag=Qrcodescan-Toast）。 */
    private void logQrToast(String method, String message) {
        // Every user-facing toast also gets a log line under this tag.
        Log.i(QR_TOAST_TAG, QR_TOAST_PREFIX + method + "|" + message);
        showNativeToast(message);
    }

    private void showNativeToast(final String message) {
        // Null or empty messages produce no toast.
        if (message == null || message.isEmpty()) {
            return;
        }
        Runnable showToast = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ScanWithPanelActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        };
        // Runs inline on the main thread and posted otherwise.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showToast.run();
        } else {
            runOnUiThread(showToast);
        }
    }

    private void notifyFrontend(final JSONObject result) {
        // The rebind and send run on the UI thread, so the auto-close check they may trigger runs
        // there too.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                rebindCallbackContextIfNeeded();
                String action = result != null ? result.optString("action", "") : "";
                Log.i(PANEL_CALLBACK_TAG, "notifyFrontend|action=" + action
                        + " session=" + callbackSessionId
                        + " hasCallback=" + (callbackContext != null)
                        + " ctx=" + ctxId(callbackContext));
                // Goes through sendSuccessResult, so a scan action can close the panel.
                sendSuccessResult(result);
            }
        };
        // Same thread hop pattern as the overlays and toasts.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            runOnUiThread(task);
        }
    }

    private void notifyBusy(final String source) {
        // Toast first, then a busy payload for the current tab.
        logQrToast(source, PanelErrorMessages.messageForCode("OPERATION_IN_PROGRESS"));
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    notifyFrontend(ResultBuilder.buildBusyResult(getCurrentTabName(), getCurrentTabType()));
                } catch (JSONException e) {
                    Log.e(TAG, "notifyBusy error", e);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            runOnUiThread(task);
        }
    }

    private void notifyPanelError(final String source, final String errorCode) {
        // The error code selects the toast text through PanelErrorMessages.
        logQrToast(source, PanelErrorMessages.messageForCode(errorCode));
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    notifyFrontend(ResultBuilder.buildPanelErrorResult(errorCode, getCurrentTabName(), getCurrentTabType()));
                } catch (JSONException e) {
                    Log.e(TAG, "notifyPanelError error", e);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            runOnUiThread(task);
        }
    }

    private void notifyPanelProRequired(final String source) {
        // The message is captured now so the toast and the payload show the same text.
        final String message = proVersionToast;
        logQrToast(source, message);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // PRO_REQUIRED is sent with the custom message instead of the per-code
                    // default.
                    notifyFrontend(ResultBuilder.buildPanelErrorResult("PRO_REQUIRED", message,
                            getCurrentTabName(), getCurrentTabType()));
                } catch (JSONException e) {
                    Log.e(TAG, "notifyPanelProRequired error", e);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            runOnUiThread(task);
        }
    }

    private String getCurrentTabName() {
        // Fixed Chinese labels sent with results, one per mode.
        return IMAGE_MODE_SEARCH.equals(currentImageMode)
                ? "选择商品图片" : "选择条码/小票图片";
    }

    private String getCurrentTabType() {
        return IMAGE_MODE_SEARCH.equals(currentImageMode)
                ? "goods" : "barcode";
    }

    // ===== 释放所有资源 =====
    private void releaseCamera() {
        // Releases both backends.
        releaseAllScanBackends();
    }

    // ===== Utils =====

    private boolean checkProVersion() {
        // Returns false and notifies the user and front end when not pro; callers only need to
        // stop.
        if (!isPro) {
            notifyPanelProRequired("checkProVersion");
            return false;
        }
        return true;
    }

    private int dp2px(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5, which is 28.
        return (int) (dp * density + 0.5f);
    }

    // ===== 内部 Adapter =====
    private class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {

        /**
         * Cells are square and a fraction of the full screen width, because the grid spans the
         * whole width.
         */
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = getLayoutInflater().inflate(
                    R.layout.item_album_image, parent, false);
            // columns is at least 2 here; both the adaptive and the explicit paths guarantee it.
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int itemSize = screenWidth / columns;
            ViewGroup.LayoutParams lp = itemView.getLayoutParams();
            // A missing params object is replaced with one of the right size.
            if (lp == null) {
                lp = new ViewGroup.LayoutParams(itemSize, itemSize);
            } else {
                lp.width = itemSize;
                lp.height = itemSize;
            }
            itemView.setLayoutParams(lp);
            return new ViewHolder(itemView);
        }


        /**
         * Binds either the partial-mode "add more" cell or an image cell, and resizes reused views
         * if the column count changed.
         */
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
            // Resizing at bind time covers views created before a rotation or column change.
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            final int itemSize = screenWidth / Math.max(columns, 1);
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            if (lp == null) {
                holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(itemSize, itemSize));
            } else if (lp.width != itemSize || lp.height != itemSize) {
                lp.width = itemSize;
                lp.height = itemSize;
                holder.itemView.setLayoutParams(lp);
            }

            //  部分授权模式
            if (isPartialMode && position == 0) {
                // Position 0 in partial mode is the "add more" cell, which opens the system
                // picker.
                holder.imageView.setVisibility(View.GONE);
                holder.previewIcon.setVisibility(View.GONE);
                holder.addMoreItem.setVisibility(View.VISIBLE);

                // The cell's click opens the picker.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openSystemImagePicker();
                    }
                });
            } else {
                // Visibility is set on every bind because recycled views may come from the other
                // cell kind.
                holder.imageView.setVisibility(View.VISIBLE);
                holder.addMoreItem.setVisibility(View.GONE);

                // 正常模式
                final int imageIndex = isPartialMode ? position - 1 : position;
                // In partial mode positions are shifted by one for the "add more" cell.
                final ImageQueryManager.AlbumImage image = albumImages.get(imageIndex);
                final Uri imageUri = Uri.parse(image.uri);
                Log.d(ALBUM_GRID_TAG, "bind|pos=" + position + " index=" + imageIndex
                        + " id=" + image.id
                        + " uri=" + image.uri
                        + " name=" + image.displayName);
                // Thumbnails are loaded by ImageLoader into the recycled ImageView.
                imageLoader.loadImage(imageUri, holder.imageView);

                // A tap picks the image; the size check is repeated inside handleImagePickResult.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap during a capture or return gets a busy notice.
                        if (isCapturing || isReturningImageData) {
                            notifyBusy("ImageAdapter.onClick");
                            return;
                        }
                        if (IMAGE_MODE_SEARCH.equals(currentImageMode) && !checkProVersion()) {
                            return;
                        }
                        // Oversized images are refused before handleImagePickResult runs.
                        if (!imageQueryManager.isFileSizeAllowed(ScanWithPanelActivity.this, imageUri)) {
                            notifyPanelError("ImageAdapter.onClick", "FILE_TOO_LARGE");
                            return;
                        }
                        handleImagePickResult(imageUri);
                    }
                });

                // The preview icon opens the full-screen preview; it is hidden on the "add more"
                // cell.
                holder.previewIcon.setVisibility(View.VISIBLE);
                holder.previewIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showImagePreview(imageUri);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return albumImages.size() + (isPartialMode ? 1 : 0);
        }

        /**
         * Holds the three child views each item layout must provide.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            LinearLayout addMoreItem;
            ImageView previewIcon;

            /**
             * Views are looked up once per holder and reused on every bind.
             */
            ViewHolder(@NonNull View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.iv_image);
                addMoreItem = itemView.findViewById(R.id.ll_add_more_item);
                previewIcon = itemView.findViewById(R.id.iv_preview);
            }
        }
    }
}
