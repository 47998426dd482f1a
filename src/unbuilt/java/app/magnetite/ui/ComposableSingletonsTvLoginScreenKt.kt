/*
 * Provides fixed login-related labels (server field, sign-in choices, cancel) as stored composable
 * lambdas that each render one plain Text.
 */
package app.magnetite.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsTvLoginScreenKt {
    // Compose lambdas compiled into singletons since they capture nothing.
    val serverLabel: @Composable () -> Unit = { Text("Server (https://\u2026)") }
    /**
     * The RowScope receiver matches the content slot of Row-based composables such as Material3
     * Button, unlike serverLabel, which takes no receiver.
     */
    val signInWithCodeText: @Composable RowScope.() -> Unit = { Text("Sign in with a code") }
    val usernamePasswordText: @Composable RowScope.() -> Unit = { Text("Use username and password") }
    val cancelText: @Composable RowScope.() -> Unit = { Text("Cancel") }
}
