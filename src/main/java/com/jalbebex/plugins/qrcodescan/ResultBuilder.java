/*
 * Builds the JSON objects the panel sends as events. Each starts from a new object holding only
 * "action"; withTab adds tabName and tabType, and withCode adds code and message, the message
 * coming from PanelErrorMessages unless a caller passes its own. Picked and photographed images
 * share buildImageData and differ only in their action. Every builder returns a new object the
 * caller may add to.
 */
package com.jalbebex.plugins.qrcodescan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 面板回调结果：每个事件一个 JSON，action 区分事件类型。
 */
public class ResultBuilder {

    /**
     * format carries the code type number as given.
     */
    public static JSONObject buildScanResult(String text, int codeFormat, String tabName,
                                             String tabType) throws JSONException {
        return withTab(action("scan"), tabName, tabType)
                .put("text", text)
                .put("format", codeFormat);
    }

    public static JSONObject buildDecodeStartResult(Uri imageUri, String source, String tabName,
                                                    String tabType) throws JSONException {
        // The uri goes in as its string form.
        return withTab(action("decode_start"), tabName, tabType)
                .put("uri", String.valueOf(imageUri))
                .put("source", source);
    }

    /** Last event of a session; success tells a close after a result from one after a failure. */
    public static JSONObject buildCloseResult(boolean success) throws JSONException {
        return action("close").put("success", success);
    }

    public static JSONObject buildCancelledResult() throws JSONException {
        // Only the action, with no tab or code.
        return action("cancelled");
    }

    public static JSONObject buildBarcodeDecodeFailedResult(String tabName, String tabType)
            throws JSONException {
        // Code and message are fixed to BARCODE_DECODE_FAILED.
        return withCode(withTab(action("decode_failed"), tabName, tabType),
                PermissionErrorCode.BARCODE_DECODE_FAILED,
                PanelErrorMessages.messageForCode(PermissionErrorCode.BARCODE_DECODE_FAILED));
    }

    public static JSONObject buildImageResult(Uri imageUri, String photoPath, String tabName,
                                              String tabType, boolean returnBase64,
                                              int compressQuality, Context context)
            throws JSONException {
        return buildImageData("pick_image", imageUri, photoPath, tabName, tabType, returnBase64,
                compressQuality);
    }

    public static JSONObject buildPhotoResult(Uri imageUri, String photoPath, String tabName,
                                              String tabType, boolean returnBase64,
                                              int compressQuality, Context context)
            throws JSONException {
        return buildImageData("take_photo", imageUri, photoPath, tabName, tabType, returnBase64,
                compressQuality);
    }

    public static JSONObject buildPermissionDeniedResult(String code) throws JSONException {
        // No tab fields; the code passes through, and an unknown code gets the generic message.
        return withCode(action("permission_denied"), code, PanelErrorMessages.messageForCode(code));
    }

    public static JSONObject buildBusyResult(String tabName, String tabType) throws JSONException {
        // Always OPERATION_IN_PROGRESS with its message.
        return withCode(withTab(action("busy"), tabName, tabType),
                PermissionErrorCode.OPERATION_IN_PROGRESS,
                PanelErrorMessages.messageForCode(PermissionErrorCode.OPERATION_IN_PROGRESS));
    }

    public static JSONObject buildPanelErrorResult(String code, String tabName, String tabType)
            throws JSONException {
        // Uses the code's default message; the overload below takes a caller's own message.
        return buildPanelErrorResult(code, PanelErrorMessages.messageForCode(code), tabName, tabType);
    }

    public static JSONObject buildPanelErrorResult(String code, String message, String tabName,
                                                   String tabType) throws JSONException {
        return withCode(withTab(action("error"), tabName, tabType), code, message);
    }

    private static JSONObject action(String action) throws JSONException {
        return new JSONObject().put("action", action);
    }

    private static JSONObject withTab(JSONObject result, String tabName, String tabType)
            throws JSONException {
        // org.json's put with a null value removes the key, so a null tab name or type leaves that
        // key out.
        return result.put("tabName", tabName).put("tabType", tabType);
    }

    private static JSONObject withCode(JSONObject result, String code, String message)
            throws JSONException {
        return result.put("code", code).put("message", message);
    }

    /** The image's uri and local path, and with returnBase64 the image as JPEG at the quality. */
    private static JSONObject buildImageData(String action, Uri imageUri, String photoPath,
                                             String tabName, String tabType, boolean returnBase64,
                                             int compressQuality) throws JSONException {
        JSONObject result = withTab(action(action), tabName, tabType)
                .put("uri", String.valueOf(imageUri))
                .put("path", photoPath);
        // Decoded at full size only when base64 is asked for and a path exists; a file that does
        // not decode gives a result with no base64 key and no error.
        Bitmap bitmap = returnBase64 && photoPath != null ? BitmapFactory.decodeFile(photoPath) : null;
        if (bitmap != null) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // compress needs a quality from 0 to 100; the caller's value is passed on as is.
            bitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, jpeg);
            // Recycled right after compressing, since only the JPEG bytes are kept.
            bitmap.recycle();
            // NO_WRAP gives one string with no line breaks.
            result.put("base64", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
        }
        return result;
    }
}
