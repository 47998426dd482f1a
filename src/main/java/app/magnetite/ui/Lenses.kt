/*
 * Animates nine horizontal rows in the lower part of a clipped panel, one for each smoothed band.
 * A large disc sits behind them. Each row has a lens shape that drifts sideways along its own slow
 * sine path. The band's energy sets the lens's width and height. The panel loses 48 units at the
 * bottom when a track is named, making room for its name and a one-line byline.
 */
package app.magnetite.ui

import kotlin.math.pow
import kotlin.math.sin

/**
 * The lenses: nine rows, one per band, each with a lens shape whose size
 * follows its band while it drifts across the panel.
 */
internal class Lenses : Poster() {
    /**
     * Accumulated seconds, used only as the phase of the row drift.
     */
    private var time = 0f
    private val bars = Bars(9)

    override fun draw(ctx: PosterCtx) {
        val g = ctx.g
        val look = PosterLook(mapOf("a" to "#e2412a", "c" to "#e8dfc6"))
        val named = begin(g, ctx.w, ctx.h, look.get("paper"))

        time += ctx.dt
        val bands = bars.update(ctx.bands, ctx.dt, 40f, 0.06f, 0.45f)

        val left = PANEL_LEFT
        val right = PANEL_RIGHT
        val top = PANEL_TOP
        // The bottom is 772 without a track and 724 with one.
        val bottom = PANEL_BOTTOM_BASE - if (named) NAME_SPACE else 0
        val width = right - left
        val height = bottom - top

        g.save()
        g.beginPath()
        g.rect(left, top, width, height)
        g.clip()

        g.setFill(look.get("dark"))
        g.fillRect(left, top, width, height)

        // backdrop disc behind the rows
        val scrim = 424.31998f
        g.setFill(look.get("a"))
        g.beginPath()
        // The centre sits one radius below 42% of the panel height, so the disc's top edge touches
        // that height.
        g.circle(300f, height * 0.42f + top + scrim, scrim)
        g.fill()

        // rows start 60% down the panel
        val floor = top + height * 0.6f

        val count = 9
        val lift = 18f
        // For an unnamed panel, the floor is 474.4 and the pitch is (772 - 18 - 474.4) / 9 ≈
        // 31.07.
        val pitch = (bottom - lift - floor) / count
        for (i in 0 until count) {
            val y = floor + pitch * (i + 0.5f)

            // row baseline
            g.setStroke(look.get("c"))
            g.setLineWidth(1.5f)
            g.setAlpha(0.85f)
            g.beginPath()
            g.moveTo(left, y)
            g.lineTo(left + width, y)
            g.stroke()
            g.setAlpha(1f)

            // lens centre drifts across the panel
            val traverse = 0.5f + 0.36f * sin(time * 0.13f * (1f + i * 0.17f) + i * 1.9f)
            val cx = left + traverse * width
            val energy = bands[i]
            // The half-width runs from 7% of the panel width at zero energy to 24% at energy 1.
            val hw = width * (0.07f + energy * 0.17f)
            // The half-height passes the pitch once energy exceeds about 0.57, so a loud lens
            // reaches the next row's line.
            val ah = pitch * (0.15f + energy * 1.5f)

            // filled lens, then an outline 5 px larger
            for (shell in 0 until 2) {
                // Shell 1 grows by 5 units in both directions and is only stroked, forming an
                // outline around the fill.
                val haloW = hw + shell * 5f
                val haloH = ah + shell * 5f
                g.beginPath()
                // Traces the top edge from t = -1 to 1 in 41 steps. The profile (1 - t²)² gives
                // full height at the middle and pointed tips at both ends.
                for (j in 0..40) {
                    val t = j / 20f - 1f
                    val ly = y - haloH * (1 - t * t).toDouble().pow(2.0).toFloat()
                    if (j == 0) {
                        g.moveTo(cx + haloW * t, ly)
                    } else {
                        g.lineTo(cx + haloW * t, ly)
                    }
                }
                // The bottom edge mirrors the top edge and runs back from right to left, so the
                // path closes into one outline.
                for (j in 40 downTo 0) {
                    val t = j / 20f - 1f
                    val ly = y + haloH * (1 - t * t).toDouble().pow(2.0).toFloat()
                    g.lineTo(cx + haloW * t, ly)
                }
                g.closePath()
                if (shell == 0) {
                    g.setFill(look.get("c"))
                    g.fill()
                } else {
                    // The outline uses the stroke colour set for the row baseline.
                    g.setLineWidth(1.2f)
                    g.stroke()
                }
            }
        }

        g.restore()

        if (named) {
            val say = Say(ctx.track)
            // The name colour is chosen by readableOn against the dark fill.
            drawName(g, say.name, PLATE_LEFT, PLATE_NAME_TOP, PLATE_WIDTH, PLATE_NAME_SIZE,
                readableOn(look.get("dark"), look.get("c"), look.get("ink")))
            // Title, album, year and format are joined into a single column at the panel's left
            // edge.
            drawColumns(g, listOf(listOf(join(
                say.title, say.album, say.year, say.fmt,
            ))), PLATE_BYLINE_TOP, look.get("ink"),
                PLATE_BYLINE_FONT, listOf(PANEL_LEFT))
        }
        g.restore()
    }

    private companion object {
        const val PANEL_LEFT = 28f
        const val PANEL_RIGHT = 572f
        const val PANEL_TOP = 28f
        const val PANEL_BOTTOM_BASE = 772f
        const val NAME_SPACE = 48

        const val PLATE_LEFT = 44f
        const val PLATE_NAME_TOP = 82f
        const val PLATE_WIDTH = 326.40002f
        const val PLATE_NAME_SIZE = 34f
        const val PLATE_BYLINE_TOP = 766f
        const val PLATE_BYLINE_FONT = 12f
    }
}
