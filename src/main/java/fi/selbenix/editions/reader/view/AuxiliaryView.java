package fi.selbenix.editions.reader.view;

import android.view.View;

/**
 * A view shown on top of a ZoomView's content that follows its zoom. The view is laid out at its
 * original size and position; the original scale maps it onto the content, and the zoom is
 * applied on top.
 */
public class AuxiliaryView {

    private final View mView;
    private float mOriginalScale = 1.0f;
    private int mOriginalX;
    private int mOriginalY;

    public AuxiliaryView(View view) {
        mView = view;
    }

    public View getView() {
        return mView;
    }

    public void setOriginalScale(float originalScale) {
        mOriginalScale = originalScale;
    }

    public void setOriginalPosition(int x, int y) {
        mOriginalX = x;
        mOriginalY = y;
    }

    /**
     * Pivot at the top left: the view's origin is shown at translate + scale * original position.
     */
    void applyTransform(float scale, float translateX, float translateY) {
        mView.setPivotX(0);
        mView.setPivotY(0);
        mView.setScaleX(scale * mOriginalScale);
        mView.setScaleY(scale * mOriginalScale);
        mView.setTranslationX(translateX + scale * mOriginalX - mView.getLeft());
        mView.setTranslationY(translateY + scale * mOriginalY - mView.getTop());
    }
}
