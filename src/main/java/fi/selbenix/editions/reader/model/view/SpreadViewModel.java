/*
 * Presents one spread to the view layer. It either wraps an existing Spread with a model for each
 * of its pages or, for a slot ad, a synthetic one-page Spread built here. Lookups of a page by
 * side or position go through the Spread and are mapped back to this spread's page models by
 * object identity. Like the page models, it keeps its own index in the issue, which IssueViewModel
 * raises when slot ad spreads are inserted before it.
 */
package fi.selbenix.editions.reader.model.view;

import android.graphics.Rect;

import fi.selbenix.common.Orientation;
import fi.selbenix.editions.reader.model.Page;
import fi.selbenix.editions.reader.model.Size;
import fi.selbenix.editions.reader.model.SlotAdInfo;
import fi.selbenix.editions.reader.model.Spread;

import java.util.ArrayList;
import java.util.List;

public class SpreadViewModel {
    private final Spread mSpread;
    private final List<PageViewModel> mPageViewModels;
    private final SlotAdInfo mSlotAdInfo;

    /**
     * Kept apart from mSpread's index so that insertions can shift it without changing the Spread.
     */
    private int mIndexInIssue;

    SpreadViewModel(Spread spread, IssueViewModel issueViewModel) {
        mSpread = spread;
        // The page models are created here with this spread as their owner, so IssueViewModel
        // later finds these same instances through getPageViewModelForPage.
        mPageViewModels = createPageViewModels(spread.getPages(), issueViewModel);
        mSlotAdInfo = null;

        mIndexInIssue = spread.getIndexInIssue();
    }

    /**
     * Creates a new SpreadViewModel for a slot ad info. This will contain one page with given
     * slot ad info.
     *
     * @param slotAdInfo     SlotAdInfo represented by this spread view model.
     * @param indexInIssue   The index in the issue for this spread.
     * @param pageIndex      The index of the page for this spread view model. This will be
     *                       the first page of the created spread.
     * @param issueViewModel IssueViewModel containing this spread.
     */
    SpreadViewModel(SlotAdInfo slotAdInfo, int indexInIssue, int pageIndex, IssueViewModel issueViewModel) {
        mPageViewModels = new ArrayList<>();

        // The page model is created before mSpread exists, and its constructor only stores this
        // reference.
        PageViewModel pageViewModel = new PageViewModel(slotAdInfo, pageIndex, this, issueViewModel);
        mPageViewModels.add(pageViewModel);

        mSpread = new Spread();
        mSpread.setIndexInIssue(indexInIssue);
        mSpread.setForcedPageOrientation(Orientation.INVALID);
        // Making the synthetic page the left page is what lets getLeftPage, and through it
        // IssueViewModel.addSlotInfos, find its model.
        mSpread.setLeftPage(pageViewModel.getPage());
        mSpread.setIssue(issueViewModel.getIssue());

        mSlotAdInfo = slotAdInfo;

        mIndexInIssue = indexInIssue;
    }

    /* Internals */

    private List<PageViewModel> createPageViewModels(List<Page> pages, IssueViewModel issueViewModel) {
        List<PageViewModel> pageViewModels = new ArrayList<>();
        for (Page page : pages) {
            pageViewModels.add(new PageViewModel(page, this, issueViewModel));
        }
        return pageViewModels;
    }

    /* Package private */

    PageViewModel getPageViewModelForPage(Page page) {
        if (page == null) {
            return null;
        }

        for (PageViewModel pageViewModel : mPageViewModels) {
            // Compares by reference, not by GUID, so only Page objects held by this spread's
            // models match. A null input or a page from another spread gives null.
            if (pageViewModel.getPage() == page) {
                return pageViewModel;
            }
        }

        return null;
    }

    /* Public fields */

    public Spread getSpread() {
        return mSpread;
    }

    public boolean hasForcedPageOrientation() {
        return mSpread.hasForcedPageOrientation();
    }

    public Orientation getForcedPageOrientation() {
        return mSpread.getForcedPageOrientation();
    }

    public List<PageViewModel> getPages() {
        return mPageViewModels;
    }

    public PageViewModel getLeftPage() {
        // A null page from the Spread yields null here.
        return getPageViewModelForPage(mSpread.getLeftPage());
    }

    public PageViewModel getRightPage() {
        return getPageViewModelForPage(mSpread.getRightPage());
    }

    public PageViewModel getFirstPage() {
        return getPageViewModelForPage(mSpread.getFirstPage());
    }

    public PageViewModel getLastPage() {
        return getPageViewModelForPage(mSpread.getLastPage());
    }

    public Rect frameForPage(PageViewModel pageViewModel, Size scrollViewSize, Orientation orientation, boolean useMinimumWidth, boolean constrainPageSizeToTextWidth, boolean cropWhiteSpace, boolean constrainPageSizeToTextHeight) {
        // Passes the wrapped Page, so the frame comes from the Spread's own layout of that page.
        return mSpread.frameForPage(pageViewModel.getPage(), scrollViewSize, orientation, useMinimumWidth, constrainPageSizeToTextWidth, cropWhiteSpace, constrainPageSizeToTextHeight);
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public boolean getShouldUseLandscapeLayoutForThumbnails() {
        return mSpread.getShouldUseLandscapeLayoutForThumbnails();
    }

    public int getPageCount() {
        return mSpread.getPageCount();
    }

    /* Package private  */

    void incrementIndexInIssue() {
        // Called by IssueViewModel.addSlotInfos for each spread after an inserted slot ad spread.
        mIndexInIssue++;
    }

    public boolean isSlotAdSpread() {
        return mSlotAdInfo != null;
    }

    public boolean noAdsAfter() {
        return getLastPage().getPage().isNoAdsAfter();
    }

    /**
     * Invalidates the slot ad flight for this slot ad spread.
     */
    void invalidateSlotAdFlight() {
        // Regular spreads hold no flight, so nothing is invalidated. For slot ad spreads, the
        // reflective call logs a failure instead of throwing.
        if (mSlotAdInfo == null) {
            return;
        }

        AdsPrivateApi.invalidateSlotAdFlight(mSlotAdInfo.getSlotAdFlight());
    }

    /* Debug */

    @Override
    public String toString() {
        return "SpreadViewModel{" +
                "mSpread=" + mSpread +
                ", mPageViewModels=" + mPageViewModels +
                ", mSlotAdInfo=" + mSlotAdInfo +
                ", mIndexInIssue=" + mIndexInIssue +
                '}';
    }
}
