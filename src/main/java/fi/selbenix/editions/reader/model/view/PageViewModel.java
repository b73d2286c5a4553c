/*
 * Presents one page of an issue to the view layer. It either wraps an existing Page or, for a slot
 * ad, a synthetic Page built here with placeholder 1x1 orientation sizes and thumbnails. It keeps
 * links to its spread and issue view models and its own index in the issue, which IssueViewModel
 * raises when slot ad pages are inserted before it; the Page's own index is left as it was. Most
 * other calls forward to the Page.
 */
package fi.selbenix.editions.reader.model.view;

import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Orientation;
import fi.selbenix.editions.reader.model.Article;
import fi.selbenix.editions.reader.model.HtmlOverlay;
import fi.selbenix.editions.reader.model.Page;
import fi.selbenix.editions.reader.model.PageOrientation;
import fi.selbenix.editions.reader.model.Size;
import fi.selbenix.editions.reader.model.SlotAdInfo;
import fi.selbenix.editions.reader.model.Thumbnail;

import java.util.ArrayList;

public class PageViewModel {

    private final Page mPage;
    private final SpreadViewModel mSpreadViewModel;
    private final IssueViewModel mIssueViewModel;
    private final SlotAdInfo mSlotAdInfo;

    /**
     * Kept apart from mPage's index so that slot ad insertions can shift it without changing the
     * Page.
     */
    private int mIndexInIssue;

    PageViewModel(Page page, SpreadViewModel spreadViewModel, IssueViewModel issueViewModel) {
        mPage = page;
        mSpreadViewModel = spreadViewModel;
        mIssueViewModel = issueViewModel;

        mIndexInIssue = mPage.getIndexInIssue();
        mSlotAdInfo = null;
    }

    PageViewModel(SlotAdInfo slotAdInfo, int indexInIssue, SpreadViewModel spreadViewModel, IssueViewModel issueViewModel) {
        // The synthetic page gets the issue, the slot ad flag and its index before its
        // orientations are created, and each orientation refers back to it.
        mPage = new Page();
        mPage.setIssue(issueViewModel.getIssue());
        mPage.setSlotAdPage(true);
        mPage.setIndexInIssue(indexInIssue);

        mSpreadViewModel = spreadViewModel;
        mIssueViewModel = issueViewModel;

        // Must run after mPage is set, since it writes both orientations onto mPage.
        createSlotAdPageOrientations(mPage);

        mSlotAdInfo = slotAdInfo;
        mIndexInIssue = indexInIssue;
    }

    private void createSlotAdPageOrientations(Page page) {
        mPage.setPortraitPageOrientation(createPageOrientation(Orientation.PORTRAIT, page));
        mPage.setLandscapePageOrientation(createPageOrientation(Orientation.LANDSCAPE, page));
    }

    private PageOrientation createPageOrientation(Orientation orientation, Page page) {
        PageOrientation pageOrientation = new PageOrientation();
        pageOrientation.setOrientation(orientation);
        pageOrientation.setPage(page);

        // Placeholder 1x1 sizes for the slot ad page.
        pageOrientation.setPageSize(new Size(1.0f, 1.0f));

        Thumbnail thumbnail = new Thumbnail();
        thumbnail.setSize(new Size(1.0f, 1.0f));

        ArrayList<Thumbnail> thumbnailArray = new ArrayList<>();
        thumbnailArray.add(thumbnail);
        pageOrientation.setThumbnails(thumbnailArray);

        return pageOrientation;
    }

    public Page getPage() {
        return mPage;
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public int getContentIndexInIssue() {
        // Only the Page's own ad flag counts here. Slot ad models, for which isAdPage also returns
        // true, are judged by their synthetic Page.
        if (mPage.isAdPage()) {
            return -1;
        }

        // Counts content pages in the issue's page order up to the one with this page's GUID. For
        // pages [content A, ad, content B], B gives 1, and a page that is not found gives -1.
        int contentPageCount = -1;
        for (Page page : mPage.getIssue().getPages()) {
            if (!page.isAdPage()) {
                ++contentPageCount;

                if (page.getGuid().equals(mPage.getGuid())) {
                    return contentPageCount;
                }
            }
        }
        return -1;
    }

    public int getIndexForExternalUse() {
        // One-based content number, for example 2 for B above. Ad pages and pages that are not
        // found give 0.
        return getContentIndexInIssue() + 1;
    }

    public IssueViewModel getIssue() {
        return mIssueViewModel;
    }

    public PageOrientation getPageOrientation(Orientation orientation) {
        return mPage.getPageOrientation(orientation);
    }

    public boolean isAdPage() {
        // True for ad pages of the issue and for every slot ad page model.
        return mPage.isAdPage() || mSlotAdInfo != null;
    }

    public String getAdID() {
        return mPage.getAdID();
    }

    public SlotAdFlight getSlotAdFlight() {
        return mSlotAdInfo != null ? mSlotAdInfo.getSlotAdFlight() : null;
    }

    public Size thumbnailSizeForSpreadOrientation(Orientation orientation) {
        return mPage.thumbnailSizeForSpreadOrientation(orientation);
    }

    public IntSize maximumZoomedRenderSizeForOrientation(Orientation orientation, float maxZoomedRenderScaleFactor) {
        return mPage.maximumZoomedRenderSizeForOrientation(orientation, maxZoomedRenderScaleFactor);
    }

    public Size maximumZoomedViewSizeForOrientation(Orientation orientation, float maxZoomedViewScaleFactor) {
        return mPage.maximumZoomedViewSizeForOrientation(orientation, maxZoomedViewScaleFactor);
    }

    public SpreadViewModel getSpread() {
        return mSpreadViewModel;
    }

    public String getAnalyticsID() {
        return mPage.getAnalyticsID();
    }

    public String getIndexHtmlPathUrl(HtmlOverlay htmlOverlay) {
        return htmlOverlay.getIndexHtmlPathUrl(mPage);
    }

    public String getGuid() {
        return mPage.getGuid();
    }

    public String getTitle() {
        Article article = mPage.getArticle();
        // Pages without an article have no title or kicker, so these give null.
        return (article != null) ? article.getTitle() : null;
    }

    public String getKicker() {
        Article article = mPage.getArticle();
        return (article != null) ? article.getKicker() : null;
    }

    /* Package private */

    void incrementIndexInIssue() {
        // Called by IssueViewModel.addSlotInfos for each page after an inserted slot ad page.
        mIndexInIssue++;
    }

    /* Debug */

    @Override
    public String toString() {
        return "PageViewModel{" +
                "mPage=" + mPage +
                ", mIndexInIssue=" + mIndexInIssue +
                '}';
    }
}
