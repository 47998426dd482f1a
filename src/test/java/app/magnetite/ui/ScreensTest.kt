package app.magnetite.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.magnetite.Host
import app.magnetite.MagnetiteApp
import app.magnetite.MainActivity
import app.magnetite.StubServer
import app.magnetite.player.PlaySource
import app.magnetite.player.PlaybackService
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock

/**
 * The phone screens' jobs (album, action sheet, edit, search, truth, shared, playlists, mini
 * player and Now Playing), driven through MainActivity against the stub server.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ScreensTest {
    // Effects resume on the main thread after an Api call, as in the app, so they may touch the
    // player.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())
    private val app = ApplicationProvider.getApplicationContext<MagnetiteApp>()
    private var service: ServiceController<PlaybackService>? = null
    private var screen: ActivityScenario<MainActivity>? = null

    @Before fun host() { service = Host.start(app) }
    /**
     * The activity closes first, then the player is released, then the service ends; a player left
     * playing binds to the service in the next test.
     */
    @After fun end() {
        screen?.close()
        app.player.player.release()
        Host.end(service)
    }

    /** Signs in as [user] (after [setUp] with the Api) and starts MainActivity on the library. */
    private fun start(stub: StubServer, user: String = "alice", setUp: suspend () -> Unit = {}) {
        // setUp always runs signed in as alice, whoever [user] is, so the shares, folders and
        // files it makes are hers; the second sign-in then switches to [user].
        runBlocking {
            app.api.signIn(stub.url, "alice", "secret")
            setUp()
            app.api.signIn(stub.url, user, "secret")
            // No meter: the mini player shows the cover, which keeps still, so Compose can go
            // idle while music plays (StartTest drives the meters).
            app.api.saveMeters(emptyList())
        }
        // A device has been up for longer than the 400 ms after a drag in which the library
        // ignores taps; Robolectric's clock starts near 0.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        // Launched only after sign-in, so it opens on the library, whose first album is Night
        // Signals.
        screen = ActivityScenario.launch(MainActivity::class.java)
        waitFor("Night Signals")
    }

    /**
     * Substring match over every node, so "Slow Bloom" also counts a note or title that contains
     * it.
     */
    private fun has(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /** Lets the app's effects, the main looper and the player run until [done]. */
    private fun waitUntil(done: () -> Boolean) = rule.waitUntil(10_000) { Host.run(20); done() }
    private fun waitFor(text: String) = waitUntil { has(text) }
    private fun waitGone(text: String) = waitUntil { !has(text) }
    /**
     * The first substring match; it fails when nothing matches.
     */
    private fun node(text: String) = rule.onAllNodes(hasText(text, substring = true))[0]
    /**
     * Whole-text match, unlike [node]: tap("Delete…") skips "Delete", and tap("Rock") skips "Moved
     * to Rock.".
     */
    private fun tap(text: String) = rule.onAllNodes(hasText(text))[0].performClick()
    private fun openAlbum(title: String) { node(title).performClick(); waitFor("tracks ·") }

    /** Picks an item of the sheet that a long press on [track] opens, and waits for [note]. */
    private fun act(track: String, item: String, note: String) {
        node(track).performTouchInput { longClick() }
        tap(item)
        waitFor(note)
        // Each action ends in a note dialog, which has to be dismissed before the next long press.
        tap("OK")
    }

    /**
     * Only the first page of albums is searched; first throws when the title isn't on it.
     */
    private suspend fun albumId(title: String) = app.api.albums(1).data.first { it.title == title }.id

    /** Texts of [titles] in the order the screen shows them, top first. */
    private fun order(titles: List<String>) = titles.sortedBy { node(it).fetchSemanticsNode().boundsInRoot.top }

    /** The activity's window with any dialog over it, dimmed as the system does. */
    private fun shot(name: String) {
        // The player and effects get a turn first, so the frame drawn is the settled one.
        Host.run(100)
        rule.waitForIdle()
        val g = Class.forName("android.view.WindowManagerGlobal")
        @Suppress("UNCHECKED_CAST")
        val views = g.getDeclaredField("mViews").apply { isAccessible = true }
            .get(g.getMethod("getInstance").invoke(null)) as List<View>
        // The first view is the activity's window; each later one is a dialog opened over it.
        val root = views.first()
        val b = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        root.draw(c)
        for (v in views.drop(1)) {
            // Alpha 150 of 255 is about 59% black, laid once under each dialog, so two dialogs dim
            // twice.
            c.drawColor(Color.argb(150, 0, 0, 0))
            c.save()
            // Dialogs are centred: a 900 px dialog on a 1080 px window is drawn 90 px in from the
            // left.
            c.translate((root.width - v.width) / 2f, (root.height - v.height) / 2f)
            v.draw(c)
            c.restore()
        }
        // Same name, same file: a later shot overwrites it.
        FileOutputStream(File("target/screens-$name.png")).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun trackSheetActs() = StubServer().use { stub ->
        start(stub)
        val id = runBlocking { albumId("Night Signals") }
        openAlbum("Night Signals")
        node("Slow Bloom").performTouchInput { longClick() }
        waitFor("Add to playlist…")
        shot("album-sheet")
        // A track has no folder of its own.
        assertFalse(has("Move to folder…"))
        tap("Close")
        act("Slow Bloom", "Analyse", "Analysis started.")
        act("Slow Bloom", "Share", "Shared.")
        // The sheet shows the state the reload brought.
        act("Slow Bloom", "Stop sharing", "No longer shared.")
        node("Slow Bloom").performTouchInput { longClick() }
        tap("Add to playlist…")
        waitFor("Test Tones")
        // Only one's own playlists take tracks.
        assertFalse(has("Loud Ones"))
        tap("Test Tones")
        waitFor("Added to Test Tones.")
        tap("OK")
        // Read back from the server, so these checks show what the sheet's actions saved, not what
        // the screen shows.
        val track = runBlocking { app.api.album(id) }.tracks.first { it.title == "Slow Bloom" }
        assertTrue(track.truth!!.analyzed)
        assertEquals(false, track.shared)
        val tones = runBlocking { app.api.playlists().first { it.name == "Test Tones" }.id }
        // A track added to a playlist goes to its end.
        assertEquals("Slow Bloom", runBlocking { app.api.playlist(tones) }.tracks.last().title)
        node("Slow Bloom").performTouchInput { longClick() }
        tap("Delete…")
        // Exact text, unlike the sheet's "Delete…": this is the confirming button.
        rule.onNodeWithText("Delete").performClick()
        waitFor("Deleted.")
        tap("OK")
        waitGone("Slow Bloom")
    }

    @Test fun albumSheetPlaysAndMoves() = StubServer().use { stub ->
        start(stub) { app.api.createFolder("Rock", null) }
        val id = runBlocking { albumId("Night Signals") }
        // Night Signals' menu comes first, as Night Signals is the first album listed.
        rule.onAllNodes(hasContentDescription("Album menu"))[0].performClick()
        tap("Move to folder…")
        waitFor("(top level)")
        tap("Rock")
        waitFor("Moved to Rock.")
        tap("OK")
        // single() also checks that setUp made exactly one folder.
        assertEquals(runBlocking { app.api.folders() }.single().id, runBlocking { app.api.album(id) }.folderId)
        // Into the closed folder, out of the top level.
        waitGone("Night Signals")
        assertTrue(has("Échos de Café"))
        rule.onAllNodes(hasContentDescription("Album menu"))[0].performClick()
        tap("Play")
        waitUntil { app.player.current != null }
        // An album plays from its first track, with the album to go back to.
        assertEquals("Café Lumière", app.player.title)
        assertEquals(PlaySource.Album(runBlocking { albumId("Échos de Café") }), app.player.origin())
    }

    @Test fun editedDetailsShowAfterSave() = StubServer().use { stub ->
        start(stub)
        openAlbum("Night Signals")
        node("Full Scale").performTouchInput { longClick() }
        tap("Edit…")
        waitFor("label")
        // Each field is found by the text it holds before the edit; onNode fails unless exactly
        // one field matches.
        rule.onNode(hasSetTextAction() and hasText("Night Signals")).performTextReplacement("Night Signals II")
        rule.onNode(hasSetTextAction() and hasText("2019")).performTextReplacement("2020-03-01")
        rule.onNode(hasSetTextAction() and hasText("Full Scale")).performTextReplacement("Full Scale Sine")
        shot("edit")
        tap("save")
        // Back on the album, loaded again from the server.
        waitFor("Full Scale Sine")
        // The date's year is what the album header shows: "2020-03-01" gives "2020 · 3 tracks".
        assertTrue(has("2020 · 3 tracks") && has("Night Signals II"))
    }

    /** The search requests the server has had so far. */
    private fun searches() = File("target/stub-server.log").readLines().filter { "/search?" in it }

    @Test fun searchFindsMoreOnRequest() = StubServer().use { stub ->
        start(stub) {
            // 21 more tracks on Night Signals make 24, over the server's page of 20; the server
            // reads its folder again after a delete.
            val dir = File(stub.music, "Aurora Lane/Night Signals (2019)")
            // n runs 4..24, which makes 21 copies named "04 Echo 04.wav" to "24 Echo 24.wav": 3 +
            // 21 = 24 tracks.
            for (n in 4..24) File(dir, "01 Full Scale.wav").copyTo(File(dir, "%02d Echo %02d.wav".format(n, n)))
            // A delete makes the server read its folder again, so it finds the copies.
            app.api.deleteTrack(app.api.album(albumId("Low Light")).tracks.first().id)
        }
        rule.onNodeWithContentDescription("Search").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("night")
        waitFor("more…")
        shot("search")
        // A second tap while the page loads asks for nothing more.
        val more = node("more…").fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        rule.runOnUiThread { more(); more() }
        waitGone("more…")
        // The album, then 20 + 4 tracks.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(24)
        waitFor("Echo 24")
        node("Echo 24").performClick()
        waitUntil { app.player.title == "Echo 24" }
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        waitFor("▸ ")
        node("▸ ").performClick()
        // The album opened from search counts all 24 tracks, copies included.
        waitFor("24 tracks")
    }

    @Test fun searchWaitsForTwoStillCharacters() = StubServer().use { stub ->
        start(stub)
        rule.onNodeWithContentDescription("Search").performClick()
        // The log holds the requests of earlier tests too, so counts are taken from here on.
        val before = searches().size
        val field = rule.onNode(hasSetTextAction()).assertExists()
        // Typing at 100 ms a key sends nothing until the text has held still for 250 ms.
        rule.mainClock.autoAdvance = false
        for (c in "Nigh") {
            field.performTextInput(c.toString())
            rule.mainClock.advanceTimeBy(100)
        }
        // The last key was at 400 ms; at 100 + 100 = 200 ms of stillness nothing is sent yet.
        rule.mainClock.advanceTimeBy(100)
        // Real time for a request, if one were sent, to reach the server and its log.
        Host.run(300)
        assertEquals(0, searches().size - before)
        // 300 ms still, past the 250 ms, so the search goes out once.
        rule.mainClock.advanceTimeBy(100)
        Host.run(300)
        assertEquals(listOf("GET /api/v1/search?q=Nigh&page=1 200"), searches().drop(before))
        // Back on, or the waits below would never see Compose's time move.
        rule.mainClock.autoAdvance = true
        waitFor("Night Signals")
        // Under two characters once trimmed, nothing is sent and the results go.
        field.performTextReplacement("N ")
        waitGone("Night Signals")
        Host.run(500)
        assertEquals(1, searches().size - before)
        // Out by Back: a search field that still has focus when the activity closes keeps Compose
        // busy into the next test under Robolectric.
        rule.onNodeWithContentDescription("Back").performClick()
        waitFor("Library")
    }

    @Test fun truthSortsAndFilters() = StubServer().use { stub ->
        start(stub) {
            // Three whole albums plus one track of Magnet Works make the 8 files.
            for (a in listOf("Night Signals", "Low Light", "Échos de Café")) app.api.analyse(albumId(a))
            app.api.analyse(trackId = app.api.album(albumId("Magnet Works")).tracks.last().id)
        }
        rule.onNodeWithContentDescription("Menu").performClick()
        tap("Truth")
        waitFor("Files (8)")
        shot("truth")
        val titles = listOf("Afterglow", "Brickwall", "Café Lumière", "Dim", "Déjà Vu", "Full Scale", "Hot Master", "Slow Bloom")
        // Findings: problems outweigh warnings, then more findings, then lower DR, then the title.
        assertEquals(listOf("Hot Master", "Brickwall", "Full Scale", "Dim", "Afterglow", "Déjà Vu", "Café Lumière",
            "Slow Bloom"), order(titles))
        // The label shows the current sort and changes with each tap; the cycle ends at title,
        // then comes back to findings.
        tap("sort: findings")
        assertEquals(listOf("Brickwall", "Full Scale", "Hot Master", "Dim", "Afterglow", "Déjà Vu", "Café Lumière",
            "Slow Bloom"), order(titles))
        tap("sort: DR")
        assertEquals(listOf("Brickwall", "Hot Master", "Full Scale", "Slow Bloom", "Déjà Vu", "Afterglow", "Café Lumière",
            "Dim"), order(titles))
        tap("sort: loudness")
        assertEquals(listOf("Hot Master", "Full Scale", "Brickwall", "Slow Bloom", "Déjà Vu", "Afterglow", "Café Lumière",
            "Dim"), order(titles))
        tap("sort: peak")
        assertEquals(titles, order(titles))
        tap("sort: title")
        // Back at findings, only tracks with a problem or a warning: a note alone doesn't count.
        tap("[ ] only !")
        waitFor("Files (6)")
        // Titles filtered out no longer exist on screen, so only those still shown are ordered.
        assertEquals(listOf("Hot Master", "Brickwall", "Full Scale", "Dim", "Afterglow", "Déjà Vu"),
            order(titles.filter { has(it) }))
    }

    @Test fun sharedShowsWhatOthersShare() = StubServer().use { stub ->
        start(stub, "bob") {
            app.api.share("albums", albumId("Low Light"), true)
            // Index 1 is Night Signals' second track, Slow Bloom, opened below.
            app.api.share("tracks", app.api.album(albumId("Night Signals")).tracks[1].id, true)
        }
        tap("Shared")
        waitFor("from alice")
        node("Morning Mix").performClick()
        waitFor("Morning Mix (3)")
        rule.onNodeWithContentDescription("Back").performClick()
        node("Low Light").performClick()
        waitFor("2 tracks")
        rule.onNodeWithContentDescription("Back").performClick()
        node("Slow Bloom").performClick()
        waitUntil { app.player.current != null }
        assertEquals("Slow Bloom", app.player.title)
    }

    @Test fun ownPlaylistReordersByDrag() = StubServer().use { stub ->
        start(stub)
        tap("Playlists")
        waitFor("3 tracks · shared · from bob")
        node("Loud Ones").performClick()
        waitFor("Loud Ones (3)")
        // Another's playlist keeps its order.
        val loud = listOf("Hot Master", "Brickwall", "Drum Circle")
        // Another's playlist, so the drag must change nothing; half a second lets any reorder
        // show.
        Host.drag(node("Hot Master"), node("Drum Circle"))
        Host.run(500)
        assertEquals(loud, order(loud))
        rule.onNodeWithContentDescription("Back").performClick()
        node("Test Tones").performClick()
        waitFor("Test Tones (4)")
        val id = runBlocking { app.api.playlists().first { it.name == "Test Tones" }.id }
        Host.drag(node("Full Scale"), node("Padded Depth"))
        val moved = listOf("Hot Master", "Padded Depth", "Full Scale", "Brickwall")
        // The new order is waited for on the server, since the drag is saved there.
        waitUntil { runBlocking { app.api.playlist(id) }.tracks.map { it.title } == moved }
        assertEquals(moved, order(moved))
        node("Full Scale").performClick()
        waitUntil { app.player.current != null }
        assertEquals(PlaySource.Playlist(id), app.player.origin())
    }

    @Test fun albumTrackPlaysInMiniPlayerAndNowPlaying() = StubServer().use { stub ->
        start(stub)
        openAlbum("Night Signals")
        node("Slow Bloom").performClick()
        // The album's queue, from the tapped track on, with the album to go back to; checked before
        // the 4-second track can end.
        waitUntil { app.player.title != null }
        assertEquals("Slow Bloom", app.player.title)
        assertEquals(PlaySource.Album(runBlocking { albumId("Night Signals") }), app.player.origin())
        waitUntil { app.player.isPlaying }
        // Away from the album, so the controls below are the mini player's.
        tap("Playlists")
        rule.onNodeWithContentDescription("Pause").performClick()
        waitUntil { !app.player.isPlaying }
        rule.onNodeWithContentDescription("Next").performClick()
        waitUntil { app.player.title == "Hot Master" }
        // A tap at three quarters of the seek bar, which runs along the mini player's top.
        val text = node("Hot Master").fetchSemanticsNode().boundsInRoot
        val dp = app.resources.displayMetrics.density
        // The row is at least 52 dp, taller if the text is; the bar sits 9 dp above the row's top.
        // With density 2 and a 40 px text centred at 1700: row = max(104, 40) = 104, bar = 1700 −
        // 52 − 18 = 1630.
        val row = maxOf(52 * dp, text.height)
        val bar = text.center.y - row / 2 - 9 * dp
        rule.onRoot().performTouchInput { click(Offset(width * 0.75f, bar)) }
        waitUntil { app.player.positionMs in 2000..2500 }
        // Back to the 4-second track, whose length the bar then measures by.
        rule.onNodeWithContentDescription("Previous").performClick()
        // Past 3500 ms only once the player knows the new track's length, so the next tap is
        // scaled by it.
        waitUntil { app.player.title == "Slow Bloom" && app.player.durationMs > 3500 }
        rule.onRoot().performTouchInput { click(Offset(width * 0.75f, bar)) }
        // 0.75 × 4000 ms = 3000 ms, inside 2800..3400.
        waitUntil { app.player.positionMs in 2800..3400 }
        rule.onNodeWithContentDescription("Next").performClick()
        waitUntil { app.player.title == "Hot Master" }
        // The title goes back to where the music came from.
        node("Hot Master").performClick()
        waitFor("Night Signals — Aurora Lane")
        // The cover beside it opens Now Playing.
        rule.onNode(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)
            and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)).performClick()
        waitFor("Now playing")
        shot("now-playing")
        // Left alone for 3 s the chrome goes, and a touch brings it back.
        waitGone("Now playing")
        rule.onRoot().performTouchInput { click(Offset(10f, 10f)) }
        waitFor("Now playing")
        // So does a press on the cover, which takes it.
        waitGone("Now playing")
        val cover = rule.onNode(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)
            and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription))
        cover.performTouchInput { down(center) }
        waitFor("Now playing")
        // Cancelled, the press never becomes a click.
        cover.performTouchInput { cancel() }
        // Now Playing's Back is the last in the tree, drawn over the screen's own.
        rule.onAllNodes(hasContentDescription("Back")).onLast().performClick()
        waitGone("Now playing")
        // An album gone from the server opens as its error, not as the album shown before.
        rule.onNodeWithContentDescription("Back").performClick()
        openAlbum("Low Light")
        runBlocking { app.api.deleteAlbum(albumId("Night Signals")) }
        // The title leads to Night Signals, just deleted on the server.
        node("Hot Master").performClick()
        waitFor("No such album.")
        assertFalse(has("Afterglow"))
    }
}
