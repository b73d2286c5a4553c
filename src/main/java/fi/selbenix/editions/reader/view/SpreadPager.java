package fi.selbenix.editions.reader.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * Pages between spreads (layout fragment_pages). A zoomed spread keeps horizontal drags until its
 * edge (ZoomView.canScrollHorizontally).
 */
public class SpreadPager extends ViewPager {

    public SpreadPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
