package fi.selbenix.common

import android.os.Looper

/** Checks of the SDK's assumptions, failing through RAssert (logged, or thrown with hard assertions on). */
object Assertions {
    @JvmStatic
    fun assertTrue(expression: Boolean) = RAssert.assert(expression)

    @JvmStatic
    fun assertMainThread() = RAssert.assert(Looper.myLooper() == Looper.getMainLooper())

    @JvmStatic
    fun assertNotMainThread() = RAssert.assert(Looper.myLooper() != Looper.getMainLooper())
}
