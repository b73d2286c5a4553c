/*
 * Holds a configuration object decoded with kotlinx.serialization, made up mostly of service
 * endpoint URLs plus nested analytics, push notification, alert and remote reporting settings. URL
 * fields go through custom serializers: bookPrefixUrl is the only URL declared non-null and uses
 * UrlSerializer, while every other URL field uses OptionalUrlSerializer and may be null. Three
 * editions and billing fields are private and are read only through the two derived properties at
 * the end of the class.
 */
package fi.selbenix.common.appconfig

import fi.selbenix.common.OptionalUrlSerializer
import fi.selbenix.common.UrlSerializer
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import java.net.URL
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON key names come from SerialName, so renaming a Kotlin property leaves the wire format
 * unchanged but editing a SerialName breaks it; richie_app_id, for example, fills adsIdentifier,
 * which overrides a member of SdkConfig. No parameter has a default value, so under the library's
 * default rules each key must appear in the input, though nullable ones may hold null. Private
 * constructor properties still take part in serialization, equals and hashCode.
 */
@Serializable
public data class BooksConfig(
    @SerialName("richie_app_id") public override val adsIdentifier: String?,
    @SerialName("app_content_compositions") public val appContentCompositions: List<String>,
    @SerialName("book_prefix_url")
    @Serializable(with = UrlSerializer::class) public val bookPrefixUrl: URL,
    @SerialName("book_access_prefix_url")
    @Serializable(with = OptionalUrlSerializer::class) public val bookAccessPrefixUrl: URL?,
    @SerialName("album_prefix_url")
    @Serializable(with = OptionalUrlSerializer::class) public val albumPrefixUrl: URL?,
    @SerialName("album_access_prefix_url")
    @Serializable(with = OptionalUrlSerializer::class) public val albumAccessPrefixUrl: URL?,
    @SerialName("playlist_prefix_url")
    @Serializable(with = OptionalUrlSerializer::class) public val playlistPrefixUrl: URL?,
    @SerialName("podcast_prefix_url")
    @Serializable(with = OptionalUrlSerializer::class) public val podcastPrefixUrl: URL?,
    @SerialName("podcast_query_url")
    @Serializable(with = OptionalUrlSerializer::class) public val podcastQueryUrl: URL?,
    @SerialName("alert") public val alert: AlertDescription?,
    @SerialName("ratings_prefix_url")
    @Serializable(with = OptionalUrlSerializer::class) public val ratingsPrefixUrl: URL?,
    @SerialName("reading_list_sync_url")
    @Serializable(with = OptionalUrlSerializer::class) public val readingListSyncUrl: URL?,
    @SerialName("reading_position_sync_url")
    @Serializable(with = OptionalUrlSerializer::class) public val readingPositionSyncUrl: URL?,
    @SerialName("read_books_list_sync_url")
    @Serializable(with = OptionalUrlSerializer::class) public val readBooksListSyncUrl: URL?,
    @SerialName("customer_recommendations_url")
    @Serializable(with = OptionalUrlSerializer::class) public val customerRecommendationUrl: URL?,
    @SerialName("product_recommendations_url")
    @Serializable(with = OptionalUrlSerializer::class) public val productRecommendationUrl: URL?,
    @SerialName("playlists_sync_url")
    @Serializable(with = OptionalUrlSerializer::class) public val playlistsSyncUrl: URL?,
    @SerialName("track_metadata_url")
    @Serializable(with = OptionalUrlSerializer::class) public val trackMetadataUrl: URL?,
    @SerialName("composition_prefix_url")
    @Serializable(with = OptionalUrlSerializer::class) public val compositionPrefixUrl: URL?,
    @SerialName("push_notifications_configuration") public val pushNotificationConfig: PushNotificationsConfiguration?,
    @SerialName("entitlements_worker_url")
    @Serializable(with = OptionalUrlSerializer::class) public val entitlementsWorkerUrl: URL?,
    @SerialName("privacy_policy_url")
    @Serializable(with = OptionalUrlSerializer::class) public val privacyPolicyUrl: URL?,
    @SerialName("feedback_url")
    @Serializable(with = OptionalUrlSerializer::class) public val feedbackUrl: URL?,
    @SerialName("web_forgot_password_url")
    @Serializable(with = OptionalUrlSerializer::class) public val forgotPasswordUrl: URL?,
    @SerialName("manage_account_url")
    @Serializable(with = OptionalUrlSerializer::class) public val manageAccountUrl: URL?,
    @SerialName("faq_url")
    @Serializable(with = OptionalUrlSerializer::class) public val faqUrl: URL?,
    @SerialName("emailverify_prefix_url")
    @Serializable(with = OptionalUrlSerializer::class) public val emailverifyPrefixUrl: URL?,
    @SerialName("access_token_verify_url")
    @Serializable(with = OptionalUrlSerializer::class) public val accessTokenVerifyUrl: URL?,
    @SerialName("contact_url")
    @Serializable(with = OptionalUrlSerializer::class) public val contactUrl: URL?,
    @SerialName("analytics_configuration") public val analyticsConfig: HttpAnalyticsConfiguration?,
    @SerialName("remote_reporting") public val remoteReporting: Collection<RemoteReporting>?,
    @SerialName("editions_issue_list_url_template") private val editionsIssueListUrlTemplate: String?,
    @SerialName("editions_orgs") private val editionsOrgs: List<String>?,
    @SerialName("send_audio_billing_events") private val _sendAudioBillingEvents: Boolean?,
) : SdkConfig {

    // True only when both editions keys decoded to non-null values, so a template paired with null
    // orgs gives false. An empty orgs list still counts as present, because only null is checked.
    // The value is recomputed on every read, not cached.
    public val hasRequiredEditionsProperties: Boolean
        get() = editionsIssueListUrlTemplate != null && editionsOrgs != null

    // A null value of send_audio_billing_events is turned into false, so null and false both give
    // false and only an explicit true gives true.
    public val sendAudioBillingEvents: Boolean
        get() = _sendAudioBillingEvents ?: false
}
