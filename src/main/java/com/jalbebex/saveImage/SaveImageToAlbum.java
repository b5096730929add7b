/*
 * Downloads an image from a URL handed in by JavaScript and stores it on the device, either where
 * the photo gallery can see it or in an app-specific folder. execute handles two actions and moves
 * the work to a pool thread. That thread stores the callback, the URL and a progress flag in
 * instance fields. It then either saves at once or asks for storage permission, and the permission
 * handler saves later. performSave turns the URL into a file name, getImage streams the HTTP body
 * into that file while optionally sending kept-alive progress results, and scanPhoto then exposes
 * the file to the gallery.
 */
package com.jalbebex.saveImage;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveImageToAlbum extends CordovaPlugin {

    /**
     * Callback of the request now being served; getImage, sendProgress and scanPhoto all report
     * through it, and each execute call overwrites it.
     */
    private CallbackContext callbackContext;
    /**
     * Holds the raw URL string from the first JavaScript argument; genImgName derives the file
     * name from it and performSave derives the download link from it.
     */
    private String imgname;
    /**
     * Used as the log tag for the private-folder message; execute does not compare actions against
     * it.
     */
    public static final String SAVE_IMAGE_ACTION = "SaveImageToAlbum";

    public final static String ACTION_SAVE = "save";
    public final static String ACTION_SAVE_WITH_PROGRESS = "saveWithProgress";
    public final static String REMOVE_IMAGE_ACTION = "removeImageFromLibrary";
    public final static String JPG_FORMAT = "JPG";
    public final static String PNG_FORMAT = "PNG";
    public final static String EMPTY_STR = "";
    /**
     * Subfolder created under whichever base directory getImage picks.
     */
    public final static String DIR_NAME = "jalbebex";

    // Progress enable flag
    private boolean enableProgress = false;



    //实现execute函数，该函数是插件的入口。对应js的exec方法
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        boolean isSave = ACTION_SAVE.equals(action);
        boolean isSaveWithProgress = ACTION_SAVE_WITH_PROGRESS.equals(action);
        
        // Any other action returns false, which Cordova reports back to JavaScript as an unknown
        // action.
        if (!isSave && !isSaveWithProgress) {
            return false;
        }

        // A missing first argument throws JSONException here, before any work is queued.
        final String name = args.getString(0);

        // The anonymous Runnable needs the plugin instance both as its lock and as the target of
        // the permission request.
        final SaveImageToAlbum that = this;

        // The download blocks on network I/O, so it runs on Cordova's thread pool rather than the
        // calling thread.
        this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
              // One save at a time: the shared fields hold this call's values until it ends.
              synchronized (that) {
                that.callbackContext = callbackContext;
                imgname = name;
                // Enable progress reporting for saveWithProgress
                enableProgress = isSaveWithProgress;
                try {
                    // Android 10+ 使用分段存储，不需要存储权限
                    // 直接保存到公开目录（系统相册）即可
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Android 10+：直接保存到公开相册
                        performSave(false);
                    }
                    // Android 6-9：需要存储权限
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        !cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Request code 105 must match the check in onRequestPermissionResult; no
                        // save happens here, because the save runs later in that callback, after
                        // this block has released the lock.
                        cordova.requestPermission(that, 105, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    } else {
                        // Android 6 以下：不需要运行时权限
                        performSave(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackContext.error("保存失败");
                }
              }
            }
        });

        // Accepting the action only means it was queued; the real outcome arrives later through
        // callbackContext.
        return true;
    }

    /// <summary>
    ///     刷新相册
    /// </summary>
    /// <param name="absolutePath"></param>
    private boolean scanPhoto(File absolutePath) {
        // On Android 10+ the file sits in the app folder, so making it visible means copying it
        // into MediaStore, and the result is whether that copy worked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (savePictureAlbumAndroidQ(absolutePath)){
                return true;
            }else{
                return false;
            }
        }else{
            // Below Android 10 the file is already in public storage; the broadcast only asks the
            // media scanner to index it, so true is returned without waiting for the scan.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(absolutePath);
            Log.e("SaveImageToAlbum", "contentUri: "+contentUri.getPath());
            mediaScanIntent.setData(contentUri);
            this.cordova.getActivity().sendBroadcast(mediaScanIntent);
            return true;
        }

    }

    private String genImgName() {

        String imgName;
        String url = imgname;

        long time = new Date().getTime();

        // Only the last occurrence is cut, together with everything after it.
        if(url.lastIndexOf("?x-oss-process=image") > -1){
            url = url.substring(0,url.lastIndexOf("?x-oss-process=image"));
        }
        int index = url.lastIndexOf(".");
        int startIndex = url.lastIndexOf("/")+1;
        // A last segment without a dot has no extension; a dot before it (in the host) is not one.
        if (index < startIndex) {
            // With no extension, the whole last segment becomes the name and the format is empty.
            index = url.length();
        }
        String img_name = url.substring(startIndex,index);
        // The extension keeps its leading dot and any trailing text after it.
        String img_format = url.substring(index);

        imgName = img_name + time % 10000 + img_format;

        // These cuts run after the time suffix is inserted, so "pic.jpg@200w" becomes
        // "pic1234.jpg@200w" and then "pic1234.jpg".
        if(imgName.lastIndexOf("@")>-1){
            imgName = imgName.substring(0,imgName.lastIndexOf("@"));
        }
        // A remaining query such as "?v=2" after the extension is dropped in the same way.
        if(imgName.lastIndexOf("?")>-1){
            imgName = imgName.substring(0,imgName.lastIndexOf("?"));
        }
        return imgName;
    }

    /**
     * 执行保存图片
     * @param isPrivate 是否保存到私有目录
     */
    private void performSave(boolean isPrivate) {
        String imgName = genImgName();
        String imgLink = imgname;
        // The download link drops the "@" suffix but keeps any "?" query, unlike the file name.
        if (imgLink.lastIndexOf("@") > -1) {
            imgLink = imgLink.substring(0, imgLink.lastIndexOf("@"));
        }
        getImage(imgLink, imgName, isPrivate);
    }

    /**
     * 根据URL获取图片并保存到指定目录(支持明确指定保存模式)
     * 
     * @param path     URL
     * @param filename 图片名称
     * @param savePrivate 是否保存到私有目录(true=私有目录,false=公开目录)
     */
    private void getImage(final String path, final String filename, final boolean savePrivate) {
        // The streams are declared outside the try so the finally block can close whichever of
        // them were opened.
        InputStream is = null;
        FileOutputStream out = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        String file;
        boolean saveToPublic;

        try {
            // 根据 savePrivate 参数明确指定保存模式
            if (savePrivate) {
                // 保存到私有目录(APP专属目录)
                file = this.cordova.getContext().getExternalFilesDir(
                    Environment.DIRECTORY_PICTURES) + File.separator + DIR_NAME;
                // With saveToPublic false, scanPhoto is skipped and success is reported as soon as
                // the file is written.
                saveToPublic = false;
            } else {
                // 保存到公开目录(系统相册可见)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Android 10+ (API 29): 先下载到应用私有目录,再写入相册
                    file = this.cordova.getContext().getExternalFilesDir(
                        Environment.DIRECTORY_PICTURES) + File.separator + DIR_NAME;
                } else {
                    // Android 10 以下: 使用公共存储目录
                    file = Environment.getExternalStorageDirectory() + File.separator + DIR_NAME;
                }
                // Both public branches set this flag, so scanPhoto always runs after the download,
                // whether it copies the file into MediaStore or broadcasts a scan.
                saveToPublic = true;
            }

            File destDir = new File(file);
            // mkdirs also creates any missing parent folders.
            if (!destDir.exists()) {
                destDir.mkdirs();
            }

            // 获取图片输入流和总大小
            ImageStreamInfo streamInfo = getImageStreamWithSize(path);
            // A null result means the server did not answer 200; the streams are all still null,
            // so the finally block closes nothing.
            if (streamInfo == null || streamInfo.inputStream == null) {
                callbackContext.error("保存失败");
                return;
            }
            is = streamInfo.inputStream;
            // Content-Length as reported by the connection, or -1 when the server sends none.
            final long totalSize = streamInfo.totalSize;

            //写入图片
            File destFile = new File(destDir, filename);
            // If the file already exists, FileOutputStream below truncates it before writing.
            if (!destFile.exists()) {
              destFile.createNewFile();
            }

            out = new FileOutputStream(destFile);
            bis = new BufferedInputStream(is);
            bos = new BufferedOutputStream(out);

            //下载图片
            byte[] buf = new byte[8192];
            int len;
            long downloadedBytes = 0;
            int lastProgressPercent = -1; // 记录上次通知的进度百分比

            // With an unknown size this first notice carries total -1 and percent -1.
            sendProgress(0, totalSize); // 初始进度

            while ((len = bis.read(buf)) != -1) {
                bos.write(buf, 0, len);
                downloadedBytes += len;

                // Example with a known size of 250000: after three 8192-byte reads,
                // 24576*100/250000 gives 9, so each whole percent is sent once. With an unknown
                // size, eight full reads reach 65536 and trigger a notice, and so does any short
                // read, which can also happen mid-stream.
                if (totalSize > 0) {
                    // 有总大小，使用百分比进度
                    int currentPercent = (int) (downloadedBytes * 100 / totalSize);
                    // 只在进度百分比变化时通知 JavaScript
                    if (currentPercent != lastProgressPercent || downloadedBytes >= totalSize) {
                        lastProgressPercent = currentPercent;
                        sendProgress(downloadedBytes, totalSize);
                    }
                } else {
                    // 无总大小（chunked传输），已下载量为64KB整数倍或读取不足一个缓冲区时通知
                    if (downloadedBytes % 65536 == 0 || len < 8192) {
                        // 已下载到本地，无准确进度百分比，传 -1
                        sendProgress(downloadedBytes, -1); // -1 表示无法计算百分比
                    }
                }
            }
            // Flushing pushes buffered bytes into the file before scanPhoto reads it, since bos is
            // closed only in the finally block.
            bos.flush();

            // 最终进度通知
            if (totalSize > 0) {
                // May repeat a 100 percent notice already sent inside the loop.
                sendProgress(totalSize, totalSize);
            } else {
                // 无总大小时传已下载量和原始的total
                sendProgress(downloadedBytes, totalSize);
            }

            //通知相册更新
            if(saveToPublic){
                // success and error carry no keepCallback, so they end the JavaScript callback
                // that the progress results kept open.
                if(scanPhoto(destFile)){
                    callbackContext.success();
                } else {
                    callbackContext.error("保存失败");
                }
            } else {
                // 私有目录保存成功
                callbackContext.success();
                Log.d(SAVE_IMAGE_ACTION, "Image saved to private folder: " + destFile.getAbsolutePath());
            }

        } catch (IOException e) {
            e.printStackTrace();
            callbackContext.error("保存失败");
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error("保存失败");
        } finally {
            // 关闭流
            try {
                // Closing the buffered wrappers first also closes the streams they wrap; the later
                // close calls then act on streams that are already closed.
                if (bos != null) bos.close();
                if (bis != null) bis.close();
                if (out != null) out.close();
                if (is != null) is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // 根据URL获取图片的输入流
    public InputStream getImageStream(String getpath) throws Exception {
        // Same request as getImageStreamWithSize, with a 5 s connect and 10 s read timeout, but
        // only the body stream is returned; a non-200 status disconnects and yields null.
        URL url = new URL(getpath);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5 * 1000);
        conn.setReadTimeout(10 * 1000);
        conn.setRequestMethod("GET");
        if (conn.getResponseCode() == 200) {
            return conn.getInputStream();
        }
        conn.disconnect();
        return null;
    }

    // 根据URL获取图片的输入流和总大小
    private ImageStreamInfo getImageStreamWithSize(String getpath) throws Exception {
        URL url = new URL(getpath);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5 * 1000);
        conn.setReadTimeout(10 * 1000);
        conn.setRequestMethod("GET");
        if (conn.getResponseCode() == 200) {
            // getContentLength returns an int, -1 when the header is absent, widened here to long.
            long totalSize = conn.getContentLength();
            InputStream is = conn.getInputStream();
            return new ImageStreamInfo(is, totalSize);
        }
        conn.disconnect();
        return null;
    }

    // 图片流信息
    private static class ImageStreamInfo {
        /**
         * Pairs the open response body with its declared length so getImage can choose between
         * percent and byte-count progress.
         */
        InputStream inputStream;
        long totalSize;

        ImageStreamInfo(InputStream inputStream, long totalSize) {
            this.inputStream = inputStream;
            this.totalSize = totalSize;
        }
    }

    // 发送进度通知
    private void sendProgress(long loaded, long total) {
        // Progress is sent only for saveWithProgress; plain save calls still reach the final
        // success or error.
        if (!enableProgress) return;

        try {
            JSONObject progress = new JSONObject();
            progress.put("loaded", loaded);
            progress.put("total", total);

            // 计算百分比
            if (total > 0) {
                // Example: 125000 of 250000 bytes gives 50; long arithmetic keeps loaded*100 from
                // overflowing on large files.
                progress.put("percent", (int)(loaded * 100 / total));
            } else {
                progress.put("percent", -1); // 无法计算百分比
            }

            // Keeping the callback lets further progress results reach the same JavaScript
            // handler.
            PluginResult pr = new PluginResult(PluginResult.Status.OK, progress);
            pr.setKeepCallback(true); // 保持回调用于后续进度通知
            callbackContext.sendPluginResult(pr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Copies the input into the output in 8 KB chunks and returns true at end of stream or false
     * on any exception; closing the buffered wrappers in finally also closes both streams, so
     * callers need not close them.
     */
    public static boolean writeFileFromIS(final InputStream is, final OutputStream os) {

    BufferedInputStream bis = null;
    BufferedOutputStream bos = null;

    try {
        bis = new BufferedInputStream(is);
        bos = new BufferedOutputStream(os);

      //写入文件
      final byte data[] = new byte[8192];
      for (int len; (len = bis.read(data)) != -1; ) {
        os.write(data, 0, len);
      }
      os.flush();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    } finally {
      try {
        if (bos != null) bos.close();
        if (bis != null) bis.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Adds a MediaStore image row under DCIM/Camera named after the file, then copies the file's
   * bytes into the row's URI and returns whether the copy finished.
   */
  private boolean savePictureAlbumAndroidQ(File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME,file.getName());
        values.put(MediaStore.MediaColumns.DATE_TAKEN, String.valueOf(System.currentTimeMillis()));
        String filePathLower = file.getName().toLowerCase(Locale.US);
        // JPEG is the default, so "pic1234.jpg" and a name with no extension both get image/jpeg;
        // only .png, .webp and .gif change it.
        String mimeType = "image/jpeg";
        if (filePathLower.endsWith(".png")) {
            mimeType = "image/png";
        }else if (filePathLower.endsWith(".webp")) {
            mimeType = "image/webp";
        }else if (filePathLower.endsWith(".gif")) {
            mimeType = "image/gif";
        }
        values.put(MediaStore.MediaColumns.MIME_TYPE,mimeType);
        values.put( MediaStore.MediaColumns.RELATIVE_PATH,"DCIM/Camera" );
        ContentResolver resolver = this.cordova.getContext().getContentResolver();
        // insert gives null when the row cannot be created, and then false is returned with
        // nothing copied.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
        if(null != uri){
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                OutputStream out = resolver.openOutputStream(uri);
                return writeFileFromIS(fis, out);
            } catch (Exception e) {
                e.printStackTrace();
                // On the normal path writeFileFromIS closes this stream; it is closed here only
                // when the exception happens before or during that call.
                if (fis != null) {
                    try { fis.close(); } catch (IOException ignored) {}
                }
                return false;
            }
        }else{
            return false;
        }
    }


    /**
     * Runs after the user answers the request from execute and reuses the URL and callback fields
     * that execute stored.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {

        if (requestCode == 105) {
            // Permission granted means a public save into shared storage; a denial or an empty
            // result falls back to the app folder, which needs no permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 有权限：保存到公开目录（系统相册）
                cordova.getThreadPool().execute(new Runnable() {
                    // The save is queued on the pool again because the download blocks on network
                    // I/O.
                    @Override
                    public void run() {
                        performSave(false);  // false = 公开目录
                    }
                });
            } else {
                // 无权限：保存到私有目录（APP专属目录）
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        performSave(true);  // true = 私有目录
                    }
                });
            }
        }
    }

}
