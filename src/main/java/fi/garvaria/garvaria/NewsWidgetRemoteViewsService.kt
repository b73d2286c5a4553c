package fi.garvaria.garvaria

import android.content.Intent
import android.widget.RemoteViewsService

/** Hands the news widget's list its rows. */
class NewsWidgetRemoteViewsService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = NewsWidgetRemoteViewsFactory(applicationContext, intent)
}
