/*
 * Wraps Android calls whose signatures or behaviour changed between API levels: each branching
 * function uses the typed or newer overload on API 33 (TIRAMISU) and above, and the deprecated
 * call below, with the deprecation warning suppressed only there. The functions are independent of
 * each other, share no state and need no call order. Besides the version switches, the file covers
 * display size, the preferences file name, connectivity checks and Handler creation.
 */
@file:JvmName("AndroidVersionUtils")

package fi.selbenix.common.utils

import android.Manifest
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.Display
import android.view.WindowManager

import androidx.core.content.ContextCompat

import fi.selbenix.common.IntSize

import java.io.Serializable
import java.util.ArrayList

// Helpers for APIs that have been deprecated in newer Android versions.

fun display(context: Context): Display? {
    // The safe cast gives null instead of a ClassCastException when the window service is not a
    // WindowManager.
    return (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.run {
        @Suppress("DEPRECATION")
        defaultDisplay
    }
}

fun displaySize(context: Context): IntSize {
    // If no display is found, the point keeps its 0,0 values, so the result is IntSize(0, 0)
    // rather than an exception.
    val point = Point()
    @Suppress("DEPRECATION")
    display(context)?.getRealSize(point)
    return IntSize(point.x, point.y)
}

fun legacyPreferences(context: Context): SharedPreferences {
    return context.getSharedPreferences(preferencesName(context), Context.MODE_PRIVATE)
}

/**
 * For example, package "a.b" gives "a.b_preferences", the same name PreferenceManager uses for
 * default preferences.
 */
fun preferencesName(context: Context) = "${context.packageName}_preferences"

/**
 * @throws SecurityException
 */
fun isInternetConnectionAvailable(connectivityManager: ConnectivityManager): Boolean {
    // A null active network gives false, and a network that is still connecting counts as
    // available. The SecurityException comes from the platform when ACCESS_NETWORK_STATE is not
    // granted.
    @Suppress("DEPRECATION")
    return connectivityManager.activeNetworkInfo?.isConnectedOrConnecting ?: false
}

/**
 * @throws SecurityException
 */
@Suppress("DEPRECATION")
fun isOnlyCellularAvailable(connectivityManager: ConnectivityManager): Boolean {
    val activeNetworkInfo = connectivityManager.activeNetworkInfo
    // This is true only when the network is fully connected, not merely connecting, and its type
    // is mobile, so Wi-Fi or no network gives false.
    return activeNetworkInfo != null && activeNetworkInfo.isConnected && activeNetworkInfo.type == ConnectivityManager.TYPE_MOBILE
}

/**
 * Creates a [Handler] for the current thread's looper.
 */
fun currentLooperHandler(): Handler {
    // The !! throws NullPointerException on a thread that never called Looper.prepare.
    // HandlerExtensions.postDelayed handles that case by logging instead.
    val looper = Looper.myLooper()!!
    return Handler(looper)
}

fun mainLooperHandler(): Handler {
    return Handler(Looper.getMainLooper())
}

fun packageInfo(context: Context): PackageInfo {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // Flags of 0 request no optional fields beyond the basic package data.
        context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0L))
    } else @Suppress("DEPRECATION") {
        context.packageManager.getPackageInfo(context.packageName, 0)
    }
}

@Throws(PackageManager.NameNotFoundException::class)
fun applicationInfo(context: Context, flags: Int? = null): ApplicationInfo {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // A null flags value becomes 0 and is widened to Long, because ApplicationInfoFlags takes
        // a long.
        context.packageManager.getApplicationInfo(context.applicationInfo.packageName, PackageManager.ApplicationInfoFlags.of((flags ?: 0).toLong()))
    } else @Suppress("DEPRECATION") {
        context.packageManager.getApplicationInfo(context.packageName, flags ?: 0)
    }
}

// region *Compat types and methods

/**
 * @see android.os.Bundle.getParcelable
 */
inline fun <reified T : Parcelable> Bundle.parcelableCompat(key: String): T? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    // T is reified so that its Class can be passed to the typed API.
    getParcelable(key, T::class.java)
} else @Suppress("DEPRECATION") {
    // The entry is read as Parcelable and then safe-cast, so an entry of another type gives null
    // instead of throwing.
    getParcelable<Parcelable>(key) as? T
}

/**
 * @see android.os.Bundle.getParcelableArrayList
 */
inline fun <reified T : Parcelable> Bundle.parcelableArrayListCompat(key: String): ArrayList<T>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    getParcelableArrayList(key, T::class.java)
} else @Suppress("DEPRECATION") {
    // This branch passes T only as an unchecked generic, so element types are not checked here.
    getParcelableArrayList<T>(key)
}

/**
 * @see android.os.Bundle.getSerializable
 */
inline fun <reified T : Serializable> Bundle.serializableCompat(key: String): T? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    getSerializable(key, T::class.java)
} else @Suppress("DEPRECATION") {
    // The safe cast returns null for a missing key or a value of another type.
    getSerializable(key) as? T?
}

/**
 * @see android.os.Bundle.get
 */
inline fun <reified T> Bundle.getCompat(key: String): T? {
    @Suppress("DEPRECATION")
    return get(key) as? T?
}

/**
 * @see android.content.Intent.getParcelableExtra
 */
inline fun <reified T : Parcelable?> Intent.parcelableExtraCompat(key: String): T? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    getParcelableExtra(key, T::class.java)
} else @Suppress("DEPRECATION") {
    getParcelableExtra<Parcelable>(key) as? T
}

/**
 * @see android.content.Intent.getSerializableExtra
 */
inline fun <reified T : Serializable> Intent.serializableExtraCompat(key: String): T? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    getSerializableExtra(key, T::class.java)
} else @Suppress("DEPRECATION") {
    getSerializableExtra(key) as? T?
}

fun Service.stopForegroundCompat(removeNotification: Boolean) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    // With true, REMOVE takes the notification away. With false, DETACH keeps it visible but no
    // longer tied to the service.
    stopForeground(if (removeNotification) Service.STOP_FOREGROUND_REMOVE else Service.STOP_FOREGROUND_DETACH)
} else @Suppress("DEPRECATION") {
    stopForeground(removeNotification)
}

fun areNotificationsEnabled(context: Context): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // From API 33 the result only reflects whether the POST_NOTIFICATIONS runtime permission
        // is granted.
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    } else @Suppress("DEPRECATION") {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Below API 33 the result reflects the user's notification setting for the app.
        notificationManager.areNotificationsEnabled()
    }
}

// endregion *Compat types and methods
