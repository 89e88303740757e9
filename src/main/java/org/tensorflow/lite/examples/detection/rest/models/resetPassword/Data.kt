/*
 * Payload holding a code and token; api_token is mapped for both Moshi and Gson.
 */
package org.tensorflow.lite.examples.detection.rest.models.resetPassword

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

data class Data(
    @Json(name = "code")
    val code: Int? = null,
    @Json(name = "api_token")
    @SerializedName("api_token")
    val apiToken: String? = null

)
