package app.magnetite

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasText
import java.io.File
import java.io.FileOutputStream
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The program's start: MainActivity against the stub server, signed in as a user would. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun shot(name: String) {
        rule.waitForIdle()
        val v = rule.activity.window.decorView
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        val f = File("target/start-$name.png")
        FileOutputStream(f).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${f.absolutePath}")
    }

    @Test fun start() {
        StubServer().use { stub ->
            rule.onNodeWithText("Server (https://…)").performTextReplacement(stub.url)
            rule.onNodeWithText("Username").performTextInput("alice")
            rule.onNodeWithText("Password").performTextInput("secret")
            shot("login")
            rule.onNodeWithText("Sign in").performClick()
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("Sign in")).fetchSemanticsNodes().isEmpty() }
            Thread.sleep(1000)
            shot("library")
        }
    }
}
