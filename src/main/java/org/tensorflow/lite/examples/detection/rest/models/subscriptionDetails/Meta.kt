/*
 * Status block of a subscription-details response, with error code and message, both nullable.
 */
package org.tensorflow.lite.examples.detection.rest.models.subscriptionDetails

import com.squareup.moshi.Json

data class Meta(
    @Json(name = "errCode")
    val errCode: Int? = null,
    @Json(name = "message")
    val message: String? = null
)
