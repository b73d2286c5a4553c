// Stand-in for React Native (a host whose runtime is native and can't run on the JVM): the called members only.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/** Bridge maps and arrays, here plain Java collections. */
public class Arguments {
  public static WritableMap createMap() { return new JavaOnlyMap(); }

  public static WritableArray createArray() { return new JavaOnlyArray(); }

  public static class JavaOnlyMap extends LinkedHashMap<String, Object> implements WritableMap {
    @Override public void putString(String key, String value) { put(key, value); }
    @Override public void putDouble(String key, double value) { put(key, value); }
    @Override public void putMap(String key, WritableMap value) { put(key, value); }
  }

  public static class JavaOnlyArray extends ArrayList<Object> implements WritableArray {
    @Override public void pushMap(WritableMap value) { add(value); }
  }
}
