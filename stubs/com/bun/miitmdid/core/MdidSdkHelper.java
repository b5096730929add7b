/*
 * Stand-in for the MSA device identifier SDK, a phone vendor's service that is not served: only the
 * members JalbebexOaid calls. It answers as a device that does not support the identifiers.
 */
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public final class MdidSdkHelper {
    /** The result came back at once, through the listener. */
    public static final int INFO_RESULT_OK = 1008610;

    private MdidSdkHelper() {}

    /** Takes a PEM certificate; anything else is refused. */
    public static boolean InitCert(Context context, String cert) {
        return cert != null && cert.contains("-----BEGIN ") && cert.contains("-----END ");
    }

    public static int InitSdk(Context context, boolean isSdkLogOn, boolean isGetOAID, boolean isGetVAID,
            boolean isGetAAID, IIdentifierListener listener) {
        listener.onSupport(new IdSupplier() {
            @Override
            public boolean isSupported() {
                return false;
            }

            @Override
            public boolean isLimited() {
                return false;
            }

            @Override
            public String getOAID() {
                return "";
            }

            @Override
            public String getVAID() {
                return "";
            }

            @Override
            public String getAAID() {
                return "";
            }
        });
        return INFO_RESULT_OK;
    }
}
