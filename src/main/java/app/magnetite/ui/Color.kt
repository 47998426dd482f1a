package app.magnetite.ui

// "#rrggbb" → color Int, plus channel helpers.
object Color {
    /**
     * Uses the platform parser, which throws on a malformed string.
     */
    fun of(hex: String) = android.graphics.Color.parseColor(hex)
    /**
     * Uses ushr so a negative packed Int still gives 0 to 255.
     */
    fun alpha(c: Int) = (c ushr 24) and 0xff
    // Splits a packed color into its red, green and blue components.
    fun rgb(c: Int) = intArrayOf((c shr 16) and 0xff, (c shr 8) and 0xff, c and 0xff)
}
