package fi.selbenix.editions.internal

import fi.selbenix.common.interfaces.Cancelable

/**
 * Returned when a request failed at once (its completion has already run with the error): there
 * is nothing to cancel.
 */
class ErrorCancelable : Cancelable {
    override var isCanceled: Boolean = false
        private set

    override fun cancel() {
        isCanceled = true
    }
}
