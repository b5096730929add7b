/*
 * Stand-in for PictureSelector v2, which no registry serves: the answer of a selection.
 */
package com.luck.picture.lib.listener;

import java.util.List;

public interface OnResultCallbackListener<T> {
    void onResult(List<T> result);

    void onCancel();
}
