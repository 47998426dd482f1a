package app.magnetite.ui

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import app.magnetite.player.Loudness
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.math.sqrt

// ── Nixie-tube loudness readout (LUFS) ───────────────────────────────────────
// Four rows (M / S / I / TP), each drawn as five glowing glyph tubes. The true-peak
// row switches to the warning color at ≥ −1 dBTP.
private val NIXIE = Color(0xFFFFA04A)
private val WARN  = Color(0xFFFF4D3D)
private val OK    = Color(0xFF7EC17E)   // K-meter in-target band

// Formats a value as "%5.1f"-style text: sign slot (minus or space), whole part, one tenth,
// right-justified to five characters. Non-finite values show a dash placeholder.
private fun tenths(v: Double): Int = round(abs(v) * 10.0).toInt()

/**
 * Example: −14.26 gives "−14.3", −5.2 gives " −5.2", and 3 gives "  3.0".
 */
fun nixieText(v: Double): String {
    if (!v.isFinite()) return " −−.−"
    val t = tenths(v)
    // Rounding is applied to abs(v), so a value such as −0.04 shows as "− 0.0" with its sign kept.
    val sign = if (v < 0) "−" else " "           // real minus, never the narrow "–"
    // positive: sign slot as a space → value sits right-justified
    return "$sign${t / 10}.${t % 10}".padStart(5, ' ')
}

/**
 * Shared by every tube draw and by crestFactor's measuring, so each user sets size and style
 * itself before use.
 */
private val tubePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.MONOSPACE }

private val loudRows = listOf("M" to "LUFS", "S" to "LUFS", "I" to "LUFS", "TP" to "dBTP")

// One tube glyph: a soft wide stroke as glow behind the filled character.
private fun DrawScope.tube(ch: Char, cx: Float, cy: Float, size: Float, lit: Color) {
    val p = tubePaint
    p.textSize = size; p.textAlign = Paint.Align.CENTER
    // ascent + descent is normally negative, so subtracting half of it moves the baseline down
    // until the glyph's ink centers on cy.
    val baseline = cy - (p.ascent() + p.descent()) / 2f        // vertical center of the glyph
    val nc = this.drawContext.canvas.nativeCanvas
    p.style = Paint.Style.STROKE
    p.strokeJoin = Paint.Join.ROUND
    p.strokeWidth = size * 0.22f
    // The glow pass goes first so the filled glyph draws on top of it. tubePaint is shared, so
    // style and color are reset on every call.
    p.color = lit.withAlpha(0.14f).toArgb(); nc.drawText(ch.toString(), cx, baseline, p)
    p.style = Paint.Style.FILL
    p.color = lit.toArgb()
    nc.drawText(ch.toString(), cx, baseline, p)
}

fun DrawScope.nixieLoudness() {
    val W = size.width; val H = size.height
    val pad = min(W, H) * 0.06f
    // 4 rows: momentary, short-term, integrated, true peak.
    val rowH = (H - pad * 2) / 4f
    // The nine digit-widths cover five tubes plus room for the side labels.
    val digit = min(rowH * 0.86f, (W - pad * 2) / 9f)   // height ≤ rowH, tubes fit the width
    val gw = digit * 0.78f; val gap = gw * 0.12f
    val stride = gw + gap
    val tubes = 5
    val blockW = stride * tubes - gap
    val fs = max(9f, min(digit * 0.30f, W * 0.03f))
    // Tube block centered with room for the side labels on both sides.
    val startX = (W - (blockW + 4.6f * fs)) / 2f + 1.6f * fs
    // The louder channel's linear true peak. Zero or below becomes −∞, which nixieText shows as
    // dashes.
    val truePeak = max(Loudness.truePeakL, Loudness.truePeakR)
    val vals = doubleArrayOf(Loudness.momentary, Loudness.shortTerm, Loudness.integrated,
        if (truePeak > 0f) db(truePeak).toDouble() else Double.NEGATIVE_INFINITY)
    repeat(4) { row ->
        val top = pad + row * rowH + (rowH - digit) / 2f     // vertically centered in its row
        // Only the TP row can warn. A missing true peak is −∞, so it never triggers the warning.
        val lit = if (row == 3 && vals[row] > -1.0) WARN else NIXIE
        val cy = top + digit / 2f; val g = fs * 0.6f
        text(loudRows[row].first, startX - g, cy, fs, Palette.muted, Paint.Align.RIGHT)
        text(loudRows[row].second, startX + blockW + g, cy, fs, Palette.muted, Paint.Align.LEFT)
        // nixieText pads to five characters, one per tube.
        val str = nixieText(vals[row])
        repeat(5) { col ->
            val x = startX + col * stride
            // Dark tube body first, then a faint outline over it.
            drawRoundRect(Palette.bg, Offset(x, top), Size(gw, digit),
                CornerRadius(gw * 0.16f, gw * 0.16f))
            drawRoundRect(Palette.muted.withAlpha(0.25f), Offset(x, top), Size(gw, digit),
                CornerRadius(gw * 0.16f, gw * 0.16f), style = Stroke(1f))
            val c = str[col]
            if (c != ' ')   // blank columns stay empty tubes
                tube(c, x + gw / 2f, top + digit * 0.53f, digit * 0.74f, lit)
        }
    }
}

// ── K-20 meter: two bar columns + tick ruler + RMS/PEAK readouts ─────────────
// Scale −40..+20; bars are green below 0, accent from 0 to +4, warning above +4.
private fun signed(v: Double): String {
    // At −39.95 and below the value rounds to the −40 scale floor, so a dash is shown instead of a
    // number.
    if (v <= -39.95) return "−−"
    val t = tenths(v)
    val sgn = if (v > 0) "+" else if (v < 0) "−" else ""
    return "$sgn${t / 10}.${t % 10}"
}

private const val K_FLOOR = 40
private const val K_SCALE = 20

// Ballistic state per channel (value + peak hold).
private val kL = Ballistic(); private val kR = Ballistic()

fun DrawScope.kMeter(dt: Float, lv: Lv) {
    // RMS scaled by √2 so a full-scale sine reads like its peak.
    val s = 1.4142135f
    // The last six numbers are ballistic tuning passed to Ballistic.update; their order must match
    // its parameter list.
    kL.update(lv.rmsL * s, lv.peakL, dt, -60f, 0f, 0.30f, 0.30f, 1.50f, 0.25f, -0.1f)
    kR.update(lv.rmsR * s, lv.peakR, dt, -60f, 0f, 0.30f, 0.30f, 1.50f, 0.25f, -0.1f)
    val kFloor = -60f
    // The ballistic value is normalized 0..1 over −60..0 dBFS. The +20 shifts that to K-20, so
    // full scale reads +20 and −20 dBFS reads 0.
    fun y(m: Ballistic) = kFloor + m.value * -kFloor + 20f     // normalized value → K-20 dB
    fun py(m: Ballistic) = kFloor + m.peak * -kFloor + 20f
    val W = size.width; val H = size.height
    val pad = min(W, H) * 0.06f
    val fs = max(9f, min(H * 0.045f, W * 0.045f))
    val top = pad + fs * 1.6f; val bot = H - pad - fs * 1.8f
    val hh = bot - top
    val bw = min(W * 0.14f, hh * 0.18f)
    val gap = bw * 0.6f; val scaleW = fs * 2.6f; val rmsW = fs * 8f
    // The readout column needs extra width, so it is left out when the window is not at least
    // 1.15× as wide as it is tall.
    val wide = W >= H * 1.15f                      // narrow window: no RMS/PEAK readouts
    // Bars start after the ruler width. With readouts, the total also holds a one-bar-width gap
    // and the readout column.
    val startX = (W - (scaleW + bw * 2 + gap +
        if (wide) bw + rmsW else 0f)) / 2f + scaleW
    // Maps a K-20 dB value (clamped to −40..+20) to a y coordinate.
    fun by(db: Float) = bot - (bot - top) * (db.coerceIn(-40f, 20f) + 40f) / 60f

    text("K-20", pad, pad + fs * 0.7f, fs * 1.1f, Palette.muted, Paint.Align.LEFT)
    var t = -40
    // From −40 to +20 in 2 dB steps, which gives 31 ticks.
    while (t <= 20) {
        // Ticks run every 2 dB. Tens and +4 (the top of the accent band) are major and labelled.
        val major = t % 10 == 0 || t == 4
        val base = if (t == 0) Palette.text else Palette.muted
        val c = base.withAlpha(if (major) 0.9f else 0.4f)
        val yy = by(t.toFloat())
        drawLine(c, Offset(startX - fs * 0.5f, yy), Offset(startX - fs * (if (major) 0.05f else 0.25f), yy),
            strokeWidth = if (t == 0) 2f else 1f)
        if (major) text(if (t > 0) "+$t" else "$t", startX - fs * 0.7f, yy, fs, base, Paint.Align.RIGHT)
        t += 2
    }
    // Bars turn to the warning color above +4.
    for ((i, channel) in listOf("L" to kL, "R" to kR).withIndex()) {
        val (name, m) = channel
        val x = startX + i * (bw + gap)
        drawRect(Palette.muted.withAlpha(0.2f), Offset(x, top), Size(bw, hh))
        val yv = y(m)                                // RMS: three colored bands
        // Example: RMS at +6 draws green from −40 to 0, accent from 0 to 4, and warning from 4 to
        // 6. by clamps the 99 edge to +20.
        for ((lo, hi, c) in listOf(
            Triple(-40f, 0f, OK), Triple(0f, 4f, Palette.accent2), Triple(4f, 99f, WARN))) {
            // A band is drawn only if the RMS level reaches past its lower edge. Each band is
            // capped at min(hi, yv), so the bands stack without overlapping.
            if (yv <= lo) continue
            val ytop = by(min(hi, yv))
            drawRect(c, Offset(x, ytop), Size(bw, by(lo) - ytop))
        }
        // py returns dB, so by turns it into a y coordinate. The marker is 3 px tall, centered on
        // that y, and a little wider than the bar.
        val yp = by(py(m))                             // PEAK: marker bar
        drawRect(Palette.text, Offset(x - bw * 0.12f, yp - 1.5f), Size(bw * 1.24f, 3f))
        text(name, x + bw / 2f, bot + fs * 1.1f, fs, Palette.muted)
    }
    if (wide) {
        // One bar-width of space after the R bar, matching the bw added to the width used for
        // startX.
        val rx = startX + bw * 2 + gap + bw
        // RMS and PEAK as an equal pair of large figures with small captions above.
        val big = max(14f, fs * 2.2f); val cap = fs * 0.8f
        val ml = (top + bot) / 2f
        fun row(label: String, v: Double, hot: Boolean, dy: Float) {
            text(label, rx, ml + dy - cap, fs, Palette.muted, Paint.Align.LEFT)
            text(signed(v), rx, ml + dy, big, if (hot) WARN else Palette.text, Paint.Align.LEFT)
        }
        // The louder channel of each is shown.
        val rms = maxOf(y(kL), y(kR)).toDouble()
        val pk = maxOf(py(kL), py(kR)).toDouble()
        row("RMS", rms, rms > 4.0, -big * 0.9f)     // above +4 shown as warning
        // The peak readout never takes the warning color.
        row("PEAK", pk, false, big * 1.1f)
    }
}

// ── Crest factor: current value + trend line 0..24 dB ────────────────────────
// Peak-to-RMS over a sliding 3 s window of audio frames; a trend point every 0.25 s.
private const val CREST_POINT = 0.25f     // seconds between trend points
private const val CREST_WINDOW = 3.0f      // sliding window length in seconds
private const val CREST_SPAN = 30f
private const val CREST_MAX = 24f
/**
 * File-level, so the window and trend persist across frames and are shared by every crestFactor
 * draw. NaN means no value yet.
 */
private var cSince = 0f; private var cValue = Float.NaN
private var cFrom = 0; private var cCount = 0
/**
 * Fixed ring of 1024 frames holding dt, peak and squared RMS per frame. Once full, each new frame
 * overwrites and drops the oldest, so the 3 s window also depends on the frame rate fitting in
 * 1024 frames.
 */
private val cFrameDt = FloatArray(1024); private val cFramePeak = FloatArray(1024)
private val cFrameE = FloatArray(1024)
private val cLine = FloatArray(120);   private var cLineN = 0   // 120 points × 0.25 s ≈ 30 s

fun DrawScope.crestFactor(dt: Float, lv: Lv) {
    val rms = maxOf(lv.rmsL, lv.rmsR); val peak = maxOf(lv.peakL, lv.peakR)
    // Silent or paused audio freezes both the value and the trend instead of filling them with
    // near-infinite crest values.
    if (lv.live && rms > 0.0001f && dt > 0f) {                 // only while audio is live
        // Next free ring slot. When the ring is full this is the oldest slot, which is then
        // dropped by advancing cFrom.
        val pos = (cFrom + cCount) % cFrameDt.size
        cFrameDt[pos] = dt; cFramePeak[pos] = peak; cFrameE[pos] = rms * rms
        if (cCount < cFrameDt.size) cCount++ else cFrom = (cFrom + 1) % cFrameDt.size
        var window = 0f
        for (i in 0 until cCount) window += cFrameDt[(cFrom + i) % cFrameDt.size]
        // Oldest frames are dropped until the summed dt fits in 3 s, but at least one frame always
        // stays, so the window is never zero when dividing below.
        while (window > CREST_WINDOW && cCount > 1) {
            window -= cFrameDt[cFrom]; cFrom = (cFrom + 1) % cFrameDt.size; cCount--
        }
        var maxPeak = 0f; var energy = 0f
        for (i in 0 until cCount) {
            val idx = (cFrom + i) % cFrameDt.size
            maxPeak = maxOf(maxPeak, cFramePeak[idx])
            energy += cFrameE[idx] * cFrameDt[idx]
        }
        // Energy is time-weighted by dt, so sqrt(energy / window) is the RMS over the window.
        // Example: peak 0.5 with RMS 0.125 gives db(0.5) − db(0.125) ≈ 12 dB.
        cValue = db(maxPeak) - db(sqrt(energy / window))
        // cSince grows only with live frames, so paused or silent time adds no trend points.
        cSince += dt
        if (cSince >= CREST_POINT) {
            // Reset to 0 rather than reduced by 0.25, so the overshoot is dropped and points come
            // at least 0.25 s of live audio apart.
            cSince = 0f
            // When the trend is full, all 120 points shift left by one, so it always holds the
            // newest ~30 s.
            if (cLineN == cLine.size) { System.arraycopy(cLine, 1, cLine, 0, cLine.size - 1); cLineN-- }
            cLine[cLineN++] = cValue
        }
    }
    val W = size.width; val H = size.height
    val pad = min(W, H) * 0.07f
    val fs = max(9f, min(H * 0.06f, W * 0.04f))
    val big = max(18f, min(H * 0.30f, W * 0.20f))
    text("CREST FACTOR", pad, pad + fs * 0.6f, fs, Palette.muted, Paint.Align.LEFT)
    val pretty = if (!cValue.isNaN()) {
        // The crest value is never negative here in practice. If it were, tenths % 10 would give a
        // negative digit.
        val tenths = round(cValue * 10f).toInt()
        "${tenths / 10}.${tenths % 10}"
    } else "−−.−"
    val baseline = pad + fs * 1.6f + big * 0.4f
    text(pretty, pad, baseline, big, Palette.accent2, Paint.Align.LEFT)
    // The shared tubePaint is sized to the big figure only to measure where "dB" should start.
    tubePaint.textSize = big
    text("dB", pad + tubePaint.measureText(pretty) + fs * 0.5f, baseline + big * 0.2f,
        fs * 1.3f, Palette.muted, Paint.Align.LEFT)

    val x0 = pad; val x1 = W - pad
    // The chart starts below the big figure and never above half the height.
    val y0 = maxOf(pad + fs * 1.6f + big + fs, H * 0.5f); val y1 = H - pad
    // Too little height: only the value is drawn, with no grid or trend.
    if (y1 - y0 < fs * 2f) return
    // The top of the scale is 24 dB. Values outside 0..24 are clamped to the edges.
    fun cy(v: Float) = y1 - (y1 - y0) * v.coerceIn(0f, CREST_MAX) / CREST_MAX   // oben = 24
    for (v in intArrayOf(6, 12, 18)) {
        val yy = cy(v.toFloat())
        drawLine(Palette.muted.withAlpha(0.3f), Offset(x0, yy), Offset(x1, yy), strokeWidth = 1f)
        text("$v", x1, yy - fs * 0.6f, fs * 0.9f, Palette.muted, Paint.Align.RIGHT)
    }
    if (cLineN > 1) {
        // Positions use all 120 slots even before the trend fills, so point spacing stays fixed.
        val span = cLine.size
        val path = Path()
        for (i in 0 until cLineN) {
            // Points are right-aligned: the newest point sits at x1 and older ones extend left.
            // Example: with 10 points in 120 slots, the first one lands at (110/119) of the width.
            val x = x0 + (x1 - x0) * (span - cLineN + i) / (span - 1)
            if (i == 0) path.moveTo(x, cy(cLine[i])) else path.lineTo(x, cy(cLine[i]))
        }
        drawPath(path, Palette.accent, style = Stroke(width = max(1.5f, H * 0.01f)))
    }
}

// ── Lautheitsumfang: Histogramm-Balken + H-Klammer, LRA-Wert in LU ───────────
fun DrawScope.loudnessRange() {
    val W = size.width; val H = size.height
    val hist = Loudness.lraShape; val bins = hist.size
    val pad = min(W, H) * 0.07f
    val fs = max(9f, min(H * 0.06f, W * 0.04f))
    val big = max(16f, min(H * 0.20f, W * 0.14f))
    // Without a finite lower bound and a positive range there is no LRA to show.
    val lo = Loudness.lraLo; val hi = Loudness.lraHi; val width = Loudness.lra
    val hasLra = lo.isFinite() && width > 0f
    text("LOUDNESS RANGE", pad, pad + fs * 0.6f, fs, Palette.muted, Paint.Align.LEFT)
    // A value of −1 marks "no LRA", so the placeholder is shown.
    val tenths = if (hasLra) round(width * 10f).toInt() else -1      // "−−.−" when no LRA
    // tenths of −1 takes the placeholder branch; e.g. an LRA of 7.26 shows "7.3".
    val pretty = if (tenths >= 0) "${tenths / 10}.${tenths % 10}" else "−−.−"
    text(pretty, W - pad - fs * 2.2f, pad + fs * 0.6f + big * 0.35f, big, Palette.accent2, Paint.Align.RIGHT)
    text("LU", W - pad - fs * 2f, pad + fs * 0.6f + big * 0.35f, fs, Palette.muted, Paint.Align.LEFT)

    val x0 = pad; val x1 = W - pad
    val y1 = H - pad - fs * 3f; val y0 = pad + fs * 1.6f + big
    val h = y1 - y0
    // If there is too little height, the histogram and the axis labels are skipped.
    if (h < fs * 2f) return
    // Each bin maps to one dB starting at −60, so the columns line up with colX.
    val colW = (x1 - x0) / bins
    // The peak starts at 1 so an all-zero histogram never divides by zero.
    var peak = 1; for (v in hist) if (v > peak) peak = v
    // Bin b covers the dB value b − 60.
    fun colX(db: Double) = x0 + (x1 - x0) * ((db + 60.0) / bins).toFloat()
    for (b in 0 until bins) {
        val count = hist[b]
        if (count == 0) continue
        // The bin's center, e.g. bin 45 stands for −14.5 dB.
        val db = b - 60 + 0.5
        // A half-bin margin on each side means bins that only partly overlap the LRA are
        // highlighted too.
        val inR = hasLra && db >= lo - 0.5 && db <= hi + 0.5
        // Scaled to the fullest bin; a non-empty bin is at least 1 px tall.
        val bh = max(1f, h * count / peak)
        drawRect(if (inR) Palette.accent else Palette.muted.withAlpha(0.4f),
            Offset(x0 + b * colW + 0.5f, y1 - bh), Size(maxOf(1f, colW - 1f), bh))
    }
    // H-Klammern an den LRA-Grenzen
    if (hasLra) {
        // The bracket ends use the same dB-to-x mapping as the bars, e.g. lo at −20 lands (−20 +
        // 60)/bins of the way across.
        val lx = colX(lo); val rx = colX(hi); val yb = y1 + fs * 0.8f
        drawLine(Palette.accent2, Offset(lx, yb - fs * 0.4f), Offset(lx, yb), strokeWidth = max(1.5f, H * 0.008f))
        drawLine(Palette.accent2, Offset(lx, yb), Offset(rx, yb), strokeWidth = max(1.5f, H * 0.008f))
        drawLine(Palette.accent2, Offset(rx, yb), Offset(rx, yb - fs * 0.4f), strokeWidth = max(1.5f, H * 0.008f))
    }
    // Axis labels every 10 dB, placed below the bracket.
    for (db in intArrayOf(-50, -40, -30, -20, -10)) {
        val xx = colX(db.toDouble())
        text("$db", xx, y1 + fs * 2.4f, fs * 0.9f, Palette.muted)
    }
}
