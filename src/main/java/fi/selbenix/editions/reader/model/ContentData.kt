/*
 * Holds an optional list of content links and optional crossword page data.
 */
package fi.selbenix.editions.reader.model

import fi.selbenix.editions.reader.crosswords.CrosswordsPageModel

data class ContentData(
    val links: ArrayList<ContentDataLink>?,
    val crosswords: CrosswordsPageModel?,
)
