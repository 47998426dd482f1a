/*
 * Draws one frame of a level-bar poster: band levels are smoothed into 31 bars, and the left and
 * right peaks, in decibels against a running reference, set the height of two drifting discs. The
 * full layout adds a name pill and a number-and-duration corner. The bar smoother, reference, held
 * peaks and clock persist between calls, so each frame's dt advances them.
 */
package app.magnetite.ui

import android.graphics.Paint
import kotlin.math.max
import kotlin.math.sin

/** Thirty-one level bars with two discs riding the left and right peaks; the full layout adds
 * the track name and its number and duration. */
internal class Overcome : Poster() {
    private val bars = Bars(31)
    private val ref = Reference()
    private var peakL = 0f;
    private var peakR = 0f;
    private var time = 0f

    override fun draw(ctx: PosterCtx) {
        val c = ctx.g
        val look = PosterLook(mapOf("a" to "#1f63b0", "b" to "#ee2a24"))
        val bg = look.get("paper")
        val full = begin(c, ctx.w, ctx.h, bg)
        time += ctx.dt

        val bands = bars.update(ctx.bands, ctx.dt, 40f, 0.05f, 0.4f)
        val lvl = ctx.lv
        ref.update(toDb(max(lvl.peakL, lvl.peakR)), ctx.dt)
        // The held peak takes the new normalised level when that is higher, else falls 0.35 per
        // unit of dt; from 0.8 with dt 0.1 it can drop only to 0.765.
        peakL = max(ref.norm(toDb(lvl.peakL), 40f), peakL - ctx.dt * 0.35f)
        peakR = max(ref.norm(toDb(lvl.peakR), 40f), peakR - ctx.dt * 0.35f)

        val left = 60f;
        val top = 69.6f;
        val w = 474f;
        val h = 662.4f
        val bot = top + h

        // the bars
        c.setFill(look.get("ink"))
        for (i in 0..<31) {
            // Spacing of w/30 puts bar 0 at left and bar 30 at left + w; the -2 centres each
            // 4-wide bar, so bar 30 starts at 532.
            val x0 = left + i * (w / 30) - 2
            // Bars never drop below 70% of h; with bands at 1 they reach the full height.
            val bh = (0.7f + bands[i] * 0.3f) * h
            c.fillRect(x0, bot - bh, 4f, bh)
        }

        // one disc per channel, drifting sideways and rising with its peak
        listOf(
            Triple(
                look.get("a"),
                left + w * (0.20f + sin(time * 0.20f) * 0.06f),
                673f - peakL * 544.4f
            ),
            Triple(
                look.get("b"),
                left + w * (0.78f + sin(time * 0.17f + 2f) * 0.06f),
                673f - peakR * 544.4f
            ),
        ).forEach { (col, bx, by) ->
            val r = 45f;
            val o = 9f
            // A background circle 9 larger is drawn first, ringing the disc so it stands apart
            // from the bars; by runs from 673 at peak 0 up to 128.6 at peak 1.
            c.setFill(bg);
            c.beginPath();
            c.circle(bx, by, r + o);
            c.fill()
            c.setFill(col);
            c.beginPath();
            c.circle(bx, by, r);
            c.fill()
        }

        if (full) {
            val trackInfo = Say(ctx.track)
            val bx = left + 24f;
            val by = 576f
            val fs =
                fitSize(c, trackInfo.name, bold = true, maxW = w * 0.6f, start = 40f, min = 16f)
            val nameW = c.measure(trackInfo.name)
            c.setFill(bg);
            c.beginPath();
            // The pill is fs + 24 tall with a radius of half that, so its ends are fully round,
            // and it is padded 14 either side of the name.
            c.roundRect(bx - 14, by - fs - 6, nameW + 28f, fs + 24f, (fs + 24f) / 2)
            c.fill()
            c.text(
                trackInfo.name,
                bx,
                by,
                look.get("ink")
            )
            // number and duration, right-aligned in the bottom corner
            val corner =
                listOf(trackInfo.no, trackInfo.dur).filter { it.isNotEmpty() }.joinToString("/")
            // Number 3 and duration 4:12 give /3/4:12; an empty part is dropped, and if both are
            // empty nothing is drawn.
            if (corner.isNotEmpty()) {
                c.font(28f, false)
                c.text(
                    "/$corner",
                    546f,
                    764f,
                    look.get("ink"),
                    Paint.Align.RIGHT
                )
            }
        }

        c.restore()
    }
}
