package app.magnetite.ui

import android.app.UiModeManager
import android.content.res.Configuration
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
import app.magnetite.Host
import app.magnetite.MagnetiteApp
import app.magnetite.MainActivity
import app.magnetite.StubServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The TV layout from MainActivity, driven by D-pad keys against the stub server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TvTest {
    // Effects resume on the main thread after an Api call, as in the app: Compose moves the
    // view's focus as it applies their changes, which only the main thread may do.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher()).also {
        // Set as the rule is made, before it launches MainActivity, so the activity starts in the
        // TV layout.
        RuntimeEnvironment.setQualifiers("+land-television")
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager::class.java))
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
    }

    /**
     * Always at least one step; Compose's clock moves 20 ms a step, whatever real time passes.
     */
    private fun run(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            rule.mainClock.advanceTimeBy(20)
            Host.run(20)
        } while (System.currentTimeMillis() < end)
    }

    private fun shot(name: String) {
        run(50)
        Host.save(rule.activity.window.decorView, "target/tv-$name.png")
    }

    /**
     * Every window's semantics nodes, dialogs' too, read from their views: the rule's readers wait
     * for idle first, which a dialog with a text field never reaches under Robolectric in a window
     * 340 dp wide or more (its issue #8460).
     */
    private fun nodes(): List<SemanticsNode> {
        fun roots(v: View): List<RootForTest> =
            if (v is RootForTest) listOf(v) else (v as? ViewGroup)?.children?.flatMap { roots(it) }?.toList().orEmpty()
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        // windowViews includes dialogs' windows, unlike the rule's own readers.
        return WindowManagerGlobal.getInstance().windowViews.flatMap { roots(it) }.flatMap { all(it.semanticsOwner.rootSemanticsNode) }
    }

    private fun SemanticsNode.texts() = config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text }

    private fun texts(): List<String> = nodes().flatMap { it.texts() }

    private fun waitFor(text: String) = Host.waitFor(text) {
        run(20)
        texts().any { text in it }
    }

    @OptIn(ExperimentalTestApi::class)
    private fun key(keys: List<Key>) = keys.forEach { k ->
        rule.onRoot().performKeyInput { pressKey(k) }
        run(40)
    }

    /** Calls the stub's API as alice, for what the TV offers no way to set up here. */
    private fun call(url: String, method: String, path: String, body: String, token: String? = null): String {
        // doOutput makes every call send a body, PUT included.
        val c = URL("$url/api/v1$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        c.outputStream.use { it.write(body.toByteArray()) }
        // inputStream throws on a status of 400 or more, so a failed call ends the test here.
        return c.inputStream.bufferedReader().readText()
    }

    /**
     * Expects exactly one space after the colon and a value of word characters; !! fails if the
     * key isn't found.
     */
    private fun id(json: String, key: String) = Regex("\"$key\": \"?(\\w+)").find(json)!!.groupValues[1]

    /** Signs in by a code approved on the stub's page, the TV's own way. */
    private fun signIn(url: String) {
        assertEquals(200, approve(url, requestCode(url)))
        waitFor("Low Light")
    }

    /**
     * Focused nodes of every window, joined: with a dialog open this holds the activity's tile and
     * the dialog's item.
     */
    private fun focusedText() = nodes().filter { it.config.getOrElse(SemanticsProperties.Focused) { false } }
        .joinToString { it.texts().joinToString() }

    /** Posts [form] to the stub's approval page, as the user's phone would. */
    private fun approve(url: String, code: String): Int {
        val c = URL("$url/link").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        val form = mapOf("code" to code, "username" to "alice", "password" to "secret")
            .entries.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
        c.outputStream.use { it.write(form.toByteArray()) }
        // responseCode, unlike inputStream, returns an error status without throwing.
        return c.responseCode
    }

    /**
     * A remote's first key press takes a device out of touch mode, and a window opened after it starts
     * with its first item focused; Robolectric's keys skip that step, for each window.
     */
    private fun leaveTouchMode(window: View = rule.activity.window.decorView) {
        val root = window.javaClass.getMethod("getViewRootImpl").invoke(window)
        root.javaClass.getDeclaredMethod("ensureTouchModeLocally", Boolean::class.java)
            .apply { isAccessible = true }.invoke(root, false)
    }

    /**
     * Sends the remote's key [code], each event to the window on top when it is sent (the activity's,
     * or a dialog's): on a device that window has the focus, which Robolectric never moves. Held for
     * [holdMs], it repeats every 50 ms after 500 ms, the first repeat flagged long, as on a device.
     * A dialog just closed leaves the windows at the next frame, so one runs first.
     */
    private fun press(code: Int, holdMs: Long = 0) {
        // A dialog just closed leaves the window list at the next frame, which this gives time
        // for.
        run(40)
        // Down, repeats and up all share this down time, as one press does.
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, repeat: Int = 0, flags: Int = 0) = rule.runOnUiThread {
            val window = WindowManagerGlobal.getInstance().windowViews.last()
            leaveTouchMode(window)
            window.dispatchKeyEvent(KeyEvent(down, SystemClock.uptimeMillis(), action, code, repeat, 0, 0, 0, flags))
        }
        send(KeyEvent.ACTION_DOWN)
        if (holdMs > 0) run(500)
        // holdMs 1200: 500 ms, then (1200 − 500) / 50 = 14 repeats, the first flagged long. holdMs
        // 0: the range 1..−10 is empty, so only down and up.
        for (n in 1..(holdMs - 500) / 50) {
            send(KeyEvent.ACTION_DOWN, n.toInt(), if (n == 1L) KeyEvent.FLAG_LONG_PRESS else 0)
            run(50)
        }
        send(KeyEvent.ACTION_UP)
        run(40)
    }

    /** The first node, in any window, with the text [text]. */
    private fun node(text: String) = nodes().first { text in it.texts() }

    /** Runs the click of the node with the text [text], as the centre key on it would. */
    private fun click(text: String) = node(text).config[SemanticsActions.OnClick].action!!()

    /** Puts [text] into the one text field on screen, as the TV's keyboard would. */
    private fun type(text: String) =
        nodes().single { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))

    private val userCode = Regex("^[A-Z0-9]{4}-[A-Z0-9]{4}$")

    /** Asks for a code by D-pad from the server field and waits until it shows. */
    private fun requestCode(url: String): String {
        rule.onNodeWithText("Server (https://…)").performTextReplacement(url)
        rule.onNodeWithText("Server (https://…)").performSemanticsAction(SemanticsActions.RequestFocus)
        // Down from the server field must reach the code button, checked next.
        key(listOf(Key.DirectionDown))
        rule.onNodeWithText("Sign in with a code").assertIsFocused()
        key(listOf(Key.DirectionCenter))
        Host.waitFor("code") { run(20); texts().any { userCode.matches(it) } }
        return texts().first { userCode.matches(it) }
    }

    @Test fun signInByCode() {
        shot("start")
        leaveTouchMode()
        // A short code lifetime lets the first code expire while the test waits.
        StubServer("--code-ttl", "3", "--interval", "1").use { stub ->
            requestCode(stub.url)
            shot("code")
            waitFor("The code expired")
            val code = requestCode(stub.url)
            assertEquals(200, approve(stub.url, code))
            waitFor("Night Signals")
            shot("library")
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test fun folderGrid() {
        shot("start")
        leaveTouchMode()
        StubServer("--interval", "1").use { stub ->
            val token = id(call(stub.url, "POST", "/token", "{\"username\":\"alice\",\"password\":\"secret\"}"), "token")
            val live = id(call(stub.url, "POST", "/folders", "{\"name\":\"Live\",\"parent_id\":null}", token), "id")
            val old = id(call(stub.url, "POST", "/folders", "{\"name\":\"Old\",\"parent_id\":$live}", token), "id")
            // Live at the top, Old inside it, and album 1 inside Old, so Live's tile comes first
            // and Low Light stays out of Live.
            call(stub.url, "PUT", "/albums/1/folder", "{\"folder_id\":$old}", token)
            signIn(stub.url)
            run(500)
            assertEquals("Live", focusedText())
            key(listOf(Key.DirectionCenter))
            waitFor("Old")
            rule.onNodeWithText("← Back").assertExists()
            assertEquals(0, rule.onAllNodes(hasText("Low Light")).fetchSemanticsNodes().size)
            shot("live")
            // The remote's Back reaches the activity, not Compose's focused node.
            rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            waitFor("Low Light")
            rule.onNodeWithText("← Back").assertDoesNotExist()
        }
    }

    @Test fun tileMenuByLongPress() {
        run(50)
        leaveTouchMode()
        val app = rule.activity.application as MagnetiteApp
        // Started here only because this test plays music.
        val service = Host.start(app)
        StubServer("--interval", "1").use { stub ->
            signIn(stub.url)
            run(500)
            assertEquals("Night Signals, Aurora Lane", focusedText())
            // Counted from the log, which earlier tests also wrote to.
            fun streams() = File("target/stub-server.log").readLines().count { "/stream" in it }
            val before = streams()
            // 1200 ms is held past 500 ms, so the press counts as long and opens the menu.
            press(KeyEvent.KEYCODE_DPAD_CENTER, holdMs = 1200)
            waitFor("Add to playlist…")
            // The menu is a dialog, a window of its own: the remote's keys went there once it showed.
            assertEquals("Night Signals, Aurora Lane, Play", focusedText())
            Host.save((node("Play").root as View).rootView, "target/tv-tile-menu.png")
            press(KeyEvent.KEYCODE_DPAD_CENTER)
            Host.waitFor("a stream") { run(20); streams() > before }
            // The album from its first track, in the player strip.
            waitFor("Full Scale")
            shot("tile-play")
        }
        // A player left playing binds to the service in the next test.
        app.player.player.release()
        Host.end(service)
    }

    @Test fun folderDialogs() {
        run(50)
        leaveTouchMode()
        StubServer("--interval", "1").use { stub ->
            val token = id(call(stub.url, "POST", "/token", "{\"username\":\"alice\",\"password\":\"secret\"}"), "token")
            call(stub.url, "POST", "/folders", "{\"name\":\"Live\",\"parent_id\":null}", token)
            signIn(stub.url)
            run(500)
            val api = (rule.activity.application as MagnetiteApp).api
            fun folders() = runBlocking { api.folders() }.map { it.name }
            click("+ Folder")
            waitFor("New folder")
            // Save stays disabled while the name is empty.
            assertTrue(SemanticsProperties.Disabled in node("Save").config)
            // Differs from "Live" only in case, and is still refused as a duplicate.
            type("live")
            // The typed name reaches the dialog's state before Save is clicked.
            run(100)
            click("Save")
            waitFor("There is already a folder with that name here.")
            click("Cancel")
            assertEquals("Live", focusedText())
            press(KeyEvent.KEYCODE_DPAD_CENTER, holdMs = 1200)
            waitFor("New subfolder")
            click("Rename")
            waitFor("Rename folder")
            type("Concerts")
            run(100)
            click("Save")
            // Both the server's rename and the dialog's closing are waited for.
            Host.waitFor("the rename") { run(20); folders() == listOf("Concerts") && "Rename folder" !in texts() }
            press(KeyEvent.KEYCODE_DPAD_CENTER, holdMs = 1200)
            waitFor("New subfolder")
            click("Delete")
            waitFor("Delete \"Concerts\"?")
            click("Delete")
            Host.waitFor("the delete") { run(20); folders().isEmpty() && texts().none { "Concerts" in it } }
            // The grid loses its focused tile here; a test that ends before that settles leaves the
            // next one's Compose never idle (seen, cause not found).
            run(1000)
        }
    }
}
