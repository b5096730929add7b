/*
 * Stand-in for the HMS scan kit, which no registry serves: finds codes in a camera frame or a
 * bitmap with ZXing, limited to the options' scan types.
 */
package com.huawei.hms.ml.scan;

import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.huawei.hms.mlsdk.common.MLFrame;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class HmsScanAnalyzer {
    private final MultiFormatReader reader = new MultiFormatReader();

    public HmsScanAnalyzer(HmsScanAnalyzerOptions options) {
        List<BarcodeFormat> formats = new ArrayList<>();
        for (int i = 0; i < HmsScan.FORMATS.length; i++) {
            if (options.scanTypes == HmsScan.ALL_SCAN_TYPE || (options.scanTypes & (1 << i)) != 0) {
                formats.add(HmsScan.FORMATS[i]);
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    /** The codes in an NV21 frame, turned upright by its quadrant first. */
    public SparseArray<HmsScan> analyseFrame(MLFrame frame) {
        byte[] y = frame.data;
        int width = frame.property.width;
        int height = frame.property.height;
        for (int turn = 0; turn < frame.property.quadrant % 4; turn++) {
            byte[] turned = new byte[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    turned[col * height + (height - 1 - row)] = y[row * width + col];
                }
            }
            y = turned;
            int swap = width;
            width = height;
            height = swap;
        }
        return decode(new PlanarYUVLuminanceSource(y, width, height, 0, 0, width, height, false));
    }

    /** The codes in a bitmap, for ScanUtil. */
    public SparseArray<HmsScan> analyseBitmap(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return decode(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels));
    }

    private synchronized SparseArray<HmsScan> decode(LuminanceSource source) {
        SparseArray<HmsScan> found = new SparseArray<>();
        try {
            // This stub decodes at most one code per image and puts it under key 0, while the HMS
            // analyzer can report several codes found in one frame.
            found.put(0, new HmsScan(reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)))));
        } catch (NotFoundException e) {
            // no code in this image
        } finally {
            reader.reset();
        }
        return found;
    }
}
