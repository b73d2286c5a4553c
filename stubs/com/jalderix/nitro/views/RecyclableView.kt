// Stand-in for the Nitro module system (react-native-nitro-modules, a host whose runtime is native): the called members only.
package com.jalderix.nitro.views

/** A hybrid view that React Native may reuse: it is readied for reuse first. */
interface RecyclableView {
  fun prepareForRecycle()
}
