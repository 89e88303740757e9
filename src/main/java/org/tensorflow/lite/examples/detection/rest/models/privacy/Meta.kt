/*
 * Carries the response status as an error code and a message, both nullable.
 */
package org.tensorflow.lite.examples.detection.rest.models.privacy

import com.google.gson.annotations.SerializedName

data class Meta (

    @SerializedName("errCode") val errCode : Int? = null,
    @SerializedName("message") val message : String? = null
)
