// Stand-in for React Native (a host whose runtime is native and can't run on the JVM): the called members only.
package com.facebook.react;

import android.app.Application;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the app's packages. Where the real host starts a JavaScript runtime, this one only collects the
 * packages' modules and view managers by name, so that the host's part (calling them) can be done from Java.
 */
public abstract class ReactNativeHost {
  private final Application application;
  private ReactApplicationContext reactContext;
  private final Map<String, NativeModule> modules = new LinkedHashMap<>();
  private final Map<String, ViewManager<?, ?>> viewManagers = new LinkedHashMap<>();

  protected ReactNativeHost(Application application) { this.application = application; }

  protected abstract List<ReactPackage> getPackages();

  public abstract boolean getUseDeveloperSupport();

  public Application getApplication() { return application; }

  /** Creates the context and registers every package's modules and view managers, once. */
  public synchronized ReactApplicationContext getReactApplicationContext() {
    if (reactContext == null) {
      reactContext = new ReactApplicationContext(application);
      for (ReactPackage p : getPackages()) {
        for (NativeModule m : p.createNativeModules(reactContext)) modules.put(m.getName(), m);
        for (ViewManager<?, ?> v : p.createViewManagers(reactContext)) viewManagers.put(v.getName(), v);
      }
    }
    return reactContext;
  }

  public Map<String, NativeModule> getNativeModules() { getReactApplicationContext(); return modules; }

  public Map<String, ViewManager<?, ?>> getViewManagers() { getReactApplicationContext(); return viewManagers; }
}
