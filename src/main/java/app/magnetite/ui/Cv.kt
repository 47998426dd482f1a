package app.magnetite.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Typeface

import kotlin.math.PI
import kotlin.math.roundToInt

/** Canvas2D-like painter over Android Canvas. */
class Cv {
    lateinit var c: Canvas

    fun save() { c.save() }

    fun restore() { c.restore() }

    fun translate(
        x: Float,
        y: Float,
    ) {
        c.translate(x, y)
    }

    fun scale(s: Float) {
        c.scale(s, s)
    }

    fun rotate(rad: Float) {
        c.rotate(rad * 180f / PI.toFloat())
    }

    // path
    private val path = Path()

    private var hasFigure = false
    private val oval = RectF()

    fun beginPath() {
        // rewind keeps the path's storage for reuse; `hasFigure` must reset so the next arc or line
        // begins a new figure.
        path.rewind(); hasFigure = false
    }

    fun moveTo(
        x: Float,
        y: Float,
    ) {
        path.moveTo(x, y); hasFigure = true
    }

    fun lineTo(
        x: Float,
        y: Float,
    ) {
        // A lineTo on an empty path starts the figure with moveTo, so `hasFigure` is set either way.
        if (hasFigure) path.lineTo(x, y) else moveTo(x, y)
    }

    fun bezierTo(
        x1: Float,
        y1: Float,
        x2: Float,
        y2: Float,
        x: Float,
        y: Float,
    ) {
        path.cubicTo(x1, y1, x2, y2, x, y)
    }

    fun quadTo(
        x1: Float,
        y1: Float,
        x: Float,
        y: Float,
    ) {
        path.quadTo(x1, y1, x, y)
    }

    fun closePath() {
        path.close()
    }

    private val rect = RectF()

    fun rect(
        x: Float,
        y: Float,
        w: Float,
        h: Float,
    ) {
        path.addRect(x, y, x + w, y + h, Path.Direction.CW); hasFigure = true
    }

    fun roundRect(
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        r: Float,
    ) {
        rect.set(x, y, x + w, y + h)
        path.addRoundRect(rect, r, r, Path.Direction.CW); hasFigure = true
    }

    fun circle(
        x: Float,
        y: Float,
        r: Float,
    ) {
        path.addCircle(x, y, r, Path.Direction.CW); hasFigure = true
    }

    /** Circular arc (starts a new figure if none). */
    fun arc(
        cx: Float,
        cy: Float,
        r: Float,
        a0: Float,
        a1: Float,
    ) = ellipse(cx, cy, r, r, a0, a1)

    /** Ellipse arc from a0 to a1 (radians); sweeps clockwise, or counter-clockwise
     *  when ccw is true. A sweep of a full turn adds the whole oval. */
    fun ellipse(
        cx: Float,
        cy: Float,
        rx: Float,
        ry: Float,
        a0: Float,
        a1: Float,
        ccw: Boolean = false,
    ) {
        oval.set(cx - rx, cy - ry, cx + rx, cy + ry)
        // Sweep in degrees, e.g. a0=0, a1=-PI/2 gives -90, which the clockwise branch wraps to
        // 270.
        var sweep = (a1 - a0) * 180f / PI.toFloat()
        if (ccw) {
            while (sweep > 0) sweep -= 360f
            // A counter-clockwise sweep that reaches a full turn or more adds the whole oval
            // instead of an arc.
            if (sweep <= -360f) {
                path.addOval(oval, Path.Direction.CW); hasFigure = true; return
            }
        } else {
            while (sweep < 0) sweep += 360f
            // A sweep of 360 or more would draw nothing useful with arcTo, so the whole oval is
            // added instead.
            if (sweep >= 360f) {
                path.addOval(oval, Path.Direction.CW); hasFigure = true; return
            }
        }
        // forceMoveTo is true only when the path has no figure yet, so an arc after lineTo stays
        // joined to it.
        path.arcTo(oval, a0 * 180f / PI.toFloat(), sweep, !hasFigure)
        hasFigure = true
    }

    fun clip() {
        c.clipPath(path)
    }

    fun clipRect(
        x: Float,
        y: Float,
        w: Float,
        h: Float,
    ) {
        c.clipRect(x, y, x + w, y + h)
    }

    // state
    var fill: Int = 0
    var stroke: Int = 0
    var lineWidth: Float = 1f
    var round = false

    /** Line dash pattern (null = solid): pairs as [on, off, on, off, ...]. */
    var dash: FloatArray? = null
    var dashPhase = 0f

    /** Global alpha 0..1 applied to subsequent fills/strokes (also image draws). */
    var alpha: Float = 1f

    /** Porter-Duff blend mode for subsequent fills/strokes; null = normal draw. */
    var mode: PorterDuff.Mode? = null

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tp = Paint(Paint.ANTI_ALIAS_FLAG)
    private val regular = Typeface.create("sans-serif", Typeface.NORMAL)
    private val bold = Typeface.create("sans-serif", Typeface.BOLD)

    private val italicFace = Typeface.create("sans-serif", Typeface.ITALIC)
    private val boldItalic = Typeface.create("sans-serif", Typeface.BOLD_ITALIC)
    private val monoFace = Typeface.create("monospace", Typeface.NORMAL)
    private val monoBold = Typeface.create("monospace", Typeface.BOLD)

    /** View scale factor kept for callers; the painter itself does not apply it. */
    var viewScale: Float = 1f

    // fontW cache: faces keyed by weight
    private val faces = HashMap<Int, Typeface>()

    /**
     * Every draw resets all paint fields, so settings never leak from one shape to the next.
     */
    private fun paint(c: Int, style: Paint.Style) {
        p.style = style; p.color = c
        // Multiplies the colour's own alpha by the global alpha, e.g. alpha 128 with 0.5 gives 64.
        p.alpha = (Color.alpha(c) * alpha).roundToInt()
        p.strokeWidth = lineWidth
        // A fresh xfermode is made on every draw; null clears the mode left by an earlier call.
        p.xfermode = mode?.let { PorterDuffXfermode(it) }
        p.strokeJoin = if (round) Paint.Join.ROUND else Paint.Join.MITER
        p.strokeCap = if (round) Paint.Cap.ROUND else Paint.Cap.BUTT
        // DashPathEffect needs an even count of at least two entries in dash.
        p.pathEffect = dash?.let { DashPathEffect(it, dashPhase) }
    }

    fun strokePath(shape: Path) {
        paint(stroke, Paint.Style.STROKE); c.drawPath(shape, p)
    }

    fun fillPath(shape: Path) {
        paint(fill, Paint.Style.FILL); c.drawPath(shape, p)
    }

    private val imagePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    fun image(
        bmp: Bitmap,
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        tint: Int? = null,
    ) {
        // SRC_IN keeps the bitmap's alpha and replaces its colour with the tint.
        imagePaint.colorFilter = tint?.let { PorterDuffColorFilter(it, PorterDuff.Mode.SRC_IN) }
        // Image draws ignore the bitmap paint's previous alpha; only the global alpha applies,
        // e.g. 0.5 gives 128.
        imagePaint.alpha = (alpha * 255f).roundToInt()
        rect.set(x, y, x + w, y + h)
        c.drawBitmap(bmp, null, rect, imagePaint)
    }

    fun fontW(
        sizePx: Float,
        weight: Int,
        spacing: Float = 0f,
    ) {
        // Weights snap down to 400, 500, 700 or 900, e.g. 650 becomes 500.
        val w = when {
            weight >= 900 -> 900
            weight >= 700 -> 700
            weight >= 500 -> 500
            else -> 400
        }
        tp.textSize = sizePx
        // Typefaces are created once per snapped weight and reused from the cache.
        tp.typeface = faces.getOrPut(w) {
            val family = when (w) { 900 -> "sans-serif-black"; 500 -> "sans-serif-medium"; else -> "sans-serif" }
            val style = if (w == 700) Typeface.BOLD else Typeface.NORMAL
            Typeface.create(family, style)
        }
        // Spacing is in px, but letterSpacing is a fraction of the size, e.g. 2px at 20px gives
        // 0.1.
        tp.letterSpacing = if (spacing != 0f) spacing / sizePx else 0f
    }

    /** Sets the text size and an explicit typeface. */
    fun fontFace(sizePx: Float, face: Typeface, spacing: Float = 0f) {
        tp.textSize = sizePx
        tp.typeface = face
        tp.letterSpacing = if (spacing != 0f) spacing / sizePx else 0f
    }

    fun fill() {
        paint(fill, Paint.Style.FILL); c.drawPath(path, p)
    }

    fun stroke() {
        paint(stroke, Paint.Style.STROKE); c.drawPath(path, p)
    }

    fun strokeRect(
        x: Float,
        y: Float,
        w: Float,
        h: Float,
    ) {
        paint(stroke, Paint.Style.STROKE); c.drawRect(x, y, x + w, y + h, p)
    }

    fun fillRect(
        x: Float,
        y: Float,
        w: Float,
        h: Float,
    ) {
        paint(fill, Paint.Style.FILL); c.drawRect(x, y, x + w, y + h, p)
    }

    // text
    /** spacing is extra px between glyphs; Canvas wants letterSpacing as a fraction
     *  of the text size. */
    fun font(
        sizePx: Float,
        isBold: Boolean,
        spacing: Float = 0f,
        italic: Boolean = false,
        mono: Boolean = false,
    ) {
        tp.textSize = sizePx
        tp.typeface = if (mono) {
            if (isBold) monoBold else monoFace
        } else if (italic) {
            if (isBold) boldItalic else italicFace
        } else {
            if (isBold) bold else regular
        }
        tp.letterSpacing = if (spacing != 0f) spacing / sizePx else 0f
    }

    fun measure(s: String): Float = tp.measureText(s)

    fun text(
        s: String,
        x: Float,
        y: Float,
        color: Int,
        align: Paint.Align = Paint.Align.LEFT,
    ) {
        // Alpha is set after color so the colour's own alpha is used and global alpha does not
        // apply to text.
        tp.color = color; tp.alpha = Color.alpha(color); tp.textAlign = align
        c.drawText(s, x, y, tp)
    }

    /** Left-aligned, round-joined stroked text of [lineWidth] width in [color];
     *  the text paint is set back to FILL afterwards. */
    fun strokeText(
        s: String,
        x: Float,
        y: Float,
        color: Int,
    ) {
        tp.style = Paint.Style.STROKE; tp.strokeWidth = lineWidth
        tp.strokeJoin = Paint.Join.ROUND; tp.color = color; tp.alpha = Color.alpha(color)
        tp.textAlign = Paint.Align.LEFT
        c.drawText(s, x, y, tp)
        // Only the style is reset; stroke width and join stay on the text paint for later calls.
        tp.style = Paint.Style.FILL
    }
}

// Setter-style calls used by the posters; extensions, so they don't clash with the properties'
// own JVM setters.
fun Cv.setFill(v: Int) { fill = v }
fun Cv.setStroke(v: Int) { stroke = v }
fun Cv.setLineWidth(v: Float) { lineWidth = v }
fun Cv.setRound(v: Boolean) { round = v }
fun Cv.setAlpha(v: Float) { alpha = v }
fun Cv.setMode(v: PorterDuff.Mode?) { mode = v }
fun Cv.setDash(v: FloatArray?) { dash = v }
