package com.example.ppg.net

/**
 * One upload as my_sessions.php lists it; all but id and filename may be absent.
 */
data class SessionItem(
    val id: Long,
    val filename: String,
    val class_name: String?,
    val duration_sec: Int?,
    val created_at: String?
)
