package app.magnetite.ui

import kotlin.math.floor
import kotlin.math.min

/** Groups the spectrum bands into n bars (each the loudest band of its slice), normalises
 * them against a running reference and smooths them. */
class Bars(val n: Int) {
    private val db = FloatArray(n)
    val raw = FloatArray(n)
    val v = FloatArray(n)
    private val ref = Reference()

    /** Returns the smoothed array. `range` is the dB span used for normalising. */
    fun update(bands: FloatArray, dt: Float, range: Float, attack: Float, release: Float): FloatArray {
        for (i in 0 until n) {
            // For example, 16 bands and 6 bars give the slices [0,2), [2,5), [5,8) and so on.
            val b0 = floor(i * bands.size / n.toFloat()).toInt()
            // Each bar gets at least one band, even when n exceeds bands.size. The end is capped
            // at bands.size.
            val b1 = min(maxOf(b0 + 1, floor((i + 1) * bands.size / n.toFloat()).toInt()), bands.size)
            var m = Float.NEGATIVE_INFINITY
            for (b in b0 until b1) if (bands[b] > m) m = bands[b]
            db[i] = m
        }
        // The reference tracks the loudest band overall. An empty bands array throws here.
        ref.update(bands.max(), dt)
        for (i in 0 until n) {
            raw[i] = ref.norm(db[i], range)
            v[i] = follow(v[i], raw[i], dt, if (raw[i] > v[i]) attack else release)
        }
        return v
    }
}
