// Stand-in for React Native (a host whose runtime is native and can't run on the JVM): the called members only.
package com.facebook.react.uimanager;

import java.util.Map;

/** The props JavaScript set on a view (the code reads them from the view's state). */
public class ReactStylesDiffMap {
  public ReactStylesDiffMap(Map<String, Object> props) {}
}
