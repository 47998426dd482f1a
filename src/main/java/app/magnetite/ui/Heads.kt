package app.magnetite.ui

// Heads — a 4×4 grid of head profiles, each swelling with its band; the loudest band's head is
// drawn in the accent colour.
internal class Heads : Poster() {
    private val bars = Bars(16)
    private var hot = 0

    override fun draw(ctx: PosterCtx) {
        val p = ctx.g

        val look = PosterLook(mapOf("a" to "#f04a24", "b" to "#1d6f8a"))
        val showText = begin(p, ctx.w, ctx.h, look.get("paper"))

        val sm = bars.update(ctx.bands, ctx.dt, 40f, 0.08f, 0.5f)
        var m = 0
        // Index of the loudest band; the first wins on a tie.
        for (i in 1 until 16) if (sm[i] > sm[m]) m = i
        // The loudest band takes over only when it beats the current one by more than 0.08.
        if (sm[m] > sm[hot] + 0.08f) hot = m       // hysteresis — the hot head doesn't flicker

        var top = 24f
        if (showText) {
            val info = Say(ctx.track)
            drawName(p, info.name, 28f, 70f, 544f, 56f, look.get("ink"))
            drawName(p, info.title, 28f, 112f, 544f, 30f, look.get("a"))
            drawColumns(p, listOf(listOf(join(info.album, info.year))), 150f, look.get("ink"), 16f, listOf(28f))
            top = 200f
        }
        // Four rows share the height below the title, keeping 16 px at the bottom.
        val cell = (800f - top - 16f) / 4f
        // Heads are capped at 1.17 scale so they never outgrow their 150 px column.
        val s = minOf(1.17f, 0.95f * cell / 110f)   // heads are 110 units tall

        for (i in 0 until 16) {
            val e = minOf(1f, sm[i] * 1.6f)
            // A head swells from 88% of s at silence to 100% at full level.
            val headScale = ((0.88f + e * 0.12f) * s)
            val cx = 75f + (i % 4) * 150f
            val cy = top + (i / 4) * cell + (cell / 2)
            p.setFill(if (i == hot) look.get("a") else look.get("b"))
            // The offset of 50 and 55 units centres the 100 by 110 profile on the cell centre.
            p.head(cx - 50f * headScale, cy - 55f * headScale, headScale)
        }
        p.restore()
    }

    // Side profile of a head in a 100×110 box, single path.
    private fun Cv.head(x: Float, y: Float, s: Float) {
        // save and restore keep the translate and scale from leaking into later drawing.
        save(); translate(x, y); scale(s)
        beginPath()
        moveTo(10f, 110f); lineTo(12f, 78f)
        bezierTo(-4f, 62f, 0f, 18f, 40f, 6f)
        bezierTo(72f, -4f, 98f, 26f, 92f, 52f)
        lineTo(100f, 66f); lineTo(92f, 72f); lineTo(95f, 82f)
        lineTo(86f, 90f); lineTo(88f, 100f); lineTo(66f, 104f); lineTo(66f, 110f)
        closePath(); fill()
        restore()
    }
}
