/*
 * Defines the native-backed contract for the ad loader, leaving initXandr, setConfig, setConsents
 * and setPpids to subclasses such as HybridAdLoader. Construction creates the C++ side through
 * initHybrid and registers it with HybridObject. updateNative keeps the local handle matching
 * whatever the native side supplies.
 */
package com.jalderix.nitro.almaRapCore

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.HybridObject
import com.jalderix.nitro.core.Promise

@DoNotStrip
abstract class HybridAdLoaderSpec : HybridObject() {
    private lateinit var mHybridData: HybridData
    abstract fun initXandr(): Promise<Boolean>

    abstract fun setConfig(config: AdLoaderConfig)

    abstract fun setConsents(consents: AdConsents)

    abstract fun setPpids(ppids: Array<UserId>)



    /**
     * This runs before the subclass's own fields are initialized, so the native handle exists from
     * the start of construction.
     */
    init {
        mHybridData = initHybrid()
        super.updateNative(mHybridData)
    }

    override fun updateNative(hybridData: HybridData) {
        mHybridData = hybridData
        super.updateNative(hybridData)
    }

    // HybridObject C++ implementation
    @Keep
    private external fun initHybrid(): HybridData
    override fun toString(): String {
        return "[HybridObject AdLoader]"
    }
    companion object {
        protected const val TAG = "HybridAdLoaderSpec"
    }
}
