/*
 * Draws one poster frame: smoothed band levels set each wedge's radius, wedges alternate ink and
 * accent colors, and tall canvases add track text below.
 */
package app.magnetite.ui

import kotlin.math.cos
import kotlin.math.sin

// a polar chart of 12 wedges fanning out from a hub near the top,
// one wedge per band, its length the band's level
internal class Fan : Poster() {
    private val bars = Bars(12)

    override fun draw(ctx: PosterCtx) {
        val g = ctx.g
        val look = PosterLook(mapOf("a" to "#12a84a"))
        val tall = begin(g, ctx.w, ctx.h, look["paper"])
        val v = bars.update(ctx.bands, ctx.dt, 40f, 0.05f, 0.4f)
        for (i in 0 until 12) {
            // Wedges step by a fixed angle: wedge 0 spans 3.2288592 down to 3.0645074 radians.
            val a0 = 3.2288592f - i * 0.16435184f
            val a1 = a0 - 0.16435184f
            // A level of 0.5 gives (0.3 + 0.3) * 800 = 480 px; zero still reaches 240 px.
            val r = (v[i] * 0.6f + 0.3f) * 800f
            g.setFill(if (i % 2 == 0) look["ink"] else look["a"])
            g.beginPath()
            // Wedges start at radius 26, so the 22.1 hub disc drawn later leaves a gap.
            g.moveTo(516f + cos(a0) * 26f, 60.000004f + sin(a0) * 26f)
            g.lineTo(516f + cos(a0) * r, 60.000004f + sin(a0) * r)
            g.lineTo(516f + cos(a1) * r, 60.000004f + r * sin(a1))
            g.lineTo(516f + cos(a1) * 26f, 60.000004f + sin(a1) * 26f)
            g.closePath()
            g.fill()
        }
        // the hub is covered with a paper-colored disc
        g.setFill(look["paper"])
        g.beginPath()
        g.circle(516f, 60.000004f, 22.1f)
        g.fill()
        if (tall) {
            val f = Say(ctx.track)
            drawName(g, f.name, 28f, 704f, 420f, 40f, look["ink"])
            drawName(g, f.title, 28f, 734f, 420f, 20f, look["a"], false)
            // Pieces that join to empty are dropped before drawing.
            val meta = listOf(join(f.album, f.year), join(f.fmt, f.dur)).filter { it.isNotEmpty() }
            drawColumns(g, listOf(meta), 758f, look["ink"], 13f, listOf(28f))
        }
        g.restore()
    }
}
