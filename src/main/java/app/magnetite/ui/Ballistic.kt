package app.magnetite.ui

import kotlin.math.exp

/** Meter ballistics: the level follows the normalised RMS with separate attack and release
 * times; the peak marker holds, then falls; the clip light stays lit for 0.6 s after the peak
 * reaches clipDb. Positions are normalised to 0..1 between min and max dB. */
class Ballistic {
    var value = 0f; var peak = 0f; var holdLeft = 0f; var clipLeft = 0f
    fun update(
        rms: Float, pk: Float, dt: Float, min: Float, max: Float,
        attack: Float, release: Float, hold: Float, fall: Float, clipDb: Float = -0.5f,
    ) {
        fun norm(level: Float) = ((db(level) - min) / (max - min)).coerceIn(0f, 1f)
        val t = norm(rms)
        // Dividing by 4.6 makes the level cover about 99 % of a step within the attack or release
        // time, since e^−4.6 ≈ 0.01.
        val tau = (if (t > value) attack else release) / 4.6f
        value += (t - value) * (1f - exp(-dt / tau))
        val p = norm(pk)
        if (p >= peak) {
            peak = p; holdLeft = hold
        } else {
            // The peak falls only after the hold time is used up. It never falls below the current
            // peak input.
            if (holdLeft > 0f) holdLeft -= dt else peak = maxOf(p, peak - fall * dt)
        }
        clipLeft = if (db(pk) >= clipDb) 0.6f else maxOf(0f, clipLeft - dt)
    }
}
