/*
 * Cordova plugin that turns an openServiceVideo call from JavaScript into the launch of one of two
 * native video screens, passing an app key, an access token and a play URL as Intent extras.
 * execute stores the raw arguments and the callback in fields, then openServiceVideo parses the
 * fourth argument as JSON and moves the launch onto the Cordova thread pool. When runtime
 * permissions are missing, a permission request replaces the launch. onRequestPermissionResult
 * later reads the stored fields to retry the whole call, so those fields must still hold the
 * request that caused it.
 */
package com.jalbebex.Video;

import android.Manifest;
import android.content.Intent;
import android.os.Build;

import com.jalbebex.lib.video.PlayActivity;
import com.jalbebex.lib.video.PlayBackActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JalbebexVideo extends CordovaPlugin {

    protected static final String LOG_TAG = "JalbebexVideo";
    /**
     * Kept so that onRequestPermissionResult can replay the last openServiceVideo request; each
     * execute call overwrites this field and args, whatever the action.
     */
    private CallbackContext callbackContext;
    private JSONArray args;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext)
            throws JSONException {
        this.args = args;
        this.callbackContext=callbackContext;
        // Arguments must be four strings in order: app key, token, URL, and JSON text of extra
        // options; a missing index makes getString throw JSONException out of execute.
        if ("openServiceVideo".equals(action)) {
            String ezvizAppKey = args.getString(0);
            String ezvizAccessToken = args.getString(1);
            String urlStr = args.getString(2);
            String otherParam = args.getString(3);
            this.openServiceVideo(ezvizAppKey, ezvizAccessToken, urlStr,otherParam, callbackContext);
            return true;
        }
        // Returning false tells Cordova that the action is not handled by this plugin.
        return false;
    }

    private void openServiceVideo(final String ezvizAppKey, final String ezvizAccessToken, final String urlStr, final String otherParamObj, final CallbackContext callbackContext) {
        try {
            // A parse failure goes to the catch below and reports an error; a valid object without
            // title or type leaves each as an empty string.
            JSONObject otherParam = new JSONObject(otherParamObj);

            String title = "";
            if (otherParam.has("title")) {
                title = otherParam.getString("title");
            }

            String type = "";
            if (otherParam.has("type")) {
                type = otherParam.getString("type");
            }

            // This copy is needed because the anonymous Runnable can only capture an effectively
            // final local, and type is reassigned above.
            String finalType = type;

            // Only parsing and scheduling sit inside the try; the Runnable runs later on a pool
            // thread, so exceptions it throws do not reach the catch below.
            this.cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    Intent intent = null;
                    // type为rec时打开回放页面，否则打开播放页面
                    if (finalType.equals("rec")) {
                        intent = new Intent(cordova.getActivity().getBaseContext(), PlayBackActivity.class);
                    } else {
                        intent = new Intent(cordova.getActivity().getBaseContext(), PlayActivity.class);
                    }
                    intent.putExtra("AppKey", ezvizAppKey);
                    intent.putExtra("AccessToekn", ezvizAccessToken);
                    intent.putExtra("play_url", urlStr);

                    // From API 23 both permissions must be held. Otherwise the missing ones are
                    // requested with code 201, 202, or 203 for both, and no result is sent here.
                    // onRequestPermissionResult answers instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !(cordova.hasPermission(Manifest.permission.READ_PHONE_STATE) && cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                        boolean hasReadPhoneStatePermission = cordova.hasPermission(Manifest.permission.READ_PHONE_STATE);
                        boolean hasWriteExternalStoragePermission = cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                        if (!hasReadPhoneStatePermission && hasWriteExternalStoragePermission) {
                            cordova.requestPermission(JalbebexVideo.this, 201, Manifest.permission.READ_PHONE_STATE);
                        } else if (hasReadPhoneStatePermission && !hasWriteExternalStoragePermission) {
                            cordova.requestPermission(JalbebexVideo.this, 202, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        } else {
                            // Reached when both permissions are missing, since the enclosing check
                            // guarantees at least one is.
                            cordova.requestPermissions(JalbebexVideo.this, 203, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
                        }
                    } else {
                        // Pins the intent to this application's own package, so the activity
                        // resolves only inside the app.
                        intent.setPackage(cordova.getActivity().getApplicationContext().getPackageName());
                        cordova.getActivity().startActivity(intent);

                        // OK means the activity was started, not that playback worked.
                        PluginResult result = new PluginResult(PluginResult.Status.OK, "OK");
                        callbackContext.sendPluginResult(result);
                    }
                }
            });

        } catch (Exception e) {
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, "JSON对象参数有误");
            callbackContext.sendPluginResult(result);
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {

        // Checks current permission state rather than grantResults, so codes 201, 202 and 203 are
        // handled alike; on success the stored arguments go through openServiceVideo again, which
        // repeats the check and now launches.
        if (this.cordova.hasPermission(Manifest.permission.READ_PHONE_STATE) && this.cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String ezvizAppKey = this.args.getString(0);
            String ezvizAccessToken = this.args.getString(1);
            String urlStr = this.args.getString(2);
            String otherParam = this.args.getString(3);
            this.openServiceVideo(ezvizAppKey, ezvizAccessToken, urlStr,otherParam, this.callbackContext);
        }else{
            this.callbackContext.error("授权失败，请重新授权");
        }
    }
}
