/*
 * Loads the albums, tracks and playlists shared with the account once on entry and again on each
 * pull-to-refresh, keeping the result and the last error message in remembered state. Until data
 * arrives the screen shows the error or a loading message. When all three lists are empty it shows
 * a notice; otherwise it shows one lazy list with a heading before each non-empty section. Album
 * and playlist taps pass ids to the caller's callbacks, and a track tap hands the player the whole
 * shared track list.
 */
package app.magnetite.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.magnetite.data.Api
import app.magnetite.player.PlayerController
import kotlinx.coroutines.CancellationException

// Everything shared with the current account: albums, tracks and playlists.
@Composable
fun SharedScreen(api: Api, player: PlayerController, onOpenAlbum: (Int) -> Unit, onOpenPlaylist: (Int) -> Unit) {
    // Stays null until the first successful load; a later failed refresh leaves the old data in
    // place and only sets error.
    val shared = remember { mutableStateOf<app.magnetite.data.Shared?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    suspend fun load() {
        try {
            shared.value = api.shared()
            error.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.message
        }
    }
    // The constant Unit key runs the first load once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { load() }
    Scaffold(topBar = { Heading("Shared") }) { padding ->
        val s = shared.value
        PullRefresh(padding, ::load) {
            when {
                // The error text is only reachable while nothing has loaded, so a failed refresh
                // after a success shows no message here.
                s == null -> ScrollingMessage(error.value ?: "Loading…")
                s.albums.isEmpty() && s.tracks.isEmpty() && s.playlists.isEmpty() ->
                    ScrollingMessage("Nothing is shared yet.")
                else -> Pane("Shared with you", Modifier.fillMaxSize()) {
                    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 8.dp)) {
                        if (s.albums.isNotEmpty()) item { Heading("Albums") }
                        // The prefixes keep keys unique across sections in one list: an album and
                        // a track both with id 5 get "a5" and "t5".
                        items(s.albums, key = { "a${it.id}" }) { album ->
                            val sub = listOfNotNull(album.displayArtist ?: album.artist, album.sharedBy?.let { "from $it" })
                                .joinToString(" · ")
                            Row(Modifier.fillMaxWidth().tvFocus().clickable { onOpenAlbum(album.id) }
                                .padding(start = 8.dp, top = 4.dp, end = 10.dp, bottom = 4.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                Text(nameAndRest(album.title, sub.ifEmpty { null }), Modifier.weight(1f),
                                    overflow = TextOverflow.Ellipsis, maxLines = 1)
                            }
                        }
                        if (s.tracks.isNotEmpty()) item { Heading("Tracks") }
                        items(s.tracks, key = { "t${it.id}" }) { track ->
                            TrackRow(track, player.currentId == track.id.toString(), { player.play(s.tracks, track) })
                        }
                        if (s.playlists.isNotEmpty()) item { Heading("Playlists") }
                        items(s.playlists, key = { "p${it.id}" }) { p -> PlaylistRow(p) { onOpenPlaylist(p.id) } }
                    }
                }
            }
        }
    }
}

@Composable
fun Heading(text: String) {
    Text("── $text", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.padding(start = 10.dp, top = 8.dp, bottom = 2.dp))
}
