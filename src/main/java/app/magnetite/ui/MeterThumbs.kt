/*
 * Renders a small preview bitmap for each entry in meterCatalog and hands the results to Compose
 * as ImageBitmaps. rememberMeterThumbs restarts its work whenever the theme from Looking changes.
 * It renders each entry on Dispatchers.Default and adds it to state one at a time, so the returned
 * map grows as thumbnails finish. Ids starting with "poster-" go through posterThumb, which steps
 * the meter from Posters.make through synthetic frames; every other id goes through plainThumb,
 * which paints a fixed sketch for that id in Palette colours.
 */
package app.magnetite.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toArgb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.*

/** Thumbnail dimensions. */
private const val POSTER_W = 150
private const val POSTER_H = 200
/**
 * Poster bitmaps are a 150x200 portrait, while plain thumbnails are 224x128; plainThumb places
 * most shapes as fractions of these two values, though some dot sizes, stroke widths and offsets
 * are in absolute pixels.
 */
const val THUMB_W = 224
const val THUMB_H = 128

/**
 * Rasterize every meter's thumbnail once per theme, off the main thread.
 * Thumbnails that fail to render are left out.
 */
@Composable
fun rememberMeterThumbs(): Map<String, ImageBitmap> {
    val theme = Looking.current
    // Keying remember on theme starts each theme change from an empty map, so old thumbnails
    // disappear until they are rendered again.
    var pictures by remember(theme) { mutableStateOf(mapOf<String, ImageBitmap>()) }
    LaunchedEffect(theme) {
        for (info in meterCatalog) {
            val bmp = withContext(Dispatchers.Default) {
                // Any exception while rendering, including the !! in posterThumb, becomes null
                // here, and the continue below skips that id instead of ending the loop.
                runCatching {
                    if (info.id.startsWith("poster-")) posterThumb(info.id) else plainThumb(info.id)
                }.getOrNull()
            } ?: continue
            // A new map is assigned rather than mutated so the state change is observed and each
            // finished thumbnail triggers a recomposition.
            pictures = pictures + (info.id to bmp.asImageBitmap())
        }
    }
    // On the first composition after a theme change this is empty or partial; callers must cope
    // with missing ids.
    return pictures
}

private fun posterThumb(id: String): Bitmap {
    val bmp = Bitmap.createBitmap(POSTER_W, POSTER_H, Bitmap.Config.ARGB_8888)
    val canvas = Cv().also { it.c = Canvas(bmp) }
    // The !! throws for an id Posters cannot build; the caller's runCatching catches it and omits
    // that thumbnail.
    val meter = Posters.make(id)!!
    // Fixed inputs here and a fixed signal below make repeated calls produce the same image.
    val ctx = PosterCtx().apply { g = canvas; w = POSTER_W.toFloat(); h = POSTER_H.toFloat(); progress = 0.4f; sync = true }
    // A deterministic pseudo-signal, stepped forward so time-based motion has
    // something to chew on.
    for (i in 0 until 1024) {
        // Fills indices 0..1023, so both arrays need at least 1024 slots; the left channel peaks
        // at 0.4 and the right at 0.3, shifted by 0.5 rad.
        ctx.gonioL[i] = sin(i * 0.05f) * 0.4f
        ctx.gonioR[i] = sin(i * 0.05f + 0.5f) * 0.3f
    }
    // 90 steps with dt 1/30 simulate three seconds of drawing onto the same bitmap, and the bitmap
    // is returned after the last step.
    for (step in 0 until 90) {
        val t = step / 30f
        ctx.dt = 1f / 30f
        // Each band is -80 + s*46*(1 - i/62) with s in 0..1; band 0 swings between -80 and -34,
        // while band 31 stays between -80 and -57.
        ctx.bands = FloatArray(BANDS) { i -> -80f + (sin(t * (0.9f + i * 0.13f) + i * 1.7f) * 0.5f + 0.5f) * 46f * (1f - i / 62f) }
        // The level moves between 0.02 and 0.12 over time.
        val level = sin(t * 1.3f) * 0.05f + 0.07f
        ctx.lv = Lv(level, level * 0.9f, level * 3f, level * 2.7f, true)
        meter.draw(ctx)
    }
    return bmp
}

/**
 * An id with no branch below still returns a valid bitmap holding only the background, so it is
 * not dropped from the map.
 */
private fun plainThumb(id: String): Bitmap {
    val bmp = Bitmap.createBitmap(THUMB_W, THUMB_H, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val ac = Palette.accent.toArgb()
    val ac2 = Palette.accent2.toArgb()
    val mu = Palette.muted.toArgb()
    val tx = Palette.text.toArgb()
    val red = Palette.red.toArgb()
    c.drawColor(0xFF0A0C0B.toInt())
    // One Paint is shared by every drawing; fill and line reset style, colour and alpha, but
    // textSize and textAlign carry over until set again.
    val p = Paint(Paint.ANTI_ALIAS_FLAG)

    fun fill(p: Paint, color: Int, alpha: Float = 1f) {
        // Alpha is set after color because assigning color also replaces the alpha; for example,
        // alpha 0.25 becomes 63.
        p.style = Paint.Style.FILL; p.color = color; p.alpha = (alpha * 255).toInt()
    }

    fun line(p: Paint, color: Int, width: Float, alpha: Float = 1f) {
        p.style = Paint.Style.STROKE; p.color = color; p.strokeWidth = width; p.alpha = (alpha * 255).toInt()
    }

    when (id) {
        "loudness" -> {
            // Four rows of values; the fourth row is drawn in red by the check on i == 3 below.
            val vals = listOf("-14.2", "-15.0", "-16.1", "-0.6")
            // Five digit cells per row, centred horizontally.
            val cw = THUMB_H * 0.156f; val step = cw * 1.12f; val left = (THUMB_W - (4 * step + cw)) / 2f
            for (i in vals.indices) {
                val y0 = THUMB_H * 0.07f + i * THUMB_H * 0.235f
                // Padding to five cells right-aligns each value, so "-0.6" gets an empty leading
                // cell that keeps only its frame.
                val chars = vals[i].padStart(5, ' ')
                for (j in 0 until 5) {
                    val x0 = left + j * step
                    fill(p, 0xFF0A0C0B.toInt()); c.drawRoundRect(x0, y0, x0 + cw, y0 + THUMB_H * 0.2f, cw * 0.16f, cw * 0.16f, p)
                    line(p, mu, 1f, 0.25f); c.drawRoundRect(x0, y0, x0 + cw, y0 + THUMB_H * 0.2f, cw * 0.16f, cw * 0.16f, p)
                    val ch = chars[j]; if (ch == ' ') continue
                    p.textSize = THUMB_H * 0.148f; p.textAlign = Paint.Align.CENTER
                    // Offsetting the baseline by -(ascent+descent)/2 centres the glyph on y0 +
                    // 0.106H, about the middle of the 0.2H cell.
                    val ty = y0 + THUMB_H * 0.106f - (p.ascent() + p.descent()) / 2f
                    // A wide, faint stroke is drawn first as a glow, then the solid fill is drawn
                    // on top of it.
                    line(p, 0xFFFFA04A.toInt(), THUMB_H * 0.032f, 0.14f); c.drawText(ch.toString(), x0 + cw / 2f, ty, p)
                    fill(p, if (i == 3) 0xFFFF4D3D.toInt() else 0xFFFFA04A.toInt()); c.drawText(ch.toString(), x0 + cw / 2f, ty, p)
                }
            }
        }
        "goniometer" -> {
            // r is 0.42 of the shorter side, which is 53.76 px for a 128 px height.
            val cx = THUMB_W * 0.5f; val cy = THUMB_H * 0.5f; val r = minOf(THUMB_W, THUMB_H) * 0.42f
            line(p, mu, 1f, 0.5f); c.drawCircle(cx, cy, r, p)
            c.drawLine(cx, cy - r, cx, cy + r, p); c.drawLine(cx - r, cy, cx + r, cy, p)
            fill(p, ac, 0.7f)
            for (i in 0 until 220) {
                // 220 dots; the horizontal swing is 0.28r while the vertical swing reaches 0.7r
                // scaled by env (0.2..1.0), so the cloud is taller than it is wide.
                val t = i * 0.21; val env = (0.6 + 0.4 * sin(t * 0.37))
                val x = cx + (sin(t * 2.9 + 1.0) * 0.28 * r).toFloat()
                val y = cy - (sin(t * 1.3) * 0.7 * env * r).toFloat()
                c.drawCircle(x, y, 1.8f, p)
            }
        }
        "third-octave" -> {
            val base = THUMB_H * 0.92f; val n = 31; val cw = THUMB_W * 0.02f
            for (i in 0 until n) {
                // For example, at i = 0, sin(0.6) ≈ 0.565 gives lvl ≈ 0.776 and 7 lit cells; the
                // factor (1 - i/60) makes later columns shorter.
                val lvl = 0.15f + (sin(i * 0.55f + 0.6f) * 0.5f + 0.5f) * 0.8f * (1f - i / (n + 29f))
                val count = (lvl.coerceIn(0f, 1f) * 10).toInt()
                for (k in 0 until count) {
                    fill(p, if (k > 8) ac2 else ac)
                    val x = THUMB_W * 0.06f + i * THUMB_W * 0.0295f; val y = base - (k + 1) * THUMB_H * 0.083f
                    c.drawRect(x, y, x + cw, y + THUMB_H * 0.065f, p)
                }
            }
        }
        "vu-needle" -> {
            for ((pi, frac) in listOf(0.3f, 0.42f).withIndex()) {
                val px = THUMB_W * (0.27f + pi * 0.46f); val py = THUMB_H * 0.88f; val pr = THUMB_W * 0.2f
                // Android measures arc angles clockwise from +x, so 228..312 degrees is an
                // 84-degree arc centred straight up.
                line(p, mu, 2f); c.drawArc(px - pr, py - pr, px + pr, py + pr, 228f, 84f, false, p)
                // frac maps onto -48..+48 degrees from vertical: 0.3 gives -19.2 and 0.42 gives
                // -7.68.
                val deg = -48f + 96f * frac; val rad = deg * PI / 180.0
                // The angle is measured from vertical, so sin gives x and -cos gives y on a y-down
                // canvas; a length of 1.2*pr runs past the arc.
                line(p, tx, 2.5f); c.drawLine(px, py, px + (sin(rad) * pr * 1.2).toFloat(), py - (cos(rad) * pr * 1.2).toFloat(), p)
            }
        }
        "lra" -> {
            val bl = THUMB_H * 0.84f
            fill(p, ac2); p.textSize = THUMB_H * 0.2f; p.textAlign = Paint.Align.RIGHT
            c.drawText("8.2", THUMB_W * 0.9f, THUMB_H * 0.24f, p)
            for (i in 0 until 40) {
                // Bars 12..32 are drawn in full accent colour, and the rest are drawn muted at 40%
                // alpha.
                val inRange = i in 12..32
                // Two Gaussians, a main one at bar 26 (width 5) and a 0.35-high one at bar 17
                // (width 3), make bars up to about 0.5H tall.
                val h = exp(-((i - 26) / 5.0).pow(2.0)) + exp(-((i - 17) / 3.0).pow(2.0)) * 0.35
                fill(p, if (inRange) ac else mu, if (inRange) 1f else 0.4f)
                val x = THUMB_W * 0.07f + i * THUMB_W * 0.0215f
                c.drawRect(x, bl - (h * THUMB_H * 0.5).toFloat(), x + (THUMB_W * 0.018f), bl, p)
            }
            // Bracket under the bars that fall inside the range.
            val by = THUMB_H * 0.9f
            line(p, ac2, 2f)
            // The bracket ends line up with the bars: bar 12 starts at 0.07 + 12*0.0215 = 0.328 W,
            // and bar 32 ends at 0.07 + 32*0.0215 + 0.018 = 0.7795 W.
            c.drawLine(THUMB_W * 0.328f, by - 6f, THUMB_W * 0.328f, by, p)
            c.drawLine(THUMB_W * 0.328f, by, THUMB_W * 0.7795f, by, p)
            c.drawLine(THUMB_W * 0.7795f, by, THUMB_W * 0.7795f, by - 6f, p)
        }
        "crest" -> {
            val y0 = THUMB_H * 0.82f; val amp = THUMB_H * 0.22f; val n = 60
            p.textSize = THUMB_H * 0.3f; p.textAlign = Paint.Align.LEFT; fill(p, ac2)
            c.drawText("12.4", THUMB_W * 0.07f, THUMB_H * 0.38f, p)
            val path = Path()
            for (i in 0..n) {
                val t = i.toFloat() / n
                // prog stays within 0.1..1.0, so the curve lies between y0 - amp and y0 - 0.1*amp;
                // PI makes this a Double, hence toFloat below.
                val prog = 0.55f + 0.3f * sin(t * 9f * PI) + 0.15f * sin(t * 23f * PI)
                val y = y0 - amp * prog.toFloat()
                val x = THUMB_W * 0.07f + t * (THUMB_W * 0.86f)
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            line(p, mu, 1f, 0.3f)
            // Three guide lines at 0.56, 0.70 and 0.84 of the height.
            for (lv in 0 until 3) { val y = THUMB_H * (0.56f + lv * 0.14f); c.drawLine(THUMB_W * 0.07f, y, THUMB_W * 0.93f, y, p) }
            line(p, ac, 2.5f); c.drawPath(path, p)
        }
        "scope" -> {
            val cy = THUMB_H * 0.5f; val amp = THUMB_H * 0.28f; val n = 80
            val path = Path()
            for (i in 0..n) {
                val t = i.toFloat() / n
                // The weights 0.7 and 0.3 keep the sum within ±1, so the trace stays within ±amp
                // of the centre line.
                val y = cy - amp * (sin(t * 6f * PI) * 0.7 + sin(t * 17f * PI) * 0.3).toFloat()
                if (i == 0) path.moveTo(THUMB_W * 0.06f, y) else path.lineTo(THUMB_W * (0.06f + t * 0.88f), y)
            }
            line(p, mu, 1f, 0.4f); c.drawLine(THUMB_W * 0.06f, cy, THUMB_W * 0.94f, cy, p)
            line(p, ac, 2.5f); c.drawPath(path, p)
        }
        "vu-leds" -> {
            val segs = 16
            for (row in 0 until 2) {
                // Row 0 lights 11 of 16 segments and row 1 lights 9; unlit segments are drawn at
                // 15% alpha.
                val lit = if (row == 0) 11 else 9
                for (s in 0 until segs) {
                    // Segments 0..9 use accent, 10..12 use accent2, and 13..15 use red.
                    fill(p, if (s > 12) red else if (s > 9) ac2 else ac, if (s < lit) 1f else 0.15f)
                    val x = THUMB_W * 0.1f + s * THUMB_W * 0.05f; val y = THUMB_H * (0.28f + row * 0.3f)
                    c.drawRect(x, y, x + THUMB_W * 0.04f, y + THUMB_H * 0.2f, p)
                }
            }
        }
        "vu-wide" -> {
            // Two stacked faces, one per channel.
            val half = 14.0 * PI / 180.0
            val pad = THUMB_H * 0.06f
            // Each face keeps a 4.2:1 aspect ratio; at 224x128, the width bound 208.64 beats the
            // height bound 220.4, giving w 208.64 and fh 49.68.
            val w = minOf(THUMB_W - 2 * pad, (THUMB_H - 3 * pad) / 2f * 4.2f)
            val fh = w / 4.2f
            // r is chosen so that ±14 degrees spans a half-chord of 0.43w, which keeps the scale
            // inside the face.
            val r = (w * 0.43 / sin(half)).toFloat()
            for ((fi, frac) in listOf(0.62f, 0.5f).withIndex()) {
                // Angle from vertical for a dB value on the -30..+3 scale.
                fun ang(db: Float) = -half + 2.0 * half * ((db + 30f) / 33f)
                val left = (THUMB_W - w) / 2f
                // The two faces are centred vertically with a gap of pad between them; face 1 sits
                // pad + fh lower than face 0.
                val top = (THUMB_H - (fh * 2f + pad)) / 2f + fi * (pad + fh)
                val cx = left + w / 2f
                // The circle's centre lies far below the face, and its top edge is 0.42fh below
                // the face top, so only a shallow arc shows.
                val cy = top + fh * 0.42f + r
                // The clip keeps the arc, ticks and the needle's lower end inside the face; it is
                // paired with restore at the end of the loop.
                c.save(); c.clipRect(left, top, left + w, top + fh)
                fill(p, Palette.surface.toArgb()); c.drawRoundRect(left, top, left + w, top + fh, fh * 0.1f, fh * 0.1f, p)
                line(p, red, fh * 0.07f)
                // Subtracting PI/2 converts an angle from vertical into Android's angle from +x;
                // the red arc covers -6..+3 dB.
                val a0 = ang(-6f) - PI / 2
                val a1 = ang(3f) - PI / 2
                c.drawArc(cx - r, cy - r, cx + r, cy + r, Math.toDegrees(a0).toFloat(), Math.toDegrees(a1 - a0).toFloat(), false, p)
                var db = -30f
                while (db <= 3f) {
                    // db runs -30, -28, ... , 2, so ticks at -30, -24, -18, -12, -6 and 0 are
                    // major.
                    val maj = db.toInt() % 6 == 0
                    line(p, tx, if (maj) fh * 0.03f else fh * 0.015f)
                    val tin = r - fh * 0.05f; val tout = r - (if (maj) 0.16f else 0.11f) * fh
                    val a = ang(db)
                    c.drawLine(cx + (sin(a) * tin).toFloat(), cy - (tin * cos(a)).toFloat(), cx + (sin(a) * tout).toFloat(), cy - (cos(a) * tout).toFloat(), p)
                    db += 2f
                }
                fill(p, tx); p.textSize = fh * 0.24f; p.textAlign = Paint.Align.LEFT
                c.drawText(if (fi == 0) "L" else "R", left + w * 0.035f, top + fh * 0.3f, p)
                fill(p, red, 0.18f); c.drawCircle(left + w * 0.965f, top + fh * 0.2f, fh * 0.05f, p)
                // A static needle.
                val na = -half + 2.0 * half * frac
                line(p, tx, max(1.5f, fh * 0.03f))
                // The needle starts 1.3fh inside the radius, below the face where it is clipped,
                // and ends just past the scale.
                val n0 = r - fh * 1.3f; val n1 = r + fh * 0.06f
                c.drawLine(cx + (sin(na) * n0).toFloat(), cy - (n0 * cos(na)).toFloat(), cx + (sin(na) * n1).toFloat(), cy - (cos(na) * n1).toFloat(), p)
                c.restore()
            }
        }
        "spectrogram" -> {
            val cols = 56; val rows = 32
            for (x in 0 until cols) for (ay in 0 until rows) {
                // v falls with row (the factor 1 - ay/38) and is also modulated per column.
                val v = (sin(x * 0.35f + ay * 0.5f) * 0.5f + 0.5f) * (1f - ay / 38f) * (sin(x * 0.9f + 2f) * 0.4f + 0.6f)
                // Cells blend from the background toward accent, or toward accent2 once v exceeds
                // 0.55; full colour is reached at v ≈ 0.714.
                val col = lerp(Palette.bg, if (v > 0.55f) Palette.accent2 else Palette.accent, (v * 1.4f).coerceIn(0f, 1f))
                fill(p, col.toArgb())
                c.drawRect(THUMB_W * 0.04f + x * THUMB_W * 0.0171f, THUMB_H * 0.04f + ay * THUMB_H * 0.03f, THUMB_W * 0.04f + (x + 1) * THUMB_W * 0.0171f, THUMB_H * 0.04f + (ay + 1) * THUMB_H * 0.03f, p)
            }
        }
        "k-meter" -> {
            val top = THUMB_H * 0.12f; val bot = THUMB_H * 0.88f; val span = bot - top
            for ((i, frac) in listOf(0.52f, 0.46f).withIndex()) {
                val x = THUMB_W * 0.36f + i * THUMB_W * 0.16f; val bw = THUMB_W * 0.1f
                fill(p, mu, 0.2f); c.drawRect(x, top, x + bw, bot, p)
                val yLive = bot - span * frac
                val yHold = bot - span * (frac + 0.1f)
                // Green fills the bar from the bottom up to at most two thirds of the span; the
                // top third is drawn in accent2 only when the level reaches it.
                fill(p, 0xFF7EC17E.toInt()); c.drawRect(x, yLive.coerceAtLeast(top + span * 0.333f), x + bw, bot, p)
                if (yLive < top + span * 0.333f) { fill(p, ac2); c.drawRect(x, yLive, x + bw, top + span * 0.333f, p) }
                // The hold marker sits 0.1 of the span above the live level and is 2 px wider on
                // each side.
                fill(p, tx); c.drawRect(x - 2f, yHold, x + bw + 2f, yHold + 3f, p)
            }
            // Seven ticks at sixths of the span; k == 4 is drawn thicker.
            for (k in 0 until 7) {
                val m = k == 4; line(p, mu, if (m) 2f else 1f, 0.7f)
                val y = bot - span * k / 6f; c.drawLine(THUMB_W * 0.3f, y, THUMB_W * 0.34f, y, p)
            }
        }
        "magic-eye" -> {
            for ((i, frac) in listOf(0.5f, 0.35f).withIndex()) {
                val cx = THUMB_W * (0.3f + i * 0.4f); val cy = THUMB_H * 0.5f; val r = THUMB_H * 0.32f
                fill(p, mu, 0.2f); c.drawCircle(cx, cy, r, p)
                val open = 1f - frac
                // The wedge spans 360*open degrees centred on the top; for frac 0.5 it runs from
                // -180 to 0.
                fill(p, ac); c.drawArc(cx - r, cy - r, cx + r, cy + r, -90f - 180f * open, 360f * open, true, p)
                // A dark disc of a quarter radius covers the centre of each eye.
                fill(p, 0xFF0A0C0B.toInt()); c.drawCircle(cx, cy, r * 0.25f, p)
            }
        }
    }
    return bmp
}
