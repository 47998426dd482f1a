/*
 * Paints a tinted field into a reused bitmap, driven by 30 smoothed spectrum bands and the left
 * and right loudness levels. On each 40 ms tick, push() shifts six 256-entry histories (three band
 * groups for each side) and writes the newest values at index 0. The field shape tells each pixel
 * which history entry to read on each side. The stronger side wins for each band, and a pulse
 * taken from the loudest band blends a neutral tone toward an accent mix. When a track is present,
 * an info plate of text is drawn below the field.
 */
package app.magnetite.ui

import android.graphics.Bitmap
import kotlin.math.max
import kotlin.math.min

/**
 * The junction: per-side band history painted pixel by pixel into a
 * Bitmap over a shared field. Each pixel reads the history of its left
 * and right side, and the strongest band tints it once the pulse rises.
 */
class Junction : Poster() {
    /**
     * Smooths the 30 incoming bands; its output is what push() reads on each tick.
     */
    private val bars = Bars(30)
    private val ref = Reference()
    /**
     * Smoothed per-side levels, which scale each side's history entries in push().
     */
    private var levelL = 0f
    private var levelR = 0f

    // per-side band history, newest at index 0:
    //   *Bass  — low band group
    //   *Mid   — middle band group
    //   *High  — upper band group
    private val leftBass  = FloatArray(256)
    private val leftMid   = FloatArray(256)
    private val leftHigh  = FloatArray(256)
    private val rightBass = FloatArray(256)
    private val rightMid  = FloatArray(256)
    private val rightHigh = FloatArray(256)

    private var surface: Bitmap? = null
    private var pixels: IntArray? = null
    private var primed = false
    private var paperKey = 0

    /**
     * Leftover time toward the next history tick, carried between frames.
     */
    private var accumulator = 0f

    /**
     * Shifts all six histories one slot toward older entries, discarding the oldest entry (255),
     * and stores the current values at index 0. At 40 ms per tick, 256 entries span 10.24 s.
     */
    private fun push(v: FloatArray) {
        val sides = arrayOf(leftBass, leftMid, leftHigh, rightBass, rightMid, rightHigh)
        for (arr in sides) System.arraycopy(arr, 0, arr, 1, 255)
        // both sides share the same bands, each scaled by its own level
        val lL = 0.6f + levelL * 0.7f
        val lR = 0.6f + levelR * 0.7f
        // three band groups per side, each scaled by that side's level
        val bE = groupOf(v, 0, 8) * 0.7f     // bass   : bins 0..7
        val mE = groupOf(v, 8, 20) * 1.1f    // mid    : bins 8..19
        val hE = groupOf(v, 20, 30) * 1.5f   // high   : bins 20..29
        leftBass[0] = clamp01(bE * lL)
        leftMid[0]  = clamp01(mE * lL)
        leftHigh[0] = clamp01(hE * lL)
        rightBass[0] = clamp01(bE * lR)
        rightMid[0]  = clamp01(mE * lR)
        rightHigh[0] = clamp01(hE * lR)
    }

    override fun draw(ctx: PosterCtx) {
        val g = ctx.g
        val look = PosterLook(mapOf(
            "paper" to "#0b0c0f", "ink" to "#f2f0ea",
            "a" to "#ff5a36", "b" to "#ffd23f", "c" to "#4fd1ff",
        ))
        val paper = look.get("paper")
        val ink = look.get("ink")
        val named = begin(g, ctx.w, ctx.h, paper)

        // The attack uses 0.05 and the release uses 0.3; the same rate pair is passed to follow()
        // for the levels below.
        val s = bars.update(ctx.bands, ctx.dt, 40f, 0.05f, 0.3f)
        val dbL = toDb(ctx.lv.rmsL)
        val dbR = toDb(ctx.lv.rmsR)
        ref.update(max(dbL, dbR), ctx.dt)
        val targetL = ref.norm(dbL, 30f)
        val targetR = ref.norm(dbR, 30f)
        // Uses rate 0.05 while the level rises toward its target and 0.3 while it falls.
        levelL = follow(levelL, targetL, ctx.dt, if (targetL > levelL) 0.05f else 0.3f)
        levelR = follow(levelR, targetR, ctx.dt, if (targetR > levelR) 0.05f else 0.3f)

        // history advances on a fixed 40 ms clock, independent of the
        // display rate.
        accumulator += ctx.dt
        // Several ticks can run in one frame. For example, dt 0.1 s pushes twice and leaves 0.02 s
        // for the next frame.
        while (accumulator >= HISTORY_TICK) {
            accumulator -= HISTORY_TICK
            push(s)
        }

        val shape = junctionField(ctx.sync)
        // With no field shape, nothing is painted here, but the plate is still drawn.
        if (shape != null) {
            // The bitmap and pixel buffer are allocated once and reused on later frames.
            val tex = run {
                var t = surface
                if (t == null) {
                    t = Bitmap.createBitmap(FIELD_W, FIELD_H, Bitmap.Config.ARGB_8888)
                    surface = t
                }
                t
            }
            val buf = run {
                var p = pixels
                if (p == null) {
                    p = IntArray(FIELD_W * FIELD_H)
                    pixels = p
                }
                p
            }
            // Fills the whole buffer with opaque paper on first use and whenever the paper colour
            // changes. Pixels that the shape never writes keep this fill.
            if (!primed || paperKey != paper) {
                buf.fill(0xFF000000.toInt() or paper)
                paperKey = paper
                primed = true
            }

            val pR = (paper shr 16) and 0xFF
            val pG = (paper shr 8) and 0xFF
            val pB = paper and 0xFF
            val deep = lerpColor(paper, ink, 0.45f)
            val deR = (deep shr 16) and 0xFF
            val deG = (deep shr 8) and 0xFF
            val deB = deep and 0xFF
            val a = look.get("a")
            val b = look.get("b")
            val clr = look.get("c")
            val aR = (a shr 16) and 0xFF
            val aG = (a shr 8) and 0xFF
            val aB = a and 0xFF
            val bR = (b shr 16) and 0xFF
            val bG = (b shr 8) and 0xFF
            val bB = b and 0xFF
            val cR = (clr shr 16) and 0xFF
            val cG = (clr shr 8) and 0xFF
            val cB = clr and 0xFF

            // At small view scales only every third shape entry is repainted. The skipped pixels
            // keep their colour from earlier frames.
            val step = if (g.viewScale < 0.25f) 3 else 1
            var idx = 0
            while (idx < shape.n) {
                val i = idx
                idx += step
                val bl = shape.left[i]
                val br = shape.right[i]
                val cov = shape.cover[i] / 255f
                // the stronger of the two sides wins per band; an index of
                // 255 or above reads no history on that side.
                val leftValid = bl < 255
                val rightValid = br < 255
                var bass = 0f
                var mid = 0f
                var high = 0f
                if (leftValid) {
                    bass = leftBass[bl]; mid = leftMid[bl]; high = leftHigh[bl]
                }
                if (rightValid) {
                    bass = max(bass, rightBass[br])
                    mid = max(mid, rightMid[br])
                    high = max(high, rightHigh[br])
                }

                // pulse follows the strongest band
                val overallPeak = max(bass, max(mid, high))
                // Below 0.3 there is no pulse. A peak of 0.8 gives 0.95, and about 0.83 or more
                // saturates at 1.
                val pulse = min(1f, max(0f, overallPeak - 0.3f) * 1.9f)

                val bwk = bass * bass
                val mwk = mid * mid
                val hwk = high * high
                // Sixth powers make the strongest band dominate the tint. With bass 0.9, mid 0.6
                // and high 0, bass supplies about 92% of the accent. The 1e-6 keeps the sum from
                // being zero when all bands are silent.
                val bwv = bwk * bwk * bwk
                val mwv = mwk * mwk * mwk
                val hwv = hwk * hwk * hwk
                val sum = bwv + mwv + hwv + 1e-6f

                val invCov = 1f - cov
                val invPulse = 1f - pulse

                // Where coverage is 0 the pixel stays paper. Inside coverage, the pulse moves the
                // colour from the deep tone toward the weighted accent colour.
                val rOut = pR * invCov + (deR * invPulse + (aR * bwv + bR * mwv + cR * hwv) / sum * pulse) * cov
                val gOut = pG * invCov + (deG * invPulse + (aG * bwv + bG * mwv + cG * hwv) / sum * pulse) * cov
                val bOut = pB * invCov + (deB * invPulse + (aB * bwv + bB * mwv + cB * hwv) / sum * pulse) * cov

                val r = rOut.toInt().coerceIn(0, 255)
                val gg = gOut.toInt().coerceIn(0, 255)
                val bb = bOut.toInt().coerceIn(0, 255)
                buf[shape.index[i]] = (0xFF shl 24) or (r shl 16) or (gg shl 8) or bb
            }
            // Uploads the whole buffer, including untouched pixels, on every frame that has a
            // shape.
            tex.setPixels(buf, 0, FIELD_W, 0, 0, FIELD_W, FIELD_H)
            // field scaled to the poster height and centred horizontally
            g.image(tex, 67.67676f, 0f, 464.64648f, 800.00006f)
        }

        if (named) {
            val say = Say(ctx.track)
            val dim = lerpColor(paper, ink, 0.55f)
            val len = ctx.track?.duration?.toFloat() ?: 0f
            // Falls back to the name when the title is empty. The next line then shows the name
            // only under a real title, so it never repeats.
            g.name(say.title.ifEmpty { say.name }, PLATE_LEFT, PLATE_TOP, PLATE_WIDTH, PLATE_TITLE, ink, 700, spacing = -0.6f)
            g.put(if (say.title.isNotEmpty()) say.name else "", PLATE_LEFT, PLATE_TOP + 26f, 12f, dim)
            g.put(nonEmpty(" · ", say.album, say.year), PLATE_LEFT, PLATE_TOP + 41f, 11f, dim)
            g.put(nonEmpty(" · ", say.fmt, say.dr), PLATE_LEFT, PLATE_TOP + 56f, 11f, dim)
            // Leaves the time line blank when there is no track or its duration is not positive.
            g.put(
                if (len > 0f) "${clock(ctx.progress * len)} / ${clock(len)}" else "",
                PLATE_LEFT, PLATE_TOP + 71f, 11f, dim,
            )
        }
        g.restore()
    }

    private companion object {
        const val FIELD_W = 690
        const val FIELD_H = 1188
        const val HISTORY_TICK = 0.040f

        // info plate
        const val PLATE_LEFT = 22f
        const val PLATE_TOP = 686f
        const val PLATE_WIDTH = 200f
        const val PLATE_TITLE = 34f
    }
}
