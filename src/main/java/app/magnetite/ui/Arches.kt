/*
 * Draws an animated poster of six columns, each a stack of six nested arches whose height follows
 * one smoothed spectrum bar, under an optional header of name, title, album and year.
 */
package app.magnetite.ui

/** Six spectrum bars drawn as columns of nested arches in alternating ink and accent colours;
 * a louder bar raises its arches higher. */
internal class Arches : Poster() {
    private val bars = Bars(6)
    override fun draw(ctx: PosterCtx) {
        val g = ctx.g; val pal = PosterLook(mapOf("a" to "#f4601a"))
        val ready = begin(g, ctx.w, ctx.h, pal.get("paper"))
        val f = bars.update(ctx.bands, ctx.dt, 40f, 0.05f, 0.4f)
        val top = if (ready) {
            val i = Say(ctx.track)
            drawName(g, i.name, 28f, 30f + 52f, 544f, 56f, pal.get("ink"))
            drawName(g, i.title, 28f, 30f + 94f, 544f, 28f, pal.get("a"), bold = false)
            drawColumns(g, listOf(listOf(join(i.album, i.year))), 154f, pal.get("ink"), 15f, listOf(28f))
            30f + 160f
        } else 30f
        // The column area runs down to y 770; with the header drawn top is 190, giving colH 580.
        val colH = 800f - 30f - top
        g.save(); g.beginPath(); g.rect(0f, top - 2f, 600f, colH + 4f); g.clip()
        val pitch = 90f
        for (c in 0 until 6) {
            // Height spans 22% to 100% of colH, so silence still shows 0.22 × 580 = 127.6.
            val hgt = (f[c] * 0.78f + 0.22f) * colH
            val cx0 = 30f + c * pitch + 1.35f
            val colours = listOf(
                pal.get("ink"), pal.get("a"), pal.get("ink"), pal.get("a"), pal.get("ink"), pal.get("paper")
            )
            for (idx in 0 until 6) {
                val off = idx * 7.4205f; val surf = cx0 + off
                // Each inner arch is inset 7.4205 on both sides, so widths fall from 87.3 to
                // 13.095 at idx 5.
                val wd = 87.3f - idx * 2f * 7.4205f
                val r = wd / 2f; val sy = 774f
                g.setFill(colours[idx])
                g.beginPath()
                g.moveTo(surf, sy)
                // off + r is 43.65 for every idx, so all six arcs share one centre and shrink
                // concentrically.
                g.lineTo(surf, 770f - hgt + off + r)
                g.arc(surf + r, 770f - hgt + off + r, r, Math.PI.toFloat(), 0f)
                g.lineTo(surf + wd, sy)
                g.closePath()
                g.fill()
            }
        }
        g.restore()
        g.restore()
    }
}
