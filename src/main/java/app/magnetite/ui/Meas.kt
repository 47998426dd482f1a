package app.magnetite.ui

import kotlin.math.max

/**
 * Per-poster signal measurements: one [update] per frame advances the band
 * bars plus the peak-hold, level, stereo and bass-onset state and returns the
 * smoothed bars (0..1); read the fields back inside draw.
 */
internal class Meas(
    val n: Int,
    val attack: Float,    // bar attack
    val release: Float,   // bar release
    val pkDecay: Float = 0.2f,   // peak-hold decay per sec
    val lvSecs: Float = 0.7f,    // level smoothing time
    val peakSecs: Float = 0.5f,  // peak smoothing time
    val onDecay: Float = 3f,     // onset pulse release per sec
    val cool: Float = 0.2f,      // onset refractory (seconds)
) {
    val bars = Bars(n)
    private val ref = Reference()
    val pk = FloatArray(n)
    /** Mean band level, smoothed. */
    var lv = 0f
    /** Left / right levels, normalised against the running reference. */
    var l = 0f
    var r = 0f
    /** Highest held band peak, smoothed. */
    var peak = 0f
    /** Bass-onset pulse, decays after each kick. */
    var on = 0f
    /** True only on the frame a bass onset fires (for onset-driven draws). */
    var onset = false

    private var avg = 0f
    private var wait = 0f

    /** Advance one frame from [ctx]'s live signal; returns the bars. */
    fun update(ctx: PosterCtx): FloatArray {
        val dt = ctx.dt
        val f = bars.update(ctx.bands, dt, 40f, attack, release)
        var mean = 0f
        var top = 0f
        for (i in 0 until n) {
            // Each band's held peak falls at pkDecay per second but never below the live bar, so
            // at the default 0.2 a full bar held at 1 takes five seconds to sink to 0.
            pk[i] = max(f[i], pk[i] - pkDecay * dt)
            mean += f[i] / n
            top = max(top, pk[i])
        }
        val dl = toDb(ctx.lv.rmsL); val dr = toDb(ctx.lv.rmsR)
        ref.update(max(dl, dr), dt)
        val nl = ref.norm(dl, 30f); val nr = ref.norm(dr, 30f)
        // Each channel rises with the bar attack time and falls with the release time.
        l = follow(l, nl, dt, if (nl > l) attack else release)
        r = follow(r, nr, dt, if (nr > r) attack else release)
        lv = follow(lv, mean, dt, lvSecs)
        peak = follow(peak, top, dt, peakSecs)

        // Bass-onset: smoothed low-band average + threshold + refractory.
        val bass = (bars.raw[0] + bars.raw[1] + bars.raw[2]) / 3f
        avg = follow(avg, bass, dt, 2.7f)
        wait -= dt
        on = max(0f, on - dt * onDecay)
        // Cleared every frame, so onset stays true for exactly one update.
        onset = false
        // An onset needs the bass to beat its slow average by 30% plus 0.04, so near-silence
        // cannot fire; after a hit, wait blocks another for cool seconds.
        if (wait <= 0f && bass > avg * 1.3f + 0.04f) {
            on = 1f; wait = cool; onset = true
        }
        return f
    }
}
