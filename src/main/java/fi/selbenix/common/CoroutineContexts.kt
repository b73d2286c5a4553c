/*
 * Exposes the ExecutorPool executors as coroutine dispatchers, so coroutines share those same
 * threads; main is taken from Scopes.main's context.
 */
package fi.selbenix.common

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

object CoroutineContexts {
    val main: CoroutineContext = Scopes.main.coroutineContext
    /**
     * Backed by a single-thread executor, so work sent here runs one task at a time, in order.
     */
    val cpu: CoroutineDispatcher = ExecutorPool.cpuExecutor.asCoroutineDispatcher()
    val cpuPool: CoroutineDispatcher = ExecutorPool.cpuPoolExecutor.asCoroutineDispatcher()
    val fs: CoroutineDispatcher = ExecutorPool.fsExecutor.asCoroutineDispatcher()
    val network: CoroutineDispatcher = ExecutorPool.networkCpuPool.asCoroutineDispatcher()
}
