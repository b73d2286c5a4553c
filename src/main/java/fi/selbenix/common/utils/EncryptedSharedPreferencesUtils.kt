/*
 * Copies all entries of an encrypted preferences file once into a private plain file named with a
 * "_v2" suffix, then returns that plain file. A marker key stored in the destination makes later
 * calls return it at once. If opening the encrypted file fails, the error is logged and the
 * destination is returned without the marker, so the next call tries again.
 */
package fi.selbenix.common.utils

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import fi.selbenix.common.Log

private const val KEY_ENCRYPTED_PREFS_MIGRATED = "encrypted_prefs_migrated"

fun getOrMigratePreferences(context: Context, filename: String): SharedPreferences {

    fun createEncryptedSharedPreferences(key: String): SharedPreferences? {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            key,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    // For example, filename "x" reads "x" encrypted and writes "x_v2".
    val targetPrefs = context.getSharedPreferences("${filename}_v2", Context.MODE_PRIVATE)
    if (targetPrefs.getBoolean(KEY_ENCRYPTED_PREFS_MIGRATED, false)) {
        return targetPrefs
    }

    val srcPrefs = runCatching { createEncryptedSharedPreferences(filename) }
        .onFailure { Log.warn(it) }
        .getOrNull() ?: return targetPrefs

    val dstEditor = targetPrefs.edit()

    Log.debug { "Migrating encrypted preferences" }

    // Null values and types not listed are skipped. Sets keep only their String and null elements.
    srcPrefs.all.forEach { (key, value) ->
        when (value) {
            is Boolean -> dstEditor.putBoolean(key, value)
            is String -> dstEditor.putString(key, value)
            is Int -> dstEditor.putInt(key, value)
            is Long -> dstEditor.putLong(key, value)
            is Float -> dstEditor.putFloat(key, value)
            is Set<*> -> dstEditor.putStringSet(key, value.filterIsInstanceTo(mutableSetOf<String?>()))
        }
    }

    // The marker goes into the same edit batch as the copied values, so it is not saved without
    // them. apply updates memory at once and writes to disk in the background.
    dstEditor.putBoolean(KEY_ENCRYPTED_PREFS_MIGRATED, true)
    Log.debug { "Migrated ${srcPrefs.all.size} key/value pairs" }

    dstEditor.apply()

    return targetPrefs
}
