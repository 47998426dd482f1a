package app.magnetite.ui

// a grid of triangle tiles: each column holds one past frame of the 13
// bands, and a new one scrolls in while the track plays. a tile is a pale
// half below 0.4, a yellow half from there, both halves past 0.6 and a
// solid square past 0.82
internal class Facets : Poster() {
    /**
     * levels go through Bars for smoothing before they are stored in history
     */
    private val bars = Bars(13)
    /**
     * 16 columns, oldest first; the oldest array is reused for the newest frame, so nothing is
     * allocated while playing
     */
    private val history = MutableList(16) { FloatArray(13) }
    private var acc = 0f

    override fun draw(ctx: PosterCtx) {
        val g = ctx.g
        val look = PosterLook(mapOf("a" to "#ffd21a"))
        val mars = Color.of("#f2500f")
        val pale = Color.of("#dfe0d6")
        val tall = begin(g, ctx.w, ctx.h, mars)
        val v = bars.update(ctx.bands, ctx.dt, 40f, 0.04f, 0.20f)
        if (ctx.lv.live) {
            acc += ctx.dt
            // a new column every 0.14 s, so the 16 columns span about 2.2 s; the leftover time is
            // dropped, not carried
            if (acc >= 0.14f) {
                acc = 0f
                val col = history.removeAt(0)
                history.add(col)
                v.copyInto(col)
            }
        }
        val readable = readableOn(mars, look["ink"], Color.of("#1a1a1a"), Color.of("#f6efdc"))
        val yellow = look["a"]
        val s = 37.5f
        // tall shows one row per band; otherwise as many 37.5 px rows as fit in 800, which is 21
        // rows
        val n = if (tall) 13 else (800f / s).toInt()
        // 21 rows take 787.5 px, leaving 6.25 px above and below
        val gridTop = if (tall) 0f else (800f - n * s) / 2f // center the grid vertically
        for (c in 0 until 16) {
            val col = history[c]
            for (r in 0 until n) {
                // maps rows onto the 13 bands; with 21 rows, row 10 reads band 6, and the clamp
                // keeps the top row at band 12 at most
                val e = col[minOf(12, (r.toFloat() / n * 13).toInt())]
                val tx = c * s
                // row 0 is drawn at the bottom so low bands sit low
                val ty = gridTop + (n - 1 - r) * s
                if (e > 0.82f) {
                    g.setFill(yellow)
                    g.fillRect(tx, ty, s, s)
                } else {
                    // top-left half always, bottom-right half once past 0.6
                    g.setFill(if (e < 0.4f) pale else yellow)
                    g.beginPath()
                    g.moveTo(tx, ty)
                    val right = tx + s
                    g.lineTo(right, ty)
                    val bottom = ty + s
                    g.lineTo(tx, bottom)
                    g.closePath()
                    g.fill()
                    if (e > 0.6f) {
                        g.setFill(yellow)
                        g.beginPath()
                        g.moveTo(right, ty)
                        g.lineTo(right, bottom)
                        g.lineTo(tx, bottom)
                        g.closePath()
                        g.fill()
                    }
                }
            }
        }
        if (tall) {
            // the track info sits below the grid
            val f = Say(ctx.track)
            // leaves 84 px between the grid bottom and the name
            val top = gridTop + n * s + 84f
            drawName(g, f.name, 28f, top, 544f, 70f, readable)
            drawName(g, f.title, 28f, top + 34f, 544f, 20f, readable, false)
            drawColumns(g, f.meta(), 760f, readable, 13f)
        }
        g.restore()
    }
}
