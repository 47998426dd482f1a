package app.magnetite.ui

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * shared by all rows of one list so only one row is held at a time
 */
class DragState {
    var key: Any? by mutableStateOf<Any?>(null)
    var fingerY by mutableFloatStateOf(0f)
    var grabY = 0f
    var lastEnd = 0L
    /**
     * stays busy 400 ms after a drag ends or is cancelled, so a tap landing just after a drop is
     * not taken as a click
     */
    fun busy(): Boolean = key != null || SystemClock.uptimeMillis() - lastEnd < 400
    /** The drop targets on screen, for a dragged item to find the one under the finger. */
    val spots = mutableListOf<DropSpot>()
    /** The drop target the dragged item is over, if any. */
    var over: DropSpot? = null
}

/** A drop target's span in the window, top to bottom, and what it does on hover and on drop. */
class DropSpot(
    var top: Float = 0f,
    var bottom: Float = 0f,
    var onHover: (Boolean) -> Unit = {},
    var onDrop: (Any) -> Boolean = { false },
)
