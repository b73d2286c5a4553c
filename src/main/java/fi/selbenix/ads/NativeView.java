/*
 * Renders a native ad page as a stack of child views, built either from a JSON layer list or from
 * a NativePageConfig, and routes touches to tap links and pinch-to-zoom. Both constructors fill
 * two lists: mContentLayers holds the views that are added and laid out, and mLinks holds tap
 * targets, so an image link sits in both. onTouchEvent feeds a scale detector, which changes the
 * shared zoom fields (factor, focus, translation) that layoutContentLayers reads, and a tap
 * detector, which hit-tests link rects against the visible image. Ending a pinch animates the zoom
 * back to its resting values and fades the image links back in, while an optional scroll indicator
 * bounces until detach or dispose cancels it.
 */
package fi.selbenix.ads;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.GestureDetectorCompat;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NativeView extends FrameLayout implements INativeView {
    /**
     * Receives link clicks; the tap hit-test and the image-link click listeners both reach it
     * through openURL.
     */
    private final Listener mListener;
    /**
     * When false, the parent may still intercept single-finger drags; multi-touch always asks it
     * not to, see onTouchEvent.
     */
    private final boolean mIsTouchInterceptionEnabled;

    public interface Listener {
        void onPageChange(int newPageIndex);

        void onLinkClicked(String url);
    }

    /**
     * Tap targets checked by processTap in insertion order, so the first matching rect wins. Image
     * links are also kept here but processTap skips them, since their own click listener handles
     * them.
     */
    private final List<NativeLinkLayer> mLinks = new ArrayList<NativeLinkLayer>();
    /**
     * Every view added through addContentLayer, in child order; layout, image loading, dispose and
     * the visible-image lookup all walk this list.
     */
    private final List<NativeContentLayer> mContentLayers = new ArrayList<NativeContentLayer>();

    /**
     * Field initializers run after super(context), so getContext() is already set when these
     * detectors are built.
     */
    private final ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    private final GestureDetectorCompat mGestureDetector = new GestureDetectorCompat(getContext(), new TapListener());
    private final InterceptListener mInterceptListener = new InterceptListener(getContext());
    /**
     * Zoom state shared by ScaleListener and layoutContentLayers: the factor is clamped to 1..5
     * while pinching, the focus is where the pinch began, and the translation is how far the pinch
     * center has moved since then. All return to 1 and 0 when the reset animation ends.
     */
    private float mScaleFactor = 1.0f;
    private float mScaleFocusX = 0.f;
    private float mScaleFocusY = 0.f;
    private float mScaleTranslationX = 0.f;
    private float mScaleTranslationY = 0.f;

    private final int IMAGE_LINK_PADDING_DP = 8;
    /**
     * 8 dp in pixels; used as the inset of image links from the image's bottom-right corner, as
     * the scroll indicator's bottom margin and as the height of its bounce.
     */
    private final int mImageLinkMargin;
    /**
     * Infinite bounce of the scroll indicator; null when the page has no indicator or after
     * dispose.
     */
    private ValueAnimator mScrollIndicatorAnimator;

    // Shared constructor
    {
        // The instance initializer runs before either constructor body, so the margin is ready
        // before any layer is added.
        mImageLinkMargin = (int) Helpers.convertDpToPixels(getContext(), IMAGE_LINK_PADDING_DP);
    }

    /**
     * Builds from a typed page config: one image, its links and an optional scroll indicator.
     */
    public NativeView(@NonNull Context context, @NonNull Ad ad, @NonNull NativePageConfig nativePageConfig, @NonNull Listener listener, @NonNull Executor executor, boolean isTouchInterceptionEnabled) {
        super(context);
        mListener = listener;
        mIsTouchInterceptionEnabled = isTouchInterceptionEnabled;
        setupPageLayers(ad, nativePageConfig, executor);
    }

    /**
     * Builds from a JSON object whose layers array is turned into views in array order.
     */
    public NativeView(@NonNull Context context, @NonNull Ad ad, @NonNull JSONObject nativeConfig, @NonNull Listener listener, @NonNull Executor executor, boolean isTouchInterceptionEnabled) {
        super(context);
        mListener = listener;
        mIsTouchInterceptionEnabled = isTouchInterceptionEnabled;
        setupLayers(ad, nativeConfig, executor);
    }

    @Override
    public void dispose() {
        for (NativeContentLayer layer : mContentLayers) {
            layer.dispose();
        }
        // Nulling the animator, not only cancelling it, keeps a later onAttachedToWindow from
        // starting the bounce again.
        if (mScrollIndicatorAnimator != null) {
            mScrollIndicatorAnimator.cancel();
            mScrollIndicatorAnimator = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the bounce cancelled in onDetachedFromWindow; a cancelled animator reports not
        // started, so start runs it again from the beginning.
        if (mScrollIndicatorAnimator != null && !mScrollIndicatorAnimator.isStarted()) {
            mScrollIndicatorAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelled but kept, so reattaching resumes it and an infinite animation does not run
        // while the view is off screen.
        if (mScrollIndicatorAnimator != null) {
            mScrollIndicatorAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void didAppear() {
    }

    @Nullable
    public Rect getImageRect() {
        // Returns the rect of the first visible image layer in list order, or null when there is
        // none; processTap and image-link layout both rely on this choice.
        for (NativeContentLayer contentLayer : mContentLayers) {
            if (contentLayer instanceof NativeImageLayer) {
                NativeImageLayer imageLayer = (NativeImageLayer) contentLayer;
                if (imageLayer.isVisible()) {
                    return imageLayer.getImageRect();
                }
            }
        }

        return null;
    }

    /**
     * Only layers that are NativeImageLayer instances are asked to load; other layers are left
     * alone.
     */
    public void loadImageLayers() {
        Log.verbose("Loading image layers.");
        for (NativeContentLayer layer : mContentLayers) {
            if (layer instanceof NativeImageLayer) {
                NativeImageLayer imageLayer = (NativeImageLayer) layer;
                imageLayer.loadImage();
            }
        }
    }

    /**
     * Mirror of loadImageLayers over the same layers.
     */
    public void unloadImageLayers() {
        Log.verbose("Unloading image layers.");
        for (NativeContentLayer layer : mContentLayers) {
            if (layer instanceof NativeImageLayer) {
                NativeImageLayer imageLayer = (NativeImageLayer) layer;
                imageLayer.unloadImage();
            }
        }
    }

    private void setupLayers(@NonNull Ad ad, @NonNull JSONObject adConfig, Executor executor) {
        JSONArray layers;
        try {
            // getJSONArray throws when the key is missing; the catch then skips every layer and
            // only the layout request runs.
            layers = adConfig.getJSONArray("layers");
            // A malformed entry or a missing type ends the loop at that point: layers already
            // added stay and later ones are dropped. Unknown types are only logged, so parsing
            // moves on to the next entry.
            for (int i = 0; i < layers.length(); i++) {
                JSONObject layer = layers.getJSONObject(i);
                String type = layer.getString("type");

                switch (type) {
                    case "color":
                        addColorLayer(layer);
                        break;
                    case "image":
                        addImageLayer(layer, ad, executor);
                        break;
                    case "link":
                        addLinkLayer(layer);
                        break;
                    default:
                        Log.warn("Native ad layer type not supported - " + type);
                }
            }
        } catch (JSONException e) {
            Log.error("Bad native ad config");
        }

        // Asks for a layout pass so onLayout positions the new children.
        requestLayout();
    }

    private void setupPageLayers(Ad ad, NativePageConfig nativePageConfig, Executor executor) {
        NativePageConfig.Image image = nativePageConfig.getImage();
        // Files are resolved relative to the ad's directory; link images and the scroll indicator
        // are resolved the same way.
        String imagePath = new File(ad.getDir(), image.getName()).getAbsolutePath();

        // The page image is added first, so FrameLayout draws it beneath the link images and the
        // indicator added after it.
        NativeImageLayer contentImageLayer = new NativeImageLayer(
                getContext(),
                imagePath,
                0,
                0,
                executor,
                nativePageConfig.getImage().getSize(),
                false
        );
        contentImageLayer.setBackgroundColor(Color.TRANSPARENT);
        addContentLayer(contentImageLayer);

        // Rect links are only tap targets, while image links are views with their own click
        // listener and go into both lists. Other link subclasses are ignored.
        for (NativePageConfig.LinkLayer nativeLink : nativePageConfig.getLinks()) {
            if (nativeLink instanceof NativePageConfig.LinkRect) {
                mLinks.add(new NativeLinkRectLayer(
                        nativeLink.getUrl(),
                        ((NativePageConfig.LinkRect) nativeLink).getRect()
                ));
            } else if (nativeLink instanceof NativePageConfig.LinkImage) {
                NativePageConfig.LinkImage linkImage = (NativePageConfig.LinkImage) nativeLink;
                File linkImageFile = new File(ad.getDir(), linkImage.getImageName());
                NativeImageLinkLayer linkImageLayer = new NativeImageLinkLayer(
                        getContext(),
                        linkImageFile
                );
                linkImageLayer.setOnClickListener(view -> openURL(nativeLink.getUrl()));
                addContentLayer(linkImageLayer);
                mLinks.add(linkImageLayer);
            }
        }

        // The indicator is added last so it draws on top, and its bounce starts at once, even
        // before the view is attached.
        String scrollButtonName = nativePageConfig.getAnimatedScrollButtonName();
        if (scrollButtonName != null) {
            File scrollButtonFile = new File(ad.getDir(), scrollButtonName);
            NativeSmallImageLayer scrollIndicator = new NativeSmallImageLayer(getContext(), scrollButtonFile);
            addContentLayer(scrollIndicator);
            animateScrollIndicator(scrollIndicator);
        }
    }

    /**
     * Reads red, green and blue in 0..1 from a nested color object and opacity from the layer
     * itself; out-of-range values are logged but still used.
     */
    private void addColorLayer(@NonNull JSONObject nativeConfig) {
        try {
            int color;
            JSONObject colorConfig = nativeConfig.getJSONObject("color");

            double red = colorConfig.getDouble("red");
            if (red < 0.0 || red > 1.0) {
                Log.error("Invalid red value: " + red);
            }

            double green = colorConfig.getDouble("green");
            if (green < 0.0 || green > 1.0) {
                Log.error("Invalid green value: " + green);
            }

            double blue = colorConfig.getDouble("blue");
            if (blue < 0.0 || blue > 1.0) {
                Log.error("Invalid blue value: " + blue);
            }

            double opacity = nativeConfig.getDouble("opacity");
            if (opacity < 0.0 || opacity > 1.0) {
                Log.error("Invalid opacity value: " + opacity);
            }

            // Each channel is scaled to 0..255 and packed as ARGB. For opacity 0.5, red 1, green
            // 0, blue 0: (int) 127.5 is 127, giving 0x7F000000 + 0x00FF0000 = 0x7FFF0000, a
            // half-transparent red.
            color = ((int) (opacity * 255) << 24) +
                    ((int) (red * 255) << 16) +
                    ((int) (green * 255) << 8) +
                    ((int) (blue * 255));
            addContentLayer(new NativeColorLayer(getContext(), color));
        } catch (JSONException e) {
            // A missing key drops only this layer; the catch here lets setupLayers continue with
            // the next entry.
            Log.error(e);
        }
    }

    private void addImageLayer(@NonNull JSONObject nativeConfig, @NonNull Ad ad, Executor executor) {
        try {
            // 0 = aspect-fit, 1 = aspect-fill
            int scaleType;

            if (nativeConfig.has("scaleType")) {
                String scaleTypeString = nativeConfig.getString("scaleType");
                if ("aspect-fit".equals(scaleTypeString)) {
                    scaleType = 0;
                } else if ("aspect-fill".equals(scaleTypeString)) {
                    scaleType = 1;
                } else {
                    scaleType = 1;
                    Log.warn("Native image ad layer scale-type not supported - " + scaleTypeString + ", using aspect-fill");
                }
            } else {
                // Default to fill if no scale type is found
                scaleType = 1;
                Log.warn("Native image ad layer scale-type not found, using aspect-fill");
            }

            // A missing image name throws and drops the layer, whereas missing scale-type and
            // orientation keys fall back to defaults.
            String fileName = nativeConfig.getString("image");
            String path = new File(ad.getDir(), fileName).getAbsolutePath();

            // 0 means no required orientation, 1 portrait and 2 landscape; unknown strings keep 0.
            int requiredOrientation = 0; // default

            if (nativeConfig.has("requiredOrientation")) {
                String orientationString = nativeConfig.getString("requiredOrientation");
                if ("landscape".equals(orientationString)) {
                    requiredOrientation = 2;
                } else if ("portrait".equals(orientationString)) {
                    requiredOrientation = 1;
                } else {
                    Log.warn("Unsupported required orientation type - " + orientationString + ", using none as default");
                }
            }

            NativeImageLayer imageLayer = new NativeImageLayer(
                    getContext(),
                    path,
                    scaleType,
                    requiredOrientation,
                    executor,
                    null,
                    true
            );

            addContentLayer(imageLayer);
        } catch (JSONException e) {
            // Caught here so one bad image entry does not stop the other layers.
            Log.error("Bad native image layer config, ignoring layer.");
        }
    }

    private void addLinkLayer(@NonNull JSONObject nativeConfig) {
        try {
            String url = nativeConfig.getString("url");
            // The url is the only field read; the link's area comes from
            // DoubleRect.Companion.full().
            mLinks.add(new NativeLinkRectLayer(url, DoubleRect.Companion.full()));
        } catch (JSONException e) {
            Log.error("Bad native link layer config, ignoring layer.");
        }
    }

    private void addContentLayer(NativeContentLayer contentLayer) {
        // Layers that are not Views cannot become children, so they are dropped and kept out of
        // mContentLayers as well.
        if (!(contentLayer instanceof View)) {
            Log.warn("Only view content layers are supported.");
            return;
        }

        View layer = (View) contentLayer;
        if (contentLayer instanceof BaseImageLayer) {
            // Image layers wrap their content; the scroll indicator sits at the bottom center
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (contentLayer instanceof NativeSmallImageLayer) {
                params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                params.bottomMargin = mImageLinkMargin;
            }
            layer.setLayoutParams(params);
        } else {
            // Every other layer, such as a color layer, fills the whole view.
            layer.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // Child order follows call order, which fixes drawing order.
        addView(layer);
        mContentLayers.add(contentLayer);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Keep the parent from intercepting touches while pinching or before the drag leaves the touch slop.
        if (mIsTouchInterceptionEnabled || event.getPointerCount() >= 2) {
            // The listener decides per event: true during multi-touch or until a drag passes half
            // the paging slop.
            getParent().requestDisallowInterceptTouchEvent(mInterceptListener.shouldDisallowTouchIntercept(event));
        }

        // The scale detector sees every event first; while it reports a pinch, layers are laid out
        // again from the current zoom fields on each event.
        mScaleDetector.onTouchEvent(event);

        if (mScaleDetector.isInProgress()) {
            layoutContentLayersFromDimensions();
        }

        mGestureDetector.onTouchEvent(event);

        // Returning true for every event keeps this view receiving the whole gesture, so both
        // detectors get the later move and up events.
        return true;
    }

    /**
     * Only rect links are hit-tested here; image links react through the click listener set in
     * setupPageLayers.
     */
    private void processTap(Point tapPoint) {
        for (NativeLinkLayer link : mLinks) {
            if (!(link instanceof NativeLinkRectLayer)) {
                continue;
            }

            NativeLinkRectLayer linkRectLayer = (NativeLinkRectLayer) link;

            // Find visible image content layer, if any
            NativeImageLayer currentImageLayer = null;
            for (NativeContentLayer contentLayer : mContentLayers) {
                if (contentLayer instanceof NativeImageLayer) {
                    NativeImageLayer imageLayer = (NativeImageLayer) contentLayer;
                    if (imageLayer.isVisible()) {
                        currentImageLayer = imageLayer;
                        break;
                    }
                }
            }

            // The image rect, if available, is used to place the link rect relative to the content view
            Rect currentImageRectIfAvailable = currentImageLayer != null ? currentImageLayer.getImageRect() : null;

            // The first link whose rect contains the point opens its URL and ends the search.
            if (linkRectLayer.pointIntersects(tapPoint, currentImageRectIfAvailable)) {
                openURL(linkRectLayer.getURL());
                return;
            }
        }
    }

    private void openURL(String url) {
        // Every link opening goes through the listener; the view opens nothing itself.
        mListener.onLinkClicked(url);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        Log.verbose("layout: " + left + "," + top + "-" + right + "," + bottom);

        // Children are placed from this size rather than left where FrameLayout put them, so zoom
        // and image-link positions take effect on every layout pass.
        layoutContentLayers(right - left, bottom - top);
    }

    private void layoutContentLayersFromDimensions() {
        // Used outside onLayout, during a pinch or its reset, with the current bounds.
        layoutContentLayers(getRight() - getLeft(), getBottom() - getTop());
    }

    private void layoutContentLayers(float width, float height) {
        for (NativeContentLayer contentLayer : mContentLayers) {
            if (contentLayer instanceof NativeImageLayer) {
                NativeImageLayer imageLayer = (NativeImageLayer) contentLayer;
                // Scales about the pinch focus, then shifts by the pinch movement. With width
                // 1000, factor 2, focus x 300 and no translation, left is -300 and right is 1700,
                // so the content point at 300 maps to -300 + 300 * 2 = 300 and the focus stays
                // put. At factor 1 with zero translation the layer fills the view.
                int left = (int) (-mScaleFocusX * (mScaleFactor - 1)) + (int) mScaleTranslationX;
                int top = (int) (-mScaleFocusY * (mScaleFactor - 1)) + (int) mScaleTranslationY;
                int right = left + (int) (width * mScaleFactor);
                int bottom = top + (int) (height * mScaleFactor);

                imageLayer.layout(left, top, right, bottom);
            } else if (contentLayer instanceof NativeImageLinkLayer) {
                NativeImageLinkLayer imageLinkLayer = (NativeImageLinkLayer) contentLayer;
                // Image links are pinned to the bottom-right of the visible image, inset by the
                // margin; with no visible image they keep their current place.
                Rect currentImageRect = getImageRect();
                if (currentImageRect == null) {
                    continue;
                }
                // getWidth and getHeight give the link's current size, so its earlier layout
                // decides how big it is here.
                int left = currentImageRect.right - imageLinkLayer.getWidth() - mImageLinkMargin;
                int top = currentImageRect.bottom - imageLinkLayer.getHeight() - mImageLinkMargin;
                int right = left + imageLinkLayer.getWidth();
                int bottom = top + imageLinkLayer.getHeight();
                imageLinkLayer.layout(left, top, right, bottom);
            }
        }
    }

    /**
     * Collects the image links from mLinks for fading; rect links have no view to fade.
     */
    private List<BaseImageLayer> getImageLinks() {
        List<BaseImageLayer> imageLinks = new ArrayList<>();
        for (NativeLinkLayer nativeLinkLayer : mLinks) {
            if (nativeLinkLayer instanceof NativeImageLinkLayer) {
                imageLinks.add((NativeImageLinkLayer) nativeLinkLayer);
            }
        }

        return imageLinks;
    }

    @Nullable
    private BaseImageLayer getAnimatedScrollButton() {
        // Returns the first NativeSmallImageLayer, which setupPageLayers adds at most once.
        for (NativeContentLayer contentLayer : mContentLayers) {
            if (contentLayer instanceof NativeSmallImageLayer) {
                return (NativeSmallImageLayer) contentLayer;
            }
        }

        return null;
    }

    private void animateScrollIndicator(NativeSmallImageLayer scrollIndicator) {
        // Moves up by the margin over 500 ms and back again forever: REVERSE with INFINITE makes
        // the bounce, and the decelerating interpolator slows it near the raised end.
        ValueAnimator animator = ValueAnimator.ofFloat(0, -mImageLinkMargin).setDuration(500);
        animator.addUpdateListener(animation -> scrollIndicator.setTranslationY((Float) animation.getAnimatedValue()));
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.start();
        // Stored so detach, attach and dispose can stop or restart it.
        mScrollIndicatorAnimator = animator;
    }

    public void hideScrollIndicator() {
        BaseImageLayer scrollIndicatorView = getAnimatedScrollButton();

        // Does nothing when there is no indicator or it is already hidden.
        if (scrollIndicatorView == null || scrollIndicatorView.getVisibility() != View.VISIBLE) {
            return;
        }

        // An alpha below 1 means a fade has already begun, so a second one is not started.
        if (scrollIndicatorView.getAlpha() < 1) {
            return;
        }

        // Fades out over 100 ms and then makes the view INVISIBLE, which keeps its place in the
        // layout; a cancel ends in the same state.
        ValueAnimator animator = ValueAnimator.ofFloat(1, 0).setDuration(100);
        animator.addUpdateListener(animation -> scrollIndicatorView.setAlpha((Float) animation.getAnimatedValue()));
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scrollIndicatorView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onAnimationEnd(animation);
            }
        });
        animator.start();
    }

    /**
     * Called with false when a pinch begins and with true when the zoom reset finishes. Hiding
     * also fades out the scroll indicator, while showing leaves the indicator as it is.
     */
    private void setUiVisible(boolean visible) {
        List<BaseImageLayer> imageLinks = getImageLinks();

        // Hide the scroll indicator together with the rest of the UI
        if (!visible) {
            hideScrollIndicator();
        }

        if (imageLinks.isEmpty()) {
            return;
        }

        // Fades every image link together from 0 to 1 or from 1 to 0 over 100 ms; the alpha always
        // starts from the end value, not from the current one.
        ValueAnimator animator = ValueAnimator.ofFloat(visible ? new float[] { 0, 1 } : new float[] { 1, 0 }).setDuration(100);
        animator.addUpdateListener(animation -> {
            for (BaseImageLayer layer : imageLinks) {
                layer.setAlpha((Float) animation.getAnimatedValue());
            }
        });
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    /**
     * Tracks one touch sequence to decide whether the parent may intercept it.
     */
    private static class InterceptListener {
        private final int mTouchSlop;
        private Point mInitialTouch;

        InterceptListener(@NonNull Context context) {
            ViewConfiguration configuration = ViewConfiguration.get(context);
            // The paging slop is scaled to screen density; only half of it is used below.
            mTouchSlop = configuration.getScaledPagingTouchSlop();
        }

        boolean shouldDisallowTouchIntercept(@NonNull MotionEvent event) {
            // Two or more pointers always keep the parent out.
            if (event.getPointerCount() > 1) {
                return true; // Multi-touch
            }

            // The default keeps the parent out, which covers ACTION_DOWN, a move still inside the
            // slop and any other action.
            boolean disallow = true;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    mInitialTouch = new Point((int) event.getX(), (int) event.getY());
                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                // Gesture over: release the parent and clear the start point.
                case MotionEvent.ACTION_UP: {
                    mInitialTouch = null;
                    disallow = false;
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    if (mInitialTouch != null) {
                        int x = Math.abs((int) event.getX() - mInitialTouch.x);
                        int y = Math.abs((int) event.getY() - mInitialTouch.y);

                        // Half the slop on either axis releases the parent. If the slop were 16
                        // px, a 9 px sideways move returns false and clears the start, so later
                        // moves also return false until the next down.
                        if (x > mTouchSlop / 2 || y > mTouchSlop / 2) {
                            mInitialTouch = null;
                            disallow = false;
                        }
                    } else {
                        disallow = false;
                    }

                    break;
                }
            }

            return disallow;
        }
    }


    /**
     * Only single taps matter; every other callback declines the event.
     */
    private class TapListener implements GestureDetector.OnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false does not stop the detector, because onTouchEvent keeps consuming the
            // stream regardless.
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Coordinates are truncated to whole pixels before the hit-test.
            int x = (int) e.getX();
            int y = (int) e.getY();
            processTap(new Point(x, y));
            // performClick runs after link handling, so click listeners set on this view and
            // accessibility see the tap too.
            performClick();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }

    /**
     * Turns pinch events into the shared zoom fields and animates them back when the pinch ends.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Focus where the current pinch began, used to turn focus movement into translation.
         */
        private float mInitialScaleFocusX = 0;
        private float mInitialScaleFocusY = 0;
        /**
         * The running reset, kept so a new pinch can stop it.
         */
        private ValueAnimator mResetAnimator;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Cancelling runs the reset's end handler, which zeroes the zoom fields and shows the
            // links, so it must come before the new focus is stored and the links are hidden
            // below.
            if (mResetAnimator != null) {
                mResetAnimator.cancel();
                mResetAnimator = null;
            }

            mScaleFocusX = detector.getFocusX();
            mScaleFocusY = detector.getFocusY();

            mInitialScaleFocusX = mScaleFocusX;
            mInitialScaleFocusY = mScaleFocusY;

            // Fades out the image links and the scroll indicator while zoomed.
            setUiVisible(false);

            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);

            mInitialScaleFocusX = 0;
            mInitialScaleFocusY = 0;

            // Animate transform parameters back to initial values, then update layout to fill screen again
            ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(
                    PropertyValuesHolder.ofFloat("scaleFactor", mScaleFactor, 1),
                    PropertyValuesHolder.ofFloat("translationX", mScaleTranslationX, 0),
                    PropertyValuesHolder.ofFloat("translationY", mScaleTranslationY, 0)
            ).setDuration(200);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(animation -> {
                float scaleFactor = (float) animation.getAnimatedValue("scaleFactor");
                float scaleTranslationX = (float) animation.getAnimatedValue("translationX");
                float scaleTranslationY = (float) animation.getAnimatedValue("translationY");

                mScaleFactor = scaleFactor;
                mScaleTranslationX = scaleTranslationX;
                mScaleTranslationY = scaleTranslationY;

                layoutContentLayersFromDimensions();
            });

            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Sets every zoom field, focus included, to its rest value, which also covers
                    // a reset cancelled midway, then lays out again and shows the links.
                    mScaleFactor = 1.0f;
                    mScaleFocusX = 0.f;
                    mScaleFocusY = 0.f;
                    mScaleTranslationX = 0.f;
                    mScaleTranslationY = 0.f;

                    layoutContentLayersFromDimensions();

                    setUiVisible(true);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    onAnimationEnd(animation);
                }
            });
            mResetAnimator = animator;
            animator.start();
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Scale steps multiply and the result is clamped to 1..5, so the content never shrinks
            // below its original size. For a factor of 4 and a step of 1.5, the product 6 becomes
            // 5.
            mScaleFactor *= detector.getScaleFactor();
            mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor, 5.0f));

            // Translation is how far the focus has moved since the pinch began, so moving two
            // fingers pans the zoomed content. Layout happens in onTouchEvent, not here.
            mScaleTranslationX = detector.getFocusX() - mInitialScaleFocusX;
            mScaleTranslationY = detector.getFocusY() - mInitialScaleFocusY;

            return true;
        }
    }
}
