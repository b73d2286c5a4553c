/*
 * Robolectric tests of the home-screen widgets, with HomeScreen standing in for AppWidgetManager
 * and native graphics so decoded bitmaps compare pixel by pixel. Each test opens the home screen
 * with stub servers and synchronous WorkManager, adds a widget the way a launcher does, then
 * checks what the widget's views show and which URL a tap starts. A test that points a stub server
 * at other data restores the shared data folder in finally, so later tests read the usual stubs.
 */
package fi.garvaria.garvaria

import android.appwidget.AppWidgetProvider
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import servers.FingerporiFilesApi
import servers.NewsListApi

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [HomeScreen::class])
class WidgetsTest {
    private val app = ApplicationProvider.getApplicationContext<MainApplication>()

    /**
     * Shared by both Fingerpori sizes: the provider, its unique work name, the image and container
     * view ids, and the page name expected in the opened URL.
     */
    private fun fingerpori(provider: Class<out AppWidgetProvider>, work: String, image: Int, container: Int, page: String) {
        val home = HomeScreen.open(app)
        val id = home.add(provider)
        // Adding the widget leaves exactly one work of that unique name, enqueued. single() fails
        // if there is none or more than one.
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app).getWorkInfosForUniqueWork(work).get().single().state)
        val view = home.view<ImageView>(id, image)
        // The image arrives from background work, so the looper runs until the view has a
        // drawable.
        home.settle { view.drawable != null }
        // the newest strip of the group asked for, not the newer one of another group
        val latest = File("stubs/servers/widgets/files/fingerpori/2024-05-06.png").inputStream().use(BitmapFactory::decodeStream)
        assertTrue((view.drawable as BitmapDrawable).bitmap.sameAs(latest))
        home.tap(id, container)
        // The tap opens the widget's page with its page name as the widget parameter. A browser
        // that handles https is installed by open, so the view intent resolves.
        assertEquals("https://www.garvaria.fi/fingerpori?widget=$page", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun smallFingerporiWidgetShowsTheLatestStripAndOpensItsPage() =
        fingerpori(FingerporiWidget::class.java, "updaterSmall", R.id.FingerporiImageView, R.id.FingerporiContainer, "AndroidFingerporiWidgetSmall")

    @Test
    fun wideFingerporiWidgetShowsTheLatestStripAndOpensItsPage() =
        fingerpori(FingerporiWidgetWide::class.java, "updaterWide", R.id.FingerporiWideImageView, R.id.FingerporiWideWidgetContainer, "AndroidFingerporiWidgetWide")

    @Test
    fun failedFetchLeavesTheStripOutAndATapWithoutBrowserOpensNothing() {
        val home = HomeScreen.open(app, browser = false)
        // A folder that does not exist makes the stub server fail the fetch.
        FingerporiFilesApi.data = File("target/no-such-data")
        try {
            val id = home.add(FingerporiWidget::class.java)
            assertNull(home.view<ImageView>(id, R.id.FingerporiImageView).drawable)
            home.tap(id, R.id.FingerporiContainer)
            // Without a browser nothing handles the view intent, so no activity is started.
            assertNull(shadowOf(app).nextStartedActivity)
        } finally {
            FingerporiFilesApi.data = File("stubs/servers/widgets/files")
        }
    }

    @Test
    fun newsWidgetListsTheLatestArticlesAndOpensOne() {
        val home = HomeScreen.open(app)
        val id = home.add(NewsWidget::class.java)
        val list = home.view<ListView>(id, R.id.articleList)
        assertEquals(10, list.adapter.count)
        val first = list.adapter.getView(0, null, list)
        assertEquals("Heat wave expected by the weekend", first.findViewById<TextView>(R.id.widget_item_title_text_view).text)
        // The date label joins the section name and the publishing time.
        assertEquals("Uutiset - 17:05", first.findViewById<TextView>(R.id.widget_item_published_date_text_view).text.toString())
        val thumbnail = (first.findViewById<ImageView>(R.id.widget_item_image_view).drawable as BitmapDrawable).bitmap
        assertTrue(thumbnail.sameAs(File("stubs/servers/widgets/news/images/1012.png").inputStream().use(BitmapFactory::decodeStream)))
        // article 7005's image link is broken: the placeholder shows
        val broken = list.adapter.getView(7, null, list).findViewById<ImageView>(R.id.widget_item_image_view).drawable as BitmapDrawable
        assertTrue(broken.bitmap.sameAs((app.getDrawable(R.drawable.app_widget_image_placeholder) as BitmapDrawable).bitmap))
        // Row 2 opens article 7011 with the news widget's parameter.
        home.tapRow(id, R.id.articleList, 2)
        assertEquals("https://www.newsportal.example/urheilu/a/7011?widget=AndroidNewsWidget", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun refreshWithAnEmptyAnswerShowsTheEmptyView() {
        val home = HomeScreen.open(app)
        val id = home.add(NewsWidget::class.java)
        // The not-working view stays hidden while the list has rows.
        assertEquals(View.GONE, home.view<View>(id, R.id.not_working).visibility)
        val empty = Files.createTempDirectory("news").toFile()
        File(empty, "garvaria").mkdir()
        // An empty JSON array as the article list.
        File(empty, "garvaria/articles.json").writeText("[]")
        NewsListApi.data = empty
        try {
            home.tap(id, R.id.widget_main_refresh_button)
            // After the refresh the list has no rows, and the not-working view shows in its place.
            assertEquals(0, home.view<ListView>(id, R.id.articleList).adapter.count)
            assertEquals(View.VISIBLE, home.view<View>(id, R.id.not_working).visibility)
        } finally {
            NewsListApi.data = File("stubs/servers/widgets/news")
        }
    }
}
