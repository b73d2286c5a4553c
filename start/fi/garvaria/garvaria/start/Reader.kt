/*
 * Opens the view-based reader on a served test issue in a landscape configuration. It is checked
 * by pixel colour, by pager position and by the crossword's stored file. A stub bookmarks gateway
 * and a logging analytics proxy are installed before the activity is built. The screen qualifiers
 * are saved first and restored at the end.
 */
package fi.garvaria.garvaria.start

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import fi.selbenix.common.Helpers
import fi.selbenix.editions.R
import fi.selbenix.editions.reader.AnalyticsListener
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.IssueReadingActivity
import fi.selbenix.editions.reader.TestIssue
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.CrosswordsConfig
import fi.selbenix.editions.reader.editions.EditionsReaderConfiguration
import fi.selbenix.editions.reader.view.SpreadPager
import fi.selbenix.editions.reader.view.SpreadView
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The SDK's view-based reader (IssueReadingActivity) on a landscape screen, opened with the open intent of an issue
 * made and served here (the tests' TestIssue.forReader: three pages, a crossword on the cover, an HTML overlay),
 * downloaded and prepared through LibraryIssue: a swipe to the spread, a crossword filled on the cover, the close
 * event. Screens: target/start/reader.png and reader-puzzle.png.
 */
object Reader {
    fun start() {
        val qualifiers = RuntimeEnvironment.getQualifiers()
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land")
        val testIssue = TestIssue.forReader()
        val reader = EditionsReader.getInstance()
        reader.setEditionsReaderConfiguration(EditionsReaderConfiguration(false, CrosswordsConfig(true, 10), false))
        // The stub reports no page as bookmarked and completes each add or remove at once with
        // true.
        reader.setBookmarksGateway(object : BookmarksGateway {
            override fun isPageBookmarked(pageNumber: Int, issueId: String) = false
            override fun addBookmark(pageNumber: Int, description: String, issueId: String, completion: BookmarksGateway.Completion) = completion.onComplete(true)
            override fun removeBookmark(pageNumber: Int, issueId: String, completion: BookmarksGateway.Completion) = completion.onComplete(true)
        })
        testIssue.serve()
        val issue = testIssue.load("start-issue")
        println("LibraryIssue.startDownload(...) -> ${testIssue.events.last()}")
        // Unlike the Compose reader's proxy, this one prints arguments 2 and 9 of
        // onNavigatedToPage.
        val analytics = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AnalyticsListener::class.java)) { _, method, args ->
            println("  analytics: ${method.name}" + if (method.name == "onNavigatedToPage") "(page ${args[2]}, ${args[9]})" else "")
            null
        } as AnalyticsListener
        val intent = testIssue.prepare(issue, analytics)
        println("intentForReadingActivity -> ${intent.component!!.shortClassName}, enable_crosswords=${intent.getBooleanExtra("enable_crosswords", false)}")

        val controller = Robolectric.buildActivity(IssueReadingActivity::class.java, intent).setup()
        val activity = controller.get()
        val pager = activity.findViewById<SpreadPager>(R.id.maggioReaderSpreadsPager)
        // Only the pager's current children are searched. single throws unless exactly one of them
        // has that indexInIssue, so the helper works only for spreads the pager has laid out.
        val spread = { index: Int -> (0 until pager.childCount).map { pager.getChildAt(it) as SpreadView }.single { it.spread.indexInIssue == index } }
        val content = activity.findViewById<View>(R.id.maggioReaderIssueContentLayout)
        // Draws the issue content layout, not the whole decor view, into a fresh bitmap on each
        // call.
        val pixel = { x: Int, y: Int ->
            Bitmap.createBitmap(content.width, content.height, Bitmap.Config.ARGB_8888).also { content.draw(Canvas(it)) }.getPixel(x, y)
        }
        testIssue.waitFor { pixel(pager.width / 2, pager.height / 2) == Color.RED }
        println("IssueReadingActivity: spread ${pager.currentItem + 1} of ${pager.adapter!!.count}")

        pager.beginFakeDrag()
        // A fake drag left by 80% of the pager width moves toward the next spread. A second of
        // idle time lets the settle animation run before the wait.
        pager.fakeDragBy(-0.8f * pager.width)
        pager.endFakeDrag()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        testIssue.waitFor { pager.currentItem == 1 && pixel(pager.width / 2 - 10, pager.height / 2) == Color.GREEN }
        // The overlay is the single web view wrapper on spread 2's right page, and its url is
        // printed from after its last "start-issue/".
        println("swiped -> spread ${pager.currentItem + 1}; HTML overlay: ${spread(1).rightPageView.webViewWrappers.single().url.substringAfterLast("start-issue/")}")
        Start.png(activity.window.decorView, "reader")

        pager.currentItem = 0
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Spread 0 is waited on until it has three children. Its third child's first child is the
        // crossword container that the taps go to.
        testIssue.waitFor { spread(0).childCount == 3 }
        val puzzle = (spread(0).getChildAt(2) as ViewGroup).getChildAt(0) as ViewGroup
        val density = activity.resources.displayMetrics.density
        val time = SystemClock.uptimeMillis()
        // A DOWN and an UP at the same time and place, 20 dp in from the puzzle's top-left, act as
        // a tap on it.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            puzzle.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 20 * density, 20 * density, 0))
        }
        // Each key replaces the text of the puzzle's first child. The wait below accepts only the
        // stored map a=R, b=E, with c and d empty.
        for (key in listOf("r", "-", "e")) (puzzle.getChildAt(0) as EditText).setText(key)
        // The store path joins the issue id used at load, start-issue, with "cw" and the first
        // guid.
        val store = File(testIssue.context.filesDir, "start-issue/cw" + testIssue.guids[0])
        testIssue.waitFor { store.exists() && Helpers.deserialize(store.readBytes()) == mapOf("a" to "R", "b" to "E", "c" to "", "d" to "") }
        println("crossword typed r, -, e -> stored ${Helpers.deserialize(store.readBytes())}")
        Start.png(activity.window.decorView, "reader-puzzle")

        // The close broadcast is limited to this package and names this issue's guid. The activity
        // is destroyed only after it has started finishing.
        activity.sendBroadcast(Intent(EditionsReader.ACTION_CLOSE_EDITION).setPackage(activity.packageName)
            .putExtra(EditionsReader.EXTRA_UUIDS_TO_CLOSE, arrayOf(testIssue.guid)))
        testIssue.waitFor { activity.isFinishing }
        controller.pause().stop().destroy()
        println("close-edition event -> finished")
        testIssue.close()
        RuntimeEnvironment.setQualifiers(qualifiers)
    }
}
