/*
 * Feature settings: reader toggle, crosswords setup and dynamic ads.
 */
package fi.selbenix.editions.reader.editions

public data class EditionsReaderConfiguration(
    val useEditionsReader: Boolean,
    val crosswordsConfig: CrosswordsConfig,
    val useDynamicAds: Boolean,
)
