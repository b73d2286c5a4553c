package fi.selbenix.common

import java.io.File
import java.security.MessageDigest

object Helpers {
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

    /** SHA-256 of the UTF-8 bytes of input, as lower-case hex. */
    @JvmStatic
    fun sha256Hash(input: String): String =
        MessageDigest.getInstance("SHA-256").digest(input.toByteArray()).joinToString("") { "%02x".format(it) }
}
