/*
 * Builds one orientation's layout from a parsed metadata object: the page size, optional original
 * size, file reference, thumbnails, links, crosswords and HTML overlays. Numeric values arrive as
 * strings and are parsed with Float.parseFloat. The constructor throws on any malformed part it
 * requires. The no-arg constructor and setters let callers assemble a layout without metadata.
 */
package fi.selbenix.editions.reader.model;

import android.graphics.RectF;

import com.google.gson.Gson;

import fi.selbenix.common.Orientation;
import fi.selbenix.editions.reader.crosswords.CrosswordsPageModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A page as laid out for one screen orientation: its size, file, thumbnails, and what processing
 * found in its content file (links, crosswords).
 */
public class PageOrientation {
    private Orientation mOrientation;
    private Page mPage;
    private Size mPageSize;
    private Size mOriginalPageSize;
    private PageFileReference mPageFileReference;
    /**
     * Thumbnails keep document order, and Page uses the first as the representative size.
     */
    private ArrayList<Thumbnail> mThumbnails = new ArrayList<>();
    private boolean mThumbnailsProcessed;
    /**
     * Stays null, not empty, when the metadata has no links array.
     */
    private List<ContentDataLink> mLinks;
    private CrosswordsPageModel mCrosswords;
    private final List<HtmlOverlay> mHtmlOverlays = new ArrayList<>();

    public PageOrientation() {
    }

    PageOrientation(JSONObject json, Orientation orientation, Page page) throws Exception {
        mOrientation = orientation;
        mPage = page;
        // Missing width or height throws JSONException, and a non-numeric value throws
        // NumberFormatException.
        mPageSize = size(json, "width", "height");
        // Once originalWidth is present, originalHeight is required too.
        if (json.has("originalWidth")) {
            mOriginalPageSize = size(json, "originalWidth", "originalHeight");
        }
        mPageFileReference = PageFileReference.fromJSON(json);
        JSONArray thumbnails = json.optJSONArray("thumbnail");
        for (int i = 0; thumbnails != null && i < thumbnails.length(); i++) {
            Thumbnail thumbnail = new Thumbnail();
            thumbnail.setSize(size(thumbnails.getJSONObject(i), "width", "height"));
            // Each thumbnail needs width, height and image, or construction fails.
            thumbnail.setFilePath(thumbnails.getJSONObject(i).getString("image"));
            mThumbnails.add(thumbnail);
        }
        // optBoolean also accepts the string "true" in any letter case; anything else gives false.
        mThumbnailsProcessed = json.optBoolean("thumbnailsProcessed");
        JSONArray links = json.optJSONArray("links");
        if (links != null) {
            mLinks = new ArrayList<>();
            for (int i = 0; i < links.length(); i++) {
                mLinks.add(link(links.getJSONObject(i)));
            }
        }
        JSONObject crosswords = json.optJSONObject("crosswords");
        if (crosswords != null) {
            // Gson maps the object through its JSON text onto CrosswordsPageModel.
            mCrosswords = new Gson().fromJson(crosswords.toString(), CrosswordsPageModel.class);
        }
        JSONArray overlays = json.optJSONArray("overlay");
        for (int i = 0; overlays != null && i < overlays.length(); i++) {
            JSONObject overlay = overlays.getJSONObject(i);
            // The overlay index is kept as a string.
            mHtmlOverlays.add(new HtmlOverlay(overlay.getString("index"), size(overlay, "width", "height")));
        }
    }

    /**
     * Both keys are required; for example, "768" becomes 768f.
     */
    static Size size(JSONObject json, String width, String height) throws Exception {
        return new Size(Float.parseFloat(json.getString(width)), Float.parseFloat(json.getString(height)));
    }

    /** The shape processing writes: {"r": [x, y, width, height], "u": url}. */
    private static ContentDataLink link(JSONObject json) throws Exception {
        // r holds x, y, width and height, so [10, 20, 100, 50] gives RectF(10, 20, 110, 70). A
        // malformed u throws MalformedURLException and fails the whole layout.
        JSONArray r = json.getJSONArray("r");
        float x = (float) r.getDouble(0);
        float y = (float) r.getDouble(1);
        ContentDataLink link = new ContentDataLink();
        link.setArea(new RectF(x, y, x + (float) r.getDouble(2), y + (float) r.getDouble(3)));
        link.setURL(new URL(json.getString("u")));
        return link;
    }

    public Orientation getOrientation() {
        return mOrientation;
    }

    public void setOrientation(Orientation orientation) {
        mOrientation = orientation;
    }

    public Page getPage() {
        return mPage;
    }

    public void setPage(Page page) {
        mPage = page;
    }

    public Size getPageSize() {
        return mPageSize;
    }

    public void setPageSize(Size pageSize) {
        mPageSize = pageSize;
    }

    /** The printed size in points (1/72 inch), when the metadata gives one. */
    public Size getOriginalPageSize() {
        return mOriginalPageSize;
    }

    public PageFileReference getPageFileReference() {
        return mPageFileReference;
    }

    public ArrayList<Thumbnail> getThumbnails() {
        return mThumbnails;
    }

    /** Set thumbnails (the slot-ad placeholders) count as processed. */
    public void setThumbnails(ArrayList<Thumbnail> thumbnails) {
        // The list is stored by reference, not copied.
        mThumbnails = thumbnails;
        mThumbnailsProcessed = true;
    }

    public boolean areThumbnailsProcessed() {
        return mThumbnailsProcessed;
    }

    public CrosswordsPageModel getCrosswords() {
        return mCrosswords;
    }

    public List<ContentDataLink> getLinks() {
        return mLinks;
    }

    public List<HtmlOverlay> getHtmlOverlays() {
        return mHtmlOverlays;
    }
}
