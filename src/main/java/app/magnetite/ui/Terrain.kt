package app.magnetite.ui

import android.graphics.Paint
import androidx.compose.ui.graphics.toArgb
import app.magnetite.player.Loudness
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/** Poster drawing the spectrum as an isometric city, framed by level, loudness and stereo instruments. */
internal class Terrain : Poster(needsGonio = true) {
    /**
     * The city grid is cols by rowsN cells. Each column is one smoothed spectrum band from bars,
     * and each row is a slower-following copy of the same bands.
     */
    private val cols = 8
    private val rowsN = 6
    private val bars = Bars(cols)
    private val strip = Bars(31)
    private val ref = Reference()
    /**
     * city[r][c] holds a 0..1 building height. It persists across frames so each row can lag
     * behind key[c] at its own rate.
     */
    private val city = Array(rowsN) { FloatArray(cols) }
    /**
     * clip is a countdown rather than a flag. A near-full-scale peak sets it to 1.5 and it drains
     * by 2.5 per second, so the clip lamp lights for about 0.6 s. It stays fully opaque for the
     * first 0.2 s and then fades.
     */
    private var levelL = 0f; private var levelR = 0f; private var clip = 0f
    private var corr = 0f; private var m = 0f; private var s = 0f; private var i = 0f; private var truePeak = 0f
    private var level = 0f

    /**
     * ox/oy is the screen point of grid corner (0, 0). tx and ty are the per-cell x and y steps,
     * and tall is the pixel height of a building at value 1.
     */
    private val ox = 172f; private val oy = 322f; private val tx = 20f; private val ty = 10f; private val tall = 150f
    private val ranges = listOf("LOW", "LOW MID", "HIGH MID", "HIGH")
    /**
     * px and py are an isometric projection where columns run down-right and rows run down-left.
     * For example, c=8, r=0 lands at (332, 402) and c=0, r=6 lands at (52, 382). h raises a point
     * straight up by h pixels.
     */
    private fun px(c: Float, r: Float) = ox + (c - r) * tx
    private fun py(c: Float, r: Float, h: Float = 0f) = oy + (c + r) * ty - h

    /**
     * The number is built from integer parts, so the text does not depend on locale. Non-finite
     * values and values at or below -90 show as an en dash. For example, -3.456 with 1 digit gives
     * n=35 and "-3.5", while -0.04 rounds to n=0 and prints "0.0" without a minus sign.
     */
    private fun num(v: Float, digits: Int = 1): String {
        if (!v.isFinite() || v <= -90f) return "\u2013"
        val scale = 10.0.pow(digits).toFloat()
        val n = (abs(v) * scale).roundToInt()
        val body = if (digits == 0) {
            n.toString()
        } else {
            val d = scale.toInt()
            "${n / d}.${(n % d).toString().padStart(digits, '0')}"
        }
        return if (v < 0f && n != 0) "-$body" else body
    }

    /**
     * Sets the font before drawing because font state on Cv persists between calls, and later text
     * would otherwise inherit the previous size.
     */
    private fun Cv.label(
        t: String,
        x: Float,
        y: Float,
        size: Float,
        color: Int,
        align: Paint.Align = Paint.Align.LEFT,
        bold: Boolean = false
    ) {
        font(size, bold)
        text(t, x, y, color, align)
    }

    /**
     * The first half of each frame advances all smoothed state from the new bands and levels, and
     * only then is anything drawn. A frame with dt near zero therefore leaves the meters where
     * they were.
     */
    override fun draw(ctx: PosterCtx) {
        val g = ctx.g
        val look = PosterLook(mapOf("paper" to "#0a0605", "a" to "#f2381f", "b" to "#ffb526"))
        val paper = look.get("paper"); val a = look.get("a")
        // On light paper the accent b is passed through readableOn, with the palette text colour
        // as the fallback, so that title text stays legible. On dark paper b is used as given.
        val b = if (!isDark(paper)) readableOn(paper, look.get("b"), Palette.text.toArgb()) else look.get("b")
        val showText = begin(g, ctx.w, ctx.h, paper)
        val dt = ctx.dt
        // bars and strip are fed the same bands with the same parameters. key holds the cols
        // values that drive the city, the range scopes and the LEVEL readout.
        val key = bars.update(ctx.bands, dt, 40f, 0.08f, 0.5f)
        strip.update(ctx.bands, dt, 40f, 0.08f, 0.5f)
        level = key.sum() / cols
        for (r in 0 until rowsN) for (c in 0 until cols) {
            // Row 0 follows fastest and each later row is 1.9 times slower: row 0 uses 1.2 and
            // row 5 uses 1.2 * 1.9^5 ≈ 29.7. This is the "ROWS/NOW_TO_SLOW" axis, so rows show the
            // same spectrum at growing lag.
            city[r][c] = follow(city[r][c], key[c], dt, 1.9f.pow(r) * 1.2f)
        }
        val lv = ctx.lv
        val dL = toDb(lv.rmsL); val dR = toDb(lv.rmsR)
        // ref adapts to the louder channel, and both meters are normalised against it over a 30 dB
        // span. Quiet and loud material therefore both move the L/R bars.
        ref.update(max(dL, dR), dt)
        levelL = follow(levelL, ref.norm(dL, 30f), dt, 0.16f)
        levelR = follow(levelR, ref.norm(dR, 30f), dt, 0.16f)
        // The -0.5 dB threshold compares the louder of the two sample peaks. Setting clip outright
        // rather than adding to it keeps the timer capped at 1.5.
        if (toDb(max(lv.peakL, lv.peakR)) >= -0.5f) clip = 1.5f else clip = max(0f, clip - dt * 2.5f)
        val live = lv.live
        // When playback is not live, correlation is forced to 0 and the loudness values become
        // negative infinity. loudNorm turns those into 0 and num prints them as a dash.
        val correlation = if (live) Loudness.correlation.coerceIn(-1f, 1f) else 0f
        corr = follow(corr, correlation, dt, 0.4f)
        val momentary = if (live) Loudness.momentary.toFloat() else Float.NEGATIVE_INFINITY
        val shortTerm = if (live) Loudness.shortTerm.toFloat() else Float.NEGATIVE_INFINITY
        val integrated = if (live) Loudness.integrated.toFloat() else Float.NEGATIVE_INFINITY
        // loudNorm maps -36 to -6 LUFS onto 0..1 and clamps outside that span. For example, -21
        // LUFS gives 15/30 = 0.5.
        val loudNorm: (Float) -> Float = { v -> if (v.isFinite()) clamp01((v + 36f) / 30f) else 0f }
        val tp = if (live) toDb(max(Loudness.truePeakL, Loudness.truePeakR)) else -120f
        m = follow(m, loudNorm(momentary), dt, 0.3f)
        s = follow(s, loudNorm(shortTerm), dt, 0.3f)
        i = follow(i, loudNorm(integrated), dt, 0.3f)
        // True peak rises instantly but falls back at only 0.25 per second, so it holds as a peak
        // meter. For example, -6 dBTP maps to (−6+24)/24 = 0.75.
        truePeak = max(clamp01((tp + 24f) / 24f), truePeak - dt * 0.25f)
        // The ramp has nine fixed steps from a to b, and grade rounds to the nearest step. An
        // input of 0.5 picks ramp[4], and anything at or below 0 picks a.
        val ramp = IntArray(9) { idx -> lerpColor(a, b, idx / 8f) }
        val grade: (Float) -> Int = { v -> ramp[(clamp01(v) * 8).roundToInt()] }
        val tr = Say(ctx.track)
        val dur = ctx.track?.duration?.toFloat() ?: 0f
        val prog = ctx.progress
        g.lineWidth = max(1.4f, 0.6f / g.viewScale); g.round = true

        g.stroke = a; g.fill = a
        g.strokeRect(22f, 22f, 150f, 24f)
        g.strokeRect(172f, 22f, 180f, 24f)
        if (showText) {
            g.label("NOW PLAYING:", 32f, 38f, 10f, a)
            g.fit(tr.name.uppercase(), 164f, 10f, false)
            g.text(tr.name.uppercase(), 180f, 38f, a)
        }
        g.strokeRect(22f, 52f, 330f, 58f)
        // The 31 strip bars are 3 to 51 px tall and step 10.4 px apart. The colour input is
        // shifted by -0.3 so that low bars stay in the base colour.
        for (idx in 0 until 31) {
            val hh = 3f + strip.v[idx] * 48f; g.stroke = grade(strip.v[idx] * 1.3f - 0.3f)
            g.strokeRect(28f + idx * 10.4f, 106f - hh, 6.4f, hh)
        }
        g.stroke = a
        g.line(22f, 134f, 22f, 140f, 352f, 140f, 352f, 134f)
        // The time ruler has 29 inner ticks every 11 px, and every fifth tick is drawn taller.
        for (idx in 1 until 30) g.line(22f + idx * 11f, 140f, 22f + idx * 11f, if (idx % 5 != 0) 137f else 134f)
        // Seven labels sit 55 px apart at 0/6 through 6/6 of the duration. The end labels are
        // aligned inward so they stay inside the 330 px ruler.
        if (showText && dur > 0f) for (idx in 0 until 7) {
            val align = if (idx == 0) Paint.Align.LEFT else if (idx == 6) Paint.Align.RIGHT else Paint.Align.CENTER
            g.label(mmss(idx / 6f * dur), 22f + idx * 55f, 128f, 8f, a, align)
        }
        // The playhead triangle moves from x 22 to 352 as progress goes from 0 to 1, and
        // out-of-range progress is clamped.
        val hx = 22f + clamp01(prog) * 330f
        g.stroke = b; g.poly(hx, 146f, hx - 7f, 154f, hx + 7f, 154f); g.stroke()

        g.stroke = a
        for ((xp, yp) in listOf(366f to 22f, 397f to 22f, 366f to 53f, 397f to 53f)) g.strokeRect(xp, yp, 25f, 25f)
        for ((idx, v) in listOf(levelL, levelR).withIndex()) {
            g.fill = grade(v * 1.4f - 0.4f)
            val hh = v * 17f; g.fillRect(374f + idx * 31f, 43f - hh, 9f, hh)
        }
        g.fill = a; g.beginPath(); g.circle(378.5f, 65.5f, 6f); g.stroke()
        if (clip > 0.02f) { g.alpha = min(1f, clip); g.fill = b; g.fill(); g.fill = a; g.alpha = 1f }
        // The two circles drift apart as correlation drops. Correlation 1 gives an offset of ±1, 0
        // gives ±3 and -1 gives ±5.
        val spread = (1f - corr) * 2f + 1f
        for (dx in listOf(-spread, spread)) { g.beginPath(); g.circle(409.5f + dx, 65.5f, 5f); g.stroke() }
        g.strokeRect(432f, 22f, 146f, 24f); g.strokeRect(432f, 46f, 146f, 78f)
        if (showText) g.label("STEREO FIELD", 505f, 38f, 10f, a, Paint.Align.CENTER)
        val gonioShift = 505f; val gonioScale = 46f
        g.save()
        // The clip keeps the goniometer trace inside its box. The save/restore pair around it
        // removes the clip again before the text rows are drawn.
        g.beginPath(); g.rect(433f, 47f, 144f, 76f); g.clip()
        g.alpha = 0.5f; g.line(471f, 51f, 539f, 119f); g.line(539f, 51f, 471f, 119f); g.alpha = 1f
        if (live) {
            g.stroke = b; g.beginPath()
            var first = true
            var idx = 0
            // Reading every fourth sample gives 256 trace points, and gonioL and gonioR must hold
            // at least 1021 samples. The L/R pair is rotated 45°, so a mono signal draws a
            // vertical line and an out-of-phase signal draws a horizontal one.
            while (idx < 1024) {
                val lS = ctx.gonioL[idx]; val rS = ctx.gonioR[idx]
                val gx = gonioShift + (rS - lS) / 1.4142135f * gonioScale
                val gy = 85f - (lS + rS) / 1.4142135f * gonioScale
                if (first) g.moveTo(gx, gy) else g.lineTo(gx, gy)
                first = false; idx += 4
            }
            g.stroke()
        }
        g.restore()
        g.stroke = a
        if (showText) {
            val rows = listOf("FORMAT:" to tr.fmt, "DYNAMIC RANGE:" to tr.dr, "TRACK:" to (if (tr.no.isNotEmpty()) "#${tr.no}" else ""))
            for ((idx, row) in rows.withIndex()) {
                val (caption, value) = row
                val rowY = 142f + idx * 14
                g.label(caption, 432f, rowY, 9f, a)
                val shown = value.ifEmpty { "\u2013" }
                // The FORMAT value may use 96 px and the other two values 60 px. Every value is
                // right-aligned to x 578.
                g.fit(shown, if (idx == 0) 96f else 60f, 9f, false)
                g.text(shown, 578f, rowY, a, Paint.Align.RIGHT)
            }
        }

        // The loops use 0..cols and 0..rowsN inclusively because a grid of n cells needs n+1
        // lines.
        for (cc in 0..cols) g.line(px(cc.toFloat(), 0f), py(cc.toFloat(), 0f), px(cc.toFloat(), rowsN.toFloat()), py(cc.toFloat(), rowsN.toFloat()))
        for (rr in 0..rowsN) g.line(px(0f, rr.toFloat()), py(0f, rr.toFloat()), px(cols.toFloat(), rr.toFloat()), py(cols.toFloat(), rr.toFloat()))
        g.fill = paper
        // cells are drawn diagonal by diagonal, back to front
        for (diag in 0 until cols + rowsN - 1) for (r in 0 until rowsN) {
            val c = diag - r; if (c < 0 || c >= cols) continue
            val h = tall * city[r][c]
            // stable pseudo-random value in [0, 1) per cell
            val jit = abs(sin(12.9898f * c + 78.233f * r) * 43758.547f) % 1f
            // The inset shrinks each footprint by 12 to 26 % of a cell on every side. Gaps between
            // buildings therefore vary with jit.
            val face = 0.12f + jit * 0.14f
            g.stroke = grade(city[r][c] * 1.5f - 0.25f)
            // Buildings under 2 px are drawn only as an outlined footprint, which skips three
            // nearly flat faces.
            if (h < 2f) {
                g.poly(
                    px(c + face, r + face), py(c + face, r + face),
                    px(c + 1 - face, r + face), py(c + 1 - face, r + face),
                    px(c + 1 - face, r + 1 - face), py(c + 1 - face, r + 1 - face),
                    px(c + face, r + 1 - face), py(c + face, r + 1 - face)
                )
                g.stroke(); continue
            }
            val x0 = c + face; val x1 = c + 1 - face; val front = r + 1 - face; val back = r + face
            val flx = px(x0, front); val fly = py(x0, front)
            val frx = px(x1, front); val fry = py(x1, front)
            val brx = px(x1, back); val bry = py(x1, back)
            val flTop = py(x0, front, h); val frTop = py(x1, front, h); val brTop = py(x1, back, h)
            val blx = px(x0, back); val blTop = py(x0, back, h)
            // faces
            g.poly(flx, fly, frx, fry, frx, frTop, flx, flTop); g.fill(); g.stroke()
            g.poly(frx, fry, brx, bry, brx, brTop, frx, frTop); g.fill(); g.stroke()
            g.poly(blx, blTop, brx, brTop, frx, frTop, flx, flTop); g.fill(); g.stroke()
            // About 40 % of cells (jit above 0.6) that are taller than 30 px get three vertical
            // ridges at quarter points across the front face.
            if (jit > 0.6f && h > 30f) for (ridge in 1 until 4) {
                val rx = flx + (frx - flx) * ridge / 4f; val ry = fly + (fry - fly) * ridge / 4f
                g.line(rx, ry, rx, ry - h)
            }
        }
        // instruments
        g.stroke = a; g.fill = a
        g.line(30f, 196f, 62f, 196f); g.line(46f, 180f, 46f, 212f); g.line(36f, 206f, 56f, 186f)
        if (showText) {
            // The signature joins the track number and the album name, with the album reduced to
            // A–Z/0–9 runs joined by underscores and cut to 20 characters. Empty parts are dropped
            // so no stray underscore appears.
            val sig = listOf(tr.no, tr.album.uppercase().replace(Regex("[^A-Z0-9]+"), "_").take(20)).filter { it.isNotEmpty() }.joinToString("_")
            g.label(sig, 372f, 178f, 8f, a, Paint.Align.RIGHT); g.label("READING_SPECTRUM", 372f, 190f, 8f, a, Paint.Align.RIGHT)
            g.label("ROWS/NOW_TO_SLOW", 22f, 506f, 8f, a); g.label("COLS/40HZ_16KHZ", 40f, 518f, 8f, a); g.label("LEVEL/${num(level, 2)}", 58f, 530f, 8f, a)
        }
        g.line(472f, 196f, 482f, 182f, 578f, 182f, 578f, 196f)
        for (rr in 0..2) for (cc in 0..2) {
            val cx = 500f + rr * 26 + cc * 5
            g.line(cx + 4f, 185f, cx, 189f, cx + 4f, 193f)
        }
        g.strokeRect(392f, 196f, 186f, 208f)
        // Each of the four ranges averages two adjacent columns of key. LOW is drawn in the bottom
        // box at y 351 and HIGH in the top box at y 204.
        for ((band, range) in ranges.withIndex()) {
            val level = (key[band * 2] + key[band * 2 + 1]) / 2f
            val ty2 = 204f + (ranges.size - 1 - band) * 49f
            g.strokeRect(400f, ty2, 36f, 42f); g.strokeRect(442f, ty2, 128f, 42f)
            g.beginPath()
            for (px2 in 0..28) {
                // The sine cycles 1, 2.5, 4 and 5.5 times across 28 px from LOW to HIGH. Its
                // amplitude grows from 3 px at silence to 14 px at level 1.
                val fy = 21f + ty2 - sin(px2 / 28f * 2f * PI_F * (1f + band * 1.5f)) * (11f * level + 3f)
                if (px2 == 0) g.moveTo(404f, fy) else g.lineTo(px2 + 404f, fy)
            }
            g.stroke()
            g.line(442f, ty2 + 21f, 450f + level * 50f, ty2 + 21f)
            if (showText) g.label(range, 562f, ty2 + 25f, 10f, a, Paint.Align.RIGHT)
        }
        if (showText) {
            val titleBig = (tr.title.ifEmpty { tr.name }).uppercase(); val yr = tr.year.takeLast(2)
            g.font(40f, true, mono = true); val yrW = if (yr.isNotEmpty()) g.measure(yr) + 8f else 0f
            // The title width is fitted to the space left beside the year; tw is then used to
            // place the artist line above the title.
            val tw = g.fit(titleBig, 330f - yrW, 34f, true, mono = true)
            g.text(titleBig, 578f - yrW, 556f, b, Paint.Align.RIGHT)
            val titleEnd = 578f - yrW - g.measure(titleBig)
            if (yr.isNotEmpty()) { g.font(40f, true, mono = true); g.text(yr, 578f, 556f, b, Paint.Align.RIGHT) }
            if (tr.title.isNotEmpty()) {
                val artist = tr.name.uppercase()
                g.fit(artist, 330f, 12f, true)
                // The artist line starts no further left than x = 248, even when the title is
                // short.
                g.text(tr.name.uppercase(), max(248f, titleEnd), 552f - tw, b)
            }
        }
        // metrics
        g.strokeRect(22f, 574f, 556f, 6f)
        for ((idx, mt) in listOf(Triple("M", m, momentary), Triple("S", s, shortTerm), Triple("I", i, integrated), Triple("P", truePeak, tp)).withIndex()) {
            val (tag, v, raw) = mt
            val left = 22f + idx * 82f
            val barH = 44f * v; val top = 658f - barH
            g.alpha = 0.3f; g.fill = a; g.fillRect(left, top, 64f, barH); g.alpha = 1f
            g.stroke = b; g.line(left, top, left + 64f, top)
            g.stroke = a; g.poly(left, 658f, left, 614f, left + 6f, 606f, left + 26f, 606f, left + 32f, 614f, left + 64f, 614f, left + 64f, 658f); g.stroke()
            // The count runs from 0 to the rounded v·3 inclusive, so one to four dots are shown
            // right to left.
            for (rr in 0..(v * 3f).roundToInt()) { g.beginPath(); g.circle(left + 62f - rr * 6, 690f, 1.6f); g.fill() }
            g.line(left + 8f, 702f, left + 8f, 712f, left + 30f, 712f); g.strokeRect(left + 30f, 702f, 34f, 20f)
            // Readings at or below -10 drop the decimal so that values like -23 fit in the 34 px
            // box.
            if (showText) { g.label(tag, left, 696f, 24f, a); g.label(num(raw, if (raw <= -10f) 0 else 1), left + 47f, 716f, 9f, a, Paint.Align.CENTER, true) }
        }
        // label block
        g.strokeRect(352f, 606f, 162f, 116f); g.line(352f, 622f, 514f, 622f)
        for (idx in 0..2) { g.beginPath(); g.circle(504f - idx * 11, 614f, 3f); g.stroke() }
        if (showText) {
            val ln = (tr.title.ifEmpty { tr.name }).lowercase().take(14)
            // A plus sign is added by hand because num only ever prefixes a minus sign.
            val lines = listOf("var t = play(\"$ln\");", "", "lufs.m = ${num(momentary)};", "lufs.s = ${num(shortTerm)};", "peak.tp = ${num(tp)};", "corr = ${if (correlation >= 0f) "+" else ""}${num(correlation, 2)};")
            for ((idx, line) in lines.withIndex()) { g.fit(line, 148f, 8.5f, false); g.text(line, 360f, 638f + idx * 13f, a) }
        }
        // time boxes
        g.strokeRect(524f, 606f, 54f, 44f); g.strokeRect(524f, 678f, 54f, 44f)
        if (showText && dur > 0f) {
            // Remaining time is computed from 1 - progress rather than by subtracting elapsed time
            // from the duration.
            val elapsedT = prog * dur
            g.fit(mmss(elapsedT), 46f, 14f, true); g.text(mmss(elapsedT), 551f, 633f, b, Paint.Align.CENTER)
            g.fit("-${mmss((1f - prog) * dur)}", 46f, 14f, true); g.text("-${mmss((1f - prog) * dur)}", 551f, 705f, b, Paint.Align.CENTER)
        }
        if (showText) {
            g.label("PLAYED", 551f, 664f, 9f, a, Paint.Align.CENTER); g.label("LEFT", 551f, 736f, 9f, a, Paint.Align.CENTER)
            g.label("MAGNETITE", 352f, 742f, 8f, a)
            g.line(408f, 739f, 440f, 739f)
            g.label("POSTER TERRAIN", 448f, 742f, 8f, a)
        }
        g.round = false
        g.restore()
    }

}
