package com.jalbebex.plugins.qrcodescan;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

/**
 * 条码解码公共规则：实时扫码与相册解码共用。
 */
public class BarcodeDecodeHelper {

    /** Lets a long decode stop once a newer pick has replaced it. */
    public interface StaleCheck {
        boolean isStale();
    }

    /** The one-dimensional barcode types, which the live camera tries first. */
    public static int oneDScanTypes() {
        return HmsScan.CODE39_SCAN_TYPE | HmsScan.CODE93_SCAN_TYPE | HmsScan.CODE128_SCAN_TYPE
                | HmsScan.EAN13_SCAN_TYPE | HmsScan.EAN8_SCAN_TYPE | HmsScan.ITF14_SCAN_TYPE
                | HmsScan.UPCCODE_A_SCAN_TYPE | HmsScan.UPCCODE_E_SCAN_TYPE | HmsScan.CODABAR_SCAN_TYPE;
    }

    /** True only when the first result is there and holds text. */
    public static boolean hasScanResults(HmsScan[] results) {
        return results != null && results.length > 0 && results[0] != null
                && !TextUtils.isEmpty(results[0].getOriginalValue());
    }

    /**
     * Decodes the image with the asked types, a mask of 0 or less meaning every type. Returns null
     * when nothing is found or the decode has gone stale before it starts.
     */
    public static HmsScan[] decodeRobust(Context context, Bitmap bitmap, int scanFormats,
                                         StaleCheck staleCheck) {
        if (staleCheck != null && staleCheck.isStale()) {
            return null;
        }
        HmsScanAnalyzerOptions options = new HmsScanAnalyzerOptions.Creator()
                .setHmsScanTypes(scanFormats > 0 ? scanFormats : HmsScan.ALL_SCAN_TYPE)
                .create();
        HmsScan[] results = ScanUtil.decodeWithBitmap(context, bitmap, options);
        return hasScanResults(results) ? results : null;
    }
}
