// Stand-in for React Native (a host whose runtime is native and can't run on the JVM): the called members only.
package com.facebook.react.bridge;

/** The answer to a JavaScript call. */
public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);
}
