/*
 * Connects the ad-loader API to the Xandr SDK. initXandr starts the SDK on the main thread and
 * resolves a promise with the outcome. The three setters push config, consents and user IDs into
 * the SDK's static settings. Each setter returns at once until the init callback has run, so
 * initXandr must be called and its callback finished first. setConfig also stores the event
 * callback, location and debug flag in companion fields shared across instances.
 */
package com.jalderix.nitro.almaRapCore

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.appnexus.opensdk.ANDSASettings
import com.appnexus.opensdk.ANDSATransparencyInfo
import com.appnexus.opensdk.ANGDPRSettings
import com.appnexus.opensdk.ANInitialAudioSetting
import com.appnexus.opensdk.ANUserId
import com.appnexus.opensdk.ANVideoPlayerSettings
import com.appnexus.opensdk.SDKSettings
import com.appnexus.opensdk.XandrAd
import com.jalderix.nitro.NitroModules
import com.jalderix.nitro.core.Promise

/**
 * Each step coarser is ten times larger: FULL 1, HIGH 10, MEDIUM 100, LOW 1000. setConfig uses the
 * result as the stored Location's accuracy.
 */
fun precisionToFloat(precision: Precision) : Float {
    return when(precision) {
        Precision.FULL -> 1.0f
        Precision.HIGH -> 10.0f
        Precision.MEDIUM -> 100.0f
        Precision.LOW -> 1000.0f
    }
}

class HybridAdLoader : HybridAdLoaderSpec() {
    /**
     * Set only inside the SDK init callback. Every setter checks it and does nothing while it is
     * false, so calls made before init finishes are dropped, not queued.
     */
    var isInitialized: Boolean = false

    companion object {
        const val TAG = "HybridAdLoader"
        const val MEMBER_ID = 6931

        @JvmStatic
        var onEvent: Func_void_AdEvent? = null // set in setConfig

        @JvmStatic
        var location: android.location.Location? = null // set in setConfig

        @JvmStatic
        var debugMode: Boolean = false // set in setConfig
    }

    override fun initXandr(): Promise<Boolean> {
        val promise = Promise<Boolean>()
        // The init runs in a block posted to the main looper, so the promise is returned at once
        // and resolved later from that block.
        Handler(Looper.getMainLooper()).post {
            // With no application context the promise resolves false and the SDK is never started.
            // isInitialized then stays false, so the later setters remain no-ops.
            val appContext: Context = NitroModules.applicationContext ?: run {
            Log.i(TAG, "AdLoader: applicationContext is null, skipping Xandr SDK initialization")
            promise.resolve(false)
            return@post
        }

            // The callback sets isInitialized whether success is true or false. GDPR consent is
            // marked required only on success.
            XandrAd.init(MEMBER_ID, appContext, true, true) { success ->
                isInitialized = true
                if (success) {
                    Log.i(TAG, "AdLoader: Xandr SDK initialized successfully")
                    ANGDPRSettings.setConsentRequired(NitroModules.applicationContext, true)
                } else {
                    Log.i(TAG, "AdLoader: Xandr SDK initialization failed")
                }
                promise.resolve(success)
            }
        }
        return promise
    }

    override fun setConfig(config: AdLoaderConfig) {
        if (!isInitialized) return

        val logLocation = config.location
        val logDebugMode = config.debugMode
        val logAuctionTimeout = config.auctionTimeout
        val logDsaParamsEnabled = config.dsaParams?.enabled
        val logDsaParamsConsents = config.dsaParams?.consents
        val logDsaParamsDomain = config.dsaParams?.domain
        Log.i(TAG, "AdLoader: setting config. location=$logLocation, debugMode=$logDebugMode, auctionTimeout=$logAuctionTimeout, dsaParams.enabled=$logDsaParamsEnabled, dsaParams.consents=$logDsaParamsConsents, dsaParams.domain=$logDsaParamsDomain")

        // A null config field leaves the matching setting as it was, because each block below runs
        // only when its field is present.
        config.debugMode?.let { debugMode = it }

        config.location?.let { loc ->
            if (loc.latitude != null && loc.longitude != null) {
                val location = android.location.Location("").apply {
                    latitude = loc.latitude
                    longitude = loc.longitude
                    accuracy = precisionToFloat(loc.accuracy ?: Precision.LOW)
                }
                HybridAdLoader.location = location
                SDKSettings.setLocationDecimalDigits(loc.accuracy?.value ?: Precision.LOW.value)
            } else {
                HybridAdLoader.location = null
            }

            // The country override is skipped when the country code is null or "abroad". The zip
            // override is applied only together with a country code.
            if (loc.countryCode != null && loc.countryCode != "abroad") {
                SDKSettings.setGeoOverrideCountryCode(loc.countryCode)
                if (loc.zipCode != null) {
                    SDKSettings.setGeoOverrideZipCode(loc.zipCode)
                }
            }
        }

        config.auctionTimeout?.let { SDKSettings.setAuctionTimeout(it.toLong()) }

        config.dsaParams?.let { dsa ->
            dsa.enabled?.let {
                ANDSASettings.setDSARequired(if (it) 1 else 0)
                ANDSASettings.setPubRender(2)
                val transparencyList = arrayListOf<ANDSATransparencyInfo>()
                // Each consent is converted to Int and paired with the domain in a single
                // transparency entry, so the list always holds exactly one item. Null consents
                // give an empty ID list.
                val adChoiceIds = ArrayList<Int>().apply {
                    dsa.consents?.forEach { add(it.toInt()) }
                }
                transparencyList.add(ANDSATransparencyInfo(dsa.domain ?: "", adChoiceIds))
                ANDSASettings.setTransparencyList(transparencyList)
            }
        }

        // A null onEvent keeps the callback stored earlier instead of clearing it.
        config.onEvent?.let {
            HybridAdLoader.onEvent = it
        }

        // These player options are applied on every setConfig call, whichever config fields are
        // set.
        ANVideoPlayerSettings.getVideoPlayerSettings().apply {
            shouldShowClickThroughControl(false)
            shouldShowVolumeControl(true)
            shouldShowFullScreenControl(false)
            shouldShowAdText(false)
            initialAudio = ANInitialAudioSetting.SOUND_OFF
        }
    }

    override fun setConsents(consents: AdConsents) {
        if (!isInitialized) return

        Log.i(TAG, "AdLoader: setting consents. tcString=${consents.tcString}, purposeConsents=${consents.purposeConsents}, hasLocationPermission=${consents.hasLocationPermission}, hasAdvertisingIdConsent=${consents.hasAdvertisingIdConsent}")

        // AAID usage is disabled exactly when hasAdvertisingIdConsent is false, and location use
        // follows hasLocationPermission.
        ANGDPRSettings.setConsentString(NitroModules.applicationContext, consents.tcString)
        ANGDPRSettings.setPurposeConsents(NitroModules.applicationContext, consents.purposeConsents)
        SDKSettings.setLocationEnabled(consents.hasLocationPermission)
        SDKSettings.disableAAIDUsage(!consents.hasAdvertisingIdConsent)
    }

    override fun setPpids(ppids: Array<UserId>) {
        if (!isInitialized) return

        Log.i(TAG, "AdLoader: setting PPIDs. ppids=${ppids.map { "${it.type}=${it.id}" }}")

        val userIds = ppids.map {
            // This when has no else branch, so adding an IdType value breaks compilation until the
            // new value is mapped here.
            val type = when(it.type) {
                IdType.DEVICE_SELTEMEX_FI -> "device.seltemex.fi"
                IdType.USER_SELTEMEX_FI -> "user.seltemex.fi"
            }
            ANUserId(type, it.id )}
        // The whole list goes to the SDK in one call, and an empty array passes an empty list.
        SDKSettings.setUserIds(userIds)
    }
}
