/*
 * Draws nine tilted rings around an orange core disc, clipped to a dark inset panel. Each frame,
 * bars.update smooths the nine band levels. Their mean swells the core, and each level sets one
 * ring's stroke width. Every ring is drawn twice, first its back half and then, after the core,
 * its front half, so the core hides the rear arcs. Text is added only when begin reports it.
 */
package app.magnetite.ui

/** Rings orbiting a pulsing core; each ring's width follows one of nine band levels. */
internal class Rings : Poster() {
    private val bars = Bars(9)

    override fun draw(ctx: PosterCtx) {
        PosterLook(mapOf("a" to "#f08a12", "c" to "#f3e8c0")).run {
            val g = ctx.g
            val w = ctx.w
            val h = ctx.h
            val showText = begin(g, w, h, get("paper"))
            val levels = bars.update(ctx.bands, ctx.dt, 40f, 0.06f, 0.5f)
            val e = levels.sum() / 9f
            g.save()
            g.beginPath(); g.rect(14f, 14f, 572f, 772f); g.clip()
            g.setFill(get("dark"))
            g.fillRect(14f, 14f, 572f, 772f)
            val ton = readableOn(get("dark"), get("c"), get("ink"))
            // The mean level e sets the radius, from 264.96 at e = 0 to 287.04 at e = 1.
            val core = 276f * (0.96f + 0.08f * e)
            for (i in 0 until 9) ring(core, g, 60f, 576f, ton, levels, i, false)
            g.setFill(get("a")); g.beginPath(); g.circle(60f, 576f, core); g.fill()
            for (i in 0 until 9) ring(core, g, 60f, 576f, ton, levels, i, true)
            g.restore()
            if (showText) {
                val s = Say(ctx.track)
                val ink = readableOn(get("dark"), get("c"), get("ink"), get("paper"))
                drawName(g, s.name, 40f, 80f, 512f, 40f, ink)
                drawColumns(
                    g,
                    listOf(listOf(join(s.title, s.album, s.year))),
                    104f,
                    ink,
                    13f,
                    listOf(40f),
                )
            }
            g.restore()
        }
    }

    // Back halves are drawn before the core, front halves after it.
    private fun ring(core: Float, g: Cv, ex: Float, ey: Float, on: Int, h: FloatArray, i: Int, front: Boolean) {
        // The rings step out by 27 from 1.3 times the core. With a core of 276, ring 0 has r 358.8
        // and ring 8 has 574.8.
        val r = core * 1.3f + i * 27f
        g.save()
        g.translate(ex, ey)
        g.rotate(-0.4f)
        g.setStroke(on)
        // A level of 1 gives a stroke 13 wide, and a level of 0 gives 2.
        g.setLineWidth(2f + h[i] * 11f)
        g.beginPath()
        g.ellipse(0f, 0f, r, r * 0.3f, if (front) 0f else PI_F, if (front) PI_F else 2 * PI_F)
        g.stroke()
        g.restore()
    }
}
