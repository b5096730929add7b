/*
 * Re-encodes a video file so its longer side fits a cap, using the Transcoder library with an
 * exact size, a bitrate set from the pixel count, 30 fps and a key frame every 3 seconds. The main
 * export works out the target size from the source metadata and writes to outputPath plus ".part".
 * It blocks on the transcode future up to the timeout, then renames the part file onto the output.
 * The listener callbacks store failures in atomic references, and the export rethrows them on the
 * calling thread once the future finishes. Any path that does not reach the rename deletes the
 * part file.
 */
package com.galrino;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.otaliastudios.transcoder.Transcoder;
import com.otaliastudios.transcoder.TranscoderListener;
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 将相册视频按目标长边上限重编码（固定码率）。
 */
final class AlbumVideoLevelExporter {

    private static final String TAG = "AlbumVideoLevelExporter";
    private static final String PART_SUFFIX = ".part";
    /**
     * Used whenever the caller passes a non-positive timeout.
     */
    private static final long DEFAULT_TIMEOUT_MS = 120000L;

    interface ProgressListener {
        /**
         * @param progress 0.0 ~ 1.0
         */
        void onProgress(double progress);
    }

    private AlbumVideoLevelExporter() {
    }

    static void exportToMaxLongEdge(
        String inputPath,
        String outputPath,
        int maxLongEdge,
        long timeoutMs
    ) throws Exception {
        // Same export with no progress callback.
        exportToMaxLongEdge(inputPath, outputPath, maxLongEdge, timeoutMs, null);
    }

    /**
     *
     * @param maxLongEdge 目标长边上限
     */
    static void exportToMaxLongEdge(
        String inputPath,
        String outputPath,
        int maxLongEdge,
        long timeoutMs,
        ProgressListener progressListener
    ) throws Exception {
        // A non-positive cap is rejected before any file is touched.
        if (maxLongEdge <= 0) {
            throw new IllegalArgumentException("maxLongEdge");
        }
        if (timeoutMs <= 0) {
            timeoutMs = DEFAULT_TIMEOUT_MS;
        }

        File out = new File(outputPath);
        File part = new File(outputPath + PART_SUFFIX);
        // Both files are removed first, so a leftover output or part file from an earlier run is
        // never taken as this run's result.
        deleteQuietly(out);
        deleteQuietly(part);

        int[] target = computeCodedTargetSize(inputPath, maxLongEdge);
        int targetW = target[0];
        int targetH = target[1];
        // About 2 bits per pixel, with an 800 kbps floor. Example: 1280x720 gives 1,843,200 bps,
        // while 640x360 gives 460,800, which is raised to 800,000.
        int targetBps = Math.max(800_000, targetW * targetH * 2);

        DefaultVideoStrategy strategy = DefaultVideoStrategy.exact(targetW, targetH)
            .bitRate(targetBps)
            .frameRate(30)
            .keyFrameInterval(3f)
            .build();

        // The listener runs off the calling thread, so its results are passed back through atomic
        // references.
        final AtomicReference<Throwable> transcodeError = new AtomicReference<>();
        final AtomicReference<Integer> transcodeSuccessCode = new AtomicReference<>();
        long startedAt = System.currentTimeMillis();
        Log.i(
            TAG,
            "transcoder start in=" +
            inputPath +
            " out=" +
            outputPath +
            " target=" +
            targetW +
            "x" +
            targetH +
            " maxLong=" +
            maxLongEdge +
            " br=" +
            targetBps +
            " timeoutMs=" +
            timeoutMs
        );

        Future<Void> future = Transcoder
            .into(part.getAbsolutePath())
            .addDataSource(inputPath)
            .setVideoTrackStrategy(strategy)
            .setListener(
                new TranscoderListener() {
                    @Override
                    public void onTranscodeProgress(double progress) {
                        // Only positive progress is forwarded, and exceptions thrown by the
                        // caller's listener are swallowed so they cannot break the transcode.
                        if (progressListener != null && progress > 0) {
                            try {
                                progressListener.onProgress(progress);
                            } catch (Exception ignored) {}
                        }
                        if (progress <= 0) {
                            return;
                        }
                        // Logs only when the rounded percent is a multiple of ten, so a percent
                        // may be logged several times or not at all.
                        int percent = (int) Math.round(progress * 100);
                        if (percent % 10 == 0) {
                            Log.i(TAG, "transcoder progress=" + percent + "%");
                        }
                    }

                    @Override
                    public void onTranscodeCompleted(int successCode) {
                        transcodeSuccessCode.set(successCode);
                        Log.i(TAG, "transcoder completed code=" + successCode);
                    }

                    @Override
                    public void onTranscodeCanceled() {
                        transcodeError.set(new IllegalStateException("transcode canceled"));
                    }

                    @Override
                    public void onTranscodeFailed(Throwable exception) {
                        Log.e(TAG, "transcoder failed", exception);
                        transcodeError.set(exception);
                    }
                }
            )
            .transcode();

        // Set once the part file has been renamed; otherwise the part file is removed.
        boolean renamed = false;
        try {
            // Blocks the caller. ExecutionException and InterruptedException from get are not
            // caught here and pass straight to the caller, after the finally block removes the
            // part file.
            future.get(timeoutMs, TimeUnit.MILLISECONDS);
            Throwable err = transcodeError.get();
            // Exceptions are rethrown as they are, and Errors are wrapped so the method can still
            // declare only Exception.
            if (err != null) {
                if (err instanceof Exception) {
                    throw (Exception) err;
                }
                throw new IllegalStateException(err);
            }
            // A missing or empty part file counts as failure even when no error was reported; the
            // completion code is included in the message.
            if (!part.exists() || part.length() <= 0) {
                throw new IllegalStateException("transcode empty code=" + transcodeSuccessCode.get());
            }
            // renameTo reports failure by returning false rather than throwing, so the result is
            // turned into an IOException here.
            if (!part.renameTo(out)) {
                throw new IOException("album export rename failed");
            }
            renamed = true;
            long cost = System.currentTimeMillis() - startedAt;
            Log.i(
                TAG,
                "transcoder ok " +
                targetW +
                "x" +
                targetH +
                " code=" +
                transcodeSuccessCode.get() +
                " bytes=" +
                out.length() +
                " costMs=" +
                cost +
                " timeoutMs=" +
                timeoutMs +
                " " +
                outputPath
            );
        } catch (TimeoutException e) {
            long cost = System.currentTimeMillis() - startedAt;
            // cancel(true) interrupts the transcode; the finally block then deletes the part file.
            future.cancel(true);
            Log.w(TAG, "transcoder timeout costMs=" + cost + " timeoutMs=" + timeoutMs);
            throw new IllegalStateException("transcode timeout " + timeoutMs + "ms", e);
        } finally {
            if (!renamed) {
                deleteQuietly(part);
            }
        }
    }

    /**
     * Reads the stored width and height. Any metadata failure leaves them at 0, and the method
     * then falls back to a 16:9 landscape size at the cap, for example 1280 giving 1280x720.
     * Sources already within the cap keep their size, only made even. Larger sources are scaled by
     * the ratio of the cap to the longer side, for example 1080x1920 with cap 1280 giving
     * 720x1280.
     */
    private static int[] computeCodedTargetSize(String path, int maxLongEdge) {
        int srcW = 0;
        int srcH = 0;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(path);
            srcW = parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            srcH = parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (Exception ignored) {
        } finally {
            try {
                mmr.release();
            } catch (Exception ignored) {}
        }
        if (srcW <= 0 || srcH <= 0) {
            return new int[] { even(maxLongEdge), even(maxLongEdge * 9 / 16) };
        }
        int longest = Math.max(srcW, srcH);
        if (longest <= maxLongEdge) {
            return new int[] { even(srcW), even(srcH) };
        }
        float scale = maxLongEdge / (float) longest;
        return new int[] { even(Math.round(srcW * scale)), even(Math.round(srcH * scale)) };
    }

    /**
     * Clamps to at least 2 and rounds odd values down, so 7 becomes 6 and 0 or 1 become 2, because
     * the encoder is given even dimensions.
     */
    private static int even(int v) {
        int x = Math.max(2, v);
        return (x & 1) == 0 ? x : x - 1;
    }

    /**
     * Null or non-numeric metadata gives 0, which makes the caller use its fallback size.
     */
    private static int parseInt(String s) {
        try {
            return s != null ? Integer.parseInt(s) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A failed delete is ignored. Callers rely on the later existence and length checks instead.
     */
    private static void deleteQuietly(File f) {
        if (f == null) return;
        try {
            if (f.exists()) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        } catch (Exception ignored) {}
    }
}
