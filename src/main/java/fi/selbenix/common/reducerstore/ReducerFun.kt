package fi.selbenix.common.reducerstore

/** Gives the next value for an action, and the effects to run after it. */
fun interface Reducer<Value, Action> {
    fun run(value: Value, action: Action): Pair<Value, List<Effect<Action>>>
}
