/*
 * Lists the poster meters, provides shared helpers for drawing, colour and text, and hosts a
 * poster in a composable. PosterMeter builds the poster once per id and keeps a spectrum analyser,
 * band array, canvas wrapper and PosterCtx across recompositions. On each frame it fills the
 * context with view size, frame time, level, track, progress and, when the poster asks for them,
 * band levels and stereo samples, then calls the poster's draw. begin fits a fixed 600 by 800
 * design space into the view, and the text helpers shrink fonts until text fits.
 */
package app.magnetite.ui

import android.graphics.Paint
import android.graphics.PorterDuff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.drawscope.DrawScope

import app.magnetite.data.Track
import app.magnetite.player.MeterTap
import app.magnetite.player.Spectrum

import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * The catalog of poster meters: each entry pairs the meter's info with a factory for the poster.
 */
object Posters {
    /**
     * Every entry is declared at 260 by 110; ids must be unique because make takes the first
     * match.
     */
    val catalog: List<Pair<MeterInfo, () -> Poster>> = listOf(
        MeterInfo("poster-lens", "Poster: Lens", 260, 110) to ::Lens,
        MeterInfo("poster-arches", "Poster: Arches", 260, 110) to ::Arches,
        MeterInfo("poster-fan", "Poster: Fan", 260, 110) to ::Fan,
        MeterInfo("poster-lenses", "Poster: Lenses", 260, 110) to ::Lenses,
        MeterInfo("poster-overcome", "Poster: Overcome", 260, 110) to ::Overcome,
        MeterInfo("poster-pillars", "Poster: Pillars", 260, 110) to ::Pillars,
        MeterInfo("poster-facets", "Poster: Facets", 260, 110) to ::Facets,
        MeterInfo("poster-dials", "Poster: Dials", 260, 110) to ::Dials,
        MeterInfo("poster-rings", "Poster: Rings", 260, 110) to ::Rings,
        MeterInfo("poster-halftone", "Poster: Halftone", 260, 110) to ::Halftone,
        MeterInfo("poster-heads", "Poster: Heads", 260, 110) to ::Heads,
        MeterInfo("poster-slides", "Poster: Slides", 260, 110) to ::Slides,
        MeterInfo("poster-tunnel", "Poster: Tunnel", 260, 110) to ::Tunnel,
        MeterInfo("poster-circuit", "Poster: Circuit", 260, 110) to ::Circuit,
        MeterInfo("poster-terrain", "Poster: Terrain", 260, 110) to ::Terrain,
        MeterInfo("poster-airport", "Poster: Airport", 260, 110) to ::Airport,
        MeterInfo("poster-pylon", "Poster: Pylon", 260, 110) to ::Pylon,
        MeterInfo("poster-camera", "Poster: Camera", 260, 110) to ::Camera,
        MeterInfo("poster-stacks", "Poster: Stacks", 260, 110) to ::Stacks,
        MeterInfo("poster-swatches", "Poster: Swatches", 260, 110) to ::Swatches,
        MeterInfo("poster-viewdata", "Poster: Viewdata", 260, 110) to ::Viewdata,
        MeterInfo("poster-prompt", "Poster: Prompt", 260, 110) to ::Prompt,
        MeterInfo("poster-network", "Poster: Network", 260, 110) to ::Network,
        MeterInfo("poster-junction", "Poster: Junction", 260, 110) to ::Junction,
        MeterInfo("poster-gamewatch", "Poster: Play & Watch", 260, 110) to ::Gamewatch,
        MeterInfo("poster-mothership", "Poster: Mothership", 260, 110) to ::Mothership,
    )

    /** Builds the poster with this id. Null for anything unknown. */
    fun make(id: String): Poster? = catalog.firstOrNull { it.first.id == id }?.second?.invoke()
}

const val BANDS = 31
const val W = 600f;  const val H = 800f
const val PI_F = 3.1415927f

/**
 * Besides the canvas save and restore, snapshots the Cv style fields and puts them back after
 * block, so style changes inside block do not carry into later drawing.
 */
fun Cv.keep(block: Cv.() -> Unit) {
    val f = fill; val s = stroke; val lw = lineWidth; val a = alpha
    val d = dash; val dp = dashPhase; val r = round; val o = this.mode
    save(); block(); restore()
    fill = f; stroke = s; lineWidth = lw; alpha = a
    dash = d; dashPhase = dp; round = r; mode = o
}

/**
 * Floors the input at 1e-6, so zero or negative amplitude gives -120 dB instead of negative
 * infinity; 0.1 gives -20.
 */
fun toDb(x: Float): Float = 20f * log10(max(x, 1e-6f))

fun clamp01(x: Float) = x.coerceIn(0f, 1f)

/**
 * Exponential smoothing with time constant seconds/4.6, so after `seconds` about 99% of the gap is
 * closed. With dt 0.016 and seconds 0.5, k is about 0.137; dt 0 leaves value unchanged.
 */
fun follow(value: Float, target: Float, dt: Float, seconds: Float): Float {
    val k = (dt / (max(seconds, 0.001f) / 4.6f)).let { 1f - exp(-it) }
    return value + (target - value) * k
}

/**
 * Relative luminance from linearised sRGB channels, from 0 for black to 1 for white.
 */
fun luminance(c: Int): Float {
    // sRGB channel to linear light
    fun ch(v: Int) = ((v / 255f)).let {
        if (it <= 0.03928f) it / 12.92f else ((it + 0.055f) / 1.055f).pow(2.4f)
    }
    val ints = Color.rgb(c)
    return 0.2126f * ch(ints[0]) + 0.7152f * ch(ints[1]) + 0.0722f * ch(ints[2])
}

fun isDark(c: Int) = luminance(c) < 0.2f
// Picks the candidate with the highest contrast ratio against bg.
fun readableOn(bg: Int, vararg candidates: Int): Int {
    val l = luminance(bg)
    fun ratio(c: Int) = (max(l, luminance(c)) + 0.05f) / (min(l, luminance(c)) + 0.05f)
    return candidates.reduce { best, c -> if (ratio(c) > ratio(best)) c else best }
}

/**
 * Overlapping shapes lighten on dark paper and darken on light paper.
 */
fun overlap(paper: Int): PorterDuff.Mode =
    if (isDark(paper)) PorterDuff.Mode.SCREEN else PorterDuff.Mode.MULTIPLY

/**
 * Empty parts are dropped, so join("A", "", "B") gives "A · B".
 */
fun join(vararg s: String) = s.filter { it.isNotEmpty() }.joinToString(" · ")

/**
 * Leaves one save on the canvas stack that the caller must restore. For a 300 by 800 view, s is
 * 0.5 and the design is shifted down by 200. Returns false when the scale is below 0.3.
 */
fun begin(g: Cv, w: Float, h: Float, paper: Int): Boolean {
    val s = min(w / W, h / H)
    g.viewScale = s
    g.fill = paper; g.fillRect(0f, 0f, w, h)
    g.save(); g.translate((w - s * W) / 2, (h - s * H) / 2); g.scale(s)
    g.beginPath(); g.rect(0f, 0f, W, H); g.clip()
    return s >= 0.3f
}

/**
 * Steps down 2 points at a time and can end one step under min: start 15, min 10 gives 15, 13, 11,
 * 9. The last size stays set on g.
 */
internal fun fitSize(
    g: Cv, text: String, bold: Boolean, maxW: Float, start: Float, min: Float = 10f, spacing: Float = 0f
): Float {
    var sz = start
    g.font(sz, bold, spacing = spacing)
    while (sz > min && g.measure(text) > maxW) { sz -= 2f; g.font(sz, bold, spacing = spacing) }
    return sz
}

internal fun drawName(
    g: Cv, text: String, x: Float, y: Float, maxW: Float, size: Float,
    color: Int, bold: Boolean = true, caps: Boolean = false, spacing: Float = 0f,
    align: Paint.Align = Paint.Align.LEFT,
) {
    // Empty text returns before any font is set.
    if (text.isEmpty()) return
    val s = if (caps) text.uppercase() else text
    fitSize(g, s, bold, maxW, size, spacing = spacing)
    g.text(s, x, y, color, align)
}

fun drawColumns(g: Cv, cols: List<List<String>>, y: Float, color: Int,
                       size: Float = 14f, xs: List<Float> = listOf(28f, 204f, 420f)) {
    g.font(size, false)
    cols.forEachIndexed { i, col ->
        col.forEachIndexed { row, s ->
            val w = (xs.getOrNull(i + 1) ?: 580f) - xs[i] - 12f
            var shown = s
            // Drops two characters at a time and stops at three, so the ellipsised result can
            // still overflow.
            while (shown.length > 3 && g.measure(shown) > w) shown = shown.dropLast(2)
            if (shown != s) shown = shown.trimEnd() + "…"
            g.text(shown, xs[i], y + row * (size + 4f), color)
        }
    }
}

/**
 * Takes x, y pairs; the first pair starts the path and each later pair adds a segment.
 */
fun Cv.line(vararg p: Float) { beginPath(); moveTo(p[0], p[1]); for (i in 2 until p.size step 2) lineTo(p[i], p[i + 1]); stroke() }
@JvmName("lineOn") fun line(c: Cv, vararg p: Float) = c.line(*p)
/**
 * Only builds the closed path; the caller fills or strokes it.
 */
fun Cv.poly(vararg p: Float) { beginPath(); moveTo(p[0], p[1]); for (i in 2 until p.size step 2) lineTo(p[i], p[i + 1]); closePath() }

/**
 * Negative times show as 0:00; 125.7 gives "2:05".
 */
fun mmss(sec: Float): String { val s = max(0f, sec).toInt(); return "${s / 60}:${(s % 60).toString().padStart(2, '0')}" }

internal fun Cv.fit(text: String, maxW: Float, start: Float, bold: Boolean, minSize: Float = 8f, italic: Boolean = false, mono: Boolean = false): Float {
    var size = start
    font(size, bold, italic = italic, mono = mono)
    while (size > minSize && measure(text) > maxW) { size -= 1f; font(size, bold, italic = italic, mono = mono) }
    return size
}

/**
 * Interpolates each channel and forces full alpha; red 0 to 255 at t 0.5 gives 128.
 */
fun lerpColor(a: Int, b: Int, t: Float): Int {
    val ca = Color.rgb(a); val cb = Color.rgb(b)
    return (0xFF shl 24) or
        ((ca[0] + ((cb[0] - ca[0]) * t).roundToInt()) shl 16) or
        ((ca[1] + ((cb[1] - ca[1]) * t).roundToInt()) shl 8) or
        (ca[2] + ((cb[2] - ca[2]) * t).roundToInt())
}

@Composable
fun PosterMeter(id: String, playing: Boolean, modifier: Modifier,
                track: Track?, position: () -> Long) {
    // An unknown id renders nothing.
    val poster = remember(id) { Posters.make(id) } ?: return
    val spectrum = remember { Spectrum(BANDS, 8192, 25.0, 20000.0) }
    val fs = remember { FloatArray(BANDS) { -120f } }
    val cv = remember { Cv() }
    val ctx = remember { PosterCtx() }
    val onLevel = if (poster.needsBands)
        // When the level is not live, bands are reset to -120 so the poster sees silence.
        remember(spectrum, fs) { { _: Float, lv: Lv -> if (lv.live) spectrum.read(fs) else fs.fill(-120f) } }
    else null
    MeterCanvas(
        playing, modifier, onLevel,
        remember<DrawScope.(Float, Lv) -> Unit>(cv, ctx, fs, track, poster, position) { { dt: Float, lv: Lv ->
            cv.c = drawContext.canvas.nativeCanvas
            ctx.g = cv; ctx.w = size.width; ctx.h = size.height
            ctx.dt = dt; ctx.bands = fs; ctx.lv = lv; ctx.track = track
            // Position is divided by 1000 and by the duration; 90000 against 180 gives 0.5. A
            // missing or zero duration gives 0.
            ctx.progress = track?.duration?.takeIf { it > 0 }?.let { (position() / 1000f / it.toFloat()).coerceIn(0f, 1f) } ?: 0f
            // Stereo samples are refreshed only when needed and live; otherwise the arrays keep
            // their last contents.
            if (poster.needsGonio && lv.live) MeterTap.recentStereo(ctx.gonioL, ctx.gonioR)
            poster.draw(ctx)
        } })
}
