/*
 * Moshi model for the data block of a subscription response; either field stays null when absent.
 */
package org.tensorflow.lite.examples.detection.rest.models.subscription

import com.squareup.moshi.Json

data class Data(
    @Json(name = "redirectUrl")
    val redirectUrl: String?=null,
    @Json(name = "orderId")
    val orderId: Int?=null
)
