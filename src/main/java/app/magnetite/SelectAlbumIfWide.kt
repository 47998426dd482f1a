/*
 * On wide layouts, turns an album detail into a selection by its id.
 */
package app.magnetite

import androidx.compose.runtime.MutableState

internal suspend fun selectAlbumIfWide(
    wide: Boolean,
    d: Detail,
    selected: MutableState<Int?>,
    detail: MutableState<Detail?>,
) {
    // Narrow layouts or non-album details leave both states unchanged; otherwise clearing detail
    // avoids showing the album twice.
    if (wide && d is Detail.Album) {
        selected.value = d.id
        detail.value = null
    }
}
