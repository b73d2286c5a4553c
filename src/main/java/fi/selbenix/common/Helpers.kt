package fi.selbenix.common

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.TypedValue
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import kotlin.math.ceil
import java.security.MessageDigest
import java.util.zip.GZIPOutputStream
import org.json.JSONObject

object Helpers {
    /** The screen's density in dots per inch. */
    @JvmStatic
    fun getDeviceDpi(context: Context): Float = context.resources.displayMetrics.densityDpi.toFloat()

    /** The screen's density scale (1 at 160 dpi) rounded up, e.g. 3 for 2.625. */
    @JvmStatic
    fun getDisplayDpiScaleCeiled(context: Context): Int = ceil(context.resources.displayMetrics.density).toInt()

    @JvmStatic
    fun deleteDirectory(directory: File): Boolean = directory.deleteRecursively()

    /** The file's text as UTF-8, or null when it can't be read. */
    @JvmStatic
    fun loadStringFromDisk(file: File): String? =
        try { file.readText() } catch (e: Exception) { Log.warn(e); null }

    /** Copies source over destination (its folders are made); false when the copy fails. */
    @JvmStatic
    fun copyFile(source: File, destination: File): Boolean =
        try { source.copyTo(destination, overwrite = true); true } catch (e: Exception) { Log.error(e); false }

    /** The bytes of every file under the folder. */
    @JvmStatic
    fun getFolderSize(folder: File): Long = folder.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    /** SHA-256 of the UTF-8 bytes of input, as lower-case hex. */
    @JvmStatic
    fun sha256Hash(input: String): String =
        MessageDigest.getInstance("SHA-256").digest(input.toByteArray()).joinToString("") { "%02x".format(it) }

    /** Copies the folder's tree over destination; false when the copy fails. */
    @JvmStatic
    fun copyDirectory(source: File, destination: File): Boolean =
        try { source.copyRecursively(destination, overwrite = true) } catch (e: Exception) { Log.error(e); false }

    /** Writes the text as UTF-8 (its folders are made); a failure is logged. */
    @JvmStatic
    fun saveStringToDisk(file: File, text: String) =
        try { file.parentFile?.mkdirs(); file.writeText(text) } catch (e: Exception) { Log.error(e) }

    /** Writes the bytes (its folders are made); false when that fails. */
    @JvmStatic
    fun saveBytesToDisk(file: File, bytes: ByteArray): Boolean =
        try { file.parentFile?.mkdirs(); file.writeBytes(bytes); true } catch (e: Exception) { Log.error(e); false }

    /** The file's bytes, or null when it can't be read. */
    @JvmStatic
    fun loadBytesFromDisk(file: File): ByteArray? =
        try { file.readBytes() } catch (e: Exception) { Log.warn(e); null }

    /** The map in Java serialization's form, or null when a value can't be serialized. */
    @JvmStatic
    fun serialize(map: Map<*, *>): ByteArray? =
        try { ByteArrayOutputStream().also { out -> ObjectOutputStream(out).use { it.writeObject(HashMap(map)) } }.toByteArray() } catch (e: Exception) { Log.error(e); null }

    /** What serialize wrote, or null when the bytes can't be read back. */
    @JvmStatic
    fun deserialize(bytes: ByteArray): Any? =
        try { ObjectInputStream(bytes.inputStream()).use { it.readObject() } } catch (e: Exception) { Log.warn(e); null }

    @JvmStatic
    fun clamp(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)

    /** The file's JSON object, or null when it can't be read or parsed. */
    @JvmStatic
    fun loadJsonObject(file: File): JSONObject? =
        loadStringFromDisk(file)?.let { try { JSONObject(it) } catch (e: Exception) { Log.warn(e); null } }

    @JvmStatic
    fun getDateAsSeconds(): Long = System.currentTimeMillis() / 1000

    @JvmStatic
    fun getGzippedBytes(bytes: ByteArray): ByteArray? =
        try { ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray() } catch (e: Exception) { Log.error(e); null }

    @JvmStatic
    fun convertDpToPixels(context: Context, dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

    /** The screen's size in pixels. */
    @JvmStatic
    fun getDisplayResolution(context: Context): IntSize =
        context.resources.displayMetrics.let { IntSize(it.widthPixels, it.heightPixels) }

    /** Whether some activity handles the intent. */
    @JvmStatic
    fun isIntentAvailable(context: Context, intent: Intent): Boolean =
        context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isNotEmpty()
}
