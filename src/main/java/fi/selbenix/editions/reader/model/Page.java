/*
 * Wraps one page's metadata element and the PageOrientation layouts built from its portrait and
 * landscape children. Other values are read from the JSON on each getter call. The issue, article,
 * index and slot-ad flag are attached after construction. The sizing methods combine a layout's
 * page size with the static display environment and the issue's maximum zoom factor.
 */
package fi.selbenix.editions.reader.model;

import fi.selbenix.common.IntSize;
import fi.selbenix.common.Orientation;
import fi.selbenix.editions.reader.model.view.DisplayEnvironment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of an issue, with a layout per screen orientation. A page with an ad identifier is a
 * static ad page; slot-ad pages are made by the view model.
 */
public class Page {
    /**
     * The empty default lets getters on a no-arg page return their fallbacks.
     */
    private JSONObject mJSON = new JSONObject();
    private Issue mIssue;
    private Article mArticle;
    private boolean mSlotAdPage;
    private int mIndexInIssue;
    private PageOrientation mPortraitPageOrientation;
    private PageOrientation mLandscapePageOrientation;

    public Page() {
    }

    /**
     * Throws when a portrait or landscape array exists but its first item is not an object. Only
     * that first item becomes the layout.
     */
    Page(JSONObject json, Issue issue) throws Exception {
        mJSON = json;
        mIssue = issue;
        mPortraitPageOrientation = orientation(json.optJSONArray("portrait"), Orientation.PORTRAIT);
        mLandscapePageOrientation = orientation(json.optJSONArray("landscape"), Orientation.LANDSCAPE);
    }

    private PageOrientation orientation(JSONArray json, Orientation orientation) throws Exception {
        return json == null ? null : new PageOrientation(json.getJSONObject(0), orientation, this);
    }

    public Issue getIssue() {
        return mIssue;
    }

    public void setIssue(Issue issue) {
        mIssue = issue;
    }

    public void setSlotAdPage(boolean slotAdPage) {
        mSlotAdPage = slotAdPage;
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public void setIndexInIssue(int indexInIssue) {
        mIndexInIssue = indexInIssue;
    }

    public void setPortraitPageOrientation(PageOrientation pageOrientation) {
        mPortraitPageOrientation = pageOrientation;
    }

    public void setLandscapePageOrientation(PageOrientation pageOrientation) {
        mLandscapePageOrientation = pageOrientation;
    }

    /**
     * Null for an orientation the page has no layout for. INVALID (the orientation a slot-ad
     * spread forces) takes the layout the page has, portrait first.
     */
    public PageOrientation getPageOrientation(Orientation orientation) {
        // LANDSCAPE gives the landscape layout and PORTRAIT gives the portrait one, either
        // possibly null. Any other value gives portrait if present, else landscape.
        return orientation == Orientation.LANDSCAPE ? mLandscapePageOrientation
                : orientation == Orientation.PORTRAIT || mPortraitPageOrientation != null ? mPortraitPageOrientation
                : mLandscapePageOrientation;
    }

    public boolean isAdPage() {
        return mSlotAdPage || getAdID() != null;
    }

    public String getAdID() {
        // optString with a null fallback yields null when the attribute is absent.
        return mJSON.optString("ad", null);
    }

    public String getAdURL() {
        return mJSON.optString("adURL", null);
    }

    public long getAdSize() {
        // An absent adSize gives -1, and a non-numeric value throws NumberFormatException.
        return Long.parseLong(mJSON.optString("adSize", "-1"));
    }

    public String getGuid() {
        return mJSON.optString("guid", null);
    }

    public String getAnalyticsID() {
        return mJSON.optString("analyticsId", null);
    }

    public Article getArticle() {
        return mArticle;
    }

    void setArticle(Article article) {
        mArticle = article;
    }

    public boolean isNoAdsAfter() {
        // Only "true" in any letter case gives true; an absent attribute gives "", which is false.
        return Boolean.parseBoolean(mJSON.optString("noAdsAfter"));
    }

    /** "left" or "right" when the metadata places a lone page, else null. */
    String getSide() {
        return mJSON.optString("side", null);
    }

    public Size thumbnailSizeForSpreadOrientation(Orientation orientation) {
        PageOrientation pageOrientation = getPageOrientation(orientation);
        // The first thumbnail is taken as the spread thumbnail size.
        if (pageOrientation == null || pageOrientation.getThumbnails().isEmpty()) {
            return null;
        }
        return pageOrientation.getThumbnails().get(0).getSize();
    }

    public IntSize maximumZoomedRenderSizeForOrientation(Orientation orientation, float maxZoomedRenderScaleFactor) {
        return maximumZoomedSize(orientation, maxZoomedRenderScaleFactor, true).getIntSize();
    }

    public Size maximumZoomedViewSizeForOrientation(Orientation orientation, float maxZoomedViewScaleFactor) {
        return maximumZoomedSize(orientation, maxZoomedViewScaleFactor, false);
    }

    /**
     * The page fitted to the screen of that orientation, times the zoom the display environment
     * allows (for renders also capped by memory).
     */
    private Size maximumZoomedSize(Orientation orientation, float defaultScaleFactor, boolean render) {
        // Precondition: the page has a layout for this orientation, since getPageSize is called on
        // it directly.
        PageOrientation pageOrientation = getPageOrientation(orientation);
        Size pageSize = pageOrientation.getPageSize();
        DisplayEnvironment environment = Issue.getDisplayEnvironment();
        if (environment == null) {
            // Without an environment the factor applies to the raw size, so a 600x800 page with
            // factor 2 gives 1200x1600.
            return new Size(pageSize.width * defaultScaleFactor, pageSize.height * defaultScaleFactor);
        }
        Size screen = orientation == Orientation.LANDSCAPE ? environment.getScreenLandscapeSize() : environment.getScreenPortraitSize();
        // The fit keeps the aspect ratio. A 600x800 page on a 1080x1920 screen gives min(1.8, 2.4)
        // = 1.8, so 1080x1440.
        float fit = Math.min(screen.width / pageSize.width, screen.height / pageSize.height);
        float pageFactor = mIssue.getMaximumZoomFactor();
        // The original size is null when the metadata gives no originalWidth, and it is passed on
        // as is.
        float scale = render
                ? environment.getMaxZoomedRenderScaleFactor(pageFactor, pageOrientation.getOriginalPageSize(), screen, defaultScaleFactor)
                : environment.getMaxZoomedViewScaleFactor(pageFactor, pageOrientation.getOriginalPageSize(), screen, defaultScaleFactor);
        // Continuing the example with scale 2, the result is 2160x2880.
        return new Size(pageSize.width * fit * scale, pageSize.height * fit * scale);
    }

    @Override
    public String toString() {
        return "Page{" + getGuid() + ", index=" + mIndexInIssue + "}";
    }
}
