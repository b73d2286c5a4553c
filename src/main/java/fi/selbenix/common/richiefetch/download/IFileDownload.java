package fi.selbenix.common.richiefetch.download;

/** A download of one file; its outcome goes to the listener given to start. */
public interface IFileDownload {
  void start(FileDownloadListener listener);

  void cancel();
}
