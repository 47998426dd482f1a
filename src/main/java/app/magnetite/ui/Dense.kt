package app.magnetite.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.magnetite.data.Track

/** Inline content for the "play" marker used by [nameAndRest]. */
val playInline = mapOf(
    "play" to InlineTextContent(
        Placeholder(16.sp, 16.sp, PlaceholderVerticalAlign.TextCenter)
    ) {
        PlayingMark(Modifier.fillMaxSize(), Palette.accent2)
    },
)


/** Bordered section with its title set into the top border. */
@Composable
fun Pane(title: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The outer padding leaves room around the frame; the title is drawn after the column so it
    // sits on top of the border.
    Box(modifier.padding(horizontal = 8.dp, vertical = 4.dp), contentAlignment = Alignment.TopStart) {
        // Padding of 9dp above the border drops the frame line to roughly the middle of the
        // title's height, and the inner 6dp keeps content clear of the title.
        Column(
            Modifier
                .padding(top = 9.dp)
                .border(1.dp, Palette.muted.copy(alpha = 0.5f))
                .padding(top = 6.dp),
            content = content,
        )
        // The background fill over the border hides the frame line behind the title, so the title
        // reads as set into the border; it only works while Palette.bg matches the surface behind
        // the pane.
        Text(
            title,
            Modifier
                .align(Alignment.TopStart)
                .padding(start = 10.dp)
                .background(Palette.bg)
                .padding(horizontal = 4.dp),
            color = MaterialTheme.colorScheme.primary,
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/** Name in full brightness, the rest dimmed, with the play marker for the active row. */
fun nameAndRest(name: String, rest: String?, playing: Boolean = false, nameColor: Color = Palette.text): AnnotatedString = buildAnnotatedString {
    withStyle(SpanStyle(color = nameColor)) { append(name) }
    // The "*" is the alternate text for the inline marker; the "play" id must match the key in
    // playInline or nothing is drawn.
    if (playing) { append(" "); appendInlineContent("play", "*") }
    // Two spaces separate name and rest; null or empty rest adds nothing, so no trailing gap is
    // left.
    if (!rest.isNullOrEmpty()) withStyle(SpanStyle(color = Palette.muted)) { append("  " + rest) }
}

/** Colour for a finding level: red for problems, the second accent otherwise. */
fun flagColor(level: String) = if (level == "problem") Palette.red else Palette.accent2

/** "!" badge coloured by the track's first finding; null below level 2 or without findings. */
fun Track.mark(level: Int): Pair<String, Color>? {
    if (level < 2) return null
    // Only the first finding decides the badge colour; no findings means no badge.
    val f = Info.findings(this, 1).firstOrNull() ?: return null
    return "!" to flagColor(f.level)
}

/** Top bar: left icon for navigation, title inline, right the actions. */
@Composable
fun DenseBar(title: String, back: (() -> Unit)? = null, actions: @Composable RowScope.() -> Unit = {}) {
    val tv = LocalTv.current
    // On TV the bar has no background, status-bar inset or fixed height.
    Row(
        (if (tv) Modifier.fillMaxWidth().padding(vertical = 2.dp)
        else Modifier.fillMaxWidth().background(Palette.surface).statusBarsPadding().height(48.dp))
            .padding(start = if (back == null) 16.dp else 4.dp, end = 4.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without a back action no button is shown, and the start padding grows from 4dp to 16dp
        // to keep the title aligned.
        back?.let { TransportButton(Icon.Back, "Back", onClick = it) }
        // The weight lets the title take all remaining width so the actions stay right-aligned,
        // with long titles cut to one line.
        Text(title, Modifier.weight(1f),
            color = MaterialTheme.colorScheme.primary, maxLines = 1, style = MaterialTheme.typography.titleMedium)
        actions()
    }
}

/** Single-line text field with a fixed-width label on its left. */
@Composable
fun DenseField(label: String, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier,
               keyboard: KeyboardType = KeyboardType.Text) {
    Row(
        modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 72dp label width lines up the fields of stacked rows in one column.
        Text(label, Modifier.width(72.dp), color = Palette.muted, style = MaterialTheme.typography.bodySmall)
        // dpadLeavesField wraps the weighted modifier before the border, so the frame and padding
        // apply to the same area that takes focus.
        BasicTextField(value, onChange,
            // Box frame rather than an underline.
            modifier = Modifier.weight(1f).dpadLeavesField()
                .border(1.dp, Palette.muted.copy(alpha = 0.35f))
                .padding(horizontal = 6.dp, vertical = 5.dp),
            textStyle = MaterialTheme.typography.bodyMedium.copy(color = Palette.text),
            keyboardOptions = KeyboardOptions(keyboardType = keyboard),
            singleLine = true,
            cursorBrush = SolidColor(Palette.accent))
    }
}
