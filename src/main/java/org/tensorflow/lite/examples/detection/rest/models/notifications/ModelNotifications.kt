package org.tensorflow.lite.examples.detection.rest.models.notifications

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

/**
 * Answer of Notifications (and of the read-status calls): the user's notifications with their read
 * state, and the meta block. data is mutable because the list screen hands it on to its adapter.
 */
data class ModelNotifications(
    @SerializedName("data")
    @Json(name = "data")
    val data: MutableList<DataItem>? = null,
    @SerializedName("meta")
    @Json(name = "meta")
    val meta: Meta? = null
)
