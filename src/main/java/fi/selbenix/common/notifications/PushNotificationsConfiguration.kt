/*
 * Holds push notification settings that both kotlinx.serialization and Gson can read. Each
 * property gives both libraries the same snake_case JSON key. For kotlinx, the registration URL is
 * parsed through UrlSerializer.
 */
package fi.selbenix.common.notifications

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.UrlSerializer
import java.net.URL
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The topics property has only a SerializedName because kotlinx falls back to the property name,
 * which already matches the key.
 */
@Serializable
public data class PushNotificationsConfiguration(
    @SerialName("push_app_id")
    @SerializedName("push_app_id")
    val appId: String,
    @Serializable(UrlSerializer::class)
    @SerialName("registration_url")
    @SerializedName("registration_url")
    val registrationUrl: URL,
    @SerialName("topics_description")
    @SerializedName("topics_description")
    val topicsDescription: String,
    @SerialName("topics_title")
    @SerializedName("topics_title")
    val topicsTitle: String?,
    @SerializedName("topics")
    val topics: List<PushNotificationTopic>,
    @SerialName("permission_request")
    @SerializedName("permission_request")
    val permissionRequest: PushNotificationsPermissionRequest?,
)
