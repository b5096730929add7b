/*
 * Acts as a Cordova plugin that forwards barcode scans to the web page as "scanner.scanCode"
 * document events. initialize reads the device's product name and takes one of two paths. On
 * products in one of the four broadcast device sets, it registers a receiver that pulls the code
 * from that device's intent extra. On all other products, it connects the DecoderManager service
 * and listens for its decode callbacks, which are posted through mHandler. Both paths end in
 * loadJs, which runs a JavaScript snippet on the UI thread. The same device checks, tried in the
 * same order, decide what singleShoot triggers, what onPause and onResume reconnect, and which
 * receiver onDestroy unregisters.
 */
package com.jalbebex.scanner;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;

import com.zltd.decoder.DecoderManager;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "Scanner" class implements the Cordova plugin action "singleShoot" and
 * delivers scanned codes to JavaScript as "scanner.scanCode" document events.
 */
public class Scanner extends CordovaPlugin implements DecoderManager.IDecoderStatusListener {

    private static final String TAG = "jalbebexScanner";

    protected static final int DECODE_TIMEOUT = 2100;
    private static final int OPENLIGHT = 1;
    private static final int CLOSELIGHT = 2;
    protected boolean isScanTimeOut = false;
    protected static int RETURN_CAMERA_CONN_ERR = 259;
    protected DecoderManager mDecoderMgr = null;
    protected boolean isOnResume = false;
    protected int scanCase = 0;
    private int mPressType = 0x00;
    private boolean mContinue;
    private boolean isSingleScanning = false;
    private long mStartTime;
    private long mEndTime;
    private long mElapsedTime;
    /**
     * Static, so it is shared by every plugin instance; it is created only once, on the first
     * initialize that takes the decoder-service path.
     */
    protected static LightControlHandler lightControlHandler;
    /**
     * Static and read by loadJs; while it is null (before initialize or after onDestroy), scan
     * events are silently dropped.
     */
    private static Activity cordovaActivity = null;
    /**
     * Set from the "ro.build.product" system property in initialize. Until then it is null, and
     * every device check returns false.
     */
    private String product;

    public static final String KEY_BARCODE_IDATA_ACTION = "android.intent.action.SCANRESULT";
    public static final String KEY_BARCODE_SUNMI_ACTION = "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED";
    public static final String KEY_BARCODE_UROVO_ACTION = "android.intent.ACTION_DECODE_DATA";
    public static final String KEY_BARCODE_SEUICCRUISEGE_ACTION = "com.android.server.scannerservice.broadcast";

    public static final String KEY_BARCODE_STARTSCAN_ACTION = "android.intent.action.BARCODESTARTSCAN";
    public static final String KEY_BARCODE_STOPSCAN_ACTION = "android.intent.action.BARCODESTOPSCAN";
    public static final String KEY_OUTPUT_ACTION = "android.intent.action.BARCODEOUTPUT";
    public static final String KEY_CHARSET_ACTION = "android.intent.actionCHARSET";
    public static final String KEY_BARCODE_ENABLESCANNER_ACTION = "android.intent.action.BARCODESCAN";

    private static final Set<String> IDATA_DEVICES = new HashSet<String>(Arrays.asList("QS-I50P", "QS-G7", "mssi_t_64_cn_armv82", "95W Series"));
    private static final Set<String> SUNMI_DEVICES = new HashSet<String>(Arrays.asList("V2_PRO", "sp3136", "D2_d", "D2_2nd", "T2", "d2", "T2s", "D2", "D3", "D3_PRO"));
    private static final Set<String> UROVO_DEVICES = new HashSet<String>(Arrays.asList("msm8916_32", "msm8937_64", "DT50", "xet571", "DT50_5G_EEA", "CT58 Pro", "QS-G9"));
    private static final Set<String> SEUIC_DEVICES = new HashSet<String>(Arrays.asList("bird_k62v1_64_bsp", "d732", "d550_d"));

    /**
     * Drops null and empty results. An interrupted decode posts "", so no event reaches JavaScript
     * for it.
     */
    private void sendDataToSubscriber(String data) {
        if (data != null && !data.isEmpty()) {
            loadJs("{'value':"+JSONObject.quote(data)+"}");
        }
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        Log.d(TAG, "onCreate ..");
        cordovaActivity = cordova.getActivity();
        product = SystemProperties.get("ro.build.product");
        Log.d(TAG, "product .."+product);

        // The checks run in a fixed order, so a product matching several sets takes the first
        // branch. singleShoot and onDestroy use the same order, which keeps the receiver
        // registered here and the one unregistered later the same.
        if(isIDataDevice()){
            IntentFilter filter = new IntentFilter();
            filter.addAction(KEY_BARCODE_IDATA_ACTION);
            cordova.getActivity().registerReceiver(scannerBroadcastReceiver, filter);
        }
        else if (isSunmiDevice()) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(KEY_BARCODE_SUNMI_ACTION);
            cordova.getActivity().registerReceiver(scannerBroadcastReceiverL2, filter);      
        }
        else if (isUrovoDevice()) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(KEY_BARCODE_UROVO_ACTION);
            cordova.getActivity().registerReceiver(scannerBroadcastReceiverUROVO, filter);   
        }
        else if (isSeuicDevice()) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(KEY_BARCODE_SEUICCRUISEGE_ACTION);
            cordova.getActivity().registerReceiver(scannerBroadcastReceiverSEUICCRUISEGE, filter);   
        }
        else {
            // The static handler is kept across instances, so a second plugin instance reuses it
            // rather than replacing it.
            if(lightControlHandler == null){
                lightControlHandler = new LightControlHandler();
            }
            mDecoderMgr = DecoderManager.getInstance();
            connectDecoderSRV();
        }
    }

    /**
     * Decoder callbacks are handed to the looper of the thread that builds the plugin. The
     * message's "what" code is ignored; only its string object is forwarded.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String result = (String) msg.obj;
            Log.d(TAG, result);
            sendDataToSubscriber(result);
        }
    };

    //Handle scan result for broadcast-based devices.
    private void handleScanResult(String barCode) {

        if(barCode != null && !barCode.isEmpty()){
            loadJs("{'value':"+JSONObject.quote(barCode)+"}");
        }
    }

    private void loadJs(String str) {
        // Embeds str as a JavaScript object literal. JSONObject.quote escapes the code, so a scan
        // of ab"c becomes {'value':"ab\"c"} and cannot break the snippet.
        final String jsEvent = String.format("javascript:cordova.fireDocumentEvent('scanner.scanCode',%s);", str);
        Activity activity = cordovaActivity;
        if(activity != null){
            // WebView.loadUrl must run on the UI thread, while receivers and handlers may call
            // this from elsewhere.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(jsEvent);
                }
            });
        }
        
    }

    private BroadcastReceiver scannerBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String barCode = intent.getStringExtra("value");
            handleScanResult(barCode);
        }
    };

    /**
     * Maps each byte to the char with the same unsigned value, so 0xE9 becomes (char) 233 and no
     * multi-byte decoding happens. A null or empty array returns null rather than "".
     */
    public static String bytesToString(byte[] src){
     
            StringBuilder stringBuilder = new StringBuilder("");  
            if (src == null || src.length <= 0) {  
                return null;  
            }  
            for (int i = 0; i < src.length; i++) {  
                // Masking with 0xFF stops negative bytes from sign-extending into chars above 255.
                int v = src[i] & 0xFF;  
                char c = (char) v;
                stringBuilder.append(c);  
            }
            return stringBuilder.toString();  
       
    }

    /**
     * Returns null for a null or zero-length array, which handleScanResult then ignores. If UTF-8
     * were unavailable, it falls back to the platform default charset.
     */
    public static String bytesToStringUTF8(byte[] src) {
        if (src == null || src.length <= 0) {
            return null;
        }

        try {
            return new String(src, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "UTF-8 encoding not supported", e);
            return new String(src);
        }
    }

    private BroadcastReceiver scannerBroadcastReceiverL2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
    
          String barCode = intent.getStringExtra("data");
          handleScanResult(barCode);
        }
    };

    private BroadcastReceiver scannerBroadcastReceiverUROVO = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
    
          // This receiver's intent carries the code as a byte array in "barcode", not as a string.
          String barCode = bytesToStringUTF8(intent.getByteArrayExtra("barcode"));
          handleScanResult(barCode);
        }
    };

    private BroadcastReceiver scannerBroadcastReceiverSEUICCRUISEGE = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
    
          String barCode = intent.getStringExtra("scannerdata");
          handleScanResult(barCode);
        }
    };
    
    /**
     * Broadcasts an intent whose action is KEY_ACTION and that carries a boolean extra under the
     * same key, set to true.
     */
    public void open(String KEY_ACTION) {
            Intent it = new Intent(KEY_ACTION);
            it.putExtra(KEY_ACTION,true);
            cordova.getActivity().sendBroadcast(it);
    }
    public void scan_start() {
        Intent it = new Intent(KEY_BARCODE_STARTSCAN_ACTION);
        cordova.getActivity().sendBroadcast(it);
    }
    public void setOutputMode(int mode) {

        Intent it = new Intent(KEY_OUTPUT_ACTION);
        // The mode is sent as an int extra keyed by the action name itself; singleShoot passes 1.
        it.putExtra(KEY_OUTPUT_ACTION, mode);
        cordova.getActivity().sendBroadcast(it);
    }

    /**
     * Only the OPENLIGHT and CLOSELIGHT codes do anything, and any other "what" is ignored.
     * Channel 3 is always switched, and channels 1 and 2 are switched too only while
     * getFlashMode() returns 1.
     */
    public class LightControlHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        	Log.d(TAG, "lightControlHandler msg.what = " + msg.what+" mDecoderMgr = "+mDecoderMgr);
			if(mDecoderMgr != null)
					Log.d(TAG, "FlashMode = " + mDecoderMgr.getFlashMode());
            int what = msg.what;
            switch(what){
                case OPENLIGHT:
                    if(mDecoderMgr != null){
                        mDecoderMgr.enableLight(3, true);
                        if(mDecoderMgr.getFlashMode() == 1){
                            mDecoderMgr.enableLight(1, true);
                            mDecoderMgr.enableLight(2, true);
                        }
                    }
                    break;
                case CLOSELIGHT:
                    if(mDecoderMgr != null){
                        mDecoderMgr.enableLight(3, false);
                        if(mDecoderMgr.getFlashMode() == 1){
                            mDecoderMgr.enableLight(1, false);
                            mDecoderMgr.enableLight(2, false);
                        }
                    }
                    break;
            }
        }
    }
    
    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        Log.d(TAG, "onResume this="+this);

        // Only the decoder-service path needs work here. Broadcast receivers stay registered from
        // initialize until onDestroy.
        if (!isIDataDevice() && !isSunmiDevice() && !isUrovoDevice() && !isSeuicDevice()) {
            isOnResume = true;
            scanCase = 0;
            // Reconnecting also adds the listener again, since onPause removed it.
            connectDecoderSRV();
        }
    }

    @Override
    public void onPause(boolean multitasking) {
        Log.d(TAG, "onPause this="+this);
        super.onPause(true);

        if (!isIDataDevice() && !isSunmiDevice() && !isUrovoDevice() && !isSeuicDevice()) {
            isOnResume = false;
            // The listener is removed before decoding stops and the service disconnects, so no
            // callback arrives during teardown.
            mDecoderMgr.removeDecoderStatusListener(this);
            mDecoderMgr.stopDecode();
            mDecoderMgr.disconnectDecoderSRV();
        }
    }
    
    @Override
    public void onDecoderStatusChanage(int state) {

    }

    protected boolean isScanTimeOut() {
        return isScanTimeOut;
    }

    @Override
    public void onDecoderResultChanage(String result, String format) {
        // The elapsed time is measured from mStartTime, which is reset at the end only while
        // mContinue is set.
        isScanTimeOut = false;

        mEndTime = System.currentTimeMillis();
        mElapsedTime = mEndTime - mStartTime;

        // A result starting with this prefix marks an interrupted decode. Its empty payload is
        // later discarded by sendDataToSubscriber.
        if (result.startsWith("Decode is interruptted")) {
            isScanTimeOut = true;
            Message msg = mHandler.obtainMessage(0);
            msg.obj = "";
            mHandler.sendMessage(msg);

        } else {
            isScanTimeOut = false;
            Message msg = mHandler.obtainMessage(1);
            msg.obj = result;
            mHandler.sendMessage(msg);
        }

        // Ends the single-scan state after any result, but only for press type 0x00.
        if(mPressType == 0x00 && isSingleScanning){
            isSingleScanning = false;
        }
        
        if (mContinue) {
            mStartTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The receiver that initialize registered for this device goes with the plugin.
        if (isIDataDevice()) {
            cordova.getActivity().unregisterReceiver(scannerBroadcastReceiver);
        } else if (isSunmiDevice()) {
            cordova.getActivity().unregisterReceiver(scannerBroadcastReceiverL2);
        } else if (isUrovoDevice()) {
            cordova.getActivity().unregisterReceiver(scannerBroadcastReceiverUROVO);
        } else if (isSeuicDevice()) {
            cordova.getActivity().unregisterReceiver(scannerBroadcastReceiverSEUICCRUISEGE);
        }

        // Clears the decoder reference only on the decoder-service path. The static activity
        // reference is cleared for every device, which disables loadJs for all instances.
        if (!isIDataDevice() && !isSunmiDevice() && !isUrovoDevice() && !isSeuicDevice()) {
            mDecoderMgr = null;
        }
        cordovaActivity = null;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Any other action returns false, which Cordova reports to JavaScript as an invalid
        // action.
        if (action.equals("singleShoot")) {
            singleShoot(callbackContext);
            return true;
        } 
        return false;
    }

    private void connectDecoderSRV() {
        // A connect error is only logged. The listener and the transfer type are still set
        // afterwards.
        int ret = mDecoderMgr.connectDecoderSRV();
        if (ret == RETURN_CAMERA_CONN_ERR) {
            Log.d(TAG, "RETURN_CAMERA_CONN_ERR");
        }
        mDecoderMgr.addDecoderStatusListener(this);
        mDecoderMgr.setDataTransferType(3);

    }

    /**
     * Each branch reports "success" as soon as the trigger is sent. The scanned code itself
     * arrives later and separately, as a document event.
     */
    private void singleShoot(CallbackContext callbackContext) {
        if (isIDataDevice()) {
            // This device needs the scanner enabled and output mode 1 set before it sends result
            // broadcasts.
            open(KEY_BARCODE_ENABLESCANNER_ACTION);
            setOutputMode(1);
            callbackContext.success("success");
        }
        else if (isSunmiDevice()) {
            callbackContext.success("success");
        }
        else if (isUrovoDevice()) {
            // Broadcasts the same action that this device's receiver listens for, with a true
            // boolean extra.
            open(KEY_BARCODE_UROVO_ACTION);
            callbackContext.success("success");
        }
        else if (isSeuicDevice()) {
            open(KEY_BARCODE_SEUICCRUISEGE_ACTION);
            callbackContext.success("success");
        }
        else if (product.equals("NLS-NFT10")) {
            // No scan is triggered on this product; the call still answers, as Sunmi's does.
            callbackContext.success("success");
        }
        else{
            mDecoderMgr.singleShoot();
            callbackContext.success("success");
        }
    }

    private boolean isIDataDevice() {
        return IDATA_DEVICES.contains(product);
    }

    private boolean isSunmiDevice() {
        // Also matches any product whose name contains "L2". The null check is needed because
        // String.contains cannot be called on null.
        return SUNMI_DEVICES.contains(this.product) || (this.product != null && this.product.contains("L2"));
    }

    private boolean isUrovoDevice() {
        return UROVO_DEVICES.contains(product);
    }

    private boolean isSeuicDevice() {
        return SEUIC_DEVICES.contains(product);
    }
}
