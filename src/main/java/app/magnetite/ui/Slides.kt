/*
 * Draws four stacked panels, each 150 high, alternating amber and paper. Each panel holds two
 * half-discs of radius 150 that slide sideways with that panel's band level. Odd panels swap the
 * slide directions. Each panel is clipped, so only the part of each disc inside it shows. When
 * text is shown the stack starts higher, leaving room below for the name and the title line.
 */
package app.magnetite.ui

import android.graphics.Paint

/** Four alternating panels with half-discs sliding with the band levels. */
internal class Slides : Poster() {
    private val bars = Bars(4)
    override fun draw(ctx: PosterCtx) {
        PosterLook(mapOf("a" to "#e8581f", "b" to "#e3262e", "c" to "#f5a800")).run {
            val g = ctx.g
            val amber = Color.of("#f5a800")
            val showText = begin(g, ctx.w, ctx.h, get("paper"))
            val levels = bars.update(ctx.bands, ctx.dt, 40f, 0.08f, 0.6f)
            val top = if (showText) 56f else 100f
            for (i in 0 until 4) {
                val y0 = top + i * 150f
                val inv = i % 2 == 1
                val bg = if (inv) get("paper") else amber
                g.setFill(bg); g.fillRect(0f, y0, 600f, 150f)
                // A level of 0.5 gives e = 75. An even panel then puts disc a at 225 and disc b at
                // 375, and an odd panel swaps them.
                val e = levels[i] * 150f
                // odd panels mirror the even ones
                val ax: Float; val bx: Float
                if (i % 2 == 0) {
                    ax = 150f + e; bx = 450f - e
                } else {
                    ax = 450f - e; bx = 150f + e
                }
                g.save(); g.beginPath(); g.rect(0f, y0, 600f, 150f); g.clip()
                g.setMode(overlap(bg))
                g.setFill(get("a")); g.beginPath(); g.arc(ax, y0 + 150f, 150f, PI_F, 0f); g.fill()
                g.setFill(get("b")); g.beginPath(); g.arc(bx, y0, 150f, 0f, PI_F); g.fill()
                // The blend mode is cleared here so that the next panel's background fill is drawn
                // without it.
                g.setMode(null)
                g.restore()
            }
            if (showText) {
                val s = Say(ctx.track)
                // This is the bottom edge of the last panel, at 656 with text, which puts the name
                // at 720 and the title line at 750.
                val panel = top + 600f
                drawName(g, s.year, 572f, 36f, 120f, 16f, get("ink"),
                    align = Paint.Align.RIGHT)
                drawName(g, s.name, 28f, panel + 64f, 544f, 46f, get("ink"),
                    caps = true, spacing = 3f)
                drawColumns(
                    g,
                    listOf(listOf(join(s.title, s.album))),
                    panel + 94f,
                    get("ink"),
                    14f,
                    listOf(28f),
                )
            }
            g.restore()
        }
    }
}
