/*
 * Turns an issue's presentation info into the reader's own model, made of an ordered list of
 * spread models plus an edition. The spreads are built first, and the page numbers are counted as
 * they go. The page list is then flattened out of those spreads. That page list feeds both the
 * edition and the lookup of each table-of-contents article's page label. Every page is read from
 * its portrait orientation. The page-file paths come from a private helper, which fails hard when
 * a page has no thumbnail.
 */
package fi.selbenix.editions.reader.editions

import androidx.compose.ui.unit.IntSize

import fi.selbenix.ads.AdManager
import fi.selbenix.ads.hasLoadedAdInternal
import fi.selbenix.common.Orientation
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.model.PageOrientation
import fi.selbenix.editions.reader.model.view.IssueViewModel

import java.util.UUID

/**
 * Passes the issue's getters to LegacyEdition by position, so the argument order here must match
 * that constructor. Pages and articles come from the caller, not from the issue.
 */
internal fun issueToEdition(issue: IssueViewModel, pages: List<Page>, articles: List<LegacyArticle>): LegacyEdition {
    return LegacyEdition(
        issue.getID(),
        issue.getTitle(),
        issue.getProductName(),
        issue.getProductTag(),
        pages,
        issue.getAdSlotName(),
        articles,
        issue.getIssue().getMaximumZoomFactor(),
    )
}

/**
 * Ads are only kept when adManager reports them loaded, so a null adManager drops every ad that
 * has an id. A guid that is not a valid UUID makes UUID.fromString throw, which aborts the whole
 * conversion.
 */
internal fun presentationInfoToEditionsReaderModel(info: EditionsReader.IssuePresentationInfo, adManager: AdManager?): EditionsReaderModel {
    val issue = info.getIssue()
    val spreads = issue.getSpreads()
    // Page numbers start at 1
    var index = 0
    // The when branches are checked in order: a two-page spread is tested first, then an ad first
    // page, then left-only (Back), then right-only (Cover). A spread that matches none of these is
    // dropped by mapNotNull. The index is only bumped for real pages, so ads take no number. For
    // example, cover, ad, spread gives pages numbered 1, 2, 3.
    val editionsSpreads = spreads.mapNotNull { spread ->
        val left = spread.getLeftPage()
        val right = spread.getRightPage()
        when {
            left != null && right != null -> {
                // Portrait is always used here, even for a two-page spread, so landscape-only data
                // is never read.
                val leftPageOrientation = left.getPageOrientation(Orientation.PORTRAIT)
                val rightPageOrientation = right.getPageOrientation(Orientation.PORTRAIT)

                val leftPageSize = leftPageOrientation.getPageSize()
                val rightPageSize = rightPageOrientation.getPageSize()

                // A missing original size becomes 0 by 0 rather than null, so readers of
                // originalSize must treat zero as "unknown".
                val leftOriginalPageSize = leftPageOrientation.getOriginalPageSize()
                val rightOriginalPageSize = rightPageOrientation.getOriginalPageSize()

                // Left is built before right so that the two ++index calls give the left page the
                // lower number.
                EditionsSpreadModel.Spread(
                    left = Page(
                        id = UUID.fromString(left.getGuid()),
                        pageNumber = ++index,
                        title = left.getTitle(),
                        kicker = left.getKicker(),
                        analyticsId = left.getAnalyticsID(),
                        size = IntSize(leftPageSize.width.toInt(), leftPageSize.height.toInt()),
                        originalSize = IntSize(
                            width = leftOriginalPageSize?.width?.toInt() ?: 0,
                            height = leftOriginalPageSize?.height?.toInt() ?: 0,
                        ),
                        paths = orientationToEditionPageFilePaths(leftPageOrientation),
                        noAdsAfter = left.getPage().isNoAdsAfter(),
                        crosswordsModel = leftPageOrientation.getCrosswords(),
                        links = leftPageOrientation.getLinks()?.map { link ->
                            EditionsLink.fromLegacyLink(
                                pageId = left.getGuid(),
                                link = link,
                            )
                        },
                    ),
                    right = Page(
                        id = UUID.fromString(right.getGuid()),
                        pageNumber = ++index,
                        title = right.getTitle(),
                        kicker = right.getKicker(),
                        analyticsId = right.getAnalyticsID(),
                        size = IntSize(rightPageSize.width.toInt(), rightPageSize.height.toInt()),
                        originalSize = IntSize(
                            width = rightOriginalPageSize?.width?.toInt() ?: 0,
                            height = rightOriginalPageSize?.height?.toInt() ?: 0,
                        ),
                        paths = orientationToEditionPageFilePaths(rightPageOrientation),
                        noAdsAfter = right.getPage().isNoAdsAfter(),
                        crosswordsModel = rightPageOrientation.getCrosswords(),
                        links = rightPageOrientation.getLinks()?.map { link ->
                            EditionsLink.fromLegacyLink(
                                pageId = right.getGuid(),
                                link = link,
                            )
                        },
                    ),
                )
            }

            // This test runs after the two-page case, so an ad flag only matters for spreads that
            // lack a left or a right page. It also runs before the single-page cases, so an ad
            // page is never turned into a Back or a Cover.
            spread.getFirstPage().isAdPage() -> {
                val adID = spread.getFirstPage().getAdID()
                val slotAdFlight = spread.getFirstPage().getSlotAdFlight()
                // An ad with neither an id nor a flight is dropped. An ad with an id is kept only
                // if the manager has it loaded in the issue's ad container. An ad with no id but a
                // slot flight skips the loaded check and is kept with adId null.
                if (adID == null && slotAdFlight == null) {
                    null
                } else if (adID != null && !(adManager?.let { manager -> manager.hasLoadedAdInternal(adID, issue.getAdsContainerPath()) } ?: false)) {
                    // A static ad that has not been loaded is left out
                    null
                } else {
                    // adId may be null here, as long as slotAdFlight is set.
                    EditionsSpreadModel.Ad(
                        EditionsAd.Static(
                            adId = adID,
                            containerPath = issue.getAdsContainerPath(),
                            slotAdFlight = slotAdFlight,
                        ),
                    )
                }
            }

            // Left page only: the page is wrapped as Back.
            left != null -> {
                val pageOrientation = left.getPageOrientation(Orientation.PORTRAIT)
                val pageSize = pageOrientation.getPageSize()
                val originalPageSize = pageOrientation.getOriginalPageSize()
                EditionsSpreadModel.Back(
                    Page(
                        id = UUID.fromString(left.getGuid()),
                        pageNumber = ++index,
                        title = left.getTitle(),
                        kicker = left.getKicker(),
                        analyticsId = left.getAnalyticsID(),
                        size = IntSize(pageSize.width.toInt(), pageSize.height.toInt()),
                        originalSize = IntSize(
                            width = originalPageSize?.width?.toInt() ?: 0,
                            height = originalPageSize?.height?.toInt() ?: 0,
                        ),
                        paths = orientationToEditionPageFilePaths(pageOrientation),
                        noAdsAfter = left.getPage().isNoAdsAfter(),
                        crosswordsModel = pageOrientation.getCrosswords(),
                        links = pageOrientation.getLinks()?.map { link ->
                            EditionsLink.fromLegacyLink(
                                pageId = left.getGuid(),
                                link = link,
                            )
                        },
                    ),
                )
            }

            // Right page only: the page is wrapped as Cover.
            right != null -> {
                val pageOrientation = right.getPageOrientation(Orientation.PORTRAIT)
                val pageSize = pageOrientation.getPageSize()
                val originalPageSize = pageOrientation.getOriginalPageSize()
                EditionsSpreadModel.Cover(
                    Page(
                        id = UUID.fromString(right.getGuid()),
                        pageNumber = ++index,
                        title = right.getTitle(),
                        kicker = right.getKicker(),
                        analyticsId = right.getAnalyticsID(),
                        size = IntSize(pageSize.width.toInt(), pageSize.height.toInt()),
                        originalSize = IntSize(
                            width = originalPageSize?.width?.toInt() ?: 0,
                            height = originalPageSize?.height?.toInt() ?: 0,
                        ),
                        paths = orientationToEditionPageFilePaths(pageOrientation),
                        noAdsAfter = right.getPage().isNoAdsAfter(),
                        crosswordsModel = pageOrientation.getCrosswords(),
                        links = pageOrientation.getLinks()?.map { link ->
                            EditionsLink.fromLegacyLink(
                                pageId = right.getGuid(),
                                link = link,
                            )
                        },
                    ),
                )
            }
            else -> null
        }
    }

    // The pages are flattened in the same order in which the index was bumped, so a page's
    // position plus one equals its pageNumber. If an article's first page is not in this list,
    // indexOfFirst gives -1 and the label becomes "0".
    val pages = buildList {
        editionsSpreads.forEach { spread ->
            when (spread) {
                is EditionsSpreadModel.Spread -> {
                    add(spread.left)
                    add(spread.right)
                }
                is EditionsSpreadModel.Cover -> {
                    add(spread.page)
                }
                is EditionsSpreadModel.Back -> {
                    add(spread.page)
                }
                is EditionsSpreadModel.Ad -> {
                    // Ads have no pages
                }
            }
        }
    }

    // The table-of-contents page label is the pageNumber of the article's first page, which counts
    // no ads.
    return EditionsReaderModel(
        edition = issueToEdition(issue, pages, issue.getArticlesForToc().map { article ->
            LegacyArticle(
                article.getTitle(),
                article.getAuthor(),
                article.getKicker(),
                article.getShortDescription(),
                article.getPages().map { page -> UUID.fromString(page.getGuid()) },
                (pages.indexOfFirst { it.id == UUID.fromString(article.getFirstPage().getGuid()) } + 1).toString(),
            )
        }),
        spreads = editionsSpreads,
    )
}

/**
 * Only the first thumbnail is used. If the list is empty, or its file reference or path is null,
 * error throws IllegalStateException, which stops the whole model from being built. The file
 * source comes from the page's issue, not from the orientation.
 */
private fun orientationToEditionPageFilePaths(orientation: PageOrientation): EditionPageFilePaths {
    val fileReference = orientation.getPageFileReference()
    return EditionPageFilePaths(
        fileSource = orientation.getPage().getIssue().getIssueFileSource(),
        thumbnailPath = orientation.getThumbnails().firstOrNull()?.getFileReference()?.getFilePath() ?: error("Thumbnail path not found"),
        mdfPath = fileReference.getMdfPath(),
        bitmapStorePath = fileReference.getBitmapStorePath(),
        textStorePath = fileReference.getTextStorePath(),
    )
}
