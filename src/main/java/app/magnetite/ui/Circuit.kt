/*
 * Draws an animated circuit-board poster on each frame from per-band audio levels, the stereo RMS
 * and the current track's details. draw() first advances the persistent state: strap magnitudes
 * with falling peaks, per-band onset lights, a four-step beat counter clocked by band 0, and
 * smoothed stereo levels. Only then does it paint, in fixed source units: straps, amplifier rows
 * and gates, count domes, stereo gates, rails, a row of boxed readouts and the title plate. The
 * fields carry values from one frame to the next, so one instance must keep drawing the same
 * poster; the title wrap is cached and redone only when the shown text changes.
 */
package app.magnetite.ui

import android.graphics.Paint
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

// Palette-neutral: drawn in paper/ink/accent.
internal class Circuit : Poster() {
    /**
     * bars.update returns the seven strap magnitudes, and bars.raw supplies the raw levels that
     * the onset lights read.
     */
    private val bars = Bars(7)
    private val ref = Reference()
    /**
     * Held strap tops; each falls at 0.22 units per second once the level drops below it.
     */
    private val peaks = FloatArray(7)

    // Per-band smoothed envelope and lit level, the beat counter and the
    // stereo levels.
    private val slow = FloatArray(7)
    /**
     * Onset brightness per band; it jumps up at once and decays with a 0.14 s time constant.
     */
    private val lights = FloatArray(7)
    /**
     * Brightness of the four count domes, indexed by step.
     */
    private val count = FloatArray(4)
    private var step = 0
    private var strobe = 0f
    /**
     * Beat cooldown in seconds; a new beat can fire only after it runs down from 0.28, so there
     * are at most about 3.6 beats a second.
     */
    private var cool = 0f
    private var leftLevel = 0f
    private var rightLevel = 0f
    /**
     * The lowercased text last passed to wrapTitle, compared each frame so the costly wrap runs
     * only on change.
     */
    private var key = ""
    private var wrapSize = 22f
    private var wrapLines: List<String> = emptyList()

    // Layout (source units).
    private val strapTop = 394f
    private val strapBot = 640f
    private val ampX = 312f
    private val gateX = 430f
    private val gateW = 24f
    private val gateH = 20f
    private val domeY = 670f
    private val domeR = 13f
    private val wideX = 536f
    private val wideW = 52f
    private val wideH = 64f
    private val wideY = floatArrayOf(462f, 582f)

    /**
     * Row 7 sits at 412 + 210 = 622, inside the strap span of 394 to 640.
     */
    private fun rowY(r: Int) = 412f + r * 30f       // 8 amplifiers
    private fun busX(k: Int) = 350f + k * 14f       // 4 output buses
    private fun countX(k: Int) = 366f + k * 34f    // 4 count domes
    /**
     * The rails sit at 694, 706 and 718.
     */
    private fun railY(j: Int) = 694f + j * 12f      // 1 = strobe

    /**
     * Strap centres run from 46 to 274, 38 apart.
     */
    private fun strapX(i: Int) = 46f + i * 38f

    private fun dot(c: Cv, x: Float, y: Float) {
        c.beginPath(); c.circle(x, y, 2.4f); c.fill()
    }

    // Fill at the given strength when lit, then outline.
    private fun lit(c: Cv, value: Float) {
        // Fills under 0.01 are skipped, and alpha is reset to 1 so later drawing is not faded.
        if (value > 0.01f) { c.setAlpha(clamp01(value)); c.fill(); c.setAlpha(1f) }
        c.stroke()
    }

    /**
     * The path has a flat back at x and a semicircular nose of radius h/2 ending at x + w, centred
     * on y.
     */
    private fun gatePath(c: Cv, x: Float, y: Float, w: Float, h: Float) {
        c.beginPath()
        val r = h / 2f
        c.moveTo(x, y - r)
        c.lineTo(x + w - r, y - r)
        c.arc(x + w - r, y, r, -PI.toFloat() / 2f, PI.toFloat() / 2f)
        c.lineTo(x, y + r)
        c.closePath()
    }

    // An IC pad: a half-dome crossed by three pins that drop from under it to
    // the rails; the dome fills in as the signal rises.
    private fun dome(c: Cv, cx: Float, value: Float, paper: Int, ink: Int, a: Int) {
        c.beginPath()
        c.arc(cx, domeY, domeR, PI.toFloat(), 0f)
        c.closePath()
        lit(c, value)
        for (i in 0 until 3) {
            // The pins sit at cx − 7, cx and cx + 7, and pin i runs to rail i, so the middle pin
            // meets the strobe rail.
            val px = cx - 7f + i * 7f
            c.beginPath(); c.circle(px, domeY + 3f, 2.6f)
            // The pin head is filled with paper to hide the line behind it, then the fill is set
            // back to the accent for later fills.
            c.setFill(paper); c.fill(); c.setFill(a); c.stroke()
            line(c, px, domeY + 5.6f, px, railY(i)); dot(c, px, railY(i))
        }
    }

    // The track title at the largest size that fits `maxW` (2 lines above size 44, else 3).
    private fun wrapTitle(c: Cv, text: String, maxW: Float) {
        val tokens = text.split(Regex("\\s+"))
        var size = 62f
        while (size >= 22f) {
            c.font(size, false)
            val lines = ArrayList<String>()
            var line = ""
            for (w in tokens) {
                val trial = if (line.isNotEmpty()) "$line $w" else w
                // Words are never split, so a word wider than maxW gets its own line and then
                // fails the width check below at that size.
                if (line.isNotEmpty() && c.measure(trial) > maxW) { lines += line; line = w } else line = trial
            }
            lines += line
            // At size 46 only two lines are allowed; from 44 down, three.
            val maxLines = if (size > 44f) 2 else 3
            if (lines.size <= maxLines && lines.all { c.measure(it) <= maxW }) {
                wrapSize = size; wrapLines = lines; return
            }
            size -= 2f
        }
        // If no size from 62 down to 22 fits, the whole text is kept on one line at 22, even if it
        // overflows.
        wrapSize = 22f; wrapLines = listOf(text)
    }

    // A boxed label, scaled down to stay within `maxW`.
    private fun boxed(c: Cv, text: String, cx: Float, y: Float, maxW: Float, color: Int) {
        var size = 13f
        c.font(size, true)
        // Shrinks one point at a time down to 8, where the text may still overflow.
        while (size > 8f && c.measure(text) > maxW) { size -= 1f; c.font(size, true) }
        c.text(text, cx, y, color, Paint.Align.CENTER)
    }

    override fun draw(ctx: PosterCtx) {
        val canvas = ctx.g
        val look = PosterLook(mapOf("paper" to "#14161b", "ink" to "#ece4cf", "a" to "#e23a2c"))

        val showText = begin(canvas, ctx.w, ctx.h, look.get("paper"))
        val dt = ctx.dt

        // 7 strap magnitudes + peaks + 7 gate outputs off the shared raw levels.
        val strapLevels = bars.update(ctx.bands, dt, 40f, 0.06f, 0.4f)
        run {
            for (i in 0 until 7) {
                peaks[i] = max(strapLevels[i], peaks[i] - dt * 0.22f)
                slow[i] = follow(slow[i], bars.raw[i], dt, 1.2f)
                // Onset is the amount by which raw exceeds its slow follower, less 0.05, times 6:
                // raw 0.4 over slow 0.25 gives 0.6, and a gap of about 0.22 saturates to 1.
                val v = clamp01((bars.raw[i] - slow[i] - 0.05f) * 6f)
                lights[i] = max(v, lights[i] * exp(-dt / 0.14f))
            }

            cool -= dt
            // A beat needs band 0's light above 0.6 and an expired cooldown; it moves to the next
            // dome and fires the strobe.
            if (lights[0] > 0.6f && cool <= 0f) { step = (step + 1) % 4; strobe = 1f; cool = 0.28f }
            strobe *= exp(-dt / 0.2f)
            // The active dome is peak-held at the strobe's top, so it stays lit until the next
            // beat moves step on, while the others fade over 0.25 s.
            for (k in 0 until 4) if (k == step) count[k] = maxOf(count[k], strobe)
                               else count[k] *= exp(-dt / 0.25f)

        // Stereo levels from the per-channel RMS, normalized against a running
        // reference level.
        val dbL = toDb(ctx.lv.rmsL); val dbR = toDb(ctx.lv.rmsR)
        // The reference follows the louder channel, so both sides share one scale.
        ref.update(max(dbL, dbR), dt)
        // A rise follows in 0.06 s, a fall in 0.4 s.
        val normL = ref.norm(dbL, 30f); val normR = ref.norm(dbR, 30f)
        leftLevel = follow(leftLevel, normL, dt, if (normL > leftLevel) 0.06f else 0.4f)
        rightLevel = follow(rightLevel, normR, dt, if (normR > rightLevel) 0.06f else 0.4f)

        // amp[i][r]: amplifier r overdriven by strap i (low units open first).
        fun amp(i: Int, r: Int) = clamp01(strapLevels[i] * 8f - (7 - r))

        // ── ink
        val a = look.get("a")
        val ink = look.get("ink")
        val paper = look.get("paper")
        canvas.setStroke(a); canvas.setFill(a)
        // Line width that stays visible at any view scale.
        canvas.setLineWidth(max(1.5f, 0.6f / canvas.viewScale))
        canvas.setRound(true)

        // 1. Label font.
        canvas.font(11f, false, 0f, true)

        // 2. Graphic-EQ braces above the straps.
        val labelW = if (showText) min(120f, canvas.measure("40 Hz – 16 kHz") / 2f + 8f) else 0f
        line(canvas, 22f, 372f, 22f, 366f, 156f - labelW, 366f)
        line(canvas, 156f + labelW, 366f, 290f, 366f, 290f, 372f)

        // 3. Amp inputs.
        for (r in 0 until 8) line(canvas, 0f, rowY(r), ampX, rowY(r))

        // 4. Straps + the amp-unit notches.
        for (i in 0 until 7) {
            val xi = strapX(i)
            for (r in 0 until 8) {
                val v = amp(i, r)
                if (v > 0.01f) { canvas.setAlpha(v); canvas.fillRect(xi - 4f, rowY(r) - 14f, 8f, 28f); canvas.setAlpha(1f) }
            }
            canvas.strokeRect(xi - 4f, strapTop, 8f, strapBot - strapTop)
            // The peak marker rises from strapBot − 6 by peak × 238, so a peak of 1 puts it at
            // 396, just inside the strap top at 394.
            canvas.setFill(ink); canvas.fillRect(xi - 4f, strapBot - 6f - peaks[i] * (strapBot - strapTop - 8f), 8f, 4f)
            canvas.setFill(a)
            line(canvas, xi, strapTop, xi, 382f, xi - 14f, 382f, xi - 14f, 387f)
            line(canvas, xi - 20f, 387f, xi - 8f, 387f)
            line(canvas, xi - 18f, 390f, xi - 10f, 390f)
            line(canvas, xi - 16f, 393f, xi - 12f, 393f)
            line(canvas, xi, strapBot, xi, domeY - domeR)
            dome(canvas, xi, lights[i], paper, ink, a)
        }

            // 5. Amp hub + the level gates (rows 0–3 → first wide gate, 4–7 → second).
        for (r in 0 until 8) {
            var hi = 0f; var lo = 0f
            // The two largest amp values across the straps: the largest lights the amplifier, and
            // the second lights the gate, so a gate glows only when at least two straps drive that
            // row.
            for (i in 0 until 7) { val v = amp(i, r); if (v > hi) { lo = hi; hi = v } else if (v > lo) lo = v }
            val y = rowY(r)
            val gy = y + 5f
            canvas.beginPath(); canvas.moveTo(ampX, y - 10f); canvas.lineTo(ampX + 20f, y); canvas.lineTo(ampX, y + 10f); canvas.closePath()
            lit(canvas, hi)
            line(canvas, ampX + 20f, y, gateX, y)
            // Rows r and r + 4 share bus k.
            val k = r % 4
            run {
                val xb = busX(k)
                line(canvas, xb, gy + 5f, gateX, gy + 5f)
                dot(canvas, xb, gy + 5f)
            }
            gatePath(canvas, gateX, gy, gateW, gateH)
            lit(canvas, lo)
            val bx = if (r < 4) wideY[0] else wideY[1]
            // Four taps, 16 apart, start 24 above the wide gate's centre: for 462 they are 438,
            // 454, 470 and 486.
            val ly = bx - 24f + k * 16f
            val px = 478f + k * 10f
            line(canvas, gateX + gateW, gy, px, gy, px, ly, wideX, ly)
        }

            // 6. Beat counter: 4 output buses → DIP signals → LED domes.
        for (k in 0 until 4) {
            val dipY = 655f - k * 5f
            // Each bus drops from row k to a step staggered 5 apart, so the four runs don't
            // overlap, then turns to its dome.
            line(canvas, busX(k), rowY(k) + 10f, busX(k), dipY, countX(k), dipY, countX(k), domeY - domeR)
            dome(canvas, countX(k), count[k], paper, ink, a)
        }

        // 7. Stereo level gates.
        for ((c, v) in listOf(leftLevel, rightLevel).withIndex()) {
            val cy = wideY[c]
            // Clipping to the gate shape lets the level bar follow the rounded nose, with its
            // width in proportion to the level.
            canvas.save(); gatePath(canvas, wideX, cy, wideW, wideH); canvas.clip()
            canvas.fillRect(wideX, cy - wideH / 2f, wideW * clamp01(v), wideH)
            canvas.restore()
            gatePath(canvas, wideX, cy, wideW, wideH); canvas.stroke()
            line(canvas, wideX + wideW, cy, 600f, cy)
        }

            // 8. The 3 tracker rails (strobe pulses the middle one when it fires).
        line(canvas, 0f, railY(0), 500f, railY(0))
        canvas.setLineWidth(max(1.5f, 0.6f / canvas.viewScale) + strobe * 2.5f)
        // The strobe rail stops at 530 when text is shown, leaving room for the "Strobe" label at
        // 536.
        line(canvas, 0f, railY(1), if (showText) 530f else 600f, railY(1))
        canvas.setLineWidth(max(1.5f, 0.6f / canvas.viewScale))
        line(canvas, 0f, railY(2), 500f, railY(2))

        // 9. Beat-rail tick grid — the current track read as boxed figures.
        val t = Say(ctx.track)
        // Zero when there is no track or no duration, which leaves the position cell empty.
        val durSec = ctx.track?.duration?.toFloat() ?: 0f
        val fmtP = t.fmt.split(" ")
        val fmtRate = fmtP.firstOrNull() ?: ""
        // fmt is split on spaces: the first token is the rate, and the rest, with any leading '·'
        // and spaces trimmed, is the depth, so "a · b c" gives "a" and "b c".
        val fmtDepth = fmtP.drop(1).joinToString(" ").trimStart('·', ' ')
        val cells = if (showText) {
            val posFmt = if (durSec > 0f) mmss(ctx.progress * durSec) else ""
            listOf(posFmt, t.dur, fmtRate, fmtDepth, t.dr).filter { it.isNotEmpty() }
        } else listOf("", "", "", "", "")
        if (cells.isNotEmpty()) {
            val n = cells.size
            // The stem ends over the last cell's centre: with 5 cells, 140 + 264 + 29 = 433.
            val stem = 140f + 66f * (n - 1) + 29f
            canvas.setDash(floatArrayOf(5f, 4f)); line(canvas, 128f, railY(2), 128f, 738f, stem, 738f)
            for (k in 0 until n) line(canvas, 140f + 66f * k + 29f, 738f, 140f + 66f * k + 29f, 752f)
            canvas.setDash(null); dot(canvas, 128f, railY(2))
            for ((k, text) in cells.withIndex()) {
                val cx = 140f + 66f * k
                canvas.strokeRect(cx, 752f, 58f, 30f)
                if (text.isNotEmpty()) boxed(canvas, text, cx + 29f, 772f, 50f, a)
            }
        }

        // 10. Pulled type.
        if (showText) {
            canvas.font(11f, false, 0f, true)
            canvas.text("40 Hz – 16 kHz", 156f, 370f, a, Paint.Align.CENTER)
            canvas.text("Strobe", 536f, railY(1) + 4f, a)
            canvas.text("L", wideX + 2f, wideY[0] - wideH / 2f - 6f, a)
            canvas.text("R", wideX + 2f, wideY[1] - wideH / 2f - 6f, a)

            // Label plate — album/year over title over name.
            canvas.font(13f, false, 1f)
            canvas.text(join(t.album, t.year).replace(" · ", "  ·  ").uppercase(), 562f, 62f, a, Paint.Align.RIGHT)
            // If the title is empty, the name becomes the headline.
            val shown = (t.title.ifEmpty { t.name }).lowercase()
            if (key != shown) { wrapTitle(canvas, shown, 524f); key = shown }
            canvas.font(wrapSize, false)
            for ((row, text) in wrapLines.withIndex())
                // The first baseline is at 76 + 0.86 × size and rows are 0.98 × size apart: at 62
                // that is 129.32, then 190.08.
                canvas.text(text, 562f, row * wrapSize * 0.98f + (76f + 0.86f * wrapSize), ink, Paint.Align.RIGHT)
            // The name is drawn separately only under a real title, since otherwise it is already
            // the headline.
            if (t.title.isNotEmpty()) {
                val artist = t.name.lowercase()
                var size = 46f; canvas.font(size, false)
                // Shrinks one point at a time to fit 524, down to a floor of 18.
                while (size > 18f && canvas.measure(artist) > 524f) { size -= 1f; canvas.font(size, false) }
                canvas.text(artist, 562f, 318f, ink, Paint.Align.RIGHT)
            }
        }

        canvas.setRound(false)
        canvas.restore()
        }
    }
}
