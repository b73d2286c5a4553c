/*
 * Gives the SDK one shared coroutine scope that runs on the main thread.
 */
package fi.selbenix.common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

object Scopes {
    val main: CoroutineScope = MainScope()
}
