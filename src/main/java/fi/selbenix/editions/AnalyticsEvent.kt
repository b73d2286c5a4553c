/*
 * Bundles an analytics event identifier, its string parameters and an optional originating
 * activity.
 */
package fi.selbenix.editions

import android.app.Activity

data class AnalyticsEvent(
    val name: AnalyticsEventId,
    val parameters: Map<String, String>,
    val activity: Activity?,
)
