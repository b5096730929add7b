/*
 * Checks a zoomable image view's matrix after synthetic touch gestures. On an image smaller than
 * the view it tests a double tap. On a larger image it tests a two-finger pinch, then a drag made
 * of steps each too small to count alone. The images are square, so the fitted scale is 1000
 * divided by the image side.
 */
package com.jalbebex.plugins.qrcodescan;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The preview's zoom and pan, measured from the fitted image, in a 1000 x 1000 view. */
@RunWith(RobolectricTestRunner.class)
public class PinchZoomImageViewTest {

    /**
     * The event clock is in milliseconds, and each touch adds 50, so events stay ordered and the
     * two taps of a double tap fall 50 ms apart.
     */
    private long time = 1000;

    private static PinchZoomImageView preview(int imageSize) {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        PinchZoomImageView view = new PinchZoomImageView(RuntimeEnvironment.getApplication());
        parent.addView(view);
        view.setImageBitmap(Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888));
        view.layout(0, 0, 1000, 1000);
        return view;
    }

    private static float value(PinchZoomImageView view, int index) {
        float[] values = new float[9];
        // getValues fills the 3x3 matrix row by row; MSCALE_X is the horizontal scale and MTRANS_X
        // the horizontal offset.
        view.getImageMatrix().getValues(values);
        return values[index];
    }

    /** Sends one event with a pointer at each (x, y) pair given. */
    private void touch(PinchZoomImageView view, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        time += 50;
        // All events share down time 1000; the trailing arguments are zero meta and button state,
        // unit x and y precision, and zero device, edge flags, source and flags.
        view.dispatchTouchEvent(MotionEvent.obtain(1000, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void doubleTap(PinchZoomImageView view) {
        touch(view, MotionEvent.ACTION_DOWN, 500, 500);
        touch(view, MotionEvent.ACTION_UP, 500, 500);
        touch(view, MotionEvent.ACTION_DOWN, 500, 500);
        touch(view, MotionEvent.ACTION_UP, 500, 500);
    }

    @Test
    public void doubleTapZoomsASmallImageIn() {
        PinchZoomImageView view = preview(250);
        // The fitted scale is 1000 / 250 = 4; the double tap doubles it to 8.
        assertEquals(4f, value(view, Matrix.MSCALE_X), 0.001f);
        doubleTap(view);
        assertEquals(8f, value(view, Matrix.MSCALE_X), 0.001f);
    }

    @Test
    public void aLargeImageZoomsByPinchAndPansBySlowDrags() {
        PinchZoomImageView view = preview(2000);
        touch(view, MotionEvent.ACTION_DOWN, 300, 500);
        // The pointer index shifted into the action marks the second finger, index 1, going down.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 500, 700, 500);
        touch(view, MotionEvent.ACTION_MOVE, 280, 500, 720, 500);
        touch(view, MotionEvent.ACTION_MOVE, 170, 500, 830, 500);
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 170, 500, 830, 500);
        touch(view, MotionEvent.ACTION_UP, 170, 500);
        // The fitted scale is 1000 / 2000 = 0.5, and 0.75 is that times 660 / 440, the growth in
        // finger span from the first move (720 - 280) to the second (830 - 170).
        assertEquals(0.75f, value(view, Matrix.MSCALE_X), 0.001f);

        // Each step is under the touch slop; together they pan the zoomed image by 50.
        float before = value(view, Matrix.MTRANS_X);
        touch(view, MotionEvent.ACTION_DOWN, 500, 500);
        // Ten moves of 5 each, from x = 505 to 550.
        for (int x = 505; x <= 550; x += 5) {
            touch(view, MotionEvent.ACTION_MOVE, x, 500);
        }
        touch(view, MotionEvent.ACTION_UP, 550, 500);
        assertEquals(before + 50, value(view, Matrix.MTRANS_X), 0.001f);
    }
}
