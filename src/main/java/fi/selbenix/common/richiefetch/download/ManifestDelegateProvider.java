/*
 * Adapts any Delegate into a ManifestProvider by passing start, with its completion callback, and
 * cancel straight to the delegate given at construction.
 */
package fi.selbenix.common.richiefetch.download;

public class ManifestDelegateProvider implements ManifestProvider {
  private final Delegate mDelegate;

  public interface Delegate {
    void start(Completion completion);
    void cancel();
  }

  public ManifestDelegateProvider(final Delegate delegate) {
    mDelegate = delegate;
  }

  @Override
  public void start(Completion completion) {
    mDelegate.start(completion);
  }

  @Override
  public void cancel() {
    mDelegate.cancel();
  }
}
