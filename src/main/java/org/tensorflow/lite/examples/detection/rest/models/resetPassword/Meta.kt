/*
 * Holds a JSON meta block's errCode and message, each defaulting to null.
 */
package org.tensorflow.lite.examples.detection.rest.models.resetPassword

import com.squareup.moshi.Json

data class Meta(
    @Json(name = "errCode")
    val errCode: Int? = null,
    @Json(name = "message")
    val message: String? = null
)
