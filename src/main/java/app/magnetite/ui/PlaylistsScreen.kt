/*
 * Shows the user's playlists from Api, with a message in place of the list until a load succeeds.
 * load() runs once on first composition and is also handed to PullRefresh, and it writes the two
 * remembered state values that pick the when branch below. Tapping a PlaylistRow passes that
 * playlist's id to onOpen.
 */
package app.magnetite.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.magnetite.data.Api
import app.magnetite.data.PlaylistSummary

import java.util.concurrent.CancellationException

// Playlists: a flat list of the user's playlists, including shared ones. Tapping a row opens it.
@Composable
fun PlaylistsScreen(api: Api, onOpen: (id: Int) -> Unit) {
    // null means no load has succeeded yet, while an empty list is a real, successful result.
    var playlists by remember { mutableStateOf<List<PlaylistSummary>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    suspend fun load() {
        // Cancellation is rethrown so leaving the screen stops the call instead of storing it as
        // an error. Any other failure keeps the last list and records its message.
        try { playlists = api.playlists(); error = null } catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message }
    }
    // Keyed on Unit, so it runs once per entry into composition, not on each recomposition.
    LaunchedEffect(Unit) { load() }

    Scaffold(topBar = { Text("Playlists") }) { padding ->
        PullRefresh(padding, ::load) {
            val pls = playlists
            when {
                // error shows only while no list exists, so a failed refresh after a successful
                // load leaves the old list on screen.
                pls == null -> ScrollingMessage(error ?: "Loading…")
                pls.isEmpty() -> ScrollingMessage("No playlists yet.")
                else -> {
                    Pane("Playlists (${pls.size})", Modifier.fillMaxSize()) {
                        // Virtualized: only on-screen rows are composed.
                        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
                            // Ids must be unique, because LazyColumn rejects duplicate keys.
                            items(pls, key = { it.id }) { pl ->
                                PlaylistRow(pl) { onOpen(pl.id) }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun PlaylistRow(p: PlaylistSummary, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().tvFocus().clickable(onClick = onClick).padding(start = 8.dp, top = 4.dp, end = 10.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Null parts are dropped: 12 tracks, shared, with no sharer gives "12 tracks · shared".
        val info = listOfNotNull(
            "${p.trackCount} tracks",
            p.shared.takeIf { it }?.let { "shared" },
            p.sharedBy?.let { "from $it" },
        ).joinToString(" · ")
        Text(nameAndRest(p.name, info), Modifier.weight(1f), overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
    }
}
