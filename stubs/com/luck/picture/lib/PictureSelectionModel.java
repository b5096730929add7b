/*
 * Stand-in for PictureSelector v2, which no registry serves: the options of one selection, kept in
 * PictureSelectionConfig. The choosing is done by the system's picker or camera
 * (PictureSelectorActivity), so the options of the library's own grid, preview, editor and sounds
 * are taken and have no effect.
 */
package com.luck.picture.lib;

import android.content.Intent;

import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.yalantis.ucrop.UCrop;

public class PictureSelectionModel {
    private final PictureSelector selector;
    private final PictureSelectionConfig config;

    PictureSelectionModel(PictureSelector selector, int chooseMode, boolean camera) {
        this.selector = selector;
        config = PictureSelectionConfig.getCleanInstance();
        config.chooseMode = chooseMode;
        config.camera = camera;
    }

    public PictureSelectionModel maxSelectNum(int max) {
        config.maxSelectNum = max;
        return this;
    }

    public PictureSelectionModel selectionMode(int mode) {
        config.selectionMode = mode;
        return this;
    }

    public PictureSelectionModel theme(int themeId) {
        config.themeId = themeId;
        return this;
    }

    public PictureSelectionModel isEnableCrop(boolean enable) {
        config.enableCrop = enable;
        return this;
    }

    public PictureSelectionModel cropImageWideHigh(int width, int height) {
        config.cropWidth = width;
        config.cropHeight = height;
        return this;
    }

    public PictureSelectionModel withAspectRatio(int x, int y) {
        config.aspectRatioX = x;
        config.aspectRatioY = y;
        return this;
    }

    public PictureSelectionModel cutOutQuality(int quality) {
        config.cropQuality = quality;
        return this;
    }

    public PictureSelectionModel renameCropFileName(String name) {
        config.renameCropFileName = name;
        return this;
    }

    public PictureSelectionModel basicUCropConfig(UCrop.Options options) {
        if (options != null && config.renameCropFileName != null) {
            options.setRenameCropFileName(config.renameCropFileName);
        }
        config.uCropOptions = options;
        return this;
    }

    public PictureSelectionModel isCompress(boolean compress) {
        config.isCompress = compress;
        return this;
    }

    public PictureSelectionModel compressQuality(int quality) {
        config.compressQuality = quality;
        return this;
    }

    public PictureSelectionModel minimumCompressSize(int kb) {
        config.minimumCompressSize = kb;
        return this;
    }

    public PictureSelectionModel cameraFileName(String name) {
        config.cameraFileName = name;
        return this;
    }

    public PictureSelectionModel setOutputCameraPath(String path) {
        config.outPutCameraPath = path;
        return this;
    }

    public PictureSelectionModel isGif(boolean gif) {
        config.isGif = gif;
        return this;
    }

    /** Chosen videos longer than this are left out; 0 means no bound. */
    public PictureSelectionModel videoMaxSecond(int seconds) {
        config.videoMaxSecond = seconds;
        return this;
    }

    /** Chosen videos shorter than this are left out; 0 means no bound. */
    public PictureSelectionModel videoMinSecond(int seconds) {
        config.videoMinSecond = seconds;
        return this;
    }

    /** Starts the selection; the listener gets the chosen items, or onCancel. */
    public void forResult(OnResultCallbackListener<LocalMedia> listener) {
        config.listener = listener;
        selector.activity.startActivity(new Intent(selector.activity, PictureSelectorActivity.class));
    }

    // The library's own screens: not shown by the stand-in.
    public PictureSelectionModel imageEngine(ImageEngine engine) { return this; }
    public PictureSelectionModel setCropTitleBarBackgroundColor(int color) { return this; }
    public PictureSelectionModel setCropStatusBarColorPrimaryDark(int color) { return this; }
    public PictureSelectionModel setCropTitleColor(int color) { return this; }
    public PictureSelectionModel hideBottomControls(boolean hide) { return this; }
    public PictureSelectionModel freeStyleCropEnabled(boolean enabled) { return this; }
    public PictureSelectionModel circleDimmedLayer(boolean circle) { return this; }
    public PictureSelectionModel showCropFrame(boolean show) { return this; }
    public PictureSelectionModel showCropGrid(boolean show) { return this; }
    public PictureSelectionModel rotateEnabled(boolean enabled) { return this; }
    public PictureSelectionModel scaleEnabled(boolean enabled) { return this; }
    public PictureSelectionModel isUseCustomCamera(boolean custom) { return this; }
    public PictureSelectionModel isEditorImage(boolean editor) { return this; }
    public PictureSelectionModel glideOverride(int width, int height) { return this; }
    public PictureSelectionModel setButtonFeatures(int features) { return this; }
    public PictureSelectionModel isCameraRotateImage(boolean rotate) { return this; }
    public PictureSelectionModel isAutoRotating(boolean rotate) { return this; }
    public PictureSelectionModel isOpenClickSound(boolean sound) { return this; }
    public PictureSelectionModel synOrAsy(boolean sync) { return this; }
    public PictureSelectionModel isWeChatStyle(boolean weChat) { return this; }
    public PictureSelectionModel compressFocusAlpha(boolean alpha) { return this; }
    /**
     * The minimum is not stored, so the listener may get fewer items than this, unlike
     * PictureSelector, whose grid asks for at least this many before confirming.
     */
    public PictureSelectionModel minSelectNum(int min) { return this; }
    public PictureSelectionModel imageSpanCount(int count) { return this; }
    public PictureSelectionModel isPreviewImage(boolean preview) { return this; }
    public PictureSelectionModel isPreviewVideo(boolean preview) { return this; }
    public PictureSelectionModel isEnablePreviewAudio(boolean preview) { return this; }
    public PictureSelectionModel isCamera(boolean camera) { return this; }
    public PictureSelectionModel imageFormat(String format) { return this; }
    public PictureSelectionModel isZoomAnim(boolean zoom) { return this; }
    public PictureSelectionModel sizeMultiplier(float multiplier) { return this; }
    public PictureSelectionModel isOriginalImageControl(boolean original) { return this; }
    /**
     * The quality is not stored in the config, unlike PictureSelector, which passes it to the
     * camera for recordings.
     */
    public PictureSelectionModel videoQuality(int quality) { return this; }
    /**
     * The limit is not stored in the config, so recordings are not held to this many seconds as
     * PictureSelector holds them by handing the limit to the camera.
     */
    public PictureSelectionModel recordVideoSecond(int seconds) { return this; }
}
