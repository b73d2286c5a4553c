// Stand-in for React Native (a host whose runtime is native and can't run on the JVM): the called members only.
package com.facebook.react.uimanager;

import java.util.Map;

/** The state a Fabric view receives with its props. */
public interface StateWrapper {
  /** The state's data: here the props JavaScript set, by name. */
  Map<String, Object> getStateData();
}
