/*
 * Draws a bookmark toggle over a reader spread and adds or removes the spread's bookmark page
 * through BookmarksGateway when tapped. The saved flag lives in local Compose state. It is read
 * from the gateway once, then changed only by the gateway's success callbacks, so the tint follows
 * confirmed changes, and failures show a long toast instead. Icon and corner sizes switch at a
 * screen width of 600dp.
 */
package fi.selbenix.editions.reader.editions.compose

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import fi.selbenix.editions.R
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.LegacyEdition

@Composable
fun BookmarkButton(
    spread: EditionsSpreadModel,
    edition: LegacyEdition,
    bookmarksGateway: BookmarksGateway,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current

    // When the spread has no page to bookmark, the function returns before any layout, so no
    // button is drawn.
    var pageForBookmark = spread.pageForBookmark
    if (pageForBookmark == null) {
        return
    }
    // pageNumber is already 1-based, so the gateway gets the page number as it is.
    val pageNumber = pageForBookmark.pageNumber
    // The gateway is queried only when this call first enters composition; remember keeps that
    // value across recompositions, so later changes come only from the callbacks below.
    var isPageBookmarked by remember { mutableStateOf(bookmarksGateway.isPageBookmarked(pageNumber, edition.id)) }

    Box(modifier.fillMaxSize()) {
        // Bias runs from -1 at the top to 1 at the bottom, so 0.66 places the button (1 + 0.66) /
        // 2 = 83% of the way down the free vertical space, centred horizontally.
        Box(Modifier.align(BiasAlignment(0f, 0.66f))) {
            Box(Modifier.align(BiasAlignment(0f, 0f)).wrapContentSize()) {
                IconButton(onClick = {
                    if (isPageBookmarked) {
                        // The callback's Boolean reports success; the state changes only when it
                        // is true, so a failed removal leaves the icon highlighted.
                        bookmarksGateway.removeBookmark(pageNumber, edition.id) {
                            if (it) {
                                isPageBookmarked = false
                            } else {
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.ui_error_removing_bookmark),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    } else {
                        // Adding also passes the edition title with the page and edition id; on
                        // failure the icon stays white.
                        bookmarksGateway.addBookmark(pageNumber, edition.title, edition.id) {
                            if (it) {
                                isPageBookmarked = true
                            } else {
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.ui_error_adding_bookmark),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    }
                },
                    modifier = Modifier
                        .background(
                            Color(0xAA000000),
                            RoundedCornerShape(if (LocalConfiguration.current.screenWidthDp >= 600) 9.dp else 6.dp))
                        .wrapContentSize()) {
                    // The tint turns blue only while the page is marked as saved.
                    Icon(
                        painter =
                        painterResource(
                            if (LocalConfiguration.current.screenWidthDp >= 600) R.drawable.ic_bookmark_border_white_36dp
                            else R.drawable.ic_bookmark_border_white_24dp
                        ),
                        "Bookmark",
                        tint = if (isPageBookmarked) Color(0xFF00AAEB) else Color.White
                    )
                }
            }
        }
    }
}
