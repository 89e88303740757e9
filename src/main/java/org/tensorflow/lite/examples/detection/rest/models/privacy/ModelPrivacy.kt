/*
 * Top-level privacy response that wraps the data payload and the meta status.
 */
package org.tensorflow.lite.examples.detection.rest.models.privacy

import com.google.gson.annotations.SerializedName

data class ModelPrivacy (

    @SerializedName("data") val data : Data? = null,
    @SerializedName("meta") val meta : Meta? = null
)
