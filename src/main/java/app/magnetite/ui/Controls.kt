/*
 * Draws navigation and playback glyphs with Compose Canvas paths, lines, rects, circles and arcs.
 * Each glyph is sized from its canvas, so it works at any dimension. TransportButton makes a
 * clickable box with a button role and a spoken description, and centres a smaller canvas in it.
 * On that canvas, glyph draws one shape per Icon value and hands the triangles to glyphTriangle.
 * PlayingMark draws its own 16 dp speaker and two waves.
 */
package app.magnetite.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * TV-focusable transport buttons and marks drawn with vector glyphs.
 */

/** Clickable, TV-focusable button of [size] with a glyph of 0.4·[size]. */
@Composable
fun TransportButton(
    icon: Icon,
    description: String,
    onClick: () -> Unit,
    size: Dp = 44.dp,
    color: Color = MaterialTheme.colorScheme.primary.copy(alpha = 0.6f),
) {
    // The size modifier comes first, so the clickable area and the semantics cover the whole box,
    // not just the glyph canvas.
    Box(
        modifier = Modifier.size(size).tvFocus()
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // With the default 44 dp, the canvas is 17.6 dp. Glyph reads its size from this canvas,
        // not from the button.
        Canvas(Modifier.size(size * 0.4f)) { glyph(icon, color) }
    }
}

/**
 * Every coordinate is a fraction of the canvas width w or height h. Stroke widths scale with h, so
 * a 0.11 stroke on a 17.6 dp canvas is about 1.9 dp.
 */
private fun DrawScope.glyph(icon: Icon, c: Color) {
    val w = size.width
    val h = size.height
    when (icon) {
        Icon.NewFolder -> { // folder outline with a plus
            val s = h * 0.09f
            val folder = Path().apply {
                moveTo(0f, h * 0.12f); lineTo(w * 0.38f, h * 0.12f)
                lineTo(w * 0.5f, h * 0.28f); lineTo(w, h * 0.28f)
                lineTo(w, h * 0.92f); lineTo(0f, h * 0.92f); close()
            }
            drawPath(folder, c, style = Stroke(width = s))
            // The plus is centred at (0.5w, 0.61h). Each arm reaches 0.16 of the canvas either
            // way, inside the folder body that spans 0.28h to 0.92h.
            drawLine(c, Offset(w * 0.5f, h * 0.45f), Offset(w * 0.5f, h * 0.77f), strokeWidth = s)
            drawLine(c, Offset(w * 0.34f, h * 0.61f), Offset(w * 0.66f, h * 0.61f), strokeWidth = s)
        }
        Icon.Back -> { // left chevron
            val s = h * 0.12f
            drawLine(c, Offset(w * 0.65f, h * 0.1f), Offset(w * 0.2f, h * 0.5f), strokeWidth = s, cap = StrokeCap.Square)
            drawLine(c, Offset(w * 0.2f, h * 0.5f), Offset(w * 0.65f, h * 0.9f), strokeWidth = s, cap = StrokeCap.Square)
        }
        Icon.Meters -> { // four level bars
            // Each bar starts at w·(i·0.25+0.04) and is 0.17w wide. Its top sits at h·(1−level),
            // so all bottoms meet at h. For example, i=1 with level 0.9 starts at 0.29w and rises
            // to 0.1h.
            listOf(0.45f, 0.9f, 0.65f, 0.3f).forEachIndexed { i, level ->
                drawRect(c, topLeft = Offset(w * (i * 0.25f + 0.04f), h * (1f - level)), size = Size(w * 0.17f, h * level))
            }
        }
        Icon.Search -> {
            val s = h * 0.11f
            drawCircle(c, radius = w * 0.34f, center = Offset(w * 0.4f, h * 0.4f), style = Stroke(width = s))
            // The handle starts near the rim: the centre 0.4 plus 0.34·0.707 gives about 0.64
            // along the diagonal.
            drawLine(c, Offset(w * 0.66f, h * 0.66f), Offset(w * 0.95f, h * 0.95f), strokeWidth = s, cap = StrokeCap.Square)
        }
        Icon.Fullscreen -> { // four corner brackets
            val s = h * 0.11f
            val len = w * 0.36f
            for ((fx, fy) in listOf(0f to 0f, 1f to 0f, 0f to 1f, 1f to 1f)) {
                val x = w * fx
                val y = h * fy
                // A corner on the far edge (fraction 1) gets a negative length, so both arms point
                // inward and stay on the canvas.
                val dx = if (fx == 0f) len else -len
                val dy = if (fy == 0f) len else -len
                drawLine(c, Offset(x, y), Offset(x + dx, y), strokeWidth = s, cap = StrokeCap.Square)
                drawLine(c, Offset(x, y), Offset(x, y + dy), strokeWidth = s, cap = StrokeCap.Square)
            }
        }
        Icon.Menu -> { // three vertical dots
            for (i in 0 until 3) {
                // The dot centres fall at 0.15h, 0.5h and 0.85h.
                drawCircle(c, radius = w * 0.1f, center = Offset(w / 2f, h * (i * 0.35f + 0.15f)))
            }
        }
        Icon.Play -> {
            glyphTriangle(this, c, h, w * 0.1f, w * 0.85f, pointsRight = true)
        }
        Icon.Pause -> {
            drawRect(c, topLeft = Offset(w * 0.12f, 0f), size = Size(w * 0.28f, h))
            drawRect(c, topLeft = Offset(w * 0.6f, 0f), size = Size(w * 0.28f, h))
        }
        Icon.Next -> {
            // The triangle spans 0 to 0.78w and the bar 0.82w to w, leaving a 0.04w gap. Previous
            // mirrors this with a left-pointing triangle.
            glyphTriangle(this, c, h, 0f, w * 0.78f, pointsRight = true)
            drawRect(c, topLeft = Offset(w * 0.82f, 0f), size = Size(w * 0.18f, h))
        }
        Icon.Previous -> {
            drawRect(c, topLeft = Offset(0f, 0f), size = Size(w * 0.18f, h))
            glyphTriangle(this, c, h, w * 0.22f, w * 0.78f, pointsRight = false)
        }
    }
}

/** Filled triangle spanning [x0]..[x0]+[span] horizontally and the full height [h]. */
private fun glyphTriangle(scope: DrawScope, c: Color, h: Float, x0: Float, span: Float, pointsRight: Boolean) {
    val p = Path()
    // When pointing right, the base is at x0 and the apex at x0+span, mid-height. Otherwise the
    // base moves to x1 and the apex to x0.
    if (pointsRight) { p.moveTo(x0, 0f); p.lineTo(span + x0, h / 2); p.lineTo(x0, h) } else { val x1 = span + x0; p.moveTo(x1, 0f); p.lineTo(x0, h / 2); p.lineTo(x1, h) }
    p.close()
    scope.drawPath(p, c)
}

/** Playing-state mark (speaker + waves) in the primary colour. */
@Composable
fun PlayingMark(modifier: Modifier = Modifier, color: Color = MaterialTheme.colorScheme.primary) {
    // The fixed "Playing" description gives screen readers a label for a canvas that has no text.
    Canvas(modifier.size(16.dp).semantics { contentDescription = "Playing" }) {
        val w = size.width; val h = size.height
        val body = Path().apply {
            moveTo(0f, h * 0.36f); lineTo(w * 0.2f, h * 0.36f); lineTo(w * 0.5f, h * 0.1f)
            lineTo(w * 0.5f, h * 0.9f); lineTo(w * 0.2f, h * 0.64f); lineTo(0f, h * 0.64f); close()
        }
        drawPath(body, color)
        val sw = h * 0.09f
        for (rs in listOf(0.2f, 0.4f)) {
            // The oval is 2.2·rs·w wide, starting at w(0.5−0.4rs), so its centre is w(0.5+0.7rs):
            // 0.64w for rs 0.2 and 0.78w for rs 0.4. The sweep from −50° to 50° keeps only its
            // right side.
            drawArc(color, startAngle = -50f, sweepAngle = 100f, useCenter = false,
                topLeft = Offset(w * (0.5f - rs * 0.4f), h * (0.5f - rs * 1.2f)), size = Size(w * rs * 2.2f, h * rs * 2.4f),
                style = Stroke(width = sw))
        }
    }
}
