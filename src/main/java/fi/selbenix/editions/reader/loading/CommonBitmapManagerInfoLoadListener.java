package fi.selbenix.editions.reader.loading;

import fi.selbenix.editions.reader.model.Issue;

/**
 * Told when an issue of a native render variant is ready, so the shared native bitmap store can be
 * loaded from its files.
 */
public interface CommonBitmapManagerInfoLoadListener {
    boolean isCommonBitmapManagerLoaded();
    void loadedCommonBitmapManagerInfoForIssue(Issue issue);
}
