/*
 * Displays a drawable through an image matrix that starts fitted and centred in the view. It can
 * then be pinch-zoomed between 1x and 5x of that fit, double-tapped to switch between the fit and
 * a doubled zoom about the tap, and dragged when zoomed in. All gestures edit the one shared
 * imageMatrix. constrainMatrix keeps the image centred on any axis where it is no larger than the
 * view, and otherwise stops its edges from leaving the view. centerImage sets fitScale and
 * isInitialized; until it has run with a drawable and a non-zero size, touches go to ImageView
 * unchanged. Confirmed single taps go to an optional listener.
 */
package com.jalbebex.plugins.qrcodescan;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

public class PinchZoomImageView extends ImageView {
    
    /**
     * Shared by pinch, double tap and drag; after each change it is constrained (or refitted) and
     * pushed to the view with setImageMatrix.
     */
    private Matrix imageMatrix;
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 5f;
    
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private OnSingleTapConfirmedListener singleTapListener;
    
    /**
     * Reused buffer for getCurrentScale, so no array is allocated per gesture event.
     */
    private final float[] matrixValues = new float[9];
    // The scale at which centerImage fits the image; zoom limits are relative to it.
    private float fitScale = 1f;
    /**
     * False until centerImage has fitted a drawable into a view with non-zero size; while false,
     * onTouchEvent hands events to ImageView.
     */
    private boolean isInitialized = false;
    
    private PointF lastTouch = new PointF();
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private boolean isDragging = false;
    /**
     * Distance in pixels a finger must move before a drag starts, so the small movement in a tap
     * or double tap does not pan.
     */
    private int touchSlop;
    
    public interface OnSingleTapConfirmedListener {
        void onSingleTapConfirmed();
    }
    
    public void setOnSingleTapConfirmedListener(OnSingleTapConfirmedListener listener) {
        this.singleTapListener = listener;
    }
    
    public PinchZoomImageView(Context context) {
        super(context);
        init(context);
    }
    
    public PinchZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public PinchZoomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
    
    private void init(Context context) {
        // MATRIX scale type makes the view draw through the matrix given to setImageMatrix, which
        // every gesture here relies on.
        setScaleType(ScaleType.MATRIX);
        imageMatrix = new Matrix();
        
        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        touchSlop = viewConfiguration.getScaledTouchSlop();
        
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
                // This is the zoom relative to the fit set by centerImage, not the absolute matrix
                // scale.
                float currentScale = getCurrentScale();
                
                // 仅在缩放范围内才应用缩放
                float newScale = currentScale * scaleFactor;
                // Steps that would leave the 1 to 5 range are skipped, not clamped: at 4.8 with
                // factor 1.1 the result 5.28 is rejected and the zoom stays at 4.8.
                if (newScale >= MIN_SCALE && newScale <= MAX_SCALE) {
                    // Scaling about the pinch focus keeps the point between the fingers in place;
                    // constrainMatrix then pulls back any edge that left the view.
                    imageMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
                    constrainMatrix();
                    setImageMatrix(imageMatrix);
                }
                return true;
            }
        });
        
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Notify the listener of a confirmed single tap
                if (singleTapListener != null) {
                    singleTapListener.onSingleTapConfirmed();
                    // Returning false when no listener is set leaves the tap unconsumed.
                    return true;
                }
                return false;
            }
            
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Above 1.1x a double tap returns to the fit; otherwise it doubles about the tap
                // point, reaching at most 1.1 × 2 = 2.2x, within MAX_SCALE.
                if (getCurrentScale() > 1.1f) {
                    imageMatrix.reset();
                    centerImage();
                } else {
                    imageMatrix.postScale(2f, 2f, e.getX(), e.getY());
                    constrainMatrix();
                }
                setImageMatrix(imageMatrix);
                return true;
            }
        });
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Any size or drawable change refits the image, dropping the current zoom and pan.
        isInitialized = false;
        centerImage();
    }
    
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        isInitialized = false;
        centerImage();
    }
    
    private void centerImage() {
        Drawable drawable = getDrawable();
        // Without a drawable or size this returns with isInitialized still false; a later size
        // change or new drawable calls it again.
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        
        int imageWidth = drawable.getIntrinsicWidth();
        int imageHeight = drawable.getIntrinsicHeight();
        
        if (imageWidth <= 0 || imageHeight <= 0) {
            return;
        }
        
        // Example: a 2000×1000 image in a 1080×1920 view gives scaleX 0.54 and scaleY 1.92; the
        // smaller, 0.54, shows the whole image at 1080×540 with offsets 0 and 690.
        float scaleX = (float) getWidth() / imageWidth;
        float scaleY = (float) getHeight() / imageHeight;
        float scale = Math.min(scaleX, scaleY);
        
        float scaledWidth = imageWidth * scale;
        float scaledHeight = imageHeight * scale;
        
        float transx = (getWidth() - scaledWidth) / 2f;
        float transy = (getHeight() - scaledHeight) / 2f;
        
        fitScale = scale;
        imageMatrix.reset();
        imageMatrix.postScale(scale, scale);
        imageMatrix.postTranslate(transx, transy);
        
        setImageMatrix(imageMatrix);
        isInitialized = true;
    }
    
    private float getCurrentScale() {
        imageMatrix.getValues(matrixValues);
        // Example: fitScale 0.54 and matrix scale 1.08 give 2.0. Only MSCALE_X is read, since all
        // scaling here is uniform.
        return matrixValues[Matrix.MSCALE_X] / fitScale;
    }
    
    private void constrainMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null) return;
        
        int imageWidth = drawable.getIntrinsicWidth();
        int imageHeight = drawable.getIntrinsicHeight();
        
        float values[] = new float[9];
        imageMatrix.getValues(values);
        
        float scaleX = values[Matrix.MSCALE_X];
        float scaleY = values[Matrix.MSCALE_Y];
        float transX = values[Matrix.MTRANS_X];
        float transY = values[Matrix.MTRANS_Y];
        
        float scaledWidth = imageWidth * scaleX;
        float scaledHeight = imageHeight * scaleY;
        
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        
        float minX, maxX, minY, maxY;
        
        // On an axis where the image is no wider than the view it is pinned to the centre; where
        // it is wider, its offset must lie between viewWidth - scaledWidth and 0, so no gap shows
        // at either edge.
        if (scaledWidth <= viewWidth) {
            minX = maxX = (viewWidth - scaledWidth) / 2f;
        } else {
            minX = viewWidth - scaledWidth;
            maxX = 0;
        }
        
        if (scaledHeight <= viewHeight) {
            minY = maxY = (viewHeight - scaledHeight) / 2f;
        } else {
            minY = viewHeight - scaledHeight;
            maxY = 0;
        }
        
        float deltaX = 0;
        float deltaY = 0;
        
        // Example: view width 1080 and scaled width 2160 give minX -1080 and maxX 0; a transX of
        // 100 yields deltaX -100, bringing the left edge back to the view's edge.
        if (transX < minX) {
            deltaX = minX - transX;
        } else if (transX > maxX) {
            deltaX = maxX - transX;
        }
        
        if (transY < minY) {
            deltaY = minY - transY;
        } else if (transY > maxY) {
            deltaY = maxY - transY;
        }
        
        if (deltaX != 0 || deltaY != 0) {
            imageMatrix.postTranslate(deltaX, deltaY);
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isInitialized) {
            return super.onTouchEvent(event);
        }
        
        // Both detectors see every event before the drag logic, so isInProgress is current when
        // ACTION_MOVE is handled.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                lastTouch.set(event.getX(), event.getY());
                isDragging = false;
                // Keeps a parent view from intercepting the rest of this gesture, for example a
                // scrolling container taking over a drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
                
            case MotionEvent.ACTION_MOVE:
                // Panning is skipped during a pinch, so the two gestures don't both move the
                // matrix.
                if (!scaleDetector.isInProgress() && activePointerId != MotionEvent.INVALID_POINTER_ID) {
                    int pointerIndex = event.findPointerIndex(activePointerId);
                    if (pointerIndex >= 0) {
                        float x = event.getX(pointerIndex);
                        float y = event.getY(pointerIndex);
                        
                        float dx = x - lastTouch.x;
                        float dy = y - lastTouch.y;
                        
                        if (!isDragging) {
                            // The slop is compared to the movement since the finger went down,
                            // because lastTouch stays there until dragging starts. Once exceeded,
                            // dragging stays on until the finger lifts.
                            isDragging = Math.sqrt(dx * dx + dy * dy) > touchSlop;
                        }
                        
                        // Dragging pans only when zoomed past 1.05x of the fit.
                        if (isDragging && getCurrentScale() > 1.05f) {
                            imageMatrix.postTranslate(dx, dy);
                            constrainMatrix();
                            setImageMatrix(imageMatrix);
                        }
                        
                        // lastTouch follows the finger only once dragging, so each later move
                        // applies just the step since the previous event.
                        if (isDragging) {
                            lastTouch.set(x, y);
                        }
                    }
                }
                break;
                
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                isDragging = false;
                break;
                
            case MotionEvent.ACTION_POINTER_UP:
                int pointerIndex = event.getActionIndex();
                int pointerId = event.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                    // When the tracked finger lifts, tracking moves to the other of the first two
                    // fingers and lastTouch is reset to it, so the next move does not jump by the
                    // gap between fingers.
                    int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    if (newPointerIndex < event.getPointerCount()) {
                        activePointerId = event.getPointerId(newPointerIndex);
                        lastTouch.set(event.getX(newPointerIndex), event.getY(newPointerIndex));
                    }
                }
                break;
        }
        // Every event is consumed so that the view keeps receiving the rest of the gesture.
        return true;
    }
}
