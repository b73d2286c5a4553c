// Stand-in for the Nitro module system (react-native-nitro-modules): its R class; the id is declared in res/values/nitro.xml and pinned in public.xml.
package com.jalderix.nitro;

public final class R {
  public static final class id {
    public static int associated_hybrid_view_tag = 0x7f0a006e;
  }
}
