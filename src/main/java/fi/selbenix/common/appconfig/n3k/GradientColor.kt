/*
 * Holds a numeric position together with a list of color strings.
 */
package fi.selbenix.common.appconfig.n3k

data class GradientColor(
    val position: Double,
    val color: List<String>
)
