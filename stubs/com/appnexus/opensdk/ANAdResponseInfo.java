// Stand-in for the Xandr (AppNexus) ad SDK (an ad service, not served here): the called members only.
package com.appnexus.opensdk;

/** What the ad server said about the ad it sent. */
public class ANAdResponseInfo {
  private final String creativeId, auctionId;

  ANAdResponseInfo(String creativeId, String auctionId) {
    this.creativeId = creativeId;
    this.auctionId = auctionId;
  }

  public String getCreativeId() { return creativeId; }
  public String getAuctionId() { return auctionId; }
}
