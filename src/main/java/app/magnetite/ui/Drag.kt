package app.magnetite.ui

import android.os.SystemClock
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

// drag-to-reorder for lazy list rows: the held row follows the finger,
// lifted and faded, and the list autoscrolls near its edges

// the row a finger at y sits over
fun LazyListState.rowAt(y: Float, except: Any?): LazyListItemInfo? =
    layoutInfo.visibleItemsInfo.firstOrNull { it.key != except && y >= it.offset && y < it.offset + it.size }

/**
 * the row is keyed by key and enabled, so changing either restarts the gesture detector and drops
 * any drag in progress
 */
fun Modifier.dragRow(
    drag: DragState,
    list: LazyListState,
    scope: CoroutineScope,
    key: Any,
    enabled: Boolean = true,
    onMove: (Float) -> Unit,
    onDrop: () -> Unit,
    // fires if the long press never turned into a drag or a scroll
    onLongPress: (() -> Unit)? = null,
): Modifier {
    // index and pixel offset packed into one comparable number
    fun scrollPos(): Long = list.firstVisibleItemIndex * 100000L + list.firstVisibleItemScrollOffset
    // a row scrolled out of view reads as offset 0, so its lift is measured from the viewport top
    fun offset(k: Any?): Int = list.layoutInfo.visibleItemsInfo.firstOrNull { it.key == k }?.offset ?: 0
    // within 120 px of either viewport edge each drag event scrolls the list 28 px toward that
    // edge
    fun edge(fingerY: Float) {
        val view = list.layoutInfo.viewportSize.height
        when {
            fingerY < 120f -> scope.launch { list.scrollBy(-28f) }
            fingerY > view - 120f -> scope.launch { list.scrollBy(28f) }
        }
    }

    // plain locals rather than state: they live as long as this modifier call and are reset on
    // each drag start
    var moved = false
    var startScroll = 0L
    // a gesture that scrolled the list never counts as a press
    fun scrolled() = list.isScrollInProgress || scrollPos() != startScroll

    // when disabled the block returns at once, so no long press is ever detected
    return pointerInput(key, enabled) {
        if (!enabled) return@pointerInput
        detectDragGesturesAfterLongPress(
            onDragStart = { at ->
                moved = false
                startScroll = scrollPos()
                drag.key = key
                drag.grabY = at.y
                drag.fingerY = offset(key) + at.y
                onMove(drag.fingerY)
            },
            onDrag = { change, delta ->
                change.consume()
                if (abs(delta.y) > 0.5f || abs(delta.x) > 0.5f) moved = true
                if (scrolled()) moved = true
                drag.fingerY += delta.y
                edge(drag.fingerY)
                onMove(drag.fingerY)
            },
            onDragEnd = {
                drag.lastEnd = SystemClock.uptimeMillis()
                if (!moved && !scrolled() && onLongPress != null) onLongPress() else onDrop()
                drag.key = null
            },
            onDragCancel = {
                drag.lastEnd = SystemClock.uptimeMillis()
                drag.key = null
                // a cancelled hold that never moved still counts as a long press
                if (!moved && !scrolled() && onLongPress != null) onLongPress()
            },
        )
    }.graphicsLayer {
        // only the held row is transformed; every other row keeps its layout position
        if (drag.key == key) {
            // fingerY is in viewport space, so subtracting the grab point and the row's current
            // offset leaves the lift; the row is not reordered until onMove does so
            translationY = drag.fingerY - drag.grabY - offset(key)
            alpha = 0.85f
            scaleX = 1.02f
            scaleY = 1.02f
        }
    }
}
