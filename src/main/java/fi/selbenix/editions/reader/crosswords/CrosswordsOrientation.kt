/*
 * Selects which neighbor links a word walk follows.
 */
package fi.selbenix.editions.reader.crosswords

enum class CrosswordsOrientation { VERTICAL, HORIZONTAL }
