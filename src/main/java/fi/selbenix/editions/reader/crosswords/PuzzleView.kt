/*
 * Draws a crossword or sudoku grid from a PuzzleViewModel and passes taps and typed characters on
 * to a PuzzleViewListener. Box rects are in the parent's coordinate space, so drawing subtracts
 * this view's left and top and touch handling adds them. A 1x1 PuzzleBoxTextView holds focus and
 * receives keyboard input. A PuzzleViewTextWatcher reports each change, tagged with the focused
 * box's id, to charChanged on the listener. update swaps in a model, copies the focused box's
 * character into the edit field with the watcher detached, and redraws.
 */
package fi.selbenix.editions.reader.crosswords

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.text.InputFilter
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.geometry.Offset
import fi.selbenix.common.utils.currentLooperHandler
import java.lang.ref.WeakReference

/**
 * When handleTapsInternally is false no touch listener is installed, so the caller must call
 * handleTap itself with points in parent coordinates.
 */
internal class PuzzleView(context: Context, viewModel: PuzzleViewModel, handleTapsInternally: Boolean = true): ViewGroup(context) {
    private var viewModel: PuzzleViewModel = viewModel
    /**
     * Held weakly so the view does not keep the listener alive; once it is collected, every
     * callback silently does nothing.
     */
    private var puzzleViewListener: WeakReference<PuzzleViewListener>? = null
    private val paint: Paint = Paint()
    private val textBoxBounds = Rect()
    private val editText : PuzzleBoxTextView
    /**
     * From API 28 the font uses weight 500; older versions use the plain normal style.
     */
    private val typeFace = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Typeface.create(Typeface.DEFAULT, 500, false)
    } else {
        Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
    }
    private val textWatcher : PuzzleViewTextWatcher
    /**
     * While true, onDraw paints every box with the translucent yellow instead of the box's own
     * background colour.
     */
    internal var isFlashing = false

    init {
        setBackgroundColor(viewModel.backgroundColor)
        editText = PuzzleBoxTextView(context,
            object : PuzzleBoxTextView.PuzzleBoxTextViewListener {
                override fun goBack() {
                    puzzleViewListener?.get()?.goBack()
                }

                override fun switchOrientation() {
                    puzzleViewListener?.get()?.switchOrientation()
                }
        })
        editText.background = null
        editText.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        // LengthFilter(2) lets the field hold the old character plus the newly typed one, which
        // the text watcher then reduces to the last character.
        editText.filters = arrayOf<InputFilter>(InputFilter.AllCaps(), InputFilter.LengthFilter(2), AlphaNumericInputFilter())
        editText.setTextColor(Color.BLACK)
        editText.isFocusable = true
        editText.setPadding(0,0,0,0)
        editText.inputType = viewModel.inputType

        // The active box is looked up from the current model each time the callback fires, so it
        // follows update; with no focused box or a null id, the character is dropped.
        textWatcher = PuzzleViewTextWatcher(editText) { char ->
            val activeBoxModel = this.viewModel.activeBoxView
            activeBoxModel?.let { model ->
                model.id?.let {
                    puzzleViewListener?.get()?.charChanged(it, char)
                }
            }
        }
        editText.addTextChangedListener(textWatcher)
        addView(editText)
        if (handleTapsInternally) {
            // Returning true for every action consumes the whole gesture, but only ACTION_UP
            // counts as a tap; an event at x=10 in a view whose left is 100 is hit-tested at 110.
            setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_UP -> {
                        handleTap(Offset(event.x + left, event.y + top))
                        true
                    }
                    else -> true
                }
            }
        }

    }

    /**
     * Expects a point in parent coordinates and returns true if it lies inside any box.
     */
    public fun containsPoint(point: Offset) : Boolean {
        for (boxView in this.viewModel.boxViewModels.values) {
            if (boxView.rect.contains(point.x.toInt(), point.y.toInt())) {
                return true
            }
        }
        return false
    }

    /**
     * Only the first matching box in map iteration order is reported; a point outside every box
     * does nothing and leaves the keyboard hidden.
     */
    public fun handleTap(point: Offset) {
        // We check all the boxes to see which one was tapped to focus it
        for (boxView in this.viewModel.boxViewModels.values) {
            if (boxView.rect.contains(point.x.toInt(), point.y.toInt())) {
                puzzleViewListener?.get()?.boxTapped(boxView.id)
                showKeyboard()
                break
            }
        }
    }
    /**
     * The edit field is the only child, and it is placed as a single pixel so it can take focus
     * and input while the grid itself is painted by onDraw.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Force EditText to appear at 0,0, which is this control's top left
        editText.layout(0, 0, 1, 1)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        for (boxView in this.viewModel.boxViewModels.values) {
            if (isFlashing) {
                paint.setColor(0x80FFFF00.toInt())
            } else {
                paint.color = boxView.backgroundColor
            }
            val rect = boxView.rect
            val left = (rect.left - this.left).toFloat()
            val top = (rect.top - this.top).toFloat()
            val right = (rect.right - this.left).toFloat()
            val bottom = (rect.bottom - this.top).toFloat()
            canvas.drawRect(left, top, right, bottom, paint)

            val width = rect.right - rect.left
            val height = rect.bottom - rect.top

            // Draw the letter in the middle of the box

            paint.color = Color.BLACK
            // Letters are sized at 70% of the box height, for example 35 px in a 50 px box.
            paint.textSize = height * 0.7f
            paint.typeface = typeFace
            val text = boxView.char
            paint.getTextBounds(text, 0, text.length, textBoxBounds)
            val textDrawOffsetX = (width.toDouble() - textBoxBounds.width()) / 2
            // The baseline sits at top + height - offsetY. With a 50 px box and 25 px text bounds
            // the offset is 12.5, so the baseline lands 37.5 px down and the glyph is vertically
            // centred.
            val textDrawOffsetY = (height.toDouble() - textBoxBounds.height()) / 2
            canvas.drawText(text,
                (rect.left - this.left + textDrawOffsetX).toFloat(),
                (rect.top - this.top + height - textDrawOffsetY).toFloat(),
                paint)
        }
    }

    fun setListener(listener: PuzzleViewListener) {
        this.puzzleViewListener = WeakReference<PuzzleViewListener>(listener)
    }

    /**
     * With no focused box the edit field is left as is and the grid is only redrawn.
     */
    fun update(viewModel: PuzzleViewModel) {
        this.viewModel = viewModel
        val activeBox = viewModel.activeBoxView
        if (activeBox != null) {
            // If model is updated externally
            editText.removeTextChangedListener(textWatcher)
            editText.setText(activeBox.char)
            editText.addTextChangedListener(textWatcher)
            showKeyboard()
            // The cursor is moved to the end, so the next typed character is appended and the
            // watcher sees two characters.
            editText.setSelection(editText.text.toString().length)
        }
        invalidate()
    }

    /**
     * The tint shows on the next draw. After 300 ms the alpha animation fades in over 300 ms and
     * reverses once, about 600 ms in all. On its end the flag is cleared, alpha is restored to 1
     * and the view is redrawn.
     */
    fun flash() {
        isFlashing = true

        currentLooperHandler().postDelayed({
            val alphaAnimation = AlphaAnimation(0.0f, 1.0f).apply {
                duration = 300
                repeatMode = Animation.REVERSE
                repeatCount = 1

                setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationEnd(p0: Animation?) {
                        isFlashing = false
                        alpha = 1f
                        invalidate()
                    }

                    override fun onAnimationRepeat(p0: Animation?) {}

                    override fun onAnimationStart(p0: Animation?) {}
                })
            }
            startAnimation(alphaAnimation)
        }, 300)
    }

    private fun showKeyboard() {
        // Focus is requested first so the soft keyboard is shown for the edit field.
        editText.requestFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(editText, InputMethodManager.SHOW_FORCED)
    }
}
