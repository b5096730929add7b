/*
 * Maps panel error codes to the user-facing text shared by toasts, permission prompts and callback
 * messages. A null code and any code without a case both get the generic retry message, so every
 * call returns text.
 */
package com.jalbebex.plugins.qrcodescan;

/**
 * 面板错误码对应的提示文案（Toast、权限提示与回调 message 共用）。
 */
public class PanelErrorMessages {

    public static String messageForCode(String code) {
        if (code == null) {
            return "操作失败，请重试";
        }
        // Switching on strings needs each PermissionErrorCode case to be a compile-time string
        // constant; matching is exact and case-sensitive.
        switch (code) {
            case PermissionErrorCode.CAMERA_DENIED:
                return "未获得相机权限，无法拍照";
            case PermissionErrorCode.CAMERA_PERMANENTLY_DENIED:
                return "相机权限已被禁止，请在设置中开启";
            case PermissionErrorCode.ALBUM_DENIED:
                return "未获得相册权限，无法浏览图片";
            case PermissionErrorCode.ALBUM_PERMANENTLY_DENIED:
                return "相册权限已被禁止，请在设置中开启";
            case PermissionErrorCode.PERMISSION_REQUEST_CANCELLED:
                return "已取消授权";
            case PermissionErrorCode.CAMERA_INIT_FAILED:
                return "相机启动失败";
            case PermissionErrorCode.CAPTURE_FAILED:
                return "拍照失败，请重试";
            case PermissionErrorCode.CAPTURE_TIMEOUT:
                return "拍照超时，请重试";
            case PermissionErrorCode.FILE_TOO_LARGE:
                return "图片过大，请选择其他图片";
            case PermissionErrorCode.LAUNCH_FAILED:
                return "识别启动失败";
            case PermissionErrorCode.IMAGE_LOAD_FAILED:
                return "图片加载失败";
            case PermissionErrorCode.BARCODE_DECODE_FAILED:
                return "未识别到条码/二维码";
            case PermissionErrorCode.PICKER_UNAVAILABLE:
                return "无法打开系统相册";
            case PermissionErrorCode.OPERATION_IN_PROGRESS:
                return "正在处理中，请稍候";
            case PermissionErrorCode.PANEL_NOT_OPEN:
                return "扫码面板未打开";
            case PermissionErrorCode.PANEL_ALREADY_OPEN:
                return "扫码面板已打开";
            // Same text as for a null code.
            default:
                return "操作失败，请重试";
        }
    }
}
