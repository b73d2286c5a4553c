package fi.selbenix.common

/** A value a callee can set for its caller (an out parameter). */
class Mutable<T>(var value: T)

/** A boolean a callback can set and read back. */
class MutableBoolean(var value: Boolean)
