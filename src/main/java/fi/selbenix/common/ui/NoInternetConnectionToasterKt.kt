@file:JvmName("NoInternetConnectionToasterKt")

package fi.selbenix.common.ui

import android.content.Context
import android.widget.Toast
import fi.selbenix.common.R
import fi.selbenix.common.networking.NetworkStateProvider

/**
 * Runs [run] if [NetworkStateProvider.isInternetConnectionAvailable] or if there is no context.
 * If Internet connection is not available, shows a toast and does what's in the [runElse]
 *
 * @param context: context in which to run the test
 * @param fallBackMessageId: String resource id to show in a toaster if Internet connection is not available. Defaults to [R.string.ui_richie_no_internet_connection] in richie_common
 * @param run: Only executed if Internet connection is available
 * @param runElse: Only executed if Internet connection is not available
 */
@Suppress("unused")
public fun runIfInternet(
    context: Context?,
    fallBackMessageId: Int = R.string.ui_richie_no_internet_connection,
    run: () -> Unit,
    runElse: () -> Unit,
) {
    // A null context skips the connectivity check and always calls run.
    if (context == null) {
        run()
    } else if (NetworkStateProvider.isInternetConnectionAvailable(context)) {
        run()
    } else {
        // The toast is shown on the given context before runElse is called.
        Toast.makeText(context, fallBackMessageId, Toast.LENGTH_LONG).show()
        runElse()
    }
}
