package fi.selbenix.common

import android.content.SharedPreferences
import java.util.Date

/**
 * 0 is a special value used for not set date, when handling dates
 */
fun SharedPreferences.getDate(key: String) = with(getLong(key, 0)) {
    // A stored value of 0 or below reads as null, so a date at or before the epoch cannot be
    // stored distinctly.
    if (this > 0) Date(this) else null
}

fun SharedPreferences.Editor.putDate(key: String, date: Date) = putLong(key, date.time)
