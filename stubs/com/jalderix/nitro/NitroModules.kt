// Stand-in for the Nitro module system (react-native-nitro-modules, a host whose runtime is native): the called members only.
package com.jalderix.nitro

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.jalderix.nitro.core.HybridObject
import java.util.concurrent.ConcurrentHashMap

/**
 * The "NitroModules" module: it holds the application context, and creates a registered hybrid object by name,
 * as JavaScript's createHybridObject(name) does (the real registry is C++).
 */
class NitroModules(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  init {
    applicationContext = context
  }

  override fun getName() = "NitroModules"

  fun createHybridObject(name: String): HybridObject =
    constructors[name]?.invoke() ?: throw Error("HybridObject \"$name\" has not been registered!")

  companion object {
    @JvmStatic
    var applicationContext: ReactApplicationContext? = null
      private set

    private val constructors = ConcurrentHashMap<String, () -> HybridObject>()

    /** What a library's generated start-up does for each hybrid object JavaScript may create by name. */
    @JvmStatic
    fun registerHybridObjectConstructor(name: String, constructor: () -> HybridObject) {
      constructors[name] = constructor
    }
  }
}

/** Adds the "NitroModules" module to the host. */
class NitroModulesPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = listOf(NitroModules(reactContext))
}
