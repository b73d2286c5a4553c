package fi.selbenix.editions.reader.crosswords

/**
 * What the puzzle view reports to its controller: a box's new character, a tapped box, the
 * direction switch (TAB) and going back (DEL on an empty box).
 */
interface PuzzleViewListener {
    fun charChanged(boxId: String, char: String)
    fun boxTapped(boxId: String)
    fun switchOrientation()
    fun goBack()
}
