package fi.selbenix.common.notifications

import android.app.Activity

/** Shows a notification for the data of a received push message. */
interface PushNotificationDataHandler {
    fun handleNotification(
        data: Map<String, String>,
        notificationChannelResourceId: Int,
        smallIconResourceId: Int,
        activityClass: Class<out Activity>,
        notificationPriority: Int,
    )
}

/** The push data keys a handler reads. */
interface PushNotificationDataHandlerDataKeyProvider {
    val dataKeys: List<String>
}
