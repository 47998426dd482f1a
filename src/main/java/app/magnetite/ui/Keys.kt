package app.magnetite.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import app.magnetite.player.PlayerController

/** Bare keypress: a key-down with no ctrl/alt/meta held. */
val KeyEvent.isPlain: Boolean get() =
    type == KeyEventType.KeyDown && !isCtrlPressed && !isAltPressed && !isMetaPressed

/**
 * Global transport keys: space play/pause, N next, P previous, comma and
 * period seek 10s. Returns true when the event was consumed.
 */
fun playerKey(e: KeyEvent, player: PlayerController): Boolean = when (e.key) {
    Key.Spacebar -> {
        player.toggle(); true
    }
    // Shift with N or P is left unconsumed so other handlers can use it.
    Key.N -> if (!e.isShiftPressed) {
        player.next(); true
    } else false
    Key.P -> if (!e.isShiftPressed) {
        player.previous(); true
    } else false
    Key.Comma -> {
        // Back-seek is clamped at zero; the forward seek is not clamped here, so the player must
        // handle positions past the end.
        player.seekTo((player.positionMs - 10_000L).coerceAtLeast(0L)); true
    }
    Key.Period -> {
        player.seekTo(player.positionMs + 10_000L); true
    }
    else -> false
}
