/*
 * Helpers for TarIndex. stream wraps a file stream in AES-CBC decryption when both a key and an IV
 * are given. scan reads the archive once to record each regular file's offset, size and the IV
 * needed to decrypt from that offset. It gets that IV by reading the preceding ciphertext block
 * through readByteRange.
 */
@file:JvmName("TarIndexKt")

package fi.selbenix.editions.reader.loading

import fi.selbenix.common.Log
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.RandomAccessFile
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream

/**
 * NoPadding keeps ciphertext and plaintext the same length, so offsets counted in the decrypted
 * tar match positions in the file.
 */
internal fun stream(fileStream : FileInputStream, key : ByteArray?, iv : ByteArray?) : InputStream {
    return if (key != null && iv != null) {
        val secretKey = SecretKeySpec(key, "AES")
        val ivParam = IvParameterSpec(iv)

        val cipher = Cipher.getInstance("AES/CBC/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParam)
        CipherInputStream(fileStream, cipher)
    } else {
        fileStream
    }
}

private fun readByteRange(filePath : String, start : Long, length : Int) : ByteArray {
    val file = RandomAccessFile(filePath, "r")

    var bytes : ByteArray
    file.use { raf ->
        bytes = ByteArray(length)
        raf.seek(start)
        raf.read(bytes, 0, length)
    }

    return bytes
}

/**
 * Returns null after logging and closing both streams if any header fails to read; a repeated name
 * keeps the last entry with that name.
 */
internal fun scan(file : File, key : ByteArray?, iv : ByteArray?) : Map<String, TarIndex.Entry>? {
    val inputStream = FileInputStream(file)
    val tarIn = TarArchiveInputStream(stream(inputStream, key, iv))

    val entries = mutableMapOf<String, TarIndex.Entry>()

    var currentIv = iv
    var offset = 0L

    var currentEntry = try {
        tarIn.nextEntry
    } catch (e : Exception) {
        Log.error(e)
        tarIn.close()
        inputStream.close()
        return null
    }
    while (currentEntry != null) {
        try {
            if (!currentEntry.isDirectory) {
                entries[currentEntry.name] =
                    TarIndex.Entry(currentEntry.name, offset, currentEntry.size, currentIv)
            }

            // Each entry takes a header block plus its data padded to a whole block
            val entrySize = TAR_HEADER_SIZE + currentEntry.size
            // For example, size 1000 gives 512 + 1000 + 24 = 1536 bytes, and size 1024 gives a
            // padding of 0.
            val padding = (TAR_HEADER_SIZE - currentEntry.size % TAR_HEADER_SIZE) % TAR_HEADER_SIZE
            offset += entrySize + padding

            // In CBC mode the IV for the next entry is the last encrypted block before it
            currentIv = iv?.let { readByteRange(file.absolutePath, offset - IV_SIZE, IV_SIZE) }
            currentEntry = tarIn.nextEntry
        } catch (e : Exception) {
            Log.error(e)
            tarIn.close()
            inputStream.close()
            return null
        }
    }

    tarIn.close()
    inputStream.close()
    return entries
}

private const val IV_SIZE = 16
private const val TAR_HEADER_SIZE = 512L
