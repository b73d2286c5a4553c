/*
 * Pairs the value before and after one reducer run in ReducerStore.
 */
package fi.selbenix.common.reducerstore

data class StoreValueChange<Value>(val old: Value, val new: Value)
