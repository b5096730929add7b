package com.jalbebex.tools;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.apache.cordova.CordovaInterface;

/**
 * File paths for the plug-ins: the file behind a URI, and the app's temporary folder.
 */
public class FileHelper {

    /** The file system path of a file: or content: URI, or null when it has none. */
    public static String getRealPath(Uri uri, CordovaInterface cordova) {
        if (uri == null) {
            return null;
        }
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = cordova.getContext().getContentResolver().query(uri,
                    new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
                return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
            } catch (RuntimeException e) {
                return null;
            }
        }
        return "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
    }

    /** The external cache folder, or the internal one when there is no external storage. */
    public static String getTempDirectoryPath(Context context) {
        File cache = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        cache.mkdirs();
        return cache.getAbsolutePath();
    }
}
