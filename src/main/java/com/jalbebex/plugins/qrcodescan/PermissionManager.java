/*
 * Gates camera and photo-library access behind an explanatory dialog and reports each outcome
 * through one OnPermissionCallback, tagged with the type string "camera" or "album". A request
 * first checks the current status. It answers at once when access is granted, or for the album
 * partially granted, or judged permanently denied; otherwise it shows the dialog, whose confirm
 * button asks the system for the permission under a type-specific request code. The host activity
 * must forward its onRequestPermissionsResult here, where the code is mapped back to a type, the
 * completed request is recorded and the result is reported. The requested-before flags live only
 * in this instance and start false.
 */
package com.jalbebex.plugins.qrcodescan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 权限管理器
 * 作用：
 * 1. 检查权限状态
 * 2. 如果未授权，弹窗告知用户
 * 3. 用户点击"去授权"后再申请系统权限
 * 4. 处理授权结果
 * 说明：
 * 1. 相册权限的返回值可能是：
 *   - “全部允许”（GRANTED）
 *   - “部分允许”（PARTIAL）：用户只授权了部分照片
 *   - “拒绝”（DENIED / DENIED_PERMANENTLY）
 * 2. 权限状态的判断方式：
 *   - Android 14 (API 34) 及以上先判断部分授权权限
 *   - Android 13 (API 33) 使用 READ_MEDIA_IMAGES
 *   - Android 12 及以下使用 READ_EXTERNAL_STORAGE
 * 注意：
 *   - 权限请求的回调中，需要把权限结果传递给 onRequestPermissionsResult 方法
 */
public class PermissionManager {

    private static final String TAG = "PermissionManager";

    /**
     * Android 14+ “照片和视频部分权限”（用户仅授权选中的照片）
     */
    private static final String PERMISSION_READ_MEDIA_VISUAL_USER_SELECTED = "android.permission.READ_MEDIA_VISUAL_USER_SELECTED";

    /**
     * Android 13+ 读取图片权限
     */
    private static final String PERMISSION_READ_MEDIA_IMAGES = "android.permission.READ_MEDIA_IMAGES";

    /**
     * Every check, rationale query, system request and dialog goes through this activity, so it
     * has to be the activity whose permission results are forwarded back here.
     */
    private Activity activity;
    /**
     * May stay null; every use is null-checked, so results are then dropped without notice.
     */
    private OnPermissionCallback callback;

    // 记录是否请求过权限
    private boolean cameraRequestedBefore = false;
    /**
     * These flags are set only in onRequestPermissionsResult, so until a result has come back for
     * a type, its check can never return DENIED_PERMANENTLY.
     */
    private boolean albumRequestedBefore = false;

    // 弹窗配置
    private String cameraDialogTitle = "需要相机权限";
    /**
     * Defaults shown until configureDialog replaces all four strings for the type.
     */
    private String cameraDialogContent = "为了使用扫码功能，请授予相机权限";
    private String cameraDialogConfirm = "去授权";
    private String cameraDialogCancel = "取消";

    private String albumDialogTitle = "需要相册权限";
    private String albumDialogContent = "为了选择图片，请授予相册权限";
    private String albumDialogConfirm = "去授权";
    private String albumDialogCancel = "取消";

    /**
     * 相册权限状态枚举
     */
    public enum PermissionStatus {
        /**
         * 已授权所有权限
         */
        GRANTED,
        /**
         * 已拒绝权限
         */
        DENIED,
        /**
         * 已永久拒绝权限
         */
        DENIED_PERMANENTLY,
        /**
         * Android 14+ “部分权限”（仅选中的照片）
         */
        PARTIAL
    }

    /**
     * 权限回调接口
     */
    public interface OnPermissionCallback {
        void onPermissionGranted(String type); // camera 或 album
        void onPermissionDenied(String type, JSONObject error);
    }

    public PermissionManager(Activity activity) {
        this.activity = activity;
    }

    public void setOnPermissionCallback(OnPermissionCallback callback) {
        this.callback = callback;
    }

    /**
     * 配置弹窗内容
     */
    public void configureDialog(String type, String title, String content, String confirm, String cancel) {
        // Types other than "camera" and "album" are ignored. For a known type all four strings are
        // replaced together, so changing one means passing the others again.
        if ("camera".equals(type)) {
            cameraDialogTitle = title;
            cameraDialogContent = content;
            cameraDialogConfirm = confirm;
            cameraDialogCancel = cancel;
        } else if ("album".equals(type)) {
            albumDialogTitle = title;
            albumDialogContent = content;
            albumDialogConfirm = confirm;
            albumDialogCancel = cancel;
        }
    }

    // ========== 相机权限管理 ========== //

    /**
     * 检查相机权限
     */
    public PermissionStatus checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return PermissionStatus.GRANTED;
        }

        // 已请求过且不再需要说明时，视为永久拒绝
        if (shouldShowRationale("camera") || !cameraRequestedBefore) {
            // Example: on first use the rationale is false and nothing is recorded yet, so DENIED
            // is returned and the dialog is shown; after a completed request with the rationale
            // still false, DENIED_PERMANENTLY is returned.
            return PermissionStatus.DENIED;
        }
        return PermissionStatus.DENIED_PERMANENTLY;
    }

    /**
     * 请求相机权限
     */
    public void requestCameraPermission() {
        // GRANTED reports success at once, DENIED_PERMANENTLY reports failure without any dialog,
        // and only DENIED goes on to the explanatory dialog.
        PermissionStatus status = checkCameraPermission();

        if (status == PermissionStatus.GRANTED) {
            if (callback != null) {
                callback.onPermissionGranted("camera");
            }
            return;
        }

        if (status == PermissionStatus.DENIED_PERMANENTLY) {
            if (callback != null) {
                callback.onPermissionDenied("camera", buildErrorObject("CAMERA_PERMISSION_PERMANENTLY_DENIED"));
            }
            return;
        }

        // 弹窗告知用户；申请权限
        showPermissionDialog("camera");
    }

    // ========== 相册权限管理 ========== //

    /**
     * 检查相册权限
     */
    public PermissionStatus checkAlbumPermission() {
        // Android 14+ 先检查部分授权，再检查 PERMISSION_READ_MEDIA_IMAGES
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { // Android 14+ (API 34)
            // The partial-access permission is checked first, so PARTIAL is returned whenever it
            // is held, whatever the state of READ_MEDIA_IMAGES.
            if (ContextCompat.checkSelfPermission(activity, PERMISSION_READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED) {
                return PermissionStatus.PARTIAL;
            }

            // 尝试检查 PERMISSION_READ_MEDIA_IMAGES 权限
            if (ContextCompat.checkSelfPermission(activity, PERMISSION_READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
                return PermissionStatus.GRANTED;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13 (API 33)
            if (ContextCompat.checkSelfPermission(activity, PERMISSION_READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
                return PermissionStatus.GRANTED;
            }
        } else { // Android 12 及以下
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return PermissionStatus.GRANTED;
            }
        }

        // 已请求过且不再需要说明时，视为永久拒绝
        if (shouldShowRationale("album") || !albumRequestedBefore) {
            return PermissionStatus.DENIED;
        }
        return PermissionStatus.DENIED_PERMANENTLY;
    }

    /**
     * 请求相册权限
     */
    public void requestAlbumPermission() {
        // PARTIAL counts as success here, so onPermissionGranted("album") does not tell partial
        // access from full access.
        PermissionStatus status = checkAlbumPermission();

        if (status == PermissionStatus.GRANTED || status == PermissionStatus.PARTIAL) {
            if (callback != null) {
                callback.onPermissionGranted("album");
            }
            return;
        }

        if (status == PermissionStatus.DENIED_PERMANENTLY) {
            if (callback != null) {
                callback.onPermissionDenied("album", buildErrorObject("ALBUM_PERMISSION_PERMANENTLY_DENIED"));
            }
            return;
        }

        // 弹窗告知用户；申请权限
        showPermissionDialog("album");
    }

    // ========== 弹窗处理 ========== //

    /**
     * 显示权限说明弹窗
     */
    private void showPermissionDialog(String type) {
        // Any type other than "camera" falls back to the album texts.
        String title, content, confirm, cancel;

        if ("camera".equals(type)) {
            title = cameraDialogTitle;
            content = cameraDialogContent;
            confirm = cameraDialogConfirm;
            cancel = cameraDialogCancel;
        } else {
            title = albumDialogTitle;
            content = albumDialogContent;
            confirm = albumDialogConfirm;
            cancel = albumDialogCancel;
        }

        // Back and outside touches cannot dismiss this dialog, so the user must pick a button:
        // confirm moves on to the system request, cancel reports PERMISSION_REQUEST_CANCELLED.
        new AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(content)
            .setCancelable(false)
            .setPositiveButton(confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // No callback fires here; the outcome arrives only once the activity forwards
                    // its permission result to onRequestPermissionsResult.
                    doRequestPermission(type);
                }
            })
            .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 用户取消权限申请
                    if (callback != null) {
                        callback.onPermissionDenied(type, buildErrorObject("PERMISSION_REQUEST_CANCELLED"));
                    }
                }
            })
            .show();
    }

    /**
     * 执行权限申请
     */
    private void doRequestPermission(String type) {
        if ("camera".equals(type)) {
            // The request code is how onRequestPermissionsResult tells camera results from album
            // results.
            activity.requestPermissions(
                new String[]{Manifest.permission.CAMERA},
                getRequestCode(type)
            );
        } else {
            String[] permissionsToRequest;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { // Android 14+ (API 34)
                // From Android 14 up, only READ_MEDIA_IMAGES is requested, as on Android 13; a
                // partial-access state is still detected afterwards by checkAlbumPermission and
                // handlePermissionDenied.
                permissionsToRequest = new String[]{PERMISSION_READ_MEDIA_IMAGES};
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13 (API 33)
                permissionsToRequest = new String[]{PERMISSION_READ_MEDIA_IMAGES};
            } else { // Android 12 及以下
                permissionsToRequest = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            }

            Log.i(TAG, "doRequestPermission type=" + type + " permissions=" +
                  Arrays.toString(permissionsToRequest));

            activity.requestPermissions(
                permissionsToRequest,
                getRequestCode(type)
            );
        }
    }

    /**
     * 权限申请结果回调
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes not issued by getRequestCode map to null and are ignored, so the activity can
        // forward every result here.
        String type = getTypeFromRequestCode(requestCode);
        if (type == null) return;

        Log.i(TAG, "onRequestPermissionsResult type=" + type + " grantResults=" +
              Arrays.toString(grantResults));

        // 记录权限请求历史
        if ("camera".equals(type)) {
            // Set before the checks below, so that the album re-check and any later check may now
            // report DENIED_PERMANENTLY for this type.
            cameraRequestedBefore = true;
        } else {
            albumRequestedBefore = true;
        }

        if ("camera".equals(type)) {
            // An empty grantResults array leaves allGranted false, so it is handled as a denial.
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if (allGranted) {
                if (callback != null) {
                    callback.onPermissionGranted(type);
                }
            } else {
                // 检查是否永久拒绝
                handlePermissionDenied(type, permissions);
            }
        } else {
            // 相册权限：重新检查状态（支持部分授权）
            PermissionStatus status = checkAlbumPermission();
            // The album branch ignores grantResults and re-reads the current state, so partial
            // access counts as success.
            if (status == PermissionStatus.GRANTED || status == PermissionStatus.PARTIAL) {
                if (callback != null) {
                    callback.onPermissionGranted("album");
                }
            } else {
                handlePermissionDenied("album", permissions);
            }
        }
    }

    /**
     * 处理权限被拒绝的情况
     */
    private void handlePermissionDenied(String type, String[] permissions) {
        // 如果是相册权限，且是Android 14+，且已经有部分权限，则直接授权
        if ("album".equals(type) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            ContextCompat.checkSelfPermission(activity, PERMISSION_READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED) {
            if (callback != null) {
                callback.onPermissionGranted(type);  // 按部分授权处理，让用户选择照片
            }
            return;
        }

        // The rationale is checked for the first permission actually requested. When the arrays
        // are empty, it falls back to CAMERA or READ_EXTERNAL_STORAGE, by type.
        String permission = (permissions != null && permissions.length > 0)
            ? permissions[0]
            : "camera".equals(type) ? Manifest.permission.CAMERA : Manifest.permission.READ_EXTERNAL_STORAGE;

        boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);

        // A false rationale right after a denial is taken as permanent and gives the
        // _PERMANENTLY_DENIED codes; true gives the plain _DENIED codes, after which another
        // request can be made.
        if (!shouldShowRationale) {
            // 用户永久拒绝
            String errorCode = "camera".equals(type) ? "CAMERA_PERMISSION_PERMANENTLY_DENIED" : "ALBUM_PERMISSION_PERMANENTLY_DENIED";
            if (callback != null) {
                callback.onPermissionDenied(type, buildErrorObject(errorCode));
            }
        } else {
            // 临时拒绝，可再次申请
            String errorCode = "camera".equals(type) ? "CAMERA_PERMISSION_DENIED" : "ALBUM_PERMISSION_DENIED";
            if (callback != null) {
                callback.onPermissionDenied(type, buildErrorObject(errorCode));
            }
        }
    }

    private int getRequestCode(String type) {
        // The two codes must stay in step with getTypeFromRequestCode; any type other than
        // "camera" gets the album code.
        return "camera".equals(type) ? 8193 : 8194;
    }

    private String getTypeFromRequestCode(int requestCode) {
        if (requestCode == 8193) return "camera";
        if (requestCode == 8194) return "album";
        return null;
    }

    /**
     * 检查是否应该显示权限说明
     * @return true: 用户可再次申请；false: 用户永久拒绝（或系统首次询问）
     */
    private boolean shouldShowRationale(String type) {
        // For the album, the rationale is asked for READ_MEDIA_IMAGES from Android 13 up (Android
        // 14 included) and READ_EXTERNAL_STORAGE below.
        if ("camera".equals(type)) {
            return activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return activity.shouldShowRequestPermissionRationale(PERMISSION_READ_MEDIA_IMAGES);
            } else {
                return activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
    }

    /**
     * 构建错误对象
     */
    private JSONObject buildErrorObject(String code) {
        // The message text is looked up from PanelErrorMessages for the same code. If put throws
        // JSONException an empty object is returned instead, so callers receive a non-null object
        // either way.
        try {
            JSONObject error = new JSONObject();
            error.put("code", code);
            error.put("message", PanelErrorMessages.messageForCode(code));
            return error;
        } catch (JSONException e) {
            Log.e(TAG, "buildErrorObject error", e);
            return new JSONObject();
        }
    }
}
