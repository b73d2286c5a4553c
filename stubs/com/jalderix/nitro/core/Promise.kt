// Stand-in for the Nitro module system (react-native-nitro-modules, a host whose runtime is native): the called members only.
package com.jalderix.nitro.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/** A promise handed to JavaScript: settled once, by resolve or reject; listeners hear the outcome. */
class Promise<T> {
  private var result: Result<T>? = null
  private val listeners = mutableListOf<(Result<T>) -> Unit>()

  fun resolve(result: T) = settle(Result.success(result))

  fun reject(error: Throwable) = settle(Result.failure(error))

  private fun settle(outcome: Result<T>) {
    val toCall = synchronized(this) {
      if (result != null) return
      result = outcome
      listeners.toList()
    }
    toCall.forEach { it(outcome) }
  }

  private fun listen(listener: (Result<T>) -> Unit): Promise<T> {
    val outcome = synchronized(this) { result ?: return this.also { listeners.add(listener) } }
    listener(outcome)
    return this
  }

  fun then(listener: (result: T) -> Unit) = listen { it.onSuccess(listener) }

  fun catch(listener: (error: Throwable) -> Unit) = listen { it.onFailure(listener) }

  /** Waits for the outcome in a coroutine. */
  suspend fun await(): T = suspendCancellableCoroutine { c -> listen { c.resumeWith(it) } }

  companion object {
    /** Runs [run] in a coroutine and settles the promise with what it returns or throws. */
    fun <T> async(scope: CoroutineScope = CoroutineScope(Dispatchers.Default), run: suspend () -> T): Promise<T> {
      val promise = Promise<T>()
      scope.launch {
        try {
          promise.resolve(run())
        } catch (e: Throwable) {
          promise.reject(e)
        }
      }
      return promise
    }
  }
}
