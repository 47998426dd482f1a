package app.magnetite.ui

/**
 * Pylon poster: a lattice tower whose three cross-arms carry the highs, mids and lows, each tier's
 * wires glowing with its bands; a field of jittered dots above it rises with the spectrum, and the
 * warning bolt on the tower flashes on each bass onset.
 */
internal class Pylon : Poster() {
    /**
     * Thirty bands: the dot field's 12 columns split exactly these.
     */
    private val meas = Meas(30, 0.08f, 0.45f)

    // Half the tower's width at height y: 6 at the spire foot (250), widening to about 78 at 800.
    private fun half(y: Float) = 6f + (y - 250f) * 0.13f

    override fun draw(ctx: PosterCtx) {
        val g = ctx.g
        val look = PosterLook(mapOf("a" to "#f2a20c"))
        val named = begin(g, ctx.w, ctx.h, look["paper"])
        val ink = look["ink"]; val a = look["a"]
        val v = meas.update(ctx)

        if (named) {
            val s = Say(ctx.track)
            drawName(g, s.name, 28f, 70f, 544f, 56f, ink)
            drawName(g, s.title, 28f, 108f, 544f, 26f, ink, false)
            drawColumns(g, s.meta(), 140f, ink, 14f)
        }

        // Dot field: 12 columns of 2-3 bands each, 9 rows lit from the bottom up to the level.
        for (d in PYLON_DOTS) {
            // Integer division groups the bands as 0–2, 2–5, 5–7 and so on, alternating 2 and 3
            // bands, and ends at 30 for c = 11. Row r lights when the group exceeds (r + 0.5)/9,
            // so row 0 needs just over 0.056 and row 8 just over 0.944.
            val lit = groupOf(v, d.c * 5 / 2, (d.c + 1) * 5 / 2) > (d.r + 0.5f) / 9f
            g.fill = if (lit) a else ink
            g.alpha = if (lit) 1f else 0.25f
            dot(g, 25f + d.c * 50f + d.jx, 350f - d.r * 20f + d.jy, if (lit) 4.5f else 2.5f)
            g.fill()
        }
        g.alpha = 1f

        // Tower: two legs from the ground to the spire, braced with a cross in every panel.
        g.stroke = ink; g.round = true; g.lineWidth = 4f
        // One polyline: up the left leg, to the spire tip at 226, then down the right leg.
        line(g, 300f - half(800f), 800f, 300f - half(250f), 250f, 300f, 226f, 300f + half(250f), 250f, 300f + half(800f), 800f)
        g.lineWidth = 1.6f
        val levels = listOf(250f, 315f, 380f, 425f, 470f, 515f, 560f, 640f, 720f, 800f)
        // Nine panels. Each gets a horizontal at its top and two crossing diagonals, so the ground
        // line at 800 gets no horizontal.
        for (k in 0 until levels.size - 1) {
            val y0 = levels[k]; val y1 = levels[k + 1]
            seg(g, 300f - half(y0), y0, 300f + half(y0), y0)
            seg(g, 300f - half(y0), y0, 300f + half(y1), y1)
            seg(g, 300f + half(y0), y0, 300f - half(y1), y1)
        }

        // Cross-arms: each tier's insulators and wires glow with the mean of its bands.
        for (t in PYLON_TIERS) {
            val lvl = groupOf(v, t.from, t.to)
            g.stroke = ink; g.lineWidth = 3f
            line(g, 300f - t.len, t.y, 300f + t.len, t.y)
            // Braces run from each arm tip back to the tower 30 below the arm, with the leg's
            // width taken there.
            line(g, 300f - t.len, t.y, 300f - half(t.y + 30f), t.y + 30f)
            line(g, 300f + t.len, t.y, 300f + half(t.y + 30f), t.y + 30f)
            for (side in intArrayOf(-1, 1)) {
                val ex = 300f + side * t.len
                val wy = t.y + 22f
                g.stroke = ink; g.lineWidth = 5f
                seg(g, ex, t.y, ex, wy)
                // The wire sags toward the poster's edge; it thickens and takes the accent as the
                // tier gets louder.
                g.stroke = lerpColor(ink, a, lvl); g.lineWidth = 1.5f + lvl * 2.5f
                g.beginPath(); g.moveTo(ex, wy)
                // The wire ends at x = 0 or 600, 30 below the insulator. The control point halfway
                // there and 70 down makes the sag.
                g.quadTo((ex + 300f + side * 300f) / 2f, wy + 70f, 300f + side * 300f, wy + 30f); g.stroke()
                g.fill = a; g.alpha = 0.3f + lvl * 0.7f
                dot(g, ex, wy, 3f + lvl * 5f); g.fill(); g.alpha = 1f
            }
        }

        // Warning plate: an accent triangle that flashes on each onset, with the bolt in ink.
        g.fill = a; g.alpha = 0.45f + 0.55f * meas.on
        // Apex at 612 and base at 682; the bolt's 40-high box starts at 636, so it sits inside the
        // plate.
        shape(g, 300f, 612f, 340f, 682f, 260f, 682f); g.closePath(); g.fill()
        g.alpha = 1f; g.fill = ink
        g.beginPath()
        for ((i, p) in PYLON_BOLT.withIndex()) {
            // Bolt points are unit coordinates, scaled to a 24 × 40 box whose top-left is (288,
            // 636).
            val bx = 288f + p.first * 24f; val by = 636f + p.second * 40f
            if (i == 0) g.moveTo(bx, by) else g.lineTo(bx, by)
        }
        g.closePath(); g.fill()

        // Pairs with begin().
        g.restore()
    }
}
