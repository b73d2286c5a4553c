/*
 * Keeps named byte-array states in a concurrent map and publishes the key of each changed or
 * removed state on a shared flow. Collectors get only the key and read the current bytes with get.
 * The flow buffers ten keys without suspending and drops the oldest when full.
 */
package fi.selbenix.common.sharedstate

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import java.util.concurrent.ConcurrentHashMap

public class SharedStateStorage {

    private val states = ConcurrentHashMap<String, ByteArray>()

    private val _statesChanged = MutableSharedFlow<String>(extraBufferCapacity = 10, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    public val statesChanged: SharedFlow<String> = _statesChanged.asSharedFlow()

    public val keys: Array<String>
        get() = states.keys.toTypedArray()

    public operator fun get(key: String): ByteArray? = states[key]

    public operator fun set(key: String, data: ByteArray) {
        val oldValue = states.put(key, data)
        // Uses content equality, so writing an equal array under an existing key sends no
        // notification.
        if (oldValue == null || !oldValue.contentEquals(data)) {
            _statesChanged.tryEmit(key)
        }
    }

    public fun remove(key: String) {
        states.remove(key)
        _statesChanged.tryEmit(key)
    }
}
