/*
 * Key handler for a list view: pairs of a letter and an arrow key move or act on a cursor over
 * rows, and other keys trigger search, info cycling, pane switching or the player. The return
 * value says whether the event was consumed. Helpers receive the shared rows, list state,
 * coroutine scope and cursor state, and any handled key sets keysUsedState to true.
 */
package app.magnetite.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key

import app.magnetite.player.PlayerController

import kotlinx.coroutines.CoroutineScope

private class KeyHandler(
    private val onSearch: () -> Unit,
    private val onCycleInfo: () -> Unit,
    private val onSwitchPane: (() -> Unit)?,
    private val player: PlayerController,
    private val rows: List<Pair<Int, Any>>,
    private val listState: LazyListState,
    private val scope: CoroutineScope,
    private val cursorState: MutableState<String>,
    private val expanded: SnapshotStateList<Int>,
    private val onOpen: (Int) -> Unit,
    private val onFolder: (Int) -> Unit,
    private val keysUsedState: MutableState<Boolean>
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // Any event that isPlain rejects is left unhandled at once, so no branch runs and
        // keysUsedState is not touched.
        val plain = isPlain(event)
        if (!plain) return false
        val handled =
                when (event.key) {
                    // Each letter and arrow pair calls the same helper; J and Down pass step 1,
                    // while K and Up pass -1.
                    Key.J,
                    Key.DirectionDown -> {
                        moveCursor(rows, listState, scope, cursorState, 1)
                        true
                    }
                    Key.K,
                    Key.DirectionUp -> {
                        moveCursor(rows, listState, scope, cursorState, -1)
                        true
                    }
                    Key.H,
                    Key.DirectionLeft -> {
                        left(expanded, rows, cursorState)
                        true
                    }
                    Key.L,
                    Key.DirectionRight -> {
                        right(expanded, onOpen, rows, cursorState)
                        true
                    }
                    Key.Enter,
                    Key.NumPadEnter -> {
                        openCurrent(expanded, onFolder, onOpen, rows, cursorState)
                        true
                    }
                    // G and Shift+G both reach jump, which receives the shift flag to tell them
                    // apart.
                    Key.G -> {
                        jump(rows, scope, cursorState, listState, event.isShiftPressed)
                        true
                    }
                    Key.Slash -> {
                        onSearch()
                        true
                    }
                    Key.I -> {
                        if (!event.isShiftPressed) return@invoke false
                        onCycleInfo()
                        true
                    }
                    Key.Tab -> {
                        // With no pane switcher, Tab returns false, so the event goes unconsumed.
                        onSwitchPane ?: return@invoke false
                        onSwitchPane()
                        true
                    }
                    else -> playerKey(event, player)
                }
        // Only handled events set the flag; nothing here sets it back to false.
        if (handled) setKeysUsed(keysUsedState, true)
        return handled
    }
}
