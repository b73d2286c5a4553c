/*
 * Gestures attached to navigation events, each with a lowercase text label.
 */
package fi.selbenix.editions.reader.editions.analytics

enum class EditionsReaderGesture(val description: String) {
    Pinch("pinch"),
    LeftSwipe("leftswipe"),
    RightSwipe("rightswipe"),
    Tap("tap"),
    None("none")
}
