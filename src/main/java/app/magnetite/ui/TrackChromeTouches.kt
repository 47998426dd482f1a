package app.magnetite.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/** Any touch shows the chrome and records when it happened. */
internal suspend fun AwaitPointerEventScope.trackChromeTouches(
    lastTouch: LongArray,
    chrome: MutableState<Boolean>,
) {
    while (true) {
        // The Initial pass sees each event before children handle it, and nothing is consumed, so
        // taps still reach the controls underneath.
        awaitPointerEvent(PointerEventPass.Initial)
        lastTouch[0] = System.nanoTime()
        chrome.value = true
    }
}
