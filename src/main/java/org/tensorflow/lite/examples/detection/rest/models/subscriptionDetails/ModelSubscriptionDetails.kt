/*
 * Subscription-details response holding a list of DataItem entries plus Meta status, each null
 * when missing.
 */
package org.tensorflow.lite.examples.detection.rest.models.subscriptionDetails

import com.squareup.moshi.Json

data class ModelSubscriptionDetails(
    @Json(name = "data")
    val data: List<DataItem>? = null,
    @Json(name = "meta")
    val meta: Meta? = null
)
