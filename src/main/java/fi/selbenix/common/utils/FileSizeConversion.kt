/*
 * Binary size conversions. Working in Long avoids Int overflow, e.g. 4.gigabytes() is 4294967296.
 */
package fi.selbenix.common.utils

fun Int.megabytes(): Long {
    return kilobytes() * 1024
}

fun Int.gigabytes(): Long {
    return megabytes() * 1024
}

fun Int.kilobytes(): Long {
    return this.toLong() * 1024
}
