/*
 * Shows a dialog for choosing and ordering audio meters and posters. The caller owns the chosen id
 * list, and every edit goes back through onChange as a new list. MeterPicker splits the catalog by
 * id prefix into two grids built by MeterPickerGrid, which lays MeterPickerTile cells into rows;
 * tiles toggle ids in or out, while the Order section moves an id up or removes it. No selection
 * state is kept here, so tile numbers, enabled state and the order list are all read again from
 * chosen on each recomposition.
 */
package app.magnetite.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Picks up to 4 meters to show, in order, with thumbnails.
@Composable
fun MeterPicker(
    chosen: List<String>,
    onChange: (List<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed by meter id; a tile without an entry shows only its background and border.
    val thumbs = rememberMeterThumbs()
    // Meters first, then posters (ids starting with "poster-").
    val meters = meterCatalog.filter { !it.id.startsWith("poster-") }
    // The two filters are complements, so each catalog entry lands in exactly one grid.
    val posters = meterCatalog.filter { it.id.startsWith("poster-") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
        title = { Text("Audio meters") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    "Up to 4. Saved to your account, so the web player shows the same.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text("Meters", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(top = 12.dp, bottom = 2.dp))
                // aspectRatio is width over height, so meter cells are wide (1.75) at two across,
                // while poster cells below are tall (0.75) at three across.
                MeterPickerGrid(chosen, onChange, thumbs, meters, 2, 1.75f) { it.label }
                Text("Posters", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(top = 12.dp, bottom = 2.dp))
                // The "Posters" heading already says it, so the label prefix is stripped; labels
                // without that prefix are left unchanged.
                MeterPickerGrid(chosen, onChange, thumbs, posters, 3, 0.75f) { it.label.removePrefix("Poster: ") }

                // Display order: add a meter, then reorder it here.
                // Order labels number from 1 (item 0 reads "1").
                if (chosen.isNotEmpty()) {
                    Text("Order", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(top = 12.dp, bottom = 2.dp))
                    // Rows follow the list order, which is the same order that numbers the tile
                    // badges.
                    chosen.forEachIndexed { i, id ->
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("${i + 1}", color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(end = 12.dp))
                            // An id missing from the catalog falls back to the raw id, so it still
                            // shows and can still be removed.
                            Text(meterCatalog.firstOrNull { it.id == id }?.label ?: id, modifier = Modifier.weight(1f))
                            // The first row gets no up arrow. removeAt returns the moved id, which
                            // is then reinserted one slot earlier: with [a, b, c] and i = 2, c is
                            // removed to give [a, b], then inserted at 1 to give [a, c, b].
                            if (i > 0) {
                                Text(
                                    "↑",
                                    color = MaterialTheme.colorScheme.primary,
                                    modifier = Modifier.clip(RoundedCornerShape(6.dp)).tvFocus()
                                        .clickable { onChange(chosen.toMutableList().also { it.add(i - 1, it.removeAt(i)) }) }
                                        .padding(horizontal = 12.dp, vertical = 4.dp),
                                )
                            }
                            // List minus removes only the first matching element, so [a, b] minus
                            // a gives [b].
                            Text(
                                "×",
                                color = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.clip(RoundedCornerShape(6.dp)).tvFocus()
                                    .clickable { onChange(chosen - id) }
                                    .padding(horizontal = 12.dp, vertical = 4.dp),
                            )
                        }
                    }
                }
            }
        },
    )
}

// One selectable meter cell with its thumbnail; greyed out and inert
// once 4 others are chosen.
@Composable
private fun MeterPickerTile(
    chosen: List<String>,
    onChange: (List<String>) -> Unit,
    thumbs: Map<String, ImageBitmap>,
    meter: MeterInfo,
    name: String,
    aspect: Float,
    modifier: Modifier,
) {
    // This is -1 when the meter is not chosen; otherwise it is the zero-based slot shown on the
    // badge.
    val pos = chosen.indexOf(meter.id)
    val selected = pos >= 0
    // A chosen tile stays enabled so it can always be deselected; with MAX_METERS ids already
    // chosen, only the unchosen tiles turn inert.
    val enabled = selected || chosen.size < MAX_METERS
    Column(
        modifier
            .alpha(if (enabled) 1f else 0.4f)
            .clip(RoundedCornerShape(6.dp)).tvFocus()
            .clickable {
                // The tile still takes clicks when disabled, so the click is dropped here; the
                // alpha is only the visual cue.
                if (enabled) {
                    // Adding appends to the end, so a new pick always takes the last place in the
                    // order.
                    onChange(if (selected) chosen - meter.id else chosen + meter.id)
                }
            }
            .padding(3.dp),
    ) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(aspect).clip(RoundedCornerShape(4.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .border(
                    BorderStroke(
                        if (selected) 2.dp else 1.dp,
                        if (selected) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.outline,
                    ),
                    RoundedCornerShape(4.dp),
                ),
        ) {
            // Crop fills the cell's fixed ratio whatever the thumbnail's own shape.
            thumbs[meter.id]?.let {
                Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            if (selected) {
                // Shows pos + 1, so badges count from 1 and match the Order list.
                Text(
                    "${pos + 1}",
                    modifier = Modifier.align(Alignment.TopEnd).padding(3.dp)
                        .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(50))
                        .padding(horizontal = 6.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Text(
            name, maxLines = 1, overflow = TextOverflow.Ellipsis,
            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
}

/**
 * Splits items into rows of across cells: seven posters at three across give rows of 3, 3 and 1,
 * and the short last row gets two filler boxes.
 */
@Composable
private fun MeterPickerGrid(
    chosen: List<String>,
    onChange: (List<String>) -> Unit,
    thumbs: Map<String, ImageBitmap>,
    items: List<MeterInfo>,
    across: Int,
    aspect: Float,
    name: (MeterInfo) -> String,
) {
    items.chunked(across).forEach { row ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Each tile takes weight 1f, so every cell in a row gets an equal share of the width.
            row.forEach { meter ->
                MeterPickerTile(chosen, onChange, thumbs, meter, name(meter), aspect, Modifier.weight(1f))
            }
            // Filler cells keep a short last row the same cell width as the rest.
            repeat(across - row.size) { Box(Modifier.weight(1f)) }
        }
    }
}
