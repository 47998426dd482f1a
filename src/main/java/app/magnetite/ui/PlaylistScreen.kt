/*
 * Loads one playlist by id through api and shows its tracks in a lazy list, keeping the playlist
 * in state and a separate, editable copy of its tracks tagged with keys. load fills both, and runs
 * when the screen first composes and again whenever id changes; it is also handed to PullRefresh
 * and called after a failed reorder. While a row is dragged, the tracks list is changed in place.
 * When the drag ends, the resulting id order is sent to reorderPlaylist.
 */
package app.magnetite.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.magnetite.data.Api
import app.magnetite.data.Playlist
import app.magnetite.data.Track
import app.magnetite.player.PlaySource
import app.magnetite.player.PlayerController

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

// A playlist's tracks, in order. Owners drag rows to reorder them; the new order is sent
// when a drag ends.
@Composable
fun PlaylistScreen(
    api: Api,
    player: PlayerController,
    id: Int,
    onBack: () -> Unit,
    info: Int = 0,
) {
    // Stays null until the first load succeeds; while null, the pane shows the error or a loading
    // message instead of the list.
    var playlist by remember { mutableStateOf<Playlist?>(null) }
    // Set by a failed load or reorder and cleared only by a successful load.
    var error by remember { mutableStateOf<String?>(null) }
    // Each entry is paired with its original position, which serves as its stable key.
    val tracks = remember { mutableStateListOf<Pair<Int, Track>>() }
    val listState = rememberLazyListState()
    val drag = remember { DragState() }
    val scope = rememberCoroutineScope()

    // Catches everything except cancellation itself, so callers never see a failure. On error,
    // playlist and tracks keep their previous contents. Rethrowing CancellationException lets a
    // cancelled caller stop as normal.
    suspend fun load() = try {
        val fetched = api.playlist(id)
        playlist = fetched
        // Replaces the whole list, so keys restart from the server order: three tracks get keys 0,
        // 1 and 2, undoing any local moves.
        tracks.clear()
        tracks.addAll(fetched.tracks.mapIndexed { index, track -> index to track })
        error = null
    } catch (ex: Exception) {
        if (ex is CancellationException) throw ex
        error = ex.message
    }
    // Keyed on id, so a new id cancels a running load and starts another.
    LaunchedEffect(id) {
        try {
            load()
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            error = ex.message
        }
    }

    BackHandler(onBack = onBack)
    Scaffold(
        topBar = { DenseBar(playlist?.name.orEmpty(), onBack) },
    ) { pad ->
        val loaded = playlist
        PullRefresh(pad, ::load) {
            if (loaded == null) {
                ScrollingMessage(error ?: "Loading…")
            } else {
                // Uses the live count, for example "Mix (12)" for twelve tracks.
                Pane("${loaded.name} (${tracks.size})", Modifier.fillMaxSize()) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(vertical = 8.dp),
                    ) {
                        // The key stays with a track as it moves, so a dragged row keeps its
                        // identity; index is the current position and gives the 1-based number.
                        itemsIndexed(tracks, key = { _, row -> row.first }) { index, (key, track) ->
                            val playing = player.currentId == track.id.toString()
                            // Only playlists marked mine enable dragging.
                            val mine = loaded.mine
                            TrackRow(
                                leading = (index + 1).toString(),
                                track = track,
                                playing = playing,
                                info = info,
                                onClick = { player.play(tracks.map { it.second }, track, PlaySource.Playlist(id)) },
                                modifier = Modifier.dragRow(
                                    drag = drag, list = listState, scope = scope, key = key, enabled = mine,
                                    onMove = { now ->
                                        val hit = listState.rowAt(now, key)
                                        val live = tracks.indexOfFirst { it.first == key }
                                        if (hit != null && live >= 0 && hit.index != live) {
                                            // Removing before inserting places the track at the
                                            // hit index in either direction: moving from 1 to 4
                                            // removes index 1, then inserts at 4, so it ends at
                                            // index 4.
                                            tracks.add(hit.index, tracks.removeAt(live))
                                        }
                                    },
                                    onDrop = {
                                        scope.launch {
                                            try {
                                                // Sends the order as it stands at drop time,
                                                // including every move made during the drag.
                                                api.reorderPlaylist(loaded.id, tracks.map { it.second.id })
                                            } catch (ex: Exception) {
                                                if (ex is CancellationException) throw ex
                                                error = ex.message
                                                // Reloading restores the server order. If the reload
                                                // also fails, its message replaces the reorder
                                                // error.
                                                load()
                                            }
                                        }
                                    },
                                ),
                            )
                        }
                    }
                }
            }
        }
    }
}
