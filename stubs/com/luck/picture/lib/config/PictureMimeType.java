/*
 * Stand-in for PictureSelector v2, which no registry serves: the media kinds and mime types that
 * ImagePicker asks for.
 */
package com.luck.picture.lib.config;

import java.util.Locale;

public final class PictureMimeType {
    private PictureMimeType() {}

    public static int ofImage() {
        return 1;
    }

    public static int ofVideo() {
        return 2;
    }

    public static String ofJPEG() {
        return "image/jpeg";
    }

    /** The image mime type named by the path's extension, or null when it names none. */
    public static String getImageMimeType(String path) {
        if (path == null || path.lastIndexOf('.') < 0) {
            return null;
        }
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        switch (ext) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
            case "webp":
            case "gif":
            case "bmp":
                return "image/" + ext;
            default:
                return null;
        }
    }
}
