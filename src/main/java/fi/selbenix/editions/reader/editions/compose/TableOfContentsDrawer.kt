/*
 * Wraps screen content in a modal navigation drawer that lists the edition's articles, or passes
 * the content through untouched when the edition has no articles. The boolean handed to content
 * tells the caller whether a drawer exists. Tapping a list item closes the drawer and reports the
 * article's first page id to the caller. While the drawer exists, every change of its open state
 * is sent to onEvent as an open or close analytics event, tagged with the device orientation at
 * that moment.
 */
package fi.selbenix.editions.reader.editions.compose

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.LegacyArticle
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.UUID

@Composable
internal fun TableOfContentsDrawer(
    modifier: Modifier = Modifier,
    state: DrawerState = rememberDrawerState(initialValue = DrawerValue.Closed),
    model: EditionsReaderModel,
    onArticleClick: (UUID) -> Unit,
    onEvent: OnEditionReaderEvent,
    content: @Composable (Boolean) -> Unit,
) {
    // With no articles, no drawer, scope or state listener is set up. Open and close events are
    // therefore never sent, and content receives false.
    if (model.edition.articles.isEmpty()) {
        content(false)
    } else {
        // DrawerState.close() is a suspend function, so it needs a coroutine scope. This scope is
        // bound to the composition and is cancelled when the drawer leaves it.
        val scope: CoroutineScope = rememberCoroutineScope()
        val configuration = LocalConfiguration.current

        // Called on every recomposition of this branch; the listener keeps the drawer state and
        // configuration from the latest call.
        ListenToDrawerStateEvents(state, configuration, onEvent)

        ModalNavigationDrawer(
            drawerContent = {
                TableOfContents(model) { pageId ->
                    scope.launch { state.close() }
                    // The close animation is launched, not awaited, so the caller's navigation
                    // starts while the drawer is still sliding shut.
                    onArticleClick(pageId)
                }
            },
            modifier = modifier,
            drawerState = state,
        ) {
            content(true)
        }
    }
}

@Composable
fun TableOfContents(
    model: EditionsReaderModel,
    onArticleClick: (UUID) -> Unit,
) {
    ModalDrawerSheet(drawerShape = RectangleShape) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White),
            contentPadding = PaddingValues(vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Items are keyed by position. If the article list changes between compositions, item
            // state follows the index, not the article.
            items(model.edition.articles.size) { index ->
                val article = model.edition.articles[index]
                // Navigation targets the article's first page id. first() throws on an empty list,
                // so every listed article needs at least one page id.
                TableOfContentsItem(article, onClick = {
                    onArticleClick(article.pagesIds.first())
                })
            }
        }
    }
}

@Composable
fun TableOfContentsItem(
    article: LegacyArticle,
    onClick: () -> Unit = {},
) {
    // The same interaction source feeds the clickable and the pressed-state reader. Because
    // indication is null, swapping the colours is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // While pressed, the colours invert: white text on dark gray. Otherwise the text is black on
    // white.
    val color = if (pressed) Color.White else Color.Black
    val backgroundColor = if (pressed) Color.DarkGray else Color.White

    Box(
        modifier = Modifier
            .background(backgroundColor)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .fillMaxWidth(),
    ) {
        Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 15.dp)) {
            // Kicker, author and description are skipped when null or empty. The title is skipped
            // only when null.
            article.kicker?.takeUnless { it.isEmpty() }?.let {
                Text(text = it, color = color, fontSize = 12.sp)
            }
            Row {
                // Weight 1f lets the title take the remaining row width, which pushes the page
                // number to the right edge.
                article.title?.let {
                    Text(
                        text = it,
                        color = color,
                        fontSize = 19.sp,
                        modifier = Modifier.weight(1f)
                    )
                }

                Text(
                    text = article.pageNumber,
                    color = color,
                    fontSize = 16.sp,
                    modifier = Modifier.alpha(0.7f)
                )
            }

            article.author?.takeUnless { it.isEmpty() }?.let {
                Text(text = it, color = color, fontSize = 12.sp)
            }
            article.shortDescription?.takeUnless { it.isEmpty() }?.let {
                Text(
                    text = it,
                    color = color,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Serif,
                    modifier = Modifier.alpha(0.8f)
                )
            }
        }
    }
}

@Composable
internal fun ListenToDrawerStateEvents(
    drawerState: DrawerState,
    configuration: Configuration,
    onEvent: OnEditionReaderEvent
) {
    // snapshotFlow emits only when isOpen differs from its previous value. Orientation is read
    // when the change is handled, not when the listener was set up.
    snapshotFlow { drawerState.isOpen }.CollectChanges { isOpen ->
        val orientation = configuration.analyticsOrientation()
        if (isOpen) {
            onEvent(EditionsReaderEvent.DidOpenTOCList(orientation))
        } else {
            onEvent(EditionsReaderEvent.DidCloseTOCList(orientation))
        }
    }
}

@Preview
@Composable
fun TableOfContentsItemPreview() {
    // No onClick is given, so the default empty lambda applies and tapping the preview does
    // nothing.
    TableOfContentsItem(
        LegacyArticle(
            "Title",
            "Author",
            "Kicker",
            "Short description",
            emptyList(),
            "1"
        )
    )
}
