// Stand-in for the SDK's book library UI (fi.selbenix.booklibraryui, outside this program): the types and constructors SdkFactory calls.
package fi.selbenix.booklibraryui.library

import fi.selbenix.booklibraryui.analytics.EditionsEventLogger
import fi.selbenix.editions.Editions

/** The editions the book library shows beside its books. */
class EditionsBooksContext(val editions: Editions, val initToken: EditionsInitToken, val eventLogger: EditionsEventLogger)

/** Whether the editions were ready when the library was made. */
class EditionsInitToken private constructor(val isCompleted: Boolean) {
    companion object {
        fun completed() = EditionsInitToken(true)
    }
}
