/*
 * Walks a view tree depth-first, calling the action on each view before its children.
 */
package fi.selbenix.common

import android.view.View
import android.view.ViewGroup

class UiHelpers {
    companion object {
        fun iterateViewHierarchy(view: View?, action: (View) -> Unit) {
            // A null view runs nothing.
            view?.let {
                action(it)

                if (it is ViewGroup) {
                    // Each child's whole subtree is visited before its next sibling.
                    for (viewIndex in 0 until it.childCount) {
                        iterateViewHierarchy(it.getChildAt(viewIndex), action)
                    }
                }
            }
        }
    }
}
