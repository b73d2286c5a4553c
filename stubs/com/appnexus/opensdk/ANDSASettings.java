// Stand-in for the Xandr (AppNexus) ad SDK (an ad service, not served here): the called members only.
package com.appnexus.opensdk;

import java.util.ArrayList;

/** Digital Services Act settings sent with each ad request. */
public class ANDSASettings {
  private static int dsaRequired = -1, pubRender = -1;
  private static ArrayList<ANDSATransparencyInfo> transparencyList = new ArrayList<>();

  public static void setDSARequired(int required) { dsaRequired = required; }
  public static int getDSARequired() { return dsaRequired; }
  public static void setPubRender(int render) { pubRender = render; }
  public static int getPubRender() { return pubRender; }
  public static void setTransparencyList(ArrayList<ANDSATransparencyInfo> list) { transparencyList = list; }
  public static ArrayList<ANDSATransparencyInfo> getTransparencyList() { return transparencyList; }
}
