/*
 * Stand-in for PictureSelector v2, which no registry serves: empties the folders its picks,
 * photos, compressed copies and crops are written to.
 */
package com.luck.picture.lib.manager;

import android.content.Context;

import java.io.File;

public final class PictureCacheManager {
    private PictureCacheManager() {}

    /** The stand-in's own working folder. */
    public static File workDir(Context context) {
        File dir = dir(context);
        dir.mkdirs();
        return dir;
    }

    private static File dir(Context context) {
        File base = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        return new File(base, "PictureSelector");
    }

    /** Deletes everything inside the folder at path; the folder stays. */
    public static void deleteCacheDirFile(String path) {
        File[] files = path == null ? null : new File(path).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteCacheDirFile(file.getPath());
            }
            file.delete();
        }
    }

    public static void deleteAllCacheDirRefreshFile(Context context) {
        deleteCacheDirFile(dir(context).getPath());
    }
}
