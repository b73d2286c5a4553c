/*
 * Creates the shared executors once, on first access: two single-thread queues, a cached pool, a
 * fixed pool of ten threads and the UI executor.
 */
package fi.selbenix.common

import java.util.concurrent.Executor
import java.util.concurrent.Executors

object ExecutorPool {
    val uiExecutor: Executor = UiThreadExecutor
    val cpuExecutor: Executor = Executors.newSingleThreadExecutor()
    val cpuPoolExecutor: Executor = Executors.newCachedThreadPool()
    val fsExecutor: Executor = Executors.newSingleThreadExecutor()
    val networkCpuPool: Executor = Executors.newFixedThreadPool(10)
}
