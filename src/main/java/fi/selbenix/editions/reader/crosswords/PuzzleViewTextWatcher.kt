package fi.selbenix.editions.reader.crosswords

import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.widget.AppCompatEditText
import java.lang.ref.WeakReference

class PuzzleViewTextWatcher(edit: AppCompatEditText, private val textChangedCallback: (char: String) -> Unit) : TextWatcher {

    /**
     * Held weakly so the watcher does not keep the edit field alive.
     */
    private val editText = WeakReference<AppCompatEditText>(edit)

    /*
     * Handle multi-char input
     * */
    override fun onTextChanged(charSeq: CharSequence?, start: Int, before: Int, count: Int) {
        // Ensure input won't affect any old PuzzleBoxViews
        if (editText.get()?.hasFocus() == false) {
            return
        }

        // Set EditText value to last char entered
        charSeq?.also {
            // A new key arrives after the old character. For example "AB" becomes "B", so each box
            // holds one character.
            if (charSeq.length >= 2)
            {
                // Prevent loop
                editText.get()?.removeTextChangedListener(this)
                editText.get()?.setText(charSeq.toString().substring(charSeq.length - 1, charSeq.length))
                editText.get()?.setSelection(1)
                editText.get()?.addTextChangedListener(this)
            }

        // Send char to VC for model update
        textChangedCallback(editText.get()?.text.toString())

        }
    }

    override fun afterTextChanged(p0: Editable?) {}

    override fun beforeTextChanged(p0: CharSequence?, start: Int, count: Int, after: Int) {}
}
