/*
 * Wraps a reducer so each run reports the action and resulting value, here through debug logging.
 */
package fi.selbenix.common.reducerstore

import fi.selbenix.common.Log

internal fun <Value, Action> Reducer<Value, Action>.logging(): Reducer<Value, Action> =
    debug { action, value -> Log.debug(
        """Reducer run:
            |Action: $action
            |Value: $value
            |------------------------------------------
            """.trimMargin()
    ) }
    
internal fun <Value, Action> Reducer<Value, Action>.debug(
    f: (action: Action, value: Value) -> Unit
): Reducer<Value, Action> =
    Reducer { value: Value, action: Action ->
        val (nextValue, effects) = run(value, action)
        // Inserted at index 0 so the report runs before the reducer's own effects; it never calls
        // its callback, so no action results.
        nextValue to effects.toMutableList().apply { add(0, Effect { f(action, nextValue) }) }
    }
