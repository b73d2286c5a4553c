// Stand-in for the Xandr (AppNexus) ad SDK (an ad service, not served here): the called members only.
package com.appnexus.opensdk;

import java.util.ArrayList;

public class ANDSATransparencyInfo {
  private final String domain;
  private final ArrayList<Integer> dsaParams;

  public ANDSATransparencyInfo(String domain, ArrayList<Integer> dsaParams) {
    this.domain = domain;
    this.dsaParams = dsaParams;
  }

  public String getDomain() { return domain; }
  public ArrayList<Integer> getDSAParams() { return dsaParams; }
}
