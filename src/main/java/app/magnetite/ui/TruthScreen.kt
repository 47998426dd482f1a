/*
 * Loads every analysed track from the API page by page into a state list, optionally keeps only
 * tracks with problems, sorts them by one of five keys and shows each one as a row with its
 * findings and format details. The top-bar buttons and the keyboard handler share the sort and
 * filter state, and changing either one, or a new page arriving, rebuilds the filtered list. A
 * cursor index into that filtered list drives keyboard movement, scrolling and Enter-to-play,
 * while clicking a row plays it directly. On TV the focus request and key handler are not
 * attached.
 */
package app.magnetite.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import app.magnetite.data.Api
import app.magnetite.data.Track
import app.magnetite.player.PlayerController

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * This is the cycle order for both the S key and the sort button, which wrap from the last entry
 * back to the first; the first entry is the default, and `order` treats any string it does not
 * match as that findings order.
 */
private val SORTS = listOf("findings", "DR", "loudness", "peak", "title")

/**
 * Each problem flag weighs 100, each warn 10 and any other level 0, so one problem outranks up to
 * nine warnings; for example, one problem plus two warns scores 120. A track with no truth data
 * scores 0.
 */
private fun severity(t: Track) =
  (t.truth?.flags.orEmpty()).sumOf { when (it.level) { "problem" -> 100; "warn" -> 10; else -> 0 } }

// Tracks without a value always sort last, whatever the direction.
private fun byNumber(get: (Track) -> Double?, dir: Int) = Comparator<Track> { a, b ->
  val va = get(a); val vb = get(b)
  // The direction multiplies only non-null comparisons, so -1 makes the order descending without
  // moving missing values up; DR values 8, null and 12 with dir 1 sort as 8, 12, null.
  when {
    va == null -> if (vb == null) 0 else 1
    vb == null -> -1
    else -> dir * va.compareTo(vb)
  }
}

/**
 * DR sorts lowest first, while loudness and peak sort highest first; ties, including two missing
 * values, fall back to a case-insensitive title. The default order takes severity, then the
 * finding count (capped at 9), then DR ascending, then title.
 */
private fun order(sort: String): Comparator<Track> {
  val title = compareBy<Track, String>(String.CASE_INSENSITIVE_ORDER) { it.title }
  return when (sort) {
    "DR" -> byNumber({ it.truth?.dr?.toDouble() }, 1).then(title)
    "loudness" -> byNumber({ it.truth?.lufs }, -1).then(title)
    "peak" -> byNumber({ it.truth?.truePeak }, -1).then(title)
    "title" -> title
    else -> compareByDescending<Track> { severity(it) }
      .thenByDescending { Info.findings(it, 9).size }
      .then(byNumber({ it.truth?.dr?.toDouble() }, 1))
      .then(title)
  }
}

/** Whole-library analysis triage: everything analysed, annotated inline and sorted. */
@Composable
fun TruthScreen(api: Api, player: PlayerController, onBack: () -> Unit) {
  // Pages are only ever appended to this list, which is why `filtered` below can be keyed on its
  // size.
  val list = remember { mutableStateListOf<Track>() }
  var loaded by remember { mutableStateOf(false) }
  var error by remember { mutableStateOf<String?>(null) }
  var sort by remember { mutableStateOf(SORTS[0]) }
  var only by remember { mutableStateOf(false) }
  BackHandler(onBack = onBack)

  // This runs once when the screen enters composition. The do-while always requests page 1 and
  // then stops once the page number passes the lastPage of the latest response. On failure, rows
  // already fetched stay shown and `loaded` stays false.
  LaunchedEffect(Unit) {
    try {
      var page = 1
      do {
        val response = api.truthTracks(page)
        list += response.data
        page++
      } while (page <= response.meta.lastPage)
      loaded = true
    } catch (e: CancellationException) {
      // Rethrowing lets leaving the screen cancel the fetch loop instead of showing the
      // cancellation as an error.
      throw e
    } catch (e: Exception) {
      error = e.message
    }
  }

  // The list object never changes, so its size is the key; each appended page changes the size and
  // triggers a new filter and sort.
  val filtered = remember(list.size, sort, only) {
    list.filter { !only || Info.hasProblem(it) }.sortedWith(order(sort))
  }

  // keyboard navigation; clicking a row plays it without moving the cursor
  var cursor by remember { mutableStateOf(-1) }
  val listState = rememberLazyListState()
  val scope = rememberCoroutineScope()
  val requester = remember { FocusRequester() }
  val tv = LocalTv.current
  // Focus is requested once so that keys reach `onKey` without a click first; any failure is
  // ignored.
  LaunchedEffect(Unit) { if (!tv) runCatching { requester.requestFocus() } }

  // The handler is rebuilt whenever `filtered` changes, so its indices match the rows on screen;
  // `cursor`, `sort` and `only` are read through state and are always current.
  val onKey: (KeyEvent) -> Boolean = remember(filtered, listState, scope, player, onBack) {
    { e ->
      fun move(index: Int) {
        if (filtered.isEmpty()) return
        cursor = index.coerceIn(0, filtered.lastIndex)
        val visible = listState.layoutInfo.visibleItemsInfo
        // It scrolls when the cursor reaches the first or last visible item, or when nothing is
        // laid out, keeping two rows above it; a cursor of 10 scrolls to item 8.
        if (visible.isEmpty() || cursor <= visible.first().index || cursor >= visible.last().index)
          scope.launch { listState.animateScrollToItem((cursor - 2).coerceAtLeast(0)) }
      }
      // Returning false for events that fail `isPlain` leaves them unhandled.
      if (!e.isPlain) false else when (e.key) {
        // Down starts at the top row when there is no cursor, and `move` clamps at the last row.
        Key.J, Key.DirectionDown -> { move(if (cursor >= 0) cursor + 1 else 0); true }
        // Up with no cursor jumps to the bottom row.
        Key.K, Key.DirectionUp -> { move(if (cursor < 0) filtered.lastIndex else cursor - 1); true }
        Key.G -> { move(if (e.isShiftPressed) filtered.lastIndex else 0); true }
        // With no cursor, Enter does nothing but is still consumed.
        Key.Enter, Key.NumPadEnter -> { filtered.getOrNull(cursor)?.let { t -> player.play(filtered, t) }; true }
        Key.S -> { sort = SORTS[(SORTS.indexOf(sort) + 1) % SORTS.size]; true }
        Key.O -> { only = !only; true }
        Key.Escape, Key.Backspace, Key.H, Key.DirectionLeft -> { onBack(); true }
        else -> playerKey(e, player)
      }
    }
  }

  // Without these modifiers on TV, none of the keys above are handled on this screen.
  val keyHandling = if (tv) Modifier else Modifier
    .focusRequester(requester).focusable().onPreviewKeyEvent(onKey)

  Scaffold(
    modifier = keyHandling,
    topBar = {
      DenseBar("Truth", onBack) {
        Text(
          "sort: $sort",
          modifier = Modifier.tvFocus().clickable { sort = SORTS[(SORTS.indexOf(sort) + 1) % SORTS.size] }
            .padding(horizontal = 10.dp, vertical = 12.dp),
          color = MaterialTheme.colorScheme.primary,
          style = MaterialTheme.typography.labelLarge,
        )
        Text(
          if (only) "[x] only !" else "[ ] only !",
          modifier = Modifier.tvFocus().clickable { only = !only }
            .padding(horizontal = 10.dp, vertical = 12.dp),
          color = MaterialTheme.colorScheme.primary,
          style = MaterialTheme.typography.labelLarge,
        )
      }
    },
  ) { padding ->
    Pane("Files (${filtered.size}${if (loaded) "" else "…"})", Modifier.fillMaxSize().padding(padding)) {
      LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(vertical = 8.dp),
      ) {
        // Any error appears as the first item, above the rows that did load.
        error?.let { e ->
          item {
            Text(e, Modifier.padding(10.dp), color = MaterialTheme.colorScheme.error)
          }
        }
        // The empty message waits for the full load, so a slow first page never shows it.
        if (loaded && filtered.isEmpty()) item {
          Text(
            if (only) "No findings." else "Nothing analysed yet.",
            Modifier.padding(horizontal = 10.dp),
            color = Palette.muted,
          )
        }
        // Keying items by id keeps each row's identity when sorting or filtering reorders them.
        itemsIndexed(filtered, key = { _, t -> t.id }) { i, t ->
          val playing = player.currentId == t.id.toString()
          Column(
            Modifier.fillMaxWidth().tvFocus()
              .background(if (cursor == i) MaterialTheme.colorScheme.primary.copy(alpha = 0.1f) else Color.Transparent)
              .clickable { player.play(filtered, t) }
              .padding(start = 8.dp, top = 4.dp, end = 10.dp, bottom = 4.dp),
          ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
              // accent-coloured while this track is playing
              Text(
                nameAndRest(t.title, t.artist, playing, if (playing) Palette.accent else Palette.text),
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                inlineContent = playInline,
              )
              Info.dr(t.truth?.dr)?.let { dr ->
                Text(dr, Modifier.padding(start = 8.dp), color = Palette.muted, style = MaterialTheme.typography.bodySmall)
              }
            }
            // up to three findings as tagged words, then format and loudness details
            val findings = Info.findings(t, 3)
            Text(
              buildAnnotatedString {
                // Every finding after the first is preceded by two spaces.
                findings.forEachIndexed { i, flag ->
                  withStyle(SpanStyle(color = flagColor(flag.level))) { append((if (i > 0) "  " else "") + "! " + flag.label) }
                }
                withStyle(SpanStyle(color = Palette.muted)) {
                  // An empty format string is dropped so that the detail never starts with a
                  // separator, and it gets a two-space lead only when findings come before it.
                  val detail = listOfNotNull(Info.formatText(t).ifEmpty { null }, Info.lufsText(t))
                    .joinToString(" · ")
                  append((if (findings.isNotEmpty()) "  " else "") + detail)
                }
              },
              maxLines = 1,
              overflow = TextOverflow.Ellipsis,
              style = MaterialTheme.typography.labelSmall,
            )
          }
        }
      }
    }
  }
}
