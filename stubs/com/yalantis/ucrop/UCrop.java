/*
 * Stand-in for the UCrop fork inside PictureSelector v2, which no registry serves: the request and
 * result codes, result extras and crop options that ImagePicker uses. UCropActivity does the crop.
 */
package com.yalantis.ucrop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;

/**
 * The codes and extra keys match the result that UCropActivity sets. Options keeps its values in
 * plain fields that UCropActivity.crop reads directly, not in the Bundle that the library's
 * Options fills, so only the compression, size and rename settings take effect.
 */
public final class UCrop {
    public static final int REQUEST_CROP = 69;
    public static final int REQUEST_MULTI_CROP = 609;
    public static final int RESULT_ERROR = 96;

    public static final String EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri";
    public static final String EXTRA_INPUT_LIST = "com.yalantis.ucrop.InputList";
    public static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";
    public static final String EXTRA_OUTPUT_URI_LIST = "com.yalantis.ucrop.OutputUriList";
    public static final String EXTRA_ERROR = "com.yalantis.ucrop.Error";

    private UCrop() {}

    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    public static Throwable getError(Intent result) {
        return (Throwable) result.getSerializableExtra(EXTRA_ERROR);
    }

    public static ArrayList<LocalMedia> getMultipleOutput(Intent result) {
        return result.getParcelableArrayListExtra(EXTRA_OUTPUT_URI_LIST);
    }

    /** What a crop writes. The crop has no screen here, so its colours are taken and unused. */
    public static class Options {
        String renameCropFileName;
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        int compressQuality;
        int maxResultWidth;
        int maxResultHeight;
        int maxBitmapSize;

        public void setToolbarColor(int color) {}

        public void setStatusBarColor(int color) {}

        public void setToolbarWidgetColor(int color) {}

        public void isOpenWhiteStatusBar(boolean white) {}

        public void setRenameCropFileName(String name) {
            renameCropFileName = name;
        }

        public void setCompressionFormat(Bitmap.CompressFormat format) {
            compressFormat = format;
        }

        public void setCompressionQuality(int quality) {
            compressQuality = quality;
        }

        public void withMaxResultSize(int width, int height) {
            maxResultWidth = width;
            maxResultHeight = height;
        }

        public void setMaxBitmapSize(int pixels) {
            maxBitmapSize = pixels;
        }
    }
}
