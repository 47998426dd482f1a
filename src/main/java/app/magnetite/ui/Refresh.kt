/*
 * Wraps screen content in either a plain box or a pull-to-refresh container, and shows long
 * message text that can scroll. On TV, chosen by LocalTv, no refresh gesture exists; elsewhere a
 * pull launches the supplied suspend reload in a coroutine and keeps the indicator shown until it
 * finishes.
 */
package app.magnetite.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Pull-to-refresh wrapper. On TV there is no touch pull-down to trigger a
 * refresh, so on TV this is a plain `Box` around the content.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PullRefresh(
    padding: PaddingValues,
    reload: suspend () -> Unit,
    content: @Composable () -> Unit,
) {
    if (LocalTv.current) {
        // Both branches use the same fill and padding modifiers, so content sits in the same place
        // on TV and non-TV devices.
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            content()
        }
    } else {
        // Kept in remembered state so the indicator survives recomposition; it is true only while
        // a launched reload is running.
        var refreshing by remember { mutableStateOf(false) }
        // This scope is tied to the composition, so leaving the screen cancels an unfinished
        // reload.
        val scope = rememberCoroutineScope()
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                scope.launch {
                    refreshing = true
                    try {
                        // CancellationException must be rethrown, not swallowed.
                        reload()
                    } catch (e: CancellationException) {
                        // Any other exception is dropped, so a failed reload only hides the
                        // indicator and shows no error.
                        throw e
                    } catch (e: Exception) {
                        // swallow
                    } finally {
                        // Runs on success, failure and cancellation alike, so the indicator never
                        // stays stuck on.
                        refreshing = false
                    }
                }
            },
            modifier = Modifier.fillMaxSize().padding(padding),
        ) { content() }
    }
}

/** Full-size vertically scrollable message text. */
@Composable
fun ScrollingMessage(text: String) {
    // Scrolling lets text taller than the screen be read in full.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Text(text, Modifier.padding(16.dp))
    }
}
