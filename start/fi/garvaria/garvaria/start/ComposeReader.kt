/*
 * Opens the Compose reader on a served test issue and checks its screens by pixel colour. Each
 * wait draws the decor view into a bitmap and polls one pixel until it matches one of the issue's
 * colours. Swipes and taps are built from raw MotionEvents, and the clock is advanced after each
 * so animations finish before the next check.
 */
package fi.garvaria.garvaria.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import fi.selbenix.editions.reader.AnalyticsListener
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.TestIssue
import fi.selbenix.editions.reader.editions.CrosswordsConfig
import fi.selbenix.editions.reader.editions.EditionsReaderActivity
import fi.selbenix.editions.reader.editions.EditionsReaderConfiguration
import java.lang.reflect.Proxy
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The SDK's Compose reader (EditionsReaderActivity) opened with the open intent of an issue made and served here (the
 * tests' TestIssue.forComposeReader: a page, a slot ad, a two-page spread), downloaded and prepared through
 * LibraryIssue: a swipe to the ad, another to the spread, the grid button. Screens: target/start/compose-reader.png and
 * compose-reader-grid.png.
 */
object ComposeReader {
    fun start() {
        val testIssue = TestIssue.forComposeReader()
        EditionsReader.getInstance().setEditionsReaderConfiguration(EditionsReaderConfiguration(true, CrosswordsConfig(true, null), false))
        // The proxy answers every listener call with null and prints only the method name, adding
        // arguments 3 and 9 for onNavigatedToPage.
        val analytics = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AnalyticsListener::class.java)) { _, method, args ->
            println("  analytics: ${method.name}" + if (method.name == "onNavigatedToPage") "(page ${args[3]}, ${args[9]})" else "")
            null
        } as AnalyticsListener
        // The issue is served with its ad slot before load downloads it. events.last() throws if
        // the download reported nothing.
        testIssue.serve(adSlot = "spread-4")
        val issue = testIssue.load(testIssue.guid)
        println("LibraryIssue.startDownload(...) -> ${testIssue.events.last()}")
        val intent = testIssue.prepare(issue, analytics)
        println("intentForReadingActivity -> ${intent.component!!.shortClassName}")

        val controller = Robolectric.buildActivity(EditionsReaderActivity::class.java, intent).setup()
        val view = controller.get().window.decorView
        // Each call draws the whole decor view into a fresh bitmap and reads one pixel, truncating
        // the float coordinates.
        val pixel = { x: Float, y: Float ->
            Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }.getPixel(x.toInt(), y.toInt())
        }
        val (w, h) = view.width.toFloat() to view.height.toFloat()
        testIssue.waitFor { pixel(w / 2, h / 2) == testIssue.colors[0] }
        println("EditionsReaderActivity: page 1 shown")

        // a finger's path (x, y per 16 ms step), then time for the animations
        fun touch(vararg points: Pair<Float, Float>) {
            // All events share one down time and are stamped 16 ms apart. Eight points therefore
            // give DOWN at 0 ms, six MOVEs, and UP at 112 ms.
            val start = SystemClock.uptimeMillis()
            points.forEachIndexed { i, (x, y) ->
                val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == points.lastIndex) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
                view.dispatchTouchEvent(MotionEvent.obtain(start, start + 16L * i, action, x, y, 0))
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        }
        // Point i has x = w·(0.9 − 0.1i) at mid-height. On a 400 px wide view the finger moves
        // from 360 to 80, right to left.
        val swipe = Array(8) { w * (0.9f - 0.1f * it) to h / 2 }
        touch(*swipe)
        println("swiped -> the slot ad")
        touch(*swipe)
        testIssue.waitFor { pixel(w / 2, h / 2) == testIssue.colors[1] }
        println("swiped -> page 2")
        Start.png(view, "compose-reader")
        val button = w - 25 * view.resources.displayMetrics.density
        // Two identical points make a tap, DOWN then UP. The x is w minus 25 dp and the y works
        // out to 50 minus 25 dp in pixels, so at density 1.0 on a 400 px view the tap lands at
        // (375, 25).
        touch(button to button - w + 50, button to button - w + 50)
        println("grid button -> the grid")
        // At density 1.0 on a 400 px view, the point checked below is (48, 128).
        val density = view.resources.displayMetrics.density
        testIssue.waitFor { pixel(0.12f * w, 64 * density + 0.16f * w) == testIssue.colors[0] } // the first page's thumbnail
        Start.png(view, "compose-reader-grid")
        controller.pause().stop().destroy()
        testIssue.close()
    }
}
