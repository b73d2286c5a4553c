/*
 * Zoom gesture options; by default double-tap is not disabled and pan-zoom is unlocked.
 */
package fi.selbenix.editions.reader.editions.compose

data class DetectZoomGesturesAndFlingConfig(
  val disableDoubleTap: () -> Boolean = { false },
  val panZoomLock: Boolean = false,
)
