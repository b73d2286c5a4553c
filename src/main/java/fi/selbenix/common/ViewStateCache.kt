/*
 * Keeps one lazily created value per View and drops it when that view detaches from its window.
 */
package fi.selbenix.common

import android.view.View

public class ViewStateCache<T> {
    private val cache = mutableMapOf<View, T>()
    private val listener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            // ignore
        }

        // Clearing both the entry and the listener means a reattached view gets a fresh value.
        override fun onViewDetachedFromWindow(v: View) {
            cache.remove(v)
            v.removeOnAttachStateChangeListener(this)
        }
    }

    public fun getOrPut(view: View, defaultValue: () -> T): T {
        // The listener is added only when a new value is created, so each cached view carries it
        // once.
        return cache.getOrPut(view) {
            defaultValue().also {
                view.addOnAttachStateChangeListener(listener)
            }
        }
    }
}
