/*
 * Declares the server endpoints as suspend Retrofit calls whose paths resolve against the client's
 * base URL; the classes, upload and sessions calls take an Authorization header, such as the value
 * ApiClient.bearer builds.
 */
package com.example.ppg.net

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface PpgApi {
    @GET("ping.php")
    suspend fun ping(): PingResponse

    @POST("register.php")
    suspend fun register(@Body body: RegisterRequest): BasicResponse

    @POST("login.php")
    suspend fun login(@Body body: LoginRequest): LoginResponse

    @GET("classes.php")
    suspend fun classes(
        @Header("Authorization") bearer: String
    ): ClassesResponse

    /**
     * Sent as a multipart form in which each metadata value is its own text part and ppg_file
     * carries the file.
     */
    @Multipart
    @POST("upload_ppg.php")
    suspend fun uploadPpg(
        @Header("Authorization") bearer: String,
        @Part("class_id") classId: RequestBody,
        @Part("sample_rate_hz") sampleRateHz: RequestBody,
        @Part("duration_sec") durationSec: RequestBody,
        @Part("filename") filename: RequestBody,
        @Part ppg_file: MultipartBody.Part
    ): BasicResponse

    /**
     * The limit defaults to 50 when the caller omits it.
     */
    @GET("my_sessions.php")
    suspend fun mySessions(
        @Header("Authorization") bearer: String,
        @Query("limit") limit: Int = 50
    ): SessionsResponse
}
