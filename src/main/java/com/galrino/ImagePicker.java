/*
 * Bridges JavaScript calls to the PictureSelector gallery, camera and video pickers and to UCrop
 * cropping of caller-supplied image paths, and reports every result through the stored
 * CallbackContext. execute saves the callback and the first argument object in fields, checks
 * runtime permissions and dispatches. After a permission request, onRequestPermissionResult
 * replays the action using those same fields. startDirectUcrop picks one of three crop routes: a
 * single image, a sequential batch of single-crop launches, or one multi-image session on staged
 * inputs. onActivityResult collects the UCrop output and checks the counts, then
 * deliverImageResult builds the JSON off the main thread and resets the session state.
 */
package com.galrino;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.luck.picture.lib.PictureSelectionModel;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.luck.picture.lib.manager.PictureCacheManager;
import com.luck.picture.lib.manager.UCropManager;
import com.luck.picture.lib.tools.BitmapUtils;
import com.luck.picture.lib.tools.SdkVersionUtils;
import com.jalbebex.app.R;
import com.jalbebex.tools.FileHelper;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagePicker extends CordovaPlugin {
    /**
     * Request codes passed to cordova.requestPermission. onRequestPermissionResult switches on
     * them to learn which action to replay once the user answers, so each action needs its own
     * value.
     */
    private static final int REQUEST_CODE_WRITE_PERMISSION = 105;
    private static final int REQUEST_CODE_WRITE_PERMISSION_VIDEO = 106;
    private static final int REQUEST_CODE_WRITE_PERMISSION_CROP = 107;
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 108;

    /**
     * Action names accepted by execute. Any other action string gets no callback, although execute
     * still returns true.
     */
    private static final String ACTION_GET_PICTURES_EVENT = "getPictures";

    private static final String ACTION_OPEN_CAMERA_EVENT = "openCamera";

    private static final String ACTION_OPEN_VIDEO_EVENT = "openVideo";

    private static final String ACTION_CROP_IMAGE_EVENT = "cropImage";

    private static final String ACTION_DELETE_CACHE_EVENT = "deleteCache";

    public static String TAG = "ImagePicker";

    /**
     * Callback stored by execute. Every success and error path reads it, including the
     * asynchronous picker listeners, the delayed batch task and onActivityResult.
     */
    private CallbackContext callbackContext;

    /**
     * First argument object of the latest execute call. Permission replays, isCropImageMode,
     * parseMaxInputDimension and getImageResult all read options from it after execute has
     * returned.
     */
    private JSONObject params;

    /**
     * Number of valid outputs onActivityResult expects for the current launch: 1 for a single
     * image or a sequential step, the list size for a multi-image session, and 0 when nothing is
     * pending. At 0, results are ignored unless a batch is active.
     */
    private int cropExpectedCount = 0;

    /**
     * Sequential batch state: the index being cropped (-1 when idle), the total expected, the
     * queue of inputs, the outputs collected so far and the crop options reused for each step.
     * clearCropBatchState resets all of them together.
     */
    private int cropBatchIndex = -1;
    private int cropBatchExpectedTotal = 0;
    private ArrayList<LocalMedia> cropBatchQueue;
    private ArrayList<LocalMedia> cropBatchResults;
    private CropParams cropBatchParams;

    /**
     * Set just before each UCrop launch and cleared by the first result that follows. A
     * RESULT_CANCELED arriving with no launch outstanding is then ignored rather than failing the
     * session.
     */
    private boolean cropAwaitingResult = false;

    /**
     * Original sourcePath strings as passed to cropImage, kept in order. They are used to check
     * result counts, to find inputs for uncropped multi-crop items and to fill original_uri.
     */
    private ArrayList<String> cropSourcePaths;

    /**
     * Stops a second cropImage call while one is running. It is set when a crop session starts and
     * cleared by deliverCropError or once results are delivered.
     */
    private boolean cropInProgress = false;

    /**
     * Incremented at the start of each cropImage session. A delayed batch launch captures it and
     * abandons itself if a newer session has started in the meantime.
     */
    private long cropSessionId = 0L;

    /**
     * 多图裁剪输出文件名
     */
    private static final String MULTI_CROP_OUTPUT_FILENAME = "IMG_CROP_MULTI.jpg";

    /**
     * Log tag for crop diagnostics. logCropError writes to it in every build; debugLogCrop writes
     * only in debuggable builds.
     */
    private static final String CROP_DEBUG_TAG = "ImagePicker/cropImage";

    private static final int MULTI_CROP_PRESCALE_MAX_DIMENSION = 8192;
    /**
     * Extra key that getMultipleCropOutput tries when UCrop.getMultipleOutput returns nothing.
     */
    private static final String UCROP_OUTPUT_URI_LIST = "com.yalantis.ucrop.OutputUriList";
    /** 未指定 maxInputDimension 时的默认值 */
    private static final int MULTI_CROP_MAX_INPUT_DIMENSION_DEFAULT = -1;
    /** 默认沙盒输出长边上限 */
    private static final int MULTI_CROP_PRESERVE_MAX_DIMENSION = 4096;
    /**
     * Upper bound for staged multi-crop inputs. An explicit maxInputDimension is clamped to it,
     * and with no limit given, images whose long edge is at most this value are byte-copied. Its
     * square, 67,108,864, is passed to setMaxBitmapSize.
     */
    private static final int MULTI_CROP_SOFT_CAP = 8192;
    /**
     * Largest width and height of a multi-image session's output, passed to withMaxResultSize.
     */
    private static final int MULTI_CROP_UCROP_MAX_DIMENSION = 4096;
    /**
     * Pause before launching each later image of a sequential batch, counted from the previous
     * step's result.
     */
    private static final int BATCH_CROP_LAUNCH_DELAY_MS = 300;

    /**
     * Colours for the crop screen's toolbar and status bar and for its title and icons, applied by
     * both configuration methods.
     */
    private static final int CROP_TOOLBAR_COLOR = 0xFF393A3E;
    private static final int CROP_TOOLBAR_WIDGET_COLOR = 0xFFFFFFFF;

    /**
     * Stores the callback and the first argument, which must be a JSONObject or getJSONObject
     * throws JSONException to Cordova, then dispatches on the action. If a permission is missing,
     * the request is started and the method returns with no result yet; the action resumes in
     * onRequestPermissionResult. deleteCache is the only action answered synchronously here.
     */
    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        this.params = args.getJSONObject(0);

        if (ACTION_GET_PICTURES_EVENT.equals(action)) {
            if (!ensureStoragePermission(REQUEST_CODE_WRITE_PERMISSION)) {
                return true;
            }
            this.getPictures(this.params);
        } else if (ACTION_OPEN_CAMERA_EVENT.equals(action)) {
            if (!ensureCameraPermission(REQUEST_CODE_CAMERA_PERMISSION)) {
                return true;
            }
            this.openCamera(this.params);
        } else if (ACTION_OPEN_VIDEO_EVENT.equals(action)) {
            if (!ensureVideoStoragePermission(REQUEST_CODE_WRITE_PERMISSION_VIDEO)) {
                return true;
            }
            this.openVideo(this.params);
        } else if (ACTION_CROP_IMAGE_EVENT.equals(action)) {
            if (!ensureStoragePermission(REQUEST_CODE_WRITE_PERMISSION_CROP)) {
                return true;
            }
            this.cropImage(this.params);
        } else if (ACTION_DELETE_CACHE_EVENT.equals(action)) {
            this.deleteCache();
            callbackContext.success();
        }

        return true;
    }

    /**
     * Returns true when the camera permission is held or the platform predates runtime
     * permissions. Otherwise it starts the request and returns false so the caller stops.
     */
    private boolean ensureCameraPermission(int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !cordova.hasPermission(Manifest.permission.CAMERA)) {
            cordova.requestPermission(this, requestCode, Manifest.permission.CAMERA);
            return false;
        }
        return true;
    }

    /**
     * Same pattern as ensureCameraPermission, for WRITE_EXTERNAL_STORAGE. getPictures, cropImage
     * and, through ensureVideoStoragePermission, openVideo use it.
     */
    private boolean ensureStoragePermission(int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            cordova.requestPermission(
                    this,
                    requestCode,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return false;
        }
        return true;
    }

    private boolean ensureVideoStoragePermission(int requestCode) {
        return ensureStoragePermission(requestCode);
    }

    /**
     * Null or empty result arrays count as denied, which covers a request interrupted before the
     * user answered. Any single entry that is not granted also fails the check.
     */
    private boolean hasAllPermissionsGranted(int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the crop options from the call parameters, with absent keys taking the defaults shown.
     * A bare object therefore means no cropping, quality 100 and no fixed size or ratio, with
     * frame, grid, free-style, rotate and scale all enabled.
     */
    private CropParams parseCropParams(JSONObject params) {
        CropParams crop = new CropParams();
        crop.isCrop = params.optBoolean("isCrop", false);
        crop.quality = params.optInt("quality", 100);
        crop.cropW = params.optInt("cropW", 0);
        crop.cropH = params.optInt("cropH", 0);
        crop.cropWRatio = params.optInt("cropWRatio", 0);
        crop.cropHRatio = params.optInt("cropHRatio", 0);
        crop.showCropCircle = params.optBoolean("showCropCircle", false);
        crop.showCropFrame = params.optBoolean("showCropFrame", true);
        crop.showCropGrid = params.optBoolean("showCropGrid", true);
        crop.freeStyleCropEnabled = params.optBoolean("freeStyleCropEnabled", true);
        crop.rotateEnabled = params.optBoolean("rotateEnabled", true);
        crop.scaleEnabled = params.optBoolean("scaleEnabled", true);
        crop.hideBottomControls = params.optBoolean("hideBottomControls", false);
        return crop;
    }

    /**
     * Applies every CropParams field to a selector model and returns the same chained model, so
     * callers can keep configuring it or launch it.
     */
    private PictureSelectionModel applyCropOptions(PictureSelectionModel model, CropParams crop) {
        return model.isEnableCrop(crop.isCrop)
                .cropImageWideHigh(crop.cropW, crop.cropH)
                .withAspectRatio(crop.cropWRatio, crop.cropHRatio)
                .hideBottomControls(crop.hideBottomControls)
                .freeStyleCropEnabled(crop.freeStyleCropEnabled)
                .circleDimmedLayer(crop.showCropCircle)
                .showCropFrame(crop.showCropFrame)
                .showCropGrid(crop.showCropGrid)
                .cutOutQuality(crop.quality)
                .rotateEnabled(crop.rotateEnabled)
                .scaleEnabled(crop.scaleEnabled);
    }

    private String resolveSourcePath(String sourcePath) {
        if (TextUtils.isEmpty(sourcePath)) {
            return null;
        }
        Uri uri;
        if (sourcePath.startsWith("content") || sourcePath.startsWith("file://")) {
            uri = Uri.parse(sourcePath);
        } else {
            uri = Uri.parse("file://" + sourcePath);
        }
        return FileHelper.getRealPath(uri, cordova);
    }

    /**
     * Debug logging follows the application's FLAG_DEBUGGABLE. Any failure while reading it, such
     * as a missing activity, turns logging off instead of throwing.
     */
    private boolean isCropDebugEnabled() {
        try {
            return (cordova.getActivity().getApplicationInfo().flags
                    & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    private void debugLogCrop(String msg) {
        if (isCropDebugEnabled()) {
            Log.d(CROP_DEBUG_TAG, msg);
        }
    }

    /**
     * Logs at error level in every build. Most trace lines of the crop flow go through here, not
     * only real failures.
     */
    private void logCropError(String msg) {
        Log.e(CROP_DEBUG_TAG, msg);
    }

    /**
     * Makes this plugin receive the next activity result. On the standard Cordova interface it
     * also records the request code so the result routes back here. Each UCrop launch calls it
     * first, because onActivityResult acts only on the UCrop request codes.
     */
    private void registerCropActivityCallback(int requestCode) {
        logCropError("registerCropActivityCallback requestCode=" + requestCode);
        cordova.setActivityResultCallback(this);
        if (cordova instanceof CordovaInterfaceImpl) {
            ((CordovaInterfaceImpl) cordova).setActivityResultRequestCode(requestCode);
        }
    }

    /**
     * 统一裁剪错误出口：记录日志、复位状态并 callbackContext.error。
     */
    private void deliverCropError(final String message) {
        // Every crop field is reset before the error is reported, so cropImage can be called again
        // at once. When an activity exists, the error is posted to the UI thread, because this
        // method is also reached from deliverImageResult's worker thread.
        logCropError("callback JS error=" + message);
        cropInProgress = false;
        cropExpectedCount = 0;
        cropSourcePaths = null;
        clearCropBatchState();
        Activity activity = cordova.getActivity();
        if (activity == null) {
            callbackContext.error(message);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callbackContext.error(message);
            }
        });
    }

    /**
     * True whenever the key is present, even with a null or invalid value. startDirectUcrop uses
     * this to decide whether to stage inputs, separately from the parsed number.
     */
    private boolean hasExplicitMaxInputDimension(JSONObject params) {
        return params != null && params.has("maxInputDimension");
    }

    /**
     * Accepts a number or a numeric string; "1500.7" becomes 1500 by truncation. Missing, null,
     * blank, unparsable, other types and negative values all return -1, meaning no explicit limit.
     * 0 is kept and means stage without rescaling.
     */
    private int parseMaxInputDimension(JSONObject params) {
        if (params == null || !params.has("maxInputDimension")) {
            return MULTI_CROP_MAX_INPUT_DIMENSION_DEFAULT;
        }
        Object raw = params.opt("maxInputDimension");
        if (raw == null || JSONObject.NULL.equals(raw)) {
            return MULTI_CROP_MAX_INPUT_DIMENSION_DEFAULT;
        }
        int dim;
        if (raw instanceof Number) {
            dim = ((Number) raw).intValue();
        } else if (raw instanceof String) {
            String text = ((String) raw).trim();
            if (TextUtils.isEmpty(text)) {
                return MULTI_CROP_MAX_INPUT_DIMENSION_DEFAULT;
            }
            try {
                dim = (int) Double.parseDouble(text);
            } catch (NumberFormatException ex) {
                logCropError("maxInputDimension invalid=" + text + ", fallback=default");
                return MULTI_CROP_MAX_INPUT_DIMENSION_DEFAULT;
            }
        } else {
            logCropError("maxInputDimension unsupported type, fallback=default");
            return MULTI_CROP_MAX_INPUT_DIMENSION_DEFAULT;
        }
        if (dim < 0) {
            logCropError("maxInputDimension negative=" + dim + ", fallback=default");
            return MULTI_CROP_MAX_INPUT_DIMENSION_DEFAULT;
        }
        return dim;
    }

    private String formatOriginalUri(String sourcePath) {
        if (TextUtils.isEmpty(sourcePath)) {
            return null;
        }
        if (sourcePath.startsWith("file://") || sourcePath.startsWith("content://")) {
            return sourcePath;
        }
        return "file://" + sourcePath;
    }

    /**
     * Diagnostic only: logs UCrop's output URI, any error message and every extra of the result
     * intent at error level.
     */
    private void dumpCropIntentExtras(Intent data) {
        if (data == null) {
            logCropError("dumpCropIntent extras data=null");
            return;
        }
        logCropError("dumpCropIntent getOutput=" + UCrop.getOutput(data));
        Throwable error = UCrop.getError(data);
        if (error != null) {
            logCropError("dumpCropIntent getError=" + error.getMessage());
        }
        Bundle bundle = data.getExtras();
        if (bundle == null) {
            logCropError("dumpCropIntent extras bundle=null");
            return;
        }
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            logCropError("dumpCropIntent extra " + key + "=" + value);
        }
    }

    /**
     * Resets the batch fields and the awaiting flag. cropExpectedCount, cropSourcePaths and
     * cropInProgress are left to the callers, which reset them separately where needed.
     */
    private void clearCropBatchState() {
        cropBatchQueue = null;
        cropBatchResults = null;
        cropBatchIndex = -1;
        cropBatchParams = null;
        cropBatchExpectedTotal = 0;
        cropAwaitingResult = false;
    }

    /**
     * Batch mode holds only while a queue of more than one item is set. The one-image route never
     * fills the queue.
     */
    private boolean isCropBatchMode() {
        return cropBatchQueue != null && cropBatchQueue.size() > 1;
    }

    /**
     * Outcome of staging one multi-crop input: the staged file, the resolved original, how it was
     * produced (passthrough, byteCopy, prescale or prescale+scale), the decode sample factor and
     * the staged dimensions.
     */
    private static class SandboxCopyResult {
        String path;
        String originalPath;
        String mode;
        int sampleSize;
        int width;
        int height;
    }

    /**
     * Configures PictureSelector for a single UCrop screen with the plugin colours and crop
     * options. Nothing is launched from this model. It runs before UCropManager.ofCrop single
     * launches, including before every batch step, so the configuration is in place when the
     * screen opens.
     */
    private void applyDirectCropConfig(Activity activity, CropParams crop) {
        PictureSelectionModel model = applyCropOptions(PictureSelector.create(activity)
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(GlideEngine.createGlideEngine())
                .setCropTitleBarBackgroundColor(CROP_TOOLBAR_COLOR)
                .setCropStatusBarColorPrimaryDark(CROP_TOOLBAR_COLOR)
                .setCropTitleColor(CROP_TOOLBAR_WIDGET_COLOR), crop);
        UCrop.Options options = UCropManager.basicOptions(activity);
        options.setToolbarColor(CROP_TOOLBAR_COLOR);
        options.setStatusBarColor(CROP_TOOLBAR_COLOR);
        options.setToolbarWidgetColor(CROP_TOOLBAR_WIDGET_COLOR);
        options.isOpenWhiteStatusBar(false);
        model.basicUCropConfig(options);
    }

    /**
     * Like applyDirectCropConfig, and adds a fixed output file name, JPEG output at the requested
     * quality (0 or negative becomes 100), a 4096 by 4096 result limit and a bitmap size limit for
     * the multi-image session.
     */
    private void applyMultiSessionCropConfig(Activity activity, CropParams crop) {
        PictureSelectionModel model = applyCropOptions(PictureSelector.create(activity)
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(GlideEngine.createGlideEngine())
                .setCropTitleBarBackgroundColor(CROP_TOOLBAR_COLOR)
                .setCropStatusBarColorPrimaryDark(CROP_TOOLBAR_COLOR)
                .setCropTitleColor(CROP_TOOLBAR_WIDGET_COLOR), crop);
        model.renameCropFileName(MULTI_CROP_OUTPUT_FILENAME);
        UCrop.Options options = UCropManager.basicOptions(activity);
        options.setToolbarColor(CROP_TOOLBAR_COLOR);
        options.setStatusBarColor(CROP_TOOLBAR_COLOR);
        options.setToolbarWidgetColor(CROP_TOOLBAR_WIDGET_COLOR);
        options.isOpenWhiteStatusBar(false);
        options.setRenameCropFileName(MULTI_CROP_OUTPUT_FILENAME);
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(crop.quality > 0 ? crop.quality : 100);
        options.withMaxResultSize(MULTI_CROP_UCROP_MAX_DIMENSION, MULTI_CROP_UCROP_MAX_DIMENSION);
        options.setMaxBitmapSize(MULTI_CROP_SOFT_CAP * MULTI_CROP_SOFT_CAP);
        model.basicUCropConfig(options);
    }

    /**
     * Used for the caller's original inputs, always with index 0. Staged inputs go through
     * buildLocalMediaForCrop with their list index.
     */
    private LocalMedia buildLocalMediaFromPath(String realPath) {
        return buildLocalMediaForCrop(realPath, 0);
    }

    /**
     * Builds crop input for an absolute path with all crop and compress state cleared. The MIME
     * type comes from the path and defaults to JPEG. Width and height come from a bounds-only
     * decode, which leaves -1 when the file cannot be decoded. Size is set only when the file
     * exists.
     */
    private LocalMedia buildLocalMediaForCrop(String absolutePath, int index) {
        LocalMedia media = LocalMedia.parseLocalMedia(absolutePath, index, 0);
        media.setRealPath(absolutePath);
        media.setPosition(index);
        media.setCut(false);
        media.setCutPath(null);
        media.setCompressPath(null);
        media.setCompressed(false);
        String mimeType = PictureMimeType.getImageMimeType(absolutePath);
        media.setMimeType(TextUtils.isEmpty(mimeType) ? PictureMimeType.ofJPEG() : mimeType);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(absolutePath, options);
        media.setWidth(options.outWidth);
        media.setHeight(options.outHeight);
        File sourceFile = new File(absolutePath);
        if (sourceFile.exists()) {
            media.setSize(sourceFile.length());
        }
        // On Android Q and later, AndroidQToPath is pointed at the same absolute path as the other
        // path fields.
        if (SdkVersionUtils.checkedAndroid_Q()) {
            media.setAndroidQToPath(absolutePath);
        }
        return media;
    }

    /**
     * Temp directory for the current context. Every file this plugin writes goes here except video
     * covers.
     */
    private String getTempDirectoryPath() {
        return FileHelper.getTempDirectoryPath(cordova.getContext());
    }

    private String normalizeExistingCropPath(String candidatePath) {
        if (TextUtils.isEmpty(candidatePath)) {
            return null;
        }
        File file = new File(candidatePath);
        if (file.exists()) {
            return file.getAbsolutePath();
        }
        Uri uri;
        if (candidatePath.startsWith("content") || candidatePath.startsWith("file://")) {
            uri = Uri.parse(candidatePath);
        } else {
            uri = Uri.parse("file://" + candidatePath);
        }
        String realPath = FileHelper.getRealPath(uri, cordova);
        if (TextUtils.isEmpty(realPath)) {
            return null;
        }
        File realFile = new File(realPath);
        return realFile.exists() ? realFile.getAbsolutePath() : null;
    }

    /**
     * Checks only the final extension of the file name, ignoring case: photo.JPG passes, while a
     * name with no dot or one ending in .tar.gz fails. The file's bytes are not inspected.
     */
    private boolean hasRecognizedImageExtension(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        String name = file.getName().toLowerCase();
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }
        String ext = name.substring(dot + 1);
        return "jpg".equals(ext)
                || "jpeg".equals(ext)
                || "png".equals(ext)
                || "webp".equals(ext)
                || "gif".equals(ext)
                || "bmp".equals(ext);
    }

    /**
     * Returns a power-of-two decode factor that keeps both halved dimensions below maxDimension.
     * For 12000 by 9000 and a limit of 4096, the halves are 6000 and 4500; 6000/1 is still at
     * least 4096, so the factor becomes 2. Then 3000 and 2250 are both below, giving a factor of 2
     * and a decode of 6000 by 4500. An image already within the limit returns 1.
     */
    private int calculateInSampleSize(int width, int height, int maxDimension) {
        int sampleSize = 1;
        if (width <= maxDimension && height <= maxDimension) {
            return sampleSize;
        }
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        while ((halfWidth / sampleSize) >= maxDimension || (halfHeight / sampleSize) >= maxDimension) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Copies the file unchanged in 8 KB chunks, overwriting any existing destination. The finally
     * block closes the streams even when the copy throws.
     */
    private void copyImageFileBytes(String sourcePath, String destPath) throws IOException {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(new File(sourcePath));
            outputStream = new FileOutputStream(new File(destPath));
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    /**
     * Stages one multi-crop input in the temp directory and records how it was done. With -1,
     * images up to 8192 on the long edge are byte-copied and larger ones are re-encoded to at most
     * 4096. A positive limit, clamped to 8192, serves as both the copy threshold and the re-encode
     * bound. Throws IOException when the source is missing, cannot be decoded or cannot be
     * written.
     */
    private SandboxCopyResult copyToMultiCropSandbox(
            String sourcePath, int index, int quality, int maxInputDimension) throws IOException {
        String realPath = normalizeExistingCropPath(sourcePath);
        if (TextUtils.isEmpty(realPath)) {
            throw new IOException("Cannot read source: " + sourcePath);
        }

        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(realPath, boundsOptions);
        int outWidth = boundsOptions.outWidth;
        int outHeight = boundsOptions.outHeight;
        if (outWidth <= 0 || outHeight <= 0) {
            throw new IOException("Cannot decode image bounds: " + realPath);
        }

        // The destination name includes the list index and the current time, so repeated sessions
        // do not reuse a staged file. The .jpg extension is used whatever bytes end up in the
        // file.
        int longEdge = Math.max(outWidth, outHeight);
        String destPath = getTempDirectoryPath()
                + File.separator
                + "crop_multi_in_"
                + index
                + "_"
                + System.currentTimeMillis()
                + ".jpg";

        SandboxCopyResult result = new SandboxCopyResult();
        result.originalPath = realPath;
        result.sampleSize = 1;
        result.width = outWidth;
        result.height = outHeight;

        // A limit of 0 keeps the original pixels. The file itself is used when its extension is
        // recognised; otherwise its bytes are copied under a .jpg name. Nothing is resized.
        if (maxInputDimension == 0) {
            if (hasRecognizedImageExtension(realPath)) {
                result.path = realPath;
                result.mode = "passthrough";
            } else {
                copyImageFileBytes(realPath, destPath);
                result.path = destPath;
                result.mode = "byteCopy";
            }
            return result;
        }

        // Example with maxInputDimension 2000 and a 3000 by 2000 source: both limits become 2000,
        // the 3000 long edge exceeds it, the sample factor is 1, and scaling gives 2000 by 1333.
        // With the default -1, the same image is simply byte-copied.
        int maxOutputDimension = MULTI_CROP_PRESERVE_MAX_DIMENSION;
        int prescaleDimension = MULTI_CROP_SOFT_CAP;
        if (maxInputDimension >= 0) {
            prescaleDimension = Math.min(maxInputDimension, MULTI_CROP_SOFT_CAP);
            maxOutputDimension = prescaleDimension;
        }

        result.path = destPath;
        // A byte copy keeps the source format and file size even though the name ends in .jpg. The
        // recorded dimensions stay those of the source.
        if (longEdge <= prescaleDimension) {
            copyImageFileBytes(realPath, destPath);
            result.mode = "byteCopy";
            return result;
        }

        int inSampleSize = calculateInSampleSize(outWidth, outHeight, maxOutputDimension);
        Bitmap sampledBitmap = null;
        OutOfMemoryError memoryError = null;
        // 解码失败或内存不足时加倍采样率重试
        while (inSampleSize <= 64) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = inSampleSize;
                sampledBitmap = BitmapFactory.decodeFile(realPath, options);
                if (sampledBitmap != null) {
                    break;
                }
            } catch (OutOfMemoryError oom) {
                memoryError = oom;
            }
            inSampleSize *= 2;
        }
        if (sampledBitmap == null) {
            throw new IOException(
                    "Cannot decode image: "
                            + realPath
                            + (memoryError != null ? " oom=" + memoryError.getMessage() : ""));
        }

        String mode = "prescale";
        int sourceWidth = sampledBitmap.getWidth();
        int sourceHeight = sampledBitmap.getHeight();
        int outputWidth = sourceWidth;
        int outputHeight = sourceHeight;
        int longestSampled = Math.max(sourceWidth, sourceHeight);
        // Sampling only divides by powers of two, so the decoded bitmap can still exceed the
        // limit. In that case it is scaled so its long edge equals maxOutputDimension, keeping the
        // aspect ratio and at least 1 pixel per side. The 6000 by 4500 decode from the earlier
        // example becomes 4096 by 3072. The sampled bitmap is recycled when a new one was created.
        if (longestSampled > maxOutputDimension) {
            float scale = maxOutputDimension / (float) longestSampled;
            int newWidth = Math.max(1, Math.round(sourceWidth * scale));
            int newHeight = Math.max(1, Math.round(sourceHeight * scale));
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(sampledBitmap, newWidth, newHeight, true);
            if (scaledBitmap != sampledBitmap) {
                sampledBitmap.recycle();
            }
            sampledBitmap = scaledBitmap;
            outputWidth = newWidth;
            outputHeight = newHeight;
            mode = "prescale+scale";
        }

        // The bitmap is recycled in finally whether or not compression succeeds. The result fields
        // change only after a successful write, and quality 0 or below is written as 100.
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(new File(destPath));
            int compressQuality = quality > 0 ? quality : 100;
            if (!sampledBitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, outputStream)) {
                throw new IOException("Failed to write sandbox jpeg: " + destPath);
            }
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
            if (sampledBitmap != null) {
                sampledBitmap.recycle();
            }
        }
        result.mode = mode;
        result.width = outputWidth;
        result.height = outputHeight;
        result.sampleSize = inSampleSize;
        return result;
    }

    /**
     * Stages every source in order through copyToMultiCropSandbox and builds new LocalMedia for
     * the staged files. Any missing path or staging failure abandons the whole list and returns
     * null, which callers report as invalid crop input; a partial list is never returned.
     */
    private ArrayList<LocalMedia> prepareLocalMediaListForMultiCrop(
            ArrayList<LocalMedia> sourceMedias, int quality, int maxInputDimension) {
        ArrayList<LocalMedia> prepared = new ArrayList<>();
        for (int i = 0; i < sourceMedias.size(); i++) {
            LocalMedia sourceMedia = sourceMedias.get(i);
            // Prefers realPath and falls back to path. A null entry yields a null path, which
            // aborts the list.
            String sourcePath = sourceMedia != null
                    ? (!TextUtils.isEmpty(sourceMedia.getRealPath())
                    ? sourceMedia.getRealPath()
                    : sourceMedia.getPath())
                    : null;
            sourcePath = normalizeExistingCropPath(sourcePath);
            if (TextUtils.isEmpty(sourcePath)) {
                logCropError("multi input index=" + i + " invalid path, aborting");
                return null;
            }
            SandboxCopyResult copyResult;
            try {
                copyResult = copyToMultiCropSandbox(sourcePath, i, quality, maxInputDimension);
            } catch (IOException e) {
                logCropError("multi input index=" + i + " sandbox copy failed: " + e.getMessage());
                return null;
            }
            String inputPath = copyResult.path;
            LocalMedia inputMedia = buildLocalMediaForCrop(inputPath, i);
            // Staged copies are labelled JPEG, while a passthrough keeps the type derived from its
            // own path. Width and height are then taken from the staging result rather than from
            // the decode inside buildLocalMediaForCrop.
            if (!"passthrough".equals(copyResult.mode)) {
                inputMedia.setMimeType(PictureMimeType.ofJPEG());
            }
            inputMedia.setWidth(copyResult.width);
            inputMedia.setHeight(copyResult.height);
            File stagedFile = new File(inputPath);
            if (stagedFile.exists()) {
                inputMedia.setSize(stagedFile.length());
            }
            logCropError("multi input index=" + i
                    + " original=" + copyResult.originalPath
                    + " sandbox=" + inputPath
                    + " mode=" + copyResult.mode
                    + " maxInputDimension=" + maxInputDimension
                    + " sampleSize=" + copyResult.sampleSize
                    + " outWxH=" + copyResult.width + "x" + copyResult.height
                    + " hasExt=" + hasRecognizedImageExtension(copyResult.originalPath));
            prepared.add(inputMedia);
        }
        return prepared;
    }

    /**
     * A file URI gives its path directly; any other scheme goes through FileHelper.getRealPath.
     * null stays null.
     */
    private String resolveUriPath(Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return FileHelper.getRealPath(uri, cordova);
    }

    /**
     * For each entry UCrop marked as cut, finds the output on disk: first from cutPath, then, on
     * Android Q and later, from AndroidQToPath. It then rewrites cutPath, path and realPath to
     * that absolute path, so later steps read one location. Null, uncut or missing entries are
     * left unchanged, to fail validation later or be filled by fillSkippedMultiCropResults. The
     * list is changed in place and returned.
     */
    private ArrayList<LocalMedia> repairMultiCropResults(ArrayList<LocalMedia> cropped, String fromIntent) {
        if (cropped == null || cropped.isEmpty()) {
            return cropped;
        }
        int repaired = 0;
        for (int i = 0; i < cropped.size(); i++) {
            LocalMedia media = cropped.get(i);
            if (media == null) {
                continue;
            }
            if (!media.isCut()) {
                logCropError("multiResult index=" + i + " isCut=false, skipping repair");
                continue;
            }
            String path = null;
            if (!TextUtils.isEmpty(media.getCutPath())) {
                path = normalizeExistingCropPath(media.getCutPath());
            }
            if (TextUtils.isEmpty(path)
                    && SdkVersionUtils.checkedAndroid_Q()
                    && !TextUtils.isEmpty(media.getAndroidQToPath())) {
                path = normalizeExistingCropPath(media.getAndroidQToPath());
            }
            if (TextUtils.isEmpty(path)) {
                logCropError("multiResult index=" + i + " cutPath missing on disk");
                continue;
            }
            media.setCutPath(path);
            media.setPath(path);
            media.setRealPath(path);
            if (SdkVersionUtils.checkedAndroid_Q()) {
                media.setAndroidQToPath(path);
            }
            repaired++;
        }
        debugLogCrop("multiResult source=" + fromIntent + " count=" + cropped.size() + " repaired=" + repaired);
        return cropped;
    }

    /**
     * 已裁剪且输出文件可解码时视为有效裁剪结果。
     */
    private boolean isValidManualCropOutput(LocalMedia media) {
        // Needs both the cut flag and an output path whose bounds decode to a positive size.
        if (media == null || !media.isCut()) {
            return false;
        }
        String path = resolveCropMediaPath(media);
        return !TextUtils.isEmpty(path) && canDecodeImageBounds(path);
    }

    /**
     * Finds the input for an item the user left uncropped: the media's realPath, then its path,
     * then the caller's original path at the same index in cropSourcePaths. The last one covers
     * media that is missing or whose paths no longer exist. Returns null when none exists.
     */
    private String resolveSkippedMultiCropInputPath(LocalMedia media, int index) {
        String sandboxPath = null;
        if (media != null) {
            if (!TextUtils.isEmpty(media.getRealPath())) {
                sandboxPath = normalizeExistingCropPath(media.getRealPath());
            }
            if (TextUtils.isEmpty(sandboxPath) && !TextUtils.isEmpty(media.getPath())) {
                sandboxPath = normalizeExistingCropPath(media.getPath());
            }
        }
        if (!TextUtils.isEmpty(sandboxPath)) {
            return sandboxPath;
        }
        if (cropSourcePaths != null && index < cropSourcePaths.size()) {
            String resolved = resolveSourcePath(cropSourcePaths.get(index));
            return normalizeExistingCropPath(resolved);
        }
        return null;
    }

    /**
     * 将未裁剪的输入整张输出为 jpg 文件，作为该位置的裁剪结果。
     */
    private String materializeFullImagePassthrough(String inputPath, int index, int quality) throws IOException {
        // Each call writes a new file named with the index and the time. A .jpg or .jpeg input
        // whose first bytes are FF D8 is copied byte for byte. If that copy cannot be
        // bounds-decoded, or the input is some other format, the whole image is decoded without
        // sampling and re-encoded as JPEG.
        String realInput = normalizeExistingCropPath(inputPath);
        if (TextUtils.isEmpty(realInput)) {
            throw new IOException("Cannot read source: " + inputPath);
        }
        String destPath = getTempDirectoryPath()
                + File.separator
                + "crop_multi_out_"
                + index
                + "_"
                + System.currentTimeMillis()
                + ".jpg";
        String lowerInput = realInput.toLowerCase();
        if ((lowerInput.endsWith(".jpg") || lowerInput.endsWith(".jpeg")) && isJpegFile(realInput)) {
            copyImageFileBytes(realInput, destPath);
            if (canDecodeImageBounds(destPath)) {
                debugLogCrop("multi passthrough index=" + index
                        + " input=" + realInput
                        + " output=" + destPath
                        + " mode=byteCopy");
                return destPath;
            }
        }
        Bitmap bitmap = BitmapFactory.decodeFile(realInput);
        if (bitmap == null) {
            throw new IOException("Cannot decode image: " + realInput);
        }
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(new File(destPath));
            // Quality 0 or below, and anything above 100, are written as 100.
            int compressQuality = quality > 0 ? quality : 100;
            if (compressQuality > 100) {
                compressQuality = 100;
            }
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, outputStream)) {
                throw new IOException("JPEG compress failed: " + destPath);
            }
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
            bitmap.recycle();
        }
        debugLogCrop("multi passthrough index=" + index
                + " input=" + realInput
                + " output=" + destPath
                + " mode=jpegFull");
        return destPath;
    }

    /**
     * Turns any media into a finished crop result at outputPath. It sets the cut flag, points
     * every path field at the file, sets the type to JPEG and clears compression state. Width,
     * height and size are read back from the written file.
     */
    private void markMediaAsCropOutput(LocalMedia media, String outputPath) {
        media.setCut(true);
        media.setCutPath(outputPath);
        media.setPath(outputPath);
        media.setRealPath(outputPath);
        media.setMimeType(PictureMimeType.ofJPEG());
        media.setCompressPath(null);
        media.setCompressed(false);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(outputPath, options);
        media.setWidth(options.outWidth);
        media.setHeight(options.outHeight);
        File file = new File(outputPath);
        if (file.exists()) {
            media.setSize(file.length());
        }
        if (SdkVersionUtils.checkedAndroid_Q()) {
            media.setAndroidQToPath(outputPath);
        }
    }

    /**
     * Completes a multi-crop result list by position. It pads the list with nulls up to
     * expectedCount, then for each index without a valid cut output writes the full input as JPEG
     * and marks it as the output. Example: with 3 expected and two entries returned, index 1
     * uncut, both index 1 and the padded index 2 are built from their inputs. Returns false at the
     * first index that fails, or for a null list or a count of 0 or less.
     */
    private boolean fillSkippedMultiCropResults(ArrayList<LocalMedia> cropped, int expectedCount, int quality) {
        if (cropped == null || expectedCount <= 0) {
            return false;
        }
        while (cropped.size() < expectedCount) {
            cropped.add(null);
        }
        for (int i = 0; i < expectedCount; i++) {
            LocalMedia media = cropped.get(i);
            if (isValidManualCropOutput(media)) {
                continue;
            }
            String inputPath = resolveSkippedMultiCropInputPath(media, i);
            if (TextUtils.isEmpty(inputPath)) {
                logCropError("multi passthrough index=" + i + " input missing");
                return false;
            }
            try {
                String destPath = materializeFullImagePassthrough(inputPath, i, quality);
                if (TextUtils.isEmpty(destPath) || !canDecodeImageBounds(destPath)) {
                    logCropError("multi passthrough index=" + i + " output invalid");
                    return false;
                }
                if (media == null) {
                    media = new LocalMedia();
                    media.setPosition(i);
                    cropped.set(i, media);
                }
                markMediaAsCropOutput(media, destPath);
            } catch (IOException e) {
                logCropError("multi passthrough index=" + i + " failed: " + e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * UCrop's result list is looked for in three places in turn: getMultipleOutput, the
     * serialisable extra under UCROP_OUTPUT_URI_LIST, then the same key read from the extras
     * bundle. The first non-empty list is repaired and returned. If all are empty, the intent is
     * logged and null is returned.
     */
    private ArrayList<LocalMedia> getMultipleCropOutput(Intent data) {
        if (data == null) {
            return null;
        }
        ArrayList<LocalMedia> cropped = UCrop.getMultipleOutput(data);
        if (cropped != null && !cropped.isEmpty()) {
            return repairMultiCropResults(cropped, "getParcelableArrayListExtra");
        }
        Object list = data.getSerializableExtra(UCROP_OUTPUT_URI_LIST);
        if (list instanceof ArrayList) {
            cropped = (ArrayList<LocalMedia>) list;
            if (cropped != null && !cropped.isEmpty()) {
                return repairMultiCropResults(cropped, "getSerializableExtra");
            }
        }
        if (data.getExtras() != null) {
            list = data.getExtras().get(UCROP_OUTPUT_URI_LIST);
            if (list instanceof ArrayList) {
                cropped = (ArrayList<LocalMedia>) list;
                if (cropped != null && !cropped.isEmpty()) {
                    return repairMultiCropResults(cropped, "Bundle.get");
                }
            }
        }
        debugLogCrop("multiResult source=none count=0");
        dumpCropIntentExtras(data);
        return null;
    }

    /**
     * True only when the caller passed isCropImage true. cropImage does not set it, so the strict
     * crop-image checks in this file apply only when JavaScript sends the flag.
     */
    private boolean isCropImageMode() {
        return params != null && params.optBoolean("isCropImage", false);
    }

    /** A staged copy may carry a .jpg name over other bytes; JPEG data starts with FF D8. */
    private boolean isJpegFile(String path) {
        // Reads only the first two bytes. A file shorter than two bytes, or one that cannot be
        // opened, gives false.
        try (FileInputStream in = new FileInputStream(path)) {
            return in.read() == 0xFF && in.read() == 0xD8;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Checks that the file exists and that a bounds-only decode gives a positive width and height.
     * No pixels are loaded, so validation can call it repeatedly.
     */
    private boolean canDecodeImageBounds(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    /**
     * Chooses the file that stands for a result. For cut media an existing cutPath wins, then
     * AndroidQToPath on Q and later. In crop-image mode an uncut or unresolved item gives null, so
     * it cannot pass as cropped; otherwise realPath and then path are accepted. Any non-null path
     * returned exists on disk.
     */
    private String resolveCropMediaPath(LocalMedia media) {
        if (media == null) {
            return null;
        }
        if (media.isCut()) {
            if (!TextUtils.isEmpty(media.getCutPath())) {
                String path = normalizeExistingCropPath(media.getCutPath());
                if (!TextUtils.isEmpty(path)) {
                    return path;
                }
            }
            if (SdkVersionUtils.checkedAndroid_Q()
                    && !TextUtils.isEmpty(media.getAndroidQToPath())) {
                String path = normalizeExistingCropPath(media.getAndroidQToPath());
                if (!TextUtils.isEmpty(path)) {
                    return path;
                }
            }
        }
        if (isCropImageMode()) {
            return null;
        }
        if (!TextUtils.isEmpty(media.getRealPath())) {
            String path = normalizeExistingCropPath(media.getRealPath());
            if (!TextUtils.isEmpty(path)) {
                return path;
            }
        }
        return normalizeExistingCropPath(media.getPath());
    }

    private int countValidCropResults(List<LocalMedia> medias) {
        return countValidCropResults(medias, false);
    }

    /**
     * @param manualMultiSession 是否为多图裁剪会话；为 true 时未标记 isCut 的结果也计入
     */
    private int countValidCropResults(List<LocalMedia> medias, boolean manualMultiSession) {
        // In crop-image mode an item counts only when it is cut and its output decodes. Otherwise
        // any item whose path resolves counts, except an uncut item during a sequential batch,
        // unless the call is for a multi-image session.
        int count = 0;
        for (LocalMedia media : medias) {
            if (media == null) {
                continue;
            }
            if (isCropImageMode()) {
                if (!media.isCut()) {
                    continue;
                }
                String path = resolveCropMediaPath(media);
                if (TextUtils.isEmpty(path) || !canDecodeImageBounds(path)) {
                    continue;
                }
                count++;
                continue;
            }
            if (TextUtils.isEmpty(resolveCropMediaPath(media))) {
                continue;
            }
            if (!media.isCut() && !manualMultiSession && isCropBatchMode()) {
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * Accepts a JSON boolean true or the string "true" in any case. A missing key or any other
     * value means false.
     */
    private boolean parseUseSequentialCrop(JSONObject params) {
        if (params == null) {
            return false;
        }
        if (params.optBoolean("useSequentialCrop", false)) {
            return true;
        }
        return "true".equalsIgnoreCase(params.optString("useSequentialCrop", ""));
    }

    /**
     * Launches one UCrop screen for the item's realPath, or its path when realPath is empty.
     * Registration comes first so the result reaches onActivityResult, and cropAwaitingResult is
     * set before the launch so a cancel is recognised. Unknown dimensions are passed as 0 and a
     * missing MIME type as JPEG.
     */
    private void launchSingleUcrop(Activity activity, LocalMedia inputMedia) {
        registerCropActivityCallback(UCrop.REQUEST_CROP);
        String path = !TextUtils.isEmpty(inputMedia.getRealPath())
                ? inputMedia.getRealPath()
                : inputMedia.getPath();
        String mimeType = inputMedia.getMimeType();
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = PictureMimeType.ofJPEG();
        }
        int width = inputMedia.getWidth() > 0 ? inputMedia.getWidth() : 0;
        int height = inputMedia.getHeight() > 0 ? inputMedia.getHeight() : 0;
        debugLogCrop("launch=UCropManager.ofCrop single, activity=UCropActivity"
                + ", requestCode=" + UCrop.REQUEST_CROP
                + ", batchIndex=" + cropBatchIndex
                + ", path=" + path);
        cropAwaitingResult = true;
        UCropManager.ofCrop(activity, path, mimeType, width, height);
    }

    /**
     * Starts one UCrop session for all prepared images. onActivityResult will then expect that
     * many outputs under REQUEST_MULTI_CROP. maxInputDimension is parsed again here only for the
     * log lines.
     */
    private void launchMultiUcrop(Activity activity, ArrayList<LocalMedia> prepared, CropParams crop) {
        if (prepared == null || prepared.isEmpty()) {
            deliverCropError("Crop failed: invalid multi crop input");
            return;
        }
        int maxInputDimension = parseMaxInputDimension(params);
        applyMultiSessionCropConfig(activity, crop);
        registerCropActivityCallback(UCrop.REQUEST_MULTI_CROP);
        cropExpectedCount = prepared.size();
        cropAwaitingResult = true;
        logCropError("launch=UCropManager.ofCrop multi"
                + ", activity=PictureMultiCuttingActivity"
                + ", requestCode=" + UCrop.REQUEST_MULTI_CROP
                + ", count=" + prepared.size()
                + ", maxInputDimension=" + maxInputDimension);
        debugLogCrop("launch=UCropManager.ofCrop multi"
                + ", activity=PictureMultiCuttingActivity"
                + ", requestCode=" + UCrop.REQUEST_MULTI_CROP
                + ", count=" + prepared.size()
                + ", maxInputDimension=" + maxInputDimension);
        UCropManager.ofCrop(activity, prepared);
    }

    /**
     * Builds a cut LocalMedia from the single-crop output URI, reading EXTRA_OUTPUT_URI directly
     * when UCrop.getOutput gives nothing. A missing or unresolvable URI is logged and returns
     * null. Width, height and size are left unset; getImageResult reads dimensions from the file
     * later.
     */
    private LocalMedia parseSingleCropResult(Intent data) {
        if (data == null) {
            return null;
        }
        Uri singleOutput = UCrop.getOutput(data);
        if (singleOutput == null) {
            singleOutput = data.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        }
        String cropPath = resolveUriPath(singleOutput);
        if (TextUtils.isEmpty(cropPath)) {
            dumpCropIntentExtras(data);
            return null;
        }
        LocalMedia outputMedia = new LocalMedia();
        outputMedia.setCut(true);
        outputMedia.setCutPath(cropPath);
        outputMedia.setPath(cropPath);
        outputMedia.setRealPath(cropPath);
        if (SdkVersionUtils.checkedAndroid_Q()) {
            outputMedia.setAndroidQToPath(cropPath);
        }
        return outputMedia;
    }

    /**
     * Runs after each successful batch step. Once the expected number of results is collected,
     * they are delivered in queue order. Otherwise the next index is scheduled on the main thread
     * after the delay, and running past the end of the queue reports a count mismatch.
     */
    private void continueBatchCrop(final Activity activity) {
        if (cropBatchResults.size() >= cropBatchExpectedTotal) {
            debugLogCrop("callback JS success count=" + cropBatchResults.size());
            ArrayList<LocalMedia> resultList = new ArrayList<>(cropBatchResults);
            clearCropBatchState();
            cropExpectedCount = 0;
            deliverImageResult(resultList);
            return;
        }
        cropBatchIndex++;
        if (cropBatchIndex >= cropBatchQueue.size()) {
            String message =
                    "Crop result count mismatch: expected=" + cropBatchExpectedTotal
                            + " got=" + cropBatchResults.size();
            logCropError(message);
            clearCropBatchState();
            cropExpectedCount = 0;
            deliverCropError(message);
            return;
        }
        // 延迟启动下一张裁剪
        cropExpectedCount = 1;
        // The index and session are captured now, so the delayed task can tell whether this batch
        // is still the current one when it runs.
        final int nextIndex = cropBatchIndex;
        final long session = cropSessionId;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // A newer cropImage call has started since this task was scheduled. The task
                // clears the batch fields and cropInProgress and returns without a callback.
                if (session != cropSessionId) {
                    logCropError("batch launch aborted stale session index=" + nextIndex
                            + " session=" + session + " current=" + cropSessionId);
                    clearCropBatchState();
                    cropExpectedCount = 0;
                    cropInProgress = false;
                    return;
                }
                // If the batch state was cleared in the meantime, for example by a cancel or an
                // error, the task also ends without a callback.
                if (cropBatchQueue == null || cropBatchParams == null
                        || nextIndex >= cropBatchQueue.size()) {
                    logCropError("batch launch aborted index=" + nextIndex);
                    clearCropBatchState();
                    cropExpectedCount = 0;
                    cropInProgress = false;
                    return;
                }
                Activity currentActivity = cordova.getActivity();
                if (currentActivity == null) {
                    logCropError("batch launch aborted activity=null index=" + nextIndex);
                    clearCropBatchState();
                    cropExpectedCount = 0;
                    deliverCropError("Crop failed: activity is null");
                    return;
                }
                // The configuration is applied again before each step so the saved options are in
                // force for this launch.
                applyDirectCropConfig(currentActivity, cropBatchParams);
                debugLogCrop("batch next index=" + nextIndex
                        + " delayMs=" + BATCH_CROP_LAUNCH_DELAY_MS);
                launchSingleUcrop(currentActivity, cropBatchQueue.get(nextIndex));
            }
        }, BATCH_CROP_LAUNCH_DELAY_MS);
    }

    /**
     * Chooses the crop route. A single image is cropped directly, staged first only when
     * maxInputDimension was given. Several images with useSequentialCrop are queued, staged in the
     * same way, and cropped one at a time. Several images otherwise are always staged and opened
     * in one multi-image session. Staging failures end the session with an error.
     */
    private void startDirectUcrop(Activity activity, ArrayList<LocalMedia> source, CropParams crop, boolean useSequentialCrop) {
        applyDirectCropConfig(activity, crop);
        // Clearing first drops any batch left from an earlier session before this one sets its own
        // state.
        clearCropBatchState();
        boolean explicitMax = hasExplicitMaxInputDimension(params);
        int maxInputDimension = parseMaxInputDimension(params);
        int cropQuality = crop.quality > 0 ? crop.quality : 100;

        // For one image, cropExpectedCount 1 makes onActivityResult treat the REQUEST_CROP result
        // as final, because no queue exists.
        if (source.size() == 1) {
            cropExpectedCount = 1;
            if (explicitMax) {
                ArrayList<LocalMedia> prepared = prepareLocalMediaListForMultiCrop(
                        source, cropQuality, maxInputDimension);
                if (prepared == null || prepared.isEmpty()) {
                    deliverCropError("Crop failed: invalid crop input");
                    return;
                }
                launchSingleUcrop(activity, prepared.get(0));
            } else {
                launchSingleUcrop(activity, source.get(0));
            }
            return;
        }

        if (useSequentialCrop) {
            ArrayList<LocalMedia> sequentialSource;
            if (explicitMax) {
                sequentialSource = prepareLocalMediaListForMultiCrop(source, cropQuality, maxInputDimension);
                if (sequentialSource == null || sequentialSource.isEmpty()) {
                    deliverCropError("Crop failed: invalid crop input");
                    return;
                }
            } else {
                sequentialSource = new ArrayList<>(source);
            }
            // The first item launches at once. Later items are started by continueBatchCrop after
            // each result.
            cropBatchQueue = sequentialSource;
            cropBatchResults = new ArrayList<>();
            cropBatchIndex = 0;
            cropBatchParams = crop;
            cropBatchExpectedTotal = sequentialSource.size();
            cropExpectedCount = 1;
            debugLogCrop("launch=sequential batch UCrop"
                    + ", total=" + cropBatchExpectedTotal
                    + ", activity=UCropActivity"
                    + ", useSequentialCrop=true"
                    + ", explicitMaxInput=" + explicitMax);
            launchSingleUcrop(activity, cropBatchQueue.get(0));
            return;
        }

        // Multi-session inputs are always staged; without maxInputDimension, the default -1 limits
        // apply.
        ArrayList<LocalMedia> prepared = prepareLocalMediaListForMultiCrop(source, cropQuality, maxInputDimension);
        if (prepared == null || prepared.isEmpty()) {
            deliverCropError("Crop failed: invalid crop input");
            return;
        }
        launchMultiUcrop(activity, prepared, crop);
    }

    /**
     * Builds the JSON on a new thread because it may decode, rotate or base64-encode files. In
     * crop-image mode, the count must match the caller's paths and every item must be cut with a
     * decodable output; otherwise an error is sent. Any exception becomes an error callback,
     * including the RuntimeException getImageResult throws in crop-image mode. Session flags are
     * reset on the UI thread before success is scheduled.
     */
    private void deliverImageResult(final List<LocalMedia> medias) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (isCropImageMode()) {
                        if (cropSourcePaths != null && medias.size() != cropSourcePaths.size()) {
                            String message =
                                    "Crop result count mismatch: expected=" + cropSourcePaths.size()
                                            + " got=" + medias.size();
                            logCropError(message);
                            deliverCropError(message);
                            return;
                        }
                        for (int i = 0; i < medias.size(); i++) {
                            LocalMedia media = medias.get(i);
                            if (media == null || !media.isCut()) {
                                logCropError("result validation failed index=" + i + " isCut=false");
                                deliverCropError("Crop failed: empty or missing output at index=" + i);
                                return;
                            }
                            String outputPath = resolveCropMediaPath(media);
                            if (TextUtils.isEmpty(outputPath)
                                    || !canDecodeImageBounds(outputPath)) {
                                logCropError("result validation failed index=" + i
                                        + " path=" + outputPath);
                                deliverCropError("Crop failed: empty or missing output at index=" + i);
                                return;
                            }
                        }
                    }
                    final JSONArray res = getImageResult(medias);
                    debugLogCrop("deliverImageResult arrayLength=" + res.length());
                    final boolean cropImageSession = isCropImageMode();
                    Activity activity = cordova.getActivity();
                    // With no activity, the flags are reset and success is sent straight from this
                    // worker thread.
                    if (activity == null) {
                        if (cropImageSession) {
                            cropInProgress = false;
                            cropSourcePaths = null;
                            clearCropBatchState();
                        } else {
                            cropInProgress = false;
                        }
                        callbackContext.success(res);
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (cropImageSession) {
                                cropInProgress = false;
                                cropSourcePaths = null;
                                clearCropBatchState();
                            } else {
                                cropInProgress = false;
                            }
                            scheduleSuccessCallback(activity, res);
                        }
                    });
                } catch (Exception e) {
                    logCropError("deliverImageResult failed: " + e.getMessage());
                    deliverCropError("Crop failed: " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * 在 decorView 的下一次消息循环后延迟 32ms 回调成功结果。
     */
    private void scheduleSuccessCallback(final Activity activity, final JSONArray res) {
        final Runnable deliverSuccess = new Runnable() {
            @Override
            public void run() {
                debugLogCrop("deliverImageResult success posted to JS");
                callbackContext.success(res);
            }
        };
        View decor = null;
        try {
            if (activity.getWindow() != null) {
                decor = activity.getWindow().getDecorView();
            }
        } catch (Exception ignored) {
        }
        if (decor != null) {
            final View target = decor;
            decor.post(new Runnable() {
                @Override
                public void run() {
                    target.postDelayed(deliverSuccess, 32);
                }
            });
            return;
        }
        // When no window or decor view is available, or reading it throws, a main-looper handler
        // applies the same 32 ms delay.
        new Handler(Looper.getMainLooper()).postDelayed(deliverSuccess, 32);
    }

    /**
     * In crop-image mode a cancel is reported as "Crop cancelled"; other callers get the same
     * message as an empty gallery pick.
     */
    private String getCropCancelMessage() {
        if (isCropImageMode()) {
            return "Crop cancelled";
        }
        return "No images selected";
    }

    /**
     * Passes the temp directory, which holds the staged, passthrough, rotated and camera files
     * written here, to PictureCacheManager.deleteCacheDirFile, then calls the library's
     * refresh-file cleanup for the context.
     */
    private void deleteCache() {
        String path = getTempDirectoryPath();
        PictureCacheManager.deleteCacheDirFile(path);
        PictureCacheManager.deleteAllCacheDirRefreshFile(cordova.getContext());
    }

    /**
     * Checks every input before changing any state. These fail at once with no session started:
     * another crop running, a missing or empty sourcePath array, more entries than
     * maximumImagesCount (default 9), an entry that is not a string, or a path that does not
     * resolve to an existing file.
     */
    private void cropImage(final JSONObject params) {
        if (cropInProgress) {
            callbackContext.error("Crop already in progress");
            return;
        }
        JSONArray sourcePaths = params.optJSONArray("sourcePath");
        if (sourcePaths == null || sourcePaths.length() == 0) {
            callbackContext.error("sourcePath must be a non-empty array");
            return;
        }
        int maximumImagesCount = params.optInt("maximumImagesCount", 9);
        if (sourcePaths.length() > maximumImagesCount) {
            callbackContext.error("Too many images");
            return;
        }

        boolean useSequentialCrop = parseUseSequentialCrop(params);
        int maxInputDimension = parseMaxInputDimension(params);
        logCropError("entry action=" + ACTION_CROP_IMAGE_EVENT
                + ", pathCount=" + sourcePaths.length()
                + ", maximumImagesCount=" + maximumImagesCount
                + ", useSequentialCrop=" + useSequentialCrop
                + ", maxInputDimension=" + maxInputDimension);
        debugLogCrop("entry action=" + ACTION_CROP_IMAGE_EVENT
                + ", pathCount=" + sourcePaths.length()
                + ", maximumImagesCount=" + maximumImagesCount
                + ", useSequentialCrop=" + useSequentialCrop
                + ", maxInputDimension=" + maxInputDimension);
        ArrayList<LocalMedia> source = new ArrayList<>();
        ArrayList<String> originalPaths = new ArrayList<>();
        try {
            for (int i = 0; i < sourcePaths.length(); i++) {
                String sourcePath = sourcePaths.getString(i);
                if (TextUtils.isEmpty(sourcePath)) {
                    debugLogCrop("precheck index=" + i + " path=empty exists=false");
                    callbackContext.error("Invalid sourcePath");
                    return;
                }
                // Each path must resolve to a file that exists now. The LocalMedia built here
                // holds the resolved path, while originalPaths keeps the string as passed.
                String realPath = resolveSourcePath(sourcePath);
                boolean fileExists = !TextUtils.isEmpty(realPath) && new File(realPath).exists();
                debugLogCrop("precheck index=" + i
                        + " sourcePath=" + sourcePath
                        + " resolved=" + realPath
                        + " exists=" + fileExists);
                if (!fileExists) {
                    callbackContext.error("Invalid sourcePath");
                    return;
                }
                originalPaths.add(sourcePath);
                source.add(buildLocalMediaFromPath(realPath));
            }
        } catch (JSONException e) {
            callbackContext.error("Invalid sourcePath");
            return;
        }

        CropParams crop = parseCropParams(params);
        // Cropping is forced on whatever the isCrop option says.
        crop.isCrop = true;
        cropSourcePaths = originalPaths;
        // The id changes before any launch, so a delayed batch task from an earlier session sees
        // the mismatch.
        cropSessionId++;
        cropInProgress = true;

        // A null activity fails through deliverCropError, which also clears the flags just set.
        Activity activity = cordova.getActivity();
        if (activity == null) {
            deliverCropError("Crop failed: activity is null");
            return;
        }

        startDirectUcrop(activity, source, crop, useSequentialCrop);
    }

    /**
     * Opens the picker's camera with compression, orientation and crop options from params, saving
     * into the temp directory under a time-based name. Results go through deliverImageResult; a
     * cancel reports "No Camera".
     */
    private void openCamera(final JSONObject params) {
        CropParams crop = parseCropParams(params);
        boolean isCompress = params.optBoolean("compress", false);
        boolean isWeChatStyle = params.optBoolean("isWeChatStyle", true);
        boolean showSelectedIndex = params.optBoolean("showSelectedIndex", true);
        boolean compressFocusAlpha = params.optBoolean("compressFocusAlpha", false);
        boolean correctOrientation = params.optBoolean("correctOrientation", false);
        boolean isUseCustomCamera = params.optBoolean("isUseCustomCamera",false);
        int maxSelectNum = params.optInt("maximumImagesCount", 9);
        boolean isEditorImage = false;
        // Only the combination of the custom camera and isCrop changes anything here. Either one
        // alone leaves isCrop and isEditorImage as parsed.
        if(isUseCustomCamera && crop.isCrop){
            // 用于运行自定义camera时，crop能单独运作
            crop.isCrop = false;
            isEditorImage = true;
        }
        int minimumCompressSize = params.optInt("minimumCompressSize",100);
        PictureSelectionModel model = PictureSelector.create(cordova.getActivity())
                .openCamera(PictureMimeType.ofImage())
                .imageEngine(GlideEngine.createGlideEngine())
                .isUseCustomCamera(isUseCustomCamera)
                .isEditorImage(isEditorImage)
                .maxSelectNum(maxSelectNum)
                .isCompress(isCompress)
                .glideOverride(160, 160)
                .setButtonFeatures(257)
                .cameraFileName(System.currentTimeMillis() + ".jpg")
                .isCameraRotateImage(correctOrientation)
                .isAutoRotating(correctOrientation)
                .isOpenClickSound(false)
                .minimumCompressSize(minimumCompressSize)
                .synOrAsy(true)
                .isWeChatStyle(isWeChatStyle)
                .setOutputCameraPath(getTempDirectoryPath());

        applyCropOptions(model.theme(showSelectedIndex ? R.style.picture_WeChat_style : 0)
                .compressFocusAlpha(compressFocusAlpha), crop)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {
                        deliverImageResult(result);
                    }

                    @Override
                    public void onCancel() {
                        callbackContext.error("No Camera");
                    }
                });
    }

    /**
     * Opens the gallery for up to maximumImagesCount images; a limit of exactly 1 switches to
     * single-selection mode. The crop quality also sets the compression quality. The selection
     * goes through deliverImageResult, and a cancel reports "No images selected".
     */
    private void getPictures(final JSONObject params) {
        int maximumImagesCount = params.optInt("maximumImagesCount", 9);
        boolean isCamera = params.optBoolean("isCamera", true);
        CropParams crop = parseCropParams(params);
        boolean isGif = params.optBoolean("isGif", false);
        boolean isCompress = params.optBoolean("compress", false);
        boolean isWeChatStyle = params.optBoolean("isWeChatStyle", true);
        boolean showSelectedIndex = params.optBoolean("showSelectedIndex", true);
        boolean compressFocusAlpha = params.optBoolean("compressFocusAlpha", false);
        boolean correctOrientation = params.optBoolean("correctOrientation", false);
        boolean isOriginalImageControl = params.optBoolean("allowPickingOriginalPhoto",false);
        int minimumCompressSize = params.optInt("minimumCompressSize",100);
        int selectionMode = maximumImagesCount == 1 ? PictureConfig.SINGLE : PictureConfig.MULTIPLE;
        PictureSelectionModel model = PictureSelector.create(cordova.getActivity())
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(GlideEngine.createGlideEngine())
                .maxSelectNum(maximumImagesCount)
                .minSelectNum(0)
                .imageSpanCount(4)
                .selectionMode(selectionMode)
                .isPreviewImage(true)
                .isPreviewVideo(false)
                .isEnablePreviewAudio(false)
                .isCompress(isCompress)
                .compressQuality(crop.quality)
                .isAutoRotating(correctOrientation)
                .isCamera(isCamera)
                .imageFormat(SdkVersionUtils.checkedAndroid_Q() ? "image/png" : ".png")
                .isZoomAnim(true)
                .sizeMultiplier(0.5f)
                .glideOverride(160, 160)
                .isGif(isGif)
                .isOpenClickSound(false)
                .synOrAsy(true)
                .isOriginalImageControl(isOriginalImageControl)
                .minimumCompressSize(minimumCompressSize)
                .isWeChatStyle(isWeChatStyle);

        applyCropOptions(model.theme(showSelectedIndex ? R.style.picture_WeChat_style : 0)
                .compressFocusAlpha(compressFocusAlpha), crop)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {
                        deliverImageResult(result);
                    }

                    @Override
                    public void onCancel() {
                        callbackContext.error("No images selected");
                    }
                });
    }

    /**
     * 打开视频
     *
     * @param params 参数
     */
    private void openVideo(final JSONObject params) {
        // Missing MaxSecond, MinSecond and recordVideoSecond default to 0 through optInt. The
        // result JSON is built on a new thread because it may extract a cover frame for each
        // video.
        int videoQuality = params.optInt("quality", 100);
        int maxSecond = params.optInt("MaxSecond");
        int minSecond = params.optInt("MinSecond");
        int recordVideoSecond = params.optInt("recordVideoSecond");
        int maximumImagesCount = params.optInt("maximumImagesCount", 9);
        boolean allowTakeVideo = params.optBoolean("allowTakeVideo", true);
        PictureSelector.create(cordova.getActivity())
                .openGallery(PictureMimeType.ofVideo())//视频
                .imageEngine(GlideEngine.createGlideEngine())
                .isOpenClickSound(false)//是否开启点击声音
                .isCamera(allowTakeVideo)//是否显示拍摄按钮
                .maxSelectNum(maximumImagesCount)// 最大图片选择数量
                .minSelectNum(1)// 最小选择数量
                .imageSpanCount(4)// 每行显示个数
                .selectionMode(PictureConfig.SINGLE)// 单选
                .isPreviewVideo(true)
                .videoQuality(videoQuality)// 视频录制质量
                .videoMaxSecond(maxSecond)// 显示多少秒以内的视频
                .videoMinSecond(minSecond)// 显示多少秒以上的视频
                .recordVideoSecond(recordVideoSecond)//视频录制秒数
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                JSONArray res = getVideoResult(result);
                                callbackContext.success(res);
                            }
                        }).start();
                    }

                    @Override
                    public void onCancel() {
                        callbackContext.error("No videos selected");
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only UCrop request codes are handled, and only while an output is expected or a batch is
        // active. Other results are ignored, so a stray result cannot end a session.
        if (requestCode != UCrop.REQUEST_CROP && requestCode != UCrop.REQUEST_MULTI_CROP) {
            return;
        }
        if (cropExpectedCount <= 0 && !isCropBatchMode()) {
            return;
        }
        // A batch step is a single-crop result while a queue of several items exists. A
        // REQUEST_MULTI_CROP result is never treated as one.
        boolean isBatchStep = isCropBatchMode() && requestCode == UCrop.REQUEST_CROP;
        logCropError("onActivityResult requestCode=" + requestCode
                + " resultCode=" + resultCode
                + " batchMode=" + isBatchStep
                + " batchIndex=" + cropBatchIndex
                + " batchResults=" + (cropBatchResults != null ? cropBatchResults.size() : 0));
        // A cancel ends the whole session and drops the batch results collected so far, unless no
        // launch was awaiting a result.
        if (resultCode == Activity.RESULT_CANCELED) {
            if (!cropAwaitingResult) {
                debugLogCrop("onCancel ignored spurious cancelled=true");
                return;
            }
            cropAwaitingResult = false;
            debugLogCrop("onCancel cancelled=true");
            clearCropBatchState();
            cropExpectedCount = 0;
            deliverCropError(getCropCancelMessage());
            return;
        }
        // Any result other than a cancel uses up the pending launch.
        cropAwaitingResult = false;
        // A UCrop error is reported with the throwable's message, with its class name when the
        // message is empty, or as "unknown" when no throwable is attached.
        if (resultCode == UCrop.RESULT_ERROR) {
            Throwable cropError = data != null ? UCrop.getError(data) : null;
            String reason = "unknown";
            if (cropError != null) {
                reason = cropError.getMessage();
                if (TextUtils.isEmpty(reason)) {
                    reason = cropError.getClass().getSimpleName();
                }
            }
            logCropError("onResult uCrop error=" + reason);
            if (cropError != null) {
                logCropError("onResult uCrop stack=" + Log.getStackTraceString(cropError));
            }
            if (data != null) {
                dumpCropIntentExtras(data);
            }
            clearCropBatchState();
            cropExpectedCount = 0;
            deliverCropError("Crop failed: uCrop error: " + reason);
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            logCropError("onResult unexpected resultCode=" + resultCode
                    + " dataNull=" + (data == null));
            clearCropBatchState();
            cropExpectedCount = 0;
            deliverCropError("Crop failed: unexpected activity result");
            return;
        }

        // In a batch, each step must produce a resolvable output, and the first empty one fails
        // the session. Good outputs are appended in step order, and continueBatchCrop decides
        // whether to launch the next item or deliver.
        if (isBatchStep) {
            cropExpectedCount = 0;
            LocalMedia outputMedia = parseSingleCropResult(data);
            String resolvedPath = resolveCropMediaPath(outputMedia);
            debugLogCrop("batch step index=" + cropBatchIndex
                    + " cutPath=" + (outputMedia != null ? outputMedia.getCutPath() : null)
                    + " resolved=" + resolvedPath);
            if (outputMedia == null || TextUtils.isEmpty(resolvedPath)) {
                logCropError("batch crop empty result index=" + cropBatchIndex);
                String message = "Crop failed: empty output at index=" + cropBatchIndex;
                clearCropBatchState();
                deliverCropError(message);
                return;
            }
            cropBatchResults.add(outputMedia);
            continueBatchCrop(cordova.getActivity());
            return;
        }

        // The expected count is read and zeroed before processing, so a further result for this
        // launch is ignored.
        int expectedCount = cropExpectedCount;
        cropExpectedCount = 0;
        boolean manualMultiSession = requestCode == UCrop.REQUEST_MULTI_CROP;

        ArrayList<LocalMedia> cropped = new ArrayList<>();
        if (manualMultiSession) {
            ArrayList<LocalMedia> multipleOutput = getMultipleCropOutput(data);
            if (multipleOutput != null) {
                cropped.addAll(multipleOutput);
            } else {
                logCropError("multi crop empty result expected=" + expectedCount);
            }
        } else {
            LocalMedia single = parseSingleCropResult(data);
            if (single != null) {
                cropped.add(single);
            }
        }

        // In crop-image mode, images the user left uncropped in a multi-image session are replaced
        // by full copies. The result then still has one output per input, written at the caller's
        // quality or 100.
        if (isCropImageMode() && manualMultiSession) {
            int passthroughQuality = 100;
            if (params != null) {
                CropParams crop = parseCropParams(params);
                if (crop.quality > 0) {
                    passthroughQuality = crop.quality;
                }
            }
            if (!fillSkippedMultiCropResults(cropped, expectedCount, passthroughQuality)) {
                deliverCropError("Crop failed: passthrough failed");
                return;
            }
        }

        debugLogCrop("onResult resultCount=" + cropped.size()
                + ", expectedCount=" + expectedCount
                + ", validCropCount=" + countValidCropResults(cropped, manualMultiSession));
        for (int i = 0; i < cropped.size(); i++) {
            LocalMedia result = cropped.get(i);
            String resolvedPath = resolveCropMediaPath(result);
            logCropError("onResult index=" + i
                    + " isCut=" + (result != null && result.isCut())
                    + " cutPath=" + (result != null ? result.getCutPath() : null)
                    + " resolved=" + resolvedPath);
            debugLogCrop("onResult index=" + i
                    + " isCut=" + (result != null && result.isCut())
                    + " cutPath=" + (result != null ? result.getCutPath() : null)
                    + " resolved=" + resolvedPath);
        }

        // The valid count must equal the expected count exactly. For example, three images
        // expected with two usable outputs fail with expected=3 got=2 instead of returning a short
        // list.
        int validCount = countValidCropResults(cropped, manualMultiSession);
        if (validCount != expectedCount) {
            String message =
                    "Crop result count mismatch: expected=" + expectedCount
                            + " got=" + validCount;
            logCropError(message);
            if (manualMultiSession && data != null) {
                dumpCropIntentExtras(data);
            }
            deliverCropError(message);
            return;
        }

        debugLogCrop("callback JS success count=" + cropped.size());
        deliverImageResult(cropped);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        // Once every requested permission is granted, the pending action is replayed with the
        // params stored by execute; a denial reports an error. The camera denial uses its own
        // message, distinct from the storage one.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_PERMISSION:
                if (hasAllPermissionsGranted(grantResults)) {
                    this.getPictures(this.params);
                } else {
                    callbackContext.error("授权失败，请重新授权！");
                }
                break;
            case REQUEST_CODE_CAMERA_PERMISSION:
                if (hasAllPermissionsGranted(grantResults)) {
                    this.openCamera(this.params);
                } else {
                    callbackContext.error("相机权限被拒绝");
                }
                break;
            case REQUEST_CODE_WRITE_PERMISSION_VIDEO:
                if (hasAllPermissionsGranted(grantResults)) {
                    this.openVideo(this.params);
                } else {
                    callbackContext.error("授权失败，请重新授权！");
                }
                break;
            case REQUEST_CODE_WRITE_PERMISSION_CROP:
                if (hasAllPermissionsGranted(grantResults)) {
                    this.cropImage(this.params);
                } else {
                    callbackContext.error("授权失败，请重新授权！");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Turns picker or crop results into the JavaScript array. Each item's file is the resolved
     * crop output, else the compressed file, else the original. returnType 0 yields plain path
     * strings; any other value yields objects with size, dimensions, original_uri and optional
     * base64. Items with no path are skipped, except in crop-image mode, where they throw.
     */
    private JSONArray getImageResult(List<LocalMedia> medias) {
        JSONArray res = new JSONArray();
        if (this.params != null) {
            try {
                boolean isCropImage = params.optBoolean("isCropImage", false);
                boolean autoRotateImages = this.params.optBoolean("autoRotateImages", false);
                int maxImagesForRotation = this.params.optInt("maxImagesForRotation", 5);
                int rotatedImagesCount = 0;
                for (int i = 0; i < medias.size(); i++) {
                    LocalMedia media = medias.get(i);
                    String path = media.getPath();
                    boolean uncropped;
                    // uncropped marks the items eligible for auto-rotation. A cut item whose
                    // output cannot be found keeps its original path and also counts as uncropped.
                    if (media.isCut()) {
                        // 裁剪过
                        String cropPath = resolveCropMediaPath(media);
                        uncropped = TextUtils.isEmpty(cropPath);
                        if (!uncropped) {
                            path = cropPath;
                        }
                    } else if (media.isCompressed() && !TextUtils.isEmpty(media.getCompressPath())) {
                        // 压缩过,以压缩后图片为准
                        path = media.getCompressPath();
                        uncropped = false;
                    } else if (!media.isEditorImage() && TextUtils.isEmpty(media.getCutPath())) {
                        uncropped = true;
                    } else {
                        if (!TextUtils.isEmpty(media.getCutPath())) {
                            String cropPath = normalizeExistingCropPath(media.getCutPath());
                            if (!TextUtils.isEmpty(cropPath)) {
                                path = cropPath;
                            }
                        }
                        uncropped = false;
                    }

                    if (TextUtils.isEmpty(path)) {
                        if (isCropImage) {
                            throw new JSONException("Crop failed: empty path at index=" + i);
                        }
                        continue;
                    }

                    int returnType = params.optInt("returnType", 0);
                    Uri uri;
                    if (path.startsWith("content") || path.startsWith("file://")) {
                        uri = Uri.parse(path);
                    } else {
                        uri = Uri.parse("file://" + path);
                    }

                    String outputFilePath = FileHelper.getRealPath(uri, this.cordova);
                    // 未裁剪的图片按需自动旋转
                    if (uncropped && autoRotateImages && rotatedImagesCount < maxImagesForRotation) {
                        // At most maxImagesForRotation (default 5) items are rotated per call,
                        // counted whether or not rotation succeeds. A failed rotation keeps the
                        // unrotated file. The rotated copy goes to the temp directory at quality
                        // 100.
                        String tempFileName = getTempDirectoryPath() + File.separator + System.currentTimeMillis() + ".jpg";
                        boolean rotateResult = BitmapUtils.rotateImage(cordova.getContext(), outputFilePath, tempFileName, 100);
                        if (rotateResult){
                            outputFilePath = tempFileName;
                        }
                        rotatedImagesCount++;
                    }

                    // A bounds-only decode gives width and height without loading pixels; a file
                    // that cannot be decoded leaves -1.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    BitmapFactory.decodeFile(outputFilePath, options);

                    if (returnType == 0) {
                        res.put(outputFilePath);
                    } else {
                        JSONObject resObj = new JSONObject();
                        resObj.put("width", options.outWidth);
                        resObj.put("height", options.outHeight);
                        resObj.put("type", "image");
                        resObj.put("uri", outputFilePath);
                        // original_uri defaults to the media path as a file URI. In crop-image
                        // mode, the caller's own path at the same index replaces it.
                        String sourceUri = "file://" + media.getPath();
                        if (isCropImage && cropSourcePaths != null && i < cropSourcePaths.size()) {
                            String formattedSource = formatOriginalUri(cropSourcePaths.get(i));
                            if (!TextUtils.isEmpty(formattedSource)) {
                                sourceUri = formattedSource;
                            }
                        }
                        resObj.put("original_uri", sourceUri);
                        // The file length is cast to int for the size field.
                        resObj.put("size", (int) new File(outputFilePath).length());
                        if (isCropImage) {
                            resObj.put("mediaType", "JPEG");
                        }
                        if (this.params.optBoolean("enableBase64", false)) {
                            resObj.put("base64", this.getBase64StringFromFile(outputFilePath));
                        }
                        res.put(resObj);
                    }
                }
            } catch (JSONException e) {
                // A JSON error stops the loop. Outside crop-image mode the items built so far are
                // returned. In crop-image mode the error is rethrown unchecked so
                // deliverImageResult reports it.
                e.printStackTrace();
                if (isCropImageMode()) {
                    throw new RuntimeException(e.getMessage());
                }
            }
        }
        return res;
    }

    /**
     * The path depends on the platform level: the original path before Q, AndroidQToPath on Q, and
     * realPath on R and later, because the R check overrides the Q one. returnType 0 returns file
     * URIs. Otherwise each object gets a generated cover, a name and size from the original path,
     * the duration in seconds, and the picker's dimensions and MIME type.
     */
    private JSONArray getVideoResult(List<LocalMedia> medias) {
        JSONArray res = new JSONArray();
        if (this.params != null) {
            try {
                for (LocalMedia media : medias) {
                    if (TextUtils.isEmpty(media.getPath())) continue;
                    JSONObject resObj = new JSONObject();
                    boolean isAndroidQ = SdkVersionUtils.checkedAndroid_Q();
                    boolean isAndroidR = SdkVersionUtils.checkedAndroid_R();
                    String path = media.getPath();
                    if (isAndroidQ) {
                        // 如果是Android Q版本，优先使用转换后路径
                        path = media.getAndroidQToPath();
                    }
                    if (isAndroidR) {
                        // 如果是Android R版本，使用真实路径
                        path = media.getRealPath();
                    }
                    if (this.params.optInt("returnType", 0) == 0) {
                        res.put("file://" + path);
                    } else {
                        resObj.put("uri", "file://" + path);
                        resObj.put("coverUri", "file://" + getVideoCover(path));
                        resObj.put("fileName", new File(media.getPath()).getName());
                        resObj.put("size", new File(media.getPath()).length());

                        long duration = media.getDuration();
                        // duration is in milliseconds, and dividing as a double gives seconds, so
                        // 2500 becomes 2.5.
                        resObj.put("duration", (double) duration / 1000);
                        resObj.put("width", media.getWidth());
                        resObj.put("height", media.getHeight());
                        resObj.put("type", "video");
                        resObj.put("mime", media.getMimeType());
                        res.put(resObj);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Takes a representative frame with MediaMetadataRetriever and writes it as JPEG at quality 30
     * under a random name in the external cache directory. Any failure returns null.
     */
    private String getVideoCover(String videoPath) {
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        FileOutputStream outputStream = null;
        try {
            media.setDataSource(videoPath);
            Bitmap bitmap = media.getFrameAtTime();
            UUID uuid = UUID.randomUUID();
            String result = cordova.getContext().getExternalCacheDir().getAbsolutePath() + "/" + "thumb-" + uuid.toString() + ".jpg";
            outputStream = new FileOutputStream(new File(result));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, outputStream);
            return result;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) outputStream.close();
                // The retriever is released in finally on every path, after the stream is closed.
                media.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reads the whole file into memory and returns it as a data URI. The MIME prefix depends only
     * on whether the name ends in png; every other file is labelled JPEG. A missing file returns
     * null, and a read error returns whatever bytes were read before it.
     */
    private String getBase64StringFromFile(String absoluteFilePath) {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(new File(absoluteFilePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        byte[] bytes;
        byte[] buffer = new byte[8192];
        int bytesRead;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
        }
        bytes = output.toByteArray();
        if (absoluteFilePath.toLowerCase().endsWith("png")) {
            return "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
        } else {
            return "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
        }
    }

    /**
     * Holder for crop options, filled by parseCropParams and applied by applyCropOptions.
     * cropImage forces isCrop on, and the multi-crop and passthrough paths also read quality.
     */
    private static class CropParams {
        boolean isCrop;
        int quality;
        int cropW;
        int cropH;
        int cropWRatio;
        int cropHRatio;
        boolean showCropCircle;
        boolean showCropFrame;
        boolean showCropGrid;
        boolean freeStyleCropEnabled;
        boolean rotateEnabled;
        boolean scaleEnabled;
        boolean hideBottomControls;
    }
}
