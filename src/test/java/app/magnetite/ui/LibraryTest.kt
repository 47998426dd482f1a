package app.magnetite.ui

import android.graphics.drawable.ColorDrawable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.magnetite.Host
import app.magnetite.MagnetiteApp
import app.magnetite.MainActivity
import app.magnetite.StubServer
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The library's jobs on the phone layout, driven through MainActivity against the stub server.
 * No size qualifier: the folder dialogs' text field freezes Robolectric under one (#8460).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LibraryTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, because rule.activity exists only once the rule has started.
     */
    private val app get() = rule.activity.application as MagnetiteApp

    /**
     * Substring match, because labels carry prefixes such as "▸ " or added text.
     */
    private fun has(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(10_000) { has(text) }
    private fun waitGone(text: String) = rule.waitUntil(10_000) { !has(text) }

    /** Signs in as alice through the login screen. */
    private fun signIn(stub: StubServer, password: String = "secret") {
        rule.onNodeWithText("Server (https://…)").performTextReplacement(stub.url)
        rule.onNodeWithText("Username").performTextReplacement("alice")
        rule.onNodeWithText("Password").performTextReplacement(password)
        rule.onNodeWithText("Sign in").performClick()
    }

    /** Picks an entry of the library's top-bar menu. */
    private fun menu(item: String) {
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText(item).performClick()
    }

    private fun shot(name: String) {
        rule.waitForIdle()
        // Written under target/, one file per call.
        Host.save(rule.activity.window.decorView, "target/library-$name.png")
    }

    /** The status of a GET with [token]. */
    private fun status(stub: StubServer, path: String, token: String?): Int =
        (URL("${stub.url}/api/v1$path").openConnection() as HttpURLConnection)
            .apply { setRequestProperty("Authorization", "Bearer $token") }.responseCode

    @Test fun signInAndOut() = StubServer().use { stub ->
        signIn(stub, password = "wrong")
        waitFor("Wrong user name or password.")
        signIn(stub)
        waitFor("Night Signals")
        // Read before sign-out, which clears it from the session.
        val token = app.session.token
        menu("Sign out")
        waitFor("Sign in")
        // The token is revoked on the server, and the login screen offers the last name again.
        rule.waitUntil(10_000) { status(stub, "/me", token) == 401 }
        // The last username is prefilled on the login screen.
        rule.onNodeWithText("alice").assertExists()
        assertFalse(app.session.signedIn)
    }

    @Test fun createRenameDeleteFolder() = StubServer().use { stub ->
        signIn(stub)
        waitFor("Night Signals")
        menu("New folder")
        rule.onNodeWithText("Folder name").performTextInput("Rock")
        rule.onNodeWithText("Save").performClick()
        waitFor("▸ Rock")
        // A refused name keeps the dialog open with the server's message.
        menu("New folder")
        // Only the case differs from "Rock", and the stub refuses it.
        rule.onNodeWithText("Folder name").performTextInput("rock")
        rule.onNodeWithText("Save").performClick()
        waitFor("There is already a folder with that name here.")
        // Cancel leaves only Rock, so the single "Folder menu" lookups below find one node.
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithContentDescription("Folder menu").performClick()
        rule.onNodeWithText("Rename…").performClick()
        rule.onNodeWithText("Folder name").performTextReplacement("Jazz")
        rule.onNodeWithText("Save").performClick()
        waitFor("▸ Jazz")
        rule.onNodeWithContentDescription("Folder menu").performClick()
        rule.onNodeWithText("Delete…").performClick()
        rule.onNodeWithText("Delete").performClick()
        waitGone("▸ Jazz")
    }

    @Test fun dragMovesAlbumAndFolder() = StubServer().use { stub ->
        runBlocking {
            // Folders are made through the Api before signing in on screen, so the first list
            // already shows them.
            app.api.signIn(stub.url, "alice", "secret")
            app.api.createFolder("Rock", null)
            app.api.createFolder("Live", null)
        }
        signIn(stub)
        waitFor("Night Signals")
        Host.drag(rule.onNode(hasText("Night Signals", substring = true)), rule.onNodeWithText("▸ Rock"))
        // Into the closed folder, out of the top level, once the list has reloaded.
        rule.waitUntil(10_000) { has("Library (5)") && !has("Night Signals") }
        Host.drag(rule.onNode(hasText("▸ Live")), rule.onNodeWithText("▸ Rock"))
        waitGone("▸ Live")
        // Opens Rock, whose arrow turns to "▾" and shows Live and the album inside.
        rule.onNodeWithText("▸ Rock").performClick()
        waitFor("Night Signals")
        // A folder dropped into its own subtree is refused before any request.
        Host.drag(rule.onNode(hasText("▾ Rock")), rule.onNodeWithText("▸ Live"))
        // A refusal shows nothing to wait for, so a fixed pause gives any message time to appear.
        Thread.sleep(500)
        rule.waitForIdle()
        assertFalse(has("cannot move into itself"))
        // The server keeps Live under Rock, and Rock at the top.
        val folders = runBlocking { app.api.folders() }
        // Listed Live then Rock; Live's parent is folders[1], which is Rock.
        assertEquals(listOf("Live" to folders[1].id, "Rock" to null), folders.map { it.name to it.parentId })
        shot("tree")
    }

    @Test fun treeFlatAndInfoSaved() = StubServer().use { stub ->
        runBlocking {
            app.api.signIn(stub.url, "alice", "secret")
            app.api.createFolder("Rock", null)
            val album = app.api.albums(1).data.first { it.title == "Night Signals" }
            app.api.moveAlbum(album.id, app.api.folders().first().id)
        }
        signIn(stub)
        waitFor("Library (5)")
        rule.onNodeWithText("▸ Rock").assertExists()
        assertFalse(has("Night Signals"))
        menu("View: folders")
        waitFor("Night Signals")
        assertFalse(has("▸ Rock"))
        // The entry cycles the level and leaves the menu open.
        menu("Info: all")
        waitFor("Info: DR")
        shot("flat")
        // The save is sent after the menu change, so the server is polled until it holds both
        // values.
        rule.waitUntil(10_000) { runBlocking { app.api.me().ui }.let { it.info == 1 && it.flat } }
    }

    @Test fun themePickerAppliesAndKeepsLook() = StubServer().use { stub ->
        signIn(stub)
        waitFor("Night Signals")
        menu("Theme")
        rule.onNodeWithText("Paper & ink").performClick()
        rule.onNodeWithText("Close").performClick()
        rule.waitForIdle()
        // The window background takes the chosen look's color.
        assertEquals(0xFFF6F1E7.toInt(), (rule.activity.window.decorView.background as ColorDrawable).color)
        // A restart restores it from the device.
        Looking.current = looks[0]
        app.onCreate()
        assertEquals("paper-ink", Looking.current.id)
    }
}
