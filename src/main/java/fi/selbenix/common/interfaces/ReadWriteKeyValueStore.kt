package fi.selbenix.common.interfaces

/**
 * String values by key; a value set with a max age (seconds) reads as null once it has expired.
 */
interface ReadWriteKeyValueStore {
    operator fun get(key: String): String?

    operator fun set(key: String, value: String?)

    operator fun set(key: String, value: String?, maxAge: Int)
}
