/*
 * Wraps the string map of a push notification as a Parcelable alert whose fixed keys are read
 * through nullable accessors. Callers build it through create, which logs and returns null when
 * the init check fails because both title and body are absent. writeToParcel writes the entry
 * count and then key/value pairs in map order. CREATOR reads the same sequence back into a
 * LinkedHashMap, so parcelling keeps the entry order. dataKeys lists every key the accessors read.
 */
package fi.selbenix.common.notifications

import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.common.Log

public class NotificationAlertDescription private constructor(public val data: Map<String, String>) : Parcelable {
    public val title: String?
        get() = data["title"]

    public val body: String?
        get() = data["body"]

    public val publisherItemId: String?
        get() = this.data[KEY_PUBLISHER_ITEM_ID]

    public val externalBrowserUrl: String?
        get() = this.data[KEY_EXTERNAL_BROWSER_URL]

    public val tabId: String?
        get() = this.data[KEY_TAB_ID]

    /**
     * Falls back from the publisher item id hash to the title hash. With neither present, it
     * returns 0, so all such alerts share one identifier.
     */
    public val notificationIdentifier: Int
        get() = this.publisherItemId?.hashCode() ?: this.title?.hashCode() ?: 0

    init {
        // check throws IllegalStateException here, which create turns into a null result.
        check(title != null || body != null)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Copies the property into a local so the loop reads one reference.
        val data = data
        dest.writeInt(data.size)
        for ((key, value) in data.entries) {
            dest.writeString(key)
            dest.writeString(value)
        }
    }

    public companion object : PushNotificationDataHandlerDataKeyProvider {
        @JvmField
        val CREATOR: Parcelable.Creator<NotificationAlertDescription> = object : Parcelable.Creator<NotificationAlertDescription> {
            override fun createFromParcel(source: Parcel): NotificationAlertDescription {
                val sourceSize = source.readInt()
                // Sized from the written count. Insertion order matches the order the entries were
                // written.
                val data: MutableMap<String?, String?> = LinkedHashMap(sourceSize)
                for (i in 0 until sourceSize) {
                    val key = source.readString()
                    val value = source.readString()
                    data[key] = value
                }
                // Keys and values were written from a non-null map, so the cast restores the
                // declared type.
                @Suppress("UNCHECKED_CAST")
                return NotificationAlertDescription(data as Map<String, String>)
            }

            override fun newArray(size: Int): Array<NotificationAlertDescription?> {
                return arrayOfNulls(size)
            }
        }

        override val dataKeys: List<String> = listOf(
            "title", "body", KEY_PUBLISHER_ITEM_ID, KEY_EXTERNAL_BROWSER_URL, KEY_TAB_ID
        )

        /**
         * The private constructor makes this the only way to build an instance from a raw map
         * outside parcelling.
         */
        public fun create(data: Map<String, String>): NotificationAlertDescription? {
            return try {
                NotificationAlertDescription(data)
            } catch (error: Exception) {
                Log.error(error)
                null
            }
        }

        public const val KEY_PUBLISHER_ITEM_ID: String = "publisher-item-id"
        public const val KEY_EXTERNAL_BROWSER_URL: String = "external-browser-url"
        public const val KEY_TAB_ID: String = "tab-id"
    }
}
