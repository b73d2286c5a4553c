// Stand-in for the Xandr (AppNexus) ad SDK (an ad service, not served here): the called members only.
package com.appnexus.opensdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class XandrAd {
  public interface InitListener {
    void onInitFinished(boolean success);
  }

  /** Starts the SDK for a member; the listener hears the outcome on the main thread. */
  public static void init(int memberId, Context context, boolean preCacheContent, boolean preCacheMraidSupports, InitListener listener) {
    new Handler(Looper.getMainLooper()).post(() -> listener.onInitFinished(context != null));
  }
}
