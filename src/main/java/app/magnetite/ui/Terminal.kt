/*
 * Defines one singleton holding fixed, fully opaque colors for a black-background, mostly green
 * palette.
 */
package app.magnetite.ui

import androidx.compose.ui.graphics.Color

/** Terminal palette. */
object Terminal {
    /**
     * Each value is ARGB; the leading FF is alpha, so no color here is translucent.
     */
    val Bg       = Color(0xFF000000)
    val Surface  = Color(0xFF07140A)
    val Text     = Color(0xFFB6FFBD) // green
    val Muted    = Color(0xFF4F8A57)
    val Accent   = Color(0xFF39FF6A) // green
    val Accent2  = Color(0xFFB6FF3A) // yellow-green
    val Red      = Color(0xFFFF4D3D)
}
