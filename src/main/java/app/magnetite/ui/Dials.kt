/*
 * Draws a four-gauge meter poster. Each frame it reads live loudness, true peak and correlation
 * from Loudness, plus the track's dr. Each reading is eased into a 0..1 gauge position kept in the
 * fields across frames. It then paints a 2×2 grid of cells, each holding a clipped circular dial
 * filled in proportion to its position, with a name and a readout. The track header is drawn only
 * when begin returns true, and it pushes the grid down to start at 250.
 */
package app.magnetite.ui

import app.magnetite.player.Loudness

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class Dials : Poster(needsBands = false) {
    private var loud = 0f
    private var peak = 0f
    private var corrV = 0f
    private var drV = 0f // smoothed gauge positions 0..1

    /**
     * Rounds the magnitude to tenths before splitting, so -2.96 gives n=30 and "-3.0"; the sign
     * comes from v, so -0.04 gives "-0.0".
     */
    private fun formatOneDecimal(v: Float): String {
        val n = (abs(v) * 10).roundToInt()
        val sign = if (v < 0f) "-" else ""
        val i = n / 10
        val fr = n % 10
        return "$sign$i.$fr"
    }

    override fun draw(ctx: PosterCtx) {
        val g = ctx.g
        val look = PosterLook(mapOf("a" to "#e8372c"))
        val pale = Color.of("#dfe0d6")
        val show = begin(g, ctx.w, ctx.h, pale)

        val live = ctx.lv.live
        val shortLufs = if (live) Loudness.shortTerm else Double.NEGATIVE_INFINITY
        val momLufs = if (live) Loudness.momentary else Double.NEGATIVE_INFINITY
        // The abs(x) <= MAX_VALUE test rejects infinities and NaN; the short-term value wins, and
        // momentary is used only when short-term isn't finite.
        val lufs = when {
            abs(shortLufs) <= Double.MAX_VALUE -> shortLufs.toFloat()
            abs(momLufs) <= Double.MAX_VALUE -> momLufs.toFloat()
            else -> Float.NEGATIVE_INFINITY
        }
        val peakDb = if (live) toDb(maxOf(Loudness.truePeakL, Loudness.truePeakR)) else -120f
        val corrTrue = if (live) Loudness.correlation.coerceIn(-1f, 1f) else 0f
        val dr = ctx.track?.truth?.dr

        // smooth toward targets (0..1 gauge positions)
        loud = follow(loud, if (abs(lufs) <= Float.MAX_VALUE) (lufs - -40f) / 35f else 0f, ctx.dt, seconds = 0.4f)
        // Peak jumps up at once but falls at most 0.25 per second; -40..0 dB maps to 0..1, so -6
        // dB gives 0.85.
        peak = max((peakDb + 40f) / 40f, peak - ctx.dt * 0.25f)
        corrV = follow(corrV, (corrTrue + 1f) / 2f, ctx.dt, seconds = 0.4f)
        // DR4..DR20 maps to 0..1, so DR12 gives 0.5.
        drV = follow(drV, dr?.let { (it - 4) / 16f } ?: 0f, ctx.dt, seconds = 0.6f)

        val blk = Color.of("#050505")
        val accent = look["a"]
        var top = 0f
        if (show) {
            val say = Say(ctx.track)
            drawColumns(g, say.meta(), 40f, blk)
            drawName(g, say.name, 28f, 152f, 544f, 84f, blk, false)
            drawName(g, say.title, 28f, 196f, 544f, 24f, blk, false)
            drawColumns(g, listOf(listOf(say.album).filter { it.isNotEmpty() }), 220f, blk, size = 14f, xs = listOf(28f))
            top = 250f
        }
        val cw = 300f
        val ch = (800f - top) / 2f
        val rad = min(cw, ch) * 0.43f

        val values = listOf(
            Triple(
                "loudness",
                loud,
                if (abs(lufs) <= Float.MAX_VALUE) "${formatOneDecimal(lufs)} LUFS" else "–",
            ),
            Triple(
                "true peak",
                peak,
                if (peakDb > -90f) "${formatOneDecimal(peakDb)} dB" else "–",
            ),
            Triple("correlation", corrV, "${if (corrTrue >= 0f) "+" else "-"}${"%.2f".format(abs(corrTrue))}"),
            Triple("dynamic range", drV, dr?.let { "DR$it" } ?: "–"),
        )
        for ((i, tr) in values.withIndex()) {
            val (nm, frac, readout) = tr
            val ox = (i % 2) * cw
            val oy = top + (i / 2) * ch
            // Checkerboard: cells 0 and 3 get an accent dial on black, while 1 and 2 get the
            // reverse.
            val inverted = (i % 2 + i / 2) % 2 == 0
            val face = if (inverted) accent else blk
            g.fill = if (inverted) blk else accent
            g.fillRect(ox, oy, cw, ch)
            val cx = ox + cw / 2f
            val cy = oy + ch / 2f
            g.save()
            g.beginPath()
            g.circle(cx, cy, rad)
            g.clip()
            g.fill = face
            g.fillRect(cx - rad, cy - rad, rad * 2, rad * 2)
            g.translate(cx, cy)
            g.rotate(-PI.toFloat() / 4f)
            g.fill = pale
            // After the -45° rotation the pale band runs from needleY to rad. frac 0 gives
            // needleY=rad, an empty dial, and frac 1 gives -rad, a full circle.
            val needleY = rad * (1f - clamp01(frac) * 2f)
            g.fillRect(-rad, needleY, rad * 2, rad - needleY)
            g.restore()
            g.font(13f, true)
            g.text(nm, ox + 28 * .5f, oy + 48 * .5f, pale)
            g.text(readout, ox + 28 * .5f, oy + ch - 28 * .5f, pale)
        }
        g.restore()
    }
}
