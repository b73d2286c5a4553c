/*
 * Wraps an Android puzzle container view in a full-size Compose layout. Taps go to the manager.
 * Layout size changes are pushed to it. A small visibility state, driven by the layout's
 * horizontal position, triggers puzzlesDidAppear when the overlay lies fully within the given
 * width. rememberPuzzleManager builds the manager only for pages with a crosswords model.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.viewinterop.AndroidView

import fi.selbenix.editions.reader.crosswords.PuzzlesViewContainer
import fi.selbenix.editions.reader.editions.Page

@Composable
fun CrosswordsOverlay(
  size: IntSize,
  manager: ComposePuzzleManager,
) {
  // Starts as NotShown, so no appearance callback fires until the layout has been positioned fully
  // inside the bounds once.
  var visibility = remember { mutableStateOf(Visibility.NotShown) }
  var previousSize = remember { mutableStateOf<IntSize?>(null) }

  val modifier = Modifier
    .fillMaxSize()
    .pointerInput(Unit) {
      detectTapGestures(
        onTap = {
          manager.handleTap(it)
        }
      )
    }
    .onGloballyPositioned {
      val offset = it.positionInRoot()
      val layoutSize = it.size
      // Partial overlap is neither state and keeps the previous value; e.g. width 1000, layout
      // 1000 at x = -300 is neither visible nor invisible.
      val visible = offset.x >= 0 && offset.x + layoutSize.width <= size.width
      val invisible = offset.x + layoutSize.width < 0 || offset.x > size.width

      if (visible && visibility.value != Visibility.Visible) {
        visibility.value = Visibility.Visible
      } else if (invisible && visibility.value == Visibility.Visible) {
        visibility.value = Visibility.Invisible
      }

      // Layouts are recalculated only on the first measurement or a real size change, not on every
      // reposition.
      if (previousSize.value == null || previousSize.value!! != layoutSize) {
        previousSize.value = layoutSize
        manager.updatePuzzlesLayouts(layoutSize)
      }
    }

  // The factory runs once per view instance, registering the container with the manager; releasing
  // the view invalidates the manager.
  AndroidView(
    factory = {
      val container = PuzzlesViewContainer(it, {}, { manager.clearFocus() })
      manager.setContainerView(it, container)
      container
    },
    modifier = modifier,
    update = {},
    onReset = {},
    onRelease = { manager.invalidate() },
  )

  // Keyed on visibility, so puzzlesDidAppear runs again each time the overlay returns to Visible
  // after Invisible.
  LaunchedEffect(visibility.value) {
    val currentVisibility = visibility.value
    when (currentVisibility) {
      Visibility.Visible -> {
        manager.puzzlesDidAppear()
      }

      Visibility.Invisible,
      Visibility.NotShown,
      -> {
      }
    }
  }
}

@Composable
fun rememberPuzzleManager(
  page: Page,
  didStartFillingCrossword: () -> Unit,
): ComposePuzzleManager? {
  val crosswordsModel = page.crosswordsModel

  if (crosswordsModel != null) {
    val keyboardController = LocalSoftwareKeyboardController.current

    // No keys: the first page, model and callback are kept across recompositions.
    return remember {
      val crosswordContentDirectory = page.paths.fileSource.issueContentsDir.absolutePath

      ComposePuzzleManager(
        page = page,
        model = crosswordsModel,
        storagePath = crosswordContentDirectory,
        keyboardController = keyboardController,
        didStartFillingCrossword = didStartFillingCrossword,
      )
    }
  } else {
    return null
  }
}
