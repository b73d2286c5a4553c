/*
 * Wraps an identifier string that is lowercased and NFKD-normalized on creation, so equality and
 * hashing compare the normalized text. Instances come from newGuid or from a parcel, which reads
 * the stored string back directly through the private constructor. Kotlin serialization goes
 * through GuidSerializer. getUuid parses the string as a UUID when it has that form.
 */
package fi.selbenix.common

import android.os.Parcel
import android.os.Parcelable
import java.text.Normalizer
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * A type-safe wrapper for a string identifier.
 */
@Serializable(with = GuidSerializer::class)
class Guid private constructor(private val string: String) : Parcelable, java.io.Serializable {
    override fun toString(): String = string

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is Guid) {
            return false
        }

        if (string != other.string) {
            return false
        }

        return true
    }

    override fun hashCode(): Int {
        return string.hashCode()
    }

    /**
     * Returns null and logs a warning when the string is not in UUID form.
     */
    fun getUuid(): UUID? {
        return try {
            UUID.fromString(string)
        } catch (e: Throwable) {
            Log.warn(e)
            null
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(string)
    }

    class Creator : Parcelable.Creator<Guid> {
        override fun createFromParcel(parcel: Parcel): Guid {
            return Guid(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<Guid?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmStatic fun newGuid(string: String): Guid? =
            if (isValidGuidString(string)) {
                Guid(normalizedString(string))
            } else {
                null
            }

        /**
         * Only lengths 1 through 999 pass, so an empty string gives null from newGuid.
         */
        private fun isValidGuidString(string: String): Boolean = (0 < string.length) and (string.length < 1000)

        /**
         * Lowercasing happens before NFKD, so "ABC" and "abc" give equal Guids.
         */
        private fun normalizedString(string: String): String {
            val lowercaseString = string.lowercase(Locale.ROOT)
            return Normalizer.normalize(lowercaseString, Normalizer.Form.NFKD)
        }

        @JvmField val CREATOR: Parcelable.Creator<Guid> = Creator()
    }
}
