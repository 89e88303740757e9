package org.tensorflow.lite.examples.detection.rest.models.newsData

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

/**
 * One news item. images is the address of its picture; a premium item may also carry the address
 * of a video, shown as a second page of the premium pager.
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
    @SerializedName("video")
    @Json(name = "video")
    val video: String? = null
)
