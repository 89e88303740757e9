/*
 * Holds the response's meta block, an error code and a message read by Moshi, each null when
 * absent.
 */
package org.tensorflow.lite.examples.detection.rest.models.subscriptionStatus

import com.squareup.moshi.Json

data class Meta(

    @Json(name = "errCode")
    val errCode: Int? = null,

    @Json(name = "message")
    val message: String? = null
)
