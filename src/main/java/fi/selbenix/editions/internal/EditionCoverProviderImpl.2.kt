package fi.selbenix.editions.internal

import fi.selbenix.editions.Edition

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * The key changes whenever the cover URL changes, so one edition with a new cover URL never shares
 * a key with its old cover.
 */
fun cacheKeyForEdition(edition: Edition): String {
    val coverUrlBytes = edition.coverUrl.toByteArray()

    val coverUrlHash = try {
        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(coverUrlBytes)
        hashBytes.joinToString("") { "%02x".format(it) }
    } catch (e: NoSuchAlgorithmException) {
        // Fletcher-16 style checksum when SHA-256 is unavailable
        var p = 0.toUByte()
        var q = 0.toUByte()
        coverUrlBytes.forEach { b ->
            p = ((p + b.toUByte()) % 255u).toUByte()
            q = ((q + p) % 255u).toUByte()
        }
        // Both sums stay below 255, giving four hex digits; input "a" gives p = q = 0x61, so
        // "6161".
        p.toString(16).padStart(2, '0') + q.toString(16).padStart(2, '0')
    }

    return "${edition.id}@${coverUrlHash}"
}
