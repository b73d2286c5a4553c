package fi.selbenix.common

import android.content.Context
import android.os.Build

object UserAgent {
    /** "<app label>/<version> (Android <release>; <model>) RichieSDK", or null when the app's info can't be read. */
    @JvmStatic
    fun getUserAgent(context: Context): String? = try {
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        val label = context.applicationInfo.loadLabel(context.packageManager)
        "$label/$version (Android ${Build.VERSION.RELEASE}; ${Build.MODEL}) RichieSDK"
    } catch (e: Exception) {
        Log.warn(e)
        null
    }
}
