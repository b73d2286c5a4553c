/*
 * Robolectric tests that make ad objects only through NitroModules.createHybridObject, then check
 * their effects on the AppNexus SDK's static settings and on views. Loader tests call initXandr
 * first, because the ad identifiers and consents given before it never reach the SDK. Ad group
 * tests fetch placements and read each ad's status, size, info and events. The container test
 * drives the React view manager registered as AdContainerView through a prop change and a drop.
 * Each call that returns a promise is joined, so the assertions run after it completes.
 */
package com.jalderix.nitro.almaRapCore

import android.content.pm.PackageInfo
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import com.appnexus.opensdk.ANDSASettings
import com.appnexus.opensdk.ANGDPRSettings
import com.appnexus.opensdk.SDKSettings
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.StateWrapper
import com.jalderix.nitro.NitroModules
import fi.garvaria.garvaria.MainApplication
import fi.garvaria.garvaria.start.Ads
import fi.garvaria.garvaria.start.join
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The ad objects as JavaScript reaches them: created by name through the NitroModules module MainApplication registers. */
@RunWith(RobolectricTestRunner::class)
class AdObjectsTest {
    private val app = ApplicationProvider.getApplicationContext<MainApplication>()

    /**
     * Reads NitroModules from the native modules of the app's React host. A name that maps to
     * another type fails at the cast.
     */
    private fun create(name: String) = (app.reactNativeHost.nativeModules["NitroModules"] as NitroModules).createHybridObject(name)

    /**
     * Fails the test unless initXandr resolves to true.
     */
    private fun initedLoader() = (create("AdLoader") as HybridAdLoaderSpec).also { assertTrue(it.initXandr().join()) }

    @Test
    fun adLoaderPassesConsentsAndPpidsToTheSdkOnlyAfterInit() {
        val loader = create("AdLoader") as HybridAdLoaderSpec
        loader.setPpids(arrayOf(UserId(IdType.USER_SELTEMEX_FI, "too-early")))
        loader.setConsents(AdConsents("too-early", "0", false, true))
        // The values given before init must not show up in the SDK's user ids or consent string.
        assertTrue(SDKSettings.getUserIds().none { it.userId == "too-early" })
        assertTrue(ANGDPRSettings.getConsentString(app) != "too-early")

        assertTrue(loader.initXandr().join())
        // After init the SDK is told that consent is required.
        assertTrue(ANGDPRSettings.getConsentRequired(app))
        loader.setPpids(arrayOf(UserId(IdType.DEVICE_SELTEMEX_FI, "d1"), UserId(IdType.USER_SELTEMEX_FI, "u1")))
        // User ids keep the order they were given in, each as source=id.
        assertEquals(listOf("device.seltemex.fi=d1", "user.seltemex.fi=u1"), SDKSettings.getUserIds().map { "${it.source}=${it.userId}" })
        loader.setConsents(AdConsents("tc1", "1101", true, false))
        assertEquals("tc1" to "1101", ANGDPRSettings.getConsentString(app) to ANGDPRSettings.getPurposeConsents(app))
        // Traced from the two calls: a true third field turns location on, and a false fourth
        // field disables AAID use. Swapping both fields in the next call turns both settings back.
        assertTrue(SDKSettings.getLocationEnabled() && SDKSettings.isAAIDUsageDisabled())
        loader.setConsents(AdConsents("tc2", "1", false, true))
        assertFalse(SDKSettings.getLocationEnabled() || SDKSettings.isAAIDUsageDisabled())
    }

    @Test
    fun adLoaderConfigIsAPartialUpdate() {
        val loader = initedLoader()
        // The full config: FULL precision gives 5 location decimal digits and an accuracy of 1.
        // The country and zip code become the geo override, the true flag sets debug mode, and DSA
        // true with params [1, 3] gives required 1, a single transparency entry and pubRender 2.
        loader.setConfig(AdLoaderConfig(AdLocation(60.17, 24.94, Precision.FULL, "FI", "00100"), true, 800.0, DsaParams(true, arrayOf(1.0, 3.0), "garvaria.fi")))
        assertEquals(5, SDKSettings.getLocationDecimalDigits())
        assertEquals(1f, HybridAdLoader.location!!.accuracy)
        assertEquals("FI 00100", "${SDKSettings.getGeoOverrideCountryCode()} ${SDKSettings.getGeoOverrideZipCode()}")
        assertEquals(listOf(1, 1, 2), listOf(ANDSASettings.getDSARequired(), ANDSASettings.getTransparencyList().size, ANDSASettings.getPubRender()))
        assertEquals(listOf(1, 3), ANDSASettings.getTransparencyList()[0].dsaParams)

        // only the timeout changes; then a location without coordinates clears it, "abroad" sets no geo override
        loader.setConfig(AdLoaderConfig(auctionTimeout = 300.0))
        // The 300.0 timeout reaches the SDK as 300 ms. The location and debug mode stay as the
        // previous call left them.
        assertEquals(300L, SDKSettings.getAuctionTimeout())
        assertEquals(60.17, HybridAdLoader.location!!.latitude, 0.0)
        assertTrue(HybridAdLoader.debugMode)
        loader.setConfig(AdLoaderConfig(AdLocation(null, null, null, "abroad", "99999"), dsaParams = DsaParams(false, null, null)))
        assertNull(HybridAdLoader.location)
        assertEquals("FI 00100", "${SDKSettings.getGeoOverrideCountryCode()} ${SDKSettings.getGeoOverrideZipCode()}")
        // DSA false sets required to 0 and empties the transparency entry's domain and params.
        assertEquals(0, ANDSASettings.getDSARequired())
        assertEquals("" to emptyList<Int>(), ANDSASettings.getTransparencyList()[0].let { it.domain to it.dsaParams })
    }

    @Test
    fun advertisingIdIsTheDevicesIdUnlessTrackingIsLimitedOrPlayServicesFail() {
        val advertisingId = create("AdvertisingId") as HybridAdvertisingIdSpec
        // Without a Play Services package the id is empty and the status is UNKNOWN.
        assertEquals(IdResult("", IdStatus.UNKNOWN), advertisingId.getId().join())

        // Once a package named com.google.android.gms is installed in the shadow package manager,
        // the id is 36 characters long, the hyphenated UUID form.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        val first = advertisingId.getId().join()
        assertEquals(IdStatus.AUTHORIZED, first.status)
        assertEquals(36, first.id.length)
        assertEquals(first, advertisingId.requestPermission().join())
        // With enable_limit_ad_tracking set in those preferences, the same id comes back but
        // marked DENIED.
        app.getSharedPreferences("adid_settings", 0).edit().putBoolean("enable_limit_ad_tracking", true).commit()
        assertEquals(IdResult(first.id, IdStatus.DENIED), advertisingId.getId().join())
    }

    @Test
    fun adGroupLoadsOneAdPerPlacementAndReportsEach() {
        val group = create("AdGroup") as HybridAdGroupSpec
        val events = mutableListOf<AdGroupEvent>()
        group.onEvent = { events.add(it) }
        // The second placement has an empty id. Events arrive in placement order: the first loads
        // and the second fails.
        group.setPlacements(arrayOf(Ads.placement("top", 300, 250), Ads.placement("", 320, 100)))
        group.fetch().join()

        assertEquals(listOf(AdGroupEvent("loaded", "top"), AdGroupEvent("failed", "")), events)
        val (top, invalid) = group.ads
        assertEquals(AdStatus.LOADED, top.getStatus())
        assertEquals(Size(300.0, 250.0), top.getSize())
        assertTrue(top.getAdInfo()!!.creativeId.isNotEmpty())
        assertEquals(AdStatus.ERROR to "Invalid placement ID", invalid.getStatus() to invalid.getErrorMessage())
    }

    @Test
    fun creativeResizesItsAdByPromptAndAMalformedPromptChangesNothing() {
        val events = mutableListOf<AdEvent>()
        // The loader's onEvent receives events from ads made later by a group.
        initedLoader().setConfig(AdLoaderConfig(onEvent = Func_void_AdEvent { events.add(it) }))
        val group = create("AdGroup") as HybridAdGroupSpec
        group.setPlacements(arrayOf(Ads.placement("top", 300, 250)))
        val ad = group.ads[0] as HybridAd
        ad.load().join()
        val banner = ad.banner!!

        // The numbers are height then width: 100:320 gives a 320x100 size, and the banner's height
        // becomes MATCH_PARENT. A prompt with a single number is still taken (true) but changes
        // nothing. Any other text is not taken. Only loaded and one resized event are recorded.
        assertTrue(Ads.prompt(banner, "__ad_resize__:100:320"))
        assertEquals(Size(320.0, 100.0), ad.getSize())
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, banner.layoutParams.height)
        assertTrue(Ads.prompt(banner, "__ad_resize__:250"))
        assertFalse(Ads.prompt(banner, "your name?"))
        assertEquals(Size(320.0, 100.0), ad.getSize())
        assertEquals(listOf("loaded", "resized"), events.map { it.type })
    }

    @Test
    fun adContainerViewShowsOnlyItsCurrentAdAndIsRecycled() {
        val group = create("AdGroup") as HybridAdGroupSpec
        group.setPlacements(arrayOf(Ads.placement("top", 300, 250), Ads.placement("bottom", 320, 100)))
        group.fetch().join()
        val (ad, next) = group.ads.map { it as HybridAd }
        val events = mutableListOf<AdContainerEvent>()
        val onEvent = Func_void_AdContainerEvent { events.add(it) }
        val view = Ads.render(app, ad, onEvent) as ViewGroup
        assertSame(ad.banner, view.getChildAt(0))
        Ads.prompt(view, "__ad_resize__:50:320")
        // The container reports the resize as its own event, with the new size.
        assertEquals(listOf(AdContainerEvent("resized", Size(320.0, 50.0))), events)

        @Suppress("UNCHECKED_CAST")
        val manager = app.reactNativeHost.viewManagers["AdContainerView"] as SimpleViewManager<View>
        // the `ad` prop changes: the ad shown before no longer reaches the view
        val props = mapOf("ad" to next, "onEvent" to onEvent)
        // The new ad prop replaces the view's child with the next ad's banner.
        manager.updateState(view, ReactStylesDiffMap(props), StateWrapper { props })
        assertSame(next.banner, view.getChildAt(0))
        // A resize of the old ad adds no event, so the container no longer listens to it.
        Ads.prompt(ad.banner!!, "__ad_resize__:60:200")
        assertSame(next.banner, view.getChildAt(0))
        assertEquals(1, events.size)

        // Dropping the view empties it, and the next render reuses that same view instance for the
        // ad.
        manager.onDropViewInstance(view)
        assertEquals(0, view.childCount)
        assertSame(view, Ads.render(app, ad, Func_void_AdContainerEvent {}))
        assertSame(ad.banner, view.getChildAt(0))
    }

    @Test
    fun alternativeBillingGivesNoTokenUnpaid() {
        // With no purchase the answer has no token and a non-empty error.
        val billing = create("AlternativeBilling") as HybridAlternativeBillingSpec
        val answer = billing.getToken().join()
        assertNull(answer.token)
        assertTrue(answer.error!!.isNotEmpty())
    }
}
