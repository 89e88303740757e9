/*
 * Gson maps snake_case JSON keys onto this privacy payload; createdAt is typed Any?, so it keeps
 * whatever JSON type arrives.
 */
package org.tensorflow.lite.examples.detection.rest.models.privacy

import com.google.gson.annotations.SerializedName

data class Data (

    @SerializedName("updated_at") val updatedAt : String? = null,
    @SerializedName("regulations") val regulations : String? = null,
    @SerializedName("privacy") val privacy : String? = null,
    @SerializedName("created_at") val createdAt : Any? = null,
    @SerializedName("id") val id : Int? = null
)
