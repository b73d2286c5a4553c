/*
 * Shows a list of alert descriptions one at a time as dialogs. Each alert is chained to the next
 * through a completion callback. That callback runs when the user picks a button or cancels, or
 * runs at once when the alert is skipped. Per-alert last-shown times are kept in shared
 * preferences, either a named file or the legacy default, and they decide whether an alert appears
 * again. Alerts of the always-quit kind end the process from the dialog.
 */
package fi.selbenix.common.ui

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.appconfig.AlertDescription
import fi.selbenix.common.utils.legacyPreferences
import fi.selbenix.common.utils.packageInfo
import java.util.Date
import kotlin.system.exitProcess

public object AlertPresenter {
    public fun presentAlerts(context: Context, alerts: List<AlertDescription>, preferencesName: String? = null) {
        // Recursion stops on an empty list; each step handles the head and recurses on the tail.
        val alert = alerts.firstOrNull() ?: return

        val preferences =
            preferencesName?.let {
                context.getSharedPreferences(it, Context.MODE_PRIVATE)
            } ?: legacyPreferences(context)
        presentAlert(context, preferences, alert) {
            presentAlerts(context, alerts.drop(1), preferencesName)
        }
    }

    private fun presentAlert(context: Context, preferences: SharedPreferences, alert: AlertDescription, onComplete: () -> Unit) {
        val packageInfo = packageInfo(context)
        // An alert whose identifier equals this stored value is skipped before any other check.
        val lastAlertIdentifierSeen = preferences.getString(KEY_LAST_ALERT_IDENTIFIER, null)

        if (lastAlertIdentifierSeen == alert.identifier) {
            onComplete()
            return
        }

        val currentBuildNumber = packageInfo.versionCode
        val maxBuildNumber = alert.maxVersion
        val lastShownDateTime = preferences.getLong(KEY_LAST_SHOWN_PREFIX + " " + alert.identifier, 0)
        val currentDateTime = Date().time
        // ALWAYS alerts reappear after five minutes: last shown at 1 000 000 ms and now 1 300 001
        // ms gives 300 001 > 300 000, so the alert shows.
        val wasLastShownMoreThan5minutesAgo = alert.nagType == AlertDescription.NagType.ALWAYS && currentDateTime - lastShownDateTime > ALWAYS_SHOW_THRESHOLD
        val wasNeverShown = alert.nagType == AlertDescription.NagType.ONCE && lastShownDateTime == 0L
        val shouldHaveQuitApp = alert.nagType == AlertDescription.NagType.ALWAYS_QUIT
        // A missing modified date counts as 0, so it never forces a reshow on its own.
        val wasModifiedSinceShown = (alert.modified?.time ?: 0L) > lastShownDateTime
        if (maxBuildNumber != null && currentBuildNumber > maxBuildNumber) {
            // Skip alerts that are meant for an older build number.
            onComplete()
            return
        }
        if (!wasLastShownMoreThan5minutesAgo && !wasNeverShown && !shouldHaveQuitApp && !wasModifiedSinceShown) {
            // Skip alerts that don't need to be shown again.
            onComplete()
            return
        }
        // The timestamp is saved as soon as the dialog is shown, not when it is dismissed.
        showAlert(context, alert, onComplete)
        with(preferences.edit()) {
            putLong(KEY_LAST_SHOWN_PREFIX + " " + alert.identifier, currentDateTime)
            apply()
        }
    }

    private fun showAlert(context: Context, alertDescription: AlertDescription, onComplete: (() -> Unit)?) {
        val alertBuilder = AlertDialog.Builder(context)
        alertBuilder.setCustomTitle(titleViewForAlert(context, alertDescription.title))
        alertBuilder.setItems(alertDescription.buttons.map { it.title }.toTypedArray()) { _, index ->
            alertDescription.buttons[index].actionUrl?.let { url -> CommonIntentLauncher.openUrl(url.toString(), context) }
            if (alertDescription.nagType == AlertDescription.NagType.ALWAYS_QUIT) {
                exitProcess(0)
            }
            onComplete?.invoke()
        }
        alertBuilder.setOnCancelListener {
            if (alertDescription.nagType == AlertDescription.NagType.ALWAYS_QUIT) {
                exitProcess(0)
            }
            onComplete?.invoke()
        }
        alertBuilder.create().show()
    }
}
