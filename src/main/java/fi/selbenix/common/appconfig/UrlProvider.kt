package fi.selbenix.common.appconfig

import android.content.Context
import java.net.URL

object UrlProvider {
    private const val BASE_URL = "https://data.richie.app/"

    /** The SDK backend's base URL, ending in "/"; the system property TEST_RUNNER_SERVER_URL replaces it. */
    fun baseUrl(): String = System.getProperty("TEST_RUNNER_SERVER_URL") ?: BASE_URL

    /** The app config of the given Richie app id, for this app (its package name). */
    fun appConfigUrl(context: Context, appId: String) = URL("${baseUrl()}appconfig/$appId/android.json?bundle=${context.packageName}")
}
