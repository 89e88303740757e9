/*
 * Gson target for a push notification's category, body and title, each nullable with a null
 * default.
 */
package org.tensorflow.lite.examples.detection.rest.models.pushNotification

import com.google.gson.annotations.SerializedName

data class ModelPushNotification (

    @SerializedName("category") val category : String? = null,
    @SerializedName("body") val body : String? = null,
    @SerializedName("title") val title : String? = null
)
