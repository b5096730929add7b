/*
 * Stand-in for PictureSelector v2, which no registry serves: opens the crop screen for one image
 * or a list, for the caller's result.
 */
package com.luck.picture.lib.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.luck.picture.lib.entity.LocalMedia;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.util.ArrayList;

public final class UCropManager {
    private UCropManager() {}

    public static UCrop.Options basicOptions(Context context) {
        return new UCrop.Options();
    }

    /**
     * Ignores mimeType, width and height and sends no output URI, which a request to the library's
     * UCrop always carries.
     */
    public static void ofCrop(Activity activity, String path, String mimeType, int width, int height) {
        Uri input = path.startsWith("file://") ? Uri.parse(path) : Uri.fromFile(new File(path));
        activity.startActivityForResult(new Intent(activity, UCropActivity.class).putExtra(UCrop.EXTRA_INPUT_URI, input),
                UCrop.REQUEST_CROP);
    }

    public static void ofCrop(Activity activity, ArrayList<LocalMedia> list) {
        activity.startActivityForResult(new Intent(activity, UCropActivity.class)
                .putParcelableArrayListExtra(UCrop.EXTRA_INPUT_LIST, list), UCrop.REQUEST_MULTI_CROP);
    }
}
