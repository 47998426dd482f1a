package app.magnetite.ui

import androidx.compose.ui.graphics.toArgb

/**
 * A poster's colours: its own named entries, parsed with [Color.of], plus the palette's page
 * colours. The accent roles `a`, `b` and `c` fall back to palette colours when the poster does not
 * declare them.
 */
class PosterLook(own: Map<String, String>) {
    /**
     * Built once at construction, so palette changes made later are not seen.
     */
    private val values: Map<String, Int> = buildMap {
        for ((k, v) in own) put(k, Color.of(v))
        // Page colours always come from the palette and replace any own entries of the same name
        put("paper", Palette.bg.toArgb()); put("ink", Palette.text.toArgb())
        put("dark", Palette.surface.toArgb())
        // Accent roles keep the poster's own values and otherwise take palette colours
        putIfAbsent("a", Palette.accent.toArgb()); putIfAbsent("b", Palette.accent2.toArgb())
        putIfAbsent("c", Palette.text.toArgb())
    }

    /**
     * Throws for any name the poster did not declare and that is not a page or accent role.
     */
    operator fun get(k: String): Int = values.getValue(k)
}
