/*
 * Wraps a nullable integer data field with its Meta, mapped by Moshi.
 */
package org.tensorflow.lite.examples.detection.rest.models.resetEmail

import com.squareup.moshi.Json

data class ModelResetEmail(
    @Json(name = "data")
    val data: Int? = null,
    @Json(name = "meta")
    val meta: Meta? = null
)
