/*
 * Shows an ad spread as an embedded AdView, but only while the layout transition is in the Pages
 * state. A pointer filter asks the intercept listener whether parent intercepts should be blocked,
 * then passes every touch event on to the AdView. On each global layout pass, the view's x
 * position in the root is compared with the parent width. The spread becomes Visible when it fits
 * fully inside, and Invisible once it has left entirely after being visible. When tracking is on,
 * each change of visibility state launches an effect that tells the AdView it appeared or
 * disappeared, and the view is disposed on release.
 */
package fi.selbenix.editions.reader.editions.compose

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.input.pointer.RequestDisallowInterceptTouchEvent
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.viewinterop.AndroidView
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.AdView
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.editions.EditionsAd
import fi.selbenix.editions.reader.editions.EditionsSpreadModel

@Composable
internal fun AdSpread(
    adSpread: EditionsSpreadModel.Ad,
    adManager: AdManager =
        EditionsReader.getInstance().adManager,
    trackSpreadVisibility: Boolean = true,
    parentSize: IntSize,
    touchInterceptor: TouchConnection? = null,
    layoutTransition: LayoutTransition
) {
    // In any other transition state nothing is composed, so no AdView is created or tracked.
    if (layoutTransition.state != LayoutTransition.State.Pages) {
        return
    }

    // The view factory fills this so the touch and visibility handlers can reach the AdView; it
    // stays null until the factory runs.
    val adViewHolder = remember { mutableStateOf<AdView?>(null) }
    // Starting at NotShown means nothing is reported until the spread first fits fully inside the
    // parent.
    val visibility = remember { mutableStateOf(Visibility.NotShown) }

    val interceptListener = InterceptListener(
        LocalContext.current,
        touchInterceptor
    )
    val scrollLockStatusHolder = RequestDisallowInterceptTouchEvent()
    val navigationLockPointerInput = Modifier
        .fillMaxSize()
        .pointerInteropFilter(
            requestDisallowInterceptTouchEvent = scrollLockStatusHolder,
            onTouchEvent = remember(interceptListener, scrollLockStatusHolder) {
                onTouchEvent@{ e ->
                    val disallowIntercept = interceptListener.shouldDisallowTouchIntercept(e)

                    // The parent chain is told whether to stop intercepting before the event
                    // reaches the ad.
                    scrollLockStatusHolder(disallowIntercept)
                    adViewHolder.value?.dispatchTouchEvent(e)
                    // Every event is consumed, including events that arrive before the AdView
                    // exists.
                    return@onTouchEvent true
                }
            }
        )
        .onGloballyPositioned(
            onGloballyPositioned = remember(parentSize) {
                { coordinates: LayoutCoordinates ->
                    val translation = coordinates.positionInRoot()
                    val rootWidth = parentSize.width
                    val viewWidth = coordinates.size.width

                    // Example: with a parent width of 1080 and a view width of 1080, x=0 is fully
                    // contained, while x=-540 is neither contained nor clear, so the state does
                    // not change.
                    val isFullyContained = translation.x >= 0 &&
                            translation.x + viewWidth <= rootWidth
                    // Colliding means any horizontal overlap with the parent; x=-1100 with width
                    // 1080 ends at -20, so it does not collide.
                    val isColliding = !(translation.x + viewWidth < 0f ||
                            translation.x > rootWidth)

                    if (isFullyContained) {
                        visibility.value = Visibility.Visible
                    } else if (!isColliding && visibility.value == Visibility.Visible) {
                        visibility.value = Visibility.Invisible
                    }
                }
            }
        )

    val create = remember(
        adSpread,
        adManager
    ) {
        @Suppress("Detekt.ReturnCount")
        { context: Context ->
            when (val absAd = adSpread.ad) {
                is EditionsAd.Dynamic -> {
                    AdView(context).apply {
                        configure(absAd.slotAdFlight, null)
                        adViewHolder.value = this
                    }
                }

                is EditionsAd.Static -> {
                    AdView(context).apply {
                        if (absAd.adId != null) {
                            // If the manager returns null for this id, the view is left
                            // unconfigured but is still stored in the holder.
                            adManager.getAd(absAd.adId, absAd.containerPath)?.let { ad ->
                                configure(ad, null)
                            }
                        } else if (absAd.slotAdFlight != null) {
                            configure(absAd.slotAdFlight, null)
                        }

                        adViewHolder.value = this
                    }
                }
            }
        }
    }

    // With no keys, the same release lambda is passed on every recomposition.
    val release = remember {
        { it: AdView -> it.dispose() }
    }

    AndroidView(
        factory = create,
        modifier = navigationLockPointerInput,
        onRelease = release
    )

    if (trackSpreadVisibility) {
        val innerVisibility = visibility.value
        // The effect is keyed on the value read here, so it reruns only when the visibility state
        // changes.
        LaunchedEffect(innerVisibility) {
            when (visibility.value) {
                Visibility.Visible -> adViewHolder.value?.didAppear()
                Visibility.Invisible -> adViewHolder.value?.didDisappear()
                Visibility.NotShown -> Unit
            }
        }
    }
}
