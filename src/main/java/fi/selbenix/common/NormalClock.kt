package fi.selbenix.common

/**
 * The wall clock.
 */
class NormalClock {
    fun currentTimeMillis(): Long = System.currentTimeMillis()
}
