/*
 * Signs in through the app's form against a local stub server, then waits until the account's
 * default meter set has loaded and the Meters button is shown. It then picks two meters in the
 * picker and reads the account back over HTTP. The test passes only when the server's stored list
 * is the default followed by the picks, in that order.
 */
package app.magnetite.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.magnetite.MagnetiteApp
import app.magnetite.MainActivity
import app.magnetite.StubServer
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The meter picker, opened from the library's top bar, saves the chosen set to the account. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MeterPickerTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun pickedMetersAreSavedToTheServer() {
        StubServer().use { stub ->
            val app = rule.activity.application as MagnetiteApp
            // Replaces whatever the server field already holds, so that sign-in goes to the stub.
            rule.onNodeWithText("Server (https://…)").performTextReplacement(stub.url)
            rule.onNodeWithText("Username").performTextInput("alice")
            rule.onNodeWithText("Password").performTextInput("secret")
            rule.onNodeWithText("Sign in").performClick()
            // The account's saved set (the server's default) is loaded after sign-in.
            rule.waitUntil(10_000) {
                // Both conditions must hold before the click below: the loaded set matches the
                // server default, and the top-bar button exists.
                app.meters.toList() == listOf("vu-wide") &&
                    rule.onAllNodesWithContentDescription("Meters").fetchSemanticsNodes().isNotEmpty()
            }
            rule.onNodeWithContentDescription("Meters").performClick()
            // Scrolls first so that entries below the visible part of the picker can still be
            // clicked.
            rule.onNodeWithText("Scope").performScrollTo().performClick()
            rule.onNodeWithText("Pylon").performScrollTo().performClick()
            rule.onNodeWithText("Done").performClick()

            // Asks the stub for the signed-in account with the session's bearer token and returns
            // its meters as strings. The !! throws if the reply has no meters key.
            fun saved(): List<String> {
                val c = URL("${stub.url}/api/v1/me").openConnection() as HttpURLConnection
                c.setRequestProperty("Authorization", "Bearer ${app.session.token}")
                val me = Json.parseToJsonElement(c.inputStream.bufferedReader().readText()).jsonObject
                return me["meters"]!!.jsonArray.map { it.jsonPrimitive.content }
            }
            // The picker shows display names, but the server stores ids, which come after the
            // existing default.
            val want = listOf("vu-wide", "scope", "poster-pylon")
            // runCatching swallows the timeout, so the assertion below reports the list actually
            // saved.
            runCatching { rule.waitUntil(5_000) { saved() == want } }
            assertEquals(want, saved())
        }
    }
}
