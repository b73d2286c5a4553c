package fi.selbenix.common

/** A value a callee can set for its caller (an out parameter). */
class Mutable<T>(var value: T)
