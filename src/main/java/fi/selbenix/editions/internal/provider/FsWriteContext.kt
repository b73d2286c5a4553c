package fi.selbenix.editions.internal.provider

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

/** Catalog file writes (downloads saved, diffs applied) run here, one at a time. */
internal val fsWriteContext: CoroutineContext = Dispatchers.IO.limitedParallelism(1)
