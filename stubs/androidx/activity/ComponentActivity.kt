// Stand-in for androidx.activity's ComponentActivity: keeps the composable that setContent sets.
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable

open class ComponentActivity : Activity() {
    /**
     * The real ComponentActivity has no such property.
     */
    var content: (@Composable () -> Unit)? = null
}
