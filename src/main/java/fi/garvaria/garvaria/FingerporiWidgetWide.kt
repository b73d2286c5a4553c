/*
 * Home-screen provider for the wide widget. It schedules FingerporiWidgetWideWorker under its own
 * unique work names, so it runs independently of the small widget's jobs, and it opens a web page
 * when the worker's click broadcast reaches it.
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
class FingerporiWidgetWide : AppWidgetProvider() {
    /**
     * Every update swaps the unique periodic job for a new 15-minute one under REPLACE, restarting
     * its period.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager?, appWidgetIds: IntArray?) {
        val updateRequest = PeriodicWorkRequestBuilder<FingerporiWidgetWideWorker>(15, TimeUnit.MINUTES).build()

        WorkManager
            .getInstance(context.applicationContext)
            .enqueueUniquePeriodicWork("updaterWide", ExistingPeriodicWorkPolicy.REPLACE, updateRequest)
    }

    override fun onEnabled(context: Context) {
        // A one-time job delayed 5000 days is kept pending under its own name; KEEP leaves an
        // existing one in place on later enables.
        val pendingWorkRequest = OneTimeWorkRequestBuilder<FingerporiWidgetWideWorker>()
            .setInitialDelay(5000, TimeUnit.DAYS)
            .build()
        WorkManager
            .getInstance(context)
            .enqueueUniqueWork("always_pending_work_wide", ExistingWorkPolicy.KEEP, pendingWorkRequest)

        // This is the same periodic job as in onUpdate, started here too so refreshing begins as
        // soon as the first wide widget is added.
        val updateRequest = PeriodicWorkRequestBuilder<FingerporiWidgetWideWorker>(15, TimeUnit.MINUTES).build()

        WorkManager
            .getInstance(context.applicationContext)
            .enqueueUniquePeriodicWork("updaterWide", ExistingPeriodicWorkPolicy.REPLACE, updateRequest)
    }

    override fun onDisabled(context: Context?) {}

    override fun onReceive(context: Context, intent: Intent) {
        // super.onReceive routes standard widget broadcasts to the overrides above; here only the
        // click action opens the page.
        super.onReceive(context, intent)
        if (intent.action != null && intent.action == WIDGET_OPEN_ACTION) {
            val url = "https://www.garvaria.fi/fingerpori?widget=AndroidFingerporiWidgetWide"
            try {
                val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // The receiver context is not an Activity, so NEW_TASK is needed; if no app
                // resolves the link, nothing is started.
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
        @JvmField
        val WIDGET_OPEN_ACTION = "fi.garvaria.garvaria.open_article"
    }
}
