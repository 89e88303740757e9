package org.tensorflow.lite.examples.detection.rest.models.newsData

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

/**
 * Answer of news/{category}/: the news items of one category and the meta block.
 */
data class ModelNews(
    @SerializedName("data")
    @Json(name = "data")
    val data: List<DataItem>? = null,
    @SerializedName("meta")
    @Json(name = "meta")
    val meta: Meta? = null
)
