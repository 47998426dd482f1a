/*
 * Draws a core of stacked discs, 34 rounded stripes, a four-row level history and a tower with a
 * level ladder, all driven by m. Each frame m.update reads the context. Its returned bars and its
 * fields lv, peak, on, l and r feed every element. The history array and the timer t persist
 * between frames, so each instance holds one running animation.
 */
package app.magnetite.ui

import android.graphics.Paint

/**
 * 20 stripes per side, a pulsing core, and a 30-bin level history drawn as a sparkline.
 *
 * The history is pushed every 0.1 s. Holds animation state between frames.
 */
class Stacks : Poster() {
    private val m = Meas(30, 0.12f, 0.4f)
    private val hist = FloatArray(30)
    private var t = 0f

    override fun draw(ctx: PosterCtx) {
        PosterLook(
            mapOf(
                "s0" to "#e8531e", "s1" to "#e63a2e", "s2" to "#e8458f", "core" to "#f28200",
                "left" to "#e8531e", "right" to "#e63a2e", "hotLeft" to "#f6a21a", "hotRight" to "#ee3f9a",
                "pink" to "#e8458f", "tower" to "#f28200",
            )
        ).run {
            val g = ctx.g
            val showText = begin(g, ctx.w, ctx.h, get("paper"))
            val bars = m.update(ctx)
            t += ctx.dt
            // t resets to zero instead of subtracting 0.1, so any overshoot is dropped and each
            // push waits at least 0.1 s.
            if (t > 0.1f) {
                t = 0f
                // Shifts every bin one slot right and drops the oldest at index 29, so index 0
                // holds the newest value.
                System.arraycopy(hist, 0, hist, 1, 29)
                hist[0] = clamp01(m.lv * 1.5f + m.on * 0.2f)
            }
            val pulse = clamp01(m.lv * 1.5f)
            val flash = clamp01(m.peak * 1.25f)
            val surge = m.on
            // Core: stacked discs swelling with onsets and level.
            disc(g, 60f, 100f, 200f + 5 * surge, get("s0"))
            disc(g, 60f, 100f, 122f + 10 * surge, get("s1"))
            disc(g, 60f, 100f, 95f + 8 * surge, get("s2"))
            disc(g, 60f, 100f, 50f + 26f * pulse, get("core"))
            // Stripes: 20 rows with round caps; the left side starts at row 6.
            g.setLineWidth(28.5f); g.setRound(true)
            for (i in 0 until 20) {
                // Row 0 reads bar position 29 and row 19 reads position 0. Row 10 reads 9/19 × 29
                // ≈ 13.7, so the position can be fractional.
                val s = clamp01(atV(bars, (19 - i).toFloat() / 19f * 29f) * 1.25f)
                val y = 140f + i * 33f + 16.5f
                // Left stripes start at row 6, centred at y 354.5, giving 14 in all. The right
                // column has all 20.
                if (i >= 6) stripe(g, get("left"), get("hotLeft"), 158f, 330f, y, s)
                stripe(g, get("right"), get("hotRight"), 352f, 612f, y, s)
            }
            g.setRound(false)
            // Level history: 30 bins, brighter for louder.
            g.setFill(get("pink"))
            for (line in 0 until 4) for (i in 0 until 30) {
                // hist[29 - i] puts the newest value in the rightmost column, at x 563.8. A bin of
                // 0 still shows at alpha 0.12.
                g.setAlpha(0.12f + hist[29 - i] * 0.88f)
                g.fillRect(442f + i * 4.2f, 140f + line * 33f + 2.25f, 2.2f, 28.5f)
            }
            g.setAlpha(1f)
            // Tower mast and dishes.
            g.setFill(get("tower"))
            g.fillRect(68.5f, 352f, 3f, 80f)
            g.setFill(get("tower")); g.beginPath(); g.circle(70f, 352f, 2.2f); g.fill()
            for ((cy, r) in listOf<Pair<Float, Float>>(438f to 36f, 451f to 29f, 463f to 21f)) {
                g.beginPath(); g.ellipse(70f, cy, r, 5f, 0f, 7f); g.fill()
            }
            // Tower body, then the level ladder.
            shape(g, 36f, 474f, 104f, 474f, 79f, 520f, 61f, 520f)
            g.closePath(); g.fill()
            shape(g, 61f, 518f, 79f, 518f, 83f, 656f, 57f, 656f)
            g.closePath(); g.fill()
            val lv = clamp01((m.l + m.r) * 0.55f)
            for (i in 0 until 22) {
                // Segment i lights when i/22 < lv, counting up from y 800. An lv of 0.5 lights
                // segments 0 to 10.
                g.setAlpha(if (i.toFloat() / 22f < lv) 1f else 0.2f)
                val y = 800f - (i + 1) * 6.4545455f
                g.fillRect(56f, y + 1.2f, 28f, 3.8545456f)
            }
            g.setAlpha(1f)
            if (flash > 0.7f) {
                // Alpha rises from 0 at a flash of 0.7 to 0.9 at a flash of 1.
                g.setAlpha(((flash - 0.7f) * 3f))
                disc(g, 70f, 350f, 6f, get("core"))
                g.setAlpha(1f)
            }
            if (showText) {
                val s = Say(ctx.track)
                val dur = ctx.track?.duration?.toFloat() ?: 0f
                val title = s.title
                g.name(
                    title.ifEmpty { s.name },
                    580f,
                    56f,
                    250f,
                    40f,
                    get("ink"),
                    weight = 700,
                    align = Paint.Align.RIGHT,
                    spacing = -0.8f,
                )
                // The artist name goes on this line only when the title took the headline, so it
                // never appears twice. The line is cut to 36 characters.
                drawSmall(g, this, nonEmpty(" · ", title.isNotEmpty().let { if (it) s.name else "" }, s.album).take(36), 78f)
                // Shows elapsed over total time, and is left out when the duration is missing or
                // zero.
                drawSmall(g, this, nonEmpty(" · ", s.fmt, s.dr, if (dur > 0f) clock(ctx.progress * dur) + " / " + clock(dur) else ""), 93f)
            }
            g.restore()
        }
    }

    private fun stripe(g: Cv, base: Int, hot: Int, xL: Float, xR: Float, y: Float, s: Float) {
        // At s = 1 the stripe moves 60% of the way from the base colour to the hot colour.
        g.setStroke(lerpColor(base, hot, s * 0.6f))
        g.beginPath(); g.moveTo(xL + 16.5f, y + 16f)
        g.bezierTo(24f + xL + 16.5f, y + 16f, xL + 38f, y, xL + 74f, y)
        g.lineTo(xR, y); g.stroke()
    }

    private fun disc(g: Cv, cx: Float, cy: Float, r: Float, fill: Int) {
        g.setFill(fill); g.beginPath(); g.circle(cx, cy, r); g.fill()
    }

    private fun drawSmall(g: Cv, l: PosterLook, s: String, y: Float) {
        if (s.isEmpty()) return
        g.fontW(11f, 400)
        g.text(s, 580f, y, l.get("ink"), align = Paint.Align.RIGHT)
    }

}
