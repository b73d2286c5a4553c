/*
 * Holds the SDK ads identifier, read from the JSON key richie_app_id, which may be null.
 */
package fi.selbenix.common.appconfig

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdsConfig(
    @SerialName("richie_app_id")
    override val adsIdentifier: String?
) : SdkConfig
