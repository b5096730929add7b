/*
 * Stand-in for the UCrop fork inside PictureSelector v2, which no registry serves: the crop screen.
 * It has no gestures: each input is cut at once to the centred region of the asked aspect ratio,
 * scaled to the asked size within the maximum result size, and written to the working folder. A
 * single input answers with EXTRA_OUTPUT_URI, a list with the cut items under
 * EXTRA_OUTPUT_URI_LIST, a failure with RESULT_ERROR and EXTRA_ERROR.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.manager.PictureCacheManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class UCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        ArrayList<LocalMedia> list = in.getParcelableArrayListExtra(UCrop.EXTRA_INPUT_LIST);
        try {
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    LocalMedia media = list.get(i);
                    media.setCut(true);
                    media.setCutPath(crop(this, media.getRealPath() != null ? media.getRealPath() : media.getPath(), i)
                            .getAbsolutePath());
                }
                setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(UCrop.EXTRA_OUTPUT_URI_LIST, list));
            } else {
                Uri input = in.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
                File output = crop(this, input.getPath(), -1);
                setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(output)));
            }
        } catch (IOException | RuntimeException e) {
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        }
        finish();
    }

    /** Cuts one image by the current selection's crop options; index -1 is a single crop. */
    public static File crop(Context context, String source, int index) throws IOException {
        PictureSelectionConfig config = PictureSelectionConfig.getInstance();
        UCrop.Options options = config.uCropOptions != null ? config.uCropOptions : new UCrop.Options();
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source, decode);
        decode.inJustDecodeBounds = false;
        decode.inSampleSize = 1;
        while (options.maxBitmapSize > 0
                && (long) (decode.outWidth / decode.inSampleSize) * (decode.outHeight / decode.inSampleSize)
                > options.maxBitmapSize) {
            decode.inSampleSize *= 2;
        }
        // Decodes without reading the EXIF orientation, so a turned photo is cut as it is stored,
        // whereas UCrop turns it upright first.
        Bitmap bitmap = BitmapFactory.decodeFile(source, decode);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + source);
        }
        float ratio = 0;
        if (config.aspectRatioX > 0 && config.aspectRatioY > 0) {
            ratio = config.aspectRatioX / (float) config.aspectRatioY;
        } else if (config.cropWidth > 0 && config.cropHeight > 0) {
            ratio = config.cropWidth / (float) config.cropHeight;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (ratio > 0 && width / (float) height > ratio) {
            width = Math.max(1, Math.round(height * ratio));
        } else if (ratio > 0) {
            height = Math.max(1, Math.round(width / ratio));
        }
        Bitmap region = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2,
                (bitmap.getHeight() - height) / 2, width, height);
        int outWidth = config.cropWidth > 0 && config.cropHeight > 0 ? config.cropWidth : width;
        int outHeight = config.cropWidth > 0 && config.cropHeight > 0 ? config.cropHeight : height;
        if (options.maxResultWidth > 0 && options.maxResultHeight > 0
                && (outWidth > options.maxResultWidth || outHeight > options.maxResultHeight)) {
            float scale = Math.min(options.maxResultWidth / (float) outWidth, options.maxResultHeight / (float) outHeight);
            outWidth = Math.max(1, Math.round(outWidth * scale));
            outHeight = Math.max(1, Math.round(outHeight * scale));
        }
        if (outWidth != width || outHeight != height) {
            region = Bitmap.createScaledBitmap(region, outWidth, outHeight, true);
        }
        String ext = options.compressFormat == Bitmap.CompressFormat.PNG ? ".png"
                : options.compressFormat == Bitmap.CompressFormat.JPEG ? ".jpg" : ".webp";
        String name = "CROP_" + System.currentTimeMillis();
        if (options.renameCropFileName != null) {
            int dot = options.renameCropFileName.lastIndexOf('.');
            name = dot > 0 ? options.renameCropFileName.substring(0, dot) : options.renameCropFileName;
        }
        // The output always goes to the working folder, because this stub reads no output URI from
        // the request. UCrop writes where the caller asked.
        File output = new File(PictureCacheManager.workDir(context), name + (index >= 0 ? "_" + index : "") + ext);
        int quality = options.compressQuality > 0 ? options.compressQuality : config.cropQuality;
        try (FileOutputStream out = new FileOutputStream(output)) {
            if (!region.compress(options.compressFormat, quality, out)) {
                throw new IOException("Cannot write " + output);
            }
        }
        return output;
    }
}
