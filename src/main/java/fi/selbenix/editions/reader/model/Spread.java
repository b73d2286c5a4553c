package fi.selbenix.editions.reader.model;

import android.graphics.Rect;

import fi.selbenix.common.Orientation;

import java.util.ArrayList;
import java.util.List;

/**
 * One or two pages shown side by side. A lone page is the left one unless the metadata says
 * side="right" (a cover).
 */
public class Spread {
    private int mIndexInIssue;
    private Orientation mForcedPageOrientation;
    private Page mLeftPage;
    private Page mRightPage;
    private Issue mIssue;

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public void setIndexInIssue(int indexInIssue) {
        mIndexInIssue = indexInIssue;
    }

    public boolean hasForcedPageOrientation() {
        return mForcedPageOrientation != null;
    }

    public Orientation getForcedPageOrientation() {
        return mForcedPageOrientation;
    }

    public void setForcedPageOrientation(Orientation orientation) {
        mForcedPageOrientation = orientation;
    }

    public Page getLeftPage() {
        return mLeftPage;
    }

    public void setLeftPage(Page page) {
        mLeftPage = page;
    }

    public Page getRightPage() {
        return mRightPage;
    }

    void setRightPage(Page page) {
        mRightPage = page;
    }

    public Issue getIssue() {
        return mIssue;
    }

    public void setIssue(Issue issue) {
        mIssue = issue;
    }

    public List<Page> getPages() {
        List<Page> pages = new ArrayList<>();
        if (mLeftPage != null) pages.add(mLeftPage);
        if (mRightPage != null) pages.add(mRightPage);
        return pages;
    }

    public Page getFirstPage() {
        return mLeftPage != null ? mLeftPage : mRightPage;
    }

    public Page getLastPage() {
        return mRightPage != null ? mRightPage : mLeftPage;
    }

    public int getPageCount() {
        return getPages().size();
    }

    public boolean getShouldUseLandscapeLayoutForThumbnails() {
        return getPageCount() == 2;
    }

    /**
     * The page's frame in a view of the given size: a two-page spread is laid out side by side at
     * one height, except in one-page layout (constrainPageSizeToTextWidth), where each page is
     * alone; either way scaled to fit and centred. The metadata has no text or white space boxes,
     * so the other flags change nothing.
     */
    public Rect frameForPage(Page page, Size scrollViewSize, Orientation orientation, boolean useMinimumWidth,
                             boolean constrainPageSizeToTextWidth, boolean cropWhiteSpace,
                             boolean constrainPageSizeToTextHeight) {
        List<Page> pages = new ArrayList<>();
        if (getPageCount() == 2 && !constrainPageSizeToTextWidth) {
            pages.addAll(getPages());
        } else {
            pages.add(page);
        }
        float width = 0;
        float height = 1;
        float offset = 0;
        for (Page p : pages) {
            Size size = p.getPageOrientation(orientation).getPageSize();
            if (p == page) offset = width;
            width += size.width / size.height;
        }
        float scale = Math.min(scrollViewSize.width / width, scrollViewSize.height / height);
        float left = (scrollViewSize.width - width * scale) / 2 + offset * scale;
        float top = (scrollViewSize.height - height * scale) / 2;
        Size own = page.getPageOrientation(orientation).getPageSize();
        return new Rect(Math.round(left), Math.round(top),
                Math.round(left + own.width / own.height * scale), Math.round(top + scale));
    }
}
