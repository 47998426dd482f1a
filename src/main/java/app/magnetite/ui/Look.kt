/*
 * Theme description: id, name, dark flag, six colour values held as Long, corner radius and font
 * family.
 */
package app.magnetite.ui

import androidx.compose.ui.text.font.FontFamily

class Look(
    val id: String,
    val name: String,
    val dark: Boolean,
    val bg: Long,
    val surface: Long,
    val text: Long,
    val muted: Long,
    val accent: Long,
    val accent2: Long,
    val radius: Int,
    val font: FontFamily
)
