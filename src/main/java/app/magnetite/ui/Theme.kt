/*
 * Turns the current Look into a Material 3 theme and offers a dialog for choosing among the
 * built-in looks. MagnetiteTheme reads the active look from Looking. After each successful
 * composition it pushes that look's background and bar-icon contrast into the host Activity
 * window, then wraps content in a MaterialTheme built from the private scheme, shapes and
 * typography helpers. ThemePicker lists every entry of looks with colour swatches and only reports
 * a tap through onPick, so applying the choice and closing the dialog are left to the caller. Logo
 * draws the app logo no wider than 360dp.
 */
package app.magnetite.ui

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import app.magnetite.R

/**
 * Built-in looks, in the order the picker shows them; colours are 0xAARRGGBB Long literals, all
 * with opaque alpha, and the id string is what the picker compares to mark the active look.
 */
val looks = listOf(
    Look("terminal", "Terminal", true, 0xFF000000, 0xFF07140A, 0xFFB6FFBD, 0xFF4F8A57, 0xFF39FF6A, 0xFFB6FF3A, 0, FontFamily.Monospace),
    Look("late-night-fm", "Late-night FM", true, 0xFF0B0D14, 0xFF141824, 0xFFE6E8EF, 0xFF8A90A6, 0xFFFF5A5F, 0xFFFFB86B, 12, FontFamily.SansSerif),
    Look("paper-ink", "Paper & ink", false, 0xFFF6F1E7, 0xFFECE4D3, 0xFF1D1B17, 0xFF6F685A, 0xFFB5482F, 0xFF1D1B17, 2, FontFamily.Serif),
    Look("vintage-vu", "Vintage VU", true, 0xFF17110B, 0xFF241A10, 0xFFF3E3C0, 0xFFA08A62, 0xFFE8432E, 0xFFFFB347, 8, FontFamily.Monospace),
    Look("tube-radio", "Tube radio", true, 0xFF120D08, 0xFF1D140C, 0xFFEAD9B0, 0xFF8F7A55, 0xFFC9953A, 0xFF7DFF6A, 6, FontFamily.Serif),
    Look("amber-receiver", "Amber receiver", true, 0xFF0D0905, 0xFF1A1208, 0xFFFFD9A0, 0xFF9A7A4A, 0xFFFF9D2E, 0xFFFFB347, 6, FontFamily.SansSerif),
    Look("graphite", "Graphite", true, 0xFF121212, 0xFF1A1A1A, 0xFFD8D8D8, 0xFF8A8A8A, 0xFFF0605D, 0xFFE8B45A, 0, FontFamily.Monospace),
)

/**
 * Maps the look's six colours onto Material roles: accent becomes primary, accent2 becomes
 * secondary and tertiary, surface fills the container roles, and both the background and surface
 * roles take bg so screens and cards share one backdrop.
 */
private fun Look.scheme(): ColorScheme {
    val bg = Color(bg); val surface = Color(surface); val text = Color(text)
    val muted = Color(muted); val accent = Color(accent); val accent2 = Color(accent2)
    // Text on accent colours uses the look's own bg when dark and white when light, so the dark
    // Terminal look puts its bg colour on its accent.
    val onAccent = if (dark) bg else Color.White
    val base = if (dark) darkColorScheme() else lightColorScheme()
    // Roles not named here keep the darkColorScheme or lightColorScheme defaults; outlineVariant
    // sits 40% of the way from bg toward muted, a fainter line than outline.
    return base.copy(
        primary = accent, onPrimary = onAccent,
        primaryContainer = surface, onPrimaryContainer = accent,
        secondary = accent2, onSecondary = onAccent,
        secondaryContainer = surface, onSecondaryContainer = accent,
        tertiary = accent2,
        background = bg, onBackground = text,
        surface = bg, onSurface = text,
        surfaceVariant = surface, onSurfaceVariant = muted,
        error = Palette.red, onError = onAccent,
        outline = muted, outlineVariant = lerp(bg, muted, 0.4f),
        surfaceContainer = surface,
        surfaceContainerHigh = surface,
        surfaceContainerHighest = surface,
    )
}

/**
 * Keeps Material's default sizes, weights and spacing and replaces only the font family, copying
 * each of the fifteen styles with the look's font.
 */
private fun typography(font: FontFamily): Typography {
    val t = Typography()
    fun TextStyle.f() = copy(fontFamily = font)
    return t.copy(
        displayLarge = t.displayLarge.f(), displayMedium = t.displayMedium.f(),
        displaySmall = t.displaySmall.f(), headlineLarge = t.headlineLarge.f(),
        headlineMedium = t.headlineMedium.f(), headlineSmall = t.headlineSmall.f(),
        titleLarge = t.titleLarge.f(), titleMedium = t.titleMedium.f(),
        titleSmall = t.titleSmall.f(), bodyLarge = t.bodyLarge.f(),
        bodyMedium = t.bodyMedium.f(), bodySmall = t.bodySmall.f(),
        labelLarge = t.labelLarge.f(), labelMedium = t.labelMedium.f(),
        labelSmall = t.labelSmall.f(),
    )
}

/**
 * One corner radius for every shape size, so chips and dialogs curve alike; a radius of 0, as in
 * Terminal and Graphite, gives square corners.
 */
private fun shapes(radius: Int): Shapes {
    val s = RoundedCornerShape(radius.dp)
    return Shapes(small = s, medium = s, large = s, extraLarge = s, extraSmall = s)
}

@Composable
fun MagnetiteTheme(content: @Composable () -> Unit) {
    val look = Looking.current
    val view = LocalView.current
    // In layout previews the view's context is not an Activity, so the cast below would fail;
    // window styling is skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful recomposition, so the window follows a look
        // change without extra state.
        SideEffect {
            val window = (view.context as Activity).window
            // toInt keeps the low 32 bits, which is Android's ARGB colour int; 0xFF000000 becomes
            // -16777216.
            window.decorView.setBackgroundColor(look.bg.toInt())
            val insets = WindowCompat.getInsetsController(window, view)
            // Light bars mean dark icons, so pale looks such as Paper & ink get dark icons on
            // their light background.
            insets.isAppearanceLightStatusBars = !look.dark
            insets.isAppearanceLightNavigationBars = !look.dark
        }
    }
    MaterialTheme(colorScheme = look.scheme(), shapes = shapes(look.radius), typography = typography(look.font), content = content)
}

@Composable
fun ThemePicker(onPick: (Look) -> Unit, onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Close") } },
        title = { Text("Choose a look") },
        text = {
            Column {
                looks.forEach { look ->
                    Row(
                        Modifier.fillMaxWidth().tvFocus().clickable { onPick(look) }.padding(horizontal = 6.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The marker reads Looking.current, so it moves only once the caller
                        // applies the look passed to onPick.
                        val active = look.id == Looking.current.id
                        Text(if (active) "●" else "○", color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(end = 12.dp))
                        Text(look.name, modifier = Modifier.weight(1f))
                        // Each swatch gets an outline border so one that matches the dialog
                        // background stays visible.
                        listOf(look.bg, look.accent, look.accent2).forEach { c ->
                            Box(
                                Modifier.padding(start = 4.dp).size(14.dp)
                                    .background(Color(c))
                                    .border(1.dp, MaterialTheme.colorScheme.outline),
                            )
                        }
                    }
                }
            }
        },
    )
}

@Composable
fun Logo(modifier: Modifier = Modifier) {
    // widthIn caps the width at 360dp before fillMaxWidth, so the logo fills narrow screens and
    // stops growing on wide ones; FillWidth scales the height to keep the aspect ratio.
    Image(
        painter = painterResource(id = R.drawable.logo_full),
        contentDescription = "Magnetite",
        modifier = modifier.widthIn(max = 360.dp).fillMaxWidth(),
        contentScale = ContentScale.FillWidth,
    )
}
