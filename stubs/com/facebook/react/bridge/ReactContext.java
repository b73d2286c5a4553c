// Stand-in for React Native (a host whose runtime is native and can't run on the JVM): the called members only.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import java.util.ArrayList;
import java.util.List;

/** The context of a React Native instance. Events sent to JavaScript are recorded and printed. */
public class ReactContext extends ContextWrapper {
  /** Events emitted to JavaScript, in order: {name, params}. */
  public final List<Object[]> emittedEvents = new ArrayList<>();

  public ReactContext(Context base) { super(base); }

  @SuppressWarnings("unchecked")
  public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
    if (moduleInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      throw new IllegalArgumentException("no JavaScript module " + moduleInterface.getName());
    return (T) (DeviceEventManagerModule.RCTDeviceEventEmitter) (eventName, data) -> {
      synchronized (emittedEvents) { emittedEvents.add(new Object[] {eventName, data}); }
      System.out.println("[js event] " + eventName + " " + data);
    };
  }
}
