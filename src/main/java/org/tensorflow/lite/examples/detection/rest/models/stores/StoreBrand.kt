package org.tensorflow.lite.examples.detection.rest.models.stores

import com.google.gson.annotations.SerializedName

/**
 * A brand a store carries. brandId is kept as text (the JSON number 7 reads as "7"); the screens
 * compare it with the chosen brand through toInt().toString().
 */
data class StoreBrand(
    @SerializedName("brand_id")
    val brandId: String = "",
    @SerializedName("brand_name")
    val brandName: String = ""
)
