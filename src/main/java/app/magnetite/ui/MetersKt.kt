package app.magnetite.ui

import androidx.compose.runtime.MutableFloatState

/** Runs a meter's per-frame work with the current frame delta and level. */
internal fun runMeterWork(work: (dt: Float, lv: Lv) -> Unit, lv: Lv, dt: MutableFloatState) {
    // The delta is read when the work runs, so it sees the value stored for the current frame.
    work(dt.floatValue, lv)
}
