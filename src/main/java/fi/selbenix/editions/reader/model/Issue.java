/*
 * The constructor parses the JSON once into spreads, pages (indexed across the whole issue) and
 * articles linked to pages by guid. Metadata getters read the JSON on every call, so setID is seen
 * at once by them and by jsonRepresentation, which returns the same live object. The display
 * environment is static, set with configure and shared by every issue. The processor sets the file
 * source and ads container after construction.
 */
package fi.selbenix.editions.reader.model;

import fi.selbenix.common.Orientation;
import fi.selbenix.editions.reader.model.view.DisplayEnvironment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An issue's model, built from its JSON form: the metadata XML with attributes as string members
 * and child elements as arrays under their tag name (README, "Issue format"). Processing adds its
 * findings to the same JSON, which is what issue-N.json holds.
 */
public class Issue {
    public static final int ARCHIVE_VERSION_MINIMUM = 1;
    public static final int METADATA_VERSION_MINIMUM = 1;
    /** The version of state.json and of the JSON files next to it. */
    public static final int CURRENT_FILE_FORMAT_VERSION = 1;

    /**
     * Shared by all issues and null until configure is called.
     */
    private static DisplayEnvironment sDisplayEnvironment;

    private final JSONObject mJSON;
    private final List<Spread> mSpreads = new ArrayList<>();
    private final List<Page> mPages = new ArrayList<>();
    private final ArrayList<Article> mArticles = new ArrayList<>();
    private File mAdsContainerPath;
    private IssueFileSource mIssueFileSource;

    public static void configure(DisplayEnvironment displayEnvironment) {
        sDisplayEnvironment = displayEnvironment;
    }

    static DisplayEnvironment getDisplayEnvironment() {
        return sDisplayEnvironment;
    }

    public static Issue loadIssue(File file) throws Exception {
        return new Issue(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
    }

    public Issue(JSONObject json) throws Exception {
        mJSON = json;
        // Used to resolve article page lists; if two pages share a guid, the later one wins.
        Map<String, Page> pagesByGuid = new HashMap<>();
        JSONArray spreads = json.getJSONArray("spread");
        for (int s = 0; s < spreads.length(); s++) {
            Spread spread = new Spread();
            spread.setIssue(this);
            spread.setIndexInIssue(s);
            String forced = spreads.getJSONObject(s).optString("orientation", null);
            if (forced != null) {
                // "landscape" forces landscape, and any other given value forces portrait.
                spread.setForcedPageOrientation(forced.equals("landscape") ? Orientation.LANDSCAPE : Orientation.PORTRAIT);
            }
            JSONArray pages = spreads.getJSONObject(s).getJSONArray("page");
            for (int p = 0; p < pages.length(); p++) {
                Page page = new Page(pages.getJSONObject(p), this);
                // A running count across spreads: a one-page spread 0 followed by a two-page
                // spread 1 gives indices 0, 1 and 2.
                page.setIndexInIssue(mPages.size());
                mPages.add(page);
                pagesByGuid.put(page.getGuid(), page);
                // The first page not marked "right" becomes the left page and every other page
                // goes right, so a lone right-side page leaves the left side empty.
                if (spread.getLeftPage() == null && !"right".equals(page.getSide())) {
                    spread.setLeftPage(page);
                } else {
                    spread.setRightPage(page);
                }
            }
            mSpreads.add(spread);
        }
        JSONArray articles = json.optJSONArray("article");
        for (int a = 0; articles != null && a < articles.length(); a++) {
            Article article = new Article(articles.getJSONObject(a));
            // "pages" holds guids separated by whitespace; unknown guids are skipped, and a page
            // keeps the first article that names it.
            for (String guid : articles.getJSONObject(a).getString("pages").trim().split("\\s+")) {
                Page page = pagesByGuid.get(guid);
                if (page != null) {
                    article.getPages().add(page);
                    if (page.getArticle() == null) page.setArticle(article);
                }
            }
            // An article matching no page is left out of the table of contents.
            if (!article.getPages().isEmpty()) mArticles.add(article);
        }
    }

    /**
     * The live object is returned, so changes to it affect this issue.
     */
    public JSONObject jsonRepresentation() throws JSONException {
        return mJSON;
    }

    /** The library's identifier of the issue (set when its metadata arrives). */
    public String getID() {
        return mJSON.optString("id", null);
    }

    public void setID(String id) {
        try {
            mJSON.put("id", id);
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked.
            throw new IllegalArgumentException(e);
        }
    }

    public String getGUID() {
        return mJSON.optString("guid", null);
    }

    public String getTitle() {
        return mJSON.optString("title", null);
    }

    public String getProductName() {
        return mJSON.optString("productName", null);
    }

    public String getProductTag() {
        return mJSON.optString("productTag", null);
    }

    public String getProduct() {
        return mJSON.optString("product", null);
    }

    /** publishDate="yyyy-MM-dd", or null. */
    public Date getPublishDate() {
        try {
            // A missing or unparseable date gives null; the US locale keeps parsing independent of
            // the device language.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(mJSON.getString("publishDate"));
        } catch (Exception e) {
            return null;
        }
    }

    public int getMetadataVersion() {
        // A missing value counts as 0, but a non-numeric value throws NumberFormatException.
        return Integer.parseInt(mJSON.optString("metadataVersion", "0"));
    }

    public int getPackageVersion() {
        return Integer.parseInt(mJSON.optString("packageVersion", "0"));
    }

    /** Variants named m... (e.g. m2021) have MDF pages drawn by the native renderer. */
    public boolean isNativeRenderVariant() {
        // A missing variant reads as "", which is not native.
        return mJSON.optString("variant", "").startsWith("m");
    }

    public String getCommonBitmapStorePath() {
        return mJSON.optString("commonBitmapStore", null);
    }

    public String getAdSlotName() {
        return mJSON.optString("adSlot", null);
    }

    /** The static ads of the issue's ad pages. */
    public ArrayList<String> getAdIdentifiers() {
        // One entry per ad page, so an ad shared by pages appears more than once.
        ArrayList<String> identifiers = new ArrayList<>();
        for (Page page : mPages) {
            if (page.getAdID() != null) identifiers.add(page.getAdID());
        }
        return identifiers;
    }

    public File getAdsContainerPath() {
        return mAdsContainerPath;
    }

    public void setAdsContainerPath(File adsContainerPath) {
        mAdsContainerPath = adsContainerPath;
    }

    public IssueFileSource getIssueFileSource() {
        return mIssueFileSource;
    }

    public void setIssueFileSource(IssueFileSource issueFileSource) {
        mIssueFileSource = issueFileSource;
    }

    public List<Spread> getSpreads() {
        return mSpreads;
    }

    public List<Page> getPages() {
        return mPages;
    }

    public boolean supportsPortrait() {
        return supports(Orientation.PORTRAIT);
    }

    public boolean supportsLandscape() {
        return supports(Orientation.LANDSCAPE);
    }

    private boolean supports(Orientation orientation) {
        for (Page page : mPages) {
            // Every page must have the orientation, so an issue with no pages supports both.
            if (page.getPageOrientation(orientation) == null) return false;
        }
        return true;
    }

    public boolean usesSpreadLayout() {
        for (Spread spread : mSpreads) {
            // True once any spread has two pages.
            if (spread.getPageCount() == 2) return true;
        }
        return false;
    }

    /** maxZoom, or 0 when the metadata leaves the zoom to the display. */
    public float getMaximumZoomFactor() {
        // A non-numeric value throws NumberFormatException.
        return Float.parseFloat(mJSON.optString("maxZoom", "0"));
    }

    public Size sizeOfGridThumbnailInOrientation(Orientation orientation) {
        // Uses the first page for the whole grid, so an issue with no pages throws here.
        return mPages.get(0).thumbnailSizeForSpreadOrientation(orientation);
    }

    public ArrayList<Article> getArticlesForToc() {
        return mArticles;
    }

    @Override
    public String toString() {
        return "Issue{" + getID() + ", " + getTitle() + ", pages=" + mPages.size() + "}";
    }
}
