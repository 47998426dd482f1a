/*
 * Builds the whole TV interface from a few remembered state variables: the sign-in flag, the
 * current tab, an optional detail screen, the selected album and the overlay flags. Child screens
 * get callbacks that write these variables, and the body picks what to show from them, with a
 * detail screen taking priority over the tab. Until the user is signed in, only the login screen
 * and any open picker are composed. Focus is steered in two ways: an effect on `detail` moves
 * focus down after each change, and the content area's exit rule sends downward focus to the
 * player strip's title. Density is overridden so every layout works in a 1200 dp wide space.
 */
package app.magnetite.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import app.magnetite.MagnetiteApp
import app.magnetite.player.PlaySource
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Target logical width of the screen in dp; `scale` below divides by it.
 */
private const val TV_WIDTH_DP = 1200f

/**
 * The TV shell: a tab rail with header actions, a body that shows either the
 * current tab's screen or one detail screen, and the player strip below.
 * The now-playing layer is drawn on top of all of it.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun TvApp(app: MagnetiteApp) {
    // Starts from the session and is later updated by the authVersion effect, the login callback
    // and `signOut`.
    var signedIn by remember { mutableStateOf(app.session.signedIn) }
    var tab by remember { mutableStateOf(TvTab.Library) }
    var detail by remember { mutableStateOf<TvDetail?>(null) }
    // Album highlighted in the Library panes; an edit finishing and the strip's album source also
    // set it.
    var selectedAlbum by remember { mutableStateOf<Int?>(null) }
    // While true, the rail and its divider are hidden, the content cannot take focus and
    // TvNowPlayingLayer is drawn over everything.
    var showNowPlaying by remember { mutableStateOf(false) }
    // Focus target for leaving the content downward into the player strip.
    val requester = remember { FocusRequester() }
    // These picker flags are checked before the sign-in gate, so a picker can also appear over the
    // login screen.
    var showMeters by remember { mutableStateOf(false) }
    var showTheme by remember { mutableStateOf(false) }

    // Runs on first composition and on every change of `signedIn`, but calls `loadMe` only when
    // the flag is true.
    LaunchedEffect(signedIn) { if (signedIn) app.loadMe() }
    // Re-read the session whenever auth changes.
    LaunchedEffect(app.authVersion) {
        signedIn = app.session.signedIn
        // Clearing these means the next sign-in starts on a tab body, not a stale detail or the
        // now-playing layer.
        if (!signedIn) { detail = null; showNowPlaying = false }
    }
    // Scope bound to this composition, used only to launch the API sign-out.
    val scope = rememberCoroutineScope()

    val focusManager = LocalFocusManager.current
    // Set when a rail tab closes a detail screen, so focus stays on the rail.
    var fromRail by remember { mutableStateOf(false) }
    // Without this guard, the effect's first run (detail still null) would move focus down as soon
    // as the shell appears.
    var firstRun by remember { mutableStateOf(true) }
    // 300ms after the detail changes, move focus down into the new content.
    LaunchedEffect(detail) {
        // The first run leaves focus where it is.
        if (firstRun) { firstRun = false; return@LaunchedEffect }
        // The wait lets the new screen compose before focus moves. If `detail` changes again
        // within 300 ms, this run is cancelled and a new one starts, still seeing the current
        // `fromRail`.
        delay(300)
        // Closing a detail (detail becomes null) also moves focus down unless the rail did it;
        // Search is skipped so focus stays where it is.
        if (!fromRail && detail !is TvDetail.Search) {
            focusManager.moveFocus(FocusDirection.Down)
        }
        // Reset here so `fromRail` only affects the one detail change it was set for.
        fromRail = false
    }

    // Scale density so the screen is TV_WIDTH_DP dp wide.
    val base = LocalDensity.current
    val config = LocalConfiguration.current
    // Example: a 960 dp wide screen at density 2.0 gives 960 × 2.0 / 1200 = 1.6, and its 1920
    // pixels then span 1920 / 1.6 = 1200 dp.
    val scale = config.screenWidthDp * base.density / TV_WIDTH_DP
    CompositionLocalProvider(
        LocalDensity provides Density(scale, base.fontScale),
    ) {
        // The player and `signedIn` change at once, while the API sign-out runs in `scope` without
        // being awaited, so the login screen shows on the next composition.
        fun signOut() {
            app.player.signOut()
            scope.launch { app.api.signOut() }
            signedIn = false
        }

        if (showTheme) {
            ThemePicker(onPick = { app.setLook(it) }, onClose = { showTheme = false })
        }
        if (showMeters) {
            MeterPicker(app.meters.toList(), onChange = { app.setMeters(it) }, onDismiss = { showMeters = false })
        }
        // The early return skips the back handler and the whole shell, so none of the tab or
        // detail screens compose while signed out.
        if (!signedIn) {
            TvLoginScreen(app.api, app.session.serverUrl, app.session.lastUsername) { signedIn = true }
            return@CompositionLocalProvider
        }

        // Back closes the open detail screen.
        if (detail != null && !showNowPlaying) BackHandler { detail = null }

        Box(Modifier.fillMaxSize()) {
            // ── content ──
            // The content takes no focus while the now-playing layer is up.
            Column(
                Modifier.fillMaxSize().padding(horizontal = 40.dp, vertical = 20.dp)
                    .let { m -> if (showNowPlaying) m.focusProperties { canFocus = false } else m },
            ) {
                // The rail row and the divider below it are left out entirely while the
                // now-playing layer is up.
                if (!showNowPlaying) {
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    for (t in TvTab.entries) {
                        // A tab shows as active only when no detail screen is open.
                        val active = tab == t && detail == null
                        Text(
                            t.label,
                            modifier = Modifier.tvFocus().clickable {
                                // Leaving a detail from the rail keeps focus on the rail.
                                fromRail = detail != null
                                tab = t; detail = null
                            }
                                .padding(horizontal = 14.dp, vertical = 8.dp),
                            color = if (active) MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                    Spacer(Modifier.weight(1f))
                    // The view option is offered only on the Library tab body, matching the
                    // condition used for `active` on that tab.
                    TvHeaderActions(
                        app,
                        onSearch = { detail = TvDetail.Search },
                        onPickMeters = { showMeters = true },
                        onTruth = { detail = TvDetail.Truth },
                        onPickTheme = { showTheme = true },
                        onSignOut = ::signOut,
                        showView = tab == TvTab.Library && detail == null,
                        onFullScreen = { showNowPlaying = true },
                    )
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                }

                Row(Modifier.weight(1f)) {
                  Box(
                    Modifier.weight(1f).fillMaxHeight()
                        .focusGroup()
                        // Leaving the content downward goes to the player strip.
                        .focusProperties {
                            // Only a Down exit is redirected, to the player strip title via
                            // `requester`. Other directions use default focus search.
                            exit = { if (it == FocusDirection.Down) requester else FocusRequester.Default }
                        },
                  ) {
                    // This inner box also blocks focus while the now-playing layer is shown, on
                    // top of the same rule on the outer column.
                    Box(
                        Modifier.fillMaxSize()
                            .let { m -> if (showNowPlaying) m.focusProperties { canFocus = false } else m },
                    ) {
                    // A non-null detail always replaces the tab body; the tab is remembered and
                    // shown again once detail returns to null.
                    when (val d = detail) {
                        is TvDetail.Album -> AlbumScreen(
                            app.api, app.player, app.info, d.id,
                            onBack = { detail = null },
                            onEdit = { detail = TvDetail.Edit(it) },
                            onPickMeters = { showMeters = true },
                        )
                        is TvDetail.Playlist -> PlaylistScreen(app.api, app.player, d.id, { detail = null }, app.info)
                        is TvDetail.Search -> SearchScreen(
                            app.api, app.player, app.info,
                            { detail = TvDetail.Album(it) },
                            onBack = { detail = null },
                        )
                        TvDetail.Truth -> TruthScreen(app.api, app.player) { detail = null }
                        is TvDetail.Edit -> {
                            // Finishing the edit through either callback selects the edited album
                            // and closes the detail, so the Library panes show it highlighted.
                            EditScreen(app.api, d.id, onDone = {
                                selectedAlbum = d.id; detail = null
                            }) { selectedAlbum = d.id; detail = null }
                        }
                        // Library falls to the `else` branch. There, `openAlbum` and `onSelect`
                        // both only set `selectedAlbum`, so opening an album does not push an
                        // Album detail.
                        null -> when (tab) {
                            TvTab.Shared -> SharedScreen(
                                app.api, app.player,
                                onOpenAlbum = { detail = TvDetail.Album(it) },
                                onOpenPlaylist = { detail = TvDetail.Playlist(it) },
                            )
                            TvTab.Playlists -> PlaylistsScreen(app.api) { detail = TvDetail.Playlist(it) }
                            else -> LibraryPanes(
                                app, wide = true, selected = selectedAlbum,
                                onSelect = { selectedAlbum = it },
                                openAlbum = { selectedAlbum = it },
                                onSearch = { detail = TvDetail.Search },
                                onTruth = { detail = TvDetail.Truth },
                                onEdit = { detail = TvDetail.Edit(it) },
                                onPickMeters = { showMeters = true },
                                onPickTheme = { showTheme = true },
                                onSignOut = ::signOut,
                                onFullScreen = { showNowPlaying = true },
                            )
                        }
                    }
                    }
                  }
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                TvPlayerStrip(
                    app.player, app.info, app.meters,
                    onOpen = { showNowPlaying = true },
                    compact = showNowPlaying && app.meters.isNotEmpty(),
                    titleFocus = requester,
                    // Go to where the current playback came from.
                    onOpenSource = {
                        val now = app.player.origin()
                        when(now) {
                            is PlaySource.Album -> { tab = TvTab.Library; selectedAlbum = now.id; detail = null }
                            is PlaySource.Playlist -> {
                                // A playlist source opens as a detail over the current tab, while
                                // an album source switches to the Library tab and selects it
                                // instead.
                                detail = TvDetail.Playlist(now.id)
                            }
                            // With no known source, the strip opens the now-playing layer instead.
                            null -> showNowPlaying = true
                        }
                    }
                )
            }
            // Drawn after the content column inside the same Box, so it sits on top.
            if (showNowPlaying) {
                TvNowPlayingLayer(
                    app,
                    onPickMeters = { showMeters = true },
                    onClose = { showNowPlaying = false },
                ) {
                    // Unlike the strip, an album source here opens an Album detail instead of
                    // selecting it in the Library panes.
                    val now = app.player.origin()
                    when(now) {
                        is PlaySource.Album -> detail = TvDetail.Album(now.id)
                        is PlaySource.Playlist -> detail = TvDetail.Playlist(now.id)
                        // With no source the layer stays open, because the close below is skipped.
                        null -> return@TvNowPlayingLayer
                    }
                    // Closing the layer lets the content take focus again, and the `detail` effect
                    // then moves focus into the new screen.
                    showNowPlaying = false
                }
            }
        }
    }
}
