/*
 * Draws one frame of a poster-style visualizer. Band energies, smoothed by two Bars instances,
 * drive the ring widths, a small bar spectrum and the globe's spin rate. The spin angle lives in a
 * field, so draw is meant to run once per frame with that frame's dt. Text is drawn only when
 * begin reports it should be, and each string is shrunk point by point until it fits its panel.
 * Round caps are switched off and restore is called at the end.
 */
package app.magnetite.ui

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Tunnel poster: concentric rings pumping to the band energy, outlined
 * information panels, a small spectrum, a spinning wireframe globe and
 * the track metadata.
 */
class Tunnel : Poster() {
    /**
     * Angle in radians that persists across frames and is advanced in draw.
     */
    private var spin = 0f
    private val rings = Bars(7)
    private val small = Bars(22)

    // Stroked text, shrunk until it fits maxW (down to 9).
    private fun outline(
        canvas: Cv,
        s: String,
        x: Float,
        y: Float,
        start: Float,
        maxW: Float,
        col: Int,
    ) {
        if (s.isEmpty()) return
        var size = start
        canvas.font(size, true)
        // The font is set again at each step so measure uses the new size; at the floor of 9 the
        // loop stops even if the text is still wider than maxW.
        while (size > 9f && canvas.measure(s) > maxW) {
            size -= 1f
            canvas.font(size, true)
        }
        // Stroke width follows the size: 26 gives 2, and anything below about 18.2 is held at 1.4.
        canvas.setLineWidth(Math.max(1.4f, size / 13f))
        canvas.strokeText(s, x, y, col)
    }

    // Filled text, shrunk until it fits maxW (down to 8).
    private fun plain(
        canvas: Cv,
        s: String,
        x: Float,
        y: Float,
        start: Float,
        maxW: Float,
        col: Int,
    ) {
        if (s.isEmpty()) return
        var size = start
        canvas.font(size, true)
        // Same shrinking loop as outline, but with a floor of 8.
        while (size > 8f && canvas.measure(s) > maxW) {
            size -= 1f
            canvas.font(size, true)
        }
        canvas.text(s, x, y, col)
    }

    override fun draw(ctx: PosterCtx) {
        val canvas = ctx.g
        val look = PosterLook(
            mapOf(
                "paper" to "#0f0d0d",
                "a" to "#ff4a35"
            )
        )
        val showText = begin(canvas, ctx.w, ctx.h, look["paper"])
        val r = rings.update(ctx.bands, ctx.dt, 40f, 0.08f, 0.5f)
        val sm = small.update(ctx.bands, ctx.dt, 40f, 0.08f, 0.5f)
        var mean = 0f
        for (v in r) mean += v
        // Divides by 7 to match the seven values from rings.
        mean /= 7
        // For example, a mean of 0.5 turns at 0.25 + 1.1 = 1.35 radians per second.
        spin += ctx.dt * (0.25f + mean * 2.2f)
        val accent = look["a"]
        canvas.setStroke(accent)
        canvas.setFill(accent)
        canvas.setRound(true)
        // Each ring's weight is 0.55 plus up to 1.1 from its energy, which saturates at v = 2/3,
        // times 1 + 0.28·i, so outer rings get wider bands.
        val parts = FloatArray(7) { val v = r[it]; (0.55f + min(1f, v * 1.5f) * 1.1f) * (1f + it.toFloat() * 0.28f) }
        var total = 0f
        for (p in parts) total += p
        var acc = 0f
        for (i in 0 until 7) {
            acc += parts[i]
            canvas.setLineWidth(2f + min(1f, r[i] * 1.4f) * 2.4f)
            canvas.beginPath()
            // The running share acc/total maps each diameter into 20% to 100% of 566. The centre
            // sits one radius below y = 236, so every ring touches that top point; the last ring
            // has radius 283 at (300, 519).
            canvas.circle(300f, 236f + 566f * (0.2f + 0.8f * (acc / total)) / 2f, 566f * (0.2f + 0.8f * (acc / total)) / 2f)
            canvas.stroke()
        }
        // Information panels.
        canvas.setLineWidth(2f)
        for (q in listOf(
            floatArrayOf(10f, 10f, 288f, 78f), floatArrayOf(298f, 10f, 146f, 78f),
            floatArrayOf(454f, 10f, 136f, 146f), floatArrayOf(10f, 98f, 434f, 34f),
            floatArrayOf(10f, 140f, 434f, 26f), floatArrayOf(298f, 140f, 146f, 26f),
            floatArrayOf(454f, 166f, 136f, 70f), floatArrayOf(454f, 244f, 136f, 30f),
            floatArrayOf(508f, 756f, 82f, 34f)
        )) canvas.strokeRect(q[0], q[1], q[2], q[3])
        for (i in 0 until 22) {
            val m = sm[i] * 120f
            // Bars run from x = 466 to 578.
            val bx = 466f + (i.toFloat() / 21f) * 112f
            // The height weight climbs from 0.35 toward 1 across the indices, and each bar is
            // centred on y = 83.
            val hgt = 6f + m * (0.35f + (i.toFloat() / 22f) * 0.65f)
            line(canvas, bx, 83f - hgt / 2f, bx, 83f + hgt / 2f)
        }
        // Spinning globe.
        canvas.setLineWidth(1.6f)
        canvas.beginPath()
        canvas.circle(490f, 201f, 24f)
        canvas.stroke()
        for (i in 0 until 4) {
            canvas.beginPath()
            // The horizontal radius is |cos| × 24 at π/4 offsets, which gives four turning
            // meridians; the 0.5 floor keeps the radius positive.
            canvas.ellipse(490f, 201f, max(0.5f, abs(cos(spin + i.toFloat() * PI_F / 4f)) * 24f), 24f, 0f, 7f)
            canvas.stroke()
        }
        for (yy in listOf(-0.5f, 0f, 0.5f)) {
            // Half-chord of the circle, so each latitude line ends on the outline.
            val xx = sqrt(1f - yy * yy) * 24f
            line(canvas, 490f - xx, 201f + yy * 24f, 490f + xx, 201f + yy * 24f)
        }
        if (showText) {
            val info = Say(ctx.track)
            val f = info.fmt.split(" ")
            val a = f.firstOrNull() ?: ""
            // The first word goes to a; the rest loses leading dots and spaces.
            val b = (f.drop(1).joinToString(" ")).trimStart('·', ' ')
            val names = info.name.uppercase().split(" ")
            // A name of several words uses two lines, the second holding all words after the
            // first.
            if (names.size > 1) {
                // Name split over two lines.
                outline(canvas, names[0], 20f, 44f, 30f, 266f, accent)
                outline(canvas, names.drop(1).joinToString(" "), 20f, 78f, 30f, 266f, accent)
            } else {
                outline(canvas, names[0], 20f, 60f, 40f, 266f, accent)
            }
            outline(canvas, a, 308f, 44f, 28f, 126f, accent)
            outline(canvas, b, 308f, 76f, 28f, 126f, accent)
            // The title goes in the large line when present; otherwise the album takes that place
            // and the small line below is left empty.
            outline(
                canvas,
                (if (info.title.isNotEmpty()) info.title else info.album).uppercase(),
                20f, 123f, 24f, 414f, accent
            )
            plain(
                canvas, if (info.title.isNotEmpty()) info.album.uppercase() else "",
                20f, 158f, 15f, 270f, accent
            )
            plain(canvas, if (info.dr.isNotEmpty()) info.dr else info.year, 308f, 159f, 16f, 126f, accent)
            // With no track or zero duration, the time readout is skipped.
            val dur = ctx.track?.duration?.toFloat() ?: 0f
            if (dur > 0f) plain(
                canvas,
                mmss(ctx.progress * dur) + " / " + mmss(dur), 464f, 264f, 15f, 118f, accent
            )
            plain(canvas, info.year, 520f, 779f, 16f, 60f, accent)
        }
        canvas.setRound(false)
        canvas.restore()
    }
}
