// Stand-in for React Native (a host whose runtime is native and can't run on the JVM): the called members only.
package com.facebook.react.bridge;

/** A native module that holds its React context. */
public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext reactApplicationContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) { this.reactApplicationContext = reactContext; }

  protected final ReactApplicationContext getReactApplicationContext() { return reactApplicationContext; }
}
