package org.tensorflow.lite.examples.detection.rest.models.notifications

import com.squareup.moshi.Json

/**
 * Same shape as the other Meta classes: errCode 200 marks a success.
 */
data class Meta(
    @Json(name = "errCode")
    val errCode: Int? = null,
    @Json(name = "message")
    val message: String? = null
)
