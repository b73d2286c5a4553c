/*
 * Background job that fetches the newest item from a files API, pulls its image URL out of the
 * JSON and shows it in every placed small widget. fetch returns the raw response body or an empty
 * string. doWork builds the widget's RemoteViews with a click broadcast back to FingerporiWidget,
 * starts an asynchronous image load into those views and pushes the views to all widget ids.
 */
package fi.garvaria.garvaria

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.AppWidgetTarget
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

internal class FingerporiWidgetSmallWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    /**
     * Lines are joined without separators; any failure while opening, connecting or reading is
     * logged and turned into an empty string.
     */
    private fun fetch(): String {
        var jsonResult: String
        val url = URL("https://api.il.fi/v1/files?group[]=fingerpori&limit=1")

        try {
            val client = FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection
            client.requestMethod = "GET"
            try {
                client.connect()
                val inputStream = client.inputStream
                val stringBuilder = StringBuilder()
                var line: String?
                val iStreamReader = InputStreamReader(inputStream)
                val bufferedReader = BufferedReader(iStreamReader)

                line = bufferedReader.readLine()
                while (line != null) {
                    stringBuilder.append(line)
                    line = bufferedReader.readLine()
                }
                jsonResult = stringBuilder.toString()

            } finally {
                // The connection is released whether reading succeeded or threw.
                client.disconnect()
            }
        } catch (e: java.lang.Exception) {
            Log.d("FingerporiWidget", e.message ?: e.toString())
            jsonResult = ""
        }
        return jsonResult
    }

    override fun doWork(): Result {

        val fingerporiData = fetch();

        val context = applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(applicationContext)
        val fingerporiWidget = ComponentName(context, FingerporiWidget::class.java)
        val allWidgetIds = appWidgetManager.getAppWidgetIds(fingerporiWidget)

        val remoteViews = RemoteViews(applicationContext.packageName, R.layout.fingerpori_widget)

        val intent = Intent(context, FingerporiWidget::class.java)
        intent.action = FingerporiWidget.WIDGET_OPEN_ACTION

        // The broadcast is explicit to FingerporiWidget, whose onReceive opens the web page for
        // this action.
        val pendingIntent =
            PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE)
        remoteViews.setOnClickPendingIntent(R.id.FingerporiContainer, pendingIntent)

        try {
            // An empty body from a failed fetch throws here, and a missing or empty response array
            // throws at index 0; every such case ends in the catch with no image set.
            val json = JSONObject(fingerporiData)
            val imageRes = json.getJSONArray("response").getJSONObject(0)
            val url = if (imageRes.has("url") && !imageRes.isNull("url")) { imageRes.getString("url") } else { "" }

            if (url == "") {
                throw Exception()
            }

            // The target updates all listed widget ids with the bitmap once Glide finishes, which
            // can be after doWork has returned.
            val awt = AppWidgetTarget(context, R.id.FingerporiImageView, remoteViews, *allWidgetIds)

            Glide
                .with(context)
                .asBitmap()
                .load(url)
                .into(awt)

        } catch (e: Exception) {
            Log.d("FingerporiWidget", e.message ?: e.toString())
        } finally {
            // This runs even when parsing fails, so the click handler reaches the widgets in every
            // case.
            appWidgetManager.updateAppWidget(allWidgetIds, remoteViews)
        }
        // Success is reported even after a failure, so WorkManager does not retry; the next
        // periodic run tries again.
        return Result.success()
    }
}
