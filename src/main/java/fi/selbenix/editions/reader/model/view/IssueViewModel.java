/*
 * Wraps an Issue with view models for its spreads and pages and forwards most queries to the
 * Issue. Spread models are built first, and each one creates models for its own pages. The
 * issue-wide page list then reuses those same page objects, found by identity, so both lists share
 * instances. addSlotInfos later inserts one-page slot ad spreads into both lists and shifts the
 * indexes of everything after them, while the Issue's own lists stay as they were.
 */
package fi.selbenix.editions.reader.model.view;

import fi.selbenix.common.Orientation;
import fi.selbenix.editions.reader.model.Article;
import fi.selbenix.editions.reader.model.Issue;
import fi.selbenix.editions.reader.model.IssueFileSource;
import fi.selbenix.editions.reader.model.Page;
import fi.selbenix.editions.reader.model.Size;
import fi.selbenix.editions.reader.model.SlotAdInfo;
import fi.selbenix.editions.reader.model.Spread;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IssueViewModel {
    private final Issue mIssue;

    /**
     * Both are ArrayLists that addSlotInfos inserts into after construction.
     */
    private final List<SpreadViewModel> mSpreads;
    private final List<PageViewModel> mPages;

    public IssueViewModel(Issue issue) {
        mIssue = issue;

        // mSpreads must be assigned before createPageViewModels runs, since that method searches
        // it. The spread and page models receive this instance before mPages is set, and the
        // SpreadViewModel and PageViewModel constructors only store it.
        mSpreads = createSpreadViewModels(issue.getSpreads(), this);
        mPages = createPageViewModels(issue.getPages());
    }

    /* Internals */

    private List<SpreadViewModel> createSpreadViewModels(List<Spread> spreads,
                                                         IssueViewModel issueViewModel) {
        List<SpreadViewModel> spreadViewModels = new ArrayList<>();
        for (Spread spread : spreads) {
            spreadViewModels.add(new SpreadViewModel(spread, issueViewModel));
        }
        return spreadViewModels;
    }

    private List<PageViewModel> createPageViewModels(List<Page> pages) {
        List<PageViewModel> pageViewModels = new ArrayList<>();
        for (Page page : pages) {
            PageViewModel pageViewModel = null;
            for (SpreadViewModel spreadViewModel : mSpreads) {
                pageViewModel = spreadViewModel.getPageViewModelForPage(page);
                if (pageViewModel != null) {
                    break;
                }
            }
            // Every page of the issue must be held, as the same object, by some spread, or
            // construction fails here.
            if (pageViewModel == null) {
                throw new IllegalStateException("No page view model found for page.");
            }

            pageViewModels.add(pageViewModel);
        }
        return pageViewModels;
    }

    /* Fields */

    public boolean supportsPortrait() {
        return mIssue.supportsPortrait();
    }

    public boolean supportsLandscape() {
        return mIssue.supportsLandscape();
    }

    public boolean usesSpreadLayout() {
        return mIssue.usesSpreadLayout();
    }

    public Issue getIssue() {
        return mIssue;
    }

    public String getID() {
        return mIssue.getID();
    }

    public String getTitle() {
        return mIssue.getTitle();
    }

    public String getProductName() {
        return mIssue.getProductName();
    }

    public String getProductTag() {
        return mIssue.getProductTag();
    }

    public String getProduct() {
        return mIssue.getProduct();
    }

    public Date getPublishDate() {
        return mIssue.getPublishDate();
    }

    public String getGuid() {
        return mIssue.getGUID();
    }

    public SpreadViewModel[] getSpreads() {
        return mSpreads.toArray(new SpreadViewModel[mSpreads.size()]);
    }

    public SpreadViewModel getSpread(int spreadIndex) {
        return mSpreads.get(spreadIndex);
    }

    public PageViewModel getPage(int pageIndex) {
        return mPages.get(pageIndex);
    }

    public PageViewModel getPage(Page page) {
        // Matches on GUID rather than on identity as the constructor does, so a different Page
        // object with the same GUID still finds its model. Returns null when no page matches.
        for (PageViewModel pageViewModel : mPages) {
            if (page.getGuid().equals(pageViewModel.getPage().getGuid())) {
                return pageViewModel;
            }
        }
        return null;
    }

    public int pageCount() {
        return mPages.size();
    }

    public int spreadCount() {
        return mSpreads.size();
    }

    public Size sizeOfGridThumbnailInOrientation(Orientation orientation) {
        return mIssue.sizeOfGridThumbnailInOrientation(orientation);
    }

    public File getAdsContainerPath() {
        return mIssue.getAdsContainerPath();
    }

    public IssueFileSource getIssueFileSource() {
        return mIssue.getIssueFileSource();
    }

    public String getAdSlotName() {
        return mIssue.getAdSlotName();
    }

    public List<Article> getArticlesForToc() {
        ArrayList<Article> articles = mIssue.getArticlesForToc();
        // A missing table of contents becomes a new empty list, so callers never receive null.
        if (articles == null) {
            articles = new ArrayList<>();
        }

        return articles;
    }

    /**
     * Adds given slot ad infos as dynamic pages. Pages will be placed as the first page on given
     * index in spread.
     *
     * @param slotAdInfos List of slot ad infos to insert.
     */
    public void addSlotInfos(List<SlotAdInfo> slotAdInfos) {
        // Each earlier insertion in this loop shifts later spreads by one, so currentCount turns
        // the slot's spread index into a current one. For slots at spreads 3 and 5, the first goes
        // in at 3 and the second at 5 + 1 = 6, just before what was spread 5.
        int currentCount = 0;

        for (SlotAdInfo slotAdInfo : slotAdInfos) {
            int insertSpreadIndex = slotAdInfo.getSpreadIndex() + currentCount;
            // The new page takes the issue index of the first page of the spread it displaces, so
            // it lands just before that spread's pages in mPages. An index at or past the end of
            // mSpreads throws IndexOutOfBoundsException.
            int insertPageIndex = mSpreads.get(insertSpreadIndex).getFirstPage().getIndexInIssue();

            SpreadViewModel spreadViewModel = new SpreadViewModel(slotAdInfo, insertSpreadIndex, insertPageIndex, this);
            mPages.add(insertPageIndex, spreadViewModel.getLeftPage());
            mSpreads.add(insertSpreadIndex, spreadViewModel);

            // Increment other spreads and pages indexes.
            for (int i = insertSpreadIndex + 1; i < mSpreads.size(); i++) {
                // Every spread after the new one, and each of its pages, moves one place later
                // because exactly one page was inserted.
                SpreadViewModel spread = mSpreads.get(i);
                spread.incrementIndexInIssue();
                for (PageViewModel pageViewModel : spread.getPages()) {
                    pageViewModel.incrementIndexInIssue();
                }
            }

            currentCount++;
        }
    }

    /**
     * Invalidates all slot ad flights in SpreadViewModels.
     */
    public void invalidateSlotAdFlights() {
        for (SpreadViewModel spread : mSpreads) {
            // Regular spreads hold no flight, and failures during invalidation are logged rather
            // than thrown.
            if (spread.isSlotAdSpread()) {
                spread.invalidateSlotAdFlight();
            }
        }
    }

    @Override
    public String toString() {
        return "IssueViewModel{" +
                "mIssue=" + mIssue +
                ", mSpreads=" + mSpreads +
                ", mPages=" + mPages +
                '}';
    }
}
