/*
 * Each method checks the shared level field before calling android.util.Log, so a change to level
 * takes effect on the next call. The default of 3 keeps info, warn and error messages. Messages
 * with arguments go through String.format.
 */
package fi.selbenix.common

/**
 * The SDK's log, written to android.util.Log under one tag. level: 0 silent, 1 error, 2 warn, 3 info, 4 debug,
 * 5 verbose; a message above the level is dropped (a lambda message is then not built).
 */
object Log {
    private const val TAG = "RichieSDK"

    /**
     * Java code reads and sets this as a plain static field.
     */
    @JvmField
    var level = 3

    @JvmStatic fun isDebug() = level >= 4
    @JvmStatic fun isVerbose() = level >= 5

    @JvmStatic fun verbose(message: String?, vararg args: Any?) {
        if (isVerbose()) android.util.Log.v(TAG, format(message, args))
    }

    /**
     * With no arguments the message is used as is, so a literal % is not read as a format
     * specifier, and a null message becomes the text "null".
     */
    private fun format(message: String?, args: Array<out Any?>) =
        if (args.isEmpty()) message.toString() else String.format(message.toString(), *args)
    @JvmStatic fun verbose(message: () -> String) { if (isVerbose()) android.util.Log.v(TAG, message()) }

    @JvmStatic fun debug(message: String?, vararg args: Any?) { if (isDebug()) android.util.Log.d(TAG, format(message, args)) }
    @JvmStatic fun debug(message: () -> String) { if (isDebug()) android.util.Log.d(TAG, message()) }

    @JvmStatic fun info(message: String?, vararg args: Any?) { if (level >= 3) android.util.Log.i(TAG, format(message, args)) }
    @JvmStatic fun info(message: () -> String) { if (level >= 3) android.util.Log.i(TAG, message()) }

    @JvmStatic fun warn(message: String?) { if (level >= 2) android.util.Log.w(TAG, message.toString()) }
    @JvmStatic fun warn(error: Throwable?) { if (level >= 2) android.util.Log.w(TAG, error) }
    @JvmStatic fun warn(message: String?, error: Throwable?) { if (level >= 2) android.util.Log.w(TAG, message, error) }
    @JvmStatic fun warn(message: () -> String) { if (level >= 2) android.util.Log.w(TAG, message()) }

    @JvmStatic fun error(message: String?) { if (level >= 1) android.util.Log.e(TAG, message.toString()) }
    /**
     * The throwable's toString becomes the message, and its stack trace is logged with it.
     */
    @JvmStatic fun error(error: Throwable?) { if (level >= 1) android.util.Log.e(TAG, error?.toString(), error) }
    @JvmStatic fun error(message: String?, error: Throwable?) { if (level >= 1) android.util.Log.e(TAG, message, error) }
    @JvmStatic fun error(message: () -> String) { if (level >= 1) android.util.Log.e(TAG, message()) }
}
