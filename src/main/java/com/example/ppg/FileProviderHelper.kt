package com.example.ppg

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/*
 Minimal helper to produce a content:// Uri for a File using `${applicationId}.provider`.
 Falls back to a file:// Uri if the provider cannot serve the file.
*/
object FileProviderHelper {
    fun getUriForFile(context: Context, file: File): Uri {
        val authority = context.packageName + ".provider"
        return try {
            FileProvider.getUriForFile(context, authority, file)
        } catch (e: Exception) {
            Uri.fromFile(file)
        }
    }
}
