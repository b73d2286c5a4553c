/*
 * Supplies a manifest by first parsing one already stored at the destination path and, only when
 * none is found there, downloading it with the injected file download. A downloaded file is read
 * on the file system executor, deleted, parsed against the base of the manifest URL, and written
 * to the destination path before success is reported. Success and the parse or write failures
 * reach the Completion through the callback queue, while a failed download calls it directly on
 * the reporting thread. cancel stops the inner download and blocks a success that has not yet been
 * delivered.
 */
package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.common.richiefetch.manifest.Manifest;
import fi.selbenix.common.richiefetch.manifest.ManifestParser;
import fi.selbenix.common.richiefetch.manifest.ManifestPersistence;

import java.io.File;
import java.net.URI;
import java.util.concurrent.Executor;

/**
 * A Manifest download that persists it if correct. If present, it reads the file from installation path instead of from
 * the network.
 */
public class ManifestDownload implements FileDownloadListener, ManifestProvider {

  private final IFileDownload mManifestFileDownload;
  private final String mManifestUrl;
  private final String mDestinationPath;
  private final Executor mFileSystemExecutor;
  private final RunnableQueue mCallbackQueue;

  /**
   * Set by start; while it is null, onFail and onSuccess report nothing.
   */
  private Completion mCompletion;
  /**
   * Volatile so that a cancel made on one thread is seen by the executor and callback-queue tasks
   * that check it.
   */
  private volatile boolean mCanceled = false;

  public ManifestDownload(IFileDownload manifestFileDownload, String url, String destinationPath,
                          Executor fileSystemExecutor, RunnableQueue callbackQueue) {
    mManifestFileDownload = manifestFileDownload;
    mManifestUrl = url;
    mDestinationPath = destinationPath;
    mFileSystemExecutor = fileSystemExecutor;
    mCallbackQueue = callbackQueue;
  }

  @Override
  public void start(Completion completion) {
    if (mCanceled) {
      return;
    }

    mCompletion = completion;
    // checkForExistingDownloadedManifest itself posts its work to the same executor again, so the
    // disk read happens in a second executor task.
    mFileSystemExecutor.execute(this::checkForExistingDownloadedManifest);
  }

  @Override
  public void cancel() {
    mCanceled = true;
    mManifestFileDownload.cancel();
  }

  @Override
  public void onStart(IFileDownload download) {

  }

  @Override
  public void onSucceedDownloadToPath(IFileDownload download, String path, int statusCode) {
    mFileSystemExecutor.execute(() -> {
      File file = new File(path);
      // Unreadable or empty content is a failure, and in that case the file is left on disk.
      String content = Helpers.loadStringFromDisk(file);
      if (content == null || content.isEmpty()) {
        onFail();
        return;
      }

      if (!file.delete()) {
        Log.error("Failed deleting temporal file at path: " + path);
      }

      Manifest manifest;
      try {
        URI uri = new URI(mManifestUrl);
        // Base URL for the manifest's relative entries: a URL whose path is /a/manifest.json
        // resolves "." to the directory /a/, and one whose path is /a/b/ resolves ".." to /a/.
        String schemeAndAuthority = uri.resolve(uri.getPath().endsWith("/") ? ".." : ".").toString();
        manifest = ManifestParser.parseManifest(content, schemeAndAuthority);
        if (manifest == null) {
          Log.error("Unable to parse manifest");
          onFail();
          return;
        }

        // Written to the same destination path that checkForExistingDownloadedManifest parses, so
        // a later start can skip the network.
        if (ManifestPersistence.writeManifestData(content, schemeAndAuthority, mDestinationPath)) {
          onSuccess(manifest);
        } else {
          onFail();
        }
      } catch (Exception e) {
        e.printStackTrace();
        onFail();
      }
    });
  }

  @Override
  public void onDownloadProgress(IFileDownload download, long bytesReceived, long totalBytes) {

  }

  @Override
  public void onFailedDownload(IFileDownload download, int statusCode, Exception exception) {
    // Unlike onFail, this calls the completion directly on the thread that reported the failure
    // and ignores cancel.
    if (mCompletion != null) {
      mCompletion.onComplete(null, false);
    }
  }

  /**
   * Attempts to find a downloaded manifest in the installation path or delegates download operation.
   */
  private void checkForExistingDownloadedManifest() {
    mFileSystemExecutor.execute(() -> {
      // A null result means no usable manifest is stored at the destination path.
      Manifest manifest = ManifestPersistence.parseManifestFromPath(mDestinationPath);
      if (manifest == null) {
        //start the download from the callback queue, not from this thread
        mCallbackQueue.post(() -> mManifestFileDownload.start(this));
      } else {
        onSuccess(manifest);
      }
    });
  }

  private void onFail() {
    if (mCompletion == null) {
      return;
    }

    mCallbackQueue.post(() -> mCompletion.onComplete(null, false));
  }

  private void onSuccess(Manifest manifest) {
    // Cancel is checked both before posting and again when the posted task runs, so a cancel in
    // between still suppresses the success; failures are delivered regardless of cancel.
    if (mCompletion == null || mCanceled) {
      return;
    }

    mCallbackQueue.post(() -> {
      if (!mCanceled) {
        mCompletion.onComplete(manifest, true);
      }
    });
  }
}
