package app.magnetite.data

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.magnetite.MagnetiteApp
import app.magnetite.MainActivity
import app.magnetite.StubServer
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The saved sign-in across restarts, and what MainActivity does with it. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    // After an Api call an effect resumes on the test's (main) thread, as in the app; the rule's
    // default dispatcher would resume it on the IO thread, where the player may not be touched.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * The process-wide application; onCreate is called on it again to stand for a restart instead
     * of building a new one.
     */
    private val app = ApplicationProvider.getApplicationContext<MagnetiteApp>()

    /** A restart: the app builds its Session, Api and player again from what the device kept. */
    private fun restart() = app.onCreate()

    /**
     * Each test opens its own stub and closes it on return, so no server state carries into the
     * next test.
     */
    @Test fun survivesRestart() = StubServer().use { stub ->
        runBlocking { app.api.signIn(stub.url, "alice", "secret") }
        restart()
        // Read after the restart, so these values come from what the device kept, not from the
        // signIn call's memory.
        assertEquals(listOf(true, true, stub.url, "alice"),
            app.session.run { listOf(signedIn, usingSavedToken, serverUrl, username) })
        // The stub still knows the token, so the saved sign-in is accepted.
        assertTrue(runBlocking { app.api.checkSavedToken() })
        // Clearing forgets who, but keeps the server and the last name for the login screen.
        app.session.clear()
        restart()
        assertEquals(listOf(false, null, stub.url, "alice"),
            app.session.run { listOf(signedIn, username, serverUrl, lastUsername) })
        // A server out of reach has not rejected the token: the start goes on signed in.
        app.session.serverUrl = "http://127.0.0.1:1"
        // Port 1 on the loopback address gives no answer, so this checks the unreachable case, not
        // a refusal.
        assertTrue(runBlocking { app.api.checkSavedToken() })
    }

    @Test fun rejectedSavedTokenShowsLogin() = StubServer().use { stub ->
        app.session.serverUrl = stub.url
        // A token the stub never issued, so the server rejects it at start.
        app.session.token = "revoked"
        // Restart before launch, so MainActivity starts from the saved server and token set above.
        restart()
        ActivityScenario.launch(MainActivity::class.java).use {
            // The token check answers after launch, so the login screen is polled for, up to 10 s.
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("Sign in")).fetchSemanticsNodes().isNotEmpty() }
        }
        assertFalse(app.session.signedIn)
    }

    @Test fun signInLoadsSettings() = StubServer().use { stub ->
        runBlocking {
            app.api.signIn(stub.url, "alice", "secret")
            // These settings are saved to the account on the server, so a later sign-in from the
            // login screen can load them.
            app.api.saveUi(info = 0, flat = true)
            app.api.saveMeters(listOf("scope", "vu-leds"))
        }
        // Cleared before launch, so MainActivity opens on the login screen.
        app.session.clear()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Server (https://…)").performTextReplacement(stub.url)
            rule.onNodeWithText("Username").performTextReplacement("alice")
            rule.onNodeWithText("Password").performTextReplacement("secret")
            rule.onNodeWithText("Sign in").performClick()
            rule.waitUntil(10_000) { app.info == 0 }
            assertEquals(true to listOf("scope", "vu-leds"), app.flat to app.meters.toList())
        }
    }
}
