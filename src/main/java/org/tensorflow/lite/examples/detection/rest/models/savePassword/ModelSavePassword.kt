/*
 * Pairs a nullable Boolean data result with this package's Meta block.
 */
package org.tensorflow.lite.examples.detection.rest.models.savePassword

import com.squareup.moshi.Json

data class ModelSavePassword(
    @Json(name = "data")
    val data: Boolean? = null,
    @Json(name = "meta")
    val meta: Meta? = null
)
