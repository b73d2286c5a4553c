package fi.selbenix.editions.reader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import fi.selbenix.ads.Ad;
import fi.selbenix.ads.AdView;
import fi.selbenix.ads.MraidWebViewWrapper;
import fi.selbenix.common.CommonIntentLauncher;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Orientation;
import fi.selbenix.editions.reader.EditionsReader;
import fi.selbenix.editions.reader.cache.ReferenceCount;
import fi.selbenix.editions.reader.crosswords.PageViewPuzzlesManager;
import fi.selbenix.editions.reader.model.ContentDataLink;
import fi.selbenix.editions.reader.model.PageOrientation;
import fi.selbenix.editions.reader.model.Size;
import fi.selbenix.editions.reader.model.view.PageViewModel;
import fi.selbenix.editions.reader.rendering.ImageRenderQueue;
import fi.selbenix.editions.reader.rendering.TiledBitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a spread: draws the page image the render queue makes at the requested size, and
 * opens the page's links on a tap. It holds the page's HTML overlays and crossword manager for
 * the spread view. An ad page (slot ad or static ad) shows its ad instead, in an AdView.
 */
public class PageView extends FrameLayout implements ImageRenderQueue.RenderListener {

    private final ImageRenderQueue mImageRenderQueue;
    private final String mIssuePresentationIdentifier;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private PageViewModel mPage;
    private Orientation mPageOrientation;
    private Orientation mSpreadOrientation;
    private boolean mInteractive;
    private IntSize mImageSize;
    private int mImagePurpose;
    private ReferenceCount<TiledBitmap> mBitmap;
    private Rect mVisibleRect;
    private ArrayList<MraidWebViewWrapper> mWebViewWrappers;
    private PageViewPuzzlesManager mPuzzlesManager;
    private AdView mAdView;
    private float mDownX;
    private float mDownY;
    private long mDownTime;

    public PageView(Context context, ImageRenderQueue imageRenderQueue, String issuePresentationIdentifier) {
        super(context);
        setWillNotDraw(false);
        mImageRenderQueue = imageRenderQueue;
        mIssuePresentationIdentifier = issuePresentationIdentifier;
    }

    /**
     * A new page or orientation drops the image of the old one; the size is kept for updateImage.
     * An interactive ad page gets its ad: the slot ad's flight, or the static ad the issue loaded.
     */
    public void set(PageViewModel page, Orientation pageOrientation, Orientation spreadOrientation, boolean interactive) {
        if (mPage != page || mPageOrientation != pageOrientation) {
            dispose();
        }
        if (mPage != page) {
            removeAd();
        }
        mPage = page;
        mPageOrientation = pageOrientation;
        mSpreadOrientation = spreadOrientation;
        mInteractive = interactive;
        if (interactive && mAdView == null && page.isAdPage()) {
            mAdView = new AdView(getContext());
            if (page.getSlotAdFlight() != null) {
                mAdView.configure(page.getSlotAdFlight(), null);
            } else {
                final Ad ad = EditionsReader.getInstance().getAdManager().getAd(page.getAdID(), page.getIssue().getAdsContainerPath());
                if (ad != null) {
                    mAdView.configure(ad, null);
                }
            }
            addView(mAdView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        invalidate();
    }

    /**
     * The spread view lays its page views out only when the spread changes, so the ad is laid out
     * here, at the page's size, whenever the page is resized.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mAdView != null) {
            mAdView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            mAdView.layout(0, 0, w, h);
        }
    }

    private void removeAd() {
        if (mAdView != null) {
            mAdView.dispose();
            removeView(mAdView);
            mAdView = null;
        }
    }

    public PageViewModel getPage() {
        return mPage;
    }

    public Orientation getPageOrientation() {
        return mPageOrientation;
    }

    public Orientation getSpreadOrientation() {
        return mSpreadOrientation;
    }

    /**
     * Asks for the page image again at the current size.
     */
    public void updateImage() {
        if (mPage == null || mPage.isAdPage() || mImageSize == null || mImageSize.width <= 0 || mImageSize.height <= 0) {
            return;
        }
        mImageRenderQueue.cancelRenderings(this);
        mImageRenderQueue.renderImage(this, mPage.getPageOrientation(mPageOrientation), mImageSize, mImagePurpose);
    }

    public IntSize getImageSize() {
        return mImageSize;
    }

    public void setImageSize(IntSize size, int imagePurpose) {
        setImageSize(size.width, size.height, imagePurpose);
    }

    public void setImageSize(int width, int height, int imagePurpose) {
        if (mBitmap != null && mImageSize != null && mImageSize.width == width && mImageSize.height == height && mImagePurpose == imagePurpose) {
            return;
        }
        mImageSize = new IntSize(width, height);
        mImagePurpose = imagePurpose;
        updateImage();
    }

    /**
     * The part of this view that is on screen; tiles outside it are not drawn.
     */
    public void setVisibleRect(int left, int top, int right, int bottom) {
        mVisibleRect = new Rect(left, top, right, bottom);
        invalidate();
    }

    public Size optimalThumbnailSize() {
        return mPage != null ? mPage.thumbnailSizeForSpreadOrientation(mSpreadOrientation) : null;
    }

    @Override
    public void onRenderImage(PageOrientation pageOrientation, int width, int height,
                              ReferenceCount<TiledBitmap> referenceCountedBitmap, int imagePurpose,
                              boolean wasFromCache) {
        if (mPage == null || referenceCountedBitmap == null || pageOrientation != mPage.getPageOrientation(mPageOrientation)) {
            return;
        }
        // An image of an older size is taken only while there is none.
        if (mBitmap != null && (mImageSize == null || mImageSize.width != width || mImageSize.height != height)) {
            return;
        }
        referenceCountedBitmap.retain();
        releaseBitmap();
        mBitmap = referenceCountedBitmap;
        invalidate();
    }

    /**
     * Tiles are laid out row by row at the image size and drawn scaled to this view.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null || mBitmap.getReferenceCount() == 0) {
            return;
        }
        final TiledBitmap tiledBitmap = mBitmap.getObject();
        final float scaleX = getWidth() / (float) tiledBitmap.width;
        final float scaleY = getHeight() / (float) tiledBitmap.height;
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (Bitmap tile : tiledBitmap.bitmaps) {
            if (tile == null) {
                continue;
            }
            if (x >= tiledBitmap.width) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            final RectF destination = new RectF(x * scaleX, y * scaleY, (x + tile.getWidth()) * scaleX, (y + tile.getHeight()) * scaleY);
            if (mVisibleRect == null || RectF.intersects(destination, new RectF(mVisibleRect))) {
                canvas.drawBitmap(tile, null, destination, mPaint);
            }
            x += tile.getWidth();
            rowHeight = Math.max(rowHeight, tile.getHeight());
        }
    }

    public ArrayList<MraidWebViewWrapper> getWebViewWrappers() {
        return mWebViewWrappers;
    }

    public void setWebViewWrappers(ArrayList<MraidWebViewWrapper> webViewWrappers) {
        mWebViewWrappers = webViewWrappers;
    }

    public PageViewPuzzlesManager getPuzzlesManager() {
        return mPuzzlesManager;
    }

    public void setPuzzlesManager(PageViewPuzzlesManager puzzlesManager) {
        mPuzzlesManager = puzzlesManager;
    }

    public void didAppear() {
        if (mBitmap == null) {
            updateImage();
        }
        if (mAdView != null) {
            mAdView.didAppear();
        }
    }

    public void didAppearOnSpread() {
        if (mWebViewWrappers != null) {
            for (MraidWebViewWrapper webViewWrapper : mWebViewWrappers) {
                webViewWrapper.didAppear();
            }
        }
        if (mPuzzlesManager != null) {
            mPuzzlesManager.puzzlesDidAppear();
        }
    }

    public void didDisappear() {
        if (mAdView != null) {
            mAdView.didDisappear();
        }
        if (mWebViewWrappers != null) {
            for (MraidWebViewWrapper webViewWrapper : mWebViewWrappers) {
                webViewWrapper.didDisappear();
            }
        }
    }

    /**
     * Stops the renderings asked for and lets go of the image.
     */
    public void dispose() {
        mImageRenderQueue.cancelRenderings(this);
        releaseBitmap();
    }

    public void recycle() {
        dispose();
        if (mPuzzlesManager != null) {
            mPuzzlesManager.invalidate();
            mPuzzlesManager = null;
        }
        mWebViewWrappers = null;
        removeAd();
        mPage = null;
    }

    /**
     * A page hidden in its spread (portrait shows one page at a time) hides its HTML overlays and
     * drops its crosswords, which the spread view shows above the pages.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (mWebViewWrappers != null) {
            for (MraidWebViewWrapper webViewWrapper : mWebViewWrappers) {
                webViewWrapper.getWebView().setVisibility(visibility);
            }
        }
        if (visibility != VISIBLE && mPuzzlesManager != null) {
            mPuzzlesManager.invalidate();
            mPuzzlesManager = null;
        }
    }

    private void releaseBitmap() {
        if (mBitmap != null) {
            mBitmap.release();
            mBitmap = null;
        }
    }

    public boolean handlesLinks() {
        return mInteractive && getVisibility() == VISIBLE && mPage != null && getLinks() != null && !getLinks().isEmpty();
    }

    private List<ContentDataLink> getLinks() {
        final PageOrientation pageOrientation = mPage.getPageOrientation(mPageOrientation);
        return pageOrientation != null ? pageOrientation.getLinks() : null;
    }

    /**
     * A tap (a short press that does not move) on a link opens its address. The event is in this
     * view's coordinates; links are in page units.
     */
    public void onSpreadViewTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
            mDownTime = event.getEventTime();
            return;
        }
        final int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        if (event.getActionMasked() != MotionEvent.ACTION_UP || event.getPointerCount() > 1
                || Math.abs(event.getX() - mDownX) > slop || Math.abs(event.getY() - mDownY) > slop
                || event.getEventTime() - mDownTime > ViewConfiguration.getLongPressTimeout()) {
            return;
        }
        final Size pageSize = mPage.getPageOrientation(mPageOrientation).getPageSize();
        final float x = event.getX() * pageSize.width / getWidth();
        final float y = event.getY() * pageSize.height / getHeight();
        for (ContentDataLink link : getLinks()) {
            if (link.getArea().contains(x, y)) {
                final String url = link.getUrl().toString();
                final EditionsReader.IssuePresentationInfo presentationInfo = EditionsReader.getInstance().getPresentationInfo(mIssuePresentationIdentifier);
                if (presentationInfo != null) {
                    presentationInfo.getAnalyticsListener().onLinkClicked(null, mPage.getGuid(), url);
                }
                CommonIntentLauncher.INSTANCE.openUrl(url, getContext(), true);
                return;
            }
        }
    }
}
