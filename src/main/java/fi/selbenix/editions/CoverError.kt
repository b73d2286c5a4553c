package fi.selbenix.editions

/**
 * Used as the error argument of the cover provider completion callbacks.
 */
enum class CoverError {
    /** Edition cover entry was not found in the cache. */
    NO_CACHED_COVER,

    /** The given bounding box is invalid. */
    INVALID_BOUNDING_BOX,

    /** The operation was canceled. */
    CANCELED
}
