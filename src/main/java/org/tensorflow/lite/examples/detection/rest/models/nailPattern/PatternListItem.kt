/*
 * One pattern entry from the list response, with image and background strings and nullable ids.
 */
package org.tensorflow.lite.examples.detection.rest.models.nailPattern

import com.google.gson.annotations.SerializedName

/**
 * The snake_case keys user_id and brand_id map onto camelCase properties through SerializedName.
 */
data class PatternListItem(
    @SerializedName("image")
    val image: String? = null,
    @SerializedName("user_id")
    val userId: Int? = null,
    @SerializedName("background")
    val background: String? = null,
    @SerializedName("id")
    val id: Int? = null,
    @SerializedName("brand_id")
    val brandId: Int? = null
)
