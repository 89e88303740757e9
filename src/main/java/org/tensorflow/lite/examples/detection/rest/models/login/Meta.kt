/*
 * Login status fields, annotated for Moshi only; Gson would match the identical property names.
 */
package org.tensorflow.lite.examples.detection.rest.models.login

import com.squareup.moshi.Json

data class Meta(
    @Json(name = "errCode")
    val errCode: Int? = null,
    @Json(name = "message")
    val message: String? = null
)
