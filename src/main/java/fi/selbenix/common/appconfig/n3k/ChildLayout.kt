package fi.selbenix.common.appconfig.n3k

/**
 * The layout behavior of a container's children.
 */
public enum class ChildLayout {
    /** Children are laid out vertically. */
    LINEAR_VERTICAL,

    /** Children are laid out horizontally, flowing to the next line as needed. */
    FLOW_HORIZONTAL,
}
