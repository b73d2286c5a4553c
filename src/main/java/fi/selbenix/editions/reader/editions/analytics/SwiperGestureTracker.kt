/*
 * Mutable holder for the latest page navigation gesture, starting at None.
 */
package fi.selbenix.editions.reader.editions.analytics

internal data class SwiperGestureTracker(var latestPageNavigationGesture: EditionsReaderGesture = EditionsReaderGesture.None)
