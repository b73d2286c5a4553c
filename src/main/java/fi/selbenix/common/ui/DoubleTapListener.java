package fi.selbenix.common.ui;

import android.view.MotionEvent;

/**
 * Hears double taps on a view.
 */
public interface DoubleTapListener {
    void onDoubleTap(MotionEvent event);
}
