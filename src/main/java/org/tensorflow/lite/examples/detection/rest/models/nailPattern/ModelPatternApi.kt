/*
 * Pattern-list response holding PatternListItem entries and Meta; the list is null, not empty,
 * when data is missing.
 */
package org.tensorflow.lite.examples.detection.rest.models.nailPattern

import com.google.gson.annotations.SerializedName

data class ModelPatternApi(
    @SerializedName("data")
    val data: List<PatternListItem>? = null,
    @SerializedName("meta")
    val meta: Meta? = null
)
