/*
 * Drives the app's ad bridge the way JavaScript would, under Robolectric, and prints a trace of
 * each step. Hybrid objects are created by name and their promises awaited with join. After each
 * configuring call, the ad library's SDK settings are read back. start runs a fixed order: loader
 * init, config, consents, user ids, advertising id, a group fetch, rendering the first ad, a
 * resize prompt to its creative, a screenshot, then the billing token.
 */
package fi.garvaria.garvaria.start

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.JsPromptResult
import android.webkit.WebView
import android.widget.FrameLayout
import com.appnexus.opensdk.ANDSASettings
import com.appnexus.opensdk.ANGDPRSettings
import com.appnexus.opensdk.SDKSettings
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.StateWrapper
import com.facebook.react.uimanager.ThemedReactContext
import com.jalderix.nitro.NitroModules
import com.jalderix.nitro.almaRapCore.AdConsents
import com.jalderix.nitro.almaRapCore.AdLoaderConfig
import com.jalderix.nitro.almaRapCore.AdLocation
import com.jalderix.nitro.almaRapCore.AdPlacement
import com.jalderix.nitro.almaRapCore.DsaParams
import com.jalderix.nitro.almaRapCore.Func_void_AdContainerEvent
import com.jalderix.nitro.almaRapCore.Func_void_AdEvent
import com.jalderix.nitro.almaRapCore.HybridAdGroupSpec
import com.jalderix.nitro.almaRapCore.HybridAdLoaderSpec
import com.jalderix.nitro.almaRapCore.HybridAdvertisingIdSpec
import com.jalderix.nitro.almaRapCore.HybridAlternativeBillingSpec
import com.jalderix.nitro.almaRapCore.IdType
import com.jalderix.nitro.almaRapCore.Keyword
import com.jalderix.nitro.almaRapCore.Precision
import com.jalderix.nitro.almaRapCore.Size
import com.jalderix.nitro.almaRapCore.UserId
import com.jalderix.nitro.core.Promise
import fi.garvaria.garvaria.MainApplication
import java.util.concurrent.atomic.AtomicReference
import org.robolectric.Shadows.shadowOf

/** Waits for a promise as JavaScript's await would, running the main thread's tasks meanwhile (10 s at most). */
fun <T> Promise<T>.join(): T {
    // Stays null until the then or catch callback stores an outcome. The loop below polls it, so
    // it has to be readable from whichever thread settles the promise.
    val outcome = AtomicReference<Result<T>>()
    then { outcome.set(Result.success(it)) }.catch { outcome.set(Result.failure(it)) }
    val end = System.currentTimeMillis() + 10_000
    // Each pass runs the main looper's queued tasks and then sleeps 5 ms. The loop ends on the
    // first stored outcome or once 10 000 ms have passed.
    while (outcome.get() == null && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    // If nothing was stored by the deadline, this raises "promise not settled". A rejection is
    // rethrown through getOrThrow, so the caller of join sees it as an exception.
    return (outcome.get() ?: error("promise not settled")).getOrThrow()
}

/** The ad objects as JavaScript uses them: each created by name through NitroModules, each job called. */
object Ads {
    /**
     * Every placement gets the same keyword section=news and exactly one size. For example,
     * placement("front-top", 300, 250) carries Size(300.0, 250.0), with the flags false, the
     * number 0.0 and the nullable field null.
     */
    fun placement(id: String, width: Int, height: Int) = AdPlacement(id, false, false, false, 0.0,
        arrayOf(Keyword("section", "news")), null, arrayOf(Size(width.toDouble(), height.toDouble())))

    /** Renders an AdContainerView showing [ad], as JavaScript's <AdContainerView ad={ad} onEvent={...} /> does. */
    fun render(context: Context, ad: Any, onEvent: Func_void_AdContainerEvent): View {
        val host = (context.applicationContext as MainApplication).reactNativeHost
        @Suppress("UNCHECKED_CAST")
        val manager = host.viewManagers["AdContainerView"] as SimpleViewManager<View>
        val view = manager.createView(ThemedReactContext(host.reactApplicationContext, context))
        val props = mapOf("ad" to ad, "onEvent" to onEvent)
        // The same map is passed both as the props diff and as the value the state wrapper
        // returns, and the view is returned after this one update.
        manager.updateState(view, ReactStylesDiffMap(props), StateWrapper { props })
        return view
    }

    /** The web view an ad's creative is in: the creative's prompt(message) goes to its chrome client. */
    fun prompt(view: View, message: String): Boolean {
        // Each step of the sequence descends to child 0 and stops at a view that is not a
        // ViewGroup. first throws NoSuchElementException if no WebView lies on that first-child
        // chain.
        val creative = generateSequence(view) { (it as? ViewGroup)?.getChildAt(0) }.first { it is WebView } as WebView
        // The call passes a null url, an empty default value and a result whose handler does
        // nothing. The !! throws if the web view has no chrome client, and the client's boolean
        // answer is returned.
        return creative.webChromeClient!!.onJsPrompt(creative, null, message, "", JsPromptResult {})
    }

    fun start(activity: Activity) {
        val app = activity.application as MainApplication
        // the device has Play services, which AdvertisingId asks
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        val nitro = app.reactNativeHost.nativeModules["NitroModules"] as NitroModules
        fun create(name: String) = nitro.createHybridObject(name).also { println("createHybridObject(\"$name\") -> $it") }

        val loader = create("AdLoader") as HybridAdLoaderSpec
        // initXandr is awaited before any config, consents or user ids reach the loader.
        println("AdLoader.initXandr() -> ${loader.initXandr().join()}")
        loader.setConfig(AdLoaderConfig(AdLocation(60.1699, 24.9384, Precision.HIGH, "FI", "00100"), true, 1500.0,
            DsaParams(true, arrayOf(1.0, 2.0), "garvaria.fi"), Func_void_AdEvent { println("[AdLoader event] $it") }))
        // The values are read back from SDKSettings and ANDSASettings, so the line shows what
        // setConfig wrote into the ad library rather than echoing the arguments.
        println("AdLoader.setConfig(location HIGH in FI 00100, debug, auction 1500 ms, DSA) -> SDK: location digits " +
            "${SDKSettings.getLocationDecimalDigits()}, geo ${SDKSettings.getGeoOverrideCountryCode()} " +
            "${SDKSettings.getGeoOverrideZipCode()}, auction timeout ${SDKSettings.getAuctionTimeout()}, DSA required " +
            "${ANDSASettings.getDSARequired()} for ${ANDSASettings.getTransparencyList().map { it.domain to it.dsaParams }}")
        loader.setConsents(AdConsents("CQ-tcstring", "1101", true, false))
        println("AdLoader.setConsents(...) -> SDK: consent \"${ANGDPRSettings.getConsentString(app)}\", purposes " +
            "\"${ANGDPRSettings.getPurposeConsents(app)}\", location enabled ${SDKSettings.getLocationEnabled()}, " +
            "AAID disabled ${SDKSettings.isAAIDUsageDisabled()}")
        loader.setPpids(arrayOf(UserId(IdType.DEVICE_SELTEMEX_FI, "device-1"), UserId(IdType.USER_SELTEMEX_FI, "user-1")))
        println("AdLoader.setPpids(...) -> SDK user ids ${SDKSettings.getUserIds().map { "${it.source}=${it.userId}" }}")

        val advertisingId = create("AdvertisingId") as HybridAdvertisingIdSpec
        println("AdvertisingId.getId() -> ${advertisingId.getId().join()}")
        println("AdvertisingId.requestPermission() -> ${advertisingId.requestPermission().join()}")

        val group = create("AdGroup") as HybridAdGroupSpec
        // The handler is set before setPlacements and fetch, so events raised during the fetch are
        // printed too.
        group.onEvent = { println("[AdGroup event] $it") }
        group.setPlacements(arrayOf(placement("front-top", 300, 250), placement("front-bottom", 320, 100)))
        // A rejected fetch makes join throw here, which ends start before any ad is rendered.
        group.fetch().join()
        println("AdGroup.setPlacements(front-top, front-bottom); fetch() -> resolved")
        for (ad in group.ads) println("Ad ${ad.getPlacement().id}: status ${ad.getStatus()}, size ${ad.getSize()}, info ${ad.getAdInfo()}")

        // ads[0] throws if the fetch left the group without ads.
        val ad = group.ads[0]
        val view = render(activity, ad, Func_void_AdContainerEvent { println("[AdContainerView event] $it") })
        println("createView(\"AdContainerView\"), ad=${ad.getPlacement().id} -> shows ${(view as ViewGroup).getChildAt(0).javaClass.simpleName}")
        // The Ad size is read right after the prompt, so the line shows what the handler made of
        // the message.
        println("creative prompt(\"__ad_resize__:280:320\") -> handled ${prompt(view, "__ad_resize__:280:320")}, Ad size ${ad.getSize()}")
        // The ad's size is multiplied by the display density to get pixels: a 300 by 250 size at
        // density 2.0 gives a 600 by 500 layout. The !! on getSize throws if the ad has no size.
        val density = activity.resources.displayMetrics.density
        val size = ad.getSize()!!
        activity.findViewById<ViewGroup>(android.R.id.content).addView(view,
            FrameLayout.LayoutParams((size.width * density).toInt(), (size.height * density).toInt(), Gravity.CENTER))
        // Idling lets the added view measure, lay out and draw before the decor view is captured
        // as "ads".
        shadowOf(Looper.getMainLooper()).idle()
        Start.png(activity.window.decorView, "ads")

        val billing = create("AlternativeBilling") as HybridAlternativeBillingSpec
        println("AlternativeBilling.getToken() -> ${billing.getToken().join()}")
    }
}
