/*
 * Reports failed assertions by throwing AssertionError when hard mode is on; otherwise it logs an
 * error and a stack trace, then runs an optional caller-supplied block.
 */
package fi.selbenix.common

object RAssert {
    /**
     * A global switch, read at each failure; the default false means failures only log.
     */
    var hardAssertionsEnabled = false

    fun fail(block: () -> Any) {
        if (hardAssertionsEnabled) {
            throw AssertionError("Assertion failure!")
        } else {
            Log.error { "Assertion failure!" }
            DebugUtils.printStackTrace(2)

            // The block runs only in soft mode, after logging; hard mode never invokes it.
            block()
        }
    }

    fun assert(expression: Boolean, block: () -> Any) {
        if (expression == false) {
            if (hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            } else {
                Log.error { "Assertion failure!" }
                DebugUtils.printStackTrace(2)

                block()
            }
        }
    }

    fun assert(expression: Boolean) {
        if (expression == false) {
            if (hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            } else {
                Log.error { "Assertion failure!" }
                DebugUtils.printStackTrace(2)
            }
        }
    }
}
