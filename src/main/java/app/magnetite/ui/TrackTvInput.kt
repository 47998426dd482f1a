package app.magnetite.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/** Any pointer event shows the TV chrome and records when it happened. */
internal suspend fun AwaitPointerEventScope.trackTvInput(
    lastInput: LongArray,
    chrome: MutableState<Boolean>,
) {
    while (true) {
        // The Initial pass sees the event before children do and consumes nothing, so the controls
        // below still get it.
        awaitPointerEvent(PointerEventPass.Initial)
        lastInput[0] = System.nanoTime()
        chrome.value = true
    }
}
