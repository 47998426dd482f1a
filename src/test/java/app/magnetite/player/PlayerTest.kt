package app.magnetite.player

import android.content.ComponentName
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import app.magnetite.MagnetiteApp
import app.magnetite.Host
import app.magnetite.Host.waitFor
import app.magnetite.StubServer
import app.magnetite.data.Album
import java.util.concurrent.Future
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf

/**
 * Playback against the stub server, through the app's own PlayerController and PlaybackService.
 * The stub answers a stream request without the Bearer token with 401, so any sound at all
 * means the header reached it.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val app = ApplicationProvider.getApplicationContext<MagnetiteApp>()
    private var service: ServiceController<PlaybackService>? = null

    /** Sessions register in a process-wide map, and a player left playing posts into the next test. */
    @After fun end() {
        // Released before the host ends, so this player posts nothing into the next test.
        app.player.player.release()
        Host.end(service)
    }

    /**
     * get() runs only once the future is done, so it returns at once.
     */
    private fun <T> await(f: Future<T>): T { waitFor("a future") { f.isDone }; return f.get() }

    /** Signs in as alice, with the playback service bound as on a device, and returns [title], by default the two-track album. */
    private fun start(stub: StubServer, title: String = "Échos de Café"): Album {
        service = Host.start(app)
        return runBlocking {
            app.api.signIn(stub.url, "alice", "secret")
            // Page 1 of the album list; first throws if no album there has [title].
            app.api.album(app.api.albums(1).data.first { it.title == title }.id)
        }
    }

    @Test fun playsAnAlbumAndMovesOn() = StubServer().use { stub ->
        val album = start(stub)
        // Destructuring needs at least two tracks, which this album has.
        val (first, second) = album.tracks
        val p = app.player
        // Taken before play, so a meter snapshot newer than this comes from this track and not
        // from an earlier test.
        val started = System.nanoTime()
        p.play(album.tracks, first, PlaySource.Album(album.id))
        // Runs what play posted to the main looper before the state is asserted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(first.title, p.title)
        assertEquals(first, p.current)
        assertEquals(PlaySource.Album(album.id), p.origin())
        // Without the Bearer header the stream fails here with "Response code: 401".
        waitFor("playing") { assertNull(p.player.playerError); p.isPlaying }
        // The meters read the sound now leaving the sink: this track's quiet chord, above silence.
        waitFor("the meters") { MeterTap.snapshot().let { it.atNanos > started && it.peakL > 0.02f && it.rmsR > 0.01f } }
        assertEquals(first, p.current)
        p.next()
        waitFor("the next track") { p.title == second.title }
        assertEquals(second, p.current)
        waitFor("playing it") { p.isPlaying }
    }

    /** 24-bit tracks, a 2-second one among them, play as 16-bit ones do. */
    @Test fun everyTrackOfA24BitAlbumPlays() = StubServer().use { stub ->
        val album = start(stub, "Magnet Works")
        for (t in album.tracks) {
            app.player.play(album.tracks, t, PlaySource.Album(album.id))
            // The error is checked on each poll, so a failure shows at once rather than as a
            // timeout. Past 300 ms means even the 2-second track has truly advanced.
            waitFor("${t.title} playing") { assertNull(app.player.player.playerError); app.player.title == t.title && app.player.player.currentPosition > 300 }
        }
    }

    @Test fun savedPlaybackReturnsUntilSignOut() = StubServer().use { stub ->
        val album = start(stub)
        val p = app.player
        // The second track, so a restore must bring back the place in the album, not just its
        // start.
        p.play(album.tracks, album.tracks[1], PlaySource.Album(album.id))
        waitFor("playing") { p.isPlaying && p.player.currentPosition > 300 }
        p.toggle()
        waitFor("paused") { !p.isPlaying }
        // A second controller on the same session stands for a restart and reads the saved
        // playback.
        val again = PlayerController(app, app.session)
        waitFor("restored") { again.current != null }
        assertEquals(album.tracks[1], again.current)
        assertEquals(album.tracks[1].title, again.title)
        assertEquals(PlaySource.Album(album.id), again.origin())
        // Above zero because the track played past 300 ms before the pause.
        assertTrue(again.positionMs > 0)
        // Each extra controller's player is released here; end() releases only app.player's.
        again.player.release()
        // Sign-out drops the saved playback, so the next controller must find none.
        p.signOut()
        val after = PlayerController(app, app.session)
        // Lets any restore posted to the main looper run before the nulls are asserted.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(after.current)
        assertNull(after.title)
        assertNull(after.origin())
        after.player.release()
    }

    @Test fun browseTreeListsTheLibraryAndATapPlaysTheAlbum() = StubServer().use { stub ->
        val album = start(stub)
        val folderId = runBlocking {
            app.api.createFolder("Tones", null)
            // single() holds because this test creates the only folder.
            app.api.folders().single().id.also { app.api.moveAlbum(album.id, it) }
        }
        val browser = await(MediaBrowser.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync())
        // Page 0 with up to 100 children, more than any node here holds.
        fun children(id: String) = await(browser.getChildren(id, 0, 100, null)).value!!.map { it.mediaId }
        assertEquals(listOf(LibraryTree.LIBRARY, LibraryTree.PLAYLISTS, LibraryTree.SHARED), children(await(browser.getLibraryRoot(null)).value!!.mediaId))
        val top = children(LibraryTree.LIBRARY)
        assertEquals("folder:$folderId", top.first())
        // The four other albums stay at the top level; the moved one appears only inside its
        // folder.
        assertEquals(4, top.count { it.startsWith("album:") })
        assertTrue("album:${album.id}" !in top)
        assertEquals(listOf("album:${album.id}"), children("folder:$folderId"))
        val tracks = children("album:${album.id}")
        // Track children use the bare track id, the same form the tap below sends.
        assertEquals(album.tracks.map { it.id.toString() }, tracks)
        // A tapped track comes as a bare id; the service expands it into its album from there.
        browser.setMediaItem(MediaItem.Builder().setMediaId(tracks[1]).build())
        browser.prepare()
        browser.play()
        waitFor("the tapped track") { app.player.title == album.tracks[1].title }
        // Expanded into the album's two items, with the tapped one current.
        assertEquals(2, app.player.player.mediaItemCount)
        assertEquals(1, app.player.player.currentMediaItemIndex)
        browser.release()
    }
}
