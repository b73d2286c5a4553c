/*
 * Holds one box's display state: index, id, rectangle, colour, focus and character.
 */
package fi.selbenix.editions.reader.crosswords

import android.graphics.Rect

data class PuzzleBoxViewModel constructor(
    val idx: Int,
    val id: String,
    val rect: Rect,
    var backgroundColor:Int,
    var hasFocus:Boolean,
    var char:String)
