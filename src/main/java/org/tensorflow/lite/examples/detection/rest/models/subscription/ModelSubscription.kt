/*
 * Top-level subscription response that Moshi fills from the JSON keys data and meta.
 */
package org.tensorflow.lite.examples.detection.rest.models.subscription

import com.squareup.moshi.Json

data class ModelSubscription(
    @Json(name = "data")
    val `data`: Data? = null,
    @Json(name = "meta")
    val meta: Meta? = null
)
