// Stand-in for the Nitro module system (react-native-nitro-modules, a host whose runtime is native): the called members only.
package com.jalderix.nitro.views

import android.view.View
import com.jalderix.nitro.core.HybridObject

/** A hybrid object that is a native view; its props are set between beforeUpdate and afterUpdate. */
abstract class HybridView : HybridObject() {
  abstract val view: View

  open fun beforeUpdate() {}

  open fun afterUpdate() {}
}
