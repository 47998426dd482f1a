package app.magnetite.ui

import androidx.compose.ui.graphics.Color

// Colours of the current look, read from Looking.current on every access.
internal object Palette {
    /**
     * Each read builds a fresh Color from the current look, so a change of look shows on the next
     * read without restarting.
     */
    val bg get() = Color(Looking.current.bg)
    val surface get() = Color(Looking.current.surface)
    val text get() = Color(Looking.current.text)
    val muted get() = Color(Looking.current.muted)
    val accent get() = Color(Looking.current.accent)
    val accent2 get() = Color(Looking.current.accent2)

    /** Red, brighter on dark looks. */
    val red get() = Color(if (Looking.current.dark) 0xFFFF4D3DL else 0xFFC62828L)
}
