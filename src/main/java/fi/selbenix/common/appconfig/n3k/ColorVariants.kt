package fi.selbenix.common.appconfig.n3k

/**
 * Represents a color value for different user interface themes.
 */
public data class ColorVariants(
    public val light: Color,
    public val dark: Color
) {

    public companion object {
        /**
         * Returns an instance of [ColorVariants] that has the same [light] and [dark] colors.
         */
        public fun single(color: Color): ColorVariants {
            // For colors that do not change with the theme, both variants are the same instance.
            return ColorVariants(color, color)
        }
    }
}
