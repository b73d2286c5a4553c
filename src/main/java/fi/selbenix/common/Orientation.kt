package fi.selbenix.common

enum class Orientation {
    PORTRAIT,
    LANDSCAPE,
    INVALID;

    /** A number per orientation, for keys. */
    fun toInt(): Int = ordinal
}
