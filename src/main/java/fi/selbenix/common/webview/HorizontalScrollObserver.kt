/*
 * Exposes, as observable state, whether horizontal scrolling is currently allowed.
 */
package fi.selbenix.common.webview

import kotlinx.coroutines.flow.StateFlow

interface HorizontalScrollObserver {
    val allowHorizontalScroll: StateFlow<Boolean>
}
