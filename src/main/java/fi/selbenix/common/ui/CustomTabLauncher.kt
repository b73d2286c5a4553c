package fi.selbenix.common.ui

import android.app.Activity
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.R
import java.net.URL

/**
 * This is an implementation of [ChromeCustomTabs](https://developer.chrome.com/multidevice/android/customtabs)
 * which opens an url with chrome custom tabs or the system fallback for a browser.
 */
public object CustomTabLauncher {
    public fun openWebView(activity: Activity, url: URL) {
        val builder = CustomTabsIntent.Builder()
        builder.setToolbarColor(activity.resources.getColor(R.color.richieCommonCustomTabToolbarColor))
        builder.setSecondaryToolbarColor(activity.resources.getColor(R.color.richieCommonCustomTabSecondaryToolbarColor))
        builder.setShowTitle(true)

        // Build Intent with CustomTabsIntent Builder:
        val intent = builder.build()
        // The custom tab takes an android Uri, built from the URL's string form.
        val uri = Uri.parse(url.toString())
        // If launching the custom tab throws for any reason, the URL is handed to the generic
        // launcher instead.
        try {
            intent.launchUrl(activity, uri)
        } catch (e: Exception) {
            CommonIntentLauncher.openUrl(url.toString(), activity)
        }
    }
}
