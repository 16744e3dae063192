/*
 * Holds the two signed-out screens. Each keeps its field texts in remembered state and calls the
 * API from a coroutine when its button is pressed. LoginScreen gives its caller a token and the
 * "remember me" choice, and reports every outcome through onStatus. RegisterScreen shows failures
 * itself and calls back only on success.
 */
package com.example.ppg

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.*
import com.example.ppg.net.*
import kotlinx.coroutines.launch

/**
 * Masking depends on the exact label text, so only a field labelled "Password" hides its input.
 */
@Composable
private fun Field(label: String, state: MutableState<String>) = OutlinedTextField(
    state.value, { state.value = it }, label = { Text(label) },
    visualTransformation = if (label == "Password") PasswordVisualTransformation() else VisualTransformation.None
)

/** Sign in on login.php; the token goes to onLogin with the "remember me" choice. */
@Composable
fun LoginScreen(
    onLogin: (String, Boolean) -> Unit,
    onRegisterClick: () -> Unit,
    onStatus: (String) -> Unit,
    initialMsg: String?
) {
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    var rememberMe by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column {
        initialMsg?.let { Text(it) }
        Field("Email", email)
        Field("Password", password)
        // The whole row is toggleable and the checkbox has no handler of its own, so a tap on the
        // box or on the label flips the choice once.
        Row(Modifier.toggleable(rememberMe) { rememberMe = it }) {
            Checkbox(rememberMe, null)
            Text("Remember me")
        }
        Button(onClick = {
            scope.launch {
                try {
                    val res = ApiClient.api.login(LoginRequest(email.value, password.value))
                    // Success needs both an "ok" status and a token; an "ok" reply with no token
                    // counts as a failure.
                    if (res.status == "ok" && res.token != null) {
                        onStatus("Signed in.")
                        onLogin(res.token, rememberMe)
                    } else onStatus(res.message ?: "Sign in failed")
                } catch (e: Exception) {
                    onStatus("Sign in error: ${e.message}")
                }
            }
        }) { Text("Sign in") }
        TextButton(onClick = onRegisterClick) { Text("Register") }
    }
}

/** Create an account on register.php; the server's message is shown when it refuses. */
@Composable
fun RegisterScreen(onBack: () -> Unit, onRegistered: () -> Unit) {
    // Each label gets one remembered state, made in the same fixed order on every composition. The
    // click handler unpacks the values in this order: name, email, password.
    val fields = listOf("Name", "Email", "Password").map { it to remember { mutableStateOf("") } }
    var msg by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Column {
        msg?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        fields.forEach { (label, state) -> Field(label, state) }
        Button(onClick = {
            scope.launch {
                try {
                    val (name, email, password) = fields.map { it.second.value }
                    val res = ApiClient.api.register(RegisterRequest(name, email, password))
                    if (res.status == "ok") onRegistered() else msg = res.message ?: "Registration failed"
                } catch (e: Exception) {
                    msg = "Registration error: ${e.message}"
                }
            }
        }) { Text("Create account") }
        TextButton(onClick = onBack) { Text("Back to sign in") }
    }
}
