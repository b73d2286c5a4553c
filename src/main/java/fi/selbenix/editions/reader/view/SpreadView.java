/*
 * Shows one spread of an issue, one or two pages, as a zoomable view with a bookmark button and a
 * selection frame. set() binds a spread model and reuses the existing page views where it can. The
 * inner container then sizes and places each page from the frames the spread model computes, and
 * the outer layout derives the allowed zoom range. On interactive spreads, HTML web views and
 * crossword managers are attached per page and positioned alongside the page views. Zoom and pan
 * callbacks raise the render size while zooming, restore it afterwards, and tell each page which
 * part of it is on screen. The appear and disappear calls drive the page views' own lifecycle, and
 * recycle() releases them.
 */
package fi.selbenix.editions.reader.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import fi.selbenix.ads.MraidWebViewWrapper;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.KeyValueStore;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.common.analytics.AnalyticsUtils;
import fi.selbenix.common.ui.DoubleTapListener;
import fi.selbenix.editions.R;
import fi.selbenix.editions.reader.AdsPrivateApi;
import fi.selbenix.editions.reader.EditionsReader;
import fi.selbenix.editions.reader.IssueReadingActivity;
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway;
import fi.selbenix.editions.reader.crosswords.CrosswordsPageModel;
import fi.selbenix.editions.reader.crosswords.PageViewPuzzlesManager;
import fi.selbenix.editions.reader.model.HtmlOverlay;
import fi.selbenix.editions.reader.model.Page;
import fi.selbenix.editions.reader.model.PageOrientation;
import fi.selbenix.editions.reader.model.Size;
import fi.selbenix.editions.reader.model.view.PageViewModel;
import fi.selbenix.editions.reader.model.view.SpreadViewModel;
import fi.selbenix.editions.reader.util.ImagePurpose;
import fi.selbenix.editions.reader.util.ZoomFactor;

import java.util.ArrayList;
import java.util.List;

public class SpreadView extends ZoomView {

    /**
     * When null, the bookmark button is hidden and the bookmark click handler does nothing.
     */
    private final BookmarksGateway mBookmarksGateway;
    /**
     * Inflated from the spread buttons layout and added to this view itself rather than to the
     * zoomed container.
     */
    private final View mButtonsContainer;
    private final int mImagePurpose;
    private final boolean mEnableCrosswords;
    private final String mIssuePresentationIdentifier;
    private final int mSelectedColor;
    /**
     * The only child registered with setZoomedView; it holds every page view, and its own measure
     * and layout place them from the spread model's frames.
     */
    private final ZoomContainerView mZoomContainerView;
    private final DisplayMetrics mDisplayMetrics;
    /**
     * Reused on every draw; its colour and stroke width are set again each time the selection
     * frame is drawn.
     */
    private final Paint mSelectedFramePainter = new android.graphics.Paint();
    /**
     * True between the first didAppearAt call and the next didDisappear call; it gates zooming and
     * keeps the appear and disappear notifications from repeating.
     */
    private boolean mAppeared;
    /**
     * Page views in the order of the spread's pages. It is replaced as a whole in set() and nulled
     * by recycle().
     */
    private ArrayList<PageView> mPageViews;
    private PageView mLeftPageView;
    private PageView mRightPageView;
    private SpreadViewModel mSpread;
    private Orientation mOrientation;
    private boolean mForceOnePageLayout;
    /**
     * Set whenever the content or layout mode changes, so both onLayout methods re-place the pages
     * even when the bounds are unchanged; it is cleared only by a layout made while not zoomed.
     */
    private boolean mForceLayout;
    private boolean mInteractive;
    private boolean mSelected = false;

    /**
     * Image sizes saved when zooming starts and restored when it ends. Both are null outside a
     * zoom gesture.
     */
    private IntSize mPreZoomLeftPageImageSize;
    private IntSize mPreZoomRightPageImageSize;

    public SpreadView(Context context, int imagePurpose, String issuePresentationIdentifier, boolean enableCrosswords) {
        // Uses selected colour 0 and no bookmarks gateway, so this form never shows the bookmark
        // button.
        this(context, imagePurpose, 0, null, issuePresentationIdentifier, enableCrosswords);
    }

    @SuppressWarnings("WeakerAccess")
    public SpreadView(Context context, int imagePurpose, int selectedColor, BookmarksGateway bookmarksGateway, String issuePresentationIdentifier, boolean enableCrosswords) {
        super(context);

        mImagePurpose = imagePurpose;
        mSelectedColor = selectedColor;
        mBookmarksGateway = bookmarksGateway;
        mIssuePresentationIdentifier = issuePresentationIdentifier;
        mEnableCrosswords = enableCrosswords;
        mZoomContainerView = new ZoomContainerView(context);
        // Sets a match-parent size so the container starts at the full size of this view;
        // onMeasure later measures it exactly to that size whenever the view is not zoomed.
        mZoomContainerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(mZoomContainerView);
        setZoomedView(mZoomContainerView);

        if (IssueReadingActivity.DEBUG_COLOR_VIEWS) {
            setBackgroundColor(0xff00ff88);
            mZoomContainerView.setBackgroundColor(0xffff0000);
        }

        mDisplayMetrics = getResources().getDisplayMetrics();
        // Inflated with no parent and then added as a second child. Its position is set by hand in
        // onLayout.
        mButtonsContainer = inflate(context, R.layout.spread_buttons, null);
        addView(mButtonsContainer);
    }

    @Override
    public void setSelected(boolean selected) {
        // Only records the flag; the frame is drawn in dispatchDraw and the buttons are placed in
        // onLayout, so a forced relayout is needed for the change to show.
        mSelected = selected;
        mForceLayout = true;
        requestLayout();
    }

    @Override
    public String toString() {
        final SpreadViewModel spread = getSpread();
        return super.toString() + "{ spreadIndex = " + (spread != null ? spread.getIndexInIssue() : "unknown") + " }";
    }

    /**
     * In one-page mode, the container passes the mode to frameForPage, which changes how each page
     * frame is computed.
     */
    public void setForceOnePageLayout(boolean forceOnePage) {
        if (mForceOnePageLayout != forceOnePage) {
            mForceOnePageLayout = forceOnePage;
            mForceLayout = true;
            // Avoids requesting a layout from inside a layout pass, for example when the mode is
            // changed while the parent lays this view out.
            if (!isInLayout()) {
                requestLayout();
            }
        }
    }

    /**
     * Rebinds the view only when the spread, orientation or interactivity differs. The spread is
     * compared by reference, so an equal but distinct model still rebuilds. The spread must not be
     * null, because its forced orientation is read right after it is stored.
     */
    public void set(SpreadViewModel spread, Orientation orientation, boolean interactive) {
        if (Log.isDebug()) { Log.debug("set, spread: " + spread); }

        if (mSpread != spread || mOrientation != orientation || mInteractive != interactive) {
            mSpread = spread;
            mOrientation = orientation;
            mInteractive = interactive;
            setClickable(interactive);
            // A spread can force an orientation for its pages. Page views then get that forced
            // orientation for their content and the real orientation as the spread orientation.
            Orientation pageOrientation = mOrientation;
            if (mSpread.hasForcedPageOrientation()) {
                pageOrientation = mSpread.getForcedPageOrientation();
            }
            // Copies the old page views into a queue taken from the front, so the first page
            // reuses the first old view, and so on. Views left in the queue afterwards belong to
            // pages the new spread no longer has.
            ArrayList<PageView> pageViewReuseQueue = (mPageViews != null) ? new ArrayList<>(mPageViews) : null;
            mLeftPageView = null;
            mRightPageView = null;

            ArrayList<PageView> pageViews = new ArrayList<>();
            boolean leftPageViewIsNew = false;
            boolean rightPageViewIsNew = false;
            for (PageViewModel page : mSpread.getPages()) {
                PageView pageView;
                boolean pageViewIsNew;
                if ((pageViewReuseQueue != null) && (pageViewReuseQueue.size() > 0)) {
                    pageView = pageViewReuseQueue.get(0);
                    pageViewReuseQueue.remove(0);
                    pageViewIsNew = false;
                } else {
                    // Only new views are added to the container below; reused ones are already its
                    // children.
                    pageView = new PageView(getContext(), EditionsReader.getInstance().getImageRenderQueue(), mIssuePresentationIdentifier);
                    pageViewIsNew = true;
                }
                pageView.set(page, pageOrientation, mOrientation, mInteractive);

                // Reused page views get their image refreshed below
                if (mSpread.getLeftPage() == page) {
                    mLeftPageView = pageView;
                    // A page that is neither the left page nor the right page still gets a view
                    // and overlays, but it gets no image refresh below.
                    leftPageViewIsNew = !pageViewIsNew;
                } else if (mSpread.getRightPage() == page) {
                    mRightPageView = pageView;
                    rightPageViewIsNew = !pageViewIsNew;
                }
                pageViews.add(pageView);

                if (pageViewIsNew) {
                    mZoomContainerView.addView(pageView);
                }

                // Interactive spreads get web view and crossword overlays for each page.
                // Non-interactive ones drop all auxiliary views, so thumbnails carry no overlays.
                if (mInteractive) {
                    configureOverlay(pageOrientation, page, pageView);

                } else {
                    removeAllAuxiliaryViews();
                }
            }
            // Surplus reused views are told they disappeared before they leave the container.
            // Example: going from a two-page spread to a one-page spread reuses one view and
            // removes the other.
            if (pageViewReuseQueue != null) {
                for (PageView pageView : pageViewReuseQueue) {
                    pageView.didDisappear();
                    mZoomContainerView.removeView(pageView);
                }
            }
            // These flags are true for reused views, whose images still show the previous page, so
            // only those are refreshed here. New views are left to the layout pass, which sets
            // their image size.
            if (leftPageViewIsNew) {
                mLeftPageView.updateImage();
            }
            if (rightPageViewIsNew) {
                mRightPageView.updateImage();
            }

            if (IssueReadingActivity.DEBUG_COLOR_VIEWS) {
                if (mLeftPageView != null) {
                    mLeftPageView.setBackgroundColor(0xff8f7845);
                }
                if (mRightPageView != null) {
                    mRightPageView.setBackgroundColor(0xff45788f);
                }
            }

            // Assigned only after the loop, so the loop and the reuse queue work from the previous
            // list.
            mPageViews = pageViews;
            mForceLayout = true;

            configureButtons();

            if (!isInLayout()) {
                requestLayout();
            }
        }
    }

    /**
     * The bookmark tint uses the bookmark state read when the spread is bound; the click handler
     * below updates the tint after each change.
     */
    private void configureButtons() {
        final ImageButton bookmarkButton = (ImageButton) mButtonsContainer.findViewById(R.id.bookmarkButton);
        if (!areBookmarksEnabled()) {
            bookmarkButton.setVisibility(GONE);

        } else {
            bookmarkButton.setVisibility(VISIBLE);
            if (isBookmark()) {
                bookmarkButton.setColorFilter(mSelectedColor, PorterDuff.Mode.SRC_ATOP);
            } else {
                bookmarkButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            }
            configureBookmarkClickListener(bookmarkButton);
        }

        final ImageButton shareButton = (ImageButton) mButtonsContainer.findViewById(R.id.shareButton);
        if (!isShareEnabled()) {
            shareButton.setVisibility(GONE);
        } else {
            shareButton.setVisibility(VISIBLE);
        }
    }

    /**
     * Bookmarks are keyed by the external index of the spread's first page and the issue GUID. The
     * current state is read again on each click, so the button toggles even if the tint is stale.
     */
    private void configureBookmarkClickListener(ImageButton imageButton) {
        imageButton.setOnClickListener(currentView -> {
            if (mBookmarksGateway != null && mSpread != null) {
                if (isBookmark()) {
                    // The button is dimmed and disabled until the gateway's callback runs, which
                    // keeps a second tap from sending a duplicate request. The callback restores
                    // it whether or not the request succeeded.
                    imageButton.setAlpha(0.5f);
                    imageButton.setEnabled(false);
                    mBookmarksGateway.removeBookmark(mSpread.getFirstPage().getIndexForExternalUse(), mSpread.getSpread().getIssue().getGUID(), success -> {
                        imageButton.setAlpha(1.0f);
                        imageButton.setEnabled(true);
                        if (success) {
                            imageButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                        } else {
                            Toast.makeText(getContext(), getResources().getString(R.string.ui_error_removing_bookmark), Toast.LENGTH_LONG).show();
                        }
                    });

                } else {
                    imageButton.setAlpha(0.5f);
                    imageButton.setEnabled(false);
                    // The same page number is used as the bookmark key and in the description text
                    // built from the template with the product name.
                    int pageNumber = mSpread.getFirstPage().getIndexForExternalUse();
                    final String description = getResources().getString(
                                R.string.ui_bookmark_description_template,
                                mSpread.getSpread().getIssue().getProductName(),
                                pageNumber
                        );
                    mBookmarksGateway.addBookmark(pageNumber, description, mSpread.getSpread().getIssue().getGUID(), success -> {
                        imageButton.setAlpha(1.0f);
                        imageButton.setEnabled(true);
                        if (success) {
                            imageButton.setColorFilter(mSelectedColor, PorterDuff.Mode.SRC_ATOP);
                        } else {
                            Toast.makeText(getContext(), getResources().getString(R.string.ui_error_adding_bookmark), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Web views come first and then crosswords. Both are built from the page orientation that
     * set() chose, which may be the spread's forced orientation.
     */
    private void configureOverlay(Orientation orientation, PageViewModel page, PageView pageView) {
        configureWebViewsOverlays(orientation, page, pageView);
        configureCrosswordsOverlays(orientation, page, pageView);
    }

    /**
     * Only the first HTML overlay of a page and the first web view wrapper kept on the page view
     * are used. If the page has no overlay, the page's web views are removed from the auxiliary
     * views and the method returns.
     */
    private void configureWebViewsOverlays(Orientation orientation, PageViewModel page, PageView pageView) {
        HtmlOverlay htmlOverlay = getHtmlOverlay(page.getPageOrientation(orientation));
        ArrayList<MraidWebViewWrapper> webViewWrappers = pageView.getWebViewWrappers();
        if (htmlOverlay == null) {
            if (webViewWrappers != null) {
                for (MraidWebViewWrapper webViewWrapper : webViewWrappers) {
                    removeAuxiliaryView(webViewWrapper.getWebView());
                }
            }
            return;
        }

        String url = page.getIndexHtmlPathUrl(htmlOverlay);
        MraidWebViewWrapper webViewWrapper = null;
        if (webViewWrappers != null) {
            webViewWrapper = webViewWrappers.get(0);
        }
        // If the existing wrapper already points at the same URL, it is kept rather than reloaded
        // and is only raised above the other children. Rebinding the same page therefore keeps the
        // web view's state.
        if (webViewWrapper != null && webViewWrapper.getUrl() != null && webViewWrapper.getUrl().equals(url)) {
            webViewWrapper.getWebView().bringToFront();
            return;
        }
        if (webViewWrapper != null) {
            removeAuxiliaryView(webViewWrapper.getWebView());
        }

        // A new wrapper is loaded immediately and registered as an auxiliary view. The page view
        // keeps it in a new one-element list, which layoutWebViews reads later.
        webViewWrapper = createWebViewWrapper(url);
        addAuxiliaryView(new AuxiliaryView(webViewWrapper.getWebView()));

        ArrayList<MraidWebViewWrapper> webViewWrappers2 = new ArrayList<MraidWebViewWrapper>();
        webViewWrappers2.add(webViewWrapper);
        pageView.setWebViewWrappers(webViewWrappers2);
    }

    /**
     * When crosswords are enabled and the page orientation has crossword data, any old manager is
     * invalidated and a new one is always created, even for the same page. When the data is
     * absent, the old manager is invalidated and cleared.
     */
    private void configureCrosswordsOverlays(Orientation orientation, PageViewModel page, PageView pageView) {
        if (!mEnableCrosswords) {
            return;
        }

        // getPageOrientation is assumed to be non-null here; getHtmlOverlay checks for null, but
        // this method does not.
        final PageOrientation pageOrientation = page.getPageOrientation(orientation);
        final PageViewPuzzlesManager puzzlesManager = pageView.getPuzzlesManager();
        final CrosswordsPageModel crosswordsPageModel = pageOrientation.getCrosswords();
        if (crosswordsPageModel != null) {
            if (puzzlesManager != null) {
                puzzlesManager.invalidate();
            }

            pageView.setPuzzlesManager(new PageViewPuzzlesManager(
                    this,
                    page.getGuid(),
                    crosswordsPageModel,
                    mDisplayMetrics.density,
                    page.getPageOrientation(orientation).getPage().getIssue().getIssueFileSource().getIssueContentsDir().getAbsolutePath(),
                    () -> {
                        // Runs when the user starts filling a crossword. It looks up the
                        // presentation info again at that time and skips reporting if it is no
                        // longer registered. It returns null as the result the callback type
                        // requires.
                        final EditionsReader.IssuePresentationInfo presentationInfo = EditionsReader.getInstance().getPresentationInfo(mIssuePresentationIdentifier);
                        if (presentationInfo != null) {
                            presentationInfo.getAnalyticsListener().onDidStartFillingCrossword(
                                    null,
                                    page.getIndexInIssue(),
                                    page.getContentIndexInIssue(),
                                    page.getTitle(),
                                    page.getKicker(),
                                    page.getAnalyticsID(),
                                    AnalyticsUtils.getAnalyticsOrientation(mOrientation)
                            );
                        }
                        return null;
                    }
                ));

        } else if (puzzlesManager != null) {
            puzzlesManager.invalidate();
            pageView.setPuzzlesManager(null);
        }
    }

    /**
     * Returns null when the page has no orientation data or no overlays; otherwise it returns the
     * first overlay.
     */
    private static HtmlOverlay getHtmlOverlay(PageOrientation pageOrientation) {
        if (pageOrientation == null) {
            Log.error("pageOrientation is null");
            return null;
        }

        final List<HtmlOverlay> overlays = pageOrientation.getHtmlOverlays();
        if (overlays == null || overlays.isEmpty()) {
            return null;
        }

        return overlays.get(0);
    }

    /**
     * The web view is made transparent so the page image under it shows through, and it loads its
     * URL before being returned.
     */
    private MraidWebViewWrapper createWebViewWrapper(String url) {
        Context context = getContext();
        KeyValueStore globalKeyValueStore = EditionsReader.getGlobalKeyValueStore(context);

        final MraidWebViewWrapper webViewWrapper = new MraidWebViewWrapper(context, globalKeyValueStore, AdsPrivateApi.getNativeRequestQueue(EditionsReader.getInstance().getAdManager()));
        webViewWrapper.setDoubleTapListener(new DoubleTapListener() {
            @Override public void onDoubleTap(MotionEvent e) {
                // A double tap on the overlay is converted to this view's coordinates and handled
                // like a double tap on the page itself, so it zooms the spread the same way.
                e = convertAuxiliaryViewEventCoordinatesToZoomView(webViewWrapper.getWebView(), e);
                SpreadView.this.onDoubleTap(e);
            }
        });

        webViewWrapper.getWebView().setBackgroundColor(0);
        webViewWrapper.getWebView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webViewWrapper.setUrl(url);
        webViewWrapper.load();
        return webViewWrapper;
    }

    public SpreadViewModel getSpread() {
        return mSpread;
    }

    /**
     * Only passes the call to the current page views; unlike recycle(), it keeps them and the
     * container attached.
     */
    public void dispose() {
        if (mPageViews != null) {
            for (PageView pageView : mPageViews) {
                pageView.dispose();
            }
        }
    }

    /**
     * Only the page view whose page GUID matches the given page gets didAppear. The first call
     * after a disappearance also sends didAppearOnSpread to every page view. Does nothing before
     * set() has built page views.
     */
    public void didAppearAt(Page page) {
        if (mPageViews != null) {
            for (PageView pageView : mPageViews) {
                PageViewModel pageViewModelPage = pageView.getPage();
                if (pageViewModelPage != null) {
                    String pageGuid = pageViewModelPage.getPage().getGuid();
                    if (pageGuid != null && pageGuid.equals(page.getGuid())) {
                        pageView.didAppear();
                    }
                }
            }

            if (!mAppeared) {
                Log.info("didAppear() " + this);
                mAppeared = true;
                for (PageView pageView : mPageViews) {
                    pageView.didAppearOnSpread();
                }
            }
        }
    }

    public void didDisappear() {
        didDisappear(false);
    }

    /**
     * Zoom is reset only when the activity is not finishing and the screen is not rotating. This
     * way a rotation keeps the user's zoom, and a finishing activity skips the reset.
     */
    public void didDisappear(boolean isChangingRotation) {
        if (mAppeared) {
            Log.info("didDisappear() " + this);
            mAppeared = false;
            Context context = getContext();
            // Only an Activity context can be checked for finishing; any other context counts as
            // not finishing.
            boolean isFinishing = (context instanceof Activity) && ((Activity) context).isFinishing();
            if (!isFinishing && !isChangingRotation) {
                resetZoom();
            }
            if (mPageViews != null) {
                for (PageView pageView : mPageViews) {
                    pageView.didDisappear();
                }
            }
        }
    }

    /**
     * Removes every page view from the container, detaches the container and clears the zoom
     * listener. Because mPageViews is nulled, a later set() call builds no reuse queue.
     */
    public void recycle() {
        mZoomContainerView.recycle();
        removeView(mZoomContainerView);
        setZoomViewListener(null);
        ArrayList<PageView> pageViews = getPageViews();
        if (pageViews != null) {
            for (PageView pageView : pageViews) {
                pageView.recycle();
            }
        }
        mPageViews = null;
    }

    @Override
    public boolean canBeZoomed() {
        // A spread that has not appeared, such as one being built off screen, cannot be zoomed.
        return mAppeared && super.canBeZoomed();
    }

    public ArrayList<PageView> getPageViews() {
        return mPageViews;
    }

    public PageView getLeftPageView() {
        return mLeftPageView;
    }

    public PageView getRightPageView() {
        return mRightPageView;
    }

    /**
     * Compares page edges mapped to screen space with the view's horizontal midpoint. Example:
     * width 1000 gives midpoint 500. With scale 2, translate -600, the left page at x 0 with width
     * 500, and the right page at x 500, the left page's right edge maps to -600 + 2 × 500 = 400.
     * The right page's left edge also maps to 400. Neither is past 500, so the right page is
     * returned.
     */
    public PageView getCentermostPageView() {
        if (getLeftPageView() == null) {
            return getRightPageView();
        }
        if (getRightPageView() == null) {
            return getLeftPageView();
        }

        float screengMidPoint = getWidth() / 2.0f;
        float leftPageViewProjectedX = getCurrentTranslateX() + getCurrentScale() * (getLeftPageView().getX() + getLeftPageView().getWidth());
        float rightPageViewProjectedX = getCurrentTranslateX() + getCurrentScale() * getRightPageView().getX();
        if (leftPageViewProjectedX > screengMidPoint || rightPageViewProjectedX > screengMidPoint) {
            return getLeftPageView();
        } else {
            return getRightPageView();
        }
    }

    @Override
    protected void onZoomingBegan() {
        if (getLeftPageView() != null) {
            mPreZoomLeftPageImageSize = getLeftPageView().getImageSize();
        } else {
            mPreZoomLeftPageImageSize = null;
        }
        if (getRightPageView() != null) {
            mPreZoomRightPageImageSize = getRightPageView().getImageSize();
        } else {
            mPreZoomRightPageImageSize = null;
        }
        if (mPageViews != null) {
            for (PageView pageView : mPageViews) {
                PageViewModel page = pageView.getPage();
                Orientation pageOrientation = pageView.getPageOrientation();
                if (page == null || pageOrientation == null) {
                    Log.warn("Page or orientation is null.");
                    continue;
                }
                pageView.setImageSize(page.maximumZoomedRenderSizeForOrientation(
                                pageOrientation,
                                ZoomFactor.zoomFactor(getContext())
                        ),
                        ImagePurpose.withSizeNormal(mImagePurpose)
                );
            }
        }
    }

    @Override
    protected void onZoomingEnded() {
        if (getLeftPageView() != null && mPreZoomLeftPageImageSize != null) {
            getLeftPageView().setImageSize(mPreZoomLeftPageImageSize, ImagePurpose.withSizeNormal(mImagePurpose));
            getLeftPageView().setVisibleRect(0, 0, mPreZoomLeftPageImageSize.width, mPreZoomLeftPageImageSize.height);
        } else {
            Log.error("Pre-zoom image size is null");
        }
        if (getRightPageView() != null && mPreZoomRightPageImageSize != null) {
            getRightPageView().setImageSize(mPreZoomRightPageImageSize, ImagePurpose.withSizeNormal(mImagePurpose));
            getRightPageView().setVisibleRect(0, 0, mPreZoomRightPageImageSize.width, mPreZoomRightPageImageSize.height);
        } else {
            Log.error("Pre-zoom image size is null");
        }

        mPreZoomLeftPageImageSize = null;
        mPreZoomRightPageImageSize = null;
    }

    @Override
    protected void onPan(float dx, float dy) {
        float scale = getCurrentScale();
        float contentOriginX = getContentOriginX();
        float contentOriginY = getContentOriginY();
        int translateX = (int) (-dx - contentOriginX * scale);
        int translateY = (int) (-dy - contentOriginY * scale);
        int contentLeft = (int) (translateX / scale);
        int contentTop = (int) (translateY / scale);
        int contentRight = (int) ((translateX + getWidth()) / scale);
        int contentBottom = (int) ((translateY + getHeight()) / scale);
        if (mLeftPageView != null && mRightPageView != null) {
            int leftPageWidth = mLeftPageView.getWidth();
            int leftInScrollView = (int) (mLeftPageView.getLeft() - contentOriginX);
            int topInScrollView = (int) (mLeftPageView.getTop() - contentOriginY);
            // Horizontal edges are clamped to the page width, while vertical edges are only
            // shifted by the page's top. A page partly off screen therefore gets a visible rect
            // that may run outside its height.
            mLeftPageView.setVisibleRect(
                    Helpers.clamp(contentLeft, 0, leftPageWidth),
                    contentTop - topInScrollView,
                    Helpers.clamp(contentRight, 0, leftPageWidth),
                    contentBottom - topInScrollView
            );

            int rightPageWidth = mRightPageView.getWidth();
            int rightTopInScrollView = (int) (mRightPageView.getTop() - contentOriginY);
            mRightPageView.setVisibleRect(
                    Helpers.clamp(contentLeft - leftPageWidth - leftInScrollView, 0, rightPageWidth),
                    contentTop - rightTopInScrollView,
                    Helpers.clamp(contentRight - leftPageWidth - leftInScrollView, 0, rightPageWidth),
                    contentBottom - rightTopInScrollView
            );
        } else if (mLeftPageView != null) {
            // With a single page, the content rectangle is passed through unchanged, without
            // subtracting the page's position or clamping.
            mLeftPageView.setVisibleRect(contentLeft, contentTop, contentRight, contentBottom);
        } else if (mRightPageView != null) {
            mRightPageView.setVisibleRect(contentLeft, contentTop, contentRight, contentBottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // While zoomed, the container keeps its current measure so the zoom transform is not
        // disturbed. The button container is measured with zero specs, which are unspecified
        // specs, so it takes its natural size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!isZoomed()) {
            measureChild(mZoomContainerView, MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
        mButtonsContainer.measure(0, 0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int w = right - left;
        int h = bottom - top;
        // mForceLayout is cleared only in the unzoomed branch, after the container has been laid
        // out. The container's own onLayout reads the flag during that call, so clearing it first
        // would let the container skip re-placing pages whose bounds did not change. While zoomed,
        // the forced relayout stays pending until a later unzoomed pass.
        if (changed || mForceLayout) {
            if (!isZoomed()) {
                mZoomContainerView.layout(0, 0, w, h);
                mForceLayout = false;
            }
            if (mPageViews != null) {
                // The maximum zoom is the largest ratio of a page's maximum zoomed view width to
                // its current width, and never less than 1. Example: a page 800 wide that may grow
                // to 2400 allows zoom up to 3.
                float maxZoom = 1.0f;
                for (PageView pageView : mPageViews) {
                    PageViewModel page = pageView.getPage();
                    Orientation pageOrientation = pageView.getPageOrientation();
                    if (page == null || pageOrientation == null) {
                        Log.warn("Page or orientation is null.");
                        continue;
                    }
                    Size maximumPageView = page.maximumZoomedViewSizeForOrientation(
                            pageOrientation,
                            ZoomFactor.zoomFactor(getContext())
                    );
                    maxZoom = Math.max(
                            maxZoom,
                            maximumPageView.width / pageView.getWidth()
                    );
                    // Overlays are placed from each page view's bounds, so this runs after the
                    // container layout above has positioned the page views.
                    layoutOverlayViews(pageView);
                }
                setMinZoom(1.0f);
                setMaxZoom(maxZoom);

            } else {
                setMinZoom(1.0f);
                setMaxZoom(1.0f);
            }

            if (mSelected && (areBookmarksEnabled() || isShareEnabled())) {
                int buttonContainerWidth = mButtonsContainer.getMeasuredWidth();
                int buttonContainerHeight = mButtonsContainer.getMeasuredHeight();

                // Centres the buttons horizontally and raises them by the selection frame width
                // from the bottom, so the frame does not cover them. Example: width 1080 and
                // buttons 200 wide give a left edge of 440.
                int l = (w - buttonContainerWidth) / 2;
                int t = Math.round(h - getResources().getDimension(R.dimen.maggio_selected_spread_frame_width) - buttonContainerHeight);
                mButtonsContainer.layout(l, t, l + buttonContainerWidth, t + buttonContainerHeight);
            } else {
                // A zero-size layout hides the buttons when the spread is not selected or has no
                // enabled buttons.
                mButtonsContainer.layout(0, 0, 0, 0);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The selection frame is drawn after the children so it stays on top of the pages.
        super.dispatchDraw(canvas);

        if (mSelected) {
            mSelectedFramePainter.setColor(mSelectedColor);
            mSelectedFramePainter.setStyle(Paint.Style.STROKE);
            mSelectedFramePainter.setStrokeWidth(getResources().getDimension(R.dimen.maggio_selected_spread_frame_width));
            canvas.drawRect(0,0,canvas.getWidth(),canvas.getHeight(), mSelectedFramePainter);
        }
    }

    private void layoutOverlayViews(PageView pageView) {
        layoutWebViews(pageView);
        layoutCrosswords(pageView);
        // Runs after each page's overlays are laid out, so the auxiliary views pick up their new
        // original scale and position.
        updateContentTransform();
    }

    private void layoutWebViews(PageView pageView) {
        if (pageView.getWebViewWrappers() == null || pageView.getWebViewWrappers().size() == 0) {
            return;
        }
        MraidWebViewWrapper webViewWrapper = pageView.getWebViewWrappers().get(0);
        Orientation pageOrientation = pageView.getPageOrientation();
        PageViewModel page = pageView.getPage();
        if (page == null || pageOrientation == null) {
            Log.warn("Page or orientation is null.");
            return;
        }

        HtmlOverlay htmlOverlay = getHtmlOverlay(page.getPageOrientation(pageOrientation));
        if (htmlOverlay == null) {
            Log.error("No overlay found.");
            return;
        }

        // The web view is laid out at the overlay's intrinsic size in pixels, which is the
        // intrinsic size times the screen density. The ratio to the page view's size is recorded
        // as its original scale. Example: intrinsic width 300 at density 2 on a page 300 wide
        // gives scaleX 0.5 and a web view 600 wide.
        float scaleX = pageView.getWidth() / (htmlOverlay.getIntrinsicSize().width * mDisplayMetrics.density);
        float scaleY = pageView.getHeight() / (htmlOverlay.getIntrinsicSize().height * mDisplayMetrics.density);
        int originalLeft = pageView.getLeft();
        int originalTop = pageView.getTop();
        int originalRight = originalLeft + (int) (pageView.getWidth() * (1.0f / scaleX));
        int originalBottom = originalTop + (int) (pageView.getHeight() * (1.0f / scaleY));
        webViewWrapper.getWebView().layout(originalLeft, originalTop, originalRight, originalBottom);
        AuxiliaryView auxiliaryView = getAuxiliaryView(webViewWrapper.getWebView());
        if (auxiliaryView == null) {
            Log.warn("Auxiliary view is null.");
            return;
        }
        auxiliaryView.setOriginalScale(scaleX);
        // Only the horizontal scale is recorded, so a web view whose aspect ratio differs from the
        // page's is scaled by its width ratio.
        auxiliaryView.setOriginalPosition(originalLeft, originalTop);
    }

    private static void layoutCrosswords(PageView pageView) {
        final PageViewPuzzlesManager puzzlesManager = pageView.getPuzzlesManager();
        if (puzzlesManager == null) {
            return;
        }
        PageViewModel page = pageView.getPage();
        Orientation pageOrientation = pageView.getPageOrientation();
        if (page == null || pageOrientation == null) {
            Log.warn("Page or orientation is null.");
            return;
        }

        // The crossword layout gets the page's content size together with the page view's current
        // bounds. Its arguments are top before left.
        puzzlesManager.updateLayout(page.getPageOrientation(pageOrientation).getPageSize(), pageView.getTop(), pageView.getLeft(), pageView.getWidth(), pageView.getHeight());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mLeftPageView != null && mLeftPageView.handlesLinks()) {
            forwardTouchEvent(mLeftPageView, event);
        }
        if (mRightPageView != null && mRightPageView.handlesLinks()) {
            forwardTouchEvent(mRightPageView, event);
        }
        return super.dispatchTouchEvent(event);
    }

    public boolean isInteractive() {
        return mInteractive;
    }

    /**
     * Maps the event step by step from this view into the container and then into the page. At
     * each step it shifts by the scroll offset and child position and applies the inverse of the
     * child's transform matrix. Events that land outside the page's bounds are dropped.
     */
    private void forwardTouchEvent(PageView pageView, MotionEvent event) {
        // obtain makes a copy, so the offsets and transforms below do not change the event that
        // super.dispatchTouchEvent receives.
        event = MotionEvent.obtain(event);

        event.offsetLocation(getScrollX() - mZoomContainerView.getLeft(), getScrollY() - mZoomContainerView.getTop());

        Matrix inverse = new Matrix();
        Matrix contentParentViewMatrix = mZoomContainerView.getMatrix();
        if (!contentParentViewMatrix.isIdentity()) {
            // A matrix that cannot be inverted is logged, and the event goes on without that
            // transform, so its coordinates may be off.
            if (contentParentViewMatrix.invert(inverse)) {
                event.transform(inverse);
            } else {
                Log.error("Matrix cannot be inverted for PageView '" + pageView + "'.");
            }
        }

        event.offsetLocation(mZoomContainerView.getScrollX() - pageView.getLeft(), mZoomContainerView.getScrollY() - pageView.getTop());

        Matrix pageViewMatrix = pageView.getMatrix();
        if (!pageViewMatrix.isIdentity()) {
            inverse = new Matrix();
            if (pageViewMatrix.invert(inverse)) {
                event.transform(inverse);
            } else {
                Log.error("Matrix cannot be inverted for PageView '" + pageView + "'.");
            }
        }

        if (0f <= event.getX() && event.getX() < pageView.getWidth() && 0f <= event.getY() && event.getY() < pageView.getHeight()) {
            pageView.onSpreadViewTouchEvent(event);
        }
    }

    /**
     * Asks the gateway each time it is called and gives false without a gateway or before a spread
     * is set.
     */
    private boolean isBookmark() {
        if (mBookmarksGateway != null && mSpread != null) {
            return mBookmarksGateway.isPageBookmarked(mSpread.getFirstPage().getIndexForExternalUse(), mSpread.getSpread().getIssue().getGUID());
        }
        return false;
    }

    private boolean areBookmarksEnabled() {
        return mBookmarksGateway != null;
    }

    private static boolean isShareEnabled() {
        return false;
    }

    /**
     * Holds the page views and places each one at the frame the spread model computes for the
     * container's own size. This container is the view that the zoom transforms.
     */
    private class ZoomContainerView extends ViewGroup {

        public ZoomContainerView(Context context) {
            super(context);
        }

        public void recycle() {
            removeAllViews();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);
            // Always takes the full size it is given, and every page with a model is then measured
            // exactly to its frame.
            setMeasuredDimension(w, h);
            ArrayList<PageView> pageViews = getPageViews();
            if (pageViews != null && mSpread != null) {
              for (PageView pageView : pageViews) {
                PageViewModel page = pageView.getPage();
                if (page == null) {
                  continue;
                }
                // The same frame arguments are used here and in onLayout, so a page's measured
                // size matches where it is placed.
                Rect pageFrame = mSpread.frameForPage(
                        page,
                        new Size(w, h),
                        pageView.getSpreadOrientation(),
                        !mForceOnePageLayout,
                        mForceOnePageLayout,
                        true,
                        !mInteractive
                );
                measureChild(
                        pageView,
                        MeasureSpec.makeMeasureSpec(pageFrame.width(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(pageFrame.height(), MeasureSpec.EXACTLY)
                );
              }
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Reads the flag shared with the outer onLayout, which clears it only after this call
            // returns. Layout is skipped entirely while zoomed, so pages keep their positions
            // under the zoom transform.
            if (!changed && !mForceLayout) {
                return;
            }

            int w = right - left;
            int h = bottom - top;
            if (!isZoomed()) {
                ArrayList<PageView> pageViews = getPageViews();
                if (pageViews != null && mSpread != null) {
                    Rect contentRect = null;
                    for (PageView pageView : pageViews) {
                        PageViewModel page = pageView.getPage();
                        if (page == null) {
                            continue;
                        }
                        Rect pageFrame = mSpread.frameForPage(
                                page,
                                new Size(w, h),
                                pageView.getSpreadOrientation(),
                                !mForceOnePageLayout,
                                mForceOnePageLayout,
                                true,
                                !mInteractive
                        );
                        // Interactive pages render at their frame size and start with the whole
                        // image visible. Thumbnails use the page view's own optimal thumbnail size
                        // and a thumbnail image purpose.
                        if (mInteractive) {
                            pageView.setImageSize(pageFrame.width(), pageFrame.height(), ImagePurpose.withSizeNormal(mImagePurpose));
                            pageView.setVisibleRect(0, 0, pageFrame.width(), pageFrame.height());

                        } else {
                            Size optimalThumbnailSize = pageView.optimalThumbnailSize();
                            if (optimalThumbnailSize != null) {
                                pageView.setImageSize(optimalThumbnailSize.getIntSize(), ImagePurpose.withSizeThumbnail(mImagePurpose));
                            } else {
                                Log.warn("Optimal thumbnail size is null.");
                            }
                        }
                        pageView.layout(pageFrame.left, pageFrame.top, pageFrame.right, pageFrame.bottom);
                        // The union of all page frames is handed to setContentRect as the area the
                        // content occupies. It stays unset if no page has a model.
                        if (contentRect == null) {
                            contentRect = pageFrame;
                        } else {
                            contentRect.union(pageFrame);
                        }
                    }
                    if (contentRect != null) {
                        setContentRect(contentRect);
                    }
                }
            }
        }
    }
}
