/*
 * Wraps one article's JSON object: the text getters return null for absent members, and Issue
 * fills the page list after construction.
 */
package fi.selbenix.editions.reader.model;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of contents entry and the pages it covers.
 */
public class Article {
    private final JSONObject mJSON;
    private final List<Page> mPages = new ArrayList<>();

    Article(JSONObject json) {
        mJSON = json;
    }

    public String getTitle() {
        return mJSON.optString("title", null);
    }

    public String getKicker() {
        return mJSON.optString("kicker", null);
    }

    public String getAuthor() {
        return mJSON.optString("author", null);
    }

    public String getShortDescription() {
        return mJSON.optString("description", null);
    }

    public List<Page> getPages() {
        return mPages;
    }

    public Page getFirstPage() {
        // Issue keeps only articles with at least one page, so this returns a page for those.
        return mPages.get(0);
    }
}
