package fi.garvaria.garvaria.start

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import com.facebook.react.bridge.Promise
import fi.garvaria.garvaria.MainApplication
import fi.selbenix.ads.AdManager
import fi.seltemex.rap.richie.AlmaRapRichieModule
import java.util.concurrent.atomic.AtomicReference
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import servers.EditionsServer

/** Runs the main looper until [done] holds (10 s at most), as the app's main thread would run meanwhile. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Calls a module method that answers through a promise, as JavaScript awaits it: its value, or its rejection as "CODE: message". */
fun call(method: (Promise) -> Unit): Result<Any?> {
    val outcome = AtomicReference<Result<Any?>>()
    method(object : Promise {
        override fun resolve(value: Any?) { outcome.compareAndSet(null, Result.success(value)) }
        override fun reject(code: String, message: String?) { outcome.compareAndSet(null, Result.failure(Exception("$code: $message"))) }
    })
    idleUntil { outcome.get() != null }
    return outcome.get() ?: error("promise not settled")
}

/** The e-paper module as JavaScript uses it (AlmaRapRichie), against the SDK backend replacement. */
object Richie {
    /** Starts the backend replacement and points the SDK at it (TEST_RUNNER_SERVER_URL). */
    fun server() = EditionsServer().also { System.setProperty("TEST_RUNNER_SERVER_URL", it.baseUrl) }

    /** The events the module sent to JavaScript under [name]: their maps. */
    fun events(app: MainApplication, name: String) =
        synchronized(app.reactNativeHost.reactApplicationContext.emittedEvents) {
            app.reactNativeHost.reactApplicationContext.emittedEvents.filter { it[0] == name }.map { it[1] as Map<*, *> }
        }

    /** The manifest's install-time permissions, granted as Android grants them when the app is installed. */
    fun grantInstallPermissions(app: MainApplication) =
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)

    fun start(activity: Activity) {
        val app = activity.application as MainApplication
        grantInstallPermissions(app)
        val server = server()
        // Reader.kt's locally made issue came with an AdManager of its own; the app has one, which the SDK makes
        AdManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        val module = app.reactNativeHost.nativeModules["AlmaRapRichie"] as AlmaRapRichieModule
        fun show(call: String, result: Result<Any?>) = println("$call -> ${result.getOrElse { "rejected ${it.message}" }}")

        show("initialize(\"garvaria\")", call { module.initialize("garvaria", it) })
        show("updateFeed()", call { module.updateFeed(it) })
        show("getProducts()", call { module.getProducts(it) })
        val editions = call { module.getEditions("garvaria", System.currentTimeMillis().toDouble(), 10.0, it) }
        show("getEditions(\"garvaria\", now, 10)", editions)
        val paid = "0d4b6f3a-8e2c-4a71-b5d9-6c1f2e3a4b02"
        show("fetchCoverUri(\"$paid\", 300, 400)", call { module.fetchCoverUri(paid, 300.0, 400.0, it) })

        module.startToDownloadEdition(paid)
        println("startToDownloadEdition(\"$paid\")")
        idleUntil { events(app, "authToken").isNotEmpty() }
        val token = server.signIn()
        module.provideToken(token)
        println("provideToken(<token the server issued>)")
        idleUntil { events(app, "download").any { it["type"] in listOf("finished", "failed") } }
        show("getAllDownloadedEditions()", call { module.getAllDownloadedEditions(it) })
        show("openEditionAtPage(\"$paid\", 2)", call { module.openEditionAtPage(paid, 2.0, it) })
        shadowOf(app).nextStartedActivity?.let { intent ->
            val reader = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            println("reader: ${reader.javaClass.name}")
            val screen = reader.window.decorView
            // the pages render in the background: until then the reader is black
            idleUntil { Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888).also { screen.draw(Canvas(it)) }
                .getPixel(screen.width / 2, screen.height / 2) != Color.BLACK }
            Start.png(screen, "edition-reader")
        }
        show("deleteDownloadedEdition(\"$paid\")", call { module.deleteDownloadedEdition(paid, it) })
        show("getAllDownloadedEditions()", call { module.getAllDownloadedEditions(it) })
        server.close()
    }
}
