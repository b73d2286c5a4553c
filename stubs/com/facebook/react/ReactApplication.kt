// Stand-in for React Native (a host whose runtime is native and can't run on the JVM): the called members only.
package com.facebook.react

/** The application interface React Native reads its host from. */
interface ReactApplication {
  val reactNativeHost: ReactNativeHost
}
