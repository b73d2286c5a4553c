/*
 * Reads an InputStream to its end into one byte array, collecting chunks of at most
 * DEFAULT_BUFFER_SIZE bytes and merging them only when more than one chunk was read.
 */
package fi.selbenix.editions.reader.util

import java.io.InputStream

private const val MAX_BUFFER_SIZE = Int.MAX_VALUE - 8

fun InputStream.richie_readAllBytes(): ByteArray {
    var remainingByteCount = Int.MAX_VALUE
    var firstBuffer: ByteArray? = null
    var bufferList: MutableList<ByteArray>? = null
    var total = 0
    var n: Int

    do {
        val capacity = remainingByteCount.coerceAtMost(DEFAULT_BUFFER_SIZE)
        var buf = ByteArray(capacity)
        var nread = 0

        // read to EOF which may read more or less than the buffer size
        while (this.read(buf, nread, (capacity - nread).coerceAtMost(remainingByteCount)).also { n = it } > 0) {
            nread += n
            remainingByteCount -= n
        }

        if (nread > 0) {
            if (MAX_BUFFER_SIZE - total < nread) {
                // Keeps total within the largest allowed array size, since adding nread directly
                // could overflow Int.
                throw OutOfMemoryError("Required array size too large")
            }
            if (nread < capacity) {
                // Trimming keeps every stored chunk exact, so the merge can copy whole buffers;
                // for example, 20000 bytes become chunks of 8192, 8192 and 3616.
                buf = buf.copyOfRange(0, nread)
            }
            total += nread
            if (firstBuffer == null) {
                firstBuffer = buf
            } else {
                if (bufferList == null) {
                    bufferList = mutableListOf(firstBuffer)
                }
                bufferList.add(buf)
            }
        }
    } while (n >= 0 && remainingByteCount > 0)

    // Avoid a new copy if only a single buffer was read
    if (bufferList == null) {
        if (firstBuffer == null) {
            return ByteArray(0)
        }
        return if (firstBuffer.size == total) firstBuffer else firstBuffer.copyOf(total)
    }

    // Merge the byte buffers allocated and return the total array
    val result = ByteArray(total)
    var offset = 0
    var remaining = total
    for (b in bufferList) {
        val sizeToBeCopied = b.size.coerceAtMost(remaining)
        b.copyInto(result, offset, 0, sizeToBeCopied)
        offset += sizeToBeCopied
        remaining -= sizeToBeCopied
    }

    return result
}
