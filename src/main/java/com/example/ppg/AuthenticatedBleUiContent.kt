/*
 * Shows the list of uploaded sessions in a Compose column, choosing one of three views from state
 * the caller passes in: a spinner while loading, an error with a Retry button, or the loaded list.
 * The caller owns these MutableState fields, so writes made here by Retry are seen by the caller
 * as well. Loading is checked before error, and error before the list. Each row is drawn by
 * AuthenticatedBleUiItem, which gets the shared uploads state and the row's position.
 */
package com.example.ppg

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ppg.net.SessionItem

/**
 * Keeps references to the caller's state, plus the activity and token needed to reload the list.
 * It holds no state of its own.
 */
internal class AuthenticatedBleUiContent(
    private val uploadsLoading: MutableState<Boolean>,
    private val uploadsError: MutableState<String?>,
    private val activity: MainActivity,
    private val authToken: String,
    private val uploads: MutableState<List<SessionItem>>,
) {
    @Composable
    fun Content() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Branch order matters: while loading is true the spinner shows, even if an old error
            // is still set.
            when {
                uploadsLoading.value -> {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp))
                        Spacer(Modifier.width(10.dp))
                        Text("Loading…")
                    }
                }

                uploadsError.value != null -> {
                    Text(uploadsError.value!!, color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(8.dp))
                    // Retry sets loading to true and clears the error before the request, so the
                    // spinner replaces this branch at once. The callback then writes all three
                    // states; for example, null items with a null error give an empty list and the
                    // "No uploads yet." text.
                    Button(
                        onClick = {
                            uploadsLoading.value = true
                            uploadsError.value = null
                            activity.loadUploads(authToken, limit = 50) { items, err ->
                                uploadsLoading.value = false
                                // The error is assigned directly, so a successful call, where err
                                // is null, clears the old error.
                                uploadsError.value = err
                                uploads.value = items ?: emptyList()
                            }
                        },
                        content = {
                            Text("Retry")
                        }
                    )
                }

                else -> {
                    if (uploads.value.isEmpty()) {
                        Text("No uploads yet.")
                    } else {
                        // The height is capped at 420dp, and longer lists scroll inside that
                        // bound.
                        LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                            // Keys come from item ids, which LazyColumn needs to be unique. Every
                            // item gets the null content type, so all rows are treated as one
                            // type.
                            items(
                                items = uploads.value,
                                key = { it.id },
                                contentType = { NullContentType(it) }
                            ) { item ->
                                val index = uploads.value.indexOf(item)
                                // The row gets the shared state and the position that indexOf
                                // finds, which is the first equal item in the current list.
                                AuthenticatedBleUiItem(
                                    uploads = uploads,
                                    activity = activity,
                                    index,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
