/*
 * Top-level login response that pairs the Data payload with the Meta status, mapped for both Gson
 * and Moshi.
 */
package org.tensorflow.lite.examples.detection.rest.models.login

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

data class ModelLogin(
    @SerializedName("data")
    @Json(name = "data")
    val data: Data? = null,
    @SerializedName("meta")
    @Json(name = "meta")
    val meta: Meta? = null
)
