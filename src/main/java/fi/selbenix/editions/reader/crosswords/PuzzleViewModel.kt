/*
 * Holds scaled screen geometry and per-box state (colour, focus, character) for a CrosswordsModel,
 * keyed by box id and built only for active boxes. The modelWith methods change this instance in
 * place and return it. Activating a box clears every highlight, tints the word running through it
 * in the current orientation grey, and marks that box yellow and focused. Tapping the box that
 * already has focus flips the orientation before reactivating it. fillState and setFillState
 * convert the characters to and from an id-to-character map.
 */
package fi.selbenix.editions.reader.crosswords

import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.text.InputType
import kotlin.math.roundToInt

/**
 * Each puzzle coordinate is multiplied by scale and rounded, so a left edge of 12.3 at scale 2
 * becomes 25.
 */
public class PuzzleViewModel(private val puzzle: CrosswordsModel, private var scale: Float) {
    private val focusBoxColor = 0x80FFFF00.toInt()
    private val activeRowBoxColor = 0x80D3D3D3.toInt()
    val boxViewModels = HashMap<String, PuzzleBoxViewModel>()
    /**
     * A sudoku gets a numeric keyboard; every other puzzle gets a text keyboard.
     */
    public val inputType = if (puzzle.sudoku != null) InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT
    public var orientation = CrosswordsOrientation.HORIZONTAL
        private set

    public var rect = Rect(0,0,0,0)

    public val backgroundColor = Color.TRANSPARENT

    /**
     * Scans every box and returns the first one with focus. The methods here leave at most one box
     * focused.
     */
    public val activeBoxView: PuzzleBoxViewModel?
    get() {
        for (box in boxViewModels.values) {
            if (box.hasFocus) {
                return box
            }
        }
        return null
    }

    init {
        setup()
    }

    /**
     * Recomputes the outer rect and every active box rect for the new scale.
     */
    public fun updateScale(scale: Float) {
        this.scale = scale
        val cRect = puzzle.rect()
        this.rect = Rect(
            (cRect.left * scale).roundToInt(),
            (cRect.top * scale).roundToInt(),
            (cRect.right * scale).roundToInt(),
            (cRect.bottom * scale).roundToInt()
        )
        for ((idx, boxModel) in this.puzzle.boxes.withIndex()) {
            if (!boxModel.active) {
                continue
            }
            val boxViewModel = PuzzleBoxViewModel(
                idx,
                boxModel.id,
                Rect(
                    (boxModel.rect().left * scale).roundToInt(),
                    (boxModel.rect().top * scale).roundToInt(),
                    (boxModel.rect().right * scale).roundToInt(),
                    (boxModel.rect().bottom * scale).roundToInt()
                ),
                0,
                false,
                "")
            // An existing entry is copied with only its rect replaced, so its character, colour
            // and focus survive a rescale; a newly seen id gets a fresh blank entry.
            boxViewModels[boxModel.id] = this.boxViewModels[boxModel.id]?.copy(rect = boxViewModel.rect) ?: boxViewModel
        }
    }

    private fun setup() {
        val cRect = puzzle.rect()
        rect = Rect(
            (cRect.left * scale).roundToInt(),
            (cRect.top * scale).roundToInt(),
            (cRect.right * scale).roundToInt(),
            (cRect.bottom * scale).roundToInt()
        )
        createBoxViewModels()
    }

    /**
     * Tapping the focused box toggles the orientation, for example from HORIZONTAL to VERTICAL,
     * and then reactivates it so the highlight follows the new direction. An unknown id is passed
     * straight to activation, which returns the model unchanged.
     */
    public fun modelWithBoxTapped(boxId: String): PuzzleViewModel {
        val box = boxViewModels[boxId] ?: return modelWithBoxActivated(boxId)
        if (box.hasFocus) {
            // Toggle orientation
            orientation = if (orientation == CrosswordsOrientation.VERTICAL) {
                CrosswordsOrientation.HORIZONTAL
            } else {
                CrosswordsOrientation.VERTICAL
            }
        }
        return modelWithBoxActivated(boxId)
    }

    /**
     * An unknown id returns early without clearing the existing focus.
     */
    public fun modelWithBoxActivated(boxId: String): PuzzleViewModel {
        val activeBox = boxViewModels[boxId] ?: return this

        // Clear focus + active row
        clearFocus()

        // Set focus + active row
        val activeRow = puzzle.wordForBox(activeBox.idx, orientation)
        for (id in activeRow) {
            // Ids in the word that have no view model, such as inactive boxes, are skipped.
            val boxView = boxViewModels[id] ?: continue
            // The tapped box gets focus only if its own id appears in the word returned by
            // wordForBox.
            if (id == boxId) {
                // Highlight the specific box that has been activated
                boxView.backgroundColor = focusBoxColor
                boxView.hasFocus = true
            } else {
                // Highlight the other boxes in the active row
                boxView.backgroundColor = activeRowBoxColor
            }
        }
        return this
    }

    /**
     * An unknown id is ignored.
     */
    public fun modelWithCharChange(boxId: String, char: String): PuzzleViewModel {
        val box = boxViewModels[boxId]
        if (box != null) {
            box.char = char
        }
        return this
    }

    public fun modelWithNoFocus(): PuzzleViewModel {
        clearFocus()
        return this
    }

    public fun fillState(): Map<String, String> {
        return boxViewModels.map { (id, box) -> id to box.char }.toMap()
    }

    /**
     * Boxes missing from the map are cleared to an empty string; keys with no matching box are
     * ignored.
     */
    public fun setFillState(state: Map<String, String>) {
        for ((id, box) in boxViewModels) {
            box.char = state[id] ?: ""
        }
    }

    private fun clearFocus() {
        for (box in boxViewModels.values) {
            // Every highlight colour is reset to transparent, not only the previously active word.
            box.backgroundColor = Color.TRANSPARENT
            box.hasFocus = false
        }
    }

    private fun createBoxViewModels() {
        // idx is the position in puzzle.boxes counting inactive boxes too, which is the index that
        // wordForBox receives later.
        for ((idx, boxModel) in puzzle.boxes.withIndex()) {
            if (!boxModel.active) {
                continue
            }
            val boxViewModel = PuzzleBoxViewModel(
                idx,
                boxModel.id,
                Rect(
                    (boxModel.rect().left * scale).roundToInt(),
                    (boxModel.rect().top * scale).roundToInt(),
                    (boxModel.rect().right * scale).roundToInt(),
                    (boxModel.rect().bottom * scale).roundToInt()
                ),
                0,
                false,
                "")
            boxViewModels[boxModel.id] = boxViewModel
        }
    }
}
