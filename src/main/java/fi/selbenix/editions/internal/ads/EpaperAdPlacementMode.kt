package fi.selbenix.editions.internal.ads

/**
 * Only these two modes exist, so a when over this enum must handle both.
 */
internal enum class EpaperAdPlacementMode {
  PREPLACED,
  DYNAMIC,
}
