/*
 * Holds one editable track row's number, title and artist as Compose state, so edits trigger
 * recomposition.
 */
package app.magnetite.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class EditRow(val id: Int, number: String, title: String, artist: String) {
    var number by mutableStateOf(number)
    var title by mutableStateOf(title)
    var artist by mutableStateOf(artist)
}
