/*
 * Reply to the classes request: a status plus the list of classes.
 */
package com.example.ppg.net

data class ClassesResponse(
    val status: String,
    val classes: List<ClassItem>
)
