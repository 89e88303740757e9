/*
 * Gson-mapped status block for nail-pattern responses; each field stays null when the JSON omits
 * it.
 */
package org.tensorflow.lite.examples.detection.rest.models.nailPattern

import com.google.gson.annotations.SerializedName

data class Meta(
    @SerializedName("errCode")
    val errCode: Int? = null,
    @SerializedName("message")
    val message: String? = null
)
