package fi.selbenix.editions.reader.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A view group that scales and pans one zoomed view (pinch, double tap, drag while zoomed). The
 * transform is the zoomed view's own scale and translation with its pivot at the top left, so a
 * point x of the zoomed view is shown at getCurrentTranslateX() + getCurrentScale() * x.
 * Auxiliary views are children of this view that follow the same transform on top of their own
 * original scale and position. Subclasses lay out the zoomed view and get the zoom hooks.
 */
public class ZoomView extends ViewGroup {

    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    /**
     * Told when the view enters or leaves the zoomed state.
     */
    public interface ZoomViewListener {
        void onZoomChanged(ZoomView zoomView, boolean zoomed);
    }

    private final ArrayList<AuxiliaryView> mAuxiliaryViews = new ArrayList<>();
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private AuxiliaryView mZoomedView;
    private ZoomViewListener mZoomViewListener;
    private Rect mContentRect;
    private float mMinZoom = 1.0f;
    private float mMaxZoom = 1.0f;
    private float mScale = 1.0f;
    private float mTranslateX;
    private float mTranslateY;
    private boolean mZoomed;
    private boolean mHandlingGesture;

    public ZoomView(Context context) {
        super(context);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (!canBeZoomed()) {
                    return false;
                }
                startHandlingGesture();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(mScale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!isZoomed() || mScaleDetector.isInProgress()) {
                    return false;
                }
                startHandlingGesture();
                mTranslateX -= distanceX;
                mTranslateY -= distanceY;
                updateContentTransform();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                ZoomView.this.onDoubleTap(e);
                return true;
            }
        });
    }

    public void setZoomedView(View zoomedView) {
        mZoomedView = new AuxiliaryView(zoomedView);
    }

    public void setZoomViewListener(ZoomViewListener listener) {
        mZoomViewListener = listener;
    }

    /**
     * Zooms in around the tapped point, or back out when already zoomed.
     */
    public void onDoubleTap(MotionEvent event) {
        if (!canBeZoomed()) {
            return;
        }
        if (isZoomed()) {
            resetZoom();
        } else {
            zoomTo(Math.min(mMaxZoom, DOUBLE_TAP_ZOOM), event.getX(), event.getY());
        }
    }

    public boolean canBeZoomed() {
        return mMaxZoom > mMinZoom;
    }

    public boolean isZoomed() {
        return mZoomed;
    }

    public float getCurrentScale() {
        return mScale;
    }

    public float getCurrentTranslateX() {
        return mTranslateX;
    }

    public void resetZoom() {
        mScale = mMinZoom;
        mTranslateX = 0;
        mTranslateY = 0;
        updateContentTransform();
    }

    public void setMinZoom(float minZoom) {
        mMinZoom = minZoom;
    }

    public void setMaxZoom(float maxZoom) {
        mMaxZoom = maxZoom;
        if (mScale > maxZoom) {
            mScale = Math.max(maxZoom, mMinZoom);
            updateContentTransform();
        }
    }

    public void setContentRect(Rect contentRect) {
        mContentRect = new Rect(contentRect);
    }

    public float getContentOriginX() {
        return mContentRect != null ? mContentRect.left : 0;
    }

    public float getContentOriginY() {
        return mContentRect != null ? mContentRect.top : 0;
    }

    /**
     * Keeps the zoomed view covering this view, applies the transform to it and to every auxiliary
     * view, and runs the zoom hooks when the zoomed state changes.
     */
    public void updateContentTransform() {
        mTranslateX = Math.min(0, Math.max(getWidth() * (1 - mScale), mTranslateX));
        mTranslateY = Math.min(0, Math.max(getHeight() * (1 - mScale), mTranslateY));
        if (mZoomedView != null) {
            mZoomedView.applyTransform(mScale, mTranslateX, mTranslateY);
        }
        for (AuxiliaryView auxiliaryView : mAuxiliaryViews) {
            auxiliaryView.applyTransform(mScale, mTranslateX, mTranslateY);
        }
        final boolean zoomed = mScale > mMinZoom;
        if (zoomed != mZoomed) {
            mZoomed = zoomed;
            if (zoomed) {
                onZoomingBegan();
            } else {
                onZoomingEnded();
            }
            if (mZoomViewListener != null) {
                mZoomViewListener.onZoomChanged(this, zoomed);
            }
        }
        if (zoomed) {
            onPan(mTranslateX, mTranslateY);
        }
    }

    public void addAuxiliaryView(AuxiliaryView auxiliaryView) {
        mAuxiliaryViews.add(auxiliaryView);
        addView(auxiliaryView.getView());
        auxiliaryView.applyTransform(mScale, mTranslateX, mTranslateY);
    }

    public AuxiliaryView getAuxiliaryView(View view) {
        for (AuxiliaryView auxiliaryView : mAuxiliaryViews) {
            if (auxiliaryView.getView() == view) {
                return auxiliaryView;
            }
        }
        return null;
    }

    public void removeAuxiliaryView(View view) {
        final AuxiliaryView auxiliaryView = getAuxiliaryView(view);
        if (auxiliaryView != null) {
            mAuxiliaryViews.remove(auxiliaryView);
            removeView(view);
        }
    }

    public void removeAllAuxiliaryViews() {
        for (AuxiliaryView auxiliaryView : mAuxiliaryViews) {
            removeView(auxiliaryView.getView());
        }
        mAuxiliaryViews.clear();
    }

    /**
     * Maps an event in the auxiliary view's own coordinates into this view's coordinates.
     */
    public MotionEvent convertAuxiliaryViewEventCoordinatesToZoomView(View view, MotionEvent event) {
        final MotionEvent converted = MotionEvent.obtain(event);
        converted.setLocation(view.getLeft() + view.getTranslationX() + view.getScaleX() * event.getX(),
                view.getTop() + view.getTranslationY() + view.getScaleY() * event.getY());
        return converted;
    }

    /**
     * While zoomed this view can scroll until the zoomed view's edge, so a pager around it lets
     * the drag through.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (!isZoomed()) {
            return false;
        }
        return direction < 0 ? mTranslateX < 0 : mTranslateX > getWidth() * (1 - mScale);
    }

    /**
     * Pinches and drags of a zoomed view are this view's; children see the gesture as cancelled.
     * Every other event reaches the children as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        final int action = event.getActionMasked();
        if (mHandlingGesture) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mHandlingGesture = false;
                if (mScale < mMinZoom * 1.05f) {
                    resetZoom();
                }
            }
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    private void startHandlingGesture() {
        if (!mHandlingGesture) {
            mHandlingGesture = true;
            getParent().requestDisallowInterceptTouchEvent(true);
            final MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
    }

    private void zoomTo(float scale, float focusX, float focusY) {
        final float newScale = Math.max(mMinZoom, Math.min(mMaxZoom, scale));
        // The point under the focus stays where it is.
        mTranslateX = focusX - (focusX - mTranslateX) * newScale / mScale;
        mTranslateY = focusY - (focusY - mTranslateY) * newScale / mScale;
        mScale = newScale;
        updateContentTransform();
    }

    /**
     * Children are placed by the subclass; this keeps the transform within the new bounds.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed) {
            updateContentTransform();
        }
    }

    protected void onZoomingBegan() {
    }

    protected void onZoomingEnded() {
    }

    /**
     * dx and dy are the zoomed view's translation on screen.
     */
    protected void onPan(float dx, float dy) {
    }
}
