/*
 * Turns callback-style work and groups of Singles into Single values. fromClosure adapts a
 * function that reports through two callbacks, all runs a block once every Single in a list has
 * succeeded, and the zipToTuple overloads combine two to seven Singles into one tuple. The tuple
 * holds their values in argument order.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.utils.Tuple4
import fi.selbenix.common.utils.Tuple5
import fi.selbenix.common.utils.Tuple6
import fi.selbenix.common.utils.Tuple7
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleSource

object Singles {

    /**
     * The closure receives the emitter's success and error callbacks. Because of cache(), it runs
     * only on the first subscription, and later subscribers get the same stored result.
     */
    fun <T> fromClosure(closure: ((T) -> Unit, (Throwable) -> Unit) -> Unit): Single<T> {
        return Single.create<T> { emitter ->
            closure(emitter::onSuccess, emitter::onError)
        }.cache()
    }

    /**
     * Runs the specified actions together and calls the specified callback when all finished
     */
    fun all(singles: List<SingleSource<out Any>>, block: Array<out Any>.() -> Unit) {
        // The array given to block holds the values in list order. subscribe() is given no
        // handlers and its Disposable is dropped, so block runs only if every source succeeds.
        Single.zip(singles) {
            it.block()
        }.subscribe()
    }

    /**
     * Each overload emits only after all sources succeed. The first error from any source ends it
     * instead.
     */
    fun <T1, T2> zipToTuple(s1: Single<T1>, s2: Single<T2>): Single<Pair<T1, T2>> =
        Single.zip(s1, s2) { v1, v2 -> Pair(v1, v2) }

    fun <T1, T2, T3> zipToTuple(s1: Single<T1>, s2: Single<T2>, s3: Single<T3>): Single<Triple<T1, T2, T3>> =
        Single.zip(s1, s2, s3) { v1, v2, v3 -> Triple(v1, v2, v3) }

    fun <T1, T2, T3, T4> zipToTuple(s1: Single<T1>, s2: Single<T2>, s3: Single<T3>, s4: Single<T4>): Single<Tuple4<T1, T2, T3, T4>> =
        Single.zip(s1, s2, s3, s4) { v1, v2, v3, v4 -> Tuple4(v1, v2, v3, v4) }

    fun <T1, T2, T3, T4, T5> zipToTuple(s1: Single<T1>, s2: Single<T2>, s3: Single<T3>, s4: Single<T4>, s5: Single<T5>): Single<Tuple5<T1, T2, T3, T4, T5>> =
        Single.zip(s1, s2, s3, s4, s5) { v1, v2, v3, v4, v5 -> Tuple5(v1, v2, v3, v4, v5) }

    fun <T1, T2, T3, T4, T5, T6> zipToTuple(s1: Single<T1>, s2: Single<T2>, s3: Single<T3>, s4: Single<T4>, s5: Single<T5>, s6: Single<T6>):
            Single<Tuple6<T1, T2, T3, T4, T5, T6>> =
        Single.zip(s1, s2, s3, s4, s5, s6) { v1, v2, v3, v4, v5, v6 -> Tuple6(v1, v2, v3, v4, v5, v6) }

    fun <T1, T2, T3, T4, T5, T6, T7> zipToTuple(s1: Single<T1>, s2: Single<T2>, s3: Single<T3>, s4: Single<T4>, s5: Single<T5>, s6: Single<T6>, s7: Single<T7>):
            Single<Tuple7<T1, T2, T3, T4, T5, T6, T7>> =
        Single.zip(s1, s2, s3, s4, s5, s6, s7) { v1, v2, v3, v4, v5, v6, v7 -> Tuple7(v1, v2, v3, v4, v5, v6, v7) }
}
