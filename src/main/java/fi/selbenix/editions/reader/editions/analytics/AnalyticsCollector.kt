/*
 * Holds the callback run when the reader starts filling a crossword on a page.
 */
package fi.selbenix.editions.reader.editions.analytics

import fi.selbenix.editions.reader.editions.Page

class AnalyticsCollector(
    val didStartFillingCrossword: (page: Page) -> Unit
)
