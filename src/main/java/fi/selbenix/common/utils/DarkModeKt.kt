/*
 * Returns whether the resource configuration's masked uiMode is NIGHT_YES; missing resources or
 * configuration give false.
 */
@file:JvmName("DarkModeKt")

package fi.selbenix.common.utils

import android.content.Context
import android.content.res.Configuration

fun isDarkModeEnabled(context: Context): Boolean {
    return context.resources
        ?.configuration
        ?.let { it.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES }
        ?: false
}
