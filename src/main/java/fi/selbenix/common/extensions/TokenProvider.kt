/*
 * Wraps the callback-based token request in a Single that emits the fetched token inside Optional,
 * starting the request on the UI executor.
 */
package fi.selbenix.common.extensions

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Optional
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers

fun TokenProvider.token(reason: TokenProvider.RequestReason, trigger: TokenProvider.TokenRequestTrigger): Single<Optional<String>> {
    return Single.create<Optional<String>> { emitter ->
        this.token(reason, trigger) { fetchedToken ->
            emitter.onSuccess(Optional(fetchedToken))
        }
    }.subscribeOn(Schedulers.from(ExecutorPool.uiExecutor))
}
