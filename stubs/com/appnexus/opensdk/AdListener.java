// Stand-in for the Xandr (AppNexus) ad SDK (an ad service, not served here): the called members only.
package com.appnexus.opensdk;

/** Hears how an ad request ended, on the main thread. */
public interface AdListener {
  void onAdLoaded(AdView adView);

  void onAdRequestFailed(AdView adView, ResultCode resultCode);
}
