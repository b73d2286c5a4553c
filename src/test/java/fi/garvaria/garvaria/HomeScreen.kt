package fi.garvaria.garvaria

import android.app.Service
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.RemoteViews
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.android.internal.widget.IRemoteViewsFactory
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.util.ReflectionHelpers
import servers.FingerporiFilesApi
import servers.NewsListApi

/**
 * The home screen: Robolectric's AppWidgetManager plus what a launcher does beyond it: partial updates, and a
 * widget list's rows loaded from its RemoteViewsService whenever the app says its data changed
 * (use with `@Config(shadows = [HomeScreen::class])`).
 */
@Implements(AppWidgetManager::class)
class HomeScreen : ShadowAppWidgetManager() {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val adapterIntents = HashMap<Int, Intent>()
    private val factories = HashMap<Int, IRemoteViewsFactory>()

    /** Adds a widget of [provider] as a launcher does: binds an id, then its manifest receiver gets ENABLED (first one) and UPDATE. */
    fun add(provider: Class<out AppWidgetProvider>): Int {
        val component = ComponentName(context, provider)
        val id = nextId++
        val first = getAppWidgetIds(component).isEmpty()
        bindAppWidgetId(id, component)
        if (first) deliver(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(component))
        deliver(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        return id
    }

    /**
     * An explicit broadcast as Android delivers it: to a new instance of the manifest's receiver only (Robolectric's
     * sendBroadcast would also give it to the other widgets, whose filters have the same APPWIDGET_UPDATE).
     */
    private fun deliver(intent: Intent) {
        val info = context.packageManager.getReceiverInfo(intent.component!!, PackageManager.GET_META_DATA)
        check(info.metaData.containsKey(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
        (Class.forName(info.name).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(context, intent)
        idle()
    }

    fun <T : View> view(widgetId: Int, viewId: Int): T = getViewFor(widgetId).findViewById(viewId)

    fun tap(widgetId: Int, viewId: Int) {
        view<View>(widgetId, viewId).performClick()
        idle()
    }

    fun tapRow(widgetId: Int, listId: Int, position: Int) {
        val list = view<ListView>(widgetId, listId)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        list.performItemClick(list.getChildAt(position), position, position.toLong())
        idle()
    }

    /** Runs the main looper until [done] (at most 10 s), while background work (image loads) finishes. */
    fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { idle(); Thread.sleep(10) }
    }

    @Implementation
    override fun updateAppWidget(appWidgetId: Int, views: RemoteViews) {
        super.updateAppWidget(appWidgetId, views)
        // a list's adapter intent (setRemoteAdapter), which a launcher binds to
        ReflectionHelpers.getField<List<Any>>(views, "mActions")?.forEach { action ->
            action.javaClass.declaredFields.find { it.type == Intent::class.java }?.let {
                it.isAccessible = true
                adapterIntents[appWidgetId] = it.get(action) as Intent
            }
        }
    }

    @Implementation
    protected fun partiallyUpdateAppWidget(appWidgetId: Int, views: RemoteViews) = views.reapply(context, getViewFor(appWidgetId))

    @Implementation
    protected fun notifyAppWidgetViewDataChanged(appWidgetId: Int, viewId: Int) {
        val intent = adapterIntents[appWidgetId] ?: return
        val factory = factories.getOrPut(appWidgetId) {
            @Suppress("UNCHECKED_CAST")
            val service = Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create().get()
            service.onBind(intent) as IRemoteViewsFactory
        }
        // a launcher asks on a binder thread, so the main looper runs meanwhile (Volley answers through it)
        val loading = thread { factory.onDataSetChanged() }
        while (loading.isAlive) { idle(); loading.join(10) }
        val rows = List(factory.count) { factory.getViewAt(it) }
        view<AdapterView<BaseAdapter>>(appWidgetId, viewId).adapter = object : BaseAdapter() {
            override fun getCount() = rows.size
            override fun getItem(position: Int) = rows[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup) = rows[position].apply(parent.context, parent)
        }
    }

    companion object {
        private var nextId = 1 // never reused in a run: RemoteViewsService keeps its factories per intent

        /** The device's home screen, with the stub servers up, WorkManager running work as it is enqueued and, if [browser], a browser. */
        fun open(context: Context, browser: Boolean = true): HomeScreen {
            FingerporiFilesApi.start()
            NewsListApi.start()
            WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
            if (browser) {
                val component = ComponentName("org.example.browser", "org.example.browser.Browser")
                shadowOf(context.packageManager).addActivityIfNotPresent(component)
                shadowOf(context.packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
                    addCategory(Intent.CATEGORY_DEFAULT)
                    addDataScheme("https")
                })
            }
            return shadowOf(AppWidgetManager.getInstance(context)) as HomeScreen
        }

        fun idle() = shadowOf(Looper.getMainLooper()).idle()
    }
}
