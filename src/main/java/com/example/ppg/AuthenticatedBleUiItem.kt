/*
 * Shows the upload at the given index of the shared list as one text line giving its file, class,
 * seconds and time.
 */
package com.example.ppg

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.ppg.net.SessionItem

/** One row of the uploads list. */
@Composable
internal fun AuthenticatedBleUiItem(uploads: MutableState<List<SessionItem>>, activity: MainActivity, index: Int) {
    val item = uploads.value[index]
    Text("${item.filename} · ${item.class_name} · ${item.duration_sec} s · ${item.created_at}")
}
