package app.magnetite.ui

import kotlin.math.floor

// Halftone — a two-tone screen of dots sized by the recent band history, with two ink bars that
// follow the left and right levels.
internal class Halftone : Poster() {
    private val bars = Bars(13)
    /**
     * Sixteen columns of thirteen band values; the oldest column is reused for the newest, so no
     * array is allocated per tick.
     */
    private val history = MutableList(16) { FloatArray(13) }; private var acc = 0f
    private val ref = Reference()
    private var l = 0f
    private var r = 0f

    override fun draw(ctx: PosterCtx) {
        val p = ctx.g

        val look = PosterLook(mapOf("a" to "#f2512b", "b" to "#18b84a"))
        val showText = begin(p, ctx.w, ctx.h, look.get("paper"))

        val sm = bars.update(ctx.bands, ctx.dt, 40f, 0.04f, 0.2f)
        if (ctx.lv.live) {
            acc += ctx.dt
            // With acc reset to zero rather than reduced, leftover time is dropped and the rate
            // runs slightly under seven per second.
            if (acc >= 0.14f) {                        // ~7 columns/sec
                acc = 0f; val col = history.removeAt(0); history.add(col); sm.copyInto(col)
            }
        }

        // Both bars follow the level in dB against the running reference.
        ref.update(toDb(maxOf(ctx.lv.rmsL, ctx.lv.rmsR)), ctx.dt)
        // Each bar is normalised over a 30 dB span against the shared reference, so both bars use
        // one scale.
        l = follow(l, ref.norm(toDb(ctx.lv.rmsL), 30f), ctx.dt, 0.25f)
        r = follow(r, ref.norm(toDb(ctx.lv.rmsR), 30f), ctx.dt, 0.25f)

        var top = 0f
        if (showText) {
            val info = Say(ctx.track)
            drawName(p, info.name, 28f, 70f, 544f, 52f, look.get("ink"))
            drawName(p, info.title, 28f, 106f, 544f, 22f, look.get("a"), false)
            drawColumns(p, listOf(listOf(join(info.album, info.year))), 134f, look.get("ink"), 14f, listOf(28f))
            top = 156f
        }
        // The screen fills what is left below the title block, in whole square cells.
        val ch = FieldH - top
        // With the title block, 644 / 17.65 gives 36 rows; without it, 800 / 17.65 gives 45.
        val rows = floor(ch / CellW).toInt()

        // Stripes alternate every 17 columns and every 4 rows.
        val stripes = { c: Int, row: Int -> (c / 17 + row / 4) % 2 == 1 }
        for (row in 0 until rows step 4)
            // Two stripe blocks of 17 cells fill the 34-cell width; each rectangle is 300 wide,
            // half of 600.
            for (c in 0 until 34 step 17) {
                p.setFill(if (stripes(c, row)) look.get("ink") else look.get("paper"))
                // The last block of rows may hold fewer than four, so its height is clamped to
                // what remains.
                p.fillRect(c * CellW, row * CellW + top, 300f, minOf(4, rows - row) * CellW)
            }
        // Dots are drawn in the opposite colour to their stripe, one path per colour, so only two
        // fills are needed.
        for (lit in listOf(false, true)) {
            p.setFill(if (lit) look.get("paper") else look.get("ink"))
            p.beginPath()
            for (row in 0 until rows)
                for (c in 0 until 34) {
                    if (stripes(c, row) != lit) continue
                    // Row 0 is the top, so the lowest row reads band 0 and the highest band
                    // reads near the top.
                    val e = history[floor(c / 34f * 16f).toInt()][floor((rows - 1 - row).toFloat() / rows * 13f).toInt()]
                    p.circle(c * CellW + CellW / 2, row * CellW + top + CellW / 2, (CellW / 2) * (e * 0.88f + 0.12f))
                }
            p.fill()
        }
        // Left and right level bars, each centred on its own line.
        val leftY = ch * 0.22f; val rightY = ch * 0.70f
        // Bar length runs from 12% of the field height at silence to 26% at full level.
        val leftLen = ch * (0.12f + 0.14f * l); val rightLen = ch * (0.12f + 0.14f * r)
        p.setFill(look.get("a")); p.fillRect(150f, top + leftY - leftLen / 2, 300f, leftLen)
        p.setFill(look.get("b")); p.fillRect(150f, top + rightY - rightLen / 2, 300f, rightLen)

        p.restore()
    }

    companion object {
        const val FieldW = 600f
        const val FieldH = 800f
        const val CellW = FieldW / 34f          // 17.65px square cells
    }
}
