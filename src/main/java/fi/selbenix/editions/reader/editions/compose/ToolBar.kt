/*
 * Draws a black top bar with the edition's title centred in white and, only when showMenuButton is
 * true, a white menu icon button that calls onMenuClick.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import fi.selbenix.editions.reader.editions.EditionsReaderModel

/**
 * The opt-in is needed because Material3 marks the centre-aligned bar and its colour defaults as
 * experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
public fun ToolBar(
    modifier: Modifier = Modifier,
  model: EditionsReaderModel,
  showMenuButton: Boolean,
  onMenuClick: () -> Unit = { },
) {

    // The title and the icon tint share this colour, so both stay white on the black container.
    val foregroundColor = Color.White
    val colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Black)
    CenterAlignedTopAppBar(
        title = { Text(model.edition.title, color = foregroundColor) },
        modifier = modifier,
        navigationIcon = {
            if (showMenuButton) {
                // If onMenuClick keeps its default, the button still shows but does nothing when
                // pressed.
                IconButton(onClick = onMenuClick) {
                    Icon(
                        imageVector = Icons.Filled.Menu,
                        contentDescription = "",
                        tint = foregroundColor,
                    )
                }
            }
        },
        colors = colors,
    )
}
