/*
 * Stand-in for PictureSelector v2, which no registry serves: the selection modes ImagePicker names.
 */
package com.luck.picture.lib.config;

public final class PictureConfig {
    public static final int SINGLE = 1;
    public static final int MULTIPLE = 2;

    private PictureConfig() {}
}
