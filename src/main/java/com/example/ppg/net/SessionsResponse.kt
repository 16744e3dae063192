package com.example.ppg.net

/**
 * Status comes alongside the list; sessions holds the user's uploads, newest first.
 */
data class SessionsResponse(
    val status: String,
    val sessions: List<SessionItem>
)
