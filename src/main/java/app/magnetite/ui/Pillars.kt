/*
 * Draws a poster of seven pillars whose heights follow smoothed band levels, clipped into a
 * rounded square with a corner disc sized by band 0. The full layout pins the square near the top
 * and adds the track name and a column of details below it. The bar smoother keeps its state
 * between frames.
 */
package app.magnetite.ui

import kotlin.math.PI
import kotlin.math.min

/** Seven pillars, one per band, cut into a rounded square, with a disc in the corner that grows
    with the lowest band. */
internal class Pillars : Poster() {
    private val bars = Bars(7)

    override fun draw(ctx: PosterCtx) {
        val c = ctx.g
        val look = PosterLook(mapOf("a" to "#f26a14", "b" to "#f58a2a"))
        val full = begin(c, ctx.w, ctx.h, look.get("paper"))
        val fs = bars.update(ctx.bands, ctx.dt, 40f, 0.04f, 0.35f)

        // The full layout uses the width less 56 and sits 28 from the top; otherwise the square
        // fits both sides and is centred.
        val s = if (full) W - 56 else min(W - 56, H - 56)
        val left = (W - s) / 2f;
        val top = if (full) 28f else (H - s) / 2f
        val gap = 5f;
        // Six gaps sit between seven columns, so each column is (s - 30) / 7 wide.
        val col = (s - 6 * gap) / 7f;
        val base = top + s
        c.save();
        c.beginPath();
        c.roundRect(left, top, s, s, 36f);
        c.clip()
        for (i in 0..<7) {
            // Pillars never fall below 35% of s; a band at 1 fills the square.
            val h = (0.35f + fs[i] * 0.65f) * s
            val x0 = left + i * (col + gap);
            val capTop = base - h
            c.setFill(if (i % 2 == 1) look.get("b") else look.get("a"))
            // flat base, rounded cap
            c.beginPath();
            // Starting 2 below the square's bottom leaves the bottom edge to the clip.
            c.moveTo(x0, base + 2);
            c.lineTo(x0, capTop + col / 2)
            c.arc(x0 + col / 2, capTop + col / 2, col / 2, PI.toFloat(), 0f);
            c.lineTo(x0 + col, base + 2);
            c.closePath();
            c.fill()
        }
        // a disc in the top corner that grows with the lowest band, ringed in paper colour
        val r = s * 0.12f * (1f + fs[0] * 0.3f);
        val cx = left + s - r - 26f;
        val cy = top + r + 26f
        c.setFill(look.get("paper"));
        c.beginPath();
        c.circle(cx, cy, r + 7f);
        c.fill()
        c.setFill(look.get("a"));
        c.beginPath();
        c.circle(cx, cy, r);
        c.fill()
        c.restore()

        if (full) {
            val trackInfo = Say(ctx.track)
            val tx = 28f;
            val ty = base + 76f;
            val size = 544f
            drawName(
                c,
                trackInfo.name,
                tx,
                ty,
                size,
                52f,
                look.get("ink"),
                bold = true,
                spacing = 2f
            )
            drawColumns(
                c,
                listOf(listOf(join(trackInfo.title, trackInfo.album), join(trackInfo.year, trackInfo.fmt, trackInfo.dur)).filter { it.isNotEmpty() }),
                base + 108f,
                look.get("ink"),
                15f,
                listOf(28f)
            )
        }
        c.restore()
    }
}
