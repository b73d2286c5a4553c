/*
 * Lists the analytics events, each carrying a fixed human-readable id string. They cover opening
 * an issue, page and grid navigation, rotation, opening and closing the contents list, opening
 * links, destroying the reading activity and starting a crossword.
 */
package fi.selbenix.editions

enum class AnalyticsEventId(val id: String) {
    EVENT_DID_BEGIN_READING("Opened issue"),
    EVENT_DID_NAVIGATE_TO_PAGE("Did navigate to page"),
    EVENT_DID_NAVIGATE_TO_PAGE_GRID_VIEW("Did navigate to page grid view"),
    EVENT_DID_ROTATE_TO_ORIENTATION("Did rotate to orientation"),
    EVENT_DID_OPEN_TOC_LIST("Did open TOC list"),
    EVENT_DID_CLOSE_TOC_LIST("Did close TOC list"),
    EVENT_DID_OPEN_LINK("Page did open link"),
    EVENT_DID_DESTROY_READING_ACTIVITY("Did destroy reading activity"),
    EVENT_DID_START_FILLING_CROSSWORD("Did start filling crossword");
}
