// Stand-in for androidx.core's FileProvider: serves the app's files and cache folders.
package androidx.core.content

import android.content.Context
import android.net.Uri
import java.io.File

object FileProvider {
    fun getUriForFile(context: Context, authority: String, file: File): Uri {
        // Fixed roots here; the real FileProvider reads its roots from the paths XML.
        for ((name, root) in listOf("files" to context.filesDir, "cache" to context.cacheDir)) {
            val path = file.canonicalFile.toRelativeString(root.canonicalFile)
            if (!path.startsWith("..")) return Uri.parse("content://$authority/$name/" + Uri.encode(path, "/"))
        }
        throw IllegalArgumentException("No root holds $file")
    }
}
