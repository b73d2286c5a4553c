package fi.selbenix.editions.reader.rendering;

/**
 * Hears when an issue's pages start and stop being rendered (read or processed).
 */
public interface IssueRenderingLifecycleListener {
    void issueRenderingContextDidBeginForIssue(String issueID);
    void issueRenderingContextDidEndForIssue(String issueID);
}
