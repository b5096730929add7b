/*
 * Pages JPEG and PNG images out of the device's MediaStore for an album grid, finds images added
 * after a known set of ids, checks a size limit, and turns a content Uri into a local file path by
 * copying it into the app cache. The sortBy and maxFileSize settings are instance state read by
 * the query methods, so they must be set before querying. queryImages and queryNewImagesNotInIds
 * share one projection and selection and turn every row into an AlbumImage through
 * parseAlbumImageFromCursor, which also drops oversized rows. getPathFromUri and its helpers are
 * static, ignore that state, and log each stage under the decode tag.
 */
package com.jalbebex.plugins.qrcodescan;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ImageQueryManager {

    private static final String TAG = "ImageQueryManager";
    public static final String ALBUM_DECODE_TAG = "AlbumDecode";
    private static final String ALBUM_GRID_TAG = "AlbumGrid";

    /**
     * parseAlbumImageFromCursor looks every column up by name, so order here does not matter, but
     * removing a column makes getColumnIndexOrThrow throw, and the callers then catch and log it.
     */
    private static final String[] PROJECTION = {
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.DISPLAY_NAME,
        MediaStore.Images.Media.DATE_ADDED,
        MediaStore.Images.Media.MIME_TYPE,
        MediaStore.Images.Media.SIZE,
        MediaStore.Images.Media.WIDTH,
        MediaStore.Images.Media.HEIGHT
    };

    /**
     * Each MIME type needs its own "?" in SELECTION; adding a type here without another
     * placeholder breaks the query.
     */
    private static final String[] SELECTION_ARGS = {"image/jpeg", "image/png"};
    private static final String SELECTION = MediaStore.Images.Media.MIME_TYPE + " IN (?, ?)";

    /**
     * setSortBy collapses every value other than "date_asc" to "date_desc", so only these two
     * strings are ever stored.
     */
    private String sortBy = "date_desc";
    /**
     * Zero means no limit; setMaxFileSize stores negative input as 0 as well.
     */
    private long maxFileSize = 0;

    public void setSortBy(String sortBy) {
        if ("date_asc".equals(sortBy)) {
            this.sortBy = "date_asc";
        } else {
            this.sortBy = "date_desc";
        }
    }

    public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize > 0 ? maxFileSize : 0;
    }

    /**
     * dateModified is filled from DATE_ADDED, not from a modification time, and uri is the content
     * Uri built from id.
     */
    public static class AlbumImage {
        public long id;
        public String uri;
        public String path;
        public String displayName;
        public long dateModified;
        public String mimeType;
        public long size;
        public int width;
        public int height;
    }

    /**
     * Writes one "stage|detail" line under the decode tag, e.g. "getPathFromUri|uri=null".
     */
    public static void logAlbumDecodePath(String stage, String detail) {
        String msg = stage + "|" + detail;
        Log.i(ALBUM_DECODE_TAG, msg);
    }

    /**
     * Returns up to pageSize images starting at offset in the current sort order. Any exception
     * leaves the list empty, because readImagesFromCursor's list is only added after it returns,
     * and the grid log still runs. With a size limit set, the two paths can differ: on API 30+ the
     * LIMIT counts oversized rows, so a page can come back short, while older versions keep
     * reading past filtered rows until pageSize images are found.
     */
    public List<AlbumImage> queryImages(Context context, int pageSize, int offset) {
        List<AlbumImage> albumImages = new ArrayList<>();

        ContentResolver contentResolver = context.getContentResolver();
        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        // For example, the default setting gives "date_added DESC".
        String sortOrder = MediaStore.Images.Media.DATE_ADDED +
            ("date_asc".equals(sortBy) ? " ASC" : " DESC");

        Cursor cursor = null;
        try {
            // From API 30 the media provider applies LIMIT and OFFSET, so the cursor starts at the
            // page and readImagesFromCursor is given offset 0. Older versions read from row 0 and
            // skip offset rows by hand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Bundle queryArgs = new Bundle();
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder);
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, SELECTION);
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, SELECTION_ARGS);
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, pageSize);
                queryArgs.putInt(ContentResolver.QUERY_ARG_OFFSET, offset);

                cursor = contentResolver.query(collection, PROJECTION, queryArgs, null);
                if (cursor != null) {
                    albumImages.addAll(readImagesFromCursor(cursor, pageSize, 0));
                }
            } else {
                cursor = contentResolver.query(collection, PROJECTION, SELECTION, SELECTION_ARGS, sortOrder);
                if (cursor != null) {
                    albumImages.addAll(readImagesFromCursor(cursor, pageSize, offset));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "queryImages error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        logAlbumGridQuery(offset, pageSize, albumImages);
        return albumImages;
    }

    /**
     * Returns images newer than the newest known one by scanning newest first and stopping at the
     * first row whose id is in knownIds. Rows behind that row are never examined. An empty
     * knownIds returns an empty list, since there is no boundary to stop at. Example: knownIds {5,
     * 4} and newest rows 8, 7, 6, 5 give [8, 7, 6], or [6, 7, 8] when sortBy is "date_asc".
     */
    public List<AlbumImage> queryNewImagesNotInIds(Context context, Set<Long> knownIds, int scanLimit) {
        List<AlbumImage> result = new ArrayList<>();
        if (context == null || knownIds == null || knownIds.isEmpty() || scanLimit <= 0) {
            return result;
        }

        ContentResolver contentResolver = context.getContentResolver();
        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        boolean ascOrder = "date_asc".equals(sortBy);
        // Always scan newest first; ascending order is produced by reversing the collected items
        String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";

        Cursor cursor = null;
        try {
            // From API 26 the row limit is applied by the provider; older versions read the full
            // cursor and rely on the loop caps below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Bundle queryArgs = new Bundle();
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder);
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, SELECTION);
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, SELECTION_ARGS);
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, scanLimit);
                queryArgs.putInt(ContentResolver.QUERY_ARG_OFFSET, 0);
                cursor = contentResolver.query(collection, PROJECTION, queryArgs, null);
            } else {
                cursor = contentResolver.query(collection, PROJECTION, SELECTION, SELECTION_ARGS, sortOrder);
            }

            if (cursor != null) {
                if (ascOrder) {
                    List<AlbumImage> collected = new ArrayList<>();
                    int count = 0;
                    while (cursor.moveToNext() && count < scanLimit) {
                        AlbumImage image = parseAlbumImageFromCursor(cursor);
                        // Oversized rows are skipped without counting toward scanLimit, but the
                        // provider LIMIT still counts them, so fewer rows can be returned.
                        if (image == null) continue;
                        if (knownIds.contains(image.id)) {
                            break;
                        }
                        // Inserting each newer row at index 0 turns the newest-first scan into
                        // oldest-first order.
                        collected.add(0, image);
                        count++;
                    }
                    result.addAll(collected);
                } else {
                    while (cursor.moveToNext() && result.size() < scanLimit) {
                        AlbumImage image = parseAlbumImageFromCursor(cursor);
                        if (image == null) continue;
                        if (knownIds.contains(image.id)) {
                            break;
                        }
                        result.add(image);
                    }
                }
            } else {
                // A null cursor returns early, so the count log below is skipped.
                return result;
            }
        } catch (Exception e) {
            Log.e(TAG, "queryNewImagesNotInIds error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Log.i(ALBUM_GRID_TAG, "queryNewImagesNotInIds count=" + result.size());
        return result;
    }

    /**
     * Consumes startPosition rows and then collects up to pageSize images that pass the filter. If
     * the cursor is shorter than startPosition, the skip ends early and the result is empty.
     */
    private List<AlbumImage> readImagesFromCursor(Cursor cursor, int pageSize, int startPosition) {
        List<AlbumImage> images = new ArrayList<>();

        // Skip rows manually when the query itself could not apply the offset
        if (startPosition > 0) {
            // The body is empty on purpose; moveToNext in the condition does the advancing and
            // stops at the end of the cursor.
            for (int i = 0; i < startPosition && cursor.moveToNext(); i++) {}
        }

        while (images.size() < pageSize && cursor.moveToNext()) {
            AlbumImage image = parseAlbumImageFromCursor(cursor);
            if (image != null) {
                images.add(image);
            }
        }

        return images;
    }

    /**
     * Returns null for rows larger than maxFileSize so callers skip them; with maxFileSize 0 every
     * row is kept. The size is read first so an oversized row costs no further column reads.
     */
    private AlbumImage parseAlbumImageFromCursor(Cursor cursor) {
        long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
        if (maxFileSize > 0 && size > maxFileSize) {
            return null;
        }
        AlbumImage image = new AlbumImage();
        image.id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
        image.displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
        image.dateModified = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED));
        image.mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE));
        image.size = size;
        image.width = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH));
        image.height = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT));
        image.uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(image.id)).toString();
        return image;
    }

    /**
     * Logs the offset, page size and count plus id and uri of at most the first five images, under
     * both tags.
     */
    private static void logAlbumGridQuery(int offset, int pageSize, List<AlbumImage> images) {
        StringBuilder builder = new StringBuilder();
        builder.append("query|offset=").append(offset)
            .append(" pageSize=").append(pageSize)
            .append(" count=").append(images.size());
        int sampleSize = Math.min(images.size(), 5);
        for (int i = 0; i < sampleSize; i++) {
            AlbumImage image = images.get(i);
            builder.append(" [").append(i).append("]id=").append(image.id)
                .append(" uri=").append(image.uri);
        }
        String msg = builder.toString();
        Log.i(TAG, msg);
        Log.i(ALBUM_GRID_TAG, msg);
    }

    /**
     * Only returns false when a size was actually read and exceeds the limit. No limit, a null
     * uri, no row or any query error all allow the file. Example: a limit of 1000000 and a size of
     * 1500000 give false.
     */
    public boolean isFileSizeAllowed(Context context, Uri uri) {
        if (maxFileSize <= 0 || uri == null) {
            return true;
        }

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                uri,
                new String[]{MediaStore.Images.Media.SIZE},
                null, null, null
            );
            if (cursor != null && cursor.moveToFirst()) {
                // Column 0 is SIZE because it is the only column requested.
                long size = cursor.getLong(0);
                return size <= maxFileSize;
            }
        } catch (Exception e) {
            Log.w(TAG, "isFileSizeAllowed error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return true;
    }

    /**
     * A file Uri returns its path directly without copying. Any other scheme is streamed into a
     * new file under cacheDir/panel_temp, and the absolute path of that copy is returned, or null
     * on failure. Copies are not deleted here, and each call makes a new one. A copy that fails
     * midway leaves a partial file behind.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        long startTime = System.currentTimeMillis();
        if (uri == null) {
            logAlbumDecodePath("getPathFromUri", "uri=null");
            return null;
        }

        logAlbumDecodePath("getPathFromUri", "uri=" + uri + " scheme=" + uri.getScheme());

        if ("file".equals(uri.getScheme())) {
            String path = uri.getPath();
            logAlbumDecodePath("getPathFromUri", "file path=" + path + " costMs=" + (System.currentTimeMillis() - startTime));
            return path;
        }

        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            inputStream = resolver.openInputStream(uri);
            if (inputStream == null) {
                logAlbumDecodePath("getPathFromUri", "openInputStream failed costMs=" + (System.currentTimeMillis() - startTime));
                return null;
            }

            // The result of mkdirs is not checked; if the directory cannot be made,
            // FileOutputStream throws and the catch returns null.
            File tempDir = new File(context.getCacheDir(), "panel_temp");
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }

            String ext = resolveExtension(context, uri);
            // The hash plus the current millis keeps names from colliding across calls, e.g.
            // img_12345_1700000000000.png.
            File tempFile = new File(
                tempDir,
                "img_" + uri.hashCode() + "_" + System.currentTimeMillis() + ext
            );

            logAlbumDecodePath("getPathFromUri", "copy start tempPath=" + tempFile.getAbsolutePath());
            outputStream = new FileOutputStream(tempFile);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();
            logAlbumDecodePath("getPathFromUri", "copy done tempPath=" + tempFile.getAbsolutePath() + " bytes=" + tempFile.length() + " costMs=" + (System.currentTimeMillis() - startTime));
            return tempFile.getAbsolutePath();
        } catch (Exception e) {
            logAlbumDecodePath("getPathFromUri", "error=" + e.getMessage() + " costMs=" + (System.currentTimeMillis() - startTime));
            Log.w(TAG, "getPathFromUri error", e);
            return null;
        } finally {
            // Each stream is closed in its own try so a failure closing the input still lets the
            // output close.
            try {
                if (inputStream != null) inputStream.close();
            } catch (Exception ignored) {}
            try {
                if (outputStream != null) outputStream.close();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Returns the extension with its dot, so "photo.png" gives ".png", while "photo" or "photo."
     * falls back to ".jpg". Because getFileName's own fallback ends in ".jpg", an unnamed Uri also
     * yields ".jpg".
     */
    private static String resolveExtension(Context context, Uri uri) {
        String name = getFileName(context, uri);
        int dotIndex = name.lastIndexOf('.');
        if (dotIndex >= 0 && dotIndex < name.length() - 1) {
            return name.substring(dotIndex);
        }
        return ".jpg";
    }

    /**
     * Never returns null or an empty name; a missing, empty or failing DISPLAY_NAME lookup gives a
     * generated "img_<millis>.jpg".
     */
    private static String getFileName(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                uri,
                new String[]{MediaStore.Images.Media.DISPLAY_NAME},
                null, null, null
            );
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (name != null && !name.isEmpty()) {
                    return name;
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "img_" + System.currentTimeMillis() + ".jpg";
    }
}
