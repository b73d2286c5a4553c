/*
 * Drives a home-screen list widget of news articles. onUpdate wires each widget to the list
 * service, a refresh button and a click template, then asks the list to reload. Row clicks and
 * refresh taps come back as broadcasts to onReceive, which opens the article in a browser or
 * repeats the reload. Each reload goes through updateData, whose data-changed notification makes
 * the list factory fetch again.
 */
package fi.garvaria.garvaria

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews

class NewsWidget : AppWidgetProvider() {
  override fun onReceive(context: Context, intent: Intent) {
    val action = intent.action
    val rv = RemoteViews(context.packageName, R.layout.news_widget)
    val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
      AppWidgetManager.INVALID_APPWIDGET_ID)

    // Broadcasts without a widget id skip both custom actions but still reach super.onReceive
    // below.
    if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
      if (action == WIDGET_ACTION_OPEN_ARTICLE) {
        // These extras arrive through the fill-in intent each list row sets, merged into the
        // template intent built in onUpdate.
        val articleId = intent.getStringExtra(STRING_EXTRA_ARTICLE_ID)
        val articleCategoryName = intent.getStringExtra(STRING_EXTRA_CATEGORY)

        if (articleId != null && articleCategoryName != null) {
          val url = "https://www.newsportal.example/$articleCategoryName/a/$articleId?widget=AndroidNewsWidget"
          val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
          viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

          // Starting the view only when some activity resolves it keeps a device with no browser
          // from throwing ActivityNotFoundException.
          if (viewIntent.resolveActivity(context.packageManager) != null) {
            context.startActivity(viewIntent)
          }
        }
      } else if (action == WIDGET_ACTION_REFRESH) {
        updateData(context, widgetId, rv)
      }
    }

    // Calling super afterwards lets the standard widget broadcasts, such as updates, still reach
    // onUpdate.
    super.onReceive(context, intent)
  }

  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    for (i in appWidgetIds.indices) {
      // Create intent for RemoteViewsService
      val intent = Intent(context, NewsWidgetRemoteViewsService::class.java)
      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i])
      // Intent equality ignores extras, so the widget id is copied into the data URI to keep one
      // widget's intent distinct from another's.
      intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))

      // Set list data source
      val rv = RemoteViews(context.packageName, R.layout.news_widget)
      rv.setRemoteAdapter(R.id.articleList, intent)

      // Set empty view content
      rv.setEmptyView(R.id.articleList, R.id.not_working)

      // Set pending intent for refresh button
      rv.setOnClickPendingIntent(R.id.widget_main_refresh_button, createPendingIntent(context, WIDGET_ACTION_REFRESH, appWidgetIds[i]))

      // Set pending intent for articles to be opened
      val openArticleIntent = Intent(context, NewsWidget::class.java)
      openArticleIntent.action = WIDGET_ACTION_OPEN_ARTICLE
      openArticleIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i])
      openArticleIntent.data = Uri.parse(openArticleIntent.toUri(Intent.URI_INTENT_SCHEME))
      // The template must be mutable so each row's fill-in extras can be merged in; request code 0
      // is shared, and only the per-widget data URI tells these apart.
      val openArticlePendingIntent = PendingIntent.getBroadcast(context, 0, openArticleIntent, PendingIntent.FLAG_MUTABLE)
      rv.setPendingIntentTemplate(R.id.articleList, openArticlePendingIntent)

      // Call 'onDataSetChanged' in WidgetFactory
      appWidgetManager.updateAppWidget(appWidgetIds[i], rv)
      // Runs after the full update so the scroll reset and data-changed notice apply to the
      // adapter just attached.
      updateData(context, appWidgetIds[i], rv)
    }

    super.onUpdate(context, appWidgetManager, appWidgetIds)
  }

  private fun createPendingIntent(context: Context, action: String, id: Int): PendingIntent {
    val intent = Intent(context, NewsWidget::class.java)
    intent.action = action
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)

    // Creating a different requestCode for each widget id
    val requestCode = id
    // Using the widget id as request code stops refresh intents for different widgets from
    // collapsing into one PendingIntent, since extras do not count toward equality.
    return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE)
  }

  /**
   * Resets the list to the top, pushes that as a partial update, then notifies the list so the
   * factory's onDataSetChanged refetches articles.
   */
  private fun updateData(context: Context, widgetId: Int, rv: RemoteViews) {
    // Scroll to top of the list
    rv.setScrollPosition(R.id.articleList, 0)

    // Refresh data
    val widgetManager = AppWidgetManager.getInstance(context)
    widgetManager.partiallyUpdateAppWidget(widgetId, rv)
    widgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.articleList)
  }

  companion object {
    // Action for the widget to open an article
    const val WIDGET_ACTION_OPEN_ARTICLE = "fi.garvaria.garvaria.open_article"

    // Action for the widget to refresh data
    const val WIDGET_ACTION_REFRESH = "fi.garvaria.garvaria.refresh"

    // Intent extra fields to pass in article values
    const val STRING_EXTRA_ARTICLE_ID = "article_id"
    const val STRING_EXTRA_CATEGORY = "article_category"
  }
}
