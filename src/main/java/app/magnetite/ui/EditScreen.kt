/*
 * Loads one album through api.album, copies its metadata and each track's number, title and artist
 * into local editable state, and shows them as text fields; the save action sends it all back
 * through api.saveDetails. Loading runs in a LaunchedEffect keyed on albumId, while saving runs in
 * the composition's coroutine scope and is guarded by the saving flag. A failure on either path
 * lands in error, which is shown at the top of the list. The system back press and the bar's back
 * button both call onDone, and onSaved is called only after a save succeeds.
 */
package app.magnetite.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.magnetite.data.Api
import app.magnetite.data.TrackEditRow

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Tag-fix editor for one album: album-level metadata plus every track's
 * displayed number/title/artist.
 */
@Composable
fun EditScreen(api: Api, albumId: Int, onDone: () -> Unit, onSaved: () -> Unit) {
    // Gates both the form and the save button, so nothing can be saved before the fields are
    // filled from the server.
    var loaded by remember { mutableStateOf(false) }
    var aTitle by remember { mutableStateOf("") }
    var aArtist by remember { mutableStateOf("") }
    var aDate by remember { mutableStateOf("") }
    var aLabel by remember { mutableStateOf("") }
    val rows = remember { mutableStateListOf<EditRow>() }
    var error by remember { mutableStateOf<String?>(null) }
    // Set on click and cleared only on failure, so after a successful save the button stays
    // disabled.
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    BackHandler(onBack = onDone)

    // Keyed on albumId, so a new id cancels the running load and starts another.
    LaunchedEffect(albumId) {
        try {
            val a = api.album(albumId)
            aTitle = a.title
            aArtist = a.artist ?: ""
            // For example, with releaseDate null and year 1999 this gives "1999", and with both
            // null it gives an empty string.
            aDate = a.releaseDate ?: a.year?.toString() ?: ""   // editable string, passed through unparsed
            aLabel = a.label ?: ""
            // Clearing first keeps a previous album's tracks from surviving a reload.
            rows.clear()
            rows.addAll(a.tracks.map { t ->
                val e = t.edit
                // Per-track edit values win over the originals. The number falls back to the
                // track's own number and is blank if both are null, while the artist has no
                // fallback and is empty when there is no edit.
                EditRow(
                    id = t.id,
                    number = (e?.trackNumber ?: t.number)?.toString() ?: "",
                    title = e?.title ?: t.title,
                    artist = e?.artist ?: "",
                )
            })
            loaded = true
        } catch (e: CancellationException) {
            // Rethrown so that leaving the screen or changing albumId stops the coroutine instead
            // of being reported as an error.
            throw e
        } catch (e: Exception) {
            // loaded stays false here, so the form never appears.
            error = e.message
        }
    }

    Scaffold(
        topBar = {
            DenseBar(
                title = "Edit",
                back = onDone,
                actions = {
                    val canSave = loaded && !saving
                    Text(
                        "save",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier
                            .tvFocus()
                            .clickable(enabled = canSave) {
                                // enabled reflects the state at the last composition, so a second
                                // tap before recomposition would otherwise launch a second save.
                                if (saving) return@clickable
                                saving = true
                                scope.launch {
                                    try {
                                        // Each number is trimmed and parsed: " 7 " becomes 7,
                                        // while "" or "7a" becomes null.
                                        api.saveDetails(
                                            albumId,
                                            aTitle,
                                            aArtist,
                                            aDate,
                                            aLabel,
                                            rows.map { r ->
                                                TrackEditRow(
                                                    id = r.id,
                                                    title = r.title,
                                                    artist = r.artist,
                                                    number = r.number.trim().toIntOrNull(),
                                                )
                                            },
                                        )
                                        onSaved()
                                    } catch (e: CancellationException) {
                                        throw e
                                    } catch (e: Exception) {
                                        error = e.message
                                        // Cleared only here so that the user can retry after a
                                        // failure.
                                        saving = false
                                    }
                                }
                            }
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                    )
                },
            )
        },
    ) { p ->
        Pane("Album", modifier = Modifier.fillMaxSize().padding(p)) {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
                // Placed before the form, so a save failure shows above fields that remain
                // editable.
                error?.let {
                    item {
                        Text(
                            it,
                            modifier = Modifier.padding(10.dp),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
                if (loaded) {
                    item { DenseField("title", aTitle, { aTitle = it }) }
                    item { DenseField("artist", aArtist, { aArtist = it }) }
                    item {
                        DenseField("date", aDate, { aDate = it }, keyboard = KeyboardType.Number)
                    }
                    item { DenseField("label", aLabel, { aLabel = it }) }
                    item { Text("tracks", modifier = Modifier.padding(10.dp)) }
                    // Keying by track id keeps each row's fields attached to the same track across
                    // recompositions.
                    itemsIndexed(rows, key = { _, r -> r.id }) { _, r ->
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp),
                        ) {
                            DenseField("#", r.number, { r.number = it }, keyboard = KeyboardType.Number)
                            DenseField("title", r.title, { r.title = it })
                            DenseField("artist", r.artist, { r.artist = it })
                        }
                    }
                } else if (error == null) {
                    // Shown only while nothing has loaded and no error is set.
                    item { Text("loading…", modifier = Modifier.padding(10.dp)) }
                }
            }
        }
    }
}
