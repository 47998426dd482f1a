/*
 * A sign-in form that keeps the server, user name, password, error and busy flag in remembered
 * state, with the first two seeded from the last values used. The button starts api.signIn in this
 * composition's coroutine scope and calls onSignedIn only if that call returns. A failure instead
 * shows the exception's message under the fields. The button stays disabled while a request runs
 * or while any field is unfilled.
 */
package app.magnetite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import app.magnetite.data.Api

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Sign-in with the server address, user name and password, prefilled with the last ones used.
 * The server's error message shows under the fields.
 */
@Composable
fun LoginScreen(
    api: Api,
    lastServer: String,
    lastUsername: String,
    onSignedIn: () -> Unit,
) {
    // remember has no keys, so a later change to lastServer or lastUsername does not reset what
    // the user has typed.
    var server by remember { mutableStateOf(lastServer) }
    var username by remember { mutableStateOf(lastUsername) }
    // The password is never prefilled; the user types it each time.
    var password by remember { mutableStateOf("") }
    // Cleared on each tap and set again only when that attempt fails.
    var error by remember { mutableStateOf<String?>(null) }
    // Set while the request runs, so a second tap does not send it again.
    var busy by remember { mutableStateOf(false) }
    // This scope is cancelled when the screen leaves composition, which also cancels a sign-in
    // that is still running.
    val scope = rememberCoroutineScope()

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Scrollable so the button stays reachable above the keyboard.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Logo(modifier = Modifier.width(200.dp).padding(bottom = 8.dp))
            // Shared by the three fields. Width is capped at 480dp: on a 360dp-wide screen with
            // 24dp padding on each side, a field is 312dp; on a 600dp screen it stops at 480dp
            // instead of 552dp.
            val field = Modifier.widthIn(max = 480.dp).fillMaxWidth().dpadLeavesField()
            OutlinedTextField(
                value = server,
                onValueChange = { server = it },
                label = { Text("Server (https://…)") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                modifier = field,
            )
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                label = { Text("Username") },
                singleLine = true,
                modifier = field,
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = field,
            )
            // Takes space only when an error is set.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
                onClick = {
                    error = null
                    busy = true
                    scope.launch {
                        try {
                            // If this throws, onSignedIn is skipped and control goes to the catch
                            // blocks.
                            api.signIn(server, username, password)
                            onSignedIn()
                        } catch (e: CancellationException) {
                            // Rethrown so that cancellation ends the coroutine; otherwise the
                            // Exception branch below would catch it and show it as a sign-in
                            // error.
                            throw e
                        } catch (e: Exception) {
                            // The server's message when there is one, with a fixed fallback.
                            error = e.message ?: "Could not reach the server"
                        } finally {
                            // Runs on success, failure and cancellation alike, so the button is
                            // enabled again in every case.
                            busy = false
                        }
                    }
                },
                enabled = !busy && server.isNotBlank() && username.isNotBlank() && password.isNotEmpty(),
            ) { Text("Sign in") }
        }
    }
}
