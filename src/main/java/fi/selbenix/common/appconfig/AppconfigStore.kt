/*
 * Keeps the app configuration as a raw JSON string in SharedPreferences under one key and decodes
 * it with SdkConfigSerializer. Each config that decodes is published through a BehaviorSubject,
 * which is exposed as a CurrentValueObservable. The stored string is read and parsed once, at
 * construction. setAppConfig replaces the stored string, the parsed value and the emitted value
 * together, and does so only when the new JSON decodes.
 */
package fi.selbenix.common.appconfig

import android.content.SharedPreferences
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.Log
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.rxjava.subjects.BehaviorSubject
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

class AppconfigStore<T: SdkConfig>(
    private val serializer: KSerializer<T>,
    private val preferences: SharedPreferences,
    nestedConfigKey: String? = null
) {

    private val jsonSerialization: Json = JsonSerialization.default
    private val sdkConfigSerializer = SdkConfigSerializer(serializer, nestedConfigKey)
    private val appconfigListenerSubject = BehaviorSubject.create<T>()
    val appconfigListener: CurrentValueObservable<T> = CurrentValueObservable(appconfigListenerSubject)
    /**
     * This must be declared before appconfig, because property initialisers run in declaration
     * order and appconfig parses this string.
     */
    var appconfigJsonString: String? = preferences.getString("richieappconfig", null)
        private set
    var appconfig: T? = appconfigJsonString?.let { parseAppconfig(it) }
        private set

    init {
        updateSubject(appconfig)
    }

    private fun parseAppconfig(appconfigJson: String): T? {
        return try {
            jsonSerialization.decodeFromString(sdkConfigSerializer, appconfigJson)
        } catch (exception: Throwable) {
            Log.warn(exception)
            null
        }
    }

    /**
     * If json fails to decode, this returns false and leaves storage and state untouched. apply()
     * writes asynchronously, so the fields below change before the disk write finishes.
     */
    fun setAppConfig(json: String): Boolean {
        val newAppConfig = parseAppconfig(json) ?: return false

        preferences.edit()
            .putString("richieappconfig", json)
            .apply()

        this.appconfigJsonString = json
        this.appconfig = newAppConfig
        updateSubject(newAppConfig)

        return true
    }

    /**
     * A null config is never emitted, so subscribers get no value until some config has decoded.
     */
    private fun updateSubject(appconfig: T?) {
        if (appconfig != null) {
            appconfigListenerSubject.onNext(appconfig)
        }
    }

}
