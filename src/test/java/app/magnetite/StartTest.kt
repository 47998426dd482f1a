package app.magnetite

import android.app.UiModeManager
import android.content.res.Configuration
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start: MainActivity against the stub server, signed in through the login screen
 * as a user would, with a screenshot of each screen it reaches. `-Dtv=true` starts the TV layout.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartTest {
    /**
     * Read once per test instance from the JVM property.
     */
    private val tv = System.getProperty("tv") == "true"
    @get:Rule val rule = createAndroidComposeRule<MainActivity>().also {
        if (tv) {
            // Runs while the rule is built, before it launches the activity, so the activity
            // starts with TV qualifiers and the TV UI mode. "+" adds these to @Config's
            // qualifiers.
            RuntimeEnvironment.setQualifiers("+w960dp-h540dp-land-television")
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager::class.java))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        }
    }

    /** Runs the app for [ms] of wall time, frames included, as a device would. */
    private fun run(ms: Long) {
        val end = System.currentTimeMillis() + ms
        var last = System.currentTimeMillis()
        do {
            Thread.sleep(10)
            val now = System.currentTimeMillis()
            // Compose's frames and the looper's clock, which the player's thread keeps time by.
            val step = minOf(now - last, 32)
            rule.mainClock.advanceTimeBy(step)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(step))
            // A device draws each frame; Robolectric's window draws none, and the meters move
            // their needles as they draw.
            Host.draw(rule.activity.window.decorView)
            last = now
        } while (now < end)
    }

    private fun shot(name: String) {
        // Lets pending frames and layout settle so the screenshot matches the current state.
        run(50)
        val f = Host.save(rule.activity.window.decorView, "target/start-$name.png")
        println("screenshot: ${f.absolutePath}")
    }

    private fun waitFor(text: String) = Host.waitFor(text) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun start() {
        val service = Host.start(RuntimeEnvironment.getApplication())
        StubServer().use { stub ->
            rule.onNodeWithText("Server (https://…)").performTextReplacement(stub.url)
            // On TV the username and password fields come after this choice.
            if (tv) rule.onNodeWithText("Use username and password").performClick()
            rule.onNodeWithText("Username").performTextReplacement("alice")
            rule.onNodeWithText("Password").performTextInput("secret")
            shot("login")
            rule.onNodeWithText("Sign in").performClick()
            waitFor("Night Signals")
            shot("library")
            rule.onNodeWithText("Night Signals", substring = true).performClick()
            waitFor("Full Scale")
            shot("album")
            // From here the meters draw every frame: frames follow the wall clock, not Compose's idling.
            rule.mainClock.autoAdvance = false
            rule.onAllNodes(hasText("Full Scale", substring = true))[0].performClick()
            Host.waitFor("the mini player") {
                // With auto-advance off, nothing progresses unless run() is called inside the
                // wait.
                run(20)
                rule.onAllNodes(hasContentDescription("Previous")).fetchSemanticsNodes().isNotEmpty()
            }
            // On the phone the meter beside the mini player's controls opens Now Playing; the TV
            // shows the track in its player strip.
            if (!tv) {
                val prev = rule.onNodeWithContentDescription("Previous").fetchSemanticsNode().boundsInRoot
                // x = 60 lands left of Previous, on the meter, at the controls' height.
                rule.onRoot().performTouchInput { click(Offset(60f, prev.center.y)) }
            }
            // Two frames about a second apart as the album plays on: Full Scale's steady sine, then
            // the first plucked note of the next track.
            val player = (rule.activity.application as MagnetiteApp).player
            Host.waitFor("two seconds of Full Scale") { run(20); player.player.currentPosition >= 2000 }
            shot(if (tv) "playing" else "now-playing-1")
            if (!tv) {
                // 100 ms into the next track confirms it is playing, not just queued.
                Host.waitFor("the next track") { run(20); player.title == "Slow Bloom" && player.player.currentPosition >= 100 }
                shot("now-playing-2")
            }
        }
        Host.end(service)
    }
}
