/*
 * Holds a push topic for both Gson and kotlinx.serialization. autoEnable turns a missing or null
 * auto_enable into false, since Gson can store null despite the default.
 */
package fi.selbenix.common.notifications

import com.google.gson.annotations.SerializedName

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class PushNotificationTopic(
    @SerializedName("id")
    public val id: String,
    @SerializedName("auto_enable")
    @SerialName("auto_enable")
    private val _autoEnable: Boolean? = false,
    @SerializedName("name")
    public val name: String? = null,
    @SerializedName("description")
    public val description: String? = null
) {
    public val autoEnable: Boolean
        get() = _autoEnable ?: false
}
