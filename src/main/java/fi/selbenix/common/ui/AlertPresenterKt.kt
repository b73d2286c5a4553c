/*
 * Holds the alert timing and preference-key constants used by the alert presenter, and builds the
 * padded black title view for its dialogs.
 */
@file:JvmName("AlertPresenterKt")

package fi.selbenix.common.ui

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import fi.selbenix.common.R

/**
 * Five minutes in milliseconds: 1000 × 60 × 5 = 300 000.
 */
internal const val ALWAYS_SHOW_THRESHOLD = 1000 * 60 * 5
internal const val KEY_LAST_ALERT_IDENTIFIER = "lastAlertIdentifierKey"
internal const val KEY_LAST_SHOWN_PREFIX = "lastshown"

public fun titleViewForAlert(context: Context, text: String): View =
    TextView(context).apply {
        this.text = text
        val padding = context.resources.getDimensionPixelSize(R.dimen.richie_alert_padding)
        setPadding(padding, padding, padding, 0)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.richie_alert_font_size))
        setTextColor(Color.BLACK)
    }
