package app.magnetite.ui

import android.os.SystemClock
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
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

// drag-and-drop between rows: a long press picks the row up, and the drop target under the finger
// takes it on release

/**
 * the row can be dragged onto a [dropTarget] of the same state; onDragging hears the item when
 * the drag starts and null when it ends
 */
fun Modifier.dragSource(state: DragState, item: Any, onDragging: (Any?) -> Unit): Modifier = composed {
    // the row's top in the window: the finger's window y is this plus its y within the row
    var top by remember { mutableFloatStateOf(0f) }
    val dragging by rememberUpdatedState(onDragging)
    // the old target hears it is left before the new one hears it is entered
    fun hover(y: Float) {
        state.fingerY = y
        val spot = state.spots.firstOrNull { y >= it.top && y < it.bottom }
        if (spot === state.over) return
        state.over?.onHover(false)
        spot?.onHover(true)
        state.over = spot
    }
    // a cancelled drag drops nothing
    fun end(drop: Boolean) {
        state.over?.let { if (drop) it.onDrop(item); it.onHover(false) }
        state.over = null
        state.key = null
        state.lastEnd = SystemClock.uptimeMillis()
        dragging(null)
    }
    onGloballyPositioned { top = it.positionInWindow().y }
        .pointerInput(state, item) {
            detectDragGesturesAfterLongPress(
                onDragStart = { at ->
                    state.key = item
                    dragging(item)
                    hover(top + at.y)
                },
                onDrag = { change, delta ->
                    change.consume()
                    hover(state.fingerY + delta.y)
                },
                onDragEnd = { end(true) },
                onDragCancel = { end(false) },
            )
        }
        // the held row fades while the target under the finger lights up
        .graphicsLayer { if (state.key == item) alpha = 0.5f }
}

/**
 * the row takes items dragged from a [dragSource] of the same state: onHover hears when one comes
 * over it and when it leaves, onDrop gets it on release and says whether it was taken
 */
fun Modifier.dropTarget(state: DragState, onHover: (Boolean) -> Unit, onDrop: (item: Any) -> Boolean): Modifier = composed {
    val spot = remember { DropSpot() }
    // the latest callbacks, so a drop acts on the row as it is now
    SideEffect {
        spot.onHover = onHover
        spot.onDrop = onDrop
    }
    DisposableEffect(state) {
        state.spots.add(spot)
        onDispose {
            state.spots.remove(spot)
            if (state.over === spot) state.over = null
        }
    }
    onGloballyPositioned {
        val b = it.boundsInWindow()
        spot.top = b.top
        spot.bottom = b.bottom
    }
}
