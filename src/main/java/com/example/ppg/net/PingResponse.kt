/*
 * Reply to the ping request: a status plus nullable db, time and app fields.
 */
package com.example.ppg.net

data class PingResponse(
    val status: String,
    val db: Int?,
    val time: String?,
    val app: String?
)
