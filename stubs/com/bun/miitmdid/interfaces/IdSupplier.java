/*
 * Stand-in for the MSA device identifier SDK, a phone vendor's service that is not served: only the
 * members JalbebexOaid calls. It answers as a device that does not support the identifiers.
 */
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    boolean isSupported();

    boolean isLimited();

    String getOAID();

    String getVAID();

    String getAAID();
}
