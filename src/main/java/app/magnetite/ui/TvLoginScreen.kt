/*
 * Runs the TV sign-in flow. The user enters a server address, then either asks for a device code
 * or switches to the username/password LoginScreen with the same address. While a code is held in
 * pendingCode, a LaunchedEffect keyed on it polls the server until approval, expiry or cancel.
 * That same state also picks which half of the layout is drawn. Success is reported only through
 * onSignedIn.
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.magnetite.data.Api
import app.magnetite.data.ApiException
import app.magnetite.data.DeviceCode

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * TV sign-in. The first screen asks only for the server address and then
 * shows a device code that the user approves from another device's browser.
 */
@Composable
fun TvLoginScreen(
    api: Api,
    lastServer: String,
    lastUsername: String,
    onSignedIn: () -> Unit,
) {
    // Starts from lastServer and keeps the user's edits across recompositions; it is also the
    // address handed to LoginScreen.
    var server by remember { mutableStateOf(lastServer) }
    // Non-null while a code is on screen; setting it back to null returns to the address form and,
    // because the effect key changes, stops polling.
    var pendingCode by remember { mutableStateOf<DeviceCode?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Switches to the full username/password form.
    var showPasswordForm by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Nothing here sets this back to false, so from now on only LoginScreen renders; the early
    // return also keeps the polling effect out of composition.
    if (showPasswordForm) {
        LoginScreen(api, server, lastUsername, onSignedIn)
        return
    }

    // Read into a local so the delegated state can be smart-cast to non-null inside the effect and
    // the layout.
    val code = pendingCode
    // Poll for the approval while a code is on screen, restarting whenever
    // the code itself changes. Waits `interval` seconds before each poll and
    // gives up once `expiresIn` seconds have passed since the code was shown.
    LaunchedEffect(code?.deviceCode) {
        if (code == null) return@LaunchedEffect
        // For example, expiresIn = 600 gives a deadline 600,000 ms after the effect starts.
        val expiresAtMillis = System.currentTimeMillis() + code.expiresIn * 1000L
        while (System.currentTimeMillis() < expiresAtMillis) {
            // The deadline is checked before each delay, so with interval = 5 the last poll can
            // run up to 5 s past it.
            delay(code.interval * 1000L)
            try {
                val result = api.pollDeviceLink(code.deviceCode)
                // Any non-null result counts as approval; its value is not used here.
                if (result != null) {
                    onSignedIn()
                    return@LaunchedEffect
                }
                // No approval yet; keep waiting.
            } catch (e: CancellationException) {
                // Rethrown so cancellation from a key change or leaving composition ends the loop
                // instead of being swallowed by the generic catch below.
                throw e
            } catch (e: ApiException) {
                // Only this exact message ends polling early; any other ApiException falls through
                // and the loop keeps going.
                if (e.message == "expired_token") {
                    // Clearing the code brings back the address form, where the error below is
                    // shown.
                    pendingCode = null
                    error = "The code expired. Get a new one."
                    return@LaunchedEffect
                }
            } catch (e: Exception) {
                // Other failures: keep polling.
            }
        }
        // Time ran out without an approval.
        pendingCode = null
        // Uses the same message as the expired_token path, so both kinds of expiry look the same
        // to the user.
        error = "The code expired. Get a new one."
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Scrollable so the content stays reachable when it doesn't fit on screen.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 48.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (code == null) {
                Logo(modifier = Modifier.width(200.dp).padding(bottom = 8.dp))
                OutlinedTextField(
                    value = server,
                    onValueChange = { server = it },
                    label = { Text("Server (https://\u2026)") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth().dpadLeavesField(),
                )
                // Shown after a failed start or an expiry; pressing the button clears it first.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Button(
                    onClick = {
                        error = null
                        scope.launch {
                            try {
                                // On success the form is replaced by the code view, and the effect
                                // starts polling with this code.
                                pendingCode = api.startDeviceLink(server)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                // The fallback text is used when the exception carries no message.
                                error = e.message ?: "Could not reach the server"
                            }
                        }
                    },
                    enabled = server.isNotBlank(),
                ) { Text("Sign in with a code") }
                // Also needs a non-blank address, since that address is passed on to LoginScreen.
                TextButton(onClick = { showPasswordForm = true }, enabled = server.isNotBlank()) {
                    Text("Use username and password")
                }
            } else {
                Text("On your phone or computer, open", style = MaterialTheme.typography.titleMedium)
                Text(code.verificationUrl, style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.primary)
                Text("and enter", style = MaterialTheme.typography.titleMedium)
                Text(
                    code.userCode,
                    fontSize = 56.sp,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 6.sp,
                )
                Text("Waiting for you to approve…", style = MaterialTheme.typography.bodyMedium)
                // Cancelling only drops the code, which also cancels polling; any earlier error
                // stays cleared.
                TextButton(onClick = { pendingCode = null }) { Text("Cancel") }
            }
        }
    }
}
