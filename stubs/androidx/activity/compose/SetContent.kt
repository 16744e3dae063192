// Stand-in for androidx.activity.compose's setContent: keeps the composable for a Compose host to show.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable

/**
 * Only stores content; the real setContent also attaches a view that shows it.
 */
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    this.content = content
}
