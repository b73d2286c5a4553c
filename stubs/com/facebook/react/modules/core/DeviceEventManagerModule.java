// Stand-in for React Native (a host whose runtime is native and can't run on the JVM): the called members only.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public class DeviceEventManagerModule {
  /** Emits device events to JavaScript. */
  public interface RCTDeviceEventEmitter extends JavaScriptModule {
    void emit(String eventName, Object data);
  }
}
