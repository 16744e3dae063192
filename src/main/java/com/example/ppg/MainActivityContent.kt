/*
 * Chooses which of three screens to show (login, registration or the authenticated home) and
 * starts on home only when a non-empty token is already stored. The token, the current screen and
 * a pending message live in remembered Compose state. Signing in may persist the token before
 * switching to home, and registering returns to login with a message for the login screen.
 */
package com.example.ppg

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.example.ppg.auth.TokenStore

@Composable
fun MainActivityContent(activity: MainActivity) {
    val jwt = remember { mutableStateOf(TokenStore.get(activity)) }
    val screen = remember { mutableStateOf(if (jwt.value.isNullOrEmpty()) MainActivity.Screen.LOGIN else MainActivity.Screen.HOME) }
    val lastMsg = remember { mutableStateOf<String?>(null) }

    when (screen.value) {
        MainActivity.Screen.LOGIN -> LoginScreen(
            onLogin = { token, remember ->
                if (remember) TokenStore.save(activity, token)
                jwt.value = token
                screen.value = MainActivity.Screen.HOME
            },
            onRegisterClick = remember { { screen.value = MainActivity.Screen.REGISTER } },
            onStatus = { msg -> activity.statusText.value = msg },
            initialMsg = lastMsg.value
        )

        MainActivity.Screen.REGISTER -> RegisterScreen(
            onBack = remember { { screen.value = MainActivity.Screen.LOGIN } },
            onRegistered = remember {
                {
                    // The message stays in state and reaches LoginScreen as initialMsg on the next
                    // login render.
                    lastMsg.value = "Account created. Please sign in."
                    screen.value = MainActivity.Screen.LOGIN
                }
            }
        )

        MainActivity.Screen.HOME -> {
            // Home shows the authenticated BLE UI.
            val token = remember(jwt.value) { jwt.value!! }
            activity.AuthenticatedBleUI(token)
        }
    }
}
