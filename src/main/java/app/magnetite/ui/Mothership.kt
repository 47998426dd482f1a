package app.magnetite.ui

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Mothership poster: a saucer hovering over the page, one light on its rim per band and a beam
 * below it that widens and brightens with the level.
 */
internal class Mothership : Poster() {
    /**
     * Twelve bands, one per rim light.
     */
    private val meas = Meas(12, 0.06f, 0.4f)

    override fun draw(ctx: PosterCtx) {
        val g = ctx.g
        val look = PosterLook(mapOf("a" to "#3fc7e8"))
        val named = begin(g, ctx.w, ctx.h, look["paper"])
        val ink = look["ink"]; val a = look["a"]
        val v = meas.update(ctx)

        if (named) {
            val s = Say(ctx.track)
            drawName(g, s.name, 28f, 70f, 544f, 56f, ink)
            drawName(g, s.title, 28f, 108f, 544f, 26f, a, false)
            drawColumns(g, s.meta(), 140f, ink, 14f)
        }

        // Beam: from under the hull to the bottom edge, wider and brighter as the level rises.
        val spread = 110f + 150f * clamp01(meas.lv * 1.5f)
        // Opacity uses the same saturating factor, from 0.15 at silence to 0.6.
        g.fill = a; g.alpha = 0.15f + 0.45f * clamp01(meas.lv * 1.5f)
        shape(g, 250f, 360f, 350f, 360f, 300f + spread, 800f, 300f - spread, 800f); g.closePath(); g.fill()
        g.alpha = 1f

        // Hull and dome.
        g.fill = ink
        // 7 radians is more than 2π, so the sweep draws the whole ellipse.
        g.beginPath(); g.ellipse(300f, 330f, 270f, 60f, 0f, 7f); g.fill()
        // Angles π to 2π put y above the centre on this y-down canvas, so this fills the dome's
        // upper half.
        g.beginPath(); g.ellipse(300f, 300f, 110f, 70f, PI.toFloat(), 2f * PI.toFloat()); g.closePath(); g.fill()

        // Rim lights along the front of the hull, low bands on the left; each onset flashes them
        // all.
        for (i in 0 until 12) {
            // i = 0 sits at 0.92π, where cos is negative (x ≈ 77), and i = 11 at 0.08π (x ≈ 523).
            // Sine is positive across that range, so every light sits below the hull's centre
            // line.
            val t = PI.toFloat() * (0.92f - i * 0.84f / 11f)
            val lit = clamp01(v[i] * 1.25f)
            // Onset flashes add up to 0.3 on top of the band's brightness; clamp01 keeps the sum
            // at 1 or below.
            g.fill = a; g.alpha = clamp01(0.2f + 0.8f * lit + 0.3f * meas.on)
            dot(g, 300f + cos(t) * 230f, 336f + sin(t) * 30f, 5f + lit * 7f); g.fill()
        }
        g.alpha = 1f

        // Pairs with begin().
        g.restore()
    }
}
