/*
 * Indexes a tar archive, plain or AES-CBC encrypted, so that one file can be read without
 * decrypting everything before it. create parses the hex key and IV and has scan record each
 * regular file's offset, size and IV. entryStream seeks straight to an offset and decrypts from
 * there, and entryBytes gathers that stream into memory. extract and decrypt instead read the
 * whole archive from its start with the archive IV. The index is Parcelable, so writeToParcel and
 * Creator must handle fields in the same order.
 */
package fi.selbenix.editions.reader.loading

import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.common.Log
import fi.selbenix.editions.reader.util.StringUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.LinkedHashMap
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream

/**
 * key and iv are both null for a plain archive, and the stream helper decrypts only when both are
 * set.
 */
class TarIndex private constructor (
    private val file : File,
    private val key : ByteArray?,
    private val iv : ByteArray?,
    val entries : Map<String, Entry>,
) : Parcelable {
    /**
     * offset is where the entry's tar header starts in the file, size is its data length, and
     * fileIv is the IV for decrypting from that offset, or null for a plain archive.
     */
    data class Entry constructor (
        val path : String,
        val offset : Long,
        val size : Long,
        val fileIv : ByteArray?,
    ) : Parcelable {
        override fun describeContents() : Int {
            return 0
        }

        override fun writeToParcel(dest : Parcel, flags : Int) {
            dest.writeString(path)
            dest.writeLong(offset)
            dest.writeLong(size)
            dest.writeByteArray(fileIv)
        }

        companion object {
            @JvmField
            val CREATOR : Parcelable.Creator<Entry> = Creator()
        }

        class Creator : Parcelable.Creator<Entry> {
            override fun createFromParcel(parcel : Parcel) : Entry {
                return Entry(parcel.readString()!!, parcel.readLong(), parcel.readLong(), parcel.createByteArray())
            }

            override fun newArray(size : Int) : Array<Entry?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents() : Int {
        return 0
    }

    override fun writeToParcel(dest : Parcel, flags : Int) {
        // The field order here must match createFromParcel: file, key, iv, then the entry count
        // followed by each key and entry pair, so the reader knows how many pairs follow.
        dest.writeSerializable(file)

        dest.writeByteArray(key)
        dest.writeByteArray(iv)

        dest.writeInt(entries.size)
        for ((itemKey, entry) in entries) {
            dest.writeString(itemKey)
            entry.writeToParcel(dest, flags)
        }
    }

    class Creator : Parcelable.Creator<TarIndex> {
        override fun createFromParcel(parcel : Parcel) : TarIndex {
            val file = parcel.readSerializable() as File

            val key = parcel.createByteArray()
            val iv = parcel.createByteArray()

            val entriesSize = parcel.readInt()
            // A LinkedHashMap keeps the entries in the order they were written.
            val entries = LinkedHashMap<String, Entry>(entriesSize)
            for (i in 0 until entriesSize) {
                entries[parcel.readString()!!] = Entry.CREATOR.createFromParcel(parcel)
            }
            return TarIndex(file, key, iv, entries)
        }

        override fun newArray(size : Int) : Array<TarIndex?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Since CBC without padding keeps offsets the same as in the decrypted tar, the raw file is
     * skipped to the entry's header and decrypted from there with the entry's own IV. The caller
     * owns the returned stream; if opening fails, the file is closed and the error rethrown.
     */
    fun entryStream(entry : Entry) : InputStream {
        val inputStream = FileInputStream(file)
        try {
            inputStream.skip(entry.offset)
            val tarIn = TarArchiveInputStream(stream(inputStream, key, entry.fileIv))
            // Position the stream at the data of the single entry starting at this offset
            tarIn.nextEntry
            return tarIn
        } catch (e : Exception) {
            inputStream.close()
            throw e
        }
    }

    /**
     * Returns the entry's whole data, or null after logging if opening or reading fails; the
     * buffer is presized to entry.size.
     */
    fun entryBytes(entry : Entry) : ByteArray? {
        val stream = try {
            entryStream(entry)
        } catch (e : Exception) {
            Log.error(e)
            return null
        }

        val buffer = ByteArray(8192)
        val byteArrayOutputStream = ByteArrayOutputStream(entry.size.toInt())
        var len = 0
        try {
            // The tar stream returns -1 at the end of this entry's data, so only this one file is
            // copied.
            while (len != -1) {
                len = stream.read(buffer, 0, buffer.size)
                if (len >= 0) {
                    byteArrayOutputStream.write(buffer, 0, len)
                }
            }

            return byteArrayOutputStream.toByteArray()
        } catch (e : Exception) {
            Log.error(e)
            return null
        } finally {
            stream.close()
            byteArrayOutputStream.close()
        }
    }

    /**
     * Walks the archive from its start with the archive IV, creating directories and writing each
     * regular file under targetDir; each entry name is checked by entryTarget first.
     */
    fun extract(targetDir : File) {
        TarArchiveInputStream(stream(FileInputStream(file), key, iv)).use { tarIn ->
            var currentEntry = tarIn.nextEntry
            while (currentEntry != null) {
                if (currentEntry.isDirectory) {
                    entryTarget(targetDir, currentEntry.name).mkdirs()
                } else {
                    val buffer = ByteArray(8192)

                    FileOutputStream(entryTarget(targetDir, currentEntry.name)).use { fileOut ->
                        var len = 0
                        while (len != -1) {
                            len = tarIn.read(buffer, 0, buffer.size)
                            if (len >= 0) {
                                fileOut.write(buffer, 0, len)
                            }
                        }
                    }
                    Log.verbose("Extracted file: " + currentEntry.name)
                }

                currentEntry = tarIn.nextEntry
            }
        }
    }

    /**
     * Resolves both paths canonically and throws IOException for any name, such as ../x, that ends
     * up outside targetDir, which stops extract.
     */
    private fun entryTarget(targetDir : File, name : String) : File {
        val target = File(targetDir, name)
        val basePath = targetDir.canonicalPath
        val targetPath = target.canonicalPath
        if (targetPath != basePath && !targetPath.startsWith(basePath + File.separator)) {
            throw IOException("Entry is outside of the target directory: $name")
        }
        return target
    }

    /**
     * Writes the whole decrypted archive, tar headers included, to targetFile; with no key or IV
     * it copies the file unchanged.
     */
    fun decrypt(targetFile : File) {
        stream(FileInputStream(file), key, iv).use { inputStream ->
            val buffer = ByteArray(8192)
            FileOutputStream(targetFile).use { fileOut ->
                var len = 0
                while (len != -1) {
                    len = inputStream.read(buffer, 0, buffer.size)
                    if (len >= 0) {
                        fileOut.write(buffer, 0, len)
                    }
                }
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR : Parcelable.Creator<TarIndex> = Creator()

        fun create(file : File, key : String?, iv : String?) : TarIndex {
            // Hex strings become raw bytes; a null key or IV leaves the file read as plain tar,
            // and a failed scan gives an empty index rather than an error.
            val parsedKey = key?.let { StringUtils.hexStringToByteArray(it) }
            val parsedIv = iv?.let { StringUtils.hexStringToByteArray(it) }

            val entries = scan(file, parsedKey, parsedIv) ?: emptyMap()
            return TarIndex(file, parsedKey, parsedIv, entries)
        }
    }
}
