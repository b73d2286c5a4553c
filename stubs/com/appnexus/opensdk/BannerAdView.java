// Stand-in for the Xandr (AppNexus) ad SDK (an ad service, not served here): the called members only.
package com.appnexus.opensdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.UUID;

/**
 * A banner ad for one placement. No ad server is reached: a request is answered with a plain creative of the first
 * requested size, shown in a web view as the SDK shows HTML creatives.
 */
public class BannerAdView extends AdView {
  private static int lastCreativeId;
  private String placementID = "";
  private ArrayList<AdSize> adSizes = new ArrayList<>();
  private int forceCreativeId;
  private AdListener adListener;
  private ANAdResponseInfo adResponseInfo;
  private int creativeWidth, creativeHeight;

  public BannerAdView(Context context) { super(context); }

  public void setPlacementID(String id) { placementID = id; }
  public void setAdSizes(ArrayList<AdSize> sizes) { adSizes = sizes; }
  public void setAllowNativeDemand(boolean allow) {}
  public void setAllowVideoDemand(boolean allow) {}
  public void setAutoRefreshInterval(int ms) {}
  public void setForceCreativeId(int id) { forceCreativeId = id; }
  public void addCustomKeywords(String key, String value) {}
  public void setAdListener(AdListener listener) { adListener = listener; }
  public ANAdResponseInfo getAdResponseInfo() { return adResponseInfo; }
  public int getCreativeWidth() { return creativeWidth; }
  public int getCreativeHeight() { return creativeHeight; }

  /** Requests an ad; the listener hears the outcome on the main thread. False when the request is invalid. */
  public boolean loadAd() {
    Handler main = new Handler(Looper.getMainLooper());
    if (placementID == null || placementID.isEmpty()) {
      main.post(() -> adListener.onAdRequestFailed(this, new ResultCode("Invalid placement ID")));
      return false;
    }
    AdSize size = adSizes.isEmpty() ? new AdSize(1, 1) : adSizes.get(0);
    main.post(() -> {
      WebView creative = new WebView(getContext());
      creative.setWebChromeClient(new WebChromeClient());
      setBackgroundColor(Color.LTGRAY); // the creative's colour, where web views do not draw (Robolectric)
      creative.loadDataWithBaseURL(null, "<html><body style=\"margin:0\"><div style=\"width:" + size.getWidth() + "px;height:"
          + size.getHeight() + "px;background:#ccc\"></div></body></html>", "text/html", "UTF-8", null);
      float density = getResources().getDisplayMetrics().density;
      removeAllViews();
      addView(creative, new LayoutParams(Math.round(size.getWidth() * density), Math.round(size.getHeight() * density)));
      creativeWidth = size.getWidth();
      creativeHeight = size.getHeight();
      String creativeId = String.valueOf(forceCreativeId != 0 ? forceCreativeId : ++lastCreativeId);
      adResponseInfo = new ANAdResponseInfo(creativeId, UUID.randomUUID().toString());
      adListener.onAdLoaded(this);
    });
    return true;
  }
}
