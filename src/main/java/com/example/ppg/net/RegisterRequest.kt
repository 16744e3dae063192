/*
 * Request body for registration, carrying name, email and password.
 */
package com.example.ppg.net

data class RegisterRequest(
    val name: String,
    val email: String,
    val password: String
)
