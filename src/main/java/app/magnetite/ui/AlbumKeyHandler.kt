/*
 * Maps key presses on an album's track list to actions: movement keys set the shared cursor index
 * in cursorState and scroll the list, activation keys play the album's tracks, and other keys go
 * to playerKey.
 */
package app.magnetite.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import app.magnetite.data.Album
import app.magnetite.data.Track
import app.magnetite.player.PlaySource
import app.magnetite.player.PlayerController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Key handling for the album track list: j/k and the arrows move the cursor, g/G jump to the
 * ends, Enter/l plays the track under the cursor, Tab/h switches pane, Escape goes back and
 * every other key is passed on to the player.
 */
internal class AlbumKeyHandler(
    private val onSwitchPane: (() -> Unit)?,
    private val onBack: () -> Unit,
    private val player: PlayerController,
    private val album: Album?,
    private val cursorState: MutableState<Int>,
    private val list: LazyListState,
    private val scope: CoroutineScope,
    private val id: Int,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (!event.isPlain) return false
        val album = this.album ?: return false
        val tracks = album.tracks ?: return false
        return when (event.key) {
            Key.J, Key.DirectionDown -> {
                // A negative cursor means no selection, so Down starts at 0; move clamps any
                // overshoot past the last track.
                move(tracks, if (cursorState.value >= 0) cursorState.value + 1 else 0); true
            }
            Key.K, Key.DirectionUp -> {
                // With no selection, Up jumps to the last track.
                move(tracks, if (cursorState.value < 0) tracks.lastIndex else cursorState.value - 1); true
            }
            Key.G -> {
                move(tracks, if (event.isShiftPressed) tracks.lastIndex else 0); true
            }
            Key.Enter, Key.NumPadEnter, Key.L, Key.DirectionRight -> {
                // Tracks whose open flag is false are skipped, yet the key is still consumed.
                tracks.getOrNull(cursorState.value)?.let { if (it.open) player.play(tracks, it, PlaySource.Album(id)) }
                true
            }
            // Without a pane callback this returns false, so the event can propagate.
            Key.Tab, Key.H, Key.DirectionLeft -> onSwitchPane?.let { it(); true } ?: false
            Key.Escape -> {
                onBack(); true
            }
            else -> playerKey(event, player)
        }
    }

    private fun move(tracks: List<Track>, index: Int) {
        if (tracks.isEmpty()) return
        cursorState.value = index.coerceIn(0, tracks.lastIndex)
        val visible = list.layoutInfo.visibleItemsInfo
        // List row i+1 holds track i; scroll when nothing is laid out or the row touches the first
        // or last visible row, e.g. visible rows 3..10 with cursor 9 scrolls to row 10.
        if (visible.isEmpty() || cursorState.value + 1 <= visible.first().index ||
            cursorState.value + 1 >= visible.last().index
        ) scope.launch { list.animateScrollToItem(cursorState.value + 1) }
    }
}
