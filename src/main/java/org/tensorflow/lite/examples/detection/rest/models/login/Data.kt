/*
 * Login payload of token, id and email, annotated for both Gson and Moshi so either parser maps
 * the api_token key.
 */
package org.tensorflow.lite.examples.detection.rest.models.login

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

data class Data(
    @Json(name="api_token")
    @SerializedName("api_token")
    val apiToken: String? = null,
    @Json(name = "id")
    @SerializedName("id")
    val id: Int? = null,
    @Json(name = "email")
    @SerializedName("email")
    val email: String? = null
)
