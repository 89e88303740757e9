package org.tensorflow.lite.examples.detection.rest.models.notifications

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

/**
 * One notification. readStatus is 1 once the user has read it, 0 before; it is a var because the
 * list screen marks the item read locally after the server confirms.
 */
data class DataItem(
    @SerializedName("id")
    @Json(name = "id")
    val id: Int? = null,
    @SerializedName("title")
    @Json(name = "title")
    val title: String? = null,
    @SerializedName("contents")
    @Json(name = "contents")
    val contents: String? = null,
    @SerializedName("images")
    @Json(name = "images")
    val images: String? = null,
    @SerializedName("read_status")
    @Json(name = "read_status")
    var readStatus: Int? = null
)
