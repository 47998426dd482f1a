package app.magnetite

import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import app.magnetite.player.PlaySource
import app.magnetite.ui.AlbumScreen
import app.magnetite.ui.EditScreen
import app.magnetite.ui.LibraryPanes
import app.magnetite.ui.LoginScreen
import app.magnetite.ui.MeterPicker
import app.magnetite.ui.MiniPlayer
import app.magnetite.ui.NowPlayingLayer
import app.magnetite.ui.PlaylistScreen
import app.magnetite.ui.PlaylistsScreen
import app.magnetite.ui.SearchScreen
import app.magnetite.ui.SharedScreen
import app.magnetite.ui.ThemePicker
import app.magnetite.ui.TruthScreen
import app.magnetite.ui.TvApp
import app.magnetite.ui.LocalTv
import app.magnetite.ui.MagnetiteTheme
import app.magnetite.ui.isTelevision
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val app = application as MagnetiteApp

    // Notifications, and reaching a server on the local network.
    requestPermissions(
      arrayOf("android.permission.POST_NOTIFICATIONS", "android.permission.ACCESS_LOCAL_NETWORK"),
      1,
    )
    preferHighRefreshRate()

    setContent {
      MagnetiteTheme {
        // The TV check comes first, so none of the phone state below is created on a television.
        if (isTelevision(this)) {
          // The TV gets its own app, on the same player and session.
          CompositionLocalProvider(LocalTv provides true) {
            TvApp(app)
          }
        } else {
        // The phone layout.
        val signedIn = remember { mutableStateOf(app.session.signedIn) }
        var tab by remember { mutableStateOf(Tab.Library) }
        var detail by remember { mutableStateOf<Detail?>(null) }
        // Now Playing opens over everything instead of being a destination.
        var nowPlaying by remember { mutableStateOf(false) }
        // The album shown beside the library list on a wide screen.
        var selectedAlbum by remember { mutableStateOf<Int?>(null) }
        // Which picker is up, if any.
        var showingThemes by remember { mutableStateOf(false) }
        var showingMeters by remember { mutableStateOf(false) }
        // 720 dp is the width at which the library list and album sit side by side.
        val wide = LocalConfiguration.current.screenWidthDp >= 720
        val scope = rememberCoroutineScope()

        if (showingThemes) {
          ThemePicker(onPick = app::setLook, onClose = { showingThemes = false })
        }
        if (showingMeters) {
          MeterPicker(
            chosen = app.meters.toList(),
            onChange = app::setMeters,
            onDismiss = { showingMeters = false },
          )
        }

        // Checks a saved sign-in as soon as it is in use.
        LaunchedEffect(signedIn.value) {
          // A saved token is checked against the server only when it is in use; if the check fails
          // the player is stopped and the login screen returns.
          if (signedIn.value && app.session.usingSavedToken && !app.api.checkSavedToken()) {
            app.player.signOut()
            signedIn.value = false
          }
          // Then the user's saved settings (meters, info level, flat view) are loaded.
          app.loadMeIfSignedIn(signedIn)
        }

        // Follows a sign-in or sign-out made elsewhere.
        LaunchedEffect(app.authVersion) {
          // Any change to authVersion re-reads the session, so a sign-out from the TV app or
          // elsewhere lands here too; on sign-out the open page and Now Playing are cleared so a
          // later sign-in starts at the tabs.
          signedIn.value = app.session.signedIn
          if (!signedIn.value) {
            detail = null
            nowPlaying = false
          }
        }

        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
          Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
              val open = detail
              if (!signedIn.value) {
                LoginScreen(app.api, app.session.serverUrl, app.session.lastUsername,
                  onSignedIn = { signedIn.value = true })
              } else {
                // Under Now Playing nothing here should take focus.
                val cover = if (nowPlaying) Modifier.focusProperties { canFocus = false } else Modifier
                Box(Modifier.fillMaxSize().then(cover), contentAlignment = Alignment.TopStart) {
                  when {
                    // On a wide screen this branch is skipped and the album opens in the panes
                    // below.
                    open is Detail.Album && !wide -> AlbumScreen(
                      app.api, app.player, app.info, open.id, onBack = { detail = null },
                      onEdit = { id -> detail = Detail.Edit(id) },
                      onPickMeters = { showingMeters = true },
                    )
                    open is Detail.Playlist -> PlaylistScreen(
                      app.api, app.player, open.id, onBack = { detail = null }, info = app.info,
                    )
                    open is Detail.Search -> SearchScreen(
                      app.api, app.player, app.info,
                      onOpenAlbum = { detail = Detail.Album(it) },
                      onBack = { detail = null },
                    )
                    open is Detail.Edit -> EditScreen(
                      app.api, open.id,
                      // Wide returns to the album beside the library list.
                      onSaved = { if (wide) { selectedAlbum = open.id; detail = null } else detail = Detail.Album(open.id) },
                      onDone = { if (wide) { selectedAlbum = open.id; detail = null } else detail = Detail.Album(open.id) },
                    )
                    open is Detail.Truth -> TruthScreen(
                      app.api, app.player, onBack = { detail = null },
                    )
                    // An album on a wide screen opens in the library panes, whatever the tab.
                    tab != Tab.Library && !(open is Detail.Album && wide) -> when (tab) {
                      Tab.Shared -> SharedScreen(
                        app.api, app.player,
                        onOpenAlbum = { detail = Detail.Album(it) },
                        onOpenPlaylist = { detail = Detail.Playlist(it) },
                      )
                      else -> PlaylistsScreen(app.api, onOpen = { detail = Detail.Playlist(it) })
                    }
                    else -> {
                      // A wide screen shows the album beside the list instead of as a page.
                      LaunchedEffect(open) {
                        // On a wide screen an album request becomes the pane selection: the id
                        // moves to selectedAlbum and detail is cleared, so the tab bar shows Library as
                        // selected again.
                        if (wide && open is Detail.Album) {
                          selectedAlbum = open.id
                          detail = null
                        }
                      }
                      LibraryPanes(
                        app = app,
                        wide = wide,
                        selected = selectedAlbum,
                        onSelect = { selectedAlbum = it },
                        openAlbum = { detail = Detail.Album(it) },
                        onSearch = { detail = Detail.Search },
                        onTruth = { detail = Detail.Truth },
                        onEdit = { detail = Detail.Edit(it) },
                        onPickMeters = { showingMeters = true },
                        onPickTheme = { showingThemes = true },
                        onSignOut = { app.player.signOut(); scope.launch { app.signOut() }; signedIn.value = false },
                      )
                    }
                  }
                }
              }
            }

            // The mini player and tabs exist only when signed in; the login screen takes the full
            // height.
            if (signedIn.value) {
              HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
              MiniPlayer(
                player = app.player,
                info = app.info,
                meters = app.meters,
                showMeters = !nowPlaying,
                onPickMeters = { showingMeters = true },
                onOpenSource = {
                  when (val origin = app.player.origin()) {
                    is PlaySource.Album -> { tab = Tab.Library; detail = Detail.Album(origin.id) }
                    is PlaySource.Playlist -> detail = Detail.Playlist(origin.id)
                    // Nothing to go back to: Now Playing opens instead.
                    null -> nowPlaying = true
                  }
                },
                onOpen = { nowPlaying = true },
              )
              HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
              Row(Modifier.fillMaxWidth().height(40.dp), verticalAlignment = Alignment.Top) {
                for (t in Tab.entries) {
                  // No tab shows as selected while a detail page covers them.
                  val selected = tab == t && detail == null
                  // Keyed on the ordinal so each tab keeps one click lambda across recompositions
                  // instead of a fresh one each time.
                  val activate = remember(t.ordinal) { { tab = t; detail = null } }
                  Box(
                    Modifier.weight(1f).fillMaxHeight().clickable(onClick = activate),
                    contentAlignment = Alignment.Center,
                  ) {
                    Text(
                      t.label,
                      color = if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.6f)
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                      style = MaterialTheme.typography.labelLarge,
                    )
                  }
                }
              }
            }
          }

          // Drawn over the whole screen, mini player and tabs included.
          if (signedIn.value && nowPlaying) {
            NowPlayingLayer(
              app,
              onPickMeters = { showingMeters = true },
              onClose = { nowPlaying = false },
              onOpenSource = {
                // Read at the tap, so it follows what is playing now.
                val origin = app.player.origin() ?: return@NowPlayingLayer
                when (origin) {
                  is PlaySource.Album -> detail = Detail.Album(origin.id)
                  is PlaySource.Playlist -> detail = Detail.Playlist(origin.id)
                }
                nowPlaying = false
              },
            )
          }
        }
        } // phone layout
      }
    }
  }

  // Keys down in this window. A key held while a dialog opens gives its release to the dialog, so what
  // it pressed here stays pressed (after a long press, a second one does nothing); its next press here
  // first releases it, cancelled.
  private val held = mutableSetOf<Int>()

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 && !held.add(event.keyCode))
      super.dispatchKeyEvent(
        KeyEvent.changeFlags(KeyEvent.changeAction(event, KeyEvent.ACTION_UP), KeyEvent.FLAG_CANCELED))
    if (event.action == KeyEvent.ACTION_UP) held.remove(event.keyCode)
    return super.dispatchKeyEvent(event)
  }

  // Pins the window to the highest refresh rate the panel offers at its current resolution.
  private fun preferHighRefreshRate() {
    // Before R the display comes from the window manager, whose defaultDisplay is deprecated.
    @Suppress("DEPRECATION")
    val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getDisplay()
      else windowManager.defaultDisplay
    // Returns without change if no display is attached or no mode is reported.
    val current = display?.mode ?: return
    // Only modes with the same physical size qualify, so the resolution never changes; for example
    // with 60 and 120 Hz at 1080x2400 and 90 Hz at 720x1600, the 120 Hz mode is chosen.
    val best = display.supportedModes
      .filter { it.physicalWidth == current.physicalWidth && it.physicalHeight == current.physicalHeight }
      .maxByOrNull { it.refreshRate } ?: return
    // The attributes are reassigned so the window manager picks up the change.
    window.attributes = window.attributes.apply { preferredDisplayModeId = best.modeId }
  }
}
