package app.magnetite.ui

import kotlin.math.pow

/** A moving reference level in dB that follows the peak level. It starts at -90 dB
 *  and is never allowed to lag more than 30 dB below the current peak. */
class Reference(var db: Float = -90f) {

    /** Feed the strongest level this frame. The reference moves towards it, rising at
     *  up to [rise] dB/s and falling at up to [fall] dB/s. Returns the new reference. */
    fun update(peakDb: Float, dt: Float, rise: Float = 40f, fall: Float = 2f): Float {
        // Lifts the starting point so the reference never trails the peak by more than 30 dB
        // before moving.
        val floor = maxOf(db, peakDb - 30f)
        // Steps are capped by rate times dt and never overshoot the peak.
        db = if (peakDb > floor) minOf(peakDb, floor + rise * dt)
             else maxOf(peakDb, floor - fall * dt)
        return db
    }

    /** Maps [d] onto 0..1 across the [range] dB below the reference: 0 at `db - range`
     *  or less, 1 at the reference or above, shaped by [gamma]. */
    fun norm(d: Float, range: Float, gamma: Float = 1.5f): Float =
        clamp01((d - (db - range)) / range).toDouble().pow(gamma.toDouble()).toFloat()
}
