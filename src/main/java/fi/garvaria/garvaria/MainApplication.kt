/*
 * Hands React Native the app's native-module packages and turns developer support on only when the
 * app's debuggable flag is set. At startup, onCreate installs the app's own OkHttp client factory,
 * so React Native's networking builds its clients through it.
 */
package fi.garvaria.garvaria

import android.app.Application
import android.content.pm.ApplicationInfo
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.modules.network.OkHttpClientProvider
import com.jalderix.nitro.NitroModulesPackage
import com.jalderix.nitro.almaRapCore.AlmaRapCorePackage
import fi.seltemex.rap.richie.AlmaRapRichiePackage

/** The program's start: the React Native host with the app's packages, and the app's HTTP client factory. */
class MainApplication : Application(), ReactApplication {
    override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(GarvariaPackage(), NitroModulesPackage(), AlmaRapCorePackage(), AlmaRapRichiePackage())

        override fun getUseDeveloperSupport(): Boolean =
            (this@MainApplication.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    override fun onCreate() {
        super.onCreate()
        // Clients that OkHttpClientProvider builds after this call come from the custom factory.
        OkHttpClientProvider.setOkHttpClientFactory(CustomOkHttpClientFactory())
    }
}
