/*
 * Draws the player's audio meters with Compose. MeterView looks up a catalog id and picks a
 * drawing routine. Most routines run inside MeterCanvas, which ticks once per frame and computes a
 * clamped frame delta. It can also run per-frame work on Dispatchers.Default, then redraws with
 * fresh levels from MeterTap. Needle, wide and magic-eye meters feed module-level Ballistic
 * objects each frame and draw from their 0..1 value. Scope and goniometer copy recent samples into
 * fixed buffers. Third-octave and spectrogram read Spectrum bands in the work step into arrays
 * remembered per composable. After playback stops, the frame loop runs two more seconds so
 * displays can fall back, then halts.
 */
package app.magnetite.ui

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import app.magnetite.data.Track
import app.magnetite.player.Loudness
import app.magnetite.player.MeterTap
import app.magnetite.player.Spectrum
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val GONIO = 1024         // samples per goniometer frame

const val MAX_METERS = 4

// built-in meters followed by the poster meters
val meterCatalog: List<MeterInfo> = listOf(
    MeterInfo("vu-wide", "Wide meters", 150, 64),
    MeterInfo("vu-needle", "VU needles", 170, 84),
    MeterInfo("vu-leds", "LED meters", 60, 40),
    MeterInfo("magic-eye", "Magic eyes", 150, 76),
    MeterInfo("scope", "Scope", 90, 56),
    MeterInfo("goniometer", "Goniometer", 240, 110),
    MeterInfo("loudness", "Loudness (LUFS)", 190, 100),
    MeterInfo("k-meter", "K-meter", 190, 110),
    MeterInfo("crest", "Crest factor", 150, 80),
    MeterInfo("lra", "Loudness range", 150, 80),
    MeterInfo("third-octave", "Third-octave", 150, 80),
    MeterInfo("spectrogram", "Spectrogram", 150, 80),
) + Posters.catalog.map { it.first }

/**
 * The one native Paint behind text(). Every text() call sets size, colour and alignment first, so
 * nothing from an earlier label carries over. Goniometer dots use their own paint, so stroke
 * settings never leak into labels.
 */
private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.MONOSPACE }

/** Draws the meter with the given catalog id; an unknown id draws nothing. */
@Composable
fun MeterView(
    id: String,
    playing: Boolean,
    compact: Boolean = false,
    fill: Boolean = false,
    track: Track? = null,
    position: () -> Long = { 0L },
) {
    // Ids missing from the catalog return before any layout, so a "poster-" id reaches PosterMeter
    // only when Posters.catalog supplied an entry with that id.
    val info = meterCatalog.firstOrNull { it.id == id } ?: return
    // Compact mode uses the catalog's compact height. With fill set, the height is ignored and the
    // meter takes all the space its parent gives.
    val h = (if (compact) info.compactDp else info.heightDp).dp
    val modifier = if (fill) Modifier.fillMaxSize() else Modifier.fillMaxWidth().height(h)
    // Each built-in id maps to one drawing routine. A catalog id that neither matches nor starts
    // with "poster-" falls through and draws nothing.
    when (id) {
        "vu-wide" -> MeterCanvas(playing, modifier) { dt, lv -> wideMeters(dt, lv) }
        "vu-needle" -> MeterCanvas(playing, modifier) { dt, lv -> needleMeters(dt, lv) }
        "vu-leds" -> LevelBars(playing, modifier, if (fill) 56.dp else 18.dp)
        "magic-eye" -> MeterCanvas(playing, modifier) { dt, lv -> magicEyes(dt, lv) }
        "scope" -> MeterCanvas(playing, modifier) { _, lv -> scope(lv) }
        "goniometer" -> MeterCanvas(playing, modifier) { _, lv -> goniometer(lv) }
        "loudness" -> MeterCanvas(playing, modifier) { _, _ -> nixieLoudness() }
        "k-meter" -> MeterCanvas(playing, modifier) { dt, lv -> kMeter(dt, lv) }
        "crest" -> MeterCanvas(playing, modifier) { dt, lv -> crestFactor(dt, lv) }
        "lra" -> MeterCanvas(playing, modifier) { _, _ -> loudnessRange() }
        "third-octave" -> ThirdOctave(playing, modifier)
        "spectrogram" -> Spectrogram(playing, modifier)
        else -> if (id.startsWith("poster-")) PosterMeter(id, playing, modifier, track, position)
    }
}

// taps older than 250 ms read as silence
private fun levels(playing: Boolean): Lv {
    // The snapshot carries its own capture time, compared below against System.nanoTime.
    val snap = MeterTap.snapshot()
    // A snapshot taken 300 ms ago while playing fails this check and reads as zero levels with
    // live false, so meters fall instead of freezing on the last value.
    return if (playing && System.nanoTime() - snap.atNanos < 250_000_000L) {
        Lv(snap.rmsL, snap.rmsR, snap.peakL, snap.peakR, true)
    } else {
        Lv(0f, 0f, 0f, 0f, false)
    }
}

@Composable
fun MeterCanvas(
    playing: Boolean,
    modifier: Modifier,
    work: ((Float, Lv) -> Unit)? = null,   // per-frame work run off the main thread (spectrum reads)
    draw: DrawScope.(Float, Lv) -> Unit,
) {
    // Bumped once per frame. The Canvas reads it, so each increment invalidates the draw and
    // reruns the draw lambda.
    val tick = remember { mutableIntStateOf(0) }
    // Latest frame delta in seconds, written by the frame loop and read by the draw lambda.
    val dtRef = remember { mutableFloatStateOf(0f) }
    // Keyed on work too, so a slot that switches to a meter with other per-frame work runs that.
    LaunchedEffect(playing, work) {
        // last holds the previous frame time; 0 marks the first frame, which gets a delta of 0 so
        // ballistics don't jump at start. stop sums the time since playback stopped.
        var last = 0L
        var stop = 0f
        while (true) {
            val now = withFrameNanos { it }
            // Delta is clamped to 0.1 s. A 16.7 ms frame gives 0.0167, while a 400 ms stall gives
            // 0.1, which keeps decays and scrolling from leaping.
            dtRef.floatValue =
                if (last == 0L) 0f else min(0.1f, (now - last) / 1_000_000_000f)
            if (work != null) {
                val lv = levels(playing)
                // The loop suspends until work finishes on Dispatchers.Default, so work never
                // overlaps the tick that follows it. Work receives the levels sampled just above,
                // while the draw samples its own.
                withContext(Dispatchers.Default) { work(dtRef.floatValue, lv) }
            }
            last = now
            // Incremented after work so the redraw sees the data work just produced.
            tick.intValue++
            // keep animating for 2 s after playback stops so the meters can fall back
            if (!playing) {
                // Only time while not playing counts. Past 2 s the loop exits and the canvas stops
                // redrawing until playing or work changes and relaunches the effect.
                stop += dtRef.floatValue
                if (stop > 2f) break
            }
        }
    }
    Canvas(modifier) {
        // Reading the tick subscribes this draw to frame updates; its value is unused.
        tick.intValue
        // Levels are sampled again at draw time, so the drawing uses the newest snapshot even when
        // work saw a slightly older one.
        draw(dtRef.floatValue, levels(playing))
    }
}

/** Draws text centred vertically on [y], in the monospace meter font. */
fun DrawScope.text(
    s: String, x: Float, y: Float, size: Float, color: Color,
    align: Paint.Align = Paint.Align.CENTER,
) {
    paint.textSize = size
    paint.color = color.toArgb()
    paint.textAlign = align
    // ascent is negative and descent positive, so half their sum is the offset from the baseline
    // to the glyph box centre. For example, ascent -20 and descent 6 put the baseline 7 px below
    // y.
    val baseline = y - (paint.ascent() + paint.descent()) / 2f
    // Draws straight onto the Android canvas with the shared Paint.
    drawContext.canvas.nativeCanvas.drawText(s, x, baseline, paint)
}

private const val THIRDS = 31          // 1/3-octave bands, 25 Hz .. 20 kHz
/**
 * Tick values drawn long and labelled on both the needle dials and the wide dials.
 */
private val majorDb = listOf(-30, -20, -10, -6, -3, 0)

/**
 * Module-level meter state. It persists across recompositions, and every view of the same meter
 * updates and reads the same object each frame.
 */
private val needleL = Ballistic()
private val needleR = Ballistic()
private val wideL = Ballistic()
private val wideR = Ballistic()
private val eyeL = Ballistic()
private val eyeR = Ballistic()
/**
 * The scope shares the goniometer's frame length. All these buffers are allocated once and
 * refilled in place each frame.
 */
private val scopeBuf = FloatArray(GONIO)
private val scopePath = Path()
private val gonioL = FloatArray(GONIO)
private val gonioR = FloatArray(GONIO)
/**
 * Interleaved x,y pairs for drawPoints, hence twice GONIO floats.
 */
private val gonioPts = FloatArray(GONIO * 2)
private val goniometerPaint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeCap = Paint.Cap.ROUND
    }

/**
 * Converts linear amplitude to dB with a floor. db(1) is 0 and db(0.5) is about -6.02. Any input
 * at or below 1e-6, including 0 or negatives, gives -120.
 */
fun db(x: Float) = 20f * log10(max(x, 1e-6f))

fun Color.withAlpha(alpha: Float): Color = copy(alpha = alpha)

/**
 * Read through a getter so each draw uses the current Palette surface.
 */
private val panel: Color get() = Palette.surface

/** Two analog VU dials (L/R) with a red zone from -6 dB, needle and clip lamp. */
private fun DrawScope.needleMeters(dt: Float, lv: Lv) {
    val lo = -30f
    val hi = 3f
    // Both channels use the -30..+3 dB scale that dial also hardcodes for its ticks. Changing one
    // without the other puts the needle out of line with the scale.
    needleL.update(lv.rmsL, lv.peakL, dt, lo, hi, 0.3f, 0.3f, 1f, 0.3f)
    needleR.update(lv.rmsR, lv.peakR, dt, lo, hi, 0.3f, 0.3f, 1f, 0.3f)

    val gap = min(size.width, size.height) * 0.04f
    val wFit = (size.width - gap * 3f) / 2f
    // Each dial is 1.55 times as wide as tall, sized by the smaller of the width-limited and
    // height-limited fits. For 400x170: gap 6.8, wFit 189.8, wFromHeight 242.4, so w is 189.8 and
    // h is 122.5, with 6.8 px side margins.
    val wFromHeight = (size.height - gap * 2f) * 1.55f
    val w = min(wFit, wFromHeight)
    val h = w / 1.55f
    val startX = (size.width - (w * 2f + gap)) / 2f
    val y = (size.height - h) / 2f
    dial(startX, y, w, h, "L", needleL)
    dial(startX + w + gap, y, w, h, "R", needleR)
}

private fun DrawScope.dial(
    ox: Float, oy: Float, w: Float, h: Float, name: String, m: Ballistic,
) {
    val lo = -30f
    val hi = 3f
    // The radius is bounded by width and height. With r at most 0.85h and the pivot at 0.93h, the
    // needle tip at 0.92r stays below the box's top edge.
    val r = min(w * 0.60f, h * 0.85f)
    val cx = ox + w / 2f
    val cy = oy + h * 0.93f
    val sweep = 1.6755160819145563              // 96 degrees
    // Angle in radians from vertical, clockwise positive. -30 dB gives -48°, +3 gives +48°, and -6
    // dB sits 24/33 of the way, about 21.8°.
    fun ang(d: Float) = -sweep / 2 + sweep * ((d - lo) / (hi - lo))
    // Polar to screen: sin gives x to the right, and cos is subtracted because screen y grows
    // downward.
    fun pt(d: Float, rad: Float) = Offset(
        cx + (sin(ang(d)) * rad).toFloat(),
        cy - (cos(ang(d)) * rad).toFloat(),
    )
    val accent = Palette.accent
    // Clips to the dial box so strokes and labels near the edges stay off the neighbouring dial.
    clipRect(ox, oy, ox + w, oy + h) {
        drawRoundRect(
            color = panel, topLeft = Offset(ox, oy),
            size = Size(w, h),
            cornerRadius = CornerRadius(min(w, h) * 0.06f),
        )
        // red zone, -6 dB and up
        drawArc(
            color = Palette.red,
            startAngle = deg(ang(-6f) - PI / 2),
            sweepAngle = deg(ang(hi) - ang(-6f)),
            useCenter = false,
            topLeft = Offset(cx - r * 0.93f, cy - r * 0.93f),
            size = Size(r * 0.93f * 2, r * 0.93f * 2),
            style = Stroke(width = r * 0.05f),
        )
        // Ticks every 2 dB from -30; the loop ends once d passes hi. Major ticks start further in
        // and are drawn thicker.
        var d = lo
        while (d <= hi) {
            val major = d.toInt() in majorDb
            drawLine(
                accent, pt(d, r * (if (major) 0.80f else 0.85f)), pt(d, r * 0.90f),
                strokeWidth = (if (major) 0.012f else 0.006f) * r + 1f,
            )
            // Major labels sit inside the tick ring at 0.7r, never below 10 px.
            if (major) pt(d, r * 0.70f).let {
                text(d.toInt().toString(), it.x, it.y, max(10f, 0.085f * r), accent)
            }
            d += 2f
        }
        text(name, ox + w * 0.10f, oy + h * 0.16f, max(12f, 0.14f * r), accent)
        text("dB", cx, cy - r * 0.36f, max(10f, 0.08f * r), accent)
        // The clip lamp is full red while the ballistic's clipLeft is above zero, otherwise dimmed
        // to 18% alpha.
        val clip = Palette.red.withAlpha(if (m.clipLeft > 0) 1f else 0.18f)
        drawCircle(clip, r * 0.045f, Offset(ox + w * 0.90f, oy + h * 0.15f))
        // needle position is the ballistic's 0..1 value across the sweep
        val needle = -sweep / 2 + sweep * m.value
        // The needle runs from a short tail 0.08r behind the pivot out to 0.92r.
        val piv = Offset(
            cx - (sin(needle) * r * 0.08).toFloat(), cy + (cos(needle) * r * 0.08).toFloat(),
        )
        val tip = Offset(
            cx + (sin(needle) * r * 0.92).toFloat(), cy - (cos(needle) * r * 0.92).toFloat(),
        )
        drawLine(accent, piv, tip, strokeWidth = r * 0.018f + 1f)
        drawCircle(accent, r * 0.045f, center = Offset(cx, cy))
    }
}

/**
 * Wide VU meters: flat dials with a long needle pivoting far below the box;
 * picks side by side or stacked, whichever gives the larger meters.
 */
private fun DrawScope.wideMeters(dt: Float, lv: Lv) {
    val lo = -30f
    val hi = 3f
    wideL.update(lv.rmsL, lv.peakL, dt, lo, hi, 0.3f, 0.3f, 1f, 0.3f)
    wideR.update(lv.rmsR, lv.peakR, dt, lo, hi, 0.3f, 0.3f, 1f, 0.3f)
    val gap = min(size.width, size.height) * 0.06f

    // Wide meters are 4.2:1; each layout takes the smaller of its width-limited and height-limited
    // sizes. For 400x150: gap 9, across 186.5, stacked 258.3, so the stacked layout wins with w
    // 258.3 and h 61.5.
    val across = min((size.width - gap * 3f) / 2f, (size.height - gap * 2f) * 4.2f)
    val stacked = min(size.width - gap * 2f, ((size.height - gap * 3f) / 2f) * 4.2f)
    val vertical = stacked > across
    val w = if (vertical) stacked else across
    val h = w / 4.2f

    if (vertical) {
        // vertical orientation, two rows
        val startY = (size.height - (h * 2f + gap)) / 2f
        val x = (size.width - w) / 2f
        wide(x, startY, w, h, "L", wideL)
        wide(x, startY + h + gap, w, h, "R", wideR)
    } else {
        val startX = (size.width - (w * 2f + gap)) / 2f
        val y = (size.height - h) / 2f
        wide(startX, y, w, h, "L", wideL)
        wide(startX + w + gap, y, w, h, "R", wideR)
    }
}

private fun DrawScope.wide(
    ox: Float, oy: Float, w: Float, h: Float, name: String, m: Ballistic,
) {
    val lo = -30f
    val hi = 3f
    val half = 0.24434609527920614                 // half sweep, 14 degrees
    // With sin(14°) about 0.242, r comes to about 1.78w, so ±14° reaches 0.43w either side of
    // centre.
    val r = (w * 0.43 / sin(half)).toFloat()       // arc ends 43 % of the width either side
    val cx = ox + w / 2f
    // This places the arc's top at 0.42h, so only a shallow slice of a large circle shows in the
    // box.
    val cy = oy + h * 0.42f + r                    // arc centre far below the box
    // Same linear dB mapping as dial, but over ±14° instead of ±48°.
    fun ang(d: Float) = -half + 2.0 * half * ((d - lo) / (hi - lo))
    fun pt(d: Float, rad: Float) = Offset(
        cx + (sin(ang(d)) * rad).toFloat(),
        cy - (cos(ang(d)) * rad).toFloat(),
    )
    val accent = Palette.accent
    clipRect(ox, oy, ox + w, oy + h) {
        drawRoundRect(
            color = panel, topLeft = Offset(ox, oy),
            size = Size(w, h),
            cornerRadius = CornerRadius(h * 0.1f),
        )
        // red zone, -6 dB and up
        drawArc(
            color = Palette.red,
            startAngle = deg(ang(-6f) - PI / 2),
            sweepAngle = deg(ang(hi) - ang(-6f)),
            useCenter = false,
            topLeft = Offset(cx - r, cy - r),
            size = Size(r * 2, r * 2),
            style = Stroke(width = h * 0.07f),
        )
        var d = lo
        while (d <= hi) {
            val major = d.toInt() in majorDb
            // Ticks hang inward from just inside the arc, 0.16h long for major and 0.11h for
            // minor. Labels sit further in at 0.27h.
            drawLine(
                accent, pt(d, r - h * 0.05f), pt(d, r - h * (if (major) 0.16f else 0.11f)),
                strokeWidth = (if (major) 0.020f else 0.011f) * h + 1f,
            )
            if (major) pt(d, r - h * 0.27f).let {
                text(d.toInt().toString(), it.x, it.y, max(9f, 0.17f * h), accent)
            }
            d += 2f
        }
        text(name, ox + w * 0.035f, oy + h * 0.22f, max(10f, 0.24f * h), accent, Paint.Align.LEFT)
        val clip = Palette.red.withAlpha(if (m.clipLeft > 0) 1f else 0.18f)
        drawCircle(clip, h * 0.05f, Offset(ox + w * 0.965f, oy + h * 0.2f))
        // needle position is the ballistic's 0..1 value across the sweep
        val needle = -half + 2.0 * half * m.value
        // The needle starts at radius r−1.30h, which lies 1.72h below the box top and is clipped,
        // and ends just past the arc. Only its upper part shows, like a long pointer.
        drawLine(
            accent,
            Offset(
                cx + (sin(needle) * (r - h * 1.30f)).toFloat(),
                cy - (cos(needle) * (r - h * 1.30f)).toFloat(),
            ),
            Offset(
                cx + (sin(needle) * (r + h * 0.06f)).toFloat(),
                cy - (cos(needle) * (r + h * 0.06f)).toFloat(),
            ),
            strokeWidth = max(1.5f, h * 0.022f),
        )
    }
}

/** Magic-eye tubes, L and R side by side; the shadow narrows as the level rises. */
private fun DrawScope.magicEyes(dt: Float, lv: Lv) {
    val lo = -36f
    val hi = 0f
    // The eyes use -36..0 dB and their own timing constants, so they move differently from the VU
    // needles.
    eyeL.update(lv.rmsL, lv.peakL, dt, lo, hi, 0.12f, 0.35f, 0.60f, 0.3f)
    eyeR.update(lv.rmsR, lv.peakR, dt, lo, hi, 0.12f, 0.35f, 0.60f, 0.3f)

    val gap = min(size.width, size.height) * 0.12f
    // Here r is a tube's diameter, since eye receives r/2. It is capped by 74% of the height and
    // by two tubes fitting across with gaps. It is never under 20 px, even if that overflows.
    val r = max(
        20f,
        min(size.height * 0.74f, (size.width - gap * 3f) / 2f),
    )
    val startX = (size.width - (r * 2f + gap)) / 2f
    // Tube centres sit at 46% of the height, leaving room for the channel label below.
    val y = size.height * 0.46f
    listOf("L" to eyeL, "R" to eyeR).forEachIndexed { i, (name, needle) ->
        val cx = startX + r / 2f + i * (r + gap)
        // The ballistic's 0..1 value drives the shadow, glow and brightness.
        eye(cx, y, r / 2f, needle.value)
        text(
            name, cx, y + r / 2f + 0.16f * r, max(10f, 0.10f * r),
            Palette.muted,
        )
    }
}

/** One tube: dark panel, glow rings, lit disc, dark shadow wedge, centre cap. */
private fun DrawScope.eye(
    cx: Float, cy: Float, rr: Float, p: Float,
) {
    val panelDark = Color(0xFF050806)
    val g = Palette.accent2
    // p=0 gives a 78° half-angle, a 156° shadow. p=0.5 gives 39°, and p=1 closes it.
    val aperture = (1f - p) * 78f    // shadow half-angle, widest at silence
    val disc = rr * 0.84f
    val c = Offset(cx, cy)
    drawCircle(panelDark, rr, c)
    drawCircle(
        color = Palette.muted, radius = rr, center = c,
        style = Stroke(width = rr * 0.05f),
    )
    // glow rings just outside the disc
    val ring = disc * (1.1f + p * 0.3f)
    // Three glow rings, each 8% smaller, start between 1.1 and 1.4 times the disc radius as p
    // rises. Their alpha also scales with p.
    for (k in 0..2) {
        drawCircle(g.withAlpha((0.24f * (0.5f + 0.5f * p))), ring * (1f - k * 0.08f), c)
    }
    // The lit disc goes from 0.45 alpha at silence to fully opaque at p=1.
    drawCircle(g.withAlpha((0.45f + 0.55f * p)), disc, c)
    // white highlight over the disc
    for (k in 0..1) {
        drawCircle(Color.White.withAlpha(0.2f * (0.3f + 0.7f * p)), disc * (1f - k * 0.35f), c)
    }
    // The wedge is skipped when nearly closed. Compose arc angles run clockwise from 3 o'clock, so
    // starting at 90−aperture centres the wedge straight down.
    if (aperture > 0.1f) {
        drawArc(
            color = panelDark, startAngle = 90f - aperture, sweepAngle = aperture * 2f,
            useCenter = true,
            topLeft = Offset(cx - rr, cy - rr),
            size = Size(rr * 2, rr * 2),
        )
    }
    // The centre cap is drawn last so it covers the wedge's apex.
    drawCircle(panelDark, rr * 0.12f, c)
    drawCircle(
        color = g.withAlpha((0.5f + 0.5f * p)), radius = rr * 0.12f, center = c,
        style = Stroke(width = 0.02f * rr),
    )
}

private fun DrawScope.scope(lv: Lv) {
    // When not live the buffer is zeroed, which draws a flat line at mid height.
    if (lv.live) MeterTap.recent(scopeBuf) else scopeBuf.fill(0f)
    val mid = size.height / 2f
    drawLine(
        Color(0xFF1E2622), Offset(0f, mid),
        Offset(size.width, mid), strokeWidth = 1f,
    )
    // largest-magnitude sample per column keeps transients instead of skipping them
    val cols = (size.width / 3f).toInt().coerceIn(32, scopeBuf.size)
    // One column per 3 px, at least 32 and at most one per sample. Width 900 gives 300 columns
    // over 1024 samples, each covering 3 or 4 samples.
    scopePath.rewind()
    for (c in 0 until cols) {
        val i0 = c * scopeBuf.size / cols
        // i1 is at least i0+1, so every column reads at least one sample even when columns equal
        // samples.
        val i1 = max(i0 + 1, (c + 1) * scopeBuf.size / cols)
        var peak = scopeBuf[i0]
        // Keeps the sign of the largest-magnitude sample so the trace swings both above and below
        // the midline.
        for (i in i0 + 1 until i1) if (abs(scopeBuf[i]) > abs(peak)) peak = scopeBuf[i]
        // Dividing by cols−1 puts the first column at x=0 and the last at the full width.
        val x = c * size.width / (cols - 1)
        // Samples are clamped to ±1, each half filling half the height.
        val y = mid - peak.coerceIn(-1f, 1f) * mid
        if (c == 0) scopePath.moveTo(x, y) else scopePath.lineTo(x, y)
    }
    drawPath(scopePath, Palette.accent, style = Stroke(2.5f))
}

/**
 * Goniometer: M/S points of up to GONIO staged samples.
 */
private fun DrawScope.goniometer(lv: Lv) {
    val gap = min(size.width, size.height) * 0.06f
    val labelPx = max(10f, min(size.height * 0.045f, size.width * 0.03f))
    val corrGap = labelPx * 0.7f
    val barH = max(6f, corrGap)
    // Space reserved under the circle for the correlation bar, its tick labels and the readout
    // line.
    val bottomReserve = 2.4f * labelPx + barH
    val d = min(size.width - gap * 2f, size.height - bottomReserve - gap * 2f)
    // If the circle would be under 20 px across, nothing is drawn at all, not even the bar.
    if (d < 20f) return
    val cx = size.width / 2f
    // The circle is centred in the space left above the reserve.
    val cy = (size.height - d - bottomReserve) / 2f + d / 2f
    val r = d / 2f

    val guide = Palette.muted.withAlpha(0.4f)
    drawCircle(guide, r, Offset(cx, cy), style = Stroke(1f))
    drawLine(guide, Offset(cx, cy - r), Offset(cx, cy + r), strokeWidth = 1f)
    drawLine(guide, Offset(cx - r, cy), Offset(cx + r, cy), strokeWidth = 1f)
    // Diagonal guides at 45°, with L and R labels at their upper ends.
    val dRail = r * 0.7071f
    drawLine(guide, Offset(cx - dRail, cy - dRail), Offset(cx + dRail, cy + dRail), strokeWidth = 1f)
    drawLine(guide, Offset(cx + dRail, cy - dRail), Offset(cx - dRail, cy + dRail), strokeWidth = 1f)
    text("M", cx, cy - r - corrGap, labelPx, Palette.muted)
    val edge = labelPx * 0.9f
    text("L", cx - dRail - edge, cy - dRail - labelPx * 0.3f, labelPx, Palette.muted)
    text("R", cx + dRail + edge, cy - dRail - labelPx * 0.3f, labelPx, Palette.muted)

    // Points scale to 0.7r. A point's distance is sqrt(L²+R²)·0.7r, so any samples within ±1 land
    // at most about 0.99r out, inside the circle.
    val uniform = r * 0.7f
    if (lv.live) {
        MeterTap.recentStereo(gonioL, gonioR)
        val rt2 = sqrt(2.0).toFloat()
        for (i in 0 until GONIO) {
            val l = gonioL[i]
            val rr = gonioR[i]
            // Mid/side rotation: x=(R−L)/√2, y=(L+R)/√2 upward. Mono stays on the vertical axis.
            // L=0.5, R=0 lands on the upper-left diagonal, and opposite polarity lies horizontal.
            gonioPts[2 * i] = cx + (rr - l) / rt2 * uniform
            gonioPts[2 * i + 1] = cy - (l + rr) / rt2 * uniform
        }
        // Dot size grows with the diameter, never under 1.5 px.
        goniometerPaint.strokeWidth = max(1.5f, d / 200f)
        goniometerPaint.color = Palette.accent.withAlpha(0.6f).toArgb()
        drawContext.canvas.nativeCanvas.drawPoints(gonioPts, goniometerPaint)
    }
    // correlation bar, -1 .. +1 with 0 centre
    val bw = min(size.width - 2f * gap, d * 1.5f)
    val bx = cx - bw / 2f
    val by = cy + r + edge
    fun xAt(v: Float) = bx + (v + 1f) / 2f * bw
    // Correlation is forced to 0 when not live and clamped to ±1.
    val corr = (if (lv.live) Loudness.correlation else 0f).coerceIn(-1f, 1f)
    drawRect(Palette.muted.withAlpha(0.25f), Offset(bx, by), Size(bw, barH))
    val col = if (corr < 0f) Palette.red else Palette.accent
    // The bar fills from the centre to the value. corr=-0.4 spans from 0.3 to 0.5 of the bar
    // width, drawn red.
    drawRect(col, Offset(min(xAt(0f), xAt(corr)), by), Size(abs(xAt(corr) - xAt(0f)), barH))
    val barBottom = by + barH
    val ticksY = barBottom + edge
    text("-1", xAt(-1f), ticksY, edge, Palette.muted, Paint.Align.LEFT)
    text("0", xAt(0f), ticksY, edge, Palette.muted)
    text("+1", xAt(1f), ticksY, edge, Palette.muted, Paint.Align.RIGHT)
    // Negative values use a true minus sign; zero reads as +0.00.
    val sign = if (corr >= 0f) "+" else "\u2212"
    val magnitude = String.format("%.2f", abs(corr))
    text("correlation $sign$magnitude", cx, barBottom + 2.1f * labelPx, labelPx, Palette.text)
}

@Composable
private fun ThirdOctave(playing: Boolean, modifier: Modifier) {
    // Spectrum and meter arrays are remembered per composable, so each ThirdOctave view keeps its
    // own ballistics, unlike the module-level needle state.
    val spec = remember { Spectrum(THIRDS, 8192, 25.0, 20000.0) }
    val bars = remember { FloatArray(THIRDS) }
    val ballistic = remember { FloatArray(THIRDS) { -120f } }
    val peak = remember { FloatArray(THIRDS) { -120f } }
    val hold = remember { FloatArray(THIRDS) }
    val render: DrawScope.(Float, Lv) -> Unit = { dt, _ ->
        val frac = 0.1f
        for (i in 0 until THIRDS) {
            val t = bars[i]
            // instant attack, exponential release
            ballistic[i] = if (t > ballistic[i]) t else (ballistic[i] - t) * exp(-dt / 0.07608695f) + t
            // A new maximum restarts a 1.5 s hold. After the hold, the peak falls 18 dB/s but
            // never below the live value.
            if (t >= peak[i]) {
                peak[i] = t
                hold[i] = 1.5f
            } else if (hold[i] > 0f) {
                hold[i] -= dt
            } else {
                peak[i] = max(t, peak[i] - 18f * dt)
            }
        }
        // LED ladder: 20 LEDs of 3 dB from -72 dB
        val minDb = -72f
        fun toIdx(v: Float) = ((v - minDb) / 3f).toInt().coerceIn(0, 20)
        val leftLabels = max(9f, min(size.height * 0.07f, size.width * 0.030f))
        val left = leftLabels * 2.6f
        val bottom = size.height - leftLabels * 1.6f
        val top = leftLabels * 0.5f
        val cellW = (size.width - left - top) / THIRDS
        val barW = cellW * 0.72f
        val ledH = (bottom - top) / 20f
        for (i in 0 until THIRDS) {
            val x = left + i * cellW + (cellW - barW) / 2f
            // toIdx maps -72..-12 dB onto 0..20 LEDs. -30 dB lights (42/3)=14, -12 or more lights
            // all 20, and -72 or below lights none.
            val lit = toIdx(ballistic[i])
            // The peak index is capped at 19 so it lands on a real LED. It only shows while the
            // peak is above -72 dB.
            val pk = min(19, toIdx(peak[i]))
            for (k in 0 until 20) {
                val on = k < lit
                val peakOn = k == pk && peak[i] > minDb
                // The top two LEDs always use accent2, as does a peak LED sitting above the lit
                // bar.
                val col = if ((peakOn && k >= lit) || k > 17) Palette.accent2 else Palette.accent
                // Unlit LEDs draw at 10% alpha, leaving a faint ladder.
                val c = col.withAlpha(if (on || peakOn) 1f else frac)
                drawRect(
                    c,
                    Offset(x, bottom - (k + 1) * ledH + ledH * 0.12f),
                    Size(barW, ledH * 0.76f),
                )
            }
        }
        // scale labels, right-aligned left of the bars
        for (v in listOf(-60, -48, -36, -24, -12)) {
            // Labels use the same 60 dB span: -12 sits at the top, and -60 sits 12/60 of the way
            // up.
            val y = bottom - (v - minDb) / 60f * (bottom - top)
            text(v.toString(), left - 0.3f * leftLabels, y, leftLabels, Palette.muted, Paint.Align.RIGHT)
        }
        // band labels under the bars
        for ((fc, lab) in listOf(31.5 to "31", 125.0 to "125", 500.0 to "500", 1000.0 to "1k", 4000.0 to "4k", 16000.0 to "16k")) {
            // Band index from log position over 25 Hz..20 kHz, a ratio of 800. 1 kHz gives ln
            // 40/ln 800 × 31 ≈ 17.1, so column 17; 31.5 Hz gives column 1.
            val i = (ln(fc / 25.0) / ln(800.0) * THIRDS).toInt().coerceIn(0, THIRDS - 1)
            val x = left + i * cellW + cellW / 2f
            text(lab, x, size.height - top, leftLabels, Palette.muted)
        }
    }
    // Before each redraw, work fills bars with spec.read off the main thread, or with -120 dB when
    // not live.
    MeterCanvas(
        playing, modifier,
        work = { _, lv ->
            if (lv.live) spec.read(bars) else bars.fill(-120f)
        }, draw = render,
    )
}

// Spectrogram: a scrolling bitmap with one row per log-frequency band, levels
// mapped through a colour ramp.
private const val ROWS = 64
private const val COLS = 400

@Composable
private fun Spectrogram(playing: Boolean, modifier: Modifier) {
    val spec = remember { Spectrum(ROWS, 4096, 25.0, 20000.0) }
    val freqs = remember { FloatArray(ROWS) }
    // Row-major pixel buffer, COLS wide, starting at the background colour.
    val pixels = remember { IntArray(COLS * ROWS) { Palette.bg.toArgb() } }
    val bmp = remember { Bitmap.createBitmap(COLS, ROWS, Bitmap.Config.ARGB_8888) }
    // Single-element arrays act as mutable cells shared by the work and render lambdas across
    // frames.
    val acc = remember { floatArrayOf(0f) }
    val ramp = remember {
        val stops = listOf(0f to Palette.bg, 0.4f to Palette.accent, 0.75f to Palette.accent2, 1f to Palette.text)
        // 256-entry colour lookup, linear between stops. i=128 (t≈0.502) falls in the 0.4..0.75
        // segment, 29% of the way from accent to accent2.
        IntArray(256) { i ->
            val t = i / 255f
            var k = 1
            while (k < stops.size - 1 && t > stops[k].first) k++
            val (t0, c0) = stops[k - 1]; val (t1, c1) = stops[k]
            lerp(c0, c1, ((t - t0) / (t1 - t0)).coerceIn(0f, 1f)).toArgb()
        }
    }
    // Set by work each frame. While false, render adds no columns, so the image freezes in place.
    val active = remember { booleanArrayOf(false) }
    val work: (Float, Lv) -> Unit = { _, lv ->
        active[0] = lv.live
        if (lv.live) {
            spec.read(freqs)
        }
    }
    val render: DrawScope.(Float, Lv) -> Unit = { dt, _ ->
        if (active[0]) {
            // Adds about 30.8 columns per second. At 60 fps each frame adds about 0.51, so a
            // column appears roughly every other frame, and the leftover fraction stays in acc.
            acc[0] += dt * COLS / 13f                // ~13 s across the width
            val n = min(COLS, acc[0].toInt())
            if (n >= 1) {
                // Whole columns are consumed, at most COLS per frame, so a long gap repaints at
                // most the full width.
                acc[0] -= n
                for (row in 0 until ROWS) {
                    val base = row * COLS
                    // Shifts the row left by n; the new colour then fills its last n pixels.
                    System.arraycopy(pixels, base + n, pixels, base, COLS - n)
                    // centre frequency of this row; the top row is the highest band
                    val fc = 800.0.pow(1.0 - (row + 0.5) / ROWS) * 25.0
                    // 85 dB span above -95 dB, tilted +2 dB per octave around 1 kHz
                    val db = freqs[ROWS - 1 - row] - -95f + (ln(fc / 1000.0) / ln(2.0)).toFloat() * 2f
                    // Row 0 reads the last band, freqs[ROWS−1]. The tilt adds 4 dB at 4 kHz and
                    // subtracts 4 dB at 250 Hz. A 1 kHz band at -52.5 dB gives 42.5/85, so ramp
                    // index 127.
                    val level = ((db / 85f).coerceIn(0f, 1f) * 255f).toInt()
                    val col = ramp[level]
                    for (c in 0 until n) pixels[base + COLS - n + c] = col
                }
                // The whole buffer is copied into the bitmap only on frames that added columns.
                bmp.setPixels(pixels, 0, COLS, 0, 0, COLS, ROWS)
            }
        }
        val labels = max(9f, size.height * 0.055f)
        val leftPad = labels * 3f
        val cell = (size.width - leftPad) / COLS
        clipRect(leftPad, 0f, size.width, size.height) {
            // The image is shifted left by the pending fraction of a column (acc×cell) so
            // scrolling moves smoothly between whole-column steps. The clip keeps the shift off
            // the label gutter, and nearest filtering keeps cells sharp when stretched.
            drawImage(
                bmp.asImageBitmap(),
                dstOffset = IntOffset((leftPad - acc[0] * cell).toInt(), 0),
                dstSize = IntSize(
                    (size.width - leftPad).toInt(), size.height.toInt(),
                ),
                filterQuality = FilterQuality.None,
            )
        }
        for ((f, lab) in listOf(100.0 to "100", 1000.0 to "1k", 10000.0 to "10k")) {
            // label height from the log-frequency scale, 25 Hz at the bottom
            val py = size.height * (1f - (ln(f / 25.0) / ln(800.0)).toFloat())
            // 1 kHz sits at 1 − ln 40/ln 800 ≈ 0.448 of the height from the top.
            text(lab, leftPad - 4f, py, labels, Palette.muted, Paint.Align.RIGHT)
        }
    }
    MeterCanvas(playing, modifier, work = work, render)
}

/**
 * Compose arcs take degrees from 3 o'clock, while ang measures from vertical, so dial and wide
 * subtract π/2 before converting.
 */
private fun deg(rad: Double) = (rad * 180.0 / PI).toFloat()

/** Runs a meter's per-frame work with the current frame delta and level. */
internal fun runMeterWork(work: (dt: Float, lv: Lv) -> Unit, lv: Lv, dt: MutableFloatState) {
    // Runs work at once on the calling thread with the state's current delta.
    work(dt.floatValue, lv)
}
