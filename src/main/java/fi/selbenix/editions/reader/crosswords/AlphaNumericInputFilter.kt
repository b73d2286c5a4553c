package fi.selbenix.editions.reader.crosswords

import android.text.InputFilter
import android.text.Spanned

/**
 * Lets only letters and digits into a puzzle box.
 */
class AlphaNumericInputFilter : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val kept = source.subSequence(start, end).filter { it.isLetterOrDigit() }
        return if (kept.length == end - start) null else kept
    }
}
