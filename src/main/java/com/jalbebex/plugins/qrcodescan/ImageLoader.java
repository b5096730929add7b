/*
 * Loads album images two ways: grid thumbnails are decoded on a shared two-thread pool, cached in
 * memory by uri and posted to the view on the main thread, while the preview decodes on the
 * caller's thread at screen size. Both go through decode, which reads the image size first and
 * then decodes with a power-of-two sample.
 */
package com.jalbebex.plugins.qrcodescan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 相册图片加载：宫格缩略图异步加载并缓存，预览图同步按屏幕尺寸采样。
 */
public class ImageLoader {

    private static final String TAG = "ImageLoader";
    /** Long edge of a grid thumbnail (px). */
    private static final int THUMBNAIL_PX = 360;
    /**
     * Static, so every loader shares the same two threads.
     */
    private static final ExecutorService LOAD_EXECUTOR = Executors.newFixedThreadPool(2);

    /**
     * The application context, so the loader keeps no activity.
     */
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Thumbnails by uri, up to an eighth of the heap. */
    private final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    public ImageLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Shows the uri's thumbnail in the view. A recycled view shows only the last uri asked for it.
     */
    public void loadImage(final Uri uri, final ImageView imageView) {
        final String key = uri.toString();
        // Set before anything else, so a late result for an earlier uri of this view is dropped.
        imageView.setTag(key);
        Bitmap cached = cache.get(key);
        // Also sets null on a miss, clearing an image left from a recycled row.
        imageView.setImageBitmap(cached);
        if (cached != null) {
            return;
        }
        LOAD_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(uri, THUMBNAIL_PX);
                if (bitmap == null) {
                    return;
                }
                // Cached even when the view has moved on, so scrolling back finds it.
                cache.put(key, bitmap);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Compared on the main thread, where the tag is set, so it sees the newest
                        // request.
                        if (key.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /** The image sampled to fit the screen, for the full-screen preview; null if unreadable. */
    public Bitmap loadBitmapSync(Uri uri) {
        // Blocks the caller while reading; the longer screen edge limits both sides, e.g.
        // 1080×2400 allows up to 2400 on each edge.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return decode(uri, Math.max(dm.widthPixels, dm.heightPixels));
    }

    public void clearCache() {
        cache.evictAll();
    }

    /**
     * Smallest power of two that brings both edges within the limits: 4000×3000 into 1080×1080
     * gives 4.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // A failed bounds read leaves outWidth and outHeight at -1, so the loop stops at once with
        // 1.
        while (options.outWidth / inSampleSize > reqWidth || options.outHeight / inSampleSize > reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    private Bitmap decode(Uri uri, int maxEdge) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(input, null, options);
            }
            options.inSampleSize = calculateInSampleSize(options, maxEdge, maxEdge);
            options.inJustDecodeBounds = false;
            // The bounds pass used up the first stream, so a second one is opened for the real
            // decode.
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(input, null, options);
            }
        } catch (Exception e) {
            // Any exception, such as an unreadable uri, gives null.
            Log.w(TAG, "decode failed uri=" + uri, e);
            return null;
        }
    }
}
