/*
 * Implements every issue load callback by logging the issue and any numbers it receives. Failures
 * are logged at warn level together with the exception, and all other callbacks are logged at
 * debug level. It supplies no data processor: dataProcessorForLibraryIssue logs a warning and
 * returns null. The class is not final, so a subclass can override only the callbacks it needs and
 * inherit logging for the rest.
 */
package fi.selbenix.editions.internal.service;

import fi.selbenix.common.Log;
import fi.selbenix.editions.reader.LibraryIssue;
import fi.selbenix.editions.reader.loading.DataProcessor;

/**
 * Simple delegate that logs all of the responses from an issue.
 */
class LoadDelegateSupport implements LibraryIssue.LoadDelegate {
    @Override
    public void libraryIssueLoadSucceeded(LibraryIssue libraryIssue) {
        Log.debug("libraryIssueLoadSucceeded: " + libraryIssue);
    }

    @Override
    public void libraryIssueLoadFailed(LibraryIssue libraryIssue, Exception error) {
        // Only the failure callback passes the exception to the logger along with the message.
        Log.warn("libraryIssueLoadFailed: " + libraryIssue, error);
    }

    @Override
    public void libraryIssueLoadCancelled(LibraryIssue libraryIssue) {
        Log.debug("libraryIssueLoadCancelled: " + libraryIssue);
    }

    @Override
    public void libraryIssueStartedDownload(LibraryIssue libraryIssue) {
        Log.debug("libraryIssueStartedDownload: " + libraryIssue);
    }

    @Override
    public void libraryIssueResumedDownload(LibraryIssue libraryIssue) {
        Log.debug("libraryIssueResumedDownload: " + libraryIssue);
    }

    @Override
    public DataProcessor dataProcessorForLibraryIssue(LibraryIssue libraryIssue, boolean resumedDownload) {
        // The result is null whether or not the download is resumed.
        Log.warn("dataProcessorForLibraryIssue, returning null DataProcessor");
        return null;
    }

    @Override
    public void libraryIssueDownloadCompleted(LibraryIssue libraryIssue) {
        Log.debug("libraryIssueDownloadCompleted: " + libraryIssue);
    }

    @Override
    public void libraryIssueReceivedResponse(LibraryIssue libraryIssue, boolean resumingDownload, long downloadedBytesBeforeResume) {
        // The resume flag and the byte count from before the resume are logged exactly as
        // received.
        Log.debug("libraryIssueReceivedResponse: " + libraryIssue + ", downloadResumed: " + resumingDownload + ", downloadedBytesBeforeResume: " + downloadedBytesBeforeResume);
    }

    @Override
    public void libraryIssueReceivedRequiredArchiveDownloadSize(LibraryIssue libraryIssue, long requredArchiveDownloadSize) {
        Log.debug("libraryIssueReceivedRequiredArchiveDownloadSize: " + libraryIssue + ", requredArchiveDownloadSize: " + requredArchiveDownloadSize);
    }

    @Override
    public void libraryIssueDownloadProgressed(LibraryIssue libraryIssue, long downloadedBytes, long totalBytes) {
        // Progress is logged as a downloaded/total pair of the raw byte counts.
        Log.debug("libraryIssueDownloadProgressed: " + libraryIssue + ", downloadedBytes: " + downloadedBytes + "/" + totalBytes);
    }

    @Override
    public void libraryIssueReadyForPresentationPreparation(LibraryIssue libraryIssue) {
        Log.debug("libraryIssueReadyForPresentationPreparation: " + libraryIssue);
    }

    @Override
    public void libraryIssueFinishedProcessing(LibraryIssue libraryIssue) {
        Log.debug("libraryIssueFinishedProcessing: " + libraryIssue);
    }
}
