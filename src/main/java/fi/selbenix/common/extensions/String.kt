/*
 * String helpers: mapping null or blank strings to null, optionally running a block on a real
 * value, percent-encoding query text, and taking leading or trailing characters clamped to the
 * string's length.
 */
package fi.selbenix.common.extensions

import android.net.Uri

/**
 * The block runs only for a non-blank value, and the receiver is returned so the call can be
 * chained.
 */
fun String?.ifNotNullOrBlank(block: (value: String) -> Unit): String? {
    return if (!this.isNullOrBlank()) {
        block(this)
        this
    } else {
        null
    }
}

fun String?.ifNotNullOrBlank(): String? {
    return if (!this.isNullOrBlank()) {
        this
    } else {
        null
    }
}

/**
 * Encodes query parameters key or values. "%" is kept, so what is already percent-encoded is not encoded again.
 */
fun String.encodeUrlQueryAllowed(): String {
    // Characters in the second argument are left as they are; spaces and all others become %XX
    // escapes.
    return Uri.encode(
        this,
        "!$%&\\'()*+,-./0123456789:;=?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz~",
    )
}

fun String.prefix(charCount: Int): String {
    // A negative charCount makes substring throw.
    if (charCount <= this.length) {
        return this.substring(0, charCount)
    } else {
        return this
    }
}

fun String.suffix(charCount: Int): String {
    if (charCount <= this.length) {
        // For "abcdef" and 2 this takes indices 4 until 6, giving "ef".
        return this.substring(this.length - charCount, this.length)
    } else {
        return this
    }
}
