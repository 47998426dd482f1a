/*
 * Renders a search screen whose text field drives a debounced api.search, showing matching albums
 * and tracks in one lazy list. Each change to query restarts the search effect, which waits 250ms,
 * replaces both result lists and resets paging. The "more…" row then appends further pages for the
 * query held in searched, using page and the job in loading. Both paths write the shared albums,
 * tracks, more and error, so a fresh search cancels any load-more job before showing its results.
 * Tapping an album calls onOpenAlbum with its id, and tapping a track hands the player a copy of
 * the current track list.
 */
package app.magnetite.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.style.TextOverflow

import app.magnetite.data.Album
import app.magnetite.data.Api
import app.magnetite.data.Track
import app.magnetite.player.PlayerController

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import java.util.concurrent.CancellationException

/**
 * Each recomposition reads player.albumId and player.currentId to mark what is playing; an info
 * value of 1 or more adds a DR column to album rows, and info is also passed on to TrackRow.
 */
@Composable
fun SearchScreen(
    api: Api,
    player: PlayerController,
    info: Int,
    onOpenAlbum: (Int) -> Unit,
    onBack: () -> Unit,
) {
    var query by remember { mutableStateOf("") }
    // Result buffers as state lists so load-more can append in place.
    val albums = remember { mutableStateListOf<Album>() }
    val tracks = remember { mutableStateListOf<Track>() }
    // Set from the last response's hasMore and the only switch for the "more…" row, so clearing it
    // on short queries hides paging even though searched and page keep their old values.
    var more by remember { mutableStateOf(false) }
    // Last page loaded; each fresh search resets it to 1, so the first load-more asks for page 2.
    var page by remember { mutableStateOf(1) }
    // The query the results are for, which load-more pages on, and the load-more in flight.
    var searched by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf<Job?>(null) }
    var error by remember { mutableStateOf<String?>(null) }  // doubles as the status line
    val scope = rememberCoroutineScope()
    // Attached to the text field below so the opening effect can move focus into it.
    val focus = remember { FocusRequester() }

    // Back goes to the same onBack callback that DenseBar receives.
    BackHandler(onBack = onBack)

    // Grab input focus on open.
    LaunchedEffect(Unit) { focus.requestFocus() }

    // Re-run the search as the query changes (250ms debounce); load-more stays manual.
    LaunchedEffect(query) {
        // Trimming keeps surrounding spaces out of both the length check and the request, so "  a
        // " becomes "a" and clears the results.
        val q = query.trim()
        if (q.length < 2) {
            // Under two characters, the running load-more is cancelled and everything is cleared,
            // so no stale page can append to the emptied lists and the status line goes blank.
            loading?.cancel(); albums.clear(); tracks.clear(); more = false; error = null; return@LaunchedEffect
        }
        // LaunchedEffect(query) cancels the previous block whenever query changes, so a keystroke
        // within these 250ms ends it here before any request is made; api.search runs only after a
        // 250ms pause.
        delay(250)
        // Cancellation is rethrown so a newer query ends this block quietly; any other failure
        // puts its message in the status line and leaves the previous results on screen.
        try {
            val res = api.search(q)
            // A page of the last query still loading would land on these results.
            loading?.cancel()
            // Written only after a successful response, so load-more keeps paging on the last
            // query that actually produced results.
            searched = q
            albums.clear(); albums.addAll(res.albums)
            tracks.clear(); tracks.addAll(res.tracks)
            page = 1; more = res.hasMore
            error = if (res.albums.isEmpty() && res.tracks.isEmpty()) "Nothing found." else null
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { error = e.message }
    }

    Scaffold(topBar = { DenseBar("Search", onBack) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Pane("Find", Modifier.fillMaxWidth()) {
                Row(Modifier.padding(horizontal = 10.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("/ ", color = MaterialTheme.colorScheme.primary)
                    Box(Modifier.weight(1f)) {
                        // The IME search key has an empty action; results come only from the
                        // debounced effect on query.
                        BasicTextField(value = query, onValueChange = { query = it },
                            modifier = Modifier.fillMaxWidth().dpadLeavesField().focusRequester(focus),
                            textStyle = MaterialTheme.typography.bodyLarge.copy(color = Palette.text),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = { }),
                            singleLine = true, cursorBrush = SolidColor(Palette.accent))
                        // The hint overlays the empty field inside the same Box and disappears
                        // with the first character.
                        if (query.isEmpty()) Text("title, artist, year:2019, dr:<8", color = Palette.muted, maxLines = 1)
                    }
                }
            }

            Pane("Results", Modifier.weight(1f).fillMaxWidth()) {
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
                    // The status or error message, when there is one, is always the first row,
                    // above albums and tracks.
                    error?.let { msg -> item { Text(msg, modifier = Modifier.padding(horizontal = 10.dp), color = Palette.muted) } }

                    // Keys are prefixed by kind so album and track ids never collide.
                    items(albums, key = { "a" + it.id }) { al ->
                        Row(Modifier.fillMaxWidth().tvFocus().clickable { onOpenAlbum(al.id) }
                                .padding(start = 8.dp, end = 10.dp, top = 4.dp, bottom = 4.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Text("▸ ", color = Palette.muted)
                            val nowPlaying = player.albumId == al.id
                            Text(nameAndRest(al.title, al.displayArtist ?: al.artist, nowPlaying),
                                modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis,
                                inlineContent = playInline)
                            // Shown only when info is 1 or more and Info.dr returns non-null text
                            // for the album's dr.
                            if (info >= 1) Info.dr(al.dr)?.let { Text(it, modifier = Modifier.padding(start = 8.dp), color = Palette.muted, style = MaterialTheme.typography.bodySmall) }
                        }
                    }
                    // A tap passes a copy of tracks made by toList, so later load-more appends do
                    // not change the list handed to the player; rest joins artist and album with "
                    // · ", so artist "X" with no album gives "X", and neither gives null.
                    items(tracks, key = { "t" + it.id }) { tr ->
                        TrackRow(tr, playing = player.currentId == tr.id.toString(), onClick = { player.play(tracks.toList(), tr) },
                            rest = listOfNotNull(tr.artist, tr.album).joinToString(" · ").ifEmpty { null }, info = info)
                    }
                    if (more) item {
                        Text("more…", modifier = Modifier.fillMaxWidth().tvFocus().clickable {
                            // A tap while the next page is still loading asks for nothing more.
                            if (loading?.isActive == true) return@clickable
                            // The job is stored so that both the guard above and a fresh search's
                            // cancel can reach it.
                            loading = scope.launch {
                                try {
                                    // This pages on the query of the shown results, not the live
                                    // text, which may have changed before the 250ms refresh fires.
                                    val res = api.search(searched, page + 1)
                                    albums.addAll(res.albums); tracks.addAll(res.tracks)
                                    // page takes the page number the server reports rather than
                                    // page + 1, so the next tap continues from whatever page came
                                    // back.
                                    page = res.page; more = res.hasMore
                                } catch (e: CancellationException) { throw e }
                                catch (e: Exception) { error = e.message }
                            }
                        }.padding(horizontal = 10.dp, vertical = 10.dp), color = MaterialTheme.colorScheme.primary)
                    }
                }
            }
        }
    }
}
