package com.example.ppg.net

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * Endpoint paths are relative, so the trailing slash is required for them to resolve under
     * this base. The setting ppg.baseUrl points it at another server.
     */
    private val BASE_URL = System.getProperty("ppg.baseUrl", "https://app.ppgserver.example/")

    // BASIC keeps credentials and tokens out of the log
    private val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }

    private val http = OkHttpClient.Builder()
        .addInterceptor(logging)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Built on first use, so the client setup runs only when a call is made.
     */
    val api: PpgApi by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(http)
            .build()
            .create(PpgApi::class.java)
    }

    /**
     * Every Authorization header must pass through this; endpoints below expect the Bearer scheme.
     */
    fun bearer(token: String) = "Bearer $token"
}
