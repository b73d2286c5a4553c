package fi.garvaria.garvaria.start

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.uimanager.ThemedReactContext
import fi.garvaria.garvaria.HomeScreen
import fi.garvaria.garvaria.MainActivity
import fi.garvaria.garvaria.MainApplication
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start under Robolectric, as Android would start it: the application from the manifest, then
 * MainActivity from the launcher. Then it does the JavaScript host's part: it calls what the app registered, by
 * name, and prints each call and what came back. Screens go to target/start/ as PNG files. Not a test.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [HomeScreen::class])
class Start {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<MainApplication>()
        println("application: ${app.javaClass.name}")
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        println("launched: ${activity.javaClass.name}, component \"${activity.reactActivityDelegate.mainComponentName}\"")

        // What JavaScript would do: render the registered native views by name
        val host = app.reactNativeHost
        val context = ThemedReactContext(host.reactApplicationContext, activity)
        println("view managers: ${host.viewManagers.keys}")
        println("native modules: ${host.nativeModules.keys}")
        for ((name, manager) in host.viewManagers) {
            val view = manager.createView(context)
            println("createView(\"$name\") -> ${view.javaClass.simpleName}")
        }
        png(activity.window.decorView, "main-activity")
        Ads.start(activity)
        Widgets.show(app)
        Reader.start()
        ComposeReader.start()
        Richie.start(activity)
    }

    companion object {
        /** Draws a view (laid out at its size, or at 1080x1920) into target/start/<name>.png. */
        fun png(view: View, name: String, width: Int = 1080, height: Int = 1920) {
            if (view.width == 0) {
                view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
                view.layout(0, 0, width, height)
            }
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/start/$name.png")
            file.parentFile.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("wrote ${file.path}")
        }
    }
}
