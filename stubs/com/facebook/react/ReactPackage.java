// Stand-in for React Native (a host whose runtime is native and can't run on the JVM): the called members only.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import java.util.Collections;
import java.util.List;

/** A set of native modules and view managers that an app registers with the host. */
public interface ReactPackage {
  default List<NativeModule> createNativeModules(ReactApplicationContext reactContext) { return Collections.emptyList(); }

  default List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactContext) { return Collections.emptyList(); }
}
