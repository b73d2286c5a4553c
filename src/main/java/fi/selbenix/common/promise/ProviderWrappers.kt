/*
 * Waits for the first Optional with a non-null value and emits that value unwrapped.
 */
package fi.selbenix.common.promise

import fi.selbenix.common.Optional
import fi.selbenix.rxjava.Single

fun <T1 : Optional<T2>, T2> ProviderCurrentValueWrapper<T1>.nonNullSingle(): Single<T2> =
    this.observable.filter {
        it.value != null
    }.take(1)
        .map { it.value!! }
        .singleOrError()
