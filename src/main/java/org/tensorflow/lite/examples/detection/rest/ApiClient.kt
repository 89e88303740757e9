package org.tensorflow.lite.examples.detection.rest

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import java.util.concurrent.TimeUnit

/**
 * Builds the one Retrofit instance of the app. The API's base URL is a setting: the system
 * property "nails.api.url", by default the API server on this machine.
 */
object ApiClient {
    const val BASE_URL_SETTING = "nails.api.url"
    const val DEFAULT_BASE_URL = "http://localhost:8080/"

    /** A new instance each time, so a changed setting takes effect at the next AppController start. */
    val client: Retrofit
        get() = Retrofit.Builder()
            .baseUrl(System.getProperty(BASE_URL_SETTING, DEFAULT_BASE_URL)!!)
            .client(
                OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build()
            )
            .build()
}
