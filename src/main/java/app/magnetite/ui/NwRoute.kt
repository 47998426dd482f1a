package app.magnetite.ui

/** A route: its line, stroke width, dash style, length and SVG path data [d]. */
internal class NwRoute(
    val line: String,
    val width: Float,
    val dashed: Boolean,
    val length: Float,
    val d: String,
) {
    /** Parsed from [d] on first use; an empty path if [d] can't be parsed. */
    val path: android.graphics.Path by lazy {
        // Null from the parser falls back to an empty path, so path and measure are never null.
        androidx.core.graphics.PathParser.createPathFromPathData(d)
            ?: android.graphics.Path()
    }
    /** Measures [path], created on first use. */
    val measure: android.graphics.PathMeasure by lazy { android.graphics.PathMeasure(path, false) }
}
