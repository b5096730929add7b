/*
 * Stand-in for the HMS scan kit, which no registry serves: receives the codes a live view finds.
 */
package com.huawei.hms.hmsscankit;

import com.huawei.hms.ml.scan.HmsScan;

public interface OnResultCallback {
    void onResult(HmsScan[] result);
}
