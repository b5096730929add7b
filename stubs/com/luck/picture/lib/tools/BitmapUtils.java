/*
 * Stand-in for PictureSelector v2, which no registry serves: turns a photo upright by its EXIF
 * orientation.
 */
package com.luck.picture.lib.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads the EXIF orientation of src, decodes the whole image, turns it by 90, 180 or 270 degrees
 * and always writes JPEG at the given quality; mirrored and transverse orientations count as
 * needing no turn.
 */
public final class BitmapUtils {
    private BitmapUtils() {}

    /** Writes the upright image to dest; false when the source needs no turn or can't be read. */
    public static boolean rotateImage(Context context, String src, String dest, int quality) {
        try {
            int degrees;
            switch (new ExifInterface(src).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                default:
                    return false;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(src);
            if (bitmap == null) {
                return false;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            try (FileOutputStream out = new FileOutputStream(dest)) {
                return turned.compress(Bitmap.CompressFormat.JPEG, quality, out);
            }
        } catch (IOException e) {
            return false;
        }
    }
}
