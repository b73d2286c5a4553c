package fi.selbenix.common.richiefetch.download;

/** Progress of one file of a FilesDownload: downloadState 0 running, 1 failed, 2 done. */
class FileDownloadState {
  int downloadState;
  long totalBytesReceived;
}
