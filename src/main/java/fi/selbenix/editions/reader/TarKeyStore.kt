package fi.selbenix.editions.reader

import android.content.Context
import android.content.SharedPreferences

/**
 * The key and IV (hex) each downloaded issue's archive is encrypted with, kept so the archive can
 * be read after a restart.
 */
class TarKeyStore private constructor(private val preferences: SharedPreferences) {
    data class Values(val key: String, val iv: String)

    fun get(issueID: String): Values? {
        val key = preferences.getString("$issueID.key", null) ?: return null
        val iv = preferences.getString("$issueID.iv", null) ?: return null
        return Values(key, iv)
    }

    fun put(issueID: String, key: String, iv: String) {
        preferences.edit().putString("$issueID.key", key).putString("$issueID.iv", iv).apply()
    }

    companion object {
        operator fun invoke(context: Context): TarKeyStore =
            TarKeyStore(context.getSharedPreferences("fi.selbenix.editions.reader.tarkeys", Context.MODE_PRIVATE))
    }
}
