/*
 * Holds the string codes the plugin uses for permission, camera startup, capture, album,
 * concurrency, busy-state, panel and parameter failures. As interface fields they are implicitly
 * public static final constants. Each value equals its field name, except the CAMERA_ and ALBUM_
 * permission codes, whose values insert PERMISSION_ after the prefix. Changing a value changes the
 * string sent wherever the constant is used.
 */
package com.jalbebex.plugins.qrcodescan;

/**
 * 插件全量 code 常量集合。
 */
public interface PermissionErrorCode {

    // 权限相关
    String CAMERA_DENIED = "CAMERA_PERMISSION_DENIED";
    String CAMERA_PERMANENTLY_DENIED = "CAMERA_PERMISSION_PERMANENTLY_DENIED";
    String ALBUM_DENIED = "ALBUM_PERMISSION_DENIED";
    String ALBUM_PERMANENTLY_DENIED = "ALBUM_PERMISSION_PERMANENTLY_DENIED";
    String ALBUM_PARTIAL = "ALBUM_PERMISSION_PARTIAL";
    String PERMISSION_REQUEST_CANCELLED = "PERMISSION_REQUEST_CANCELLED";
    /**
     * Unlike the two permanent-denial codes above, this one carries no camera or album prefix.
     */
    String PERMISSION_PERMANENTLY_DENIED = "PERMISSION_PERMANENTLY_DENIED";

    // 相机启动相关
    String NO_CAMERA = "NO_CAMERA";
    String CAMERA_INIT_FAILED = "CAMERA_INIT_FAILED";

    // 拍照相关
    String CAPTURE_FAILED = "CAPTURE_FAILED";
    String CAPTURE_TIMEOUT = "CAPTURE_TIMEOUT";
    String FILE_TOO_LARGE = "FILE_TOO_LARGE";
    String LAUNCH_FAILED = "LAUNCH_FAILED";
    String FILE_PROVIDER_NOT_CONFIGURED = "FILE_PROVIDER_NOT_CONFIGURED";

    // 相册相关
    String IMAGE_LOAD_FAILED = "IMAGE_LOAD_FAILED";
    String BARCODE_DECODE_FAILED = "BARCODE_DECODE_FAILED";
    String PICKER_UNAVAILABLE = "PICKER_UNAVAILABLE";

    // 并发控制
    String OPERATION_IN_PROGRESS = "OPERATION_IN_PROGRESS";

    // Plugin 忙碌门控错误码
    String PLUGIN_BUSY = "PLUGIN_BUSY";
    /**
     * All five busy codes start with PLUGIN_BUSY, so a prefix check matches every one of them.
     */
    String PLUGIN_BUSY_FULLSCREEN = "PLUGIN_BUSY_FULLSCREEN";
    String PLUGIN_BUSY_DIALOG = "PLUGIN_BUSY_DIALOG";
    String PLUGIN_BUSY_INNER_SCAN = "PLUGIN_BUSY_INNER_SCAN";
    String PLUGIN_BUSY_INNER_STARTING = "PLUGIN_BUSY_INNER_STARTING";

    // 面板通用错误码
    String PANEL_ALREADY_OPEN = "PANEL_ALREADY_OPEN";
    String PANEL_NOT_OPEN = "PANEL_NOT_OPEN";
    String PANEL_CLOSE_FAILED = "PANEL_CLOSE_FAILED";

    // 参数与平台错误码
    String INVALID_PARAMS = "INVALID_PARAMS";
    String PLATFORM_NOT_SUPPORTED = "PLATFORM_NOT_SUPPORTED";
    String PRO_REQUIRED = "PRO_REQUIRED";
}
