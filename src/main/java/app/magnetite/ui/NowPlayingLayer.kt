/*
 * Two full-screen now-playing layers are defined here: one for touch and one for D-pad (TV) input.
 * Each shows `NowPlayingScreen` with chrome around it, made of a title bar plus a player strip,
 * and hides that chrome after a period without input. Both layers use the same pattern: a
 * `chromeVisible` state, a one-element timestamp array that input handlers stamp, and a
 * `LaunchedEffect` keyed on visibility that polls every 250 ms and hides the chrome once `IDLE_MS`
 * has passed. The layout overlays the chrome when any meter id starts with "poster-" and stacks it
 * in a column otherwise. The touch layer also hides the system bars while the chrome is down, and
 * the TV layer moves focus between the root and the strip so that the first key after hiding only
 * brings the chrome back.
 */
package app.magnetite.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.magnetite.MagnetiteApp
import kotlinx.coroutines.delay

/**
 * Idle span in milliseconds. The loops compare it against `System.nanoTime` differences, so it is
 * multiplied by 1_000_000 there, giving 3_000_000_000 ns.
 */
private const val IDLE_MS = 3_000L

/**
 * Touch variant: any press or pointer movement shows the chrome, and about 3 s without one hides
 * it again.
 */
@Composable
fun NowPlayingLayer(
    app: MagnetiteApp,
    onPickMeters: () -> Unit,
    onClose: () -> Unit,
    onOpenSource: () -> Unit,
) {
    // Chrome visibility — one bit of state, flipped by pointer activity. Hidden → the surface
    // is pure screensaver; tapping anywhere brings it back.
    val chromeVisible = remember { mutableStateOf(true) }
    // A remembered `LongArray` holds the last-activity time so the pointer handler and the idle
    // loop share one slot. Writing an array element is not observed state, so stamping it on every
    // move causes no recomposition.
    val lastActivity = remember { longArrayOf(System.nanoTime()) }
    // Recomputed on each recomposition from `app.meters`; it picks the overlay layout (poster
    // present) or the stacked column.
    val hasPoster = app.meters.any { it.startsWith("poster-") }

    // Keyed on visibility, so each flip cancels the running loop and starts a new one. The stamp
    // at the top gives freshly shown chrome a full `IDLE_MS` before it can hide.
    LaunchedEffect(chromeVisible.value) {
        lastActivity[0] = System.nanoTime()
        // While hidden there is nothing to time; only the pointer handler below can show the
        // chrome again.
        if (!chromeVisible.value) return@LaunchedEffect
        while (true) {
            delay(250)
            // Polling every 250 ms means the chrome hides at the first poll where more than 3 s
            // have passed. With no further input after showing, that is the poll at about 3.25 s,
            // because at 3.0 s the difference is not yet greater than the limit.
            if (System.nanoTime() - lastActivity[0] > IDLE_MS * 1_000_000) {
                // Setting false changes the effect key, so this effect restarts and takes the
                // early-return branch.
                chromeVisible.value = false
                break
            }
            // Exits if the state was flipped to hidden elsewhere between polls.
            if (!chromeVisible.value) break
        }
    }

    // Immersive system bars: hidden while chrome is hidden so the screensaver has the whole display.
    val v = LocalView.current
    // Each visibility flip first runs the previous `onDispose`, which shows the bars, then applies
    // the new state. Hiding therefore goes show-then-hide, and leaving composition always ends
    // with the bars shown.
    DisposableEffect(chromeVisible.value) {
        // If the view's context is not an `Activity`, `window` and `controller` are null and every
        // `controller?.` call below does nothing.
        val activity = v.context as? Activity
        val window = activity?.window
        val controller = if (window != null) WindowCompat.getInsetsController(window, v) else null
        // While the bars are hidden, an edge swipe shows them temporarily without changing
        // `chromeVisible`.
        controller?.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (chromeVisible.value) controller?.show(WindowInsetsCompat.Type.systemBars())
        else controller?.hide(WindowInsetsCompat.Type.systemBars())
        onDispose {
            // Bring the bars back when the effect is disposed.
            controller?.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    // Back closes the layer through `onClose`, the same action as the Back button in the chrome.
    BackHandler(onBack = onClose)

    // The `pointerInput` key is `Unit`, so the gesture coroutine lives as long as the Box. It
    // reads `chromeVisible.value` each time, so it always sees the current visibility.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        // The Initial pass sees each event before a child, such as the cover,
                        // consumes it, so a press on a control counts too.
                        val ev = awaitPointerEvent(PointerEventPass.Initial)
                        // A down or a move counts as activity, but a bare release does not. The
                        // event is not consumed, so children still receive it.
                        if (ev.changes.any { it.changedToDown() || it.positionChanged() }) {
                            // Showing the chrome restarts the idle effect, which also resets the
                            // clock.
                            if (!chromeVisible.value) chromeVisible.value = true
                            // While the chrome is already up, this stamp is what postpones the
                            // hide in the loop above.
                            lastActivity[0] = System.nanoTime()
                        }
                    }
                }
            },
    ) {
        // Plane — the meters render in-place.
        if (hasPoster) {
            // The screen fills the whole Box and keeps its size whether or not the chrome is
            // shown; the chrome declared after it in the Box draws on top.
            NowPlayingScreen(app.player, app.meters, onPickMeters, onClose, onOpenSource, true, info = app.info)
            // Chrome (title + transport) overlays the plane; pointer activity shows it.
            AnimatedVisibility(
                visible = chromeVisible.value,
                enter = fadeIn(),
                exit = fadeOut(),
                modifier = Modifier.align(Alignment.TopCenter),
            ) {
                // At 0.92 alpha the bar is nearly opaque over the poster plane beneath it.
                Surface(color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.92f)) {
                    Row(
                        Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 4.dp, vertical = 2.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Calls the same `onClose` as the system back.
                        TransportButton(Icon.Back, "Back", onClose)
                        Text(
                            "Now playing",
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.weight(1f).padding(start = 8.dp),
                        )
                        TransportButton(Icon.Meters, "Meters", onPickMeters)
                    }
                }
            }
            // The bottom strip uses the same `chromeVisible` state as the top bar, so both fade
            // together.
            AnimatedVisibility(
                visible = chromeVisible.value,
                enter = fadeIn(),
                exit = fadeOut(),
                modifier = Modifier.align(Alignment.BottomCenter),
            ) {
                Surface(color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.92f)) {
                    // The two `{}` arguments pass no-op callbacks.
                    MiniPlayer(app.player, app.info, app.meters, false, {}, onOpenSource, {})
                }
            }
        } else {
            // No poster: the chrome and the mini player stack above and below the screen
            // instead of overlaying it.
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Expanding and shrinking changes this bar's height, so the weighted screen Box
                // below grows into the freed space when the chrome hides.
                AnimatedVisibility(
                    visible = chromeVisible.value,
                    enter = fadeIn() + expandVertically(),
                    exit = fadeOut() + shrinkVertically(),
                ) {
                    Surface(color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.92f)) {
                        Row(
                            Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 4.dp, vertical = 2.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            TransportButton(Icon.Back, "Back", onClose)
                            Text(
                                "Now playing",
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.titleMedium,
                                modifier = Modifier.weight(1f).padding(start = 8.dp),
                            )
                            TransportButton(Icon.Meters, "Meters", onPickMeters)
                        }
                    }
                }
                // `weight(1f)` gives the screen whatever height is left between the two bars.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    NowPlayingScreen(app.player, app.meters, onPickMeters, onClose, onOpenSource, true, info = app.info)
                }
                AnimatedVisibility(
                    visible = chromeVisible.value,
                    enter = fadeIn() + expandVertically(),
                    exit = fadeOut() + shrinkVertically(),
                ) {
                    Surface(color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.92f)) {
                        // Same strip and arguments as the overlay branch, now laid out in the
                        // column instead of floating over the screen.
                        MiniPlayer(app.player, app.info, app.meters, false, {}, onOpenSource, {})
                    }
                }
            }
        }
    }
}

/**
 * TV variant of [NowPlayingLayer].
 *
 * Any D-pad key summons the chrome (title bar + the player strip docked at the bottom); with
 * chrome up, the strip gets focus; an idle timeout collapses the chrome back to bare artwork.
 */
@Composable
fun TvNowPlayingLayer(
    app: MagnetiteApp,
    onPickMeters: () -> Unit,
    onClose: () -> Unit,
    onOpenSource: () -> Unit,
) {
    // Visibility for the TV layer; as in the touch variant, the effect below is keyed on it.
    val chromeVisible = remember { mutableStateOf(true) }
    // Shared last-input timestamp, stamped by key and pointer handlers and read by the idle loop
    // without causing recomposition.
    val lastInput = remember { longArrayOf(System.nanoTime()) }
    // Attached to the root Box; holding focus there while the chrome is hidden lets
    // `onPreviewKeyEvent` catch the key that shows the chrome.
    val rootFocus = remember { FocusRequester() }
    // Handed to `TvPlayerStrip` as `titleFocus`; only one branch below is composed at a time, so
    // it is attached at most once.
    val stripFocus = remember { FocusRequester() }
    val hasPoster = app.meters.any { it.startsWith("poster-") }

    // Chrome lifecycle: summon → park focus on the strip → fade after idle.
    // Idle release collapses the chrome AND returns focus to the root so the next D-pad
    // press is what "summons" it.
    LaunchedEffect(chromeVisible.value) {
        // Each visibility flip restarts the idle clock here; the key handler does not stamp the
        // press that shows the chrome.
        lastInput[0] = System.nanoTime()
        if (!chromeVisible.value) {
            // `runCatching` absorbs the exception `requestFocus` throws when its requester is not
            // attached to a composed node.
            runCatching { rootFocus.requestFocus() }
            return@LaunchedEffect
        }
        // Let the strip compose before claiming focus.
        delay(150)
        // With focus in the strip, D-pad keys move through its controls while the chrome is up.
        runCatching { stripFocus.requestFocus() }
        while (true) {
            // Checked at the top of each pass so the loop ends after the write below or any
            // external hide.
            if (!chromeVisible.value) break
            delay(250)
            if (System.nanoTime() - lastInput[0] > IDLE_MS * 1_000_000) {
                // There is no break here; the key change cancels this coroutine, and the check at
                // the loop head also ends it.
                chromeVisible.value = false
            }
        }
    }

    BackHandler(onBack = onClose)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .focusRequester(rootFocus)
            .focusable()
            // Any D-pad key summons the chrome. With chrome up, keys flow through untouched
            // (they belong to the strip); with chrome down, the first press consumes into
            // "show chrome" and resets the idle clock.
            .onPreviewKeyEvent { ev ->
                if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // While hidden, the first key-down is consumed only to show the chrome, so it
                // never reaches a control. Key-up events always pass through as false.
                if (!chromeVisible.value) {
                    chromeVisible.value = true
                    true
                } else {
                    // While visible, each key-down postpones the hide, and returning false lets
                    // the key reach the focused strip.
                    lastInput[0] = System.nanoTime()
                    false
                }
            }
            .pointerInput(Unit) {
                // Touch and mouse input also show the chrome and stamp the clock, exactly as in
                // the touch variant.
                awaitPointerEventScope {
                    while (true) {
                        val ev = awaitPointerEvent(PointerEventPass.Initial)
                        if (ev.changes.any { it.changedToDown() || it.positionChanged() }) {
                            if (!chromeVisible.value) chromeVisible.value = true
                            lastInput[0] = System.nanoTime()
                        }
                    }
                }
            },
    ) {
        // Same poster test as in the touch layer, choosing between overlay and stacked layouts.
        if (hasPoster) {
            // The poster plane owns the canvas; chrome overlays it.
            Box(Modifier.fillMaxSize().padding(24.dp)) {
                // 24 dp of padding insets the screen from the display edges in the overlay layout.
                NowPlayingScreen(app.player, app.meters, onPickMeters, onClose, onOpenSource, true, info = app.info)
            }

            AnimatedVisibility(
                visible = chromeVisible.value,
                enter = fadeIn(),
                exit = fadeOut(),
                modifier = Modifier.align(Alignment.TopCenter),
            ) {
                Surface(color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.92f)) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 40.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TransportButton(Icon.Back, "Back", onClose)
                        Text(
                            "Now playing",
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier
                                .weight(1f)
                                .padding(start = 8.dp),
                        )
                        TransportButton(Icon.Meters, "Meters", onPickMeters)
                    }
                }
            }

            AnimatedVisibility(
                visible = chromeVisible.value,
                enter = fadeIn(),
                exit = fadeOut(),
                modifier = Modifier.align(Alignment.BottomCenter),
            ) {
                // The strip's horizontal padding matches the 40 dp of the top bar so both line up.
                Box(Modifier.padding(horizontal = 40.dp, vertical = 20.dp)) {
                    TvPlayerStrip(
                        player = app.player,
                        info = app.info,
                        meters = app.meters,
                        onOpenSource = onOpenSource,
                        onOpen = {},
                        titleFocus = stripFocus,
                    )
                }
            }
        } else {
            // No poster: the chrome and the player strip stack above and below the screen
            // instead of overlaying it.
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                AnimatedVisibility(
                    visible = chromeVisible.value,
                    enter = fadeIn() + expandVertically(),
                    exit = fadeOut() + shrinkVertically(),
                ) {
                    Surface(color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.92f)) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 40.dp, vertical = 6.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            TransportButton(Icon.Back, "Back", onClose)
                            Text(
                                "Now playing",
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.titleMedium,
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(start = 8.dp),
                            )
                            TransportButton(Icon.Meters, "Meters", onPickMeters)
                        }
                    }
                }
                // `weight(1f)` takes the height left between the bars, and the 24 dp padding
                // matches the overlay branch.
                Box(Modifier.weight(1f).fillMaxWidth().padding(24.dp)) {
                    NowPlayingScreen(app.player, app.meters, onPickMeters, onClose, onOpenSource, true, info = app.info)
                }
                AnimatedVisibility(
                    visible = chromeVisible.value,
                    enter = fadeIn() + expandVertically(),
                    exit = fadeOut() + shrinkVertically(),
                ) {
                    Box(Modifier.padding(horizontal = 40.dp, vertical = 20.dp)) {
                        // Takes the same `stripFocus`, so the delayed focus request above lands
                        // here when this branch is composed.
                        TvPlayerStrip(
                            player = app.player,
                            info = app.info,
                            meters = app.meters,
                            onOpenSource = onOpenSource,
                            onOpen = {},
                            titleFocus = stripFocus,
                        )
                    }
                }
            }
        }
    }
}
