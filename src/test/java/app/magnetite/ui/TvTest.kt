package app.magnetite.ui

import android.app.UiModeManager
import android.content.res.Configuration
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import app.magnetite.Host
import app.magnetite.MainActivity
import app.magnetite.StubServer
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.junit.Assert.assertEquals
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
    @get:Rule val rule = createAndroidComposeRule<MainActivity>().also {
        RuntimeEnvironment.setQualifiers("+land-television")
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager::class.java))
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
    }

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

    private fun texts(): List<String> = rule.onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes()
        .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { t -> t.text } }

    private fun waitFor(text: String) = Host.waitFor(text) {
        run(20)
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @OptIn(ExperimentalTestApi::class)
    private fun key(keys: List<Key>) = keys.forEach { k ->
        rule.onRoot().performKeyInput { pressKey(k) }
        run(40)
    }

    /** Calls the stub's API as alice, for what the TV offers no way to set up here. */
    private fun call(url: String, method: String, path: String, body: String, token: String? = null): String {
        val c = URL("$url/api/v1$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        c.outputStream.use { it.write(body.toByteArray()) }
        return c.inputStream.bufferedReader().readText()
    }

    private fun id(json: String, key: String) = Regex("\"$key\": \"?(\\w+)").find(json)!!.groupValues[1]

    /** Signs in by a code approved on the stub's page, the TV's own way. */
    private fun signIn(url: String) {
        assertEquals(200, approve(url, requestCode(url)))
        waitFor("Low Light")
    }

    private fun focusedText() = rule.onAllNodes(isFocused()).fetchSemanticsNodes()
        .joinToString { it.config.getOrElse(SemanticsProperties.Text) { emptyList() }.joinToString() }

    /** Posts [form] to the stub's approval page, as the user's phone would. */
    private fun approve(url: String, code: String): Int {
        val c = URL("$url/link").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        val form = mapOf("code" to code, "username" to "alice", "password" to "secret")
            .entries.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
        c.outputStream.use { it.write(form.toByteArray()) }
        return c.responseCode
    }

    /** A remote's first key press takes a device out of touch mode; Robolectric's keys skip that step. */
    private fun leaveTouchMode() {
        val root = rule.activity.window.decorView.let { it.javaClass.getMethod("getViewRootImpl").invoke(it) }
        root.javaClass.getDeclaredMethod("ensureTouchModeLocally", Boolean::class.java)
            .apply { isAccessible = true }.invoke(root, false)
    }

    private val userCode = Regex("^[A-Z0-9]{4}-[A-Z0-9]{4}$")

    /** Asks for a code by D-pad from the server field and waits until it shows. */
    private fun requestCode(url: String): String {
        rule.onNodeWithText("Server (https://…)").performTextReplacement(url)
        rule.onNodeWithText("Server (https://…)").performSemanticsAction(SemanticsActions.RequestFocus)
        key(listOf(Key.DirectionDown))
        rule.onNodeWithText("Sign in with a code").assertIsFocused()
        key(listOf(Key.DirectionCenter))
        Host.waitFor("code") { run(20); texts().any { userCode.matches(it) } }
        return texts().first { userCode.matches(it) }
    }

    @Test fun signInByCode() {
        shot("start")
        leaveTouchMode()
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
}
