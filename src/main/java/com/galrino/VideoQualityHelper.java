/*
 * Picks camcorder recording profiles by quality level and reports capability and success results
 * as JSON. It also prepares gallery videos for upload, re-encoding any whose long edge exceeds the
 * cap for the chosen level. Every level string goes through normalizeLevel, which turns anything
 * unknown into hd, before it picks a profile constant, a long-edge cap or a file name. The album
 * path is ensureAlbumFileAtLevel: probe the size, decide whether export is needed, and derive a
 * cache file from level, path hash, modification time and size. A cached file is reused only if
 * its duration checks pass; otherwise the exporter runs with a timeout scaled by duration and
 * resolution. Shared state is the two volatile fields written by rememberApplied, plus the cached
 * exports and their ".bad" retry markers on disk, which are pruned by age.
 */
package com.galrino;

import android.content.Context;
import android.content.Intent;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android 视频拍摄与相册视频上传达标导出：MediaRecorder + CamcorderProfile。
 */
public final class VideoQualityHelper {

    private static final String TAG = "VideoQualityHelper";

    /**
     * These exact ids are also emitted as item ids and defaultLevel by buildCapabilityJson, so
     * callers send back the same strings.
     */
    public static final String LEVEL_SD = "sd";
    public static final String LEVEL_HD = "hd";
    public static final String LEVEL_UHD = "uhd";

    /**
     * Error code token; buildCapabilityJson's reason text names the same token when camera 0 has
     * no usable profile.
     */
    public static final String ERROR_FALLBACK_OPEN_VIDEO = "FALLBACK_OPEN_VIDEO";

    /** 相册上传达标导出：导出文件 TTL（7 天）。 */
    private static final long ALBUM_EXPORT_TTL_MS = 7L * 24 * 60 * 60 * 1000;

    /** 导出残留 .part 的保留期（1 天）。 */
    private static final long ALBUM_EXPORT_PART_TTL_MS = 24L * 60 * 60 * 1000;

    /**
     * 时长拿不到时，允许复用的最小字节数（防止把极小的损坏文件当可用结果）。
     */
    private static final long ALBUM_EXPORT_MIN_BYTES_WHEN_DURATION_UNREADABLE = 50 * 1024L;

    /**
     * 时长读不到时的重试次数阈值（计数存于 ".bad" 标记文件）。
     * 达到该阈值后即使时长仍拿不到也允许复用，避免永远重试。
     */
    private static final int ALBUM_EXPORT_BAD_RETRY_LIMIT = 2;

    /**
     * 导出超时下限 3 分钟，上限 10 分钟。
     */
    private static final long ALBUM_EXPORT_MIN_TIMEOUT_MS = 3 * 60 * 1000L;
    private static final long ALBUM_EXPORT_MAX_TIMEOUT_MS = 10 * 60 * 1000L;

    /**
     * Written only by rememberApplied; volatile makes each field's latest value visible across
     * threads, but the two fields are written one after the other, not as a single unit.
     */
    private static volatile String sLastLevel = LEVEL_HD;
    private static volatile String sLastAppliedProfile = "";

    private VideoQualityHelper() {}

    /**
     * equals is case-sensitive, so null, empty, "SD" or "UHD" all fall through to hd.
     */
    public static String normalizeLevel(String level) {
        if (LEVEL_SD.equals(level)) return LEVEL_SD;
        if (LEVEL_UHD.equals(level)) return LEVEL_UHD;
        return LEVEL_HD;
    }

    /**
     * A null profile is stored as the empty string, so getLastAppliedProfile never hands out null.
     */
    public static void rememberApplied(String level, String appliedProfile) {
        sLastLevel = normalizeLevel(level);
        sLastAppliedProfile = appliedProfile == null ? "" : appliedProfile;
    }

    public static String getLastAppliedProfile() {
        return sLastAppliedProfile == null ? "" : sLastAppliedProfile;
    }

    /**
     * Any exception from the platform call, for example for a camera id the device lacks, is
     * reported as "no profile" instead of propagating.
     */
    public static boolean hasProfile(int cameraId, int profileQuality) {
        try {
            return CamcorderProfile.hasProfile(cameraId, profileQuality);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * sd maps to 720p, uhd to 2160p, and hd or any unrecognized value to 1080p.
     */
    public static int profileQualityForLevel(String level) {
        level = normalizeLevel(level);
        if (LEVEL_SD.equals(level)) return CamcorderProfile.QUALITY_720P;
        if (LEVEL_UHD.equals(level)) return CamcorderProfile.QUALITY_2160P;
        return CamcorderProfile.QUALITY_1080P;
    }

    /**
     * Unlike profileQualityForLevel this does not normalize, so a null or unknown level returns
     * false instead of being checked as hd.
     */
    public static boolean isLevelAvailable(int cameraId, String level) {
        if (LEVEL_SD.equals(level)) return hasProfile(cameraId, CamcorderProfile.QUALITY_720P);
        if (LEVEL_HD.equals(level)) return hasProfile(cameraId, CamcorderProfile.QUALITY_1080P);
        if (LEVEL_UHD.equals(level)) return hasProfile(cameraId, CamcorderProfile.QUALITY_2160P);
        return false;
    }

    /**
     * Levels are added in ascending order sd, hd, uhd, which is why get(0) in the callers means
     * the lowest available level.
     */
    public static List<String> availableLevels(int cameraId) {
        List<String> levels = new ArrayList<String>();
        if (isLevelAvailable(cameraId, LEVEL_SD)) levels.add(LEVEL_SD);
        if (isLevelAvailable(cameraId, LEVEL_HD)) levels.add(LEVEL_HD);
        if (isLevelAvailable(cameraId, LEVEL_UHD)) levels.add(LEVEL_UHD);
        return levels;
    }

    /**
     * Fallback order: null when the camera has no profile, the only level when there is one, the
     * requested level if offered, then hd, then the lowest. For example, available [sd, uhd] with
     * requested "hd" returns sd.
     */
    public static String resolveEffectiveLevel(int cameraId, String requested) {
        List<String> available = availableLevels(cameraId);
        if (available.isEmpty()) return null;
        if (available.size() == 1) return available.get(0);
        if (requested != null && available.contains(requested)) return requested;
        if (available.contains(LEVEL_HD)) return LEVEL_HD;
        return available.get(0);
    }

    /**
     * No fallback here: the normalized level must have its own profile, or null is returned. Any
     * exception from CamcorderProfile.get also becomes null, so callers must check for null.
     */
    public static ResolvedProfile resolveProfile(int cameraId, String requestedLevel) {
        String level = normalizeLevel(requestedLevel);
        int quality = profileQualityForLevel(level);
        if (!hasProfile(cameraId, quality)) return null;
        try {
            CamcorderProfile profile = CamcorderProfile.get(cameraId, quality);
            if (profile == null) return null;
            return new ResolvedProfile(level, profileName(quality), quality, profile);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Constants other than the three known ones are rendered as "QUALITY_" followed by the raw
     * int.
     */
    public static String profileName(int quality) {
        if (quality == CamcorderProfile.QUALITY_720P) return "QUALITY_720P";
        if (quality == CamcorderProfile.QUALITY_1080P) return "QUALITY_1080P";
        if (quality == CamcorderProfile.QUALITY_2160P) return "QUALITY_2160P";
        return "QUALITY_" + quality;
    }

    /**
     * 优先公共 Movies 目录，其次私有 getExternalFilesDir(Movies)，最后 cacheDir。
     */
    public static File createOutputFile(Context context, String level) {
        // publicMoviesDir returns null on any failure, so the chain tries app-specific external
        // Movies and then cacheDir.
        File dir = publicMoviesDir();
        if (dir == null) {
            dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        }
        if (dir == null) dir = context.getCacheDir();
        if (!dir.exists()) dir.mkdirs();
        // Locale.US keeps the digits ASCII. The name is Vid_ plus the normalized level plus a
        // millisecond stamp, so two calls in the same millisecond for the same level give the same
        // file.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(dir, "Vid_" + normalizeLevel(level) + "_" + stamp + ".mp4");
    }

    /**
     * Returns null both when the directory is missing and cannot be created and when the platform
     * call throws, which lets createOutputFile fall back.
     */
    private static File publicMoviesDir() {
        try {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            if (dir == null) return null;
            if (!dir.exists() && !dir.mkdirs()) return null;
            return dir;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 录像/导出成功后通知系统 MediaStore 索引，使文件可见/可被其他 APP 选取。
     * 双保险：MediaScannerConnection.scanFile + ACTION_MEDIA_SCANNER_SCAN_FILE 广播。
     * 失败只记日志，不影响业务主路径。
     */
    public static void notifyMediaStore(Context context, File file) {
        // Returns silently for a missing file, so it must be called after the recorder or exporter
        // has finished writing.
        if (context == null || file == null || !file.exists()) return;
        String path = file.getAbsolutePath();
        try {
            // The application context is passed so the scanner connection does not hold a
            // reference to a short-lived context.
            MediaScannerConnection.scanFile(
                    context.getApplicationContext(),
                    new String[]{path},
                    new String[]{"video/mp4"},
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String scannedPath, Uri uri) {
                            Log.i(TAG, "media scanned path=" + scannedPath + " uri=" + uri);
                        }
                    }
            );
        } catch (Exception e) {
            Log.w(TAG, "MediaScannerConnection.scanFile failed", e);
        }
        try {
            // The broadcast has its own try block, so a failure in scanFile does not stop this
            // second notification, and the reverse also holds.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(file));
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Log.w(TAG, "ACTION_MEDIA_SCANNER_SCAN_FILE failed", e);
        }
    }

    /**
     * Probes camera id 0 only. defaultLevel follows the same rule as resolveEffectiveLevel with no
     * request: hd if present, else the lowest level, or JSON null when there are none.
     */
    public static JSONObject buildCapabilityJson() throws JSONException {
        List<String> levels = availableLevels(0);
        JSONObject root = new JSONObject();
        root.put("ok", true);
        root.put("platform", "android");
        root.put("availableCount", levels.size());
        root.put("showQualityPicker", levels.size() >= 2);

        JSONArray items = new JSONArray();
        for (String level : levels) {
            // Each item carries a Chinese display label and the resolution name; the order follows
            // availableLevels.
            if (LEVEL_SD.equals(level)) items.put(levelItem(LEVEL_SD, "标清", "720p"));
            else if (LEVEL_HD.equals(level)) items.put(levelItem(LEVEL_HD, "高清", "1080p"));
            else if (LEVEL_UHD.equals(level)) items.put(levelItem(LEVEL_UHD, "超清", "2160p"));
        }
        root.put("levels", items);

        if (levels.isEmpty()) {
            root.put("defaultLevel", JSONObject.NULL);
        } else if (levels.contains(LEVEL_HD)) {
            root.put("defaultLevel", LEVEL_HD);
        } else {
            root.put("defaultLevel", levels.get(0));
        }

        // ext holds fixed target sizes and the raw hasProfile flags for camera 0, independent of
        // which levels were listed.
        JSONObject ext = new JSONObject();
        ext.put("sdTarget", "1280x720");
        ext.put("hdTarget", "1920x1080");
        ext.put("uhdTarget", "3840x2160");
        ext.put("engine", "MediaRecorder+CamcorderProfile");
        ext.put("has720P", hasProfile(0, CamcorderProfile.QUALITY_720P));
        ext.put("has1080P", hasProfile(0, CamcorderProfile.QUALITY_1080P));
        ext.put("has2160P", hasProfile(0, CamcorderProfile.QUALITY_2160P));
        root.put("ext", ext);
        // There are three reason texts: no profile at all, two or more levels (picker shown), and
        // exactly one level (picker hidden).
        root.put("reason", levels.isEmpty()
                ? "no capture profile; frontend should FALLBACK_OPEN_VIDEO"
                : (levels.size() >= 2 ? "available levels=" + levels + "; show picker" : "only one profile; hide picker, record with that level"));
        return root;
    }

    private static JSONObject levelItem(String id, String name, String value) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("name", name);
        o.put("value", value);
        return o;
    }

    /**
     * Convenience overload in which the requested level is the same as the selected level.
     */
    public static JSONObject buildSuccessJson(String selectedLevel, String appliedProfile, JSONArray videos) throws JSONException {
        return buildSuccessJson(selectedLevel, selectedLevel, appliedProfile, videos);
    }

    /** requestedLevel 可与实际档位不同；为空时取 selectedLevel。 */
    public static JSONObject buildSuccessJson(String selectedLevel, String requestedLevel, String appliedProfile, JSONArray videos) throws JSONException {
        // Nulls become empty strings or an empty array, and an empty requested level falls back to
        // the selected one, so the root object never carries null for these keys.
        if (selectedLevel == null) selectedLevel = "";
        if (requestedLevel == null || requestedLevel.length() <= 0) requestedLevel = selectedLevel;
        if (appliedProfile == null) appliedProfile = "";
        if (videos == null) videos = new JSONArray();
        boolean captureControlled = false;
        // Mutates the caller's video objects in place. Entries that are not JSON objects are
        // skipped, and keys that already hold a non-empty value are kept.
        for (int i = 0; i < videos.length(); i++) {
            JSONObject video = videos.optJSONObject(i);
            if (video == null) continue;
            if (!video.has("videoQualityLevel") || video.optString("videoQualityLevel", "").length() == 0) {
                video.put("videoQualityLevel", selectedLevel);
            }
            if (!video.has("level") || video.optString("level", "").length() == 0) {
                // videoQualityLevel was filled just above, so level copies the per-video value,
                // which may differ from selectedLevel.
                video.put("level", video.optString("videoQualityLevel", selectedLevel));
            }
            if (!video.has("requestedLevel") || video.optString("requestedLevel", "").length() == 0) {
                video.put("requestedLevel", requestedLevel);
            }
            // Only key presence is checked here, so an explicit empty appliedProfile on a video is
            // kept, unlike the level keys.
            if (!video.has("appliedProfile")) video.put("appliedProfile", appliedProfile);
            if (video.optBoolean("captureControlled", false)) captureControlled = true;
        }
        JSONObject root = new JSONObject();
        root.put("ok", true);
        root.put("level", selectedLevel);
        root.put("videoQualityLevel", selectedLevel);
        root.put("requestedLevel", requestedLevel);
        root.put("appliedProfile", appliedProfile);
        // 任一视频带 captureControlled=true 时为 true
        root.put("captureControlled", captureControlled);
        root.put("videos", videos);
        return root;
    }

    /**
     * 用 MediaMetadataRetriever 读取实际宽/高，并写入文件体积到单个 video 对象。
     * 任一字段缺失时仅跳过对应键，不影响主流程。
     */
    public static void putVideoMetrics(JSONObject video, String absPath) {
        // Any failure below, including a bad path, is swallowed, leaving the video object partly
        // or wholly unchanged.
        if (video == null || absPath == null) return;
        try {
            String path = absPath;
            if (path.startsWith("file://")) path = path.substring("file://".length());
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                int width = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int height = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                // These are the stored dimensions without applying rotation, unlike
                // probeVideoSize. A stored 1920x1080 clip with rotation 90 reports width 1920.
                if (width > 0) video.put("width", width);
                if (height > 0) video.put("height", height);
            } finally {
                // Released in finally so the retriever's native resources are freed even when
                // setDataSource throws.
                try { retriever.release(); } catch (Exception ignored) {}
            }
            File file = new File(path);
            if (file.exists()) {
                // The size is in bytes; the key is omitted if the file is gone.
                video.put("size", file.length());
            }
        } catch (Exception ignored) {
            // metrics 采集失败不影响视频结果
        }
    }

    /**
     * A null or non-numeric string gives 0, which callers treat as "value missing".
     */
    private static int parseInt(String s) {
        try { return s == null ? 0 : Integer.parseInt(s); } catch (Exception e) { return 0; }
    }

    /**
     * Immutable result of resolveProfile: the normalized level, the profileName text, the quality
     * constant and the platform profile.
     */
    public static final class ResolvedProfile {
        public final String level;
        public final String name;
        public final int qualityConstant;
        public final CamcorderProfile profile;

        ResolvedProfile(String level, String name, int qualityConstant, CamcorderProfile profile) {
            this.level = level;
            this.name = name;
            this.qualityConstant = qualityConstant;
            this.profile = profile;
        }
    }

    // ===================== 相册上传达标导出 =====================

    /** 该清晰度档进入上传前允许的最大长边像素。 */
    public static int maxLongEdgeForLevel(String level) {
        // The caps are the long edges of 720p, 1080p and 2160p; hd and unknown levels get 1920.
        level = normalizeLevel(level);
        if (LEVEL_SD.equals(level)) return 1280;
        if (LEVEL_UHD.equals(level)) return 3840;
        return 1920;
    }

    /** 读出相册视频的显示宽高（按旋转角交换）；任一缺失或读取失败返回 null。 */
    public static int[] probeVideoSize(String absPath) {
        if (absPath == null || absPath.length() == 0) return null;
        String path = absPath.startsWith("file://") ? absPath.substring("file://".length()) : absPath;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            int width = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int rotation = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            // Swaps to display orientation: a stored 1920x1080 clip with rotation 90 becomes
            // {1080, 1920}. A rotation of 0 or 180, or an unreadable one, keeps the stored order.
            if (rotation == 90 || rotation == 270) {
                int tmp = width;
                width = height;
                height = tmp;
            }
            // Null if either dimension is missing or zero, so callers never see a partial size.
            return (width > 0 && height > 0) ? new int[] {width, height} : null;
        } catch (Exception e) {
            return null;
        } finally {
            try { retriever.release(); } catch (Exception ignored) {}
        }
    }

    /**
     * 长边超过该档上限时需要导出；宽高探测失败时返回 false。
     */
    public static boolean needsAlbumExport(String absPath, String level) {
        // A probe failure means no export, so an unreadable video is uploaded as is.
        int[] wh = probeVideoSize(absPath);
        if (wh == null) return false;
        // Only the long edge matters, so orientation is irrelevant, and equal to the cap does not
        // count as exceeding it. {1080, 1920} needs export at sd (1920 > 1280) but not at hd.
        return Math.max(wh[0], wh[1]) > maxLongEdgeForLevel(level);
    }

    /**
     * The result is "album_export_" or "album_passthrough_" followed by the normalized level.
     */
    public static String albumAppliedProfile(String level, boolean exported) {
        String normalized = normalizeLevel(level);
        return exported ? ("album_export_" + normalized) : ("album_passthrough_" + normalized);
    }

    /** 探测相册视频的总时长（毫秒）。拿不到返回 0。 */
    public static long probeDurationMs(String absPath) {
        if (absPath == null || absPath.length() == 0) return 0L;
        String path = absPath.startsWith("file://") ? absPath.substring("file://".length()) : absPath;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // Zero on any failure or missing key; callers treat a value of 0 or less as unknown.
            return parseInt64(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            return 0L;
        } finally {
            try { retriever.release(); } catch (Exception ignored) {}
        }
    }

    private static long parseInt64(String s) {
        // Trims whitespace before parsing and returns 0 for null or garbage.
        try { return s == null ? 0L : Long.parseLong(s.trim()); } catch (Exception e) { return 0L; }
    }

    /**
     * 根据视频时长与分辨率估算导出转码超时（毫秒）。
     * 长边 >=3840 系数 6，>=1920 系数 3，其余 1.5；时长未知取下限；结果限制在 3~10 分钟。
     */
    public static long timeoutMsForDuration(long durationMs) {
        // Without a size the long edge is taken as 1920, so the factor is 3.
        return timeoutMsForDuration(durationMs, null);
    }

    /** sourceSize：源视频宽高；缺失时按长边 1920 计。 */
    public static long timeoutMsForDuration(long durationMs, int[] sourceSize) {
        // A null or too-short array is treated as long edge 1920.
        int maxDim = sourceSize == null || sourceSize.length < 2
                ? 1920
                : Math.max(sourceSize[0], sourceSize[1]);
        double factor;
        if (maxDim >= 3840) {
            factor = 6.0;   // 4K 及以上
        } else if (maxDim >= 1920) {
            factor = 3.0;   // 1080p 级
        } else {
            factor = 1.5;   // 720p 及以下
        }
        // The cast truncates. Worked examples: 90 s at 4K gives 540000 ms, within range. 30 s at
        // 1080p gives 90000, raised to 180000. 5 min at 4K gives 1800000, capped at 600000. An
        // unknown duration gives 180000.
        long base = durationMs > 0 ? (long) (durationMs * factor) : ALBUM_EXPORT_MIN_TIMEOUT_MS;
        return Math.min(ALBUM_EXPORT_MAX_TIMEOUT_MS, Math.max(ALBUM_EXPORT_MIN_TIMEOUT_MS, base));
    }

    /**
     * 导出文件缓存目录：{@code filesDir/album_level_export}，filesDir 不可用时退回 cacheDir。
     * 过期文件按 {@link #ALBUM_EXPORT_TTL_MS} 自行清理。
     */
    private static File albumExportDir(Context context) throws IOException {
        // cacheDir is used only when filesDir is null; if both are null, export is impossible and
        // an IOException is thrown.
        File filesDir = context.getFilesDir();
        if (filesDir == null) filesDir = context.getCacheDir();
        if (filesDir == null) throw new IOException("album export dir unavailable");
        File dir = new File(filesDir, "album_level_export");
        if (dir.exists() && !dir.isDirectory()) throw new IOException("album export path is not a directory");
        // The final exists check accepts a directory created by a concurrent caller between the
        // first check and mkdirs.
        if (!dir.exists() && !dir.mkdirs() && !dir.exists()) throw new IOException("album export dir create failed");
        return dir;
    }

    /** 按「档位 + 源路径 hash + lastModified + size」生成缓存 key，保证同一源+同一档只导出一次。 */
    private static String albumExportKey(String absPath, String level) {
        // Because modification time and size are part of the key, an edited or replaced source
        // maps to a new file, and the old export just ages out through pruning.
        File src = new File(absPath);
        String base = normalizeLevel(level) + "_" + Integer.toHexString(absPath.hashCode())
                + "_" + src.lastModified() + "_" + src.length();
        return base;
    }

    /** 清理过期导出文件，避免缓存目录无限膨胀。吞异常。 */
    public static void maybePruneAlbumExports(Context context) {
        // A null context is ignored, and any failure is only logged.
        if (context == null) return;
        try {
            File dir = albumExportDir(context.getApplicationContext());
            pruneExpiredAlbumExports(dir);
        } catch (Exception e) {
            Log.w(TAG, "maybePruneAlbumExports failed", e);
        }
    }

    private static void pruneExpiredAlbumExports(File dir) {
        // listFiles returns null when the directory cannot be read, so nothing is pruned.
        File[] files = dir.listFiles();
        if (files == null) return;
        final long now = System.currentTimeMillis();
        final long keepMs = ALBUM_EXPORT_TTL_MS;
        final long partKeepMs = ALBUM_EXPORT_PART_TTL_MS;
        for (File f : files) {
            if (!f.isFile()) continue;
            String name = f.getName();
            // .part files expire after 1 day and every other file, including .bad markers, after 7
            // days by modification time. A 25-hour-old .part file and an 8-day-old mp4 are both
            // deleted.
            boolean isPart = name != null && name.endsWith(".part");
            long limit = isPart ? partKeepMs : keepMs;
            if (f.lastModified() < now - limit) {
                // The delete result is ignored; a file that cannot be removed is simply tried
                // again at the next prune.
                f.delete();
            }
        }
    }

    // =================== 转码结果可用性判定 ===================

    /** 与输出同目录的失败计数标记：QS_MP4_xxx.mp4.bad。 */
    private static File badMarkFile(File out) {
        // The marker sits beside the output in the export directory, so age pruning also covers
        // it.
        return new File(out.getAbsolutePath() + ".bad");
    }

    private static int readBadCount(File out) {
        File marker = badMarkFile(out);
        if (!marker.isFile()) return 0;
        try {
            FileInputStream in = new FileInputStream(marker);
            try {
                // At most 16 bytes are read, enough for a decimal int; empty or unparseable
                // content counts as 0.
                byte[] buf = new byte[16];
                int n = in.read(buf);
                if (n <= 0) return 0;
                return Integer.parseInt(new String(buf, 0, n).trim());
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return 0;
        }
    }

    private static void writeBadCount(File out, int count) {
        File marker = badMarkFile(out);
        try {
            // Opened in overwrite mode, so the marker holds only the latest count.
            FileOutputStream fos = new FileOutputStream(marker, false);
            try {
                fos.write(String.valueOf(count).getBytes("UTF-8"));
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "writeBadCount failed: " + out, e);
        }
    }

    private static void clearBadCount(File out) {
        File marker = badMarkFile(out);
        // The delete result is ignored.
        if (marker.exists()) marker.delete();
    }

    /**
     * 复用（命中缓存）前的可用性校验：时长可读时须与源偏差 ≤10%（至少 1s）；
     * 时长读不到时，若 .bad 计数已达 {@link #ALBUM_EXPORT_BAD_RETRY_LIMIT} 且文件达到
     * {@link #ALBUM_EXPORT_MIN_BYTES_WHEN_DURATION_UNREADABLE} 则放行，否则累加 .bad 计数并判为不可用。
     */
    private static boolean isUsableExport(File out, long srcDurationMs) {
        // A missing or empty output is rejected without touching the .bad count.
        if (out == null || !out.isFile() || out.length() <= 0) return false;
        long outDur = probeDurationMs(out.getAbsolutePath());
        if (outDur <= 0) {
            // 重试次数已够且文件不太小则放行，否则累加 .bad 计数
            int badCount = readBadCount(out);
            // With the limit at 2, the file is reused only if an earlier call left a count of 2 or
            // more and it is at least 51200 bytes; otherwise the count goes up by one and the file
            // is rejected.
            if (badCount >= ALBUM_EXPORT_BAD_RETRY_LIMIT
                    && out.length() >= ALBUM_EXPORT_MIN_BYTES_WHEN_DURATION_UNREADABLE) {
                Log.w(TAG, "export duration unreadable but reused after " + badCount
                        + " retries: " + out);
                return true;
            }
            writeBadCount(out, badCount + 1);
            return false;
        }
        // A readable duration resets the marker, so an earlier run of unreadable probes no longer
        // counts.
        clearBadCount(out);
        return durationCloseEnough(outDur, srcDurationMs);
    }

    /**
     * 转码刚完成后的可用性判定（无重试配额）：时长可读时须与源偏差 ≤10%。
     * <p>时长拿不到时：文件大小达到{@link #ALBUM_EXPORT_MIN_BYTES_WHEN_DURATION_UNREADABLE}
     * 即放行。</p>
     */
    private static boolean isUsableExportAfterTranscode(File out, long srcDurationMs) {
        // No .bad bookkeeping here; size is the only fallback when the duration cannot be read.
        if (out == null || !out.isFile() || out.length() <= 0) return false;
        long outDur = probeDurationMs(out.getAbsolutePath());
        if (outDur <= 0) {
            if (out.length() >= ALBUM_EXPORT_MIN_BYTES_WHEN_DURATION_UNREADABLE) {
                Log.w(TAG, "export duration unreadable right after transcode, accept by size: " + out);
                return true;
            }
            return false;
        }
        return durationCloseEnough(outDur, srcDurationMs);
    }

    private static boolean durationCloseEnough(long outDur, long srcDurationMs) {
        // An unknown source duration accepts any readable output duration.
        if (srcDurationMs <= 0) return true; // 源时长也拿不到，放宽为通过
        // With a 60000 ms source the tolerance is 6000, so 55000 passes and 53000 fails. With a
        // 5000 ms source the floor of 1000 applies, so 3900 fails.
        long tolerance = Math.max(1000L, srcDurationMs / 10L); // ±10% 且至少 1s
        return Math.abs(outDur - srcDurationMs) <= tolerance;
    }

    public static String ensureAlbumFileAtLevel(Context context, String absPath, String level) throws Exception {
        // Same as the full overload with no progress listener.
        return ensureAlbumFileAtLevel(context, absPath, level, null);
    }

    /**
     * 相册上传达标导出：长边未超过该档上限时直接返回原路径；
     * 否则导出到 filesDir 下的缓存文件，缓存可用时直接复用。
     * 转码本身抛出的异常原样抛给调用方。
     *
     * @return 可直接上传的 mp4 绝对路径
     */
    public static String ensureAlbumFileAtLevel(
            Context context,
            String absPath,
            String level,
            AlbumVideoLevelExporter.ProgressListener progressListener) throws Exception {
        String path = (absPath != null && absPath.startsWith("file://"))
                ? absPath.substring("file://".length())
                : absPath;
        // A null, empty or nonexistent path throws IllegalArgumentException before any probing.
        if (path == null || path.length() == 0 || !new File(path).exists()) {
            throw new IllegalArgumentException("album video missing");
        }
        if (!needsAlbumExport(path, level)) {
            return path;
        }

        // Pruning runs before the cache lookup, so an export older than 7 days is deleted and
        // rebuilt instead of reused.
        File dir = albumExportDir(context);
        // 顺手清理过期缓存
        pruneExpiredAlbumExports(dir);
        // The same unchanged source at the same level always maps to this same file name.
        File out = new File(dir, "QS_MP4_" + albumExportKey(path, level) + ".mp4");
        // srcDur is 0 when it cannot be read, which turns the duration comparison into an
        // automatic pass.
        long srcDur = probeDurationMs(path);
        int[] sourceSize = probeVideoSize(path);

        // 缓存命中：校验通过才复用，否则清掉重做（时长读不到时累计坏标记）
        if (isUsableExport(out, srcDur)) {
            return out.getAbsolutePath();
        }
        // A stale cached file must be gone before export; if it cannot be deleted, the method
        // aborts instead of writing over it.
        if (out.exists() && !out.delete()) {
            throw new IOException("album export stale file not deletable: " + out.getName());
        }

        // Uses the display size probed above, so a 4K source gets the factor 6 before the 3 to 10
        // minute clamp.
        long timeoutMs = timeoutMsForDuration(srcDur, sourceSize);
        // A long edge of -1 in the log means the source size could not be read.
        int effectiveLongEdge = sourceSize == null ? -1 : Math.max(sourceSize[0], sourceSize[1]);
        Log.i(TAG, "album export begin level=" + normalizeLevel(level)
                + " durationMs=" + srcDur + " longEdge=" + effectiveLongEdge
                + " timeoutMs=" + timeoutMs);

        // Exceptions thrown by the exporter propagate unchanged to the caller. The listener may be
        // null when the short overload is used.
        AlbumVideoLevelExporter.exportToMaxLongEdge(
                path, out.getAbsolutePath(), maxLongEdgeForLevel(level), timeoutMs, progressListener);

        // A missing or zero-length output is an error, separate from the duration check below.
        if (!out.exists() || out.length() <= 0) {
            throw new IOException("album export empty");
        }

        // 转码刚完成立刻做时长校验（时长可读则必须 ≤10% 偏差，读不到则按文件大小判定）
        if (!isUsableExportAfterTranscode(out, srcDur)) {
            // The unusable output is deleted so the next call does not find it as a cache hit.
            out.delete();
            throw new IOException("album export unusable after transcode");
        }
        // Clears any .bad marker left by earlier rejected cache checks for this output name.
        clearBadCount(out);

        return out.getAbsolutePath();
    }
}
