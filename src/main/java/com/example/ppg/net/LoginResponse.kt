/*
 * Login reply in which token, user id, expiry and message are nullable.
 */
package com.example.ppg.net

data class LoginResponse(
    val status: String,
    val token: String? = null,
    val user_id: Long? = null,
    val expires_at: String? = null,
    val message: String? = null
)
