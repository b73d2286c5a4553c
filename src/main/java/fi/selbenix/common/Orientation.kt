package fi.selbenix.common

enum class Orientation {
    PORTRAIT,
    LANDSCAPE,
    INVALID,
}
