/*
 * Generic reply carrying a status string and an optional message.
 */
package com.example.ppg.net

data class BasicResponse(val status: String, val message: String? = null)
