package fi.selbenix.editions.internal.ads

/**
 * Only these two modes exist, so a when over this enum must handle both.
 */
internal enum class EpaperAdPlacementMode {
  PREPLACED,
  DYNAMIC,
}

/**
 * The appconfig's "epaper_ad_placement_mode": "dynamic" (any case) places ads at run time; any
 * other value, or none, keeps the ads placed in the issue.
 */
internal fun getEpaperAdPlacementMode(value: String?): EpaperAdPlacementMode =
  if (value.equals("dynamic", ignoreCase = true)) EpaperAdPlacementMode.DYNAMIC else EpaperAdPlacementMode.PREPLACED
