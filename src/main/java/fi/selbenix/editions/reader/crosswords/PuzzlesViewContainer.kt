/*
 * Lays out no children itself; when its bounds change it calls updateLayoutCallback, and an
 * ACTION_UP it receives calls clearFocusCallback.
 */
package fi.selbenix.editions.reader.crosswords

import android.content.Context
import android.view.MotionEvent
import android.view.ViewGroup

internal class PuzzlesViewContainer(context: Context, private val updateLayoutCallback: () -> Unit, private val clearFocusCallback: () -> Unit) : ViewGroup(context) {

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (changed) {
            updateLayoutCallback()
        }
    }
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?.also {
            if (event.action == MotionEvent.ACTION_UP) {
                clearFocusCallback()
            }
        }
        // Returns false for every event, so this view consumes none of them.
        return false
    }
}
