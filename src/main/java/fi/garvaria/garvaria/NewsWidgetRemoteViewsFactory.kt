/*
 * Supplies the rows of the news widget's list. When the widget is notified that its data changed,
 * onDataSetChanged blocks on an HTTP fetch and rebuilds the shared item list. getCount and
 * getViewAt then read that list, turning each item into a row with title, category and time, a
 * downloaded image or a placeholder, and a fill-in intent. The fill-in intent carries the article
 * id and category back to NewsWidget's click template.
 */
package fi.garvaria.garvaria

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.RemoteViews
import android.widget.RemoteViewsService.RemoteViewsFactory
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.Volley
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import org.json.JSONException
import org.json.JSONObject
import java.net.URL
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class NewsWidgetRemoteViewsFactory(private val mContext: Context, intent: Intent) : RemoteViewsFactory {
  /**
   * Replaced only after a response with a response array arrives, so a failed or timed-out fetch
   * keeps the previous rows.
   */
  private val mWidgetItems: MutableList<NewsItem> = ArrayList()
  private val mAppWidgetId: Int

  override fun onCreate() {
    // Data is loaded in onDataSetChanged()
  }

  override fun onDestroy() {
    mWidgetItems.clear()
  }

  override fun getCount(): Int {
    return mWidgetItems.size
  }

  override fun getViewAt(position: Int): RemoteViews {
    val rv = RemoteViews(mContext.packageName, R.layout.widget_item)

    // An out-of-range position yields the bare row layout with no text or click intent.
    if (!mWidgetItems.isEmpty() && position < mWidgetItems.size) {
      val item = mWidgetItems[position]
      rv.setTextViewText(R.id.widget_item_title_text_view, item.title)

      try {
        // Only the time is shown: a stamp whose time part is 09:05:30 becomes "09:05" after the
        // category description.
        val incomingFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        // A null or empty timestamp parses as "" and throws, so the date line is left blank.
        val publishedTimeDate = incomingFormat.parse(item.timeStamp ?: "")
        val publishedTimeOut = SimpleDateFormat("HH:mm").format(publishedTimeDate)

        rv.setTextViewText(R.id.widget_item_published_date_text_view, "${item.categoryDescription} - $publishedTimeOut")
      } catch (_: ParseException) {
        rv.setTextViewText(R.id.widget_item_published_date_text_view, "")
      }

      try {
        // An empty URL is thrown straight into the catch, which shows the placeholder; that same
        // catch also covers network and stream failures.
        if (item.imageUrl == "") throw Exception()
        // This download runs synchronously while the row is built, one image per row.
        val inputStream = FirebasePerfUrlConnection.openStream(URL(item.imageUrl))
        val scaledBitmap = BitmapFactory.decodeStream(inputStream)
        rv.setImageViewBitmap(R.id.widget_item_image_view, scaledBitmap)
        inputStream.close()
      } catch (e: Exception) {
        rv.setImageViewResource(R.id.widget_item_image_view, R.drawable.app_widget_image_placeholder)
      }

      // Put all article key values to bundle
      val extras = Bundle()
      extras.putString(NewsWidget.STRING_EXTRA_ARTICLE_ID, item.articleId)
      extras.putString(NewsWidget.STRING_EXTRA_CATEGORY, item.categoryName)

      // Pass bundle in fill-in intent to pending intent
      val fillInIntent = Intent()
      fillInIntent.putExtras(extras)
      rv.setOnClickFillInIntent(R.id.widget_item, fillInIntent)
    }

    return rv
  }

  override fun getLoadingView(): RemoteViews {
    return RemoteViews(mContext.packageName, R.layout.widget_loading)
  }

  override fun getViewTypeCount(): Int {
    // Treat all items in the ListView the same
    return 1
  }

  override fun getItemId(position: Int): Long {
    // Ids are positions, so reported as stable only while the order between refreshes is
    // unchanged.
    return position.toLong()
  }

  override fun hasStableIds(): Boolean {
    return true
  }

  override fun onDataSetChanged() {
    println("NewsWidget onDataSetChanged")
    fetchData()
  }

  private fun fetchData() {
    // The future is both success and error listener, so a Volley error surfaces as
    // ExecutionException from get.
    val future = RequestFuture.newFuture<JSONObject>()
    // A new queue is created per fetch and stopped in finally, so no queue outlives the call.
    val requestQueue = Volley.newRequestQueue(mContext)
    val url = "https://api.newsportal.example/v1/articles/garvaria/lists/latest?&limit=10"
    val request: JsonObjectRequest = JsonObjectRequest(Request.Method.GET, url, null, future, future)
    requestQueue.add(request)

    try {
      // Blocks the calling thread up to 10 seconds; on timeout the old items stay.
      val response = future.get(10, TimeUnit.SECONDS)
      if (response != null) {
        try {
          val jsonArray = response.getJSONArray("response")
          // Cleared only once the array exists, then rebuilt from up to the requested 10 entries.
          mWidgetItems.clear()

          for (i in 0 until jsonArray.length()) {
            try {
              val jsonItem = jsonArray.getJSONObject(i)

              val title = if (jsonItem.has("title") && !jsonItem.isNull("title")) jsonItem.getString("title") else ""

              var imageUrl = ""
              if (jsonItem.has("main_image_urls") && !jsonItem.isNull("main_image_urls")) {
                val mainImageUrl = jsonItem.getJSONObject("main_image_urls")
                if (mainImageUrl.has("size244") && !mainImageUrl.isNull("size244")) {
                  imageUrl = mainImageUrl.getString("size244")
                }
              }

              var categoryName = ""
              var categoryDescription = ""
              if (jsonItem.has("category") && !jsonItem.isNull("category")) {
                val category = jsonItem.getJSONObject("category")
                // A category lacking category_name or description throws here, dropping just that
                // article through the inner catch.
                categoryName = category.getString("category_name")
                categoryDescription = category.getString("description")
              }

              // updated_at wins over published_at; if neither is present the stamp is "" and the
              // row shows no date line.
              val timeStamp =
                if (jsonItem.has("updated_at") && !jsonItem.isNull("updated_at")) {
                  jsonItem.getString("updated_at")
                } else if (jsonItem.has("published_at") && !jsonItem.isNull("published_at")) {
                  jsonItem.getString("published_at")
                } else {
                  ""
                }

              var articleId = ""
              if (jsonItem.has("article_id") && !jsonItem.isNull("article_id")) {
                articleId = jsonItem.getString("article_id")
              }

              mWidgetItems.add(NewsItem(title, imageUrl, timeStamp, articleId, categoryName, categoryDescription))
            } catch (e: JSONException) {
              e.printStackTrace()
            }
          }
        } catch (e: JSONException) {
          e.printStackTrace()
        }
      }
    } catch (e: InterruptedException) {
      e.printStackTrace()
    } catch (e: ExecutionException) {
      e.printStackTrace()
    } catch (e: TimeoutException) {
      e.printStackTrace()
    } finally {
      requestQueue.stop()
    }
  }

  /**
   * Reads the widget id from the service intent, defaulting to INVALID_APPWIDGET_ID when it is
   * absent.
   */
  init {
    mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
      AppWidgetManager.INVALID_APPWIDGET_ID)
  }
}
