/*
 * Shows one crossword box as an editable text field and wraps the keyboard's input connection so
 * some key presses turn into navigation. Each key event is forwarded to the wrapped connection
 * first, and then the listener is told about it. Tab asks the listener to switch orientation.
 * Delete on a box that was already empty asks it to go back.
 */
package fi.selbenix.editions.reader.crosswords

import android.content.Context
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnectionWrapper
import androidx.appcompat.widget.AppCompatEditText

class PuzzleBoxTextView(context: Context, private val listener: PuzzleBoxTextViewListener) : AppCompatEditText(context) {
    interface PuzzleBoxTextViewListener {
        fun switchOrientation()
        fun goBack()
    }
    override fun onCreateInputConnection(outAttrs: EditorInfo): android.view.inputmethod.InputConnection {
        // Every connection the keyboard opens goes through the wrapper below, so key events reach
        // sendKeyEvent.
        return InputConnection(super.onCreateInputConnection(outAttrs)!!, true)
    }

    private inner class InputConnection : InputConnectionWrapper {
        constructor(target: android.view.inputmethod.InputConnection, mutable: Boolean) : super(target, mutable)

        override fun sendKeyEvent(event: KeyEvent): Boolean {
            // Emptiness is read before the event is forwarded, so a delete that clears the last
            // character does not move back; only a delete on an already-empty box does.
            val isEmpty = text.toString().isEmpty()
            val result: Boolean = super.sendKeyEvent(event)
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (event.keyCode) {
                    KeyEvent.KEYCODE_DEL ->
                        post {
                            if (isEmpty) {
                                listener.goBack()
                            }
                        }
                    KeyEvent.KEYCODE_TAB ->
                        listener.switchOrientation()
                }
            }
            return result
        }
    }
}
