package fi.seltemex.rap.richie

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import androidx.core.content.edit
import com.facebook.react.bridge.ReactApplicationContext
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject

internal class CoverImageCache private constructor(
  private val context: ReactApplicationContext
) {

  companion object {
    private const val PREFS_NAME = "AlmaRapRichie.CoverImageCache"
    private const val METADATA_KEY = "metadata"

    @Volatile
    private var instance: CoverImageCache? = null

    fun getInstance(context: ReactApplicationContext): CoverImageCache =
      instance ?: synchronized(this) {
        // The second null check runs inside the lock, so two threads that both passed the first
        // check still build only one instance.
        instance ?: CoverImageCache(context).also { instance = it }
      }
  }

  private val cacheDir by lazy {
    File(context.cacheDir, "AlmaRapRichie/covers").also { it.mkdirs() }
  }

  /**
   * 50 MiB, which is 52,428,800 bytes. Changing it takes effect on the next save.
   */
  var maxCacheSize: Long = 50 * 1024 * 1024
  /**
   * Seven days in milliseconds: 604,800,000.
   */
  var maxCacheAge: Long = 7L * 24 * 60 * 60 * 1000

  /**
   * For example, uuid "abc" at 300 by 400 gives "abc_300x400". Each size of a cover is cached as
   * its own file.
   */
  fun cacheKey(uuid: String, width: Int, height: Int): String =
    "${uuid}_${width}x${height}"

  private fun filePath(key: String): File = File(cacheDir, "$key.jpg")

  private fun loadMetadata(): MutableMap<String, CacheEntry> {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val json = prefs.getString(METADATA_KEY, null) ?: return mutableMapOf()
    return try {
      val obj = JSONObject(json)
      val map = mutableMapOf<String, CacheEntry>()
      for (key in obj.keys()) {
        map[key] = CacheEntry.fromJson(obj.getJSONObject(key))
      }
      map
    } catch (e: Exception) {
      Log.w("AlmaRapRichie", "Failed to load cache metadata", e)
      mutableMapOf()
    }
  }

  private fun saveMetadata(metadata: Map<String, CacheEntry>) {
    val obj = JSONObject()
    for ((key, entry) in metadata) {
      obj.put(key, entry.toJson())
    }
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    prefs.edit { putString(METADATA_KEY, obj.toString()) }
  }

  @Synchronized
  fun getCachedFileUrl(key: String): String? {
    val metadata = loadMetadata()
    val entry = metadata[key] ?: return null

    val file = filePath(key)
    if (!file.exists()) {
      metadata.remove(key)
      saveMetadata(metadata)
      return null
    }

    val now = System.currentTimeMillis()
    // Age counts from createdAt, not from the last access, so reading an entry never extends its
    // life.
    if (now - entry.createdAt > maxCacheAge) {
      file.delete()
      metadata.remove(key)
      saveMetadata(metadata)
      return null
    }

    // This refreshed timestamp decides eviction order in enforceCacheSizeLimit.
    entry.lastAccessedAt = now
    metadata[key] = entry
    saveMetadata(metadata)

    return "file://${file.absolutePath}"
  }

  @Synchronized
  fun saveToCache(key: String, bitmap: Bitmap): String? {
    val file = filePath(key)
    return try {
      FileOutputStream(file).use { out ->
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
      }
      val now = System.currentTimeMillis()
      val entry = CacheEntry(
        key = key,
        filePath = file.absolutePath,
        size = file.length(),
        createdAt = now,
        lastAccessedAt = now
      )
      val metadata = loadMetadata()
      metadata[key] = entry
      // The new entry carries the newest timestamp, so it is evicted last. For example, at a 50 MB
      // limit with 52 MB in total, removing a 3 MB oldest entry leaves 49 MB and stops.
      enforceCacheSizeLimit(metadata)
      saveMetadata(metadata)
      "file://${file.absolutePath}"
    } catch (e: Exception) {
      Log.w("AlmaRapRichie", "Failed to save cover image to cache", e)
      null
    }
  }

  // Evicts least recently accessed entries until the total size fits the limit.
  private fun enforceCacheSizeLimit(metadata: MutableMap<String, CacheEntry>) {
    var totalSize = metadata.values.sumOf { it.size }
    if (totalSize <= maxCacheSize) return

    val sorted = metadata.values.sortedBy { it.lastAccessedAt }
    for (entry in sorted) {
      if (totalSize <= maxCacheSize) break
      filePath(entry.key).delete()
      metadata.remove(entry.key)
      totalSize -= entry.size
    }
  }

  @Synchronized
  fun clearCache() {
    // Deletes the files but keeps the directory, then wipes all metadata.
    cacheDir.listFiles()?.forEach { it.delete() }
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    prefs.edit { clear() }
  }

  /**
   * The JSON field names in toJson and fromJson must match, or loadMetadata falls back to an empty
   * map.
   */
  data class CacheEntry(
    val key: String,
    val filePath: String,
    val size: Long,
    val createdAt: Long,
    var lastAccessedAt: Long
  ) {
    fun toJson(): JSONObject = JSONObject().apply {
      put("key", key)
      put("filePath", filePath)
      put("size", size)
      put("createdAt", createdAt)
      put("lastAccessedAt", lastAccessedAt)
    }

    companion object {
      fun fromJson(json: JSONObject): CacheEntry = CacheEntry(
        key = json.getString("key"),
        filePath = json.getString("filePath"),
        size = json.getLong("size"),
        createdAt = json.getLong("createdAt"),
        lastAccessedAt = json.getLong("lastAccessedAt")
      )
    }
  }
}
