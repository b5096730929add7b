/*
 * Cordova plugin that answers the getDeviceIds action by reading device identifiers through
 * MdidSdkHelper and returning them to JavaScript as one JSON object. execute replies NO_RESULT
 * with keep-callback, then a thread-pool task runs getRealDeviceIds. That method gets the
 * certificate text from a SharedPreferences cache or, failing that, by HTTP download, and
 * initialises it with the SDK once per plugin instance before calling InitSdk. Identifiers arrive
 * through the listener into handleResult, while InitSdk's return code is mapped to error messages;
 * a rejected cert triggers one retry with a forced download.
 */
package com.jalbebex.plugins.oaid;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JalbebexOaid extends CordovaPlugin {
  public static String TAG = "JalbebexOaid";
  private CallbackContext callbackContext;
  /**
   * Set from InitCert's result so later requests skip cert loading; put back to false only when
   * InitSdk rejects the cert.
   */
  private boolean isCertInit = false;

  @Override
  protected void pluginInitialize() {
    super.pluginInitialize();
    // Loads the native msaoaidsec library once, when the plugin starts, ahead of any execute call.
    System.loadLibrary("msaoaidsec");
  }

  @Override
  public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
    // Options come from the first argument; a missing or non-object first argument throws
    // JSONException out of execute.
    JSONObject params = args.getJSONObject(0);
    // This is stored in a field that every call overwrites; getDeviceIds hands the current one to
    // its own task.
    this.callbackContext = callbackContext;

    if ("getDeviceIds".equals(action)) {
      getDeviceIds(params);

      // The real answer comes later from another thread, so the JavaScript callback is kept open
      // with NO_RESULT; returning true tells Cordova the action was handled.
      PluginResult cbResult = new PluginResult(PluginResult.Status.NO_RESULT);
      cbResult.setKeepCallback(true);
      callbackContext.sendPluginResult(cbResult);

      return true;
    }

    // Any other action returns false, which Cordova reports as an invalid action.
    return false;
  }
  private void getDeviceIds(final JSONObject params){
    final CallbackContext callbackContext = this.callbackContext;
    cordova.getThreadPool().execute(new Runnable() {
      public void run() {
        getRealDeviceIds(params, cordova.getContext(), false, callbackContext);
      }
    });
  }
  /**
   * synchronized stops concurrent requests from interleaving the cert check, the isCertInit
   * updates and the InitSdk call; the retry call re-enters the same lock on the same thread.
   */
  private synchronized void getRealDeviceIds(JSONObject params, Context context, boolean isRefreshCert,
      final CallbackContext callbackContext) {
    // Missing certName or certDownloadPath become empty strings; certName serves as both the
    // preferences file name and the key.
    String cert = getCertContent(context, params.optString("certName", ""), params.optString("certDownloadPath", ""), isRefreshCert);
    if(TextUtils.isEmpty(cert)){
      callbackContext.error("no cert error");
      return;
    }
    // 证书仅需加载一次
    if(!isCertInit){
      try {
        // An Error thrown by InitCert leaves the flag false, so the check below reports the
        // failure.
        isCertInit = MdidSdkHelper.InitCert(context, cert);
      }catch (Error e) {
        e.printStackTrace();
      }
      if(!isCertInit){
        callbackContext.error("getDeviceIds: cert init failed");
        return;
      }
    }

    // Stays 0 if InitSdk throws an Error, which lands in the default branch as "unknown code: 0".
    int tmpErrorCode = 0;
    //调用放获取oaid
    try{
      tmpErrorCode = MdidSdkHelper.InitSdk(context, params.optBoolean("isSDKLogOn", true), params.optBoolean("isGetOAID", true), params.optBoolean("isGetVAID", false),
              params.optBoolean("isGetAAID", false), new IIdentifierListener() {
                @Override
                public void onSupport(IdSupplier idSupplier) {
                  handleResult(idSupplier, callbackContext);
                }
              });
    }catch (Error e) {
      e.printStackTrace();
    }


    // The two logged codes send nothing from here and leave the reply to the listener.
    switch (tmpErrorCode) {
      case 1008616:
        // With isRefreshCert true this is already the retry, so a second rejection reports an
        // error instead of recursing again.
        if (isRefreshCert) {
          callbackContext.error("cert not init or check not pass");
          break;
        }
        // The cert was rejected, so run once more with isRefreshCert true. That fetches the cert
        // from the network instead of the cached copy, and initialises it again.
        isCertInit = false;
        getRealDeviceIds(params, context, true, callbackContext);
        break;
      case 1008612:
        callbackContext.error("device not supported");
        break;
      case 1008613:
        callbackContext.error("failed to load config file");
        break;
      case 1008611:
        callbackContext.error("manufacturer not supported");
        break;
      case 1008614:
        Log.i(TAG, "result delay (async)");
        break;
      case 1008615:
        callbackContext.error("sdk call error");
        break;
      case 1008610:
        Log.i(TAG, "result ok (sync)");
        break;
      default:
        callbackContext.error("getDeviceIds: unknown code: " + tmpErrorCode);
    }
  }

 //处理返回的结果
  private void handleResult(IdSupplier supplier, CallbackContext callbackContext){
    // A null supplier is reported as an error rather than as an empty result.
    if(supplier == null)
    {
      callbackContext.error("onSupport: supplier is null");
      return;
    }

    try {
      JSONObject obj = new JSONObject();
      obj.put("oaid", supplier.getOAID());
      obj.put("vaid", supplier.getVAID());
      obj.put("aaid", supplier.getAAID());
      obj.put("isLimited", supplier.isLimited());
      obj.put("isSupported", supplier.isSupported());
      // One success call carries all five fields and closes the callback kept open by execute; if
      // a JSONException occurs it is only printed and no reply is sent.
      callbackContext.success(obj);
    }catch (JSONException e) {
      e.printStackTrace();
    }
  }

  // 获取证书文件内容
  // 1. 优先从sharedPreferences中获取
  // 2. isForce == true 或 内容不存在 从网络下载
  // 3. 将获取成功的内容存放到sharedPreferences中
  private String getCertContent(Context context, String assetsCertName, String downloadUrl, boolean isForce) {
    SharedPreferences preferences = context.getSharedPreferences(assetsCertName, Context.MODE_PRIVATE);

    //从sharedPreferences获取证书文件内容
    String res = preferences.getString(assetsCertName, "");
    // isForce skips the cache even when it holds text; a failed download returns an empty string
    // and leaves the cached copy as it was.
    if (TextUtils.isEmpty(res) || isForce) {
      // 下载证书
      res = getDownloadCertContent(downloadUrl);

      // 将内容更新缓存
      if (!TextUtils.isEmpty(res)) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(assetsCertName, res);
        // commit writes to storage before returning; this runs on the thread pool, not the UI
        // thread.
        editor.commit();
      }
    }
    return res;
  }

  // 读取证书文本文件内容
  public String loadPemFromAssetFile(Context context, String assetsFile) {
    // Reads the asset line by line, ending every line with '\n'; an open or read failure is logged
    // and gives an empty string.
    InputStream in = null;
    try {
      in = context.getAssets().open(assetsFile);
      BufferedReader reader = new BufferedReader(new InputStreamReader(in));
      StringBuilder builder = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) {
        builder.append(line);
        builder.append('\n');
      }
      return builder.toString();
    } catch (IOException e) {
      Log.e(TAG, "loadPemFromAssetFile failed");
    } finally {
      if (in != null) {
        try { in.close(); } catch (IOException ignored) {}
      }
    }
    return "";
  }

  // 下载证书文件内容
  private String getDownloadCertContent(String downloadUrl) {
    // 1 建立http链接
    // 2 http请求获取内容
    // 3 拼接内容
    HttpURLConnection conn = null;
    StringBuilder builder = new StringBuilder();
    try {
      // 建立http链接
      URL url = new URL(downloadUrl);
      conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod("GET");
      // Both limits are 10 seconds, in milliseconds, for connecting and for each read.
      conn.setReadTimeout(10000);
      conn.setConnectTimeout(10000);

      // A non-200 response or any exception leaves the builder empty, so the caller gets an empty
      // string and reports "no cert error".
      if (conn.getResponseCode() == 200) {
        // 获取http请求的内容
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), "gbk"));
        // 逐行拼接
        String line = null;
        // Each line gets '\n' appended, so non-empty text always ends with a newline.
        while ((line = reader.readLine()) != null) {
          builder.append(line);
          builder.append('\n');
        }
        reader.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if(null != conn){
        conn.disconnect();
      }
    }
    return builder.toString();
  }

}
