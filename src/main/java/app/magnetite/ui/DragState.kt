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
}
