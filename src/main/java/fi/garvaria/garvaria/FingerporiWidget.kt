/*
 * Home-screen widget provider that schedules FingerporiWidgetSmallWorker to refresh the widget and
 * opens a web page when the widget's click broadcast arrives. The worker sets up that click
 * broadcast; this class only schedules the work and reacts to the broadcast.
 */
package fi.garvaria.garvaria

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Implementation of App Widget functionality.
 */
class FingerporiWidget : AppWidgetProvider() {

    /**
     * Each update replaces the unique periodic job with a fresh 15-minute one, which is
     * WorkManager's minimum interval.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager?, appWidgetIds: IntArray?) {
        val updateRequest = PeriodicWorkRequestBuilder<FingerporiWidgetSmallWorker>(15, TimeUnit.MINUTES).build()

        WorkManager
            .getInstance(context.applicationContext)
            .enqueueUniquePeriodicWork("updaterSmall", ExistingPeriodicWorkPolicy.REPLACE, updateRequest)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // A one-time job delayed 5000 days is queued under its own unique name with KEEP, so it
        // stays pending and later enables leave the existing one untouched.
        val pendingWorkRequest = OneTimeWorkRequestBuilder<FingerporiWidgetSmallWorker>()
            .setInitialDelay(5000, TimeUnit.DAYS)
            .build()
        WorkManager
            .getInstance(context)
            .enqueueUniqueWork("always_pending_work", ExistingWorkPolicy.KEEP, pendingWorkRequest)

        // This is the same periodic job as in onUpdate, scheduled here as well so refreshes start
        // when the first widget is placed.
        val updateRequest = PeriodicWorkRequestBuilder<FingerporiWidgetSmallWorker>(15, TimeUnit.MINUTES).build()

        WorkManager
            .getInstance(context.applicationContext)
            .enqueueUniquePeriodicWork("updaterSmall", ExistingPeriodicWorkPolicy.REPLACE, updateRequest)
    }

    override fun onDisabled(context: Context?) {}

    override fun onReceive(context: Context, intent: Intent) {
        // super.onReceive dispatches the standard widget broadcasts, such as updates and enabling,
        // to the methods above; only the click action is handled here.
        super.onReceive(context, intent)
        if (intent.action == WIDGET_OPEN_ACTION) {
            val url = "https://www.garvaria.fi/fingerpori?widget=AndroidFingerporiWidgetSmall"
            try {
                val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // NEW_TASK is required because the activity is started from a receiver context
                // rather than an Activity; when nothing can handle the link, the click does
                // nothing.
                webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (webIntent.resolveActivity(context.packageManager) != null) {
                    context.startActivity(webIntent)
                }
            } catch (e: RuntimeException) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        /**
         * The wide widget uses the same string, so the two clicks are told apart by their explicit
         * target class.
         */
        const val WIDGET_OPEN_ACTION = "fi.garvaria.garvaria.open_article"
    }
}
