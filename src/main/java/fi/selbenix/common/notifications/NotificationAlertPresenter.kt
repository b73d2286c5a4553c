/*
 * Shows one push payload as a system notification. A payload that
 * NotificationAlertDescription.create rejects is dropped without posting. The tap opens
 * activityClass in a fresh task. The intent carries each optional key as its own extra, plus the
 * whole description parcelled under KEY_NOTIFICATION_DESCRIPTION. The posted id is
 * notificationIdentifier, so a later payload with the same publisher item id, or the same title
 * when no id is set, replaces the earlier notification.
 */
package fi.selbenix.common.notifications

import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Parcelable

import androidx.core.app.NotificationCompat

public class NotificationAlertPresenter(private val context: Context) : PushNotificationDataHandler {
    override fun handleNotification(
        data: Map<String, String>,
        notificationChannelResourceId: Int,
        smallIconResourceId: Int,
        activityClass: Class<out Activity>,
        notificationPriority: Int
    ) {
        val description = NotificationAlertDescription.create(data) ?: return

        // The channel id comes from a string resource, so it must match a channel the app has
        // registered.
        val builder = NotificationCompat.Builder(context, context.getString(notificationChannelResourceId))
        builder.setSmallIcon(smallIconResourceId)
        builder.setContentTitle(description.title)
        builder.setPriority(notificationPriority)
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        val body = description.body
        // Without a body, the notification has only a title and no expandable style.
        if (body != null) {
            builder.setContentText(body)
            val style = NotificationCompat.BigTextStyle()
            style.bigText(body)
            builder.setStyle(style)
        }
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        builder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
        builder.setAutoCancel(true)
        val intent = Intent(context, activityClass).apply {
            // NEW_TASK is needed because context need not be an Activity. CLEAR_TASK discards any
            // existing task before the activity starts.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            description.publisherItemId?.let { putExtra(NotificationAlertDescription.KEY_PUBLISHER_ITEM_ID, it) }
            description.externalBrowserUrl?.let { putExtra(NotificationAlertDescription.KEY_EXTERNAL_BROWSER_URL, it) }
            description.tabId?.let { putExtra(NotificationAlertDescription.KEY_TAB_ID, it) }
            putExtra(KEY_NOTIFICATION_DESCRIPTION, description as Parcelable)
        }
        // A request code that changes on each call gives each notification its own PendingIntent
        // rather than one matching an earlier intent with stale extras. The millisecond count is
        // truncated to Int.
        val requestCode = System.currentTimeMillis().toInt()
        val pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE)
        builder.setContentIntent(pendingIntent)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(description.notificationIdentifier, builder.build())
    }

    public companion object {
        public const val KEY_NOTIFICATION_DESCRIPTION: String = "notification_description"
    }
}
