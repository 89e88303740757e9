/*
 * Cancel-subscription response: a plain string payload plus the meta status block.
 */
package org.tensorflow.lite.examples.detection.rest.models.cancelSubscription

import com.google.gson.annotations.SerializedName

data class ModelCancelSubscription(
    @SerializedName("data")
    val data: String? = null,
    @SerializedName("meta")
    val meta: Meta? = null
)
