/*
 * Opens links for the app, preferring a Custom Tab and falling back to an external browser.
 * openUrl first passes the URL through the optional analytics decorator. It then reuses a cached
 * CustomTabsSession, or binds the Custom Tabs service. Binding stores the URI, the fallback flag
 * and the context in shared fields, which the connection callback reads once and then clears.
 * openUrlInExternalBrowser and the custom-tab path call each other, but each fallback call passes
 * allowExternalBrowserFallback as false, so they go back and forth at most once.
 */
package fi.selbenix.common

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder

object CommonIntentLauncher {

  /**
   * 0 means no tint, and any other value becomes the toolbar colour.
   */
  private var customTabsTintColor: Int = 0

  /**
   * Set when the service connects and reused by later openUrl calls until the service disconnects.
   */
  private var session: CustomTabsSession? = null
  /**
   * Held only between binding and the connection callback, which clears it and context whether or
   * not a session was created.
   */
  private var pendingUrl: Uri? = null
  private var pendingAllowExternalBrowserFallback: Boolean = true
  /**
   * The context of the call that started binding; the service itself is bound with the application
   * context.
   */
  private var context: Context? = null

  @JvmStatic
  @JvmOverloads
  fun openUrl(url: String, context: Context, allowExternalBrowserFallback: Boolean = true) {
    // Without a decorator the URL is used unchanged.
    val decoratedUrl: String = UrlAnalyticsDecoratorHolder.decorator()?.run {
      decorateUrl(url)
    } ?: url

    val uri: Uri = Uri.parse(decoratedUrl)
    if (session != null) {
      openUrlWithSession(session!!, context, uri, allowExternalBrowserFallback)
      return
    }

    bindCustomTabServiceAndOpenUrl(context, uri, allowExternalBrowserFallback)
  }

  @JvmStatic
  fun openUrlInExternalBrowser(url: String, context: Context) {
    val uri: Uri = Uri.parse(
      UrlAnalyticsDecoratorHolder.decorator()?.decorateUrl(url) ?: url,
    )

    val intent = Intent(Intent.ACTION_VIEW, uri)

    // First try to get some browser app specified https link
    val packageManager = context.packageManager
    // Looks up the handler for a bare https URL and pins the intent to its package, so a browser
    // is asked first rather than an app that claims this link's host.
    var resolveInfo = packageManager.resolveActivity(
      Intent(Intent.ACTION_VIEW, Uri.parse("https://")),
      PackageManager.MATCH_DEFAULT_ONLY,
    )

    resolveInfo?.activityInfo?.packageName?.let {
      intent.setPackage(it)
    }

    try {
      Log.debug {
        "Trying with default browser"
      }
      context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
      // Clearing the package lets the system choose any handler, including an app registered for
      // this link.
      intent.setPackage(null)
      Log.debug {
        "Fallback to default handler"
      }
      // Fallback to default handler,
      // that way if the app can handle the link it will go here instead of a browser
      // if they cant then it'll just stay in the browser.
      resolveInfo =
        packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, uri), PackageManager.MATCH_DEFAULT_ONLY)
      val packageName = resolveInfo?.activityInfo?.packageName
      // If this app is itself the handler, launching would come straight back here, so a custom
      // tab is used instead, with fallback turned off.
      if (packageName == context.packageName) {
        Log.debug {
          "The URL would be opened by this app, trying custom tab instead"
        }
        openUrl(url, context, false)
      } else {
        Log.debug {
          "No handler found for intent, trying default handler, uri: $uri"
        }
        try {
          context.startActivity(intent)
        } catch (throwable: Throwable) {
          Log.warn(throwable)
        }
      }
    } catch (e: Exception) {
      // Any other launch failure, such as a SecurityException, also goes to a custom tab with
      // fallback off.
      Log.debug {
        "Fallback to custom tab"
      }
      openUrl(url, context, false)
    }
  }

  @JvmStatic
  fun launchIntent(intent: Intent, context: Context) {
    try {
      // Any failure, including a missing handler, is logged and the call returns normally.
      context.startActivity(intent)
    } catch (e: Throwable) {
      Log.warn(e)
    }
  }

  private fun openUrlWithSession(
    session: CustomTabsSession,
    context: Context,
    uri: Uri,
    allowExternalBrowserFallback: Boolean,
  ) {
    val intentBuilder = CustomTabsIntent.Builder(session)
    // With the default of 0, the builder keeps the browser's own colours.
    if (customTabsTintColor != 0) {
      intentBuilder.setDefaultColorSchemeParams(
        CustomTabColorSchemeParams.Builder()
          .setToolbarColor(customTabsTintColor)
          .build(),
      )
    }

    val customTabsIntent = intentBuilder.build()

    try {
      // A launch failure reaches the external browser only if the caller allowed it.
      customTabsIntent.launchUrl(context, uri)
    } catch (e: Exception) {
      openUrlInExternalBrowserIfAllowed(uri, context, allowExternalBrowserFallback)
    }
  }

  /**
   * Stores the toolbar tint for later custom tabs; pass 0 to turn tinting off.
   */
  fun configureCommonIntentLauncher(customTabsTintColor: Int) {
    this.customTabsTintColor = customTabsTintColor
  }

  private fun bindCustomTabServiceAndOpenUrl(
    context: Context,
    uri: Uri,
    allowExternalBrowserFallback: Boolean,
  ) {
    // A null result means no installed package offers the Custom Tabs service, so binding is
    // skipped.
    val customTabsPackage = CustomTabsClient.getPackageName(context, null)
    if (customTabsPackage == null) {
      Log.warn { "Custom tabs are not available" }
      openUrlInExternalBrowserIfAllowed(uri, context, allowExternalBrowserFallback)
      return
    }

    // These are read later by the connection callback; a second call before it fires overwrites
    // them, so only the latest URL opens.
    pendingUrl = uri
    pendingAllowExternalBrowserFallback = allowExternalBrowserFallback
    this.context = context
    CustomTabsClient.bindCustomTabsService(context.applicationContext, customTabsPackage, connection)
  }

  private val connection = object : CustomTabsServiceConnection() {
    override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
      client.warmup(0)
      val session: CustomTabsSession? = client.newSession(CustomTabsCallback())
      // Without a session, the pending URL still goes to the external browser, subject to the
      // stored fallback flag.
      if (session == null) {
        pendingUrl?.let { uri ->
          context?.let { context ->
            openUrlInExternalBrowserIfAllowed(uri, context, pendingAllowExternalBrowserFallback)
          }
        }
        pendingUrl = null
        context = null
        return
      }

      // Caching the session lets later openUrl calls skip binding.
      this@CommonIntentLauncher.session = session
      pendingUrl?.let { uri ->
        context?.let { context ->
          openUrlWithSession(session, context, uri, pendingAllowExternalBrowserFallback)
        }
      }

      pendingUrl = null
      context = null
    }

    // Dropping the session makes the next openUrl bind again.
    override fun onServiceDisconnected(name: ComponentName) {
      session = null
    }
  }

  private fun openUrlInExternalBrowserIfAllowed(
    uri: Uri,
    context: Context,
    allowExternalBrowserFallback: Boolean,
  ) {
    // The flag is false on calls that come from openUrlInExternalBrowser's own fallback, which
    // stops the two paths from calling each other again.
    if (allowExternalBrowserFallback) {
      openUrlInExternalBrowser(uri.toString(), context)
    } else {
      Log.warn { "Not allowing fallback to external browser as that would cause an infinite loop" }
    }
  }
}
