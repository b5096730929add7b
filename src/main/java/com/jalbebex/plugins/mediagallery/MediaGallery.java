/*
 * Bridges JavaScript calls to the Android MediaStore so a web app can page through, count and
 * group images and videos, save files into the gallery, copy or export existing assets into the
 * app cache, and grab video frames as thumbnails. execute dispatches each action. Actions that
 * need read access first store their arguments in the pending fields and request permission.
 * onRequestPermissionResult later replays the stored action, then any calls parked in
 * callsAwaitingPermission meanwhile. Most work runs on the Cordova thread pool and ends with one
 * callback carrying a JSON result or an error, while album listings share a static,
 * fingerprint-checked cache of the full sorted list that each successful gallery write clears.
 */
package com.jalbebex.plugins.mediagallery;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.util.Size;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaGallery extends CordovaPlugin {
  /**
   * The plain tag goes straight to Log in the thumbnail and app-name code, so those lines print in
   * every build. logD, logW and logE add the bracketed prefix and stay silent unless the app is
   * debuggable.
   */
  private static final String TAG = "MediaGallery";
  private static final String LOG_PREFIX = "[" + TAG + "]";
  /**
   * One request code serves every permission request, so onRequestPermissionResult cannot tell
   * requests apart and relies on pendingAction instead; results carrying any other code are
   * ignored.
   */
  private static final int PERMISSION_REQUEST_CODE = 100;
  /**
   * Permission names are spelled as literals; the READ_MEDIA_* ones are consulted only on API 33
   * (TIRAMISU) and later, READ_EXTERNAL_STORAGE below that.
   */
  private static final String READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
  private static final String READ_MEDIA_IMAGES = "android.permission.READ_MEDIA_IMAGES";
  private static final String READ_MEDIA_VIDEO = "android.permission.READ_MEDIA_VIDEO";
  /**
   * Partial "selected photos" access counts as enough to read in hasPermission and
   * hasReadPermissionForType, though neither request method ever asks for it.
   */
  private static final String READ_MEDIA_VISUAL_USER_SELECTED = "android.permission.READ_MEDIA_VISUAL_USER_SELECTED";

  /**
   * These fields hold the arguments of the last permission-gated call so onRequestPermissionResult
   * can replay it. There is one slot per kind, which is why calls arriving during a request are
   * parked in callsAwaitingPermission instead of overwriting them.
   */
  private String pendingMediaType;
  private JSONObject pendingOptions;
  private String pendingAction;
  /**
   * Callback of the call that will be replayed; it receives either that call's own result or the
   * permission-denied error object.
   */
  private CallbackContext permissionCallback;
  // 权限请求进行中时到达的调用，等其结果后再执行
  private ArrayList<Object[]> callsAwaitingPermission;
  /**
   * Actions that need storage permission; only these are parked while a request is running, each
   * stored as an {action, args, callback} triple. getVideoThumbnail, getAppName and openSettings
   * always run at once.
   */
  private static final List<String> PERMISSION_ACTIONS = Arrays.asList("getMediaList",
      "getMediaCount", "saveImage", "saveVideo", "copyToAlbum", "exportImage", "exportVideo", "getAlbums",
      "getMediaListByAlbum");

  // 保存模式的 pending 数据
  private String pendingFilePath;
  /**
   * Shared by saveImage, saveVideo and copyToAlbum; whichever of them ran last decides what a
   * replay uses.
   */
  private String pendingAlbum;

  // 复制模式的 pending 数据
  private long pendingAssetId;

  // 导出模式的 pending 数据
  private double pendingExportQuality = 0.8;
  /**
   * Defaults match the ones execute applies when exportImage receives fewer arguments.
   */
  private boolean pendingExportKeepOriginal = false;
  
  /**
   * Static so the last known debug flag survives when no activity is available; isDebug refreshes
   * it on every call.
   */
  private static boolean sDebuggable;
  
  /**
   * Pool for page thumbnails, shared by every plugin instance, with at least four threads or one
   * per core. With eight cores a 20-item page runs as eight, eight and four tasks.
   */
  private static final ExecutorService sThumbnailExecutor =
      Executors.newFixedThreadPool(
          Math.max(4, Runtime.getRuntime().availableProcessors()));

  /**
   * Album list cache for getMediaListByAlbum. All six fields are read and written under the
   * MediaGallery.class lock, and invalidateQueryCache resets them together. sCachedItems is the
   * full sorted list for sCacheKey, and the four numbers are the fingerprint taken when it was
   * loaded, with -1 meaning none.
   */
  private static ArrayList<MediaItem> sCachedItems;
  private static String sCacheKey;
  private static long sCachedMaxImageId = -1;
  private static long sCachedMaxVideoId = -1;
  private static long sCachedLatestModified = -1;
  private static int sCachedCount = -1;

  /**
   * Cheap summary of a listing's rows: a change in total count, highest image id, highest video id
   * or newest modification time in milliseconds marks a cached list stale. Fields start at zero;
   * mergeTypeFingerprint adds counts and keeps maxima.
   */
  private static class AlbumFingerprint {
    long maxImageId;
    long maxVideoId;
    long latestModifiedMs;
    int count;
  }

  /**
   * Re-reads FLAG_DEBUGGABLE from the activity's ApplicationInfo on every log call. With no
   * activity, or if reading fails, the previous static value is returned, which is false before
   * the first successful read.
   */
  private boolean isDebug() {
    if (cordova == null || cordova.getActivity() == null) return sDebuggable;
    try {
      int flags = cordova.getActivity().getApplicationInfo().flags;
      sDebuggable = (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    } catch (Exception e) {
      // 首次读取失败时保持当前值
    }
    return sDebuggable;
  }

  /**
   * Tags come out as the bracketed class name, a colon and the given tag, for example
   * "[MediaGallery]:Query".
   */
  private void logD(String tag, String msg) {
    if (isDebug()) Log.d(LOG_PREFIX + ":" + tag, msg);
  }

  private void logW(String tag, String msg) {
    if (isDebug()) Log.w(LOG_PREFIX + ":" + tag, msg);
  }

  private void logE(String tag, String msg) {
    if (isDebug()) Log.e(LOG_PREFIX + ":" + tag, msg);
  }

  /**
   * Debug-only telemetry that posts one JSON event to a local collector on a pool thread, so the
   * caller never waits on the network. Hosts are tried in order, the loop stops after the first
   * exchange that completes, and every failure is swallowed. Field values are pasted in verbatim,
   * so callers pass text without quotes or backslashes and dataJson as a complete JSON value.
   */
  private void agentDebugLog(String hypothesisId, String location, String message, String dataJson) {
    if (!isDebug()) return;
    final String sessionId = "3af8f6";
    final String runId = "pre-fix";

    cordova.getThreadPool().execute(new Runnable() {
      @Override
      public void run() {
        // jalbebex.debugIngestHost, when set (the test runs set it), replaces the two hosts
        String ingestHost = System.getProperty("jalbebex.debugIngestHost");
        String[] hosts = ingestHost != null ? new String[]{ingestHost} : new String[]{"10.0.2.2", "127.0.0.1"};
        for (String host : hosts) {
          HttpURLConnection connection = null;
          try {
            URL url = new URL("http://" + host + ":7352/ingest/e83cb31f-cd94-4d31-878e-526d3a55d99d");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-Debug-Session-Id", sessionId);
            connection.setDoOutput(true);
            // The 1.5 s connect and read limits cap how long a missing collector holds a pool
            // thread, about 3 s per host at worst.
            connection.setConnectTimeout(1500);
            connection.setReadTimeout(1500);

            String payload = "{"
                + "\"sessionId\":\"" + sessionId + "\","
                + "\"runId\":\"" + runId + "\","
                + "\"hypothesisId\":\"" + hypothesisId + "\","
                + "\"location\":\"" + location + "\","
                + "\"message\":\"" + message + "\","
                + "\"data\":" + dataJson + ","
                + "\"timestamp\":" + System.currentTimeMillis()
                + "}";

            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
            writer.write(payload);
            writer.flush();
            writer.close();
            // Reading the response code makes the request go out and waits for the reply; the
            // return then skips any host still left in the list.
            connection.getResponseCode();
            return;
          } catch (Exception ex) {
            // 尝试下一个地址
          } finally {
            if (connection != null) {
              connection.disconnect();
            }
          }
        }
      }
    });
  }

  /**
   * Entry point for every JavaScript call. Each handled action returns true at once, and the real
   * outcome arrives later through callbackContext. Unknown actions return false, which Cordova
   * reports to the caller as an invalid action. Gated actions store their arguments and callback
   * first, then run now if permission is held, or start a request and wait for
   * onRequestPermissionResult.
   */
  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
      throws JSONException {
    logD("Execute", "action=" + action + ", args=" + args.toString());
    // One telemetry event per call with the action and SDK level, sent only in debuggable builds.
    agentDebugLog("A_B", "MediaGallery.java:execute", "native execute called",
        "{\"action\":\"" + action + "\",\"sdk\":" + Build.VERSION.SDK_INT + "}");
    // Same lock as the request methods and the swap in onRequestPermissionResult. While a request
    // is in flight the list is non-null, so a gated call is parked unchanged and replayed through
    // execute once the result arrives. Returning true keeps its callback open until then.
    synchronized (this) {
      if (callsAwaitingPermission != null && PERMISSION_ACTIONS.contains(action)) {
        callsAwaitingPermission.add(new Object[]{action, args, callbackContext});
        return true;
      }
    }

    // Options carry page, pageSize, mediaType, sortOrder and thumbnail. The pending fields are
    // written before the permission check so that a request started below has something to replay.
    if (action.equals("getMediaList")) {
      JSONObject options = args.getJSONObject(0);
      pendingOptions = options;
      pendingAction = "getMediaList";
      permissionCallback = callbackContext;

      // On API 33+ any one of the visual permissions passes, so access to videos alone still lets
      // the full listing run.
      boolean hasPerm = hasPermission();
      logD("Permission", "getMediaList → hasPermission=" + hasPerm);
      if (hasPerm) {
        getMediaList(options, callbackContext);
      } else {
        requestPermission();
      }
      return true;
    } else if (action.equals("getMediaCount")) {
      // Expects "image", "video" or "all"; any other string still reaches getMediaCount and
      // succeeds with a count of 0.
      String mediaType = args.getString(0);
      pendingMediaType = mediaType;
      pendingAction = "getMediaCount";
      permissionCallback = callbackContext;

      boolean hasPerm = hasPermission();
      logD("Permission", "getMediaCount → hasPermission=" + hasPerm);
      if (hasPerm) {
        getMediaCount(mediaType, callbackContext);
      } else {
        requestPermission();
      }
      return true;
    } else if (action.equals("saveImage")) {
      String filePath = args.getString(0);
      // The album is optional; null or empty sends the file to the default Pictures or Movies
      // folder on API 29 and later.
      String albumName = null;
      if (args.length() > 1) {
        albumName = args.getString(1);
      }

      pendingFilePath = filePath;
      pendingAlbum = albumName;
      pendingAction = "saveImage";
      permissionCallback = callbackContext;

      boolean hasPerm = hasPermission();
      logD("Permission", "saveImage → hasPermission=" + hasPerm
          + ", filePath=" + filePath + ", album=" + albumName);
      if (hasPerm) {
        saveImage(filePath, albumName, callbackContext);
      } else {
        requestPermission();
      }
      return true;
    } else if (action.equals("saveVideo")) {
      String filePath = args.getString(0);
      String albumName = null;
      if (args.length() > 1) {
        albumName = args.getString(1);
      }

      pendingFilePath = filePath;
      pendingAlbum = albumName;
      pendingAction = "saveVideo";
      permissionCallback = callbackContext;

      boolean hasPerm = hasPermission();
      logD("Permission", "saveVideo → hasPermission=" + hasPerm
          + ", filePath=" + filePath + ", album=" + albumName);
      if (hasPerm) {
        saveVideo(filePath, albumName, callbackContext);
      } else {
        requestPermission();
      }
      return true;
    } else if (action.equals("copyToAlbum")) {
      // getLong throws JSONException out of execute for a non-numeric id, unlike the exports,
      // whose lenient parser maps bad input to -1 and answers through the callback.
      long assetId = args.getLong(0);
      // Default album name, a localized "saved" folder, used when only the id is passed.
      String album = "已保存";
      if (args.length() > 1) {
        album = args.getString(1);
      }

      pendingAssetId = assetId;
      pendingAlbum = album;
      pendingAction = "copyToAlbum";
      permissionCallback = callbackContext;

      boolean hasPerm = hasPermission();
      logD("Permission", "copyToAlbum → hasPermission=" + hasPerm
          + ", assetId=" + assetId + ", album=" + album);
      if (hasPerm) {
        copyToAlbum(assetId, album, callbackContext);
      } else {
        requestPermission();
      }
      return true;
    } else if (action.equals("exportImage")) {
      // Accepts a number or a numeric string; null, blank or unparsable input becomes -1, which
      // exportImage rejects with an error.
      long assetId = parseAssetIdFromArgs(args, 0);
      double quality = 0.8;
      boolean keepOriginalFormat = false;
      if (args.length() > 1) {
        // Quality is a 0..1 fraction that compressImageToJpeg clamps and turns into a 0..100 JPEG
        // setting; it is ignored when keepOriginalFormat is true.
        quality = args.optDouble(1, 0.8);
      }
      if (args.length() > 2) {
        keepOriginalFormat = args.optBoolean(2, false);
      }

      pendingAssetId = assetId;
      pendingExportQuality = quality;
      pendingExportKeepOriginal = keepOriginalFormat;
      pendingAction = "exportImage";
      permissionCallback = callbackContext;

      // Export checks only the permission for its own media type, so image access alone is enough
      // here even when video access was refused.
      boolean hasPerm = hasReadPermissionForType("image");
      logD("exportImage", "hasPermission=" + hasPerm + ", assetId=" + assetId + ", quality=" + quality + ", keepOriginal=" + keepOriginalFormat);
      if (hasPerm) {
        exportImage(assetId, quality, keepOriginalFormat, callbackContext);
      } else {
        requestReadPermissionForType("image");
      }
      return true;
    } else if (action.equals("exportVideo")) {
      long assetId = parseAssetIdFromArgs(args, 0);

      pendingAssetId = assetId;
      pendingAction = "exportVideo";
      permissionCallback = callbackContext;

      boolean hasPerm = hasReadPermissionForType("video");
      logD("exportVideo", "hasPermission=" + hasPerm + ", assetId=" + assetId);
      if (hasPerm) {
        exportVideo(assetId, callbackContext);
      } else {
        requestReadPermissionForType("video");
      }
      return true;
    } else if (action.equals("getVideoThumbnail")) {
      String videoUri = args.getString(0);
      // The options object is optional; missing width, height, atTime and quality fall back to
      // defaults inside getVideoThumbnail.
      JSONObject options = args.length() > 1 ? args.getJSONObject(1) : new JSONObject();

      getVideoThumbnail(videoUri, options, callbackContext);
      return true;
    } else if (action.equals("getAlbums")) {
      pendingAction = "getAlbums";
      permissionCallback = callbackContext;

      boolean hasPerm = hasPermission();
      logD("Permission", "getAlbums → hasPermission=" + hasPerm);
      if (hasPerm) {
        getAlbums(callbackContext);
      } else {
        requestPermission();
      }
      return true;
    } else if (action.equals("getMediaListByAlbum")) {
      // albumId is "all", "images", "video" or "bucket_" plus a BUCKET_ID, as produced by
      // getAlbums.
      JSONObject options = args.getJSONObject(0);
      pendingOptions = options;
      pendingAction = "getMediaListByAlbum";
      permissionCallback = callbackContext;

      boolean hasPerm = hasPermission();
      logD("Permission", "getMediaListByAlbum → hasPermission=" + hasPerm
          + ", albumId=" + options.optString("albumId"));
      if (hasPerm) {
        getMediaListByAlbum(options, callbackContext);
      } else {
        requestPermission();
      }
      return true;
    } else if (action.equals("getAppName")) {
      getAppName(callbackContext);
      return true;
    } else if (action.equals("openSettings")) {
      logD("Settings", "openSettings 跳转系统设置页");
      try {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + cordova.getActivity().getPackageName());
        intent.setData(uri);
        cordova.getActivity().startActivity(intent);
        callbackContext.success();
      } catch (Exception e) {
        logE("Settings", "openSettings 失败: " + e.getMessage());
        callbackContext.error("无法打开设置页面: " + e.getMessage());
      }
      return true;
    }

    // Unknown actions are reported to the telemetry collector before returning false.
    agentDebugLog("A", "MediaGallery.java:execute", "unhandled native action",
        "{\"action\":\"" + action + "\",\"supported\":false}");
    return false;
  }

  /**
   * On API 33+ image, video or user-selected access counts; below that only READ_EXTERNAL_STORAGE.
   * All permissions are queried on every SDK for the debug snapshot, including ones that do not
   * apply.
   */
  private boolean hasPermission() {
    boolean legacy = cordova.hasPermission(READ_EXTERNAL_STORAGE);
    logD("Permission", "hasPermission() SDK=" + Build.VERSION.SDK_INT + ", READ_EXTERNAL_STORAGE=" + legacy);
    boolean readMediaImages = cordova.hasPermission(READ_MEDIA_IMAGES);
    boolean readMediaVideo = cordova.hasPermission(READ_MEDIA_VIDEO);
    agentDebugLog("B", "MediaGallery.java:hasPermission", "permission snapshot",
        "{\"sdk\":" + Build.VERSION.SDK_INT
            + ",\"readExternalStorage\":" + legacy
            + ",\"readMediaImages\":" + readMediaImages
            + ",\"readMediaVideo\":" + readMediaVideo + "}");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      return readMediaImages || readMediaVideo || cordova.hasPermission(READ_MEDIA_VISUAL_USER_SELECTED);
    }
    return legacy;
  }

  /**
   * Any type other than "video" is treated as an image; on API 32 and below both types fall back
   * to READ_EXTERNAL_STORAGE.
   */
  private boolean hasReadPermissionForType(String type) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      boolean granted;
      if ("video".equals(type)) {
        granted = cordova.hasPermission(READ_MEDIA_VIDEO)
            || cordova.hasPermission(READ_MEDIA_VISUAL_USER_SELECTED);
      } else {
        granted = cordova.hasPermission(READ_MEDIA_IMAGES)
            || cordova.hasPermission(READ_MEDIA_VISUAL_USER_SELECTED);
      }
      logD("hasReadPermissionForType", "mediaType=" + type + ", sdk=" + Build.VERSION.SDK_INT + ", granted=" + granted);
      return granted;
    }
    boolean granted = cordova.hasPermission(READ_EXTERNAL_STORAGE);
    logD("hasReadPermissionForType", "mediaType=" + type + ", sdk=" + Build.VERSION.SDK_INT + ", granted=" + granted);
    return granted;
  }

  /**
   * On API 33+ requests only the permission matching the type, opening the parking list first so
   * gated calls arriving before the result wait for it. Older SDKs go through requestPermission.
   */
  private void requestReadPermissionForType(String type) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      String required = "video".equals(type) ? READ_MEDIA_VIDEO : READ_MEDIA_IMAGES;
      logD("requestReadPermissionForType", "requesting " + required + ", mediaType=" + type + ", sdk=" + Build.VERSION.SDK_INT);
      synchronized (this) { callsAwaitingPermission = new ArrayList<>(); }
      cordova.requestPermission(this, PERMISSION_REQUEST_CODE, required);
      return;
    }
    logD("requestReadPermissionForType", "fallback to READ_EXTERNAL_STORAGE, mediaType=" + type);
    requestPermission();
  }

  /**
   * The parking list is created before the request goes out. A gated call arriving before the
   * result is then held back instead of starting a second request that would replace the pending
   * state.
   */
  private void requestPermission() {
    synchronized (this) { callsAwaitingPermission = new ArrayList<>(); }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      logD("Permission", "requestPermission() → requesting READ_MEDIA_IMAGES, READ_MEDIA_VIDEO (SDK=" + Build.VERSION.SDK_INT + ")");
      // Images come first in the array, and onRequestPermissionResult judges only the first
      // result, so on API 33+ the images grant decides whether the pending action runs.
      cordova.requestPermissions(this, PERMISSION_REQUEST_CODE, new String[]{READ_MEDIA_IMAGES, READ_MEDIA_VIDEO});
      return;
    }
    logD("Permission", "requestPermission() → requesting READ_EXTERNAL_STORAGE (SDK=" + Build.VERSION.SDK_INT + ")");
    cordova.requestPermission(
        this,
        PERMISSION_REQUEST_CODE,
        READ_EXTERNAL_STORAGE);
  }

  /**
   * Handles the answer to every request from this plugin. On a grant it replays the stored action
   * with the stored callback; otherwise that callback gets an error object with code, message and
   * deniedForever. Either way the parked calls then run again through execute, which re-checks
   * permission. After a denial, the first of them starts a fresh request and the later ones are
   * parked again in the new list.
   */
  @Override
  public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults)
      throws JSONException {
    if (requestCode == PERMISSION_REQUEST_CODE) {
      // Text of each permission with its result, built only for the debug log.
      StringBuilder permDetail = new StringBuilder();
      if (grantResults != null) {
        for (int i = 0; i < grantResults.length; i++) {
          if (i > 0) permDetail.append(", ");
          permDetail.append(permissions != null && i < permissions.length ? permissions[i] : "?");
          permDetail.append("=").append(grantResults[i]);
          permDetail.append(grantResults[i] == PackageManager.PERMISSION_GRANTED ? "(GRANTED)" : "(DENIED)");
        }
      }
      logD("Permission", "onRequestPermissionResult → requestCode=" + requestCode
          + ", details=[" + permDetail.toString() + "]"
          + ", pendingAction=" + pendingAction);
      // Only the first result is checked. An interrupted dialog delivers empty arrays, which fall
      // into the denial branch.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        logD("Permission", "权限已授予，执行待处理操作: " + pendingAction);
        // Replays with the fields written by the most recent gated execute call; each case mirrors
        // the direct call made in execute.
        switch (pendingAction) {
          case "getMediaList":
            getMediaList(pendingOptions, permissionCallback);
            break;
          case "getMediaCount":
            getMediaCount(pendingMediaType, permissionCallback);
            break;
          case "saveImage":
            saveImage(pendingFilePath, pendingAlbum, permissionCallback);
            break;
          case "saveVideo":
            saveVideo(pendingFilePath, pendingAlbum, permissionCallback);
            break;
          case "copyToAlbum":
            copyToAlbum(pendingAssetId, pendingAlbum, permissionCallback);
            break;
          case "exportImage":
            exportImage(pendingAssetId, pendingExportQuality, pendingExportKeepOriginal, permissionCallback);
            break;
          case "exportVideo":
            exportVideo(pendingAssetId, permissionCallback);
            break;
          case "getAlbums":
            getAlbums(permissionCallback);
            break;
          case "getMediaListByAlbum":
            getMediaListByAlbum(pendingOptions, permissionCallback);
            break;
        }
      } else {
        // After a denial, a system that no longer offers a rationale for the first permission is
        // taken as "don't ask again". Empty arrays from an interrupted dialog give the plain
        // PERMISSION_DENIED code.
        boolean deniedForever = permissions.length > 0 && !cordova.getActivity()
            .shouldShowRequestPermissionRationale(permissions[0]);
        logW("Permission", "权限被拒绝, deniedForever=" + deniedForever + ", pendingAction=" + pendingAction);
        JSONObject error = new JSONObject();
        if (deniedForever) {
          error.put("code", "PERMISSION_DENIED_FOREVER");
          error.put("message", "权限被永久拒绝，请前往设置页面手动开启");
          error.put("deniedForever", true);
        } else {
          error.put("code", "PERMISSION_DENIED");
          error.put("message", "没有存储访问权限");
          error.put("deniedForever", false);
        }
        permissionCallback.error(error);
      }
      // The list is detached and nulled under the lock before replay, so replayed calls run
      // instead of being parked into the list being drained. If one of them starts a new request,
      // the later ones go into a fresh list.
      ArrayList<Object[]> waiting;
      synchronized (this) {
        waiting = callsAwaitingPermission;
        callsAwaitingPermission = null;
      }
      if (waiting != null) {
        for (Object[] call : waiting) {
          execute((String) call[0], (JSONArray) call[1], (CallbackContext) call[2]);
        }
      }
    }
  }

  /**
   * Lists one page of the device's images and/or videos. Every call loads all matching rows into
   * memory, sorts them by modification time and slices out the page, without the album cache used
   * by getMediaListByAlbum. Requested thumbnails are made one after another on this pool thread.
   */
  private void getMediaList(final JSONObject options, final CallbackContext callbackContext) {
    cordova
        .getThreadPool()
        .execute(
            new Runnable() {
              public void run() {
                try {
                  int page = options.optInt("page", 1);
                  int pageSize = options.optInt("pageSize", 20);
                  final String mediaType = options.optString("mediaType", "all");
                  final String sortOrder = options.optString("sortOrder", "DESC");
                  int thumbnailSizeInt = options.optInt("thumbnail", 0);
                  logD("Query", "getMediaList start: page=" + page + ", pageSize=" + pageSize
                      + ", mediaType=" + mediaType + ", sortOrder=" + sortOrder + ", thumb=" + thumbnailSizeInt);

                  // Only page is clamped. A pageSize of 0 gives startIndex 0 and endIndex 0, so no
                  // items come back while hasMore is true for any non-empty library.
                  if (page < 1) {
                    page = 1;
                  }

                  JSONArray items = new JSONArray();
                  ArrayList<MediaItem> allItems = new ArrayList<>();
                  File thumbnailDir = null;

                  if (thumbnailSizeInt > 0) {
                    // Same directory and file naming as getMediaListByAlbum, so thumbnails made by
                    // either call are reused by the other.
                    thumbnailDir = new File(cordova.getActivity().getCacheDir(), "thumbnails");
                    if (!thumbnailDir.exists()) {
                      thumbnailDir.mkdirs();
                    }
                  }

                  // mediaType values other than "image", "video" or "all" match neither branch and
                  // produce an empty page with total 0.
                  if (mediaType.equals("image") || mediaType.equals("all")) {
                    ArrayList<MediaItem> imageItems = getImages();
                    allItems.addAll(imageItems);
                  }

                  if (mediaType.equals("video") || mediaType.equals("all")) {
                    ArrayList<MediaItem> videoItems = getVideos();
                    allItems.addAll(videoItems);
                  }

                  // Sorts on the millisecond timestamps; any sortOrder other than exactly "DESC"
                  // sorts ascending. Collections.sort is stable, so items with equal times keep
                  // query order, with images ahead of videos.
                  Collections.sort(
                      allItems,
                      new Comparator<MediaItem>() {
                        public int compare(MediaItem o1, MediaItem o2) {
                          if (sortOrder.equals("DESC")) {
                            return Long.compare(o2.dateModified, o1.dateModified);
                          } else {
                            return Long.compare(o1.dateModified, o2.dateModified);
                          }
                        }
                      });

                  // Example with 45 items and pageSize 20: page 3 gives startIndex 40 and endIndex
                  // 45, so five items and hasMore false. Page 4 gives startIndex 60, past the end,
                  // so an empty page with hasMore false.
                  int startIndex = (page - 1) * pageSize;
                  int endIndex = Math.min(startIndex + pageSize, allItems.size());

                  if (startIndex < allItems.size()) {
                    for (int i = startIndex; i < endIndex; i++) {
                      MediaItem item = allItems.get(i);
                      JSONObject itemJson = new JSONObject();
                      itemJson.put("id", item.id);
                      itemJson.put("type", item.type);
                      // path comes from the DATA column; org.json drops a key whose value is null,
                      // so an item without a path has no "path" field.
                      itemJson.put("path", item.path);
                      itemJson.put("dateModified", item.dateModified);
                      itemJson.put("dateModifiedStr", item.dateModifiedStr);
                      itemJson.put("displayName", item.displayName);
                      itemJson.put("size", item.size);
                      itemJson.put("mimeType", item.mimeType);
                      itemJson.put("width", item.width);
                      itemJson.put("height", item.height);
                      itemJson.put("duration", item.duration);

                      // A failed thumbnail only leaves out the two thumbnail fields; the item
                      // itself is still returned.
                      if (thumbnailSizeInt > 0 && thumbnailDir != null) {
                        String thumbnailPath = generateThumbnail(
                            item.id, item.type, thumbnailSizeInt, thumbnailDir);
                        if (thumbnailPath != null) {
                          itemJson.put("thumbnailPath", thumbnailPath);
                          itemJson.put("thumbnailUrl", "file://" + thumbnailPath);
                        }
                      }

                      items.put(itemJson);
                    }
                  }

                  JSONObject result = new JSONObject();
                  result.put("items", items);
                  result.put("total", allItems.size());
                  result.put("page", page);
                  result.put("pageSize", pageSize);
                  result.put("hasMore", endIndex < allItems.size());

                  logD("Query", "getMediaList success: total=" + allItems.size()
                      + ", page=" + page + ", returned=" + items.length()
                      + ", hasMore=" + (endIndex < allItems.size()));
                  // Debug snapshot of the first sorted item. Quotes become apostrophes and the
                  // preview is cut to 80 characters so the hand-built JSON stays valid.
                  if (allItems.size() > 0) {
                    MediaItem firstItem = allItems.get(0);
                    String pathPreview = firstItem.path == null ? "" : firstItem.path.replace("\"", "'");
                    agentDebugLog("D", "MediaGallery.java:getMediaList",
                        "first media item snapshot",
                        "{\"id\":" + firstItem.id
                            + ",\"pathEmpty\":" + (firstItem.path == null || firstItem.path.isEmpty())
                            + ",\"pathPreview\":\"" + (pathPreview.length() > 80 ? pathPreview.substring(0, 80) : pathPreview) + "\"}");
                  }
                  callbackContext.success(result);
                } catch (Exception e) {
                  // Any exception from the queries or from building the JSON reaches the caller as
                  // a plain error string.
                  logE("Query", "getMediaList error: " + e.getMessage());
                  callbackContext.error("获取图库失败: " + e.getMessage());
                }
              }
            });
  }

  /**
   * Counts images, videos or both on a pool thread; an unknown mediaType succeeds with 0.
   */
  private void getMediaCount(final String mediaType, final CallbackContext callbackContext) {
    cordova
        .getThreadPool()
        .execute(
            new Runnable() {
              public void run() {
                try {
                  logD("Query", "getMediaCount start: mediaType=" + mediaType);
                  int count = 0;

                  if (mediaType.equals("image") || mediaType.equals("all")) {
                    count += getImageCount();
                  }

                  if (mediaType.equals("video") || mediaType.equals("all")) {
                    count += getVideoCount();
                  }

                  logD("Query", "getMediaCount result: mediaType=" + mediaType + ", count=" + count);
                  callbackContext.success(count);
                } catch (Exception e) {
                  logE("Query", "getMediaCount error: " + e.getMessage());
                  callbackContext.error("获取图库总数失败: " + e.getMessage());
                }
              }
            });
  }

  /**
   * Reads every external image row into MediaItem objects. On API 29+ rows still marked IS_PENDING
   * are left out, such as a file that saveFileToGallery is still writing.
   */
  private ArrayList<MediaItem> getImages() {
    ArrayList<MediaItem> items = new ArrayList<>();
    ContentResolver resolver = cordova.getActivity().getContentResolver();

    String[] projection = {
      MediaStore.Images.Media._ID,
      MediaStore.Images.Media.DATA,
      MediaStore.Images.Media.DATE_ADDED,
      MediaStore.Images.Media.DATE_MODIFIED,
      MediaStore.Images.Media.DISPLAY_NAME,
      MediaStore.Images.Media.SIZE,
      MediaStore.Images.Media.MIME_TYPE,
      MediaStore.Images.Media.WIDTH,
      MediaStore.Images.Media.HEIGHT
    };

    // The caller re-sorts the merged list, so this order only decides how items with equal times
    // end up.
    String sortOrder = "COALESCE(" + MediaStore.Images.Media.DATE_MODIFIED + ", "
        + MediaStore.Images.Media.DATE_ADDED + ") DESC";

    Cursor cursor = resolver.query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        projection,
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Images.Media.IS_PENDING + " = 0" : null,
        null,
        sortOrder);

    if (cursor != null) {
      try {
        // getColumnIndexOrThrow makes a missing column throw, which getMediaList turns into an
        // error for the whole request.
        int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
        int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        int dateAddedColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
        int dateModifiedColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
        int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
        int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
        int mimeTypeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);
        int widthColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH);
        int heightColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT);

        while (cursor.moveToNext()) {
          MediaItem item = new MediaItem();
          item.id = cursor.getLong(idColumn);
          item.type = "image";
          item.path = cursor.getString(dataColumn);
          long dateModified = cursor.getLong(dateModifiedColumn);
          long dateAdded = cursor.getLong(dateAddedColumn);
          // MediaStore dates are in seconds. A zero DATE_MODIFIED falls back to DATE_ADDED, and
          // the result is scaled to milliseconds, so 5 s becomes 5000.
          item.dateModified = (dateModified > 0 ? dateModified : dateAdded) * 1000;
          // Formatted in the device's default locale and time zone.
          item.dateModifiedStr = formatDate(item.dateModified);
          item.displayName = cursor.getString(nameColumn);
          item.size = cursor.getLong(sizeColumn);
          item.mimeType = cursor.getString(mimeTypeColumn);
          item.width = cursor.getInt(widthColumn);
          item.height = cursor.getInt(heightColumn);
          item.duration = 0;
          items.add(item);
        }
      } finally {
        cursor.close();
      }
    }

    return items;
  }

  /**
   * Same as getImages for the video collection, with DURATION added.
   */
  private ArrayList<MediaItem> getVideos() {
    ArrayList<MediaItem> items = new ArrayList<>();
    ContentResolver resolver = cordova.getActivity().getContentResolver();

    String[] projection = {
      MediaStore.Video.Media._ID,
      MediaStore.Video.Media.DATA,
      MediaStore.Video.Media.DATE_ADDED,
      MediaStore.Video.Media.DATE_MODIFIED,
      MediaStore.Video.Media.DISPLAY_NAME,
      MediaStore.Video.Media.SIZE,
      MediaStore.Video.Media.MIME_TYPE,
      MediaStore.Video.Media.WIDTH,
      MediaStore.Video.Media.HEIGHT,
      MediaStore.Video.Media.DURATION
    };

    String sortOrder = "COALESCE(" + MediaStore.Video.Media.DATE_MODIFIED + ", "
        + MediaStore.Video.Media.DATE_ADDED + ") DESC";

    Cursor cursor = resolver.query(
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        projection,
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Video.Media.IS_PENDING + " = 0" : null,
        null,
        sortOrder);

    if (cursor != null) {
      try {
        int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
        int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
        int dateAddedColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED);
        int dateModifiedColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED);
        int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
        int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
        int mimeTypeColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE);
        int widthColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH);
        int heightColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT);
        int durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);

        while (cursor.moveToNext()) {
          MediaItem item = new MediaItem();
          item.id = cursor.getLong(idColumn);
          item.type = "video";
          item.path = cursor.getString(dataColumn);
          long dateModified = cursor.getLong(dateModifiedColumn);
          long dateAdded = cursor.getLong(dateAddedColumn);
          item.dateModified = (dateModified > 0 ? dateModified : dateAdded) * 1000;
          item.dateModifiedStr = formatDate(item.dateModified);
          item.displayName = cursor.getString(nameColumn);
          item.size = cursor.getLong(sizeColumn);
          item.mimeType = cursor.getString(mimeTypeColumn);
          item.width = cursor.getInt(widthColumn);
          item.height = cursor.getInt(heightColumn);
          // DURATION is in milliseconds, as MediaStore stores it.
          item.duration = cursor.getLong(durationColumn);
          items.add(item);
        }
      } finally {
        cursor.close();
      }
    }

    return items;
  }

  /**
   * Counts rows through the cursor without reading them, with the same pending filter as
   * getImages, so it matches that list's size. A null cursor counts as 0.
   */
  private int getImageCount() {
    ContentResolver resolver = cordova.getActivity().getContentResolver();
    String[] projection = {MediaStore.Images.Media._ID};
    
    Cursor cursor = resolver.query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        projection,
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Images.Media.IS_PENDING + " = 0" : null,
        null,
        null);
    
    int count = 0;
    if (cursor != null) {
      count = cursor.getCount();
      cursor.close();
    }
    return count;
  }

  /**
   * Video counterpart of getImageCount, with the same filter as getVideos.
   */
  private int getVideoCount() {
    ContentResolver resolver = cordova.getActivity().getContentResolver();
    String[] projection = {MediaStore.Video.Media._ID};
    
    Cursor cursor = resolver.query(
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        projection,
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Video.Media.IS_PENDING + " = 0" : null,
        null,
        null);
    
    int count = 0;
    if (cursor != null) {
      count = cursor.getCount();
      cursor.close();
    }
    return count;
  }

  /**
   * A new SimpleDateFormat per call, since instances are not thread-safe and callers run on
   * several pool threads.
   */
  private String formatDate(long timestamp) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    return sdf.format(new Date(timestamp));
  }

  private void saveImage(final String filePath, final String album, final CallbackContext callbackContext) {
    cordova.getThreadPool().execute(new Runnable() {
      public void run() {
        try {
          logD("Write", "saveImage start: filePath=" + filePath + ", album=" + album);
          File sourceFile = getFileFromPath(filePath);
          if (sourceFile == null || !sourceFile.exists()) {
            logE("Write", "saveImage error: 文件不存在 " + filePath);
            callbackContext.error("文件不存在: " + filePath);
            return;
          }

          String savedPath = saveFileToGallery(sourceFile, "image", album);
          if (filePath.startsWith("content://")) {
            sourceFile.delete();
          }
          if (savedPath != null) {
            logD("Write", "saveImage success: savedPath=" + savedPath);
            // A new entry changes album listings, so the shared cache is dropped and the next
            // getMediaListByAlbum reloads from MediaStore.
            invalidateQueryCache();
            JSONObject result = new JSONObject();
            result.put("id", savedPath);
            result.put("success", true);
            callbackContext.success(result);
          } else {
            logE("Write", "saveImage error: saveFileToGallery 返回 null");
            callbackContext.error("保存图片失败");
          }
        } catch (Exception e) {
          logE("Write", "saveImage exception: " + e.getMessage());
          callbackContext.error("保存图片失败: " + e.getMessage());
        }
      }
    });
  }

  /**
   * Mirror of saveImage through the video collection; saveFileToGallery records every saved video
   * as video/mp4.
   */
  private void saveVideo(final String filePath, final String album, final CallbackContext callbackContext) {
    cordova.getThreadPool().execute(new Runnable() {
      public void run() {
        try {
          logD("Write", "saveVideo start: filePath=" + filePath + ", album=" + album);
          File sourceFile = getFileFromPath(filePath);
          if (sourceFile == null || !sourceFile.exists()) {
            logE("Write", "saveVideo error: 文件不存在 " + filePath);
            callbackContext.error("文件不存在: " + filePath);
            return;
          }

          String savedPath = saveFileToGallery(sourceFile, "video", album);
          if (filePath.startsWith("content://")) {
            sourceFile.delete();
          }
          if (savedPath != null) {
            logD("Write", "saveVideo success: savedPath=" + savedPath);
            invalidateQueryCache();
            JSONObject result = new JSONObject();
            result.put("id", savedPath);
            result.put("success", true);
            callbackContext.success(result);
          } else {
            logE("Write", "saveVideo error: saveFileToGallery 返回 null");
            callbackContext.error("保存视频失败");
          }
        } catch (Exception e) {
          logE("Write", "saveVideo exception: " + e.getMessage());
          callbackContext.error("保存视频失败: " + e.getMessage());
        }
      }
    });
  }

  /**
   * Duplicates an existing asset into the given album as a new gallery entry. On API 29+ the id is
   * looked up in images and then videos, and its bytes are copied to a cache file first. Older
   * versions read the file at its DATA path directly and infer the type from the extension. The
   * result's "id" is the source id, not the new entry's.
   */
  private void copyToAlbum(final long mediaId, final String album, final CallbackContext callbackContext) {
    cordova.getThreadPool().execute(new Runnable() {
      public void run() {
        try {
          logD("Write", "copyToAlbum start: mediaId=" + mediaId + ", album=" + album);
          File sourceFile;
          String mediaType;

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaUriInfo uriInfo = resolveMediaUriAndType(mediaId);
            if (uriInfo == null) {
              callbackContext.error("找不到指定的媒体资源");
              return;
            }
            // The temporary copy keeps the asset's display name, so the new entry gets the same
            // file name.
            sourceFile = copyUriToTempFile(uriInfo.uri);
            if (sourceFile == null || !sourceFile.exists()) {
              callbackContext.error("媒体文件不存在");
              return;
            }
            mediaType = uriInfo.type;
          } else {
            String path = getMediaPathById(mediaId);
            if (path == null) {
              callbackContext.error("找不到指定的媒体资源");
              return;
            }
            sourceFile = new File(path);
            if (!sourceFile.exists()) {
              callbackContext.error("媒体文件不存在");
              return;
            }
            mediaType = isVideoFile(path) ? "video" : "image";
          }

          String savedPath = saveFileToGallery(sourceFile, mediaType, album);
          // Only the API 29+ branch made a temporary copy; below that sourceFile is the original
          // file and must stay.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            sourceFile.delete();
          }
          if (savedPath != null) {
            logD("Write", "copyToAlbum success: mediaId=" + mediaId + ", album=" + album);
            invalidateQueryCache();
            JSONObject result = new JSONObject();
            result.put("id", String.valueOf(mediaId));
            result.put("album", album);
            result.put("success", true);
            callbackContext.success(result);
          } else {
            logE("Write", "copyToAlbum error: saveFileToGallery 返回 null");
            callbackContext.error("复制到相册失败");
          }
        } catch (Exception e) {
          logE("Write", "copyToAlbum exception: " + e.getMessage());
          callbackContext.error("复制失败: " + e.getMessage());
        }
      }
    });
  }

  /**
   * Writes an image asset to a new file in cache/export and returns its path, URL, name, size and
   * MIME type. With keepOriginalFormat the bytes are copied unchanged. Otherwise the image is
   * decoded, turned upright from EXIF and re-encoded as JPEG at the given quality.
   */
  private void exportImage(final long assetId, final double quality,
      final boolean keepOriginalFormat, final CallbackContext callbackContext) {
    cordova.getThreadPool().execute(new Runnable() {
      public void run() {
        try {
          logD("exportImage", "start assetId=" + assetId + ", quality=" + quality + ", keepOriginal=" + keepOriginalFormat);
          // Catches the -1 that parseAssetIdFromArgs returns for missing or unparsable ids.
          if (assetId <= 0) {
            logW("exportImage", "invalid assetId=" + assetId);
            callbackContext.error("资源ID不能为空");
            return;
          }

          // Looks only in the image collection and skips pending rows, so a video id is answered
          // as not found.
          MediaExportInfo exportInfo = queryMediaExportInfo(assetId, "image");
          if (exportInfo == null) {
            logW("exportImage", "resource not found, assetId=" + assetId);
            callbackContext.error("找不到指定的资源");
            return;
          }

          File tempDir = getExportTempDir();
          String outputFileName;
          String mimeType;
          File outputFile;

          if (keepOriginalFormat) {
            // MIME "image/png" gives "png" and "image/png". A null MIME with the name "a.JPEG"
            // gives "jpeg", which getImageMimeTypeForExtension reports as "image/jpeg".
            String extension = sanitizeExtension(
                getImageExtensionForMimeType(exportInfo.mimeType, exportInfo.displayName),
                "jpg");
            mimeType = getImageMimeTypeForExtension(extension);
            outputFileName = generateExportFileName(extension);
            outputFile = new File(tempDir, outputFileName);

            logD("exportImage", "keepOriginal=true, extension=" + extension + ", mimeType=" + mimeType);
            boolean copied = copyUriToExportFile(exportInfo.uri, outputFile, assetId, "image");
            if (!copied) {
              logE("exportImage", "copy original failed, uri=" + exportInfo.uri);
              callbackContext.error("无法获取图片数据");
              return;
            }
          } else {
            // The re-encode path always produces a JPEG, whatever the source format.
            outputFileName = generateExportFileName("jpg");
            outputFile = new File(tempDir, outputFileName);
            mimeType = "image/jpeg";

            logD("exportImage", "compress to JPEG, quality=" + quality);
            boolean compressed = compressImageToJpeg(assetId, exportInfo.uri, outputFile, quality);
            if (!compressed) {
              logE("exportImage", "compress failed, uri=" + exportInfo.uri);
              callbackContext.error("无法获取图片数据");
              return;
            }
          }

          logD("exportImage", "success path=" + outputFile.getAbsolutePath() + ", size=" + outputFile.length() + ", mimeType=" + mimeType);
          // buildExportResult reads the file size after writing, so fileSize matches what is on
          // disk.
          callbackContext.success(buildExportResult(outputFile, outputFileName, mimeType));
        } catch (Exception e) {
          logE("exportImage", "exception: " + e.getMessage());
          callbackContext.error("导出图片失败: " + e.getMessage());
        }
      }
    });
  }

  /**
   * Copies a video asset unchanged into cache/export and returns the same fields as exportImage,
   * without transcoding.
   */
  private void exportVideo(final long assetId, final CallbackContext callbackContext) {
    cordova.getThreadPool().execute(new Runnable() {
      public void run() {
        try {
          logD("exportVideo", "start assetId=" + assetId);
          if (assetId <= 0) {
            logW("exportVideo", "invalid assetId=" + assetId);
            callbackContext.error("资源ID不能为空");
            return;
          }

          MediaExportInfo exportInfo = queryMediaExportInfo(assetId, "video");
          if (exportInfo == null) {
            logW("exportVideo", "resource not found, assetId=" + assetId);
            callbackContext.error("找不到指定的资源");
            return;
          }

          // The extension comes from the display name first and the MIME type second, is
          // sanitized, and falls back to "mp4".
          String extension = sanitizeExtension(getVideoExtension(exportInfo.mimeType, exportInfo.displayName), "mp4");
          // Video-only lookup; an extension it does not know, such as "mkv", is reported as
          // "video/quicktime".
          String mimeType = getMimeTypeForExtension(extension);

          String outputFileName = generateExportFileName(extension);
          File outputFile = new File(getExportTempDir(), outputFileName);

          logD("exportVideo", "extension=" + extension + ", mimeType=" + mimeType + ", displayName=" + exportInfo.displayName);
          boolean copied = copyUriToExportFile(exportInfo.uri, outputFile, assetId, "video");
          if (!copied) {
            logE("exportVideo", "copy failed, uri=" + exportInfo.uri);
            callbackContext.error("无法获取视频数据");
            return;
          }

          logD("exportVideo", "success path=" + outputFile.getAbsolutePath() + ", size=" + outputFile.length() + ", mimeType=" + mimeType);
          callbackContext.success(buildExportResult(outputFile, outputFileName, mimeType));
        } catch (Exception e) {
          logE("exportVideo", "exception: " + e.getMessage());
          callbackContext.error("导出视频失败: " + e.getMessage());
        }
      }
    });
  }

  /**
   * Reads an asset id that may arrive as a number or a string. Numbers are truncated, so 12.9
   * becomes 12, and strings are trimmed, so " 42 " becomes 42. Null, blank, non-numeric or boolean
   * values, and an index past the end of the array, all give -1.
   */
  private long parseAssetIdFromArgs(JSONArray args, int index) {
    try {
      if (args.isNull(index)) {
        logW("parseAssetIdFromArgs", "null value at index=" + index);
        return -1;
      }
      Object value = args.get(index);
      if (value instanceof Number) {
        long parsed = ((Number) value).longValue();
        logD("parseAssetIdFromArgs", "parsed numeric assetId=" + parsed);
        return parsed;
      }

      String stringValue = args.getString(index);
      if (stringValue == null || stringValue.trim().isEmpty()) {
        logW("parseAssetIdFromArgs", "empty string at index=" + index);
        return -1;
      }
      long parsed = Long.parseLong(stringValue.trim());
      logD("parseAssetIdFromArgs", "parsed string assetId=" + parsed);
      return parsed;
    } catch (Exception e) {
      logW("parseAssetIdFromArgs", "parse failed at index=" + index + ": " + e.getMessage());
      return -1;
    }
  }

  /**
   * Export directory under the app cache. The mkdirs result is only logged, so a failed creation
   * shows up later as a write failure.
   */
  private File getExportTempDir() {
    File tempDir = new File(cordova.getActivity().getCacheDir(), "export");
    if (!tempDir.exists()) {
      boolean created = tempDir.mkdirs();
      logD("getExportTempDir", "mkdirs=" + created + ", path=" + tempDir.getAbsolutePath());
    } else {
      logD("getExportTempDir", "reuse path=" + tempDir.getAbsolutePath());
    }
    return tempDir;
  }

  /**
   * A random UUID keeps repeated exports of the same asset from overwriting each other.
   */
  private String generateExportFileName(String extension) {
    return "export_" + UUID.randomUUID().toString() + "." + extension;
  }

  private JSONObject buildExportResult(File outputFile, String fileName, String mimeType) throws JSONException {
    JSONObject result = new JSONObject();
    result.put("filePath", outputFile.getAbsolutePath());
    result.put("fileURL", "file://" + outputFile.getAbsolutePath());
    result.put("fileName", fileName);
    result.put("fileSize", outputFile.length());
    result.put("mimeType", mimeType);
    return result;
  }

  /**
   * Row data needed to export one asset; uri is composed from the collection and the id.
   */
  private static class MediaExportInfo {
    Uri uri;
    String mimeType;
    String displayName;
    String type;
  }

  /**
   * Looks up one asset by id in the collection named by expectedType. Any other type returns null,
   * which callers report as not found.
   */
  private MediaExportInfo queryMediaExportInfo(long assetId, String expectedType) {
    logD("queryMediaExportInfo", "mediaId=" + assetId + ", expectedType=" + expectedType);
    ContentResolver cr = cordova.getActivity().getContentResolver();
    // Despite its name, the selection also holds the id clause, and on API 29+ it excludes pending
    // rows. MediaColumns names are used because the image and video tables share those columns.
    String pendingFilter = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        ? MediaStore.MediaColumns._ID + " = ?" + " AND " + MediaStore.MediaColumns.IS_PENDING + " = 0"
        : MediaStore.MediaColumns._ID + " = ?";
    String[] selectionArgs = new String[]{String.valueOf(assetId)};

    if ("image".equals(expectedType)) {
      MediaExportInfo info = querySingleMediaExportInfo(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
          assetId, "image", new String[]{
              MediaStore.Images.Media._ID,
              MediaStore.Images.Media.MIME_TYPE,
              MediaStore.Images.Media.DISPLAY_NAME
          }, pendingFilter, selectionArgs);
      if (info == null) {
        logW("queryMediaExportInfo", "image not found, mediaId=" + assetId);
      }
      return info;
    }
    if ("video".equals(expectedType)) {
      MediaExportInfo info = querySingleMediaExportInfo(cr, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
          assetId, "video", new String[]{
              MediaStore.Video.Media._ID,
              MediaStore.Video.Media.MIME_TYPE,
              MediaStore.Video.Media.DISPLAY_NAME
          }, pendingFilter, selectionArgs);
      if (info == null) {
        logW("queryMediaExportInfo", "video not found, mediaId=" + assetId);
      }
      return info;
    }
    logW("queryMediaExportInfo", "unsupported expectedType=" + expectedType);
    return null;
  }

  /**
   * Runs the query and builds the result from the first row; the uri comes from the collection and
   * id, not from the cursor. Missing MIME or name columns give null fields, which the extension
   * helpers treat as unknown.
   */
  private MediaExportInfo querySingleMediaExportInfo(ContentResolver cr, Uri collectionUri, long assetId,
      String type, String[] projection, String selection, String[] selectionArgs) {
    Cursor cursor = cr.query(collectionUri, projection, selection, selectionArgs, null);
    if (cursor == null) {
      logW("querySingleMediaExportInfo", "cursor null, mediaId=" + assetId + ", type=" + type);
      return null;
    }
    try {
      if (!cursor.moveToFirst()) {
        logD("querySingleMediaExportInfo", "no row, mediaId=" + assetId + ", type=" + type);
        return null;
      }
      MediaExportInfo info = new MediaExportInfo();
      info.uri = ContentUris.withAppendedId(collectionUri, assetId);
      info.type = type;
      int mimeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
      int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
      info.mimeType = mimeIndex >= 0 ? cursor.getString(mimeIndex) : null;
      info.displayName = nameIndex >= 0 ? cursor.getString(nameIndex) : null;
      logD("querySingleMediaExportInfo", "found mediaId=" + assetId + ", type=" + type
          + ", mimeType=" + info.mimeType + ", displayName=" + info.displayName + ", uri=" + info.uri);
      return info;
    } finally {
      cursor.close();
    }
  }

  /**
   * Fills outputFile from the asset's content URI. Only below API 29 does a failure fall back to
   * the file at its DATA path, and only when that file exists and is readable.
   */
  private boolean copyUriToExportFile(Uri sourceUri, File outputFile, long assetId, String mediaType) {
    logD("copyUriToExportFile", "start uri=" + sourceUri + ", dest=" + outputFile.getAbsolutePath() + ", mediaId=" + assetId + ", mediaType=" + mediaType);
    if (copyUriToExportFile(sourceUri, outputFile)) {
      logD("copyUriToExportFile", "content uri copy success, size=" + outputFile.length());
      return true;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      logW("copyUriToExportFile", "content uri copy failed, no legacy fallback on sdk=" + Build.VERSION.SDK_INT);
      return false;
    }

    String legacyPath = getMediaPathById(assetId, mediaType);
    if (!canReadLegacyPath(legacyPath)) {
      logW("copyUriToExportFile", "legacy path unavailable, path=" + legacyPath);
      return false;
    }

    logD("copyUriToExportFile", "fallback to legacy path=" + legacyPath);
    boolean copied = copyFileToExportFile(new File(legacyPath), outputFile);
    if (copied) {
      logD("copyUriToExportFile", "legacy copy success, size=" + outputFile.length());
    }
    return copied;
  }

  /**
   * Streams a content URI into outputFile in 8 KB chunks. Success needs a non-empty result, so an
   * empty source counts as failure, and an exception deletes the partial file. Both streams are
   * closed in finally.
   */
  private boolean copyUriToExportFile(Uri sourceUri, File outputFile) {
    InputStream inputStream = null;
    FileOutputStream outputStream = null;
    try {
      inputStream = cordova.getActivity().getContentResolver().openInputStream(sourceUri);
      if (inputStream == null) {
        logW("copyUriToExportFile", "openInputStream returned null, uri=" + sourceUri);
        return false;
      }
      outputStream = new FileOutputStream(outputFile);
      byte[] buffer = new byte[8192];
      int bytesRead;
      while ((bytesRead = inputStream.read(buffer)) > 0) {
        outputStream.write(buffer, 0, bytesRead);
      }
      outputStream.flush();
      boolean success = outputFile.exists() && outputFile.length() > 0;
      if (!success) {
        logW("copyUriToExportFile", "copied file empty, uri=" + sourceUri);
      }
      return success;
    } catch (Exception e) {
      logE("copyUriToExportFile", "failed uri=" + sourceUri + ": " + e.getMessage());
      if (outputFile.exists()) {
        outputFile.delete();
      }
      return false;
    } finally {
      if (inputStream != null) {
        try { inputStream.close(); } catch (Exception ignored) {}
      }
      if (outputStream != null) {
        try { outputStream.close(); } catch (Exception ignored) {}
      }
    }
  }

  /**
   * Decodes the whole image at full resolution, rotates it upright from EXIF and writes it as a
   * JPEG. Below API 29 a failed stream decode is retried from the DATA path. The bitmap is
   * recycled in finally, after compress has finished with it.
   */
  private boolean compressImageToJpeg(long assetId, Uri uri, File outputFile, double quality) {
    Bitmap bitmap = null;
    InputStream inputStream = null;
    FileOutputStream outputStream = null;
    try {
      logD("compressImageToJpeg", "start mediaId=" + assetId + ", uri=" + uri + ", quality=" + quality + ", dest=" + outputFile.getAbsolutePath());
      inputStream = cordova.getActivity().getContentResolver().openInputStream(uri);
      if (inputStream != null) {
        bitmap = BitmapFactory.decodeStream(inputStream);
      }
      // On API 29+ a failed decode goes straight to the null check and returns false. When the
      // stream decode works, the EXIF orientation is read from the URI through a second stream.
      if (bitmap == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        String legacyPath = getMediaPathById(assetId, "image");
        logD("compressImageToJpeg", "decodeStream failed, try legacy path=" + legacyPath);
        if (canReadLegacyPath(legacyPath)) {
          bitmap = BitmapFactory.decodeFile(legacyPath);
          if (bitmap != null) {
            int rotation = getExifRotation(legacyPath);
            bitmap = applyExifRotation(bitmap, rotation);
          }
        }
      } else if (bitmap != null) {
        int rotation = getExifRotation(uri);
        bitmap = applyExifRotation(bitmap, rotation);
      }
      if (bitmap == null) {
        logW("compressImageToJpeg", "bitmap decode failed, mediaId=" + assetId);
        return false;
      }

      // Clamped to 0..1 and scaled to the 0..100 JPEG setting: 0.8 gives 80, 0.855 rounds to 86,
      // 1.7 gives 100 and -0.2 gives 0.
      int qualityInt = (int) Math.round(Math.max(0.0, Math.min(1.0, quality)) * 100.0);
      logD("compressImageToJpeg", "jpegQuality=" + qualityInt + ", bitmap=" + bitmap.getWidth() + "x" + bitmap.getHeight());
      outputStream = new FileOutputStream(outputFile);
      boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, qualityInt, outputStream);
      outputStream.flush();

      boolean result = compressed && outputFile.exists() && outputFile.length() > 0;
      if (result) {
        logD("compressImageToJpeg", "success size=" + outputFile.length());
      } else {
        logW("compressImageToJpeg", "compress failed or empty output");
      }
      return result;
    } catch (Exception e) {
      logE("compressImageToJpeg", "failed mediaId=" + assetId + ": " + e.getMessage());
      if (outputFile.exists()) {
        outputFile.delete();
      }
      return false;
    } finally {
      if (bitmap != null && !bitmap.isRecycled()) {
        bitmap.recycle();
      }
      if (inputStream != null) {
        try { inputStream.close(); } catch (Exception ignored) {}
      }
      if (outputStream != null) {
        try { outputStream.close(); } catch (Exception ignored) {}
      }
    }
  }

  /**
   * Local-file counterpart of the two-argument copyUriToExportFile, used for the pre-29 DATA path
   * fallback, with the same non-empty success rule.
   */
  private boolean copyFileToExportFile(File sourceFile, File outputFile) {
    logD("copyFileToExportFile", "start source=" + sourceFile.getAbsolutePath() + ", dest=" + outputFile.getAbsolutePath());
    FileInputStream inputStream = null;
    FileOutputStream outputStream = null;
    try {
      inputStream = new FileInputStream(sourceFile);
      outputStream = new FileOutputStream(outputFile);
      byte[] buffer = new byte[8192];
      int bytesRead;
      while ((bytesRead = inputStream.read(buffer)) > 0) {
        outputStream.write(buffer, 0, bytesRead);
      }
      outputStream.flush();
      boolean success = outputFile.exists() && outputFile.length() > 0;
      if (success) {
        logD("copyFileToExportFile", "success size=" + outputFile.length());
      } else {
        logW("copyFileToExportFile", "output empty");
      }
      return success;
    } catch (Exception e) {
      logE("copyFileToExportFile", "failed source=" + sourceFile.getAbsolutePath() + ": " + e.getMessage());
      if (outputFile.exists()) {
        outputFile.delete();
      }
      return false;
    } finally {
      if (inputStream != null) {
        try { inputStream.close(); } catch (Exception ignored) {}
      }
      if (outputStream != null) {
        try { outputStream.close(); } catch (Exception ignored) {}
      }
    }
  }

  /**
   * Lower-cases, drops every character outside a-z and 0-9 and keeps at most 10 characters, so
   * "JP-G" becomes "jpg"; null, "" or "@@" return the fallback.
   */
  private String sanitizeExtension(String extension, String fallback) {
    if (extension == null || extension.isEmpty()) {
      return fallback;
    }
    String normalized = extension.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
    if (normalized.isEmpty()) {
      return fallback;
    }
    if (normalized.length() > 10) {
      return normalized.substring(0, 10);
    }
    return normalized;
  }

  /**
   * Reads the DATA path for one id from the image collection, or from the video collection when
   * mediaType is "video"; null when no row matches.
   */
  private String getMediaPathById(long assetId, String mediaType) {
    logD("getMediaPathById", "mediaId=" + assetId + ", mediaType=" + mediaType);
    ContentResolver resolver = cordova.getActivity().getContentResolver();
    Uri collectionUri = "video".equals(mediaType)
        ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    String[] projection = {MediaStore.MediaColumns.DATA};
    String selection = MediaStore.MediaColumns._ID + " = ?";
    String[] selectionArgs = new String[]{String.valueOf(assetId)};
    Cursor cursor = resolver.query(collectionUri, projection, selection, selectionArgs, null);
    if (cursor != null) {
      try {
        if (cursor.moveToFirst()) {
          String path = cursor.getString(0);
          logD("getMediaPathById", "found path=" + path);
          return path;
        }
      } finally {
        cursor.close();
      }
    }
    logW("getMediaPathById", "path not found, mediaId=" + assetId + ", mediaType=" + mediaType);
    return null;
  }

  /**
   * Substring tests run in a fixed order, so "image/heic-sequence" still yields "heic". An
   * unrecognised MIME such as "image/gif" falls back to the name's extension, then to "jpg".
   */
  private String getImageExtensionForMimeType(String mimeType, String displayName) {
    if (mimeType != null) {
      String lower = mimeType.toLowerCase(Locale.US);
      if (lower.contains("png")) return "png";
      if (lower.contains("heic")) return "heic";
      if (lower.contains("heif")) return "heif";
      if (lower.contains("jpeg") || lower.contains("jpg")) return "jpg";
      if (lower.contains("webp")) return "webp";
    }
    String nameExt = getExtensionFromFileName(displayName);
    if (nameExt != null) return nameExt;
    return "jpg";
  }

  /**
   * Only png, heic, heif and webp are recognised; anything else, including null or "gif", reports
   * "image/jpeg". saveFileToGallery also uses this for the MIME of saved images.
   */
  private String getImageMimeTypeForExtension(String extension) {
    if (extension == null) return "image/jpeg";
    String lower = extension.toLowerCase(Locale.US);
    if ("png".equals(lower)) return "image/png";
    if ("heic".equals(lower)) return "image/heic";
    if ("heif".equals(lower)) return "image/heif";
    if ("webp".equals(lower)) return "image/webp";
    return "image/jpeg";
  }

  /**
   * The name's extension wins over the MIME type. The name "clip" without a dot and MIME
   * "video/quicktime" give "mov"; no usable input gives "mp4".
   */
  private String getVideoExtension(String mimeType, String displayName) {
    String nameExt = getExtensionFromFileName(displayName);
    if (nameExt != null) return nameExt;
    if (mimeType != null) {
      String lower = mimeType.toLowerCase(Locale.US);
      if (lower.contains("mp4")) return "mp4";
      if (lower.contains("quicktime") || lower.contains("mov")) return "mov";
      if (lower.contains("m4v")) return "m4v";
      if (lower.contains("avi") || lower.contains("x-msvideo")) return "avi";
      if (lower.contains("webm")) return "webm";
      if (lower.contains("3gp")) return "3gp";
    }
    return "mp4";
  }

  /**
   * Returns the text after the last dot, lower-cased: "a.tar.gz" gives "gz" and ".hidden" gives
   * "hidden". A trailing dot, no dot, null or an empty name gives null.
   */
  private String getExtensionFromFileName(String fileName) {
    if (fileName != null && !fileName.isEmpty()) {
      int lastDot = fileName.lastIndexOf('.');
      if (lastDot >= 0 && lastDot < fileName.length() - 1) {
        return fileName.substring(lastDot + 1).toLowerCase(Locale.US);
      }
    }
    return null;
  }

  private String getMimeTypeForExtension(String extension) {
    if (extension == null) return "video/quicktime";
    String lower = extension.toLowerCase(Locale.US);
    if ("mov".equals(lower)) return "video/quicktime";
    if ("mp4".equals(lower)) return "video/mp4";
    if ("m4v".equals(lower)) return "video/x-m4v";
    if ("avi".equals(lower)) return "video/x-msvideo";
    if ("webm".equals(lower)) return "video/webm";
    if ("3gp".equals(lower)) return "video/3gpp";
    return "video/quicktime";
  }

  private File getFileFromPath(String path) {
    if (path == null || path.isEmpty()) {
      return null;
    }

    if (path.startsWith("file://")) {
      path = path.substring(7);
    }

    if (path.startsWith("content://")) {
      return copyContentToTempFile(path);
    }

    return new File(path);
  }

  private File copyContentToTempFile(String contentUriStr) {
    return copyUriToTempFile(Uri.parse(contentUriStr));
  }

  /**
   * Copies a content URI into cache/content_temp under the item's display name, or "content_" plus
   * the current time when none is found. Returns the file, or null on any failure. A later copy
   * with the same name overwrites the earlier one, and the finally block closes both streams
   * before the caller gets the file.
   */
  private File copyUriToTempFile(Uri contentUri) {
    InputStream fis = null;
    FileOutputStream fos = null;
    try {
      ContentResolver resolver = cordova.getActivity().getContentResolver();

      String displayName = null;
      Cursor cursor = resolver.query(contentUri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
      if (cursor != null) {
        try {
          if (cursor.moveToFirst()) {
            displayName = cursor.getString(0);
          }
        } finally {
          cursor.close();
        }
      }
      if (displayName == null) {
        displayName = "content_" + System.currentTimeMillis();
      }

      File tempDir = new File(cordova.getActivity().getCacheDir(), "content_temp");
      if (!tempDir.exists()) {
        tempDir.mkdirs();
      }
      // getName keeps only the last path segment, and "." or ".." are replaced, so the copy is
      // always created directly inside content_temp.
      String fileName = new File(displayName).getName();
      if (fileName.isEmpty() || ".".equals(fileName) || "..".equals(fileName)) {
        fileName = "content_" + System.currentTimeMillis();
      }
      File tempFile = new File(tempDir, fileName);

      fis = resolver.openInputStream(contentUri);
      if (fis == null) {
        return null;
      }
      fos = new FileOutputStream(tempFile);

      byte[] buffer = new byte[8192];
      int length;
      while ((length = fis.read(buffer)) > 0) {
        fos.write(buffer, 0, length);
      }

      return tempFile;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } finally {
      if (fis != null) {
        try { fis.close(); } catch (Exception ignored) {}
      }
      if (fos != null) {
        try { fos.close(); } catch (Exception ignored) {}
      }
    }
  }

  /**
   * Returns the DATA path for an id, trying the image collection first and the video collection
   * second; null when neither holds the id.
   */
  private String getMediaPathById(long assetId) {
    ContentResolver resolver = cordova.getActivity().getContentResolver();

    Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    String[] projection = {MediaStore.MediaColumns.DATA};
    String selection = MediaStore.MediaColumns._ID + " = ?";
    String[] selectionArgs = {String.valueOf(assetId)};
    Cursor cursor = resolver.query(imagesUri, projection, selection, selectionArgs, null);

    if (cursor != null) {
      try {
        if (cursor.moveToFirst()) {
          return cursor.getString(0);
        }
      } finally {
        cursor.close();
      }
    }

    Uri videosUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    cursor = resolver.query(videosUri, projection, selection, selectionArgs, null);
    if (cursor != null) {
      try {
        if (cursor.moveToFirst()) {
          return cursor.getString(0);
        }
      } finally {
        cursor.close();
      }
    }

    return null;
  }

  /**
   * Content URI for an id in the video collection, or in the image collection for any other type.
   */
  private Uri getMediaContentUri(long assetId, String mediaType) {
    if ("video".equals(mediaType)) {
      return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, assetId);
    }
    return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, assetId);
  }

  /**
   * Which collection an id was found in, together with its content URI.
   */
  private static class MediaUriInfo {
    Uri uri;
    String type;
  }

  /**
   * Only checks that the id exists, images first and then videos, and returns that collection's
   * URI. The type it reports decides how copyToAlbum saves the copy.
   */
  private MediaUriInfo resolveMediaUriAndType(long assetId) {
    ContentResolver resolver = cordova.getActivity().getContentResolver();
    String selection = MediaStore.MediaColumns._ID + " = ?";
    String[] selectionArgs = {String.valueOf(assetId)};

    Cursor cursor = resolver.query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        new String[]{MediaStore.MediaColumns._ID},
        selection, selectionArgs, null);
    if (cursor != null) {
      try {
        if (cursor.moveToFirst()) {
          MediaUriInfo info = new MediaUriInfo();
          info.uri = getMediaContentUri(assetId, "image");
          info.type = "image";
          return info;
        }
      } finally {
        cursor.close();
      }
    }

    cursor = resolver.query(
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        new String[]{MediaStore.MediaColumns._ID},
        selection, selectionArgs, null);
    if (cursor != null) {
      try {
        if (cursor.moveToFirst()) {
          MediaUriInfo info = new MediaUriInfo();
          info.uri = getMediaContentUri(assetId, "video");
          info.type = "video";
          return info;
        }
      } finally {
        cursor.close();
      }
    }

    return null;
  }

  /**
   * Extension check for the pre-29 copyToAlbum path; any other extension counts as an image.
   * Lower-casing uses the default locale.
   */
  private boolean isVideoFile(String path) {
    String lowerPath = path.toLowerCase();
    return lowerPath.endsWith(".mp4")
        || lowerPath.endsWith(".3gp")
        || lowerPath.endsWith(".avi")
        || lowerPath.endsWith(".mov")
        || lowerPath.endsWith(".mkv")
        || lowerPath.endsWith(".webm");
  }

  /**
   * Inserts a new MediaStore row for sourceFile, streams the file into it and returns the row's
   * content URI as a string, or null on failure. On API 29+ the row is placed by RELATIVE_PATH and
   * stays IS_PENDING until the bytes are written; below 29 an album sets an explicit DATA path
   * under public DCIM. When anything fails after the insert, the code tries to delete the row.
   */
  private String saveFileToGallery(File sourceFile, String mediaType, String album) {
    FileInputStream fis = null;
    OutputStream fos = null;
    Uri uri = null;
    try {
      ContentResolver resolver = cordova.getActivity().getContentResolver();
      ContentValues values = new ContentValues();

      String fileName = sourceFile.getName();
      // MediaStore date columns are in seconds.
      long now = System.currentTimeMillis() / 1000;

      if (mediaType.equals("image")) {
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        // MIME comes from the file name: "photo.PNG" gives image/png, and a name without an
        // extension gives image/jpeg.
        values.put(MediaStore.Images.Media.MIME_TYPE, getImageMimeTypeForExtension(getExtensionFromFileName(fileName)));
        values.put(MediaStore.Images.Media.DATE_ADDED, now);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, now);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          String relativePath;
          if (album != null && !album.isEmpty()) {
            // With an album the file goes to DCIM/<album>, for example "DCIM/Trips"; without one,
            // to Pictures for images or Movies for videos.
            relativePath = Environment.DIRECTORY_DCIM + File.separator + album;
          } else {
            relativePath = Environment.DIRECTORY_PICTURES;
          }
          
          values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
          // A pending row is hidden from other apps and from this class's IS_PENDING = 0 queries
          // until the flag is cleared after the copy.
          values.put(MediaStore.Images.Media.IS_PENDING, 1);
        } else if (album != null && !album.isEmpty()) {
          // Below API 29 without an album no DATA is set and MediaStore chooses the location.
          values.put(MediaStore.MediaColumns.DATA, legacyAlbumPath(album, fileName));
        }
        
        uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
      } else {
        values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
        // Every saved video is recorded as video/mp4, whatever its real format.
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATE_ADDED, now);
        values.put(MediaStore.Video.Media.DATE_MODIFIED, now);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          String relativePath;
          if (album != null && !album.isEmpty()) {
            relativePath = Environment.DIRECTORY_DCIM + File.separator + album;
          } else {
            relativePath = Environment.DIRECTORY_MOVIES;
          }
          
          values.put(MediaStore.Video.Media.RELATIVE_PATH, relativePath);
          values.put(MediaStore.Video.Media.IS_PENDING, 1);
        } else if (album != null && !album.isEmpty()) {
          values.put(MediaStore.MediaColumns.DATA, legacyAlbumPath(album, fileName));
        }
        
        uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
      }

      if (uri == null) {
        return null;
      }

      fis = new FileInputStream(sourceFile);
      fos = resolver.openOutputStream(uri);
      
      byte[] buffer = new byte[8192];
      int length;
      while ((length = fis.read(buffer)) > 0) {
        fos.write(buffer, 0, length);
      }
      // The stream is closed before IS_PENDING is cleared, so every byte is committed before the
      // entry becomes visible. Setting fos to null stops finally from closing it a second time.
      fos.close();
      fos = null;
      
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
      }

      return uri.toString();
    } catch (Exception e) {
      e.printStackTrace();
      // Removes the inserted row after a failed copy; a failure of that delete is ignored.
      if (uri != null) {
        try { cordova.getActivity().getContentResolver().delete(uri, null, null); } catch (Exception ignored) {}
      }
      return null;
    } finally {
      if (fis != null) {
        try { fis.close(); } catch (Exception ignored) {}
      }
      if (fos != null) {
        try { fos.close(); } catch (Exception ignored) {}
      }
    }
  }

  /**
   * Pre-29 only: builds DCIM/<album>/<fileName> in public storage, creating the folder first
   * without checking the mkdirs result.
   */
  private String legacyAlbumPath(String album, String fileName) {
    File albumDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), album);
    albumDir.mkdirs();
    return new File(albumDir, fileName).getAbsolutePath();
  }

  /**
   * Resets every cache field together under the class lock, so a reader never sees a key paired
   * with an old list or fingerprint.
   */
  private void invalidateQueryCache() {
    synchronized (MediaGallery.class) {
      sCacheKey = null;
      sCachedItems = null;
      sCachedMaxImageId = -1;
      sCachedMaxVideoId = -1;
      sCachedLatestModified = -1;
      sCachedCount = -1;
    }
    logD("Cache", "query cache invalidated");
  }

  /**
   * Builds the fingerprint over exactly the rows getMediaListByAlbum would load for this albumId
   * and mediaType. An albumId matching none of the four forms queries nothing and yields all
   * zeros.
   */
  private AlbumFingerprint queryAlbumFingerprint(ContentResolver resolver,
      String albumId, String mediaType) {
    AlbumFingerprint fingerprint = new AlbumFingerprint();
    boolean queryImages = false;
    boolean queryVideos = false;
    String bucketId = null;

    if (albumId.equals("all")) {
      queryImages = mediaType.equals("all") || mediaType.equals("image");
      queryVideos = mediaType.equals("all") || mediaType.equals("video");
    } else if (albumId.equals("images")) {
      queryImages = mediaType.equals("all") || mediaType.equals("image");
    } else if (albumId.equals("video")) {
      queryVideos = mediaType.equals("all") || mediaType.equals("video");
    } else if (albumId.startsWith("bucket_")) {
      // Strips the seven-character "bucket_" prefix, so "bucket_123" gives "123".
      bucketId = albumId.substring(7);
      queryImages = mediaType.equals("all") || mediaType.equals("image");
      queryVideos = mediaType.equals("all") || mediaType.equals("video");
    }

    if (queryImages) {
      mergeTypeFingerprint(resolver, "image", bucketId, fingerprint);
    }
    if (queryVideos) {
      mergeTypeFingerprint(resolver, "video", bucketId, fingerprint);
    }
    return fingerprint;
  }

  /**
   * Adds one collection's rows to the fingerprint with two queries. The first reads ids in
   * descending order for the row count and the highest id; the second reads the newest
   * modification time. Both use the same bucket and pending filter as queryMediaItems, so they see
   * the same rows as the listing.
   */
  private void mergeTypeFingerprint(ContentResolver resolver, String type, String bucketId,
      AlbumFingerprint fingerprint) {
    Uri collectionUri = "image".equals(type)
        ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    String idColumn = "image".equals(type)
        ? MediaStore.Images.Media._ID
        : MediaStore.Video.Media._ID;
    String modifiedColumn = "image".equals(type)
        ? MediaStore.Images.Media.DATE_MODIFIED
        : MediaStore.Video.Media.DATE_MODIFIED;
    String addedColumn = "image".equals(type)
        ? MediaStore.Images.Media.DATE_ADDED
        : MediaStore.Video.Media.DATE_ADDED;

    StringBuilder selection = new StringBuilder();
    List<String> selectionArgsList = new ArrayList<>();

    if (bucketId != null) {
      selection.append(MediaStore.MediaColumns.BUCKET_ID);
      selection.append(" = ?");
      selectionArgsList.add(bucketId);
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      if (selection.length() > 0) selection.append(" AND ");
      selection.append(MediaStore.MediaColumns.IS_PENDING);
      selection.append(" = 0");
    }

    String selectionStr = selection.length() > 0 ? selection.toString() : null;
    String[] selectionArgs = selectionArgsList.isEmpty() ? null : selectionArgsList.toArray(new String[0]);

    // Descending id order puts the largest id in the first row.
    Cursor idCursor = resolver.query(collectionUri, new String[]{idColumn},
        selectionStr, selectionArgs,
        idColumn + " DESC");
    if (idCursor == null) {
      return;
    }
    try {
      fingerprint.count += idCursor.getCount();
      if (idCursor.moveToFirst()) {
        long topId = idCursor.getLong(0);
        if ("image".equals(type)) {
          if (topId > fingerprint.maxImageId) fingerprint.maxImageId = topId;
        } else {
          if (topId > fingerprint.maxVideoId) fingerprint.maxVideoId = topId;
        }
      }
    } finally {
      idCursor.close();
    }

    // Newest row first; its time is resolved with the same zero-fallback rule as item dates and
    // scaled to milliseconds, so it compares with the cached value.
    String orderClause = "COALESCE(" + modifiedColumn + ", " + addedColumn + ") DESC";
    Cursor modifiedCursor = resolver.query(collectionUri,
        new String[]{modifiedColumn, addedColumn},
        selectionStr, selectionArgs,
        orderClause);
    if (modifiedCursor != null) {
      try {
        if (modifiedCursor.moveToFirst()) {
          long modifiedSec = modifiedCursor.getLong(0);
          long addedSec = modifiedCursor.getLong(1);
          long resolvedSec = modifiedSec > 0 ? modifiedSec : addedSec;
          long resolvedMs = resolvedSec * 1000;
          if (resolvedMs > fingerprint.latestModifiedMs) {
            fingerprint.latestModifiedMs = resolvedMs;
          }
        }
      } finally {
        modifiedCursor.close();
      }
    }
  }

  /**
   * Returns the path of a JPEG thumbnail for one item, making it when needed, or null when every
   * strategy fails. Files are named thumb_<id>_<size>.jpg, and an existing non-empty file is
   * returned without decoding anything. On API 29+ three sources are tried in turn: the content
   * URI, the old MediaStore thumbnail and the DATA path. Older versions use only the DATA path.
   */
  private String generateThumbnail(long mediaId, String mediaType, int size, File thumbnailDir) {
    Bitmap thumbnail = null;
    try {
      String thumbnailName = "thumb_" + mediaId + "_" + size + ".jpg";
      File thumbnailFile = new File(thumbnailDir, thumbnailName);

      if (thumbnailFile.exists() && thumbnailFile.length() > 0) {
        return thumbnailFile.getAbsolutePath();
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        thumbnail = decodeThumbnailFromContentUri(mediaId, mediaType, size);
        if (thumbnail == null) {
          Log.w(TAG, "thumbnail contentUri failed: mediaId=" + mediaId + ", type=" + mediaType + ", sdk=" + Build.VERSION.SDK_INT);
          thumbnail = decodeThumbnailFromMediaStoreThumb(mediaId, mediaType, size);
        }
        if (thumbnail == null) {
          Log.w(TAG, "thumbnail MediaStoreThumb failed: mediaId=" + mediaId + ", type=" + mediaType + ", sdk=" + Build.VERSION.SDK_INT);
          thumbnail = decodeThumbnailFromLegacyPath(mediaId, mediaType, size);
        }
        if (thumbnail == null) {
          Log.w(TAG, "thumbnail all strategies failed: mediaId=" + mediaId + ", type=" + mediaType + ", sdk=" + Build.VERSION.SDK_INT);
        }
      } else {
        thumbnail = decodeThumbnailFromLegacyPath(mediaId, mediaType, size);
      }

      if (thumbnail == null) {
        return null;
      }

      FileOutputStream fos = null;
      try {
        fos = new FileOutputStream(thumbnailFile);
        // JPEG quality 80 for every list thumbnail.
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, fos);
      } finally {
        if (fos != null) {
          try { fos.close(); } catch (Exception ignored) {}
        }
      }
      return thumbnailFile.getAbsolutePath();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } finally {
      // Recycled in finally, after the file is written or when an error cut the work short.
      if (thumbnail != null && !thumbnail.isRecycled()) {
        thumbnail.recycle();
      }
    }
  }

  /**
   * Returns a map from item id to thumbnail path for one page and leaves out items whose thumbnail
   * failed. Items with a thumbnail already on disk are answered at once. The rest run on
   * sThumbnailExecutor while this thread waits on a latch sized to their count.
   */
  private HashMap<Long, String> generateThumbnailsParallel(
      ArrayList<MediaItem> items, int thumbnailSize, File thumbnailDir) {
    HashMap<Long, String> results = new HashMap<>();
    if (items == null || items.isEmpty()) {
      return results;
    }

    ArrayList<MediaItem> uncachedItems = new ArrayList<>();
    for (MediaItem item : items) {
      String thumbnailName = "thumb_" + item.id + "_" + thumbnailSize + ".jpg";
      File thumbnailFile = new File(thumbnailDir, thumbnailName);
      if (thumbnailFile.exists() && thumbnailFile.length() > 0) {
        results.put(item.id, thumbnailFile.getAbsolutePath());
      } else {
        uncachedItems.add(item);
      }
    }

    if (uncachedItems.isEmpty()) {
      return results;
    }

    final CountDownLatch latch = new CountDownLatch(uncachedItems.size());

    for (final MediaItem item : uncachedItems) {
      sThumbnailExecutor.execute(new Runnable() {
        public void run() {
          // Two retries allow up to three attempts, and a null result is retried as well. Only a
          // Throwable from the last attempt escapes to the outer catch; three null results just
          // leave the item out.
          final int maxRetries = 2;
          String thumbPath = null;
          try {
            for (int attempt = 0; attempt <= maxRetries; attempt++) {
              try {
                thumbPath = generateThumbnail(item.id, item.type, thumbnailSize, thumbnailDir);
                if (thumbPath != null) break;
              } catch (Throwable retryErr) {
                if (attempt < maxRetries) {
                  Log.w(TAG, "thumbnail retry " + (attempt + 1) + "/" + maxRetries + ": mediaId=" + item.id, retryErr);
                } else {
                  throw retryErr;
                }
              }
            }
            if (thumbPath != null) {
              // Pool threads write the shared map under its own lock; the calling thread reads it
              // only after latch.await, which makes these writes visible to it.
              synchronized (results) {
                results.put(item.id, thumbPath);
              }
            }
          } catch (Throwable t) {
            Log.w(TAG, "thumbnail task failed after retries: mediaId=" + item.id, t);
          } finally {
            // Counted down in finally so await returns even when a task fails.
            latch.countDown();
          }
        }
      });
    }

    try {
      latch.await();
    } catch (InterruptedException e) {
      // If interrupted, the partial map is returned while the remaining tasks keep running on the
      // pool.
      logW("Thumbnail", "parallel thumbnail generation interrupted");
    }

    return results;
  }

  /**
   * Content-URI strategy: videos use their first frame, images use loadThumbnail or a sampled
   * decode.
   */
  private Bitmap decodeThumbnailFromContentUri(long mediaId, String mediaType, int size) {
    Uri contentUri = getMediaContentUri(mediaId, mediaType);
    if (mediaType.equals("video")) {
      return decodeVideoThumbnailFromUri(contentUri, size);
    }
    return decodeImageThumbnailFromUri(contentUri, size);
  }

  /**
   * Legacy MediaStore thumbnail (MINI_KIND), cropped to a size×size square; the source bitmap is
   * recycled once the crop exists.
   */
  private Bitmap decodeThumbnailFromMediaStoreThumb(long mediaId, String mediaType, int size) {
    ContentResolver resolver = cordova.getActivity().getContentResolver();
    Bitmap thumbnail = null;
    try {
      if (mediaType.equals("video")) {
        thumbnail = MediaStore.Video.Thumbnails.getThumbnail(
            resolver, mediaId, MediaStore.Video.Thumbnails.MINI_KIND, null);
      } else {
        thumbnail = MediaStore.Images.Thumbnails.getThumbnail(
            resolver, mediaId, MediaStore.Images.Thumbnails.MINI_KIND, null);
      }
      if (thumbnail == null) {
        return null;
      }
      Bitmap cropped = cropCenterBitmap(thumbnail, size, size);
      thumbnail.recycle();
      return cropped;
    } catch (Exception e) {
      Log.w(TAG, "decodeThumbnailFromMediaStoreThumb failed: mediaId=" + mediaId + ", type=" + mediaType, e);
      if (thumbnail != null && !thumbnail.isRecycled()) {
        thumbnail.recycle();
      }
      return null;
    }
  }

  /**
   * True only for a non-empty path naming an existing, readable file.
   */
  private boolean canReadLegacyPath(String path) {
    if (path == null || path.isEmpty()) {
      return false;
    }
    try {
      File file = new File(path);
      return file.exists() && file.canRead();
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * DATA-path strategy. Videos go through ThumbnailUtils, shrink to fit 512×384 and are
   * center-cropped to a square. Images are decoded with a sample size and rotated from EXIF but
   * not cropped, so their shape follows the source.
   */
  private Bitmap decodeThumbnailFromLegacyPath(long mediaId, String mediaType, int size) {
    // The one-argument lookup searches images and then videos, whatever mediaType says.
    String path = getMediaPathById(mediaId);
    if (!canReadLegacyPath(path)) {
      return null;
    }

    if (mediaType.equals("video")) {
      Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(
          path, MediaStore.Images.Thumbnails.MINI_KIND);
      if (thumbnail == null) {
        return null;
      }
      if (thumbnail.getWidth() > 512 || thumbnail.getHeight() > 384) {
        // Fits within 512×384 keeping the aspect ratio: a 1920×1080 frame gets scale min(0.267,
        // 0.356) and becomes 512×288.
        float scale = Math.min(512f / thumbnail.getWidth(), 384f / thumbnail.getHeight());
        Bitmap scaled = Bitmap.createScaledBitmap(
            thumbnail,
            Math.round(thumbnail.getWidth() * scale),
            Math.round(thumbnail.getHeight() * scale),
            true);
        thumbnail.recycle();
        thumbnail = scaled;
      }
      Bitmap cropped = cropCenterBitmap(thumbnail, size, size);
      thumbnail.recycle();
      return cropped;
    }

    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, options);

    // Doubles the sample size while half the image still reaches the target on both sides. For
    // 4000×3000 and size 200 the halves are 2000 and 1500. The loop goes 1, 2, 4, 8 and stops when
    // 1500/8 is 187, so the decode is 500×375, with both sides at least 200.
    if (options.outWidth > size || options.outHeight > size) {
      int widthRatio = options.outWidth / 2;
      int heightRatio = options.outHeight / 2;
      int sampleSize = 1;
      while (widthRatio / sampleSize >= size && heightRatio / sampleSize >= size) {
        sampleSize *= 2;
      }
      options.inSampleSize = sampleSize;
    }

    options.inJustDecodeBounds = false;
    // RGB_565 halves memory per pixel compared with ARGB_8888 and drops transparency.
    options.inPreferredConfig = Bitmap.Config.RGB_565;
    Bitmap bitmap = BitmapFactory.decodeFile(path, options);
    if (bitmap != null) {
      int rotation = getExifRotation(path);
      bitmap = applyExifRotation(bitmap, rotation);
    }
    return bitmap;
  }

  /**
   * Image strategy for a content URI. On API 29+ the system loadThumbnail is tried first and its
   * result returned as is. Otherwise a bounds-only pass and a sampled pixel pass each open their
   * own stream, so each pass reads from the start.
   */
  private Bitmap decodeImageThumbnailFromUri(Uri contentUri, int size) {
    Bitmap bitmap = null;
    InputStream boundsStream = null;
    InputStream pixelStream = null;
    try {
      ContentResolver resolver = cordova.getActivity().getContentResolver();

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        bitmap = tryLoadThumbnail(resolver, contentUri, size);
        if (bitmap != null) {
          return bitmap;
        }
      }

      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      boundsStream = resolver.openInputStream(contentUri);
      if (boundsStream == null) {
        return null;
      }
      // If the header cannot be parsed, outWidth and outHeight stay -1 and no sample size is set.
      BitmapFactory.decodeStream(boundsStream, null, options);
      boundsStream.close();
      boundsStream = null;

      // Same sampling rule as decodeThumbnailFromLegacyPath.
      if (options.outWidth > size || options.outHeight > size) {
        int widthRatio = options.outWidth / 2;
        int heightRatio = options.outHeight / 2;
        int sampleSize = 1;
        while (widthRatio / sampleSize >= size && heightRatio / sampleSize >= size) {
          sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
      }

      options.inJustDecodeBounds = false;
      options.inPreferredConfig = Bitmap.Config.RGB_565;
      pixelStream = resolver.openInputStream(contentUri);
      if (pixelStream == null) {
        return null;
      }
      bitmap = BitmapFactory.decodeStream(pixelStream, null, options);
      pixelStream.close();
      pixelStream = null;

      if (bitmap != null) {
        int rotation = getExifRotation(contentUri);
        bitmap = applyExifRotation(bitmap, rotation);
      }
      return bitmap;
    } catch (Exception e) {
      Log.w(TAG, "decodeImageThumbnailFromUri failed", e);
      return null;
    } finally {
      if (boundsStream != null) {
        try { boundsStream.close(); } catch (Exception ignored) {}
      }
      if (pixelStream != null) {
        try { pixelStream.close(); } catch (Exception ignored) {}
      }
    }
  }

  /**
   * Takes the nearest sync frame at time 0 through a file descriptor, shrinks it to fit 512×384
   * and center-crops it to a size×size square. The retriever and descriptor are released in
   * finally.
   */
  private Bitmap decodeVideoThumbnailFromUri(Uri contentUri, int size) {
    ParcelFileDescriptor pfd = null;
    MediaMetadataRetriever retriever = null;
    Bitmap frame = null;
    try {
      pfd = cordova.getActivity().getContentResolver().openFileDescriptor(contentUri, "r");
      if (pfd == null) {
        return null;
      }
      retriever = new MediaMetadataRetriever();
      setRetrieverDataSource(retriever, pfd);
      frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
      if (frame == null) {
        return null;
      }
      if (frame.getWidth() > 512 || frame.getHeight() > 384) {
        float scale = Math.min(512f / frame.getWidth(), 384f / frame.getHeight());
        Bitmap scaled = Bitmap.createScaledBitmap(
            frame,
            Math.round(frame.getWidth() * scale),
            Math.round(frame.getHeight() * scale),
            true);
        frame.recycle();
        frame = scaled;
      }
      Bitmap cropped = cropCenterBitmap(frame, size, size);
      frame.recycle();
      frame = null;
      return cropped;
    } catch (Exception e) {
      Log.w(TAG, "decodeVideoThumbnailFromUri failed", e);
      if (frame != null && !frame.isRecycled()) {
        frame.recycle();
      }
      return null;
    } finally {
      if (retriever != null) {
        try { retriever.release(); } catch (Exception ignored) {}
      }
      if (pfd != null) {
        try { pfd.close(); } catch (Exception ignored) {}
      }
    }
  }

  /**
   * When the descriptor reports a positive size, the offset-and-length overload is used; otherwise
   * the size is unknown and the plain descriptor is passed.
   */
  private void setRetrieverDataSource(MediaMetadataRetriever retriever, ParcelFileDescriptor pfd) {
    long length = pfd.getStatSize();
    if (length > 0) {
      retriever.setDataSource(pfd.getFileDescriptor(), 0, length);
    } else {
      retriever.setDataSource(pfd.getFileDescriptor());
    }
  }

  /**
   * Calls ContentResolver.loadThumbnail, an API 29 method, by reflection, so no compile-time
   * reference to it is needed. Any failure, whether a missing method or an exception thrown by the
   * call, returns null, and the caller falls back to stream decoding.
   */
  private Bitmap tryLoadThumbnail(ContentResolver resolver, Uri imageUri, int size) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      return null;
    }
    try {
      return (Bitmap) ContentResolver.class
          .getMethod("loadThumbnail", Uri.class, Size.class, CancellationSignal.class)
          .invoke(resolver, imageUri, new Size(size, size), null);
    } catch (Exception e) {
      Log.w(TAG, "loadThumbnail failed, falling back to stream decode", e);
      return null;
    }
  }

  /**
   * Returns a new rotated bitmap and recycles the input, so callers use only the returned one. A
   * 90 or 270 rotation swaps width and height; zero rotation or an OutOfMemoryError returns the
   * input unchanged.
   */
  private Bitmap applyExifRotation(Bitmap bitmap, int rotation) {
    if (bitmap == null || rotation == 0) {
      return bitmap;
    }
    try {
      Matrix matrix = new Matrix();
      matrix.postRotate(rotation);
      Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
      bitmap.recycle();
      return rotated;
    } catch (OutOfMemoryError e) {
      return bitmap;
    }
  }

  /**
   * Scales the source to cover the target and keeps the centre. For 512×288 into 200×200 the scale
   * is max(0.391, 0.694) = 0.694, giving a 288×288 source window at x 112, y 0, drawn into
   * 200×200. The source is not recycled here; callers do that.
   */
  private Bitmap cropCenterBitmap(Bitmap source, int targetW, int targetH) {
    int srcW = source.getWidth();
    int srcH = source.getHeight();
    float scale = Math.max((float) targetW / srcW, (float) targetH / srcH);

    int cropW = Math.round(targetW / scale);
    int cropH = Math.round(targetH / scale);
    int x = (srcW - cropW) / 2;
    int y = (srcH - cropH) / 2;

    Bitmap dest = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.RGB_565);
    Canvas canvas = new Canvas(dest);
    Rect srcRect = new Rect(x, y, x + cropW, y + cropH);
    Rect destRect = new Rect(0, 0, targetW, targetH);
    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    canvas.drawBitmap(source, srcRect, destRect, paint);
    return dest;
  }

  /**
   * Saves one video frame as a JPEG in cache/video_thumbnails and returns its path, URL, name and
   * size. width and height scale the frame exactly, ignoring aspect ratio, only when both are
   * positive. atTime is in seconds, and quality goes straight to JPEG compression. Each call
   * writes a new file named by the current time.
   */
  private void getVideoThumbnail(final String videoUri, final JSONObject options,
      final CallbackContext callbackContext) {
    cordova
        .getThreadPool()
        .execute(
            new Runnable() {
              public void run() {
                MediaMetadataRetriever retriever = null;
                ParcelFileDescriptor pfd = null;
                Bitmap frame = null;
                FileOutputStream fos = null;
                try {
                  if (videoUri.startsWith("content://")) {
                    Uri uri = Uri.parse(videoUri);
                    pfd = cordova.getActivity().getContentResolver().openFileDescriptor(uri, "r");
                    if (pfd == null) {
                      callbackContext.error("无法打开视频文件: " + videoUri);
                      return;
                    }
                    retriever = new MediaMetadataRetriever();
                    setRetrieverDataSource(retriever, pfd);
                  } else {
                    File videoFile = getFileFromPath(videoUri);
                    if (videoFile == null || !videoFile.exists()) {
                      callbackContext.error("视频文件不存在: " + videoUri);
                      return;
                    }
                    retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(videoFile.getAbsolutePath());
                  }

                  int width = options.optInt("width", 0);
                  int height = options.optInt("height", 0);
                  long atTime = options.optLong("atTime", 0);
                  int quality = options.optInt("quality", 80);

                  // atTime 以秒为单位，getFrameAtTime 需要微秒
                  if (atTime > 0) {
                    // atTime 3 becomes 3,000,000 µs; the nearest sync frame can sit away from that
                    // exact time.
                    frame = retriever.getFrameAtTime(atTime * 1000000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                  } else {
                    frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                  }

                  if (frame == null) {
                    callbackContext.error("无法提取视频封面");
                    return;
                  }

                  // A single positive dimension is ignored and the native frame size is kept.
                  if (width > 0 && height > 0) {
                    Bitmap scaledFrame = Bitmap.createScaledBitmap(frame, width, height, true);
                    frame.recycle();
                    frame = scaledFrame;
                  }

                  File thumbnailDir = new File(cordova.getActivity().getCacheDir(), "video_thumbnails");
                  if (!thumbnailDir.exists()) {
                    thumbnailDir.mkdirs();
                  }

                  String thumbnailName = "thumb_" + System.currentTimeMillis() + ".jpg";
                  File thumbnailFile = new File(thumbnailDir, thumbnailName);

                  fos = new FileOutputStream(thumbnailFile);
                  frame.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                  try { fos.close(); } catch (Exception ignored) {}
                  fos = null;

                  // The reported width and height are those of the saved frame, after any scaling.
                  int actualWidth = frame.getWidth();
                  int actualHeight = frame.getHeight();
                  frame.recycle();
                  frame = null;

                  JSONObject result = new JSONObject();
                  result.put("filePath", thumbnailFile.getAbsolutePath());
                  result.put("fileURL", "file://" + thumbnailFile.getAbsolutePath());
                  result.put("fileName", thumbnailName);
                  result.put("width", actualWidth);
                  result.put("height", actualHeight);

                  callbackContext.success(result);
                } catch (Exception e) {
                  callbackContext.error("获取视频封面失败: " + e.getMessage());
                } finally {
                  if (frame != null) {
                    frame.recycle();
                  }
                  if (fos != null) {
                    try { fos.close(); } catch (Exception ignored) {}
                  }
                  if (retriever != null) {
                    try { retriever.release(); } catch (Exception ignored) {}
                  }
                  if (pfd != null) {
                    try { pfd.close(); } catch (Exception ignored) {}
                  }
                }
              }
            });
  }

  /**
   * Reads the EXIF orientation from a file path; any read error counts as 0 degrees.
   */
  private int getExifRotation(String path) {
    try {
      ExifInterface exif = new ExifInterface(path);
      int orientation = exif.getAttributeInt(
          ExifInterface.TAG_ORIENTATION,
          ExifInterface.ORIENTATION_NORMAL);
      return orientationToDegrees(orientation);
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Same for a content URI, on a stream of its own that is closed afterwards.
   */
  private int getExifRotation(Uri contentUri) {
    InputStream stream = null;
    try {
      stream = cordova.getActivity().getContentResolver().openInputStream(contentUri);
      if (stream == null) {
        return 0;
      }
      ExifInterface exif = new ExifInterface(stream);
      int orientation = exif.getAttributeInt(
          ExifInterface.TAG_ORIENTATION,
          ExifInterface.ORIENTATION_NORMAL);
      return orientationToDegrees(orientation);
    } catch (Exception e) {
      return 0;
    } finally {
      if (stream != null) {
        try { stream.close(); } catch (Exception ignored) {}
      }
    }
  }

  /**
   * Only the three plain rotations are mapped; mirrored orientations and unknown values give 0, so
   * mirroring is left as stored.
   */
  private int orientationToDegrees(int orientation) {
    switch (orientation) {
      case ExifInterface.ORIENTATION_ROTATE_90:
        return 90;
      case ExifInterface.ORIENTATION_ROTATE_180:
        return 180;
      case ExifInterface.ORIENTATION_ROTATE_270:
        return 270;
      default:
        return 0;
    }
  }

  /**
   * Runs on the calling thread. Tries the PackageManager label first, then the labelRes string; if
   * both are empty, an empty string is returned as success rather than as an error.
   */
  private void getAppName(final CallbackContext callbackContext) {
    try {
      String appName = "";

      Context context = cordova.getActivity().getApplicationContext();
      PackageManager pm = context.getPackageManager();

      try {
        ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
        CharSequence label = pm.getApplicationLabel(ai);
        if (label != null && label.length() > 0) {
          appName = label.toString();
        }
      } catch (PackageManager.NameNotFoundException e) {
        Log.w(TAG, "通过 PackageManager 获取应用名称失败", e);
      }

      if (appName.isEmpty()) {
        try {
          ApplicationInfo appInfo = context.getApplicationInfo();
          if (appInfo.labelRes != 0) {
            appName = context.getString(appInfo.labelRes);
          }
        } catch (Exception e) {
          Log.w(TAG, "通过 labelRes 获取应用名称失败", e);
        }
      }

      Log.d(TAG, "获取应用名称: " + appName);
      callbackContext.success(appName);

    } catch (Exception e) {
      Log.e(TAG, "获取应用名称异常", e);
      callbackContext.error("获取应用名称失败: " + e.getMessage());
    }
  }

  /**
   * One media row as sent to JavaScript. dateModified is in milliseconds, and duration is in
   * milliseconds for videos and 0 for images. Width and height are whatever MediaStore holds and
   * may be 0.
   */
  private static class MediaItem {
    long id;
    String type;
    String path;
    long dateModified;
    String dateModifiedStr;
    String displayName;
    long size;
    String mimeType;
    int width;
    int height;
    long duration;
  }

  /**
   * Returns the album list: three fixed categories "all", "images" and "video", each with a count
   * and newest id. One entry per folder bucket follows, sorted by item count, largest first.
   */
  private void getAlbums(final CallbackContext callbackContext) {
    cordova.getThreadPool().execute(new Runnable() {
      public void run() {
        try {
          logD("Album", "getAlbums start");
          ContentResolver resolver = cordova.getActivity().getContentResolver();
          JSONArray categories = new JSONArray();

          // These counts use the same pending filter as the list queries.
          int imageCount = getImageCount();
          int videoCount = getVideoCount();
          // Newest by DATE_MODIFIED across both collections; a tie goes to the image.
          long latestMediaId = getLatestMediaIdAll();
          long latestImageId = getLatestMediaId("image");
          long latestVideoId = getLatestMediaId("video");

          JSONObject allCategory = new JSONObject();
          allCategory.put("albumId", "all");
          allCategory.put("name", "全部");
          allCategory.put("count", imageCount + videoCount);
          allCategory.put("latestMediaId", latestMediaId);
          categories.put(allCategory);

          JSONObject imageCategory = new JSONObject();
          imageCategory.put("albumId", "images");
          imageCategory.put("name", "图片");
          imageCategory.put("count", imageCount);
          imageCategory.put("latestMediaId", latestImageId);
          categories.put(imageCategory);

          JSONObject videoCategory = new JSONObject();
          videoCategory.put("albumId", "video");
          videoCategory.put("name", "视频");
          videoCategory.put("count", videoCount);
          videoCategory.put("latestMediaId", latestVideoId);
          categories.put(videoCategory);

          // One map serves both collections, so a folder holding images and videos becomes a
          // single bucket whose count covers both.
          HashMap<String, AlbumBucket> bucketMap = new HashMap<>();

          queryBuckets(resolver, "image", bucketMap);
          queryBuckets(resolver, "video", bucketMap);

          ArrayList<AlbumBucket> buckets = new ArrayList<>(bucketMap.values());
          // Sorted by count only; buckets with equal counts keep the HashMap's iteration order,
          // which is unspecified.
          Collections.sort(buckets, new Comparator<AlbumBucket>() {
            public int compare(AlbumBucket o1, AlbumBucket o2) {
              return Long.compare(o2.count, o1.count);
            }
          });

          for (AlbumBucket bucket : buckets) {
            JSONObject cat = new JSONObject();
            // getMediaListByAlbum and queryAlbumFingerprint strip this "bucket_" prefix to recover
            // the BUCKET_ID.
            cat.put("albumId", "bucket_" + bucket.bucketId);
            cat.put("name", bucket.bucketName);
            cat.put("count", bucket.count);
            cat.put("latestMediaId", bucket.latestMediaId);
            categories.put(cat);
          }

          JSONObject result = new JSONObject();
          result.put("categories", categories);

          logD("Album", "getAlbums success: categories=" + categories.length());
          callbackContext.success(result);
        } catch (Exception e) {
          logE("Album", "getAlbums error: " + e.getMessage());
          callbackContext.error("获取相册分类失败: " + e.getMessage());
        }
      }
    });
  }

  /**
   * Aggregate for one folder; latestMediaDate is in seconds and serves only to pick latestMediaId.
   */
  private static class AlbumBucket {
    String bucketId;
    String bucketName;
    long count;
    long latestMediaId;
    long latestMediaDate;
  }

  /**
   * Adds every row of one collection to the folder map. Rows come newest first, so the first row
   * seen for a bucket is its newest in this collection. The strict greater-than lets a newer row
   * from the other collection replace it, while ties keep the earlier one. Rows with a null
   * BUCKET_ID are skipped, and a cursor without that column adds nothing.
   */
  private void queryBuckets(ContentResolver resolver, String mediaType, HashMap<String, AlbumBucket> bucketMap) {
    Uri uri = mediaType.equals("image")
        ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    String[] projection = {
      MediaStore.MediaColumns._ID,
      MediaStore.MediaColumns.BUCKET_ID,
      MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
      MediaStore.MediaColumns.DATE_MODIFIED
    };

    String sortOrder = MediaStore.MediaColumns.DATE_MODIFIED + " DESC";

    Cursor cursor = resolver.query(uri, projection, null, null, sortOrder);
    if (cursor != null) {
      try {
        int idIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
        int bucketIdIndex = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_ID);
        int bucketNameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);
        int dateModifiedIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);

        if (bucketIdIndex < 0) return;

        while (cursor.moveToNext()) {
          String bucketId = cursor.getString(bucketIdIndex);
          // The name comes from the first row seen for the bucket; without the column a localized
          // "unknown album" name is used.
          String bucketName = bucketNameIndex >= 0 ? cursor.getString(bucketNameIndex) : "未知相册";
          long mediaId = idIndex >= 0 ? cursor.getLong(idIndex) : 0;
          long dateModified = dateModifiedIndex >= 0 ? cursor.getLong(dateModifiedIndex) : 0;

          if (bucketId == null) continue;

          AlbumBucket bucket = bucketMap.get(bucketId);
          if (bucket == null) {
            bucket = new AlbumBucket();
            bucket.bucketId = bucketId;
            bucket.bucketName = bucketName;
            bucket.latestMediaId = mediaId;
            bucket.latestMediaDate = dateModified;
            bucket.count = 0;
            bucketMap.put(bucketId, bucket);
          } else {
            if (dateModified > bucket.latestMediaDate) {
              bucket.latestMediaId = mediaId;
              bucket.latestMediaDate = dateModified;
            }
          }
          bucket.count++;
        }
      } finally {
        cursor.close();
      }
    }
  }

  /**
   * Id of the most recently modified item of one type, or 0 when the collection is empty or the
   * type is unknown.
   */
  private long getLatestMediaId(String mediaType) {
    ContentResolver resolver = cordova.getActivity().getContentResolver();
    if (mediaType.equals("image")) {
      String[] projection = new String[]{MediaStore.Images.Media._ID};
      Cursor cursor = resolver.query(
          MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
          projection,
          null, null,
          MediaStore.Images.Media.DATE_MODIFIED + " DESC");
      if (cursor != null) {
        try {
          if (cursor.moveToFirst()) {
            return cursor.getLong(0);
          }
        } finally {
          cursor.close();
        }
      }
    }
    if (mediaType.equals("video")) {
      String[] projection = new String[]{MediaStore.Video.Media._ID};
      Cursor cursor = resolver.query(
          MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
          projection,
          null, null,
          MediaStore.Video.Media.DATE_MODIFIED + " DESC");
      if (cursor != null) {
        try {
          if (cursor.moveToFirst()) {
            return cursor.getLong(0);
          }
        } finally {
          cursor.close();
        }
      }
    }
    return 0;
  }

  /**
   * Compares the newest image and the newest video by DATE_MODIFIED seconds. Ties go to the image
   * side, which is 0 when there are no images, so two empty collections give 0.
   */
  private long getLatestMediaIdAll() {
    ContentResolver resolver = cordova.getActivity().getContentResolver();
    long imageId = 0, imageDate = 0, videoId = 0, videoDate = 0;

    Cursor cursor = resolver.query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_MODIFIED},
        null, null,
        MediaStore.Images.Media.DATE_MODIFIED + " DESC");
    if (cursor != null) {
      try {
        if (cursor.moveToFirst()) {
          imageId = cursor.getLong(0);
          imageDate = cursor.getLong(1);
        }
      } finally {
        cursor.close();
      }
    }

    cursor = resolver.query(
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATE_MODIFIED},
        null, null,
        MediaStore.Video.Media.DATE_MODIFIED + " DESC");
    if (cursor != null) {
      try {
        if (cursor.moveToFirst()) {
          videoId = cursor.getLong(0);
          videoDate = cursor.getLong(1);
        }
      } finally {
        cursor.close();
      }
    }

    return imageDate >= videoDate ? imageId : videoId;
  }

  /**
   * Pages through one album using the shared static cache. Page 1 reloads unless pageSize is 1 or
   * less. Later pages reuse the cached sorted list if its key matches and a fresh fingerprint
   * equals the stored one. Otherwise the album is queried, sorted, fingerprinted and cached again,
   * and the page's thumbnails are then made in parallel.
   */
  private void getMediaListByAlbum(final JSONObject options, final CallbackContext callbackContext) {
    cordova.getThreadPool().execute(new Runnable() {
      public void run() {
        try {
          String albumId = options.optString("albumId", "all");
          final String mediaType = options.optString("mediaType", "all");
          int page = options.optInt("page", 1);
          int pageSize = options.optInt("pageSize", 20);
          final String sortOrder = options.optString("sortOrder", "DESC");
          int thumbnailSizeInt = options.optInt("thumbnail", 0);
          logD("Query", "getMediaListByAlbum start: albumId=" + albumId + ", mediaType=" + mediaType
              + ", page=" + page + ", pageSize=" + pageSize + ", thumb=" + thumbnailSizeInt);

          if (page < 1) page = 1;

          File thumbnailDir = null;
          if (thumbnailSizeInt > 0) {
            thumbnailDir = new File(cordova.getActivity().getCacheDir(), "thumbnails");
            if (!thumbnailDir.exists()) {
              thumbnailDir.mkdirs();
            }
          }

          // A key looks like "bucket_123_image_DESC". Page and pageSize are left out because the
          // cache holds the whole list.
          String cacheKey = albumId + "_" + mediaType + "_" + sortOrder;
          ContentResolver resolver = cordova.getActivity().getContentResolver();

          // A first page re-reads the album so a new listing starts from current data. A first
          // page with pageSize 1 or less skips this and may reuse the cache.
          if (page == 1 && pageSize > 1) {
            invalidateQueryCache();
            logD("Query", "getMediaListByAlbum force refresh page=1: " + cacheKey);
          }

          ArrayList<MediaItem> allItems = null;
          boolean cacheHit;
          // Cheap key check under the lock. The fingerprint queries then run outside it, so other
          // threads are not held during I/O, and the match is checked again under the lock in case
          // another thread replaced the cache meanwhile.
          synchronized (MediaGallery.class) {
            cacheHit = sCachedItems != null && cacheKey.equals(sCacheKey);
          }

          if (cacheHit) {
            AlbumFingerprint currentFp = queryAlbumFingerprint(resolver, albumId, mediaType);
            synchronized (MediaGallery.class) {
              if (sCachedItems != null && cacheKey.equals(sCacheKey)
                  && currentFp.count == sCachedCount
                  && currentFp.maxImageId == sCachedMaxImageId
                  && currentFp.maxVideoId == sCachedMaxVideoId
                  && currentFp.latestModifiedMs == sCachedLatestModified) {
                // The cached list is shared, not copied; after caching it is only read, so pages
                // are sliced from it directly.
                allItems = sCachedItems;
                logD("Query", "getMediaListByAlbum cache hit: " + cacheKey
                    + ", items=" + allItems.size()
                    + ", maxImg=" + sCachedMaxImageId
                    + ", maxVid=" + sCachedMaxVideoId
                    + ", latest=" + sCachedLatestModified
                    + ", count=" + sCachedCount);
              } else {
                logD("Query", "getMediaListByAlbum cache stale: " + cacheKey
                    + ", fpImg=" + currentFp.maxImageId
                    + ", fpVid=" + currentFp.maxVideoId
                    + ", fpLatest=" + currentFp.latestModifiedMs
                    + ", fpCount=" + currentFp.count
                    + ", cachedImg=" + sCachedMaxImageId
                    + ", cachedVid=" + sCachedMaxVideoId
                    + ", cachedLatest=" + sCachedLatestModified
                    + ", cachedCount=" + sCachedCount);
                // Called while the class lock is already held; the lock is reentrant, so the
                // nested synchronized block in invalidateQueryCache succeeds.
                invalidateQueryCache();
              }
            }
          }

          if (allItems == null) {
            allItems = new ArrayList<>();

            // albumId forms are "all", "images", "video" (singular) and "bucket_<id>". Anything
            // else loads an empty list, which is still cached and fingerprinted.
            if (albumId.equals("all")) {
              if (mediaType.equals("all") || mediaType.equals("image")) {
                allItems.addAll(queryMediaItems(resolver, "image", null));
              }
              if (mediaType.equals("all") || mediaType.equals("video")) {
                allItems.addAll(queryMediaItems(resolver, "video", null));
              }
            } else if (albumId.equals("images")) {
              if (mediaType.equals("all") || mediaType.equals("image")) {
                allItems.addAll(queryMediaItems(resolver, "image", null));
              }
            } else if (albumId.equals("video")) {
              if (mediaType.equals("all") || mediaType.equals("video")) {
                allItems.addAll(queryMediaItems(resolver, "video", null));
              }
            } else if (albumId.startsWith("bucket_")) {
              String bucketId = albumId.substring(7);
              if (mediaType.equals("all") || mediaType.equals("image")) {
                allItems.addAll(queryMediaItems(resolver, "image", bucketId));
              }
              if (mediaType.equals("all") || mediaType.equals("video")) {
                allItems.addAll(queryMediaItems(resolver, "video", bucketId));
              }
            }

            // Same ordering rule as getMediaList: "DESC" is newest first, anything else oldest
            // first, with ties in query order.
            Collections.sort(allItems, new Comparator<MediaItem>() {
              public int compare(MediaItem o1, MediaItem o2) {
                if (sortOrder.equals("DESC")) {
                  return Long.compare(o2.dateModified, o1.dateModified);
                } else {
                  return Long.compare(o1.dateModified, o2.dateModified);
                }
              }
            });

            // Fingerprint taken just after loading, for the next call's staleness check.
            AlbumFingerprint fp = queryAlbumFingerprint(resolver, albumId, mediaType);
            synchronized (MediaGallery.class) {
              sCacheKey = cacheKey;
              sCachedItems = allItems;
              sCachedMaxImageId = fp.maxImageId;
              sCachedMaxVideoId = fp.maxVideoId;
              sCachedLatestModified = fp.latestModifiedMs;
              sCachedCount = fp.count;
            }
          }

          // Same slicing as getMediaList, so the same page and pageSize edge cases apply.
          int startIndex = (page - 1) * pageSize;
          int endIndex = Math.min(startIndex + pageSize, allItems.size());

          JSONArray items = new JSONArray();
          if (startIndex < allItems.size()) {
            ArrayList<MediaItem> pageItems = new ArrayList<>();
            for (int i = startIndex; i < endIndex; i++) {
              pageItems.add(allItems.get(i));
            }

            HashMap<Long, String> thumbPaths = null;
            if (thumbnailSizeInt > 0 && thumbnailDir != null) {
              long t0 = System.currentTimeMillis();
              // Blocks this pool thread until every thumbnail task for the page has finished.
              thumbPaths = generateThumbnailsParallel(pageItems, thumbnailSizeInt, thumbnailDir);
              logD("Query", "thumbnail parallel: " + pageItems.size() + " items, "
                  + (System.currentTimeMillis() - t0) + "ms");
            }

            for (MediaItem item : pageItems) {
              JSONObject itemJson = new JSONObject();
              itemJson.put("id", item.id);
              itemJson.put("type", item.type);
              itemJson.put("path", item.path);
              itemJson.put("dateModified", item.dateModified);
              itemJson.put("dateModifiedStr", item.dateModifiedStr);
              itemJson.put("displayName", item.displayName);
              itemJson.put("size", item.size);
              itemJson.put("mimeType", item.mimeType);
              itemJson.put("width", item.width);
              itemJson.put("height", item.height);
              itemJson.put("duration", item.duration);

              if (thumbPaths != null) {
                String tp = thumbPaths.get(item.id);
                if (tp != null) {
                  itemJson.put("thumbnailPath", tp);
                  itemJson.put("thumbnailUrl", "file://" + tp);
                }
              }

              items.put(itemJson);
            }
          }

          JSONObject result = new JSONObject();
          result.put("items", items);
          result.put("total", allItems.size());
          result.put("page", page);
          result.put("pageSize", pageSize);
          result.put("hasMore", endIndex < allItems.size());
          // albumId is echoed so the caller can match a reply to its request.
          result.put("albumId", albumId);

          logD("Query", "getMediaListByAlbum success: albumId=" + albumId
              + ", total=" + allItems.size()
              + ", returned=" + items.length());
          callbackContext.success(result);
        } catch (Exception e) {
          logE("Query", "getMediaListByAlbum error: " + e.getMessage());
          callbackContext.error("按相册获取媒体列表失败: " + e.getMessage());
        }
      }
    });
  }

  /**
   * Loads every row of one collection, optionally limited to one bucket, newest first, with the
   * pending filter on API 29+. Optional columns missing from the cursor get defaults, but a
   * missing id, DATA or date column makes the result empty.
   */
  private ArrayList<MediaItem> queryMediaItems(ContentResolver resolver, String mediaType, String bucketId) {
    ArrayList<MediaItem> items = new ArrayList<>();
    Uri uri;
    String[] projection;

    if (mediaType.equals("image")) {
      uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
      projection = new String[]{
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.DATA,
        MediaStore.Images.Media.DATE_MODIFIED,
        MediaStore.Images.Media.DATE_ADDED,
        MediaStore.Images.Media.DISPLAY_NAME,
        MediaStore.Images.Media.SIZE,
        MediaStore.Images.Media.MIME_TYPE,
        MediaStore.Images.Media.WIDTH,
        MediaStore.Images.Media.HEIGHT,
        MediaStore.Images.Media.BUCKET_ID
      };
    } else {
      uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
      projection = new String[]{
        MediaStore.Video.Media._ID,
        MediaStore.Video.Media.DATA,
        MediaStore.Video.Media.DATE_MODIFIED,
        MediaStore.Video.Media.DATE_ADDED,
        MediaStore.Video.Media.DISPLAY_NAME,
        MediaStore.Video.Media.SIZE,
        MediaStore.Video.Media.MIME_TYPE,
        MediaStore.Video.Media.WIDTH,
        MediaStore.Video.Media.HEIGHT,
        MediaStore.Video.Media.DURATION,
        MediaStore.Video.Media.BUCKET_ID
      };
    }

    StringBuilder selection = new StringBuilder();
    List<String> selectionArgsList = new ArrayList<>();

    if (bucketId != null) {
      selection.append(MediaStore.MediaColumns.BUCKET_ID);
      selection.append(" = ?");
      selectionArgsList.add(bucketId);
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      if (selection.length() > 0) selection.append(" AND ");
      selection.append(MediaStore.MediaColumns.IS_PENDING);
      selection.append(" = 0");
    }

    String selectionStr = selection.length() > 0 ? selection.toString() : null;
    // With neither a bucket nor a pending filter, selection and args stay null and the whole
    // collection is returned.
    String[] selectionArgs = selectionArgsList.isEmpty() ? null : selectionArgsList.toArray(new String[0]);

    String idxColumn = mediaType.equals("image") ? MediaStore.Images.Media._ID : MediaStore.Video.Media._ID;
    String dataCol = mediaType.equals("image") ? MediaStore.Images.Media.DATA : MediaStore.Video.Media.DATA;
    String modifiedCol = mediaType.equals("image") ? MediaStore.Images.Media.DATE_MODIFIED : MediaStore.Video.Media.DATE_MODIFIED;
    String addedCol = mediaType.equals("image") ? MediaStore.Images.Media.DATE_ADDED : MediaStore.Video.Media.DATE_ADDED;
    String nameCol = mediaType.equals("image") ? MediaStore.Images.Media.DISPLAY_NAME : MediaStore.Video.Media.DISPLAY_NAME;
    String sizeCol = mediaType.equals("image") ? MediaStore.Images.Media.SIZE : MediaStore.Video.Media.SIZE;
    String mimeCol = mediaType.equals("image") ? MediaStore.Images.Media.MIME_TYPE : MediaStore.Video.Media.MIME_TYPE;
    String widthCol = mediaType.equals("image") ? MediaStore.Images.Media.WIDTH : MediaStore.Video.Media.WIDTH;
    String heightCol = mediaType.equals("image") ? MediaStore.Images.Media.HEIGHT : MediaStore.Video.Media.HEIGHT;

    String orderClause = "COALESCE(" + modifiedCol + ", " + addedCol + ") DESC";

    Cursor cursor = resolver.query(uri, projection, selectionStr, selectionArgs, orderClause);
    if (cursor != null) {
      try {
        int idIndex = cursor.getColumnIndex(idxColumn);
        int dataIndex = cursor.getColumnIndex(dataCol);
        int modifiedIndex = cursor.getColumnIndex(modifiedCol);
        int addedIndex = cursor.getColumnIndex(addedCol);
        int nameIndex = cursor.getColumnIndex(nameCol);
        int sizeIndex = cursor.getColumnIndex(sizeCol);
        int mimeIndex = cursor.getColumnIndex(mimeCol);
        int widthIndex = cursor.getColumnIndex(widthCol);
        int heightIndex = cursor.getColumnIndex(heightCol);
        int durationIndex = mediaType.equals("video")
            ? cursor.getColumnIndex(MediaStore.Video.Media.DURATION)
            : -1;

        if (idIndex < 0 || dataIndex < 0 || modifiedIndex < 0 || addedIndex < 0) return items;

        while (cursor.moveToNext()) {
          MediaItem item = new MediaItem();
          item.id = cursor.getLong(idIndex);
          item.type = mediaType;
          item.path = cursor.getString(dataIndex);
          long modifiedSec = cursor.getLong(modifiedIndex);
          long addedSec = cursor.getLong(addedIndex);
          // Same seconds-to-milliseconds rule with the zero fallback as getImages.
          item.dateModified = (modifiedSec > 0 ? modifiedSec : addedSec) * 1000;
          item.dateModifiedStr = formatDate(item.dateModified);
          // Missing name or MIME columns give "" here, whereas getImages and getVideos would throw
          // for them.
          item.displayName = nameIndex >= 0 ? cursor.getString(nameIndex) : "";
          item.size = sizeIndex >= 0 ? cursor.getLong(sizeIndex) : 0;
          item.mimeType = mimeIndex >= 0 ? cursor.getString(mimeIndex) : "";
          item.width = widthIndex >= 0 ? cursor.getInt(widthIndex) : 0;
          item.height = heightIndex >= 0 ? cursor.getInt(heightIndex) : 0;
          item.duration = durationIndex >= 0 ? cursor.getLong(durationIndex) : 0;
          items.add(item);
        }
      } finally {
        cursor.close();
      }
    }

    return items;
  }
}
