/*
 * Thin wrappers over kotlinx.coroutines builders that run a block with the CoroutineScope receiver
 * of the builder they call, or on a dispatcher made from an Executor.
 */
package fi.selbenix.common.coroutines

import java.util.concurrent.Executor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Use this to turn [Executor] to [CoroutineContext].
 */
suspend fun <T> withExecutorContext(
    executor: Executor,
    block: suspend CoroutineScope.() -> T,
): T {
    // A new dispatcher is made on each call, and the executor is not shut down when the block
    // finishes.
    return withContext(executor.asCoroutineDispatcher(), block)
}

/**
 * The coroutine is a child of this scope, so cancelling the scope cancels the block.
 */
fun CoroutineScope.launchWithOuterScope(block: suspend CoroutineScope.() -> Unit): Job = launch {
    block()
}

fun <T : Any?> CoroutineScope.asyncWithOuterScope(block: suspend CoroutineScope.() -> T): Deferred<T> = async {
    block()
}

suspend fun <T> withOuterScopeContext(context: CoroutineContext, block: suspend CoroutineScope.() -> T) = withContext(context, block)

/**
 * Blocks the calling thread until the block finishes, then returns its result.
 */
fun <T> runBlockingWithOuterScope(block: suspend CoroutineScope.() -> T) = runBlocking {
    block()
}
