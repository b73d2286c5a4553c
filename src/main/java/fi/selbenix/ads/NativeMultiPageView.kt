/*
 * Shows a native ad as vertically swiped pages. It reads page settings from the first layer of the
 * JSON config, builds one NativeView for each usable page, and gives them to a ViewPager2 through
 * VerticalAdapter. A TabLayout, turned 90 degrees and pushed to the right edge, is linked to the
 * pager by a TabLayoutMediator and serves as the page indicator. A page transformer slides
 * neighbouring pages so their images meet more closely and lifts the focused page above the rest.
 * Callers call didAppear once the view is visible and dispose when finished.
 */
package fi.selbenix.ads

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.children
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.extensions.isAlmostZero
import java.util.concurrent.Executor
import kotlin.math.min
import org.json.JSONObject

internal class NativeMultiPageView(
    context: Context,
    private val ad: Ad,
    /**
     * JSON config that describes the pages to be displayed, and the links on each page.
     */
    private val adConfig: JSONObject,
    private val executor: Executor,
    private val listener: NativeView.Listener,
    private val isTouchInterceptionEnabled: Boolean,
) : FrameLayout(context), INativeView {

    /**
     * Pages in config order, shared by the adapter and the transformer; the transformer finds a
     * page's neighbours by its index here.
     */
    private val nativeViews: MutableList<NativeView> = mutableListOf()
    /**
     * Last page reported to the listener; it starts at 0, so the pager's first selection of page 0
     * is not reported as a change.
     */
    private var latestPage = 0

    private val onPageChangeCallback =
        object : ViewPager2.OnPageChangeCallback() {
            // Fires the listener only when the selected position differs from the one last
            // reported, so reselecting the current page sends nothing.
            override fun onPageSelected(position: Int) {
                if (position != latestPage) {
                    listener.onPageChange(position)
                    latestPage = position
                }
            }
        }

    private val pager = ViewPager2(context).apply {
        orientation = ViewPager2.ORIENTATION_VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // Keeps one page on each side bound and laid out, so the transformer can read a
        // neighbour's imageRect while the user swipes.
        setOffscreenPageLimit(1)
        // Clipping is turned off so pages shifted by the transformer can draw outside their own
        // bounds.
        clipToPadding = false
        clipChildren = false
        registerOnPageChangeCallback(onPageChangeCallback)
    }

    /**
     * The strip is as wide as the shorter screen side; turned 90 degrees, it becomes a vertical
     * column of tabs.
     */
    private val tabLayout = TabLayout(context).apply {
        val res = Helpers.getDisplayResolution(context)
        val size = min(res.width, res.height)
        layoutParams = LayoutParams(size, LayoutParams.WRAP_CONTENT)
            .apply { gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT }
        tabGravity = TabLayout.GRAVITY_CENTER
        setBackgroundColor(Color.TRANSPARENT)
        setSelectedTabIndicatorColor(Color.TRANSPARENT)
        setSelectedTabIndicator(null)

        rotation = 90f
        // Rotation is about the view's centre, so moving it right by half its width less 16 dp
        // leaves the column 16 dp inside the right edge.
        translationX = size / 2f - Helpers.convertDpToPixels(context, 16f)
    }

    /**
     * On attach, the mediator makes one tab per adapter item and styles each with
     * adjustTabViewProperties.
     */
    private val mediator =
        TabLayoutMediator(tabLayout, pager) { tab, _ ->
            adjustTabViewProperties(tab.view)
        }

    private var didAppearCalled = false

    /**
     * The pager is added first so the tab column, added after it, draws on top of the pages.
     */
    init {
        addView(pager)
        addView(tabLayout)

        setupPages(adConfig)
    }

    /**
     * Only the first call asks the adapter to rebind every page; any later call does nothing.
     */
    override fun didAppear() {
        if (!didAppearCalled) {
            pager.adapter?.notifyDataSetChanged()
            didAppearCalled = true
        }
    }

    /**
     * Disposes every page, then stops page callbacks and tab syncing; the view should not be
     * reused afterwards.
     */
    override fun dispose() {
        nativeViews.forEach { it.dispose() }

        pager.unregisterOnPageChangeCallback(onPageChangeCallback)
        mediator.detach()
    }

    private fun setupPages(adConfig: JSONObject) {
        val pageConfigs = parseConfig(adConfig)
        Log.verbose { "Setting up ${pageConfigs.configs.size} pages." }

        for (pageConfig: NativePageConfig in pageConfigs.configs) {
            Log.verbose {
                "Adding page: ${pageConfig.image.name}"
            }
            val nativeView = NativeView(
                context,
                ad,
                pageConfig,
                listener,
                executor,
                isTouchInterceptionEnabled,
            )
            nativeView.layoutParams =
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            nativeViews.add(nativeView)
        }

        // The transformer is set before the adapter so the first pages bound are already offset.
        pager.setPageTransformer(pageTransformer())
        pager.adapter =
            VerticalAdapter(nativeViews = nativeViews)
                .apply { setHasStableIds(true) }
        pager.adapter?.notifyDataSetChanged()
        // TabLayoutMediator.attach requires the pager to have an adapter already, so this must
        // come after the adapter is set.
        mediator.attach()

        // the tab layout's first child holds a view for each tab
        (tabLayout.getChildAt(0) as ViewGroup).children.forEach { adjustTabViewProperties(it) }
    }

    /**
     * Setting a background can replace a view's padding with the drawable's padding, so the old
     * padding is saved first and restored afterwards.
     */
    private fun adjustTabViewProperties(tabView: View) {
        val paddingStart = tabView.paddingStart
        val paddingTop = tabView.paddingTop
        val paddingEnd = tabView.paddingEnd
        val paddingBottom = tabView.paddingBottom

        tabView.background = AppCompatResources.getDrawable(tabView.context, R.drawable.tab_pager_selector)
        tabView.setPaddingRelative(paddingStart, paddingTop, paddingEnd, paddingBottom)
    }

    /**
     * Position is a page's offset from the current page: 0 for the focused page, 1 for the page
     * below, -1 for the page above. Example: a page below with imageRect.top 200, whose previous
     * page is 1000 px tall with its image ending at 800, gets previousBottomSpace 200 and
     * pixelsToMove 200 + 100 = 300, so at position 1 it is pulled up 300 px, and at 0.5 by 150.
     */
    private fun pageTransformer(): ViewPager2.PageTransformer {
        return ViewPager2.PageTransformer { view, position ->
            val nativeView = view as? NativeView ?: return@PageTransformer
            val imageRect = nativeView.imageRect ?: return@PageTransformer

            val viewsList = nativeViews
            val index = viewsList.indexOf(nativeView)
            // Hides the page's scroll indicator once a drag or settle is under way.
            if (pager.scrollState > ViewPager2.SCROLL_STATE_IDLE) {
                nativeView.hideScrollIndicator()
            }
            val pixelsToMove =
                if (position > 0) {
                    // If there is no previous page, the space above counts as 0, so only this
                    // page's image top is used.
                    val previousView: NativeView? = viewsList.getOrNull(index - 1)
                    val previousImageBottom =
                        previousView?.imageRect?.bottom ?: Rect().bottom
                    val previousBottomSpace =
                        previousView?.run { bottom - top - previousImageBottom } ?: 0
                    imageRect.top + previousBottomSpace / 2
                } else {
                    // For the focused page and pages above it, the gap is the space below this
                    // page's image plus half the next image's top offset; a missing next page adds
                    // 0.
                    val nextView: NativeView? = viewsList.getOrNull(index + 1)
                    val nextImageTop = nextView?.imageRect?.top ?: Rect().top
                    val layoutHeight = nativeView.run { bottom - top }
                    val currImageBottom = layoutHeight - imageRect.bottom
                    (nextImageTop / 2) + currImageBottom
                }

            // only move views if there is something to move
            if (pixelsToMove >= 0) {
                // A negative sum leaves translationY as it was.
                nativeView.translationY = -pixelsToMove * position
            }

            // the view in focus gets a higher elevation than its neighbours
            if (position.toDouble().isAlmostZero()) {
                // view has been set to the foreground, high elevation
                nativeView.elevation = 2f
            } else {
                // view is in the background, low elevation
                nativeView.elevation = 1f
            }
        }
    }

    /**
     * Pages are skipped if they lack an image object, a non-blank image name, a positive width and
     * height, or a links array. A missing width or height reads as 0 and so skips the page.
     * Missing layers or pages give an empty result.
     */
    private fun parseConfig(adConfig: JSONObject): NativePageConfigs {
        // The ad's first layer contains the page configurations.
        val pages = adConfig.optJSONArray("layers")
            ?.optJSONObject(0)
            ?.optJSONArray("pages")
            ?: return NativePageConfigs.empty()

        val pageConfigs = mutableListOf<NativePageConfig>()
        // For each page config, parse everything that`s necessary to show the page.
        // Simultaneously, filter out pages that don`t have the necessary configurations, and thus
        // won`t be able to present something useful for the user.
        for (index in 0 until pages.length()) {
            // Entries that are not JSON objects are skipped.
            val pageConfig = pages[index] as? JSONObject ?: continue

            // parse image-related parts
            val imageConfig = pageConfig.optJSONObject("image") ?: continue
            val imageName = imageConfig.optString("name").ifNotNullOrBlank() ?: continue
            val imageWidth = imageConfig.optInt("width").takeIf { it > 0 } ?: continue
            val imageHeight = imageConfig.optInt("height").takeIf { it > 0 } ?: continue
            val image = NativePageConfig.Image(
                name = imageName,
                size = IntSize(imageWidth, imageHeight),
            )

            // pages without a links array are skipped
            val links = pageConfig.optJSONArray("links") ?: continue

            // parse each link, skipping the ones without a usable url, rect or image
            val linkLayers = mutableListOf<NativePageConfig.LinkLayer>()
            for (i in 0 until links.length()) {
                val linkConfig = links[i] as? JSONObject ?: continue
                // Links without a non-blank url are dropped.
                val linkUrl = linkConfig.optString("url").ifNotNullOrBlank() ?: continue

                // Coordinates are fractions of the page, so only 0 to 1 is accepted; a missing key
                // reads as NaN, which fails the range check.
                val linkX = linkConfig.optDouble("x").takeIf { it in 0.0..1.0 }
                val linkY = linkConfig.optDouble("y").takeIf { it in 0.0..1.0 }
                val linkWidth = linkConfig.optDouble("width").takeIf { it in 0.0..1.0 }
                val linkHeight = linkConfig.optDouble("height").takeIf { it in 0.0..1.0 }
                val rect =
                    if (linkX != null && linkY != null && linkWidth != null && linkHeight != null) {
                        DoubleRect(
                            x = linkX,
                            y = linkY,
                            width = linkWidth,
                            height = linkHeight,
                        )
                    } else {
                        null
                    }

                val linkImage = linkConfig.optString("image").ifNotNullOrBlank()

                // When a link has both a full rect and an image, the rect is used; a link with
                // neither is dropped.
                val linkLayer: NativePageConfig.LinkLayer? =
                    if (rect != null) {
                        NativePageConfig.LinkRect(
                            url = linkUrl,
                            rect = rect,
                        )
                    } else if (linkImage != null) {
                        NativePageConfig.LinkImage(
                            url = linkUrl,
                            imageName = linkImage,
                        )
                    } else {
                        null
                    }

                linkLayer?.let { linkLayers.add(it) }
            }

            // finish creating the page config and add everything to the list
            val animatedScrollButtonName = pageConfig.optString("animatedScrollButton")
                .ifNotNullOrBlank()
            // The page is kept even when none of its links survived.
            val page = NativePageConfig(
                image = image,
                links = linkLayers,
                animatedScrollButtonName = animatedScrollButtonName,
            )
            pageConfigs.add(page)
        }
        return NativePageConfigs(pageConfigs)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        Log.verbose { "widthMeasureSpec: $widthMeasureSpec, heightMeasureSpec: $heightMeasureSpec" }
        // The pager is measured with the same specs as this view; super.onMeasure has already
        // measured the tab layout.
        pager.measure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        Log.verbose { "changed: $changed, $left,$top-$right,$bottom" }
        // The pager always fills this view, starting at its top-left corner.
        pager.layout(0, 0, right - left, bottom - top)

        // When the bounds change, a new transformer is installed and every page is rebound, so
        // page offsets use the new sizes.
        if (changed) {
            pager.setPageTransformer(pageTransformer())
            pager.adapter?.notifyDataSetChanged()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        Log.verbose { "w: $w, h: $h, oldw: $oldw, oldh: $oldh" }

        // Rebinds every page after a resize.
        pager.adapter?.notifyDataSetChanged()
    }
}
