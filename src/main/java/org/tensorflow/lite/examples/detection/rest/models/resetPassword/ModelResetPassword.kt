/*
 * Pairs this package's Data payload with its Meta; both fields are optional.
 */
package org.tensorflow.lite.examples.detection.rest.models.resetPassword

import com.squareup.moshi.Json

data class ModelResetPassword(
    @Json(name = "data")
    val data: Data? = null,
    @Json(name = "meta")
    val meta: Meta? = null
)
