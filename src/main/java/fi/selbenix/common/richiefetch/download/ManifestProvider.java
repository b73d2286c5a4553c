package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.richiefetch.manifest.Manifest;

/** Gives a manifest once, to the completion given to start. */
public interface ManifestProvider {
  interface Completion {
    /** The manifest, or null with success false. */
    void onComplete(Manifest manifest, boolean success);
  }

  void start(Completion completion);

  void cancel();
}
