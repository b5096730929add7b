/*
 * Stand-in for PictureSelector v2, which no registry serves: the type of the thumbnail loader that
 * a selection is given. The stand-in shows no grid of its own, so it loads nothing.
 */
package com.luck.picture.lib.engine;

public interface ImageEngine {
}
