/*
 * Sends a PPG CSV file and its metadata to the server as one multipart request, then reports
 * success or failure through onDone on the main dispatcher. Any exception while building or
 * sending the request is also reported through onDone, as a failure.
 */
package com.example.ppg

import com.example.ppg.net.ApiClient

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

// Uploads a PPG CSV with its metadata and reports the result on the main thread.
suspend fun uploadPpgCoroutine(
    file: File,
    classId: Long,
    sampleRateHz: Int,
    durationSec: Int,
    token: String,
    onDone: (Boolean, String) -> Unit
) = try {
    val csvType = "text/csv".toMediaTypeOrNull()
    // The file goes under the form field "ppg_file", using its own name as the filename.
    val part = MultipartBody.Part.createFormData(
        "ppg_file", file.name, file.asRequestBody(csvType)
    )
    // Numbers are sent as decimal text, so a classId of 7 is sent as "7".
    val rClassId = classId.toString().toRequestBody("text/plain".toMediaTypeOrNull())
    val rSr = sampleRateHz.toString().toRequestBody("text/plain".toMediaTypeOrNull())
    val rDur = durationSec.toString().toRequestBody("text/plain".toMediaTypeOrNull())
    val rFname = file.name.toRequestBody("text/plain".toMediaTypeOrNull())

    val res = ApiClient.api.uploadPpg(
        bearer = ApiClient.bearer(token),
        classId = rClassId,
        sampleRateHz = rSr,
        durationSec = rDur,
        filename = rFname,
        ppg_file = part
    )

    withContext(Dispatchers.Main) {
        // Only a status of exactly "ok" counts as success; otherwise the server's message is used,
        // or a generic text if it is null.
        if (res.status == "ok") onDone(true, "Upload complete: ${file.name}")
        else onDone(false, res.message ?: "Upload failed")
    }
} catch (e: Exception) {
    withContext(Dispatchers.Main) { onDone(false, "Upload error: ${e.message}") }
}
