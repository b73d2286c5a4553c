package fi.selbenix.editions.reader.editions.compose

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderEvent
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderOrientation
import kotlinx.coroutines.flow.Flow

internal typealias OnEditionReaderEvent = (EditionsReaderEvent) -> Unit

/**
 * Calls onChange for each value that differs from the one before it; the initial value is skipped.
 * The last value is kept in saved state, so a flow made anew on recomposition or after the activity
 * is recreated (e.g. on rotation) goes on from it.
 */
@Composable
internal fun <T> Flow<T>.CollectWithInitialSkip(onChange: (T) -> Unit) {
    val last = rememberSaveable { mutableStateOf<T?>(null) }
    val callback by rememberUpdatedState(onChange)
    LaunchedEffect(this) {
        collect { value ->
            if (last.value != null && last.value != value) callback(value)
            last.value = value
        }
    }
}

@Composable
internal fun <T> Flow<T>.CollectChanges(onChange: (T) -> Unit) = CollectWithInitialSkip(onChange)

internal fun Configuration.analyticsOrientation(): EditionsReaderOrientation =
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) EditionsReaderOrientation.Landscape else EditionsReaderOrientation.Portrait
