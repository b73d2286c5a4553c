/*
 * Feeds a ViewPager with one SpreadView per item, where an item is a page in portrait and a spread
 * in any other orientation; that orientation is fixed at construction. positionOf and pageAt
 * convert between pages and item positions, and instantiateItem, setPrimaryItem and setCurrentPage
 * all rely on them. The adapter remembers the primary view and its position. setPrimaryItem and
 * setCurrentPage send it didAppearAt, while didDisappear and destroyItem clear it so it is not
 * told anything twice. setCurrentPage may run before or after the pager picks its primary item,
 * because the remembered current page covers either order.
 */
package fi.selbenix.editions.reader.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import fi.selbenix.common.Orientation;
import fi.selbenix.common.analytics.AnalyticsUtils;
import fi.selbenix.editions.reader.model.view.IssueViewModel;
import fi.selbenix.editions.reader.model.view.PageViewModel;
import fi.selbenix.editions.reader.view.PageView;
import fi.selbenix.editions.reader.view.SpreadView;

/**
 * One interactive spread view per spread of the issue in landscape, and per page in portrait,
 * which shows one page at a time (its spread in one-page layout, the other page hidden). The
 * pager's primary spread view is told that it appeared at the current page, and the one before it
 * that it disappeared.
 */
public class PagesPagerAdapter extends PagerAdapter {

    private final Context mContext;
    private final IssueViewModel mIssue;
    private final Orientation mOrientation;
    private final String mIssuePresentationIdentifier;
    private final boolean mEnableCrosswords;
    /**
     * The view last made primary. It is null after didDisappear or after that view is destroyed,
     * and mPrimaryPosition only means something while this is non-null.
     */
    private SpreadView mPrimarySpreadView;
    private int mPrimaryPosition;
    /**
     * The page last given to setCurrentPage. setPrimaryItem uses it instead of the item's first
     * page when it lies on the new primary item, so landing on a spread through its right page in
     * landscape shows that page.
     */
    private PageViewModel mCurrentPage;

    PagesPagerAdapter(Context context, IssueViewModel issue, Orientation orientation, String issuePresentationIdentifier, boolean enableCrosswords) {
        mContext = context;
        mIssue = issue;
        mOrientation = orientation;
        mIssuePresentationIdentifier = issuePresentationIdentifier;
        mEnableCrosswords = enableCrosswords;
    }

    /**
     * The screen's orientation when the issue has pages for it, else INVALID. The configuration
     * decides; the display's size only when the configuration has no orientation.
     */
    public static Orientation orientationForIssue(Display display, Configuration configuration, IssueViewModel issue) {
        // A configuration with an undefined orientation falls through to the guess from the
        // display's resolution.
        Orientation orientation = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? Orientation.LANDSCAPE
                : configuration.orientation == Configuration.ORIENTATION_PORTRAIT ? Orientation.PORTRAIT
                : AnalyticsUtils.getOrientationFromResolution(display);
        if (orientation == Orientation.LANDSCAPE) {
            // Even when the screen is landscape, an issue lacking landscape pages gives INVALID
            // rather than falling back to portrait.
            return issue.supportsLandscape() ? Orientation.LANDSCAPE : Orientation.INVALID;
        }
        // Portrait without portrait pages, or a guess that is neither orientation, gives INVALID.
        return orientation == Orientation.PORTRAIT && issue.supportsPortrait() ? Orientation.PORTRAIT : Orientation.INVALID;
    }

    Orientation getOrientation() {
        return mOrientation;
    }

    /** The pager item showing the page. */
    int positionOf(PageViewModel page) {
        // In portrait the item is the page's own index; otherwise it is its spread's index, so
        // both pages of spread 3 map to item 3.
        return mOrientation == Orientation.PORTRAIT ? page.getIndexInIssue() : page.getSpread().getIndexInIssue();
    }

    /** The page an item shows first. */
    PageViewModel pageAt(int position) {
        // The inverse of positionOf in portrait only; in landscape it gives the spread's first
        // page, so pageAt(positionOf(p)) is p only when p is a first page.
        return mOrientation == Orientation.PORTRAIT ? mIssue.getPage(position) : mIssue.getSpread(position).getFirstPage();
    }

    void setCurrentPage(PageViewModel page) {
        mCurrentPage = page;
        // The view is notified only when it shows this page's item; otherwise setPrimaryItem picks
        // mCurrentPage up once the pager reaches that item.
        if (mPrimarySpreadView != null && mPrimaryPosition == positionOf(page)) {
            mPrimarySpreadView.didAppearAt(page.getPage());
        }
    }

    void didDisappear(boolean isChangingRotation) {
        if (mPrimarySpreadView != null) {
            mPrimarySpreadView.didDisappear(isChangingRotation);
            // Clearing the reference keeps a later setPrimaryItem or destroyItem from telling the
            // same view again.
            mPrimarySpreadView = null;
        }
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The pager can report the same primary object repeatedly, and this guard keeps
        // didAppearAt from being resent each time.
        if (object == mPrimarySpreadView) {
            return;
        }
        // The old primary is told it disappeared (not for rotation) before the new one appears.
        didDisappear(false);
        mPrimarySpreadView = (SpreadView) object;
        mPrimaryPosition = position;
        // For example, if the current page is the right page of spread 4 and the pager settles on
        // item 4, that right page is shown; on any other item the item's first page is used.
        final PageViewModel page = mCurrentPage != null && positionOf(mCurrentPage) == position ? mCurrentPage : pageAt(position);
        mPrimarySpreadView.didAppearAt(page.getPage());
    }

    @Override
    public int getCount() {
        return mOrientation == Orientation.PORTRAIT ? mIssue.pageCount() : mIssue.spreadCount();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // A fresh view is built for every instantiated item, and destroyItem recycles it rather
        // than reusing it for another item.
        final SpreadView spreadView = new SpreadView(mContext, 0, mIssuePresentationIdentifier, mEnableCrosswords);
        final PageViewModel page = pageAt(position);
        spreadView.set(page.getSpread(), mOrientation, true);
        // In portrait the whole spread is still set, but only the PageView of this item's page
        // stays visible; GONE takes the other out of the layout.
        if (mOrientation == Orientation.PORTRAIT) {
            spreadView.setForceOnePageLayout(true);
            for (PageView pageView : spreadView.getPageViews()) {
                pageView.setVisibility(pageView.getPage() == page ? View.VISIBLE : View.GONE);
            }
        }
        // The view is added to the container itself because isViewFromObject matches views to
        // items by identity.
        container.addView(spreadView);
        return spreadView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        final SpreadView spreadView = (SpreadView) object;
        // The primary reference is dropped here so a recycled view never gets a later didAppearAt
        // or didDisappear.
        if (spreadView == mPrimarySpreadView) {
            mPrimarySpreadView = null;
        }
        // The view is told it disappeared before it is recycled and removed.
        spreadView.didDisappear();
        spreadView.recycle();
        container.removeView(spreadView);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Each item object is its own view.
        return view == object;
    }
}
