/*
 * Callbacks of one file download: its start, success with the saved path and HTTP status, failure
 * with status and cause, and byte progress.
 */
package fi.selbenix.common.richiefetch.download;

public interface FileDownloadListener {
  void onStart(IFileDownload download);

  void onSucceedDownloadToPath(IFileDownload download, String path, int statusCode);

  void onFailedDownload(IFileDownload download, int statusCode, Exception exception);

  void onDownloadProgress(IFileDownload download, long bytesReceived, long totalBytes);
}
