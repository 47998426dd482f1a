/*
 * Draws a line-art camera poster whose dials, lamps and bars follow the audio level meter and
 * playback progress. draw works in one pass: levelMeter is updated first, and its band array and
 * lv, peak, l, r and on values then set the colors, alphas and pointer positions, while
 * ctx.progress moves the ruler handle. All text goes through engrave, which puts the paint fields
 * back afterwards, and mark skips text when begin returns false for labels.
 */
package app.magnetite.ui

import android.graphics.Paint
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.floor

/**
 * Camera poster: a mirrored camera body in line-art whose stop scale, lamps,
 * fan scale and distance ruler are driven by the level meter and playback
 * progress, two 60-cell spectrum bars, and an engraved track block.
 */
class Camera : Poster() {
    private val levelMeter = Meas(30, 0.1f, 0.4f)
    /**
     * Reflects x about the centre line x = 300, so 107 maps to 493.
     */
    private fun mirror(x: Float) = 600f - x

    // Draws text at (x, y), optionally turned upside down; the canvas paint state is put back afterwards.
    private fun Cv.engrave(text: String, x: Float, y: Float, size: Float,
                           color: Int, weight: Int = 500, align: Paint.Align = Paint.Align.CENTER,
                           spacing: Float = 0f, flip: Boolean = false) {
        // These Cv fields are copied and written back after restore(), so the caller's fill,
        // stroke, dash and mode come through fontW and text unchanged.
        val savedFill = fill
        val savedStroke = stroke
        val savedLineWidth = lineWidth
        val savedAlpha = alpha
        val savedDash = dash
        val savedDashPhase = dashPhase
        val savedRound = round
        val savedMode = mode
        save()
        if (flip) {
            // Traced through, the flipped baseline lands at y − 0.72·size with the glyphs hanging
            // down, so upside-down text covers about the band that upright text at baseline y
            // fills.
            translate(x, y - size * 0.36f)
            rotate(PI.toFloat())
        } else {
            translate(x, y)
        }
        fontW(size, weight, spacing)
        // A half-turn swaps sides, so LEFT and RIGHT are exchanged to keep the text on the same
        // side of x.
        val drawAlign = if (flip) {
            when (align) {
                Paint.Align.LEFT -> Paint.Align.RIGHT
                Paint.Align.RIGHT -> Paint.Align.LEFT
                else -> Paint.Align.CENTER
            }
        } else align
        this.text(text, 0f, if (flip) size * 0.36f else 0f, color, drawAlign)
        restore()
        fill = savedFill
        stroke = savedStroke
        lineWidth = savedLineWidth
        alpha = savedAlpha
        dash = savedDash
        dashPhase = savedDashPhase
        round = savedRound
        mode = savedMode
    }

    /**
     * Unlike engrave, flip defaults to true here, so scale labels are drawn upside down unless
     * told otherwise.
     */
    private fun mark(enabled: Boolean, c: Cv, text: String, x: Float, y: Float,
                     size: Float, color: Int, weight: Int = 500, flip: Boolean = true) {
        if (enabled) c.engrave(text, x, y, size, color, weight, flip = flip)
    }

    override fun draw(ctx: PosterCtx) {
        val c = ctx.g
        val look = PosterLook(mapOf("a" to "#ff3b1f"))
        val labels = begin(c, ctx.w, ctx.h, look.get("paper"))
        val ink = look.get("ink")
        val dark = look.get("dark")
        val orange = look.get("a")
        val dimInk = lerpColor(dark, ink, 0.3f)
        val band = levelMeter.update(ctx)
        // The gains make lv saturate at about 0.67 and peak at 0.8.
        val lvl = clamp01(levelMeter.lv * 1.5f)
        val peak = clamp01(levelMeter.peak * 1.25f)
        c.round = true
        c.lineWidth = 1.2f

        // ── Camera body: left outline, then mirrored back to the start ──
        c.stroke = ink
        c.fill = dark
        c.beginPath()
        c.moveTo(107f, 60f)
        // A two-value entry is a line point, and any other entry is a cubic with two control
        // points followed by the end point.
        CAM_LEFT.forEach { p -> if (p.size == 2) c.lineTo(p[0], p[1]) else c.bezierTo(p[0], p[1], p[2], p[3], p[4], p[5]) }
        c.lineTo(mirror(190f), 790f)
        // The mirrored return walks the segments backwards. Each one ends at the previous
        // segment's end point (or at 107,60), and the two control points swap order so the curve
        // is traced in reverse.
        for (i in CAM_LEFT.size - 1 downTo 0) {
            val seg = CAM_LEFT[i]
            val prev = if (i > 0) CAM_LEFT[i - 1] else floatArrayOf(107f, 60f)
            val px = prev[prev.size - 2]; val py = prev[prev.size - 1]
            if (seg.size == 2) c.lineTo(mirror(px), py) else c.bezierTo(mirror(seg[2]), seg[3], mirror(seg[0]), seg[1], mirror(px), py)
        }
        c.closePath()
        c.fill()
        c.stroke()
        // Pairs are read as (y, x), and each seam runs from x to its mirror.
        CAM_SEAMS.forEach { (sy, sx) -> seg(c, sx, sy, mirror(sx), sy) }
        seg(c, 107f, 72f, mirror(107f), 72f)
        dot(c, 287f, 86f, 9f)
        c.stroke()
        dot(c, 310f, 86f, 7f)
        c.fill = if (lvl > 0.2f) orange else dimInk
        c.alpha = 0.4f + lvl * 0.6f
        c.fill()
        c.alpha = 1f

        // Hatched grilles, stop scale with level pointer, indicator lamp.
        c.stroke = ink
        listOf(12f to 30f, 455f to 135f).forEach { (mx, width) ->
            run {
                // A width of 30 gives 9 hatch lines, and 135 gives 42.
                val cols = floor(width / 3.2f).toInt()
                c.alpha = 0.55f
                repeat(cols) { i -> seg(c, 2f + mx + i * 3.2f, 156f, 2f + mx + i * 3.2f, 222f) }
                c.alpha = 1f
            }
        }
        mark(labels, c, "A", 402f, 197f, 15f, ink, 600)
        // A stop is inked while i/7 ≤ 1.1·lvl. At lvl 0.5 the limit is 0.55, so stops 0–3 are lit.
        CAM_STOPS.forEachIndexed { i, v -> mark(labels, c, v, 60f + 306f * i / 7f, 196f, 17f, if (i / 7f <= 1.1f * lvl) ink else dimInk, 600) }
        // At lvl 0.5 the pointer sits at 60 + 0.55·306 ≈ 228.
        val rx = 60f + clamp01(lvl * 1.1f) * 306f
        c.fill = orange
        shape(c, rx, 207f, rx - 5f, 217f, rx + 5f, 217f); c.closePath(); c.fill()
        dot(c, 433f, 184f, 14f); c.stroke()
        dot(c, 433f, 184f, 8f); c.fill = if (levelMeter.on > .2f) orange else dimInk; c.fill()

        // ── Fan scale: left channel to the left, right channel to the right ──
        c.stroke = ink
        seg(c, 299f, 230f, 299f, 316f)
        for ((dir, level) in listOf(-1 to levelMeter.l, 1 to levelMeter.r)) {
            CAM_FAN.forEachIndexed { i, v ->
                val fx = (i * 34 + 28) * dir + 299f
                val tip = (i * 9 + 8) * dir + 299f
                val lit = clamp01(1.15f * level) > (i + 0.5f) / 6f
                c.stroke = if (lit) ink else dimInk
                c.lineWidth = if (lit) 1.6f else 1.1f
                shape(c, fx, 262f, tip, 292f, tip, 312f)
                c.stroke()
                mark(labels, c, v, fx, 256f, 13f, if (lit) ink else dimInk)
            }
        }
        c.stroke = ink; c.lineWidth = 1.2f
        dot(c, 88f, 272f, 21f); c.stroke()
        dot(c, 88f, 272f, 13f)
        c.fill = orange
        // The lamp's alpha runs from 0.15 to 1 as peak rises.
        c.alpha = peak * 0.85f + 0.15f
        c.fill()
        c.alpha = 1f

        // ── TIME RULER ──
        seg(c, 154f, 322f, 154f, 376f); seg(c, 431f, 322f, 431f, 376f)
        val prog = clamp01(ctx.progress)
        // The label nearest (1−prog)·5 is inked, so prog 0.2 lights label 4. The handle at 398 −
        // prog·216 sits over that same label, since the labels are 43.2 apart from x = 182.
        CAM_DIST.forEachIndexed { i, v -> mark(labels, c, v, 182f + i * 216f / 5f, 356f, 20f, if (abs((1f - prog) * 5f - i) < .5f) ink else lerpColor(dark, ink, .75f)) }
        val handle = 398f - prog * 216f
        c.fill = orange; c.fillRect(handle - 1.2f, 326f, 2.4f, 14f)
        shape(c, handle, 344f, handle - 5f, 337f, handle + 5f, 337f); c.closePath(); c.fill()
        mark(labels, c, "M", 509f, 364f, 14f, ink, 600)
        mark(labels, c, "FT", 509f, 346f, 12f, ink, 600)

        // ── Two 60-cell spectrum bars (L, R), ink when loud ──
        for ((y0, y1, lv) in listOf(Triple(386f, 440f, levelMeter.l), Triple(445f, 499f, levelMeter.r))) {
            c.lineWidth = 2.2f
            repeat(60) { i ->
                val v = clamp01(atV(band, i / 59f * 29f) * 1.25f * (0.55f + 0.75f * lv))
                c.stroke = if (v > 0.12f) ink else dimInk
                c.alpha = 0.25f + 0.75f * v
                val xx = 28f + 544f * i / 59f
                seg(c, xx, y0 + 5f, xx, y1 - 5f)
            }
            c.alpha = 1f
        }

        // ── Track block + meta line ──
        if (labels) {
            val track = Say(ctx.track)
            // Without a track or duration, dur is 0 and the time part is passed as an empty
            // string.
            val dur = ctx.track?.duration?.toFloat() ?: 0f
            c.engrave(track.fmt.uppercase(), 300f, 544f, 26f, ink, 600, spacing = 2f)
            val title = track.title.ifEmpty { track.name }
            c.name(title, 300f, 650f, 440f, 40f, ink, 600, true, 2f, Paint.Align.CENTER)
            // The name goes on this line only when a title exists, because otherwise it is already
            // shown as the title.
            val artist = nonEmpty("  ·  ", if (track.title.isNotEmpty()) track.name else "", track.album, track.year).uppercase()
            c.name(artist, 300f, 680f, 440f, 15f, ink, 500, spacing = 2f, align = Paint.Align.CENTER)
            c.engrave(nonEmpty("   ·   ", if (dur > 0f) "${clock(ctx.progress * dur)} / ${clock(dur)}" else "", track.dr, track.no), 300f, 716f, 13f, ink, spacing = 2f)
        }
        c.round = false
        c.restore()
    }
}
