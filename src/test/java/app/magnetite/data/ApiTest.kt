/*
 * Tests the app's Api as MagnetiteApp builds it, against either the stub server or Local, a small
 * in-process HTTP server. Local replays queued answers and records each request, so tests can
 * check how error bodies become messages and the exact bodies sent. The stub server tests cover
 * sign-in, device linking, settings and folders. All tests share the application's session,
 * authVersion and player. After a failing call the main looper is idled, so any posted sign-out
 * has run before the assertions.
 */
package app.magnetite.data

import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.test.core.app.ApplicationProvider
import app.magnetite.MagnetiteApp
import app.magnetite.StubServer
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Api as MagnetiteApp builds and hooks it, against the stub server or a tiny local one. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val app = ApplicationProvider.getApplicationContext<MagnetiteApp>()

    /** Answers [answers] in turn (then 200 "{}"), and notes "METHOD path body" of each request. */
    private class Local(vararg answers: Pair<Int, String>) : Closeable {
        // The server's handler thread writes this while the test thread reads it, so it is a
        // thread-safe list.
        val seen = CopyOnWriteArrayList<String>()
        private val left = ArrayDeque(answers.toList())
        // Port 0 lets the system pick a free port, which url reads back.
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { x ->
                seen += "${x.requestMethod} ${x.requestURI} ${x.requestBody.readBytes().decodeToString()}"
                // Once the queue is empty, every later request gets 200 "{}". For example,
                // requestBodies queues nothing, so all six of its calls succeed with "{}".
                val (code, body) = synchronized(left) { left.removeFirstOrNull() } ?: (200 to "{}")
                // The length is the body's byte count, not its character count. It must match what
                // is written next.
                x.sendResponseHeaders(code, body.toByteArray().size.toLong())
                x.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
        val url = "http://127.0.0.1:${server.address.port}"
        override fun close() = server.stop(0)
    }

    /**
     * Returns the thrown ApiException, so callers can check its message and code.
     */
    private fun fails(block: suspend () -> Unit) = assertThrows(ApiException::class.java) { runBlocking { block() } }

    @Test fun errorMessages() = Local(
        401 to """{"message":"Wrong user name or password."}""",
        422 to """{"message":"The given data was invalid.","errors":{"name":["is taken"]}}""",
        404 to """{"message":"No such album.","error":"not_found"}""",
        400 to """{"error":"expired_token"}""",
        502 to "<html>Bad Gateway</html>",
    ).use { local ->
        // A failed sign-in is an ordinary error: it sends no stored token and signs nothing out.
        app.session.serverUrl = local.url
        app.session.token = "kept"
        val e = fails { app.api.signIn(local.url, "alice", "nope") }
        assertEquals("Wrong user name or password." to 401, e.message to e.code)
        // Runs anything the failed call posted to the main thread before authVersion and the token
        // are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, app.authVersion)
        assertEquals("kept", app.session.token)
        // errors, then message, then error, then "HTTP n".
        assertEquals("is taken", fails { app.api.me() }.message)
        assertEquals("No such album.", fails { app.api.me() }.message)
        assertEquals("expired_token", fails { app.api.me() }.message)
        assertEquals("HTTP 502", fails { app.api.me() }.message)
    }

    @Test fun unauthorizedSignsOutOnce() = StubServer().use { stub ->
        runBlocking { app.api.signIn(stub.url, "alice", "secret") }
        // A queued item makes the sign-out's effect on the player visible as a count of zero.
        app.player.player.addMediaItem(MediaItem.fromUri("${stub.url}/api/v1/tracks/1/stream"))
        app.session.token = "revoked"
        // A token the server rejects gives false here. In SessionTest, a server out of reach gives
        // true.
        assertFalse(runBlocking { app.api.checkSavedToken() })
        assertEquals(401, fails { app.api.me() }.code)
        shadowOf(Looper.getMainLooper()).idle()
        // Two rejected requests, one sign-out: player stopped, session cleared, authVersion bumped.
        assertEquals(1, app.authVersion)
        assertEquals(0, app.player.player.mediaItemCount)
        assertEquals(listOf(null, null, stub.url, "alice"),
            app.session.run { listOf(token, username, serverUrl, lastUsername) })
        // Signed out, a 401 carries no token and signs out nothing more.
        fails { app.api.me() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, app.authVersion)
    }

    @Test fun deviceLink() = StubServer().use { stub ->
        val code = runBlocking { app.api.startDeviceLink(stub.url) }
        // A code still waiting for approval gives null, not an error.
        assertNull(runBlocking { app.api.pollDeviceLink(code.deviceCode) })
        // Approve the code as the user would in a browser.
        (URL(code.verificationUrl).openConnection() as HttpURLConnection).run {
            doOutput = true
            outputStream.use { it.write("code=${code.userCode}&username=bob&password=secret".toByteArray()) }
            assertEquals(200, responseCode)
        }
        val signedIn = runBlocking { app.api.pollDeviceLink(code.deviceCode) }
        assertEquals("bob" to signedIn?.token, app.session.username to app.session.token)
        // A used code is no longer pending: that error is thrown, not taken for "keep polling".
        assertEquals("expired_token", fails { app.api.pollDeviceLink(code.deviceCode) }.message)
    }

    @Test fun requestBodies() = Local().use { local ->
        app.session.serverUrl = local.url
        runBlocking {
            // Each call sends only the fields it is given. createFolder leaves out parent_id when
            // it is null, but moveAlbum sends "folder_id":null explicitly.
            app.api.saveUi(info = 1)
            app.api.saveUi(flat = true)
            app.api.createFolder("A", null)
            app.api.createFolder("B", 3)
            app.api.moveAlbum(5, null)
            app.api.moveAlbum(5, 2)
        }
        assertEquals(listOf(
            """PUT /api/v1/settings/ui {"info":1}""",
            """PUT /api/v1/settings/ui {"flat":true}""",
            """POST /api/v1/folders {"name":"A"}""",
            """POST /api/v1/folders {"name":"B","parent_id":3}""",
            """PUT /api/v1/albums/5/folder {"folder_id":null}""",
            """PUT /api/v1/albums/5/folder {"folder_id":2}""",
        ), local.seen)
    }

    @Test fun settingsSaved() = StubServer().use { stub ->
        runBlocking { app.api.signIn(stub.url, "alice", "secret") }
        app.cycleInfo()
        app.toggleFlat()
        app.setMeters(listOf("scope"))
        val want = Me(listOf("scope"), UiSettings(info = 1, flat = true))
        // The app saves these settings in the background. The test polls me() for up to five
        // seconds, idling the main looper between tries so the posted saves can run.
        val until = System.currentTimeMillis() + 5000
        while (runBlocking { app.api.me() } != want && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(want, runBlocking { app.api.me() })
    }

    @Test fun moveFolder() = StubServer().use { stub ->
        runBlocking {
            app.api.signIn(stub.url, "alice", "secret")
            app.api.createFolder("Outer", null)
            app.api.createFolder("Inner", null)
            // Fetches the folder list again on every call, so parentId shows the server's state
            // after each move.
            suspend fun folder(name: String) = app.api.folders().first { it.name == name }
            val outer = folder("Outer").id
            app.api.moveFolder(folder("Inner").id, outer)
            assertEquals(outer, folder("Inner").parentId)
            // A null parent moves the folder back to the top level.
            app.api.moveFolder(folder("Inner").id, null)
            assertNull(folder("Inner").parentId)
        }
    }
}
