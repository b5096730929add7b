/*
 * Stand-in for PictureSelector v2, which no registry serves: the options of the latest selection
 * model, kept for the picker and crop screens as the library keeps them.
 */
package com.luck.picture.lib.config;

import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.yalantis.ucrop.UCrop;

public final class PictureSelectionConfig {
    private static PictureSelectionConfig current = new PictureSelectionConfig();

    public int chooseMode = PictureMimeType.ofImage();
    public boolean camera;
    public int selectionMode = PictureConfig.MULTIPLE;
    public int maxSelectNum = 9;
    public int themeId;
    public boolean enableCrop;
    public int cropWidth;
    public int cropHeight;
    public int aspectRatioX;
    public int aspectRatioY;
    public int cropQuality = 90;
    public String renameCropFileName;
    public boolean isCompress;
    public int compressQuality = 80;
    public int minimumCompressSize = 100;
    public String cameraFileName;
    public String outPutCameraPath;
    public boolean isGif;
    public int videoMaxSecond;
    public int videoMinSecond;
    public UCrop.Options uCropOptions;
    public OnResultCallbackListener<LocalMedia> listener;

    public static PictureSelectionConfig getInstance() {
        return current;
    }

    /** A new selection starts from the defaults. */
    public static PictureSelectionConfig getCleanInstance() {
        current = new PictureSelectionConfig();
        return current;
    }
}
