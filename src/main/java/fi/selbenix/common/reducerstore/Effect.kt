/*
 * Effects are callback-driven computations: run takes a callback and may call it any number of
 * times, and each combinator builds a new Effect whose run wraps this one's callback.
 */
package fi.selbenix.common.reducerstore

import fi.selbenix.rxjava.Scheduler

class Effect<A>(
    val run: ((A) -> Unit) -> Unit
) {
    fun <B> map(f: (A) -> B): Effect<B> =
        Effect { callback ->
            run { a: A ->
                callback(f(a))
            }
        }
    
    fun <B> flatMap(f: (A) -> Effect<B>): Effect<B> =
        Effect { callback ->
            run { a: A ->
                f(a).run { b: B -> callback(b) }
            }
        }

    /**
     * A null result from f is dropped, so callback is not called for it.
     */
    fun <B : Any> compactMap(f: A.() -> B?): Effect<B> =
        Effect { callback ->
            run { a: A ->
                f(a)?.let { callback(it) }
            }
        }
    
    fun receiveOn(scheduler: Scheduler): Effect<A> =
        Effect { callback ->
            run { a: A ->
                scheduler.scheduleDirect { callback(a) }
            }
        }
    
    companion object {
        fun <A> action(action: A): Effect<A> = Effect { it(action) }
    }
}
