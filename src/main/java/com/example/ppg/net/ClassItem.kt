/*
 * One class entry in the class list; description and level are nullable.
 */
package com.example.ppg.net

data class ClassItem(
    val id: Long,
    val name: String,
    val description: String?,
    val level: Int?
)
