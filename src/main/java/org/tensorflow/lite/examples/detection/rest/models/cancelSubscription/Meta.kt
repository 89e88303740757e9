/*
 * Holds the status that Gson reads from a cancel-subscription response's meta object.
 */
package org.tensorflow.lite.examples.detection.rest.models.cancelSubscription

import com.google.gson.annotations.SerializedName

data class Meta(
    @SerializedName("errCode")
    val errCode: Int? = null,
    @SerializedName("message")
    val message: String? = null
)
