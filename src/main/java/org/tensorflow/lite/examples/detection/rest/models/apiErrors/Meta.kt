package org.tensorflow.lite.examples.detection.rest.models.apiErrors

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

/**
 * Carries both Gson and Moshi names, so either parser reads the same keys.
 */
data class Meta(
    @field:SerializedName("errCode")
    @Json(name = "errCode")
    val errCode: Int? = null,
    @field:SerializedName("message")
    @Json(name = "message")
    val message: List<String>? = null
)
