package fi.selbenix.editions.reader.editions.compose

/**
 * Information about a transition in progress between the layout info [sourceInfo] and the current
 * layout info. The [progress] is a number 0-1 signifying how complete the transition is.
 *
 * [state] refers to the rendered layout structure during the transition
 */
internal data class LayoutTransition(val progress: Float = 1F, val state: State = State.Pages, val sourceInfo: LayoutInfo? = null) {
    /**
     * Which structure is rendered while the transition runs; the data class defaults to Pages.
     */
    enum class State { Pages, Grid, Running }
}
