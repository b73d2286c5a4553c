/*
 * Connects a crossword model to its PuzzleView by building the view model and view, and listening
 * for taps, character changes and navigation keys. After each change, viewModel is reassigned to a
 * new model from a modelWith call and then pushed to the view with update. At construction, saved
 * fills are restored through the store, and every character change is saved again. Typing a
 * character moves focus to the next box along the current orientation, and going back moves to the
 * previous one. Its own listener is held weakly and is told about focus and about the first
 * character the user enters.
 */
package fi.selbenix.editions.reader.crosswords

import android.content.Context
import androidx.compose.ui.unit.IntSize
import java.lang.ref.WeakReference

class PuzzleController(context: Context, val model: CrosswordsModel, var scale: Float, private val store: PuzzleStore, handleTapsInternally: Boolean = true) :
    PuzzleViewListener {
    /**
     * Replaced rather than edited in place; every reassignment needs a view.update before the
     * screen shows it.
     */
    var viewModel: PuzzleViewModel = PuzzleViewModel(model, scale)
    internal val view:PuzzleView = PuzzleView(context, viewModel, handleTapsInternally)
    private val puzzleViewHighlightCoordinator: PuzzleViewHighlightCoordinator = PuzzleViewHighlightCoordinator(view = view, context = context)

    interface PuzzleControllerListener {
        fun onFocusReceived(controller:PuzzleController)
        fun userDidEnterFirstCharacter(controller: PuzzleController)
    }
    /**
     * The weak reference keeps the controller from holding its listener alive.
     */
    private var listener:WeakReference<PuzzleControllerListener>? = null

    init {
        this.view.setListener(this)
        // Loading finishes later; the store's completion swaps in the restored model on the
        // main-thread executor.
        loadState()
    }

    fun layoutView(displayPageSize: IntSize, pageSize: IntSize) {
        // Scale is the ratio of displayed width to page width; for example, 540 shown over 1080
        // gives 0.5.
        this.scale = displayPageSize.width.toFloat() / pageSize.width.toFloat()
        viewModel!!.updateScale(scale)
        this.view.update(viewModel!!)
        view!!.layout(((viewModel!!.rect.left / scale * scale).toInt()), (viewModel!!.rect.top / scale * scale).toInt(),
            (viewModel!!.rect.right / scale * scale).toInt(), (viewModel!!.rect.bottom / scale * scale).toInt())
    }

    fun layoutView() {
        view.layout(viewModel!!.rect.left, viewModel!!.rect.top, viewModel!!.rect.right, viewModel!!.rect.bottom)
    }

    fun setListener(l: PuzzleControllerListener?) {
        if (l != null)
            listener = WeakReference(l)
        else
            listener = null
    }

    fun clearFocus() {
        this.viewModel = this.viewModel.modelWithNoFocus()
        this.view.update(viewModel!!)
    }

    fun didAppear() {
        this.puzzleViewHighlightCoordinator.opportunityToHighlight()
    }

    override fun charChanged(boxId: String, char: String) {
        // A blank character such as a space is saved but does not advance focus.
        val isNonEmpty = char.isNotEmpty() && !char.isBlank()
        this.viewModel = this.viewModel!!.modelWithCharChange(boxId, char)
        // The save reads viewModel only when the store's existence check calls back, so it writes
        // whichever model is current at that moment.
        saveState()
        if (isNonEmpty) {
            this.goNextFrom(boxId)
        }
        // This update also covers the case with no next neighbour, where goNextFrom changes
        // nothing.
        view.update(viewModel!!)
    }

    override fun boxTapped(boxId: String) {
        this.viewModel = this.viewModel!!.modelWithBoxTapped(boxId)
        this.view.update(viewModel!!)
        this.listener?.get()?.onFocusReceived(this)
    }

    override fun switchOrientation() {
        // With no active box this does nothing; otherwise it tells the view model that the active
        // box was tapped again.
        val b: PuzzleBoxViewModel = this.viewModel!!.activeBoxView ?: return
        this.viewModel = this.viewModel!!.modelWithBoxTapped(b.id)
        this.view.update(viewModel!!)
    }

    override fun goBack() {
        val vb:PuzzleBoxViewModel = this.viewModel!!.activeBoxView ?: return
        goPreviousFrom(vb.id)
    }

    private fun goNextFrom(boxId: String) {
        val vb = this.viewModel!!.boxViewModels[boxId]
        if (vb != null) {
            // Both idx and the neighbour it returns are indexes into model.boxes; a null neighbour
            // leaves focus where it is.
            val nextNeighbor = (this.model.boxes[vb.idx] as CrosswordsBoxModel).nextNeighbor(this.viewModel!!.orientation)
            if (nextNeighbor != null) {
                val nextBoxId = (this.model.boxes[nextNeighbor] as CrosswordsBoxModel).id
                this.viewModel = this.viewModel!!.modelWithBoxActivated(nextBoxId)
                this.view.update(this.viewModel!!)
            }
        }
    }

    private fun goPreviousFrom(boxId: String) {
        val vb = this.viewModel!!.boxViewModels[boxId]
        if (vb != null) {
            // Same lookup as goNextFrom, but it steps to the previous neighbour along the current
            // orientation.
            val nextNeighbor = (this.model.boxes[vb.idx] as CrosswordsBoxModel).prevNeighbor(this.viewModel!!.orientation)
            if (nextNeighbor != null) {
                val nextBoxId = (this.model.boxes[nextNeighbor] as CrosswordsBoxModel).id
                this.viewModel = this.viewModel!!.modelWithBoxActivated(nextBoxId)
                this.view.update(this.viewModel!!)
            }
        }
    }

    private fun loadState() {
        // The store calls back with the same view model, either after filling it from disk or
        // unchanged when no file exists.
        this.store.loadState(this.viewModel) {
            vm ->
            this.viewModel = vm
            this.view.update(vm)
        }
    }

    private fun saveState() {
        // A missing file means nothing has been saved yet, so the listener and the highlight
        // coordinator hear about the first character before the first write.
        this.store.exists {
            if (!it) {
                this.listener?.get()?.userDidEnterFirstCharacter(this@PuzzleController)
                this.puzzleViewHighlightCoordinator.userHasInteractedWithPuzzles()
            }
            this.store.saveState(viewModel!!)
        }
    }
}
