package com.example.ppg.net

/**
 * Field names are serialized as-is into the JSON body of login.php.
 */
data class LoginRequest(
    val email: String,
    val password: String
)
