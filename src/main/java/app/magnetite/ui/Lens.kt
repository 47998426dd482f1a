/*
 * Draws two filled discs in a clipped panel using an overlap blend mode. The left and right
 * loudness, each normalised against a shared reference, set the disc radii. Smoothed stereo
 * correlation sets their spacing. When a track is named, its metadata and titles take the top of
 * the page and the panel starts lower. A border and L/R labels with the signed correlation are
 * drawn afterwards.
 */
package app.magnetite.ui

import app.magnetite.player.Loudness
import kotlin.math.abs
import kotlin.math.max

/**
 * The lens: two discs drawn in an overlap blend mode. L/R levels set the
 * disc sizes; stereo correlation sets how far apart they sit.
 */
internal class Lens : Poster(false) {
    private var levelL = 0f
    private var levelR = 0f
    private var corr = 0f
    private val ref = Reference()

    override fun draw(ctx: PosterCtx) {
        val g = ctx.g
        val look = PosterLook(mapOf("a" to "#fb6a1c", "b" to "#ee2e2e"))
        val named = begin(g, ctx.w, ctx.h, look.get("paper"))

        val lv = ctx.lv
        // The reference tracks the louder side, so both levels are normalised against the same
        // value.
        ref.update(toDb(max(lv.rmsL, lv.rmsR)), ctx.dt)
        levelL = follow(levelL, ref.norm(toDb(lv.rmsL), 30f), ctx.dt, 0.25f)
        levelR = follow(levelR, ref.norm(toDb(lv.rmsR), 30f), ctx.dt, 0.25f)
        // The target falls to 0 when the levels are not live, and it is clamped to the range -1 to
        // 1.
        val target = if (lv.live) Loudness.correlation else 0f
        corr = follow(corr, target.coerceIn(-1f, 1f), ctx.dt, 0.25f)

        var top = PANEL_TOP
        if (named) {
            val say = Say(ctx.track)
            drawColumns(g, say.meta(), META_TOP, look.get("ink"))
            drawName(g, say.name, NAME_LEFT, NAME_TOP, NAME_WIDTH, NAME_LIMIT, look.get("ink"), false)
            drawName(g, say.title, NAME_LEFT, SUB_TOP, NAME_WIDTH, SUB_LIMIT, look.get("ink"), false)
            // With text present, the panel shrinks from 744 to 522 tall.
            top = FIELD_TOP
        }
        val bottom = PANEL_BOTTOM
        val panelH = bottom - top

        g.save()
        g.beginPath()
        g.rect(PANEL_LEFT, top, PANEL_RIGHT - PANEL_LEFT, panelH)
        g.clip()

        val cx = (PANEL_LEFT + PANEL_RIGHT) / 2f
        val centerY = top + panelH / 2f
        // Correlation 1 puts the centres 28.3 from the middle, 0 puts them 134.4 away, and -1 puts
        // them 240.4 away.
        val sep = ((1f - corr) / 2f * 1.5f + 0.2f) * BLOB
        g.setMode(overlap(look.get("paper")))

        g.setFill(look.get("a"))
        g.beginPath()
        // Level 0 gives radius 77.8 and level 1 gives 176.8.
        g.circle(cx - sep, centerY, BLOB * (0.55f + levelL * 0.7f))
        g.fill()

        g.setFill(look.get("b"))
        g.beginPath()
        g.circle(cx + sep, centerY, BLOB * (0.55f + levelR * 0.7f))
        g.fill()

        // The blend mode is cleared before the clip is restored, so the border and labels draw
        // normally.
        g.setMode(null)
        g.restore()

        // The border is stroked after the clip is restored, so its full line width stays visible.
        g.setStroke(look.get("ink"))
        g.setLineWidth(BORDER)
        g.beginPath()
        g.rect(PANEL_LEFT, top, PANEL_RIGHT - PANEL_LEFT, panelH)
        g.stroke()

        g.font(SUB_FONT, true)
        val labelY = top + panelH - LABEL_BELOW
        g.text("L", PANEL_LEFT + 10f, labelY, look.get("ink"))
        g.text("R", PANEL_RIGHT - 22f, labelY, look.get("ink"))
        // The sign is written explicitly and the magnitude is formatted to two decimals, so both
        // positive and negative values show a sign.
        val sign = if (corr >= 0f) "+" else "-"
        g.text("$sign${"%.2f".format(abs(corr))}", cx - 18f, labelY, look.get("ink"))
        g.restore()
    }

    private companion object {
        const val PANEL_LEFT = 28f
        const val PANEL_TOP = 28f
        const val PANEL_RIGHT = 572f
        const val PANEL_BOTTOM = 772f
        const val FIELD_TOP = 250f
        const val BORDER = 2f

        const val BLOB = 141.44f
        const val LABEL_BELOW = 10f

        const val NAME_LEFT = 28f
        const val NAME_TOP = 176f
        const val NAME_WIDTH = 544f
        const val NAME_LIMIT = 104f
        const val SUB_TOP = 222f
        const val SUB_LIMIT = 24f
        const val META_TOP = 40f
        const val SUB_FONT = 14f
    }
}
