package org.tensorflow.lite.examples.detection.rest.models.userRegistration

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

/**
 * Answer of registerUser; the screen only reads meta.errCode (200 means the account was made).
 */
data class ModelUserRegistration(
    @SerializedName("meta")
    @Json(name = "meta")
    val meta: Meta? = null
)
