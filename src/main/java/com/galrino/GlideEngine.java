package com.galrino;

import com.luck.picture.lib.engine.ImageEngine;

/**
 * The selector's image loader. The selection is shown by the system's picker, so it loads nothing
 * itself; one instance serves every call.
 */
public class GlideEngine implements ImageEngine {
    private static final GlideEngine INSTANCE = new GlideEngine();

    private GlideEngine() {}

    public static GlideEngine createGlideEngine() {
        return INSTANCE;
    }
}
