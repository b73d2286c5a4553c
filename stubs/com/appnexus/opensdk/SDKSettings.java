// Stand-in for the Xandr (AppNexus) ad SDK (an ad service, not served here): the called members only.
package com.appnexus.opensdk;

import android.location.Location;
import java.util.ArrayList;
import java.util.List;

/** The SDK's process-wide settings, sent with each ad request. */
public class SDKSettings {
  private static int locationDecimalDigits = -1;
  private static String geoOverrideCountryCode, geoOverrideZipCode;
  private static long auctionTimeout;
  private static boolean locationEnabled = true, aaidUsageDisabled;
  private static List<ANUserId> userIds = new ArrayList<>();

  public static void setLocationDecimalDigits(int digits) { locationDecimalDigits = Math.max(-1, Math.min(6, digits)); }
  public static int getLocationDecimalDigits() { return locationDecimalDigits; }
  public static void setGeoOverrideCountryCode(String code) { geoOverrideCountryCode = code; }
  public static String getGeoOverrideCountryCode() { return geoOverrideCountryCode; }
  public static void setGeoOverrideZipCode(String code) { geoOverrideZipCode = code; }
  public static String getGeoOverrideZipCode() { return geoOverrideZipCode; }
  public static void setAuctionTimeout(long ms) { auctionTimeout = ms; }
  public static long getAuctionTimeout() { return auctionTimeout; }
  public static void setLocationEnabled(boolean enabled) { locationEnabled = enabled; }
  public static boolean getLocationEnabled() { return locationEnabled; }
  public static void disableAAIDUsage(boolean disable) { aaidUsageDisabled = disable; }
  public static boolean isAAIDUsageDisabled() { return aaidUsageDisabled; }
  public static void setUserIds(List<ANUserId> ids) { userIds = new ArrayList<>(ids); }
  public static List<ANUserId> getUserIds() { return userIds; }
  /**
   * This stub drops the location, unlike the Xandr SDK, which keeps it for later ad requests.
   */
  public static void setLocation(Location l) {}
}
