/*
 * Adds both strip widgets and the news widget to a HomeScreen opened for the application. It
 * prints what each shows and the data of the activity that a tap on it starts. It then writes the
 * widget's view to a PNG through Start.png. Robolectric's nextStartedActivity takes the started
 * intent off the application's queue, so each tap is read right after it and is not seen again by
 * the next widget.
 */
package fi.garvaria.garvaria.start

import android.app.Application
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import fi.garvaria.garvaria.FingerporiWidget
import fi.garvaria.garvaria.FingerporiWidgetWide
import fi.garvaria.garvaria.HomeScreen
import fi.garvaria.garvaria.NewsWidget
import fi.garvaria.garvaria.R
import org.robolectric.Shadows.shadowOf

/** The widgets' part: one of each kind on the home screen, their work run against the stub servers (stubs/servers). */
object Widgets {
    fun show(app: Application) {
        val home = HomeScreen.open(app)
        for ((provider, image, container) in listOf(
            Triple(FingerporiWidget::class.java, R.id.FingerporiImageView, R.id.FingerporiContainer),
            Triple(FingerporiWidgetWide::class.java, R.id.FingerporiWideImageView, R.id.FingerporiWideWidgetContainer))) {
            val id = home.add(provider)
            val view = home.view<ImageView>(id, image)
            // Waits until the image view holds a drawable. A drawable that is missing or is not a
            // BitmapDrawable gives a null strip below, which is printed as "no strip".
            home.settle { view.drawable != null }
            val strip = (view.drawable as? BitmapDrawable)?.bitmap
            println("widget ${provider.simpleName} #$id shows: ${strip?.let { "a strip of ${it.width}x${it.height}" } ?: "no strip"}")
            home.tap(id, container)
            println("  tap -> opens ${shadowOf(app).nextStartedActivity?.dataString}")
            // The narrow widget is drawn at 440x440 pixels and the wide one at 880x440.
            Start.png(home.getViewFor(id), provider.simpleName, if (image == R.id.FingerporiImageView) 440 else 880, 440)
        }
        val id = home.add(NewsWidget::class.java)
        val list = home.view<ListView>(id, R.id.articleList)
        println("widget NewsWidget #$id shows ${list.adapter.count} articles:")
        for (i in 0 until list.adapter.count) {
            val row = list.adapter.getView(i, null, list)
            // This cast expects every row's thumbnail to be a BitmapDrawable. Unlike the strip
            // widgets, which print "no strip", a row without one throws here.
            val thumbnail = (row.findViewById<ImageView>(R.id.widget_item_image_view).drawable as BitmapDrawable).bitmap
            println("  ${row.findViewById<TextView>(R.id.widget_item_published_date_text_view).text} | " +
                "${row.findViewById<TextView>(R.id.widget_item_title_text_view).text} | image ${thumbnail.width}x${thumbnail.height}")
        }
        home.tapRow(id, R.id.articleList, 0)
        println("  tap on the first row -> opens ${shadowOf(app).nextStartedActivity?.dataString}")
        Start.png(home.getViewFor(id), "NewsWidget", 880, 1100)
    }
}
