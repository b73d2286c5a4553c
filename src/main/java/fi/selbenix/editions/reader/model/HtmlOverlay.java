package fi.selbenix.editions.reader.model;

import android.net.Uri;

import java.io.File;

/**
 * An HTML page shown over a page orientation. Its files are extracted next to the issue's
 * contents when the issue is processed.
 */
public class HtmlOverlay {
    private final String mIndexPath;
    private final Size mIntrinsicSize;

    HtmlOverlay(String indexPath, Size intrinsicSize) {
        mIndexPath = indexPath;
        mIntrinsicSize = intrinsicSize;
    }

    public String getIndexHtmlPathUrl(Page page) {
        File contents = page.getIssue().getIssueFileSource().getIssueContentsDir();
        return Uri.fromFile(new File(contents, mIndexPath)).toString();
    }

    public Size getIntrinsicSize() {
        return mIntrinsicSize;
    }
}
