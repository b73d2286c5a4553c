/*
 * Defines analytics event names and the attribute keys that go with them as string constants,
 * grouped by their EVENT_ and ATTRIBUTE_ prefixes. The object holds no state or behavior beyond
 * these values.
 */
package fi.selbenix.editions

/**
 * Suppresses unused warnings, since these constants are referenced from outside this object.
 */
@Suppress("unused")
public object EditionEventKeys {
    /**
     * Each const val string is inlined into callers at compile time, so changing a value requires
     * recompiling those callers.
     */
    public const val EVENT_DID_OPEN_ISSUE: String = "Opened issue"
    public const val EVENT_DID_NAVIGATE_TO_PAGE: String = "Did navigate to page"
    public const val EVENT_DID_OPEN_LINK: String = "Page did open link"
    public const val EVENT_DID_ROTATE_TO_ORIENTATION: String = "Did rotate to orientation"
    public const val EVENT_DID_NAVIGATE_TO_PAGE_GRID_VIEW: String = "Did navigate to page grid view"
    public const val EVENT_DID_OPEN_TOC_LIST: String = "Did open TOC list"
    public const val EVENT_DID_CLOSE_TOC_LIST: String = "Did close TOC list"
    public const val EVENT_DID_START_FILLING_CROSSWORD: String = "Did start filling crossword"
    public const val EVENT_DID_DESTROY_READING_ACTIVITY: String = "Did destroy reading activity"

    /**
     * Receivers see the string values, such as "IssuePageNumber", not the constant names.
     */
    public const val ATTRIBUTE_URL: String = "URL"
    public const val ATTRIBUTE_CONTENT_PAGE_NUMBER: String = "IssueContentPageNumber"
    public const val ATTRIBUTE_PAGE_NUMBER: String = "IssuePageNumber"
    public const val ATTRIBUTE_ISSUE_NAME: String = "IssueName"
    public const val ATTRIBUTE_ISSUE_GUID: String = "IssueGuid"
    public const val ATTRIBUTE_ISSUE_PAGE_GUID: String = "IssuePageGuid"
    public const val ATTRIBUTE_PAGE_ANALYTICS_ID: String = "PageAnalyticsID"
    public const val ATTRIBUTE_PAGE_CATEGORY: String = "IssuePageCategory"
    public const val ATTRIBUTE_ISSUE_PAGE_COUNT: String = "IssuePageCount"
    public const val ATTRIBUTE_PAGE_TITLE: String = "IssuePageTitle"
    public const val ATTRIBUTE_PAGE_VIEW_DURATION: String = "PageViewDuration"
    public const val ATTRIBUTE_PRODUCT_NAME: String = "ProductName"
    public const val ATTRIBUTE_PRODUCT_TAG: String = "ProductTag"

    /**
     * Deprecated constants still compile, but every use emits a warning carrying this message.
     */
    @Deprecated(message = "The organization attribute is no longer used and will be removed in a future SDK release")
    public const val ATTRIBUTE_ORGANIZATION: String = "Organization"

    @Deprecated(message = "The product attribute is no longer used and will be removed in a future SDK release")
    public const val ATTRIBUTE_PRODUCT: String = "Product"
}
